/*
 * Onboarding script result with router id, service user and remaining trial vouchers, defaulting
 * to 50.
 */
package app.dorbevo.provisioner;

public class AuraCloudClient$OnboardScriptResult {
    public boolean isTrial = false;
    public String message = "";
    public int remainingVouchers = 50;
    public String routerId = "";
    public String script = "";
    public String serviceUser = "demo-vouchers-vps";
    public boolean success = false;
}
