/*
 * Order read from a scanned code: client address, plan, duration, price in cents and as text, pin,
 * timestamps and whether it was already paid.
 */
package app.dorbevo.provisioner;

public class AuraCloudClient$PosScannedOrder {
    public boolean alreadyPaid = false;
    public String clientIp = "";
    public String clientMac = "";
    public String createdAt = "";
    public int durationSeconds = 0;
    public String message = "";
    public String orderId = "";
    public String paidAt = "";
    public String pin = "";
    public String planName = "";
    public int priceCents = 0;
    public String priceFormatted = "";
    public boolean success = false;
}
