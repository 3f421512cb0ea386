/*
 * Returned by MikroTikClient.getSystemStatus and passed unchanged to StatusUpdateTask by
 * RouterQueryTask.
 */
package app.dorbevo.handlers;

/**
 * Plain holder; fields stay null, false or 0 until assigned.
 */
public final class SystemStatus {
    public String name;
    public boolean active;
    public int limit;
    public long expiry;
    public long lastSeen;
    public int retries;
    public int level;
}
