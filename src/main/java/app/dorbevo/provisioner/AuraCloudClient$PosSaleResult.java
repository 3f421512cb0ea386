/*
 * Result of one point-of-sale voucher sale: price, commission and net in cents, the new pin and
 * updated balances.
 */
package app.dorbevo.provisioner;

public class AuraCloudClient$PosSaleResult {
    public String businessMode = "consignment";
    public int commissionCents = 0;
    public String message = "";
    public int netCents = 0;
    public long prepaidBalanceCents = 0;
    public int priceCents = 0;
    public boolean success = false;
    public long unsettledDebtCents = 0;
    public String voucherPin = "";
}
