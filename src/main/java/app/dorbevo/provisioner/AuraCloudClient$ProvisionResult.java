/*
 * Router provisioning result with enrollment and router ids, trial state and the tunnel bootstrap
 * URL and command.
 */
package app.dorbevo.provisioner;

public class AuraCloudClient$ProvisionResult {
    public boolean isTrial = true;
    public String enrollmentId = "";
    public String message = "";
    public int remainingTrialVouchers = 50;
    public String routerId = "";
    public String status = "unknown";
    public boolean success = false;
    public String wireguardBootstrapUrl = "";
    public String wireguardCommand = "";
}
