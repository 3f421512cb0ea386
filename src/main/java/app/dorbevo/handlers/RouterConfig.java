package app.dorbevo.handlers;

/**
 * Every field starts non-null. timeout starts as "0s" rather than an empty string.
 */
public final class RouterConfig {
    public String host;
    public String user;
    public String password;
    public String timeout;
    public String profile;
    public long uptime;
    public long bytesTotal;
    public String comment;
    public boolean isActive;
    public boolean isRegistered;

    public RouterConfig() {
        this.host = "";
        this.user = "";
        this.password = "";
        this.timeout = "0s";
        this.profile = "";
        this.uptime = 0L;
        this.bytesTotal = 0L;
        this.comment = "";
        this.isActive = false;
        this.isRegistered = false;
    }
}
