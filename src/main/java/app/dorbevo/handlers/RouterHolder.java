/*
 * Mutable record for one router: its address, MAC, identity, board, model, software version, how
 * it was found, serial number and last-seen time.
 */
package app.dorbevo.handlers;

/**
 * A router seen by MNDP discovery or typed in by hand. Text fields start as "" so callers can
 * compare and display them without null checks.
 */
public final class RouterHolder {
    public String ip = "";
    public String mac = "";
    public String identity = "";
    public String board = "";
    public String model = "";
    public String version = "";
    public String source = "";
    public String serialNumber = "";
    public long lastSeen;
}
