/*
 * Result of creating one custom voucher: its pin, profile, limits and shared-user count;
 * statusCode defaults to 200.
 */
package app.dorbevo.provisioner;

public class AuraCloudClient$CustomVoucherResult {
    public int durationSeconds = 0;
    public boolean isRoaming = false;
    public String message = "";
    public String note = "";
    public String pin = "";
    public String profileName = "";
    public String rateLimit = "";
    public int sharedUsers = 1;
    public boolean success = false;
    public int statusCode = 200;
    public String timeLimit = "";
}
