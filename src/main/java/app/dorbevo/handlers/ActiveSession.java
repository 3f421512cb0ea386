/*
 * Plain holder that MikroTikClient.getActiveSessions fills from one reply row; text fields start
 * as "" and byte counters as 0.
 */
package app.dorbevo.handlers;

/**
 * One row of /ip/hotspot/active on the router.
 */
public final class ActiveSession {
    // RouterOS ".id" of the entry, used to remove the session.
    public String sessionId = "";
    // Hotspot user name (the voucher PIN).
    public String name = "";
    public String address = "";
    public String macAddress = "";
    public String uptime = "";
    public long bytesIn;
    public long bytesOut;
}
