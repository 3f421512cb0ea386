/*
 * Daily sales summary for an admin: today's voucher count and sales in cents, plus total unsettled
 * debt.
 */
package app.dorbevo.provisioner;

public class AuraCloudClient$AdminSalesSummary {
    public boolean success = false;
    public String message = "";
    public String date = "";
    public int todayVouchers = 0;
    public int todayTotalSalesCents = 0;
    public long totalUnsettledDebtCents = 0;
}
