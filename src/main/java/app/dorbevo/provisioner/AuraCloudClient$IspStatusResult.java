/*
 * Connection status for the uplink: latency, packet loss, WAN address and a display label and
 * colour, with stable-looking defaults.
 */
package app.dorbevo.provisioner;

public class AuraCloudClient$IspStatusResult {
    public String badgeColor = "#10B981";
    public String ispName = "Banda Ancha";
    public boolean isStarlink = false;
    public double latencyMs = 0.0d;
    public int packetLossPercent = 0;
    public boolean success = false;
    public String statusLabel = "Conexión Estable";
    public String wanIp = "";
}
