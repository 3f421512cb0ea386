/*
 * Subscription status: plan tier, expiry flags, trial days left and voucher and router quotas
 * against current usage.
 */
package app.dorbevo.provisioner;

public class AuraCloudClient$SubscriptionStatusResult {
    public int currentVouchers = 0;
    public boolean hasPaymentMethod = false;
    public boolean isActive = false;
    public boolean isExpired = false;
    public boolean isWarning2Days = false;
    public String message = "";
    public int maxRouters = 1;
    /**
     * Quotas default to 1 router and 400 vouchers until a result fills them in.
     */
    public int maxVouchers = 400;
    public String planTier = "starter";
    public int routerCount = 0;
    public boolean success = false;
    public String status = "none";
    public String tierName = "Starter";
    public int trialDaysRemaining = 14;
}
