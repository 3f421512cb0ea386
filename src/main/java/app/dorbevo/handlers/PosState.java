/*
 * Plain mutable holder for POS check state (flags, counters, result lists and device info), where
 * the constructor gives every field a starting value, so no list, string or routerInfo starts
 * null.
 */
package app.dorbevo.handlers;

import java.util.ArrayList;

public final class PosState {
    public boolean busy;
    public ArrayList warnings;
    /**
     * failures, orders, logs and passedChecks are final, so callers add to or clear these lists
     * rather than replace them; warnings is not final and may be swapped.
     */
    public final ArrayList failures;
    public DeviceInfo routerInfo;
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
    public final ArrayList passedChecks;
    public String recommendedMode;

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
        this.passedChecks = new ArrayList();
        this.warnings = new ArrayList();
        this.failures = new ArrayList();
        this.orders = new ArrayList();
        this.routerInfo = new DeviceInfo();
        this.lastUpdated = 0L;
        this.lastError = "";
        this.logs = new ArrayList();
        // The recommended mode starts as "fichas_only".
        this.recommendedMode = "fichas_only";
    }
}
