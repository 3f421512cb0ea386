/*
 * Tunnel bootstrap result: URL, command, enrollment id and a message.
 */
package app.dorbevo.provisioner;

public class AuraCloudClient$WireGuardBootstrapResult {
    public String bootstrapUrl = "";
    public String command = "";
    public String enrollmentId = "";
    public String message = "";
    public boolean success = false;
}
