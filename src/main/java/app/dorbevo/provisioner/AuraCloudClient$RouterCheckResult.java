/*
 * Whether a router is registered, its tenant, and whether its tunnel is online.
 */
package app.dorbevo.provisioner;

public class AuraCloudClient$RouterCheckResult {
    public String routerId = "";
    public boolean registered = false;
    public String tenantId = "";
    public boolean wireguardOnline = false;
}
