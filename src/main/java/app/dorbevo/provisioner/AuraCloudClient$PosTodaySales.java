/*
 * Today's sales for one point of sale, split into manual and QR counts and cents, with commission
 * earned and the owner's net share.
 */
package app.dorbevo.provisioner;

public class AuraCloudClient$PosTodaySales {
    public int commissionEarnedCents = 0;
    public String date = "";
    public String message = "";
    /**
     * Percentage value: 20.0 means twenty percent.
     */
    public double commissionPct = 20.0d;
    public int manualSalesCount = 0;
    public int manualSalesCents = 0;
    public int qrSalesCents = 0;
    public int qrSalesCount = 0;
    public boolean success = false;
    public int totalSalesCents = 0;
    public int vouchersCount = 0;
    public long prepaidBalanceCents = 0;
    public String businessMode = "consignment";
    public long unsettledDebtCents = 0;
    public int netForOwnerCents = 0;
}
