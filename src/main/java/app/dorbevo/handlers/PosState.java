package app.dorbevo.handlers;

import java.util.ArrayList;

import app.dorbevo.model.DeviceInfo;

/**
 * Mutable state with public, unsynchronized fields. It starts enabled, with every other flag
 * false, counters at 0 and empty lists.
 */
public final class PosState {
    public boolean busy;
    public ArrayList vouchers;
    public final ArrayList sessions;
    public DeviceInfo cache;
    public boolean connected;
    public boolean enabled;
    public String lastError;
    public final ArrayList orders;
    public boolean paused;
    public final ArrayList logs;
    public boolean ready;
    public long lastUpdated;
    public int retryCount;
    public int errorCount;
    public boolean syncing;
    public final ArrayList routers;
    public String saleMode;

    public PosState() {
        super();
        this.enabled = true;
        this.paused = false;
        this.busy = false;
        this.ready = false;
        this.syncing = false;
        this.connected = false;
        this.retryCount = 0;
        this.errorCount = 0;
        this.routers = new ArrayList();
        this.vouchers = new ArrayList();
        this.sessions = new ArrayList();
        this.orders = new ArrayList();
        this.cache = new DeviceInfo(2);
        this.lastUpdated = 0L;
        // lastError starts as an empty string rather than null.
        this.lastError = "";
        this.logs = new ArrayList();
        // The sale mode starts as "fichas_only".
        this.saleMode = "fichas_only";
    }
}
