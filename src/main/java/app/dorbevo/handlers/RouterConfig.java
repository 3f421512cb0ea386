/*
 * A plain record with public fields for one entry: identifiers, profile, uptime and uptime-limit
 * strings, byte counters in and out, a comment, and disabled and online flags. Callers set the
 * fields directly after construction.
 */
package app.dorbevo.handlers;

/**
 * Every field starts non-null. uptime starts as "0s" rather than an empty string.
 */
public final class RouterConfig {
    public String id;
    public String name;
    public String profile;
    public String uptime;
    public String limitUptime;
    public long bytesIn;
    public long bytesOut;
    public String comment;
    public boolean disabled;
    public boolean online;

    public RouterConfig() {
        this.id = "";
        this.name = "";
        this.profile = "";
        this.uptime = "0s";
        this.limitUptime = "";
        this.bytesIn = 0L;
        this.bytesOut = 0L;
        this.comment = "";
        this.disabled = false;
        this.online = false;
    }
}
