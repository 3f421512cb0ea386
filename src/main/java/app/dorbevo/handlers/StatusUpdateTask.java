/*
 * Applies one finished status sync to MainActivity's dashboard. It always clears isSyncing. It
 * drops the result if the status is inactive or the active router IP has changed since the sync
 * began. Otherwise it fills the traffic, percentage and voucher views, then the connection label
 * and the diagnostics row, and finally stores and shows the link state. Each optional view is
 * null-checked, so a layout that lacks some of them still works.
 */
package app.dorbevo.handlers;

import android.graphics.Color;
import android.view.View;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.AuraCloudClient$IspStatusResult;

public final class StatusUpdateTask implements Runnable {

    public final MainActivity activity;
    public final SystemStatus status;
    /**
     * Router the sync was started for. It is compared with the session store's current IP to
     * detect stale results.
     */
    public final String routerHost;
    public final AuraCloudClient$IspStatusResult ispResult;
    public final boolean cloudActive;
    public final DeviceBindingState linkState;

    public StatusUpdateTask(MainActivity activity, SystemStatus status, String routerHost, AuraCloudClient$IspStatusResult ispResult, boolean cloudActive, DeviceBindingState linkState) {
        this.activity = activity;
        this.status = status;
        this.routerHost = routerHost;
        this.ispResult = ispResult;
        this.cloudActive = cloudActive;
        this.linkState = linkState;
    }

    @Override
    public final void run() {
        MainActivity act = this.activity;
        // Cleared before the staleness check, so a discarded result still ends the syncing state.
        act.isSyncing = false;
        // Drop results that belong to a router that is no longer the active one
        if (!status.active || !act.sessionStore.hasRouterIp() || !routerHost.equals(act.sessionStore.getRouterIp())) {
            return;
        }
        if (act.trafficTotal != null) act.trafficTotal.setText(status.name);
        if (act.statWeekText != null) {
            // level and retries share an upper threshold of 85 but have different middle
            // thresholds, 60 and 70. A value of 65 therefore gets the middle colour for level but
            // the lowest colour for retries.
            act.statWeekText.setText(status.level + "%");
            if (status.level >= 85) act.statWeekText.setTextColor(0xFFEF4444);
            else if (status.level >= 60) act.statWeekText.setTextColor(0xFFF59E0B);
            else act.statWeekText.setTextColor(0xFF10B981);
        }
        if (act.statMonthText != null) {
            act.statMonthText.setText(status.retries + "%");
            if (status.retries >= 85) act.statMonthText.setTextColor(0xFFEF4444);
            else if (status.retries >= 70) act.statMonthText.setTextColor(0xFFF59E0B);
            else act.statMonthText.setTextColor(0xFF10B981);
        }
        if (act.voucherTotal != null) act.voucherTotal.setText(String.valueOf(status.limit));

        // Stored even when null, which replaces any earlier probe result.
        act.lastIspStatus = ispResult;
        if (act.antiShareLabel != null) {
            // Three cases, in order. A successful probe shows the ISP name, status label and
            // latency cast to int, dropping any fraction. Otherwise an active cloud link shows its
            // label. Otherwise the local-link label is shown.
            if (ispResult != null && ispResult.success) {
                String probeMethod = ispResult.isStarlink ? "\ud83d\udef0\ufe0f " : "\u26a1 ";
                act.antiShareLabel.setText(probeMethod + ispResult.ispName + " \u00b7 " + ispResult.statusLabel + " (" + (int)ispResult.latencyMs + "ms)");
                // Color.parseColor throws for a null or unparsable badgeColor. The fallback colour
                // then depends only on isStarlink.
                try { act.antiShareLabel.setTextColor(Color.parseColor(ispResult.badgeColor)); } catch (Exception e) { act.antiShareLabel.setTextColor(ispResult.isStarlink ? 0xFF38BDF8 : 0xFF10B981); }
            } else if (cloudActive) {
                act.antiShareLabel.setText("\u26a1 WireGuard Cloud Activo");
                act.antiShareLabel.setTextColor(0xFF10B981);
            } else {
                act.antiShareLabel.setText("\ud83c\udf10 Enlace Local Directo");
                act.antiShareLabel.setTextColor(0xFF3B82F6);
            }
            act.antiShareLabel.setVisibility(View.VISIBLE);
        }

        if (act.ispDiagnosticsRow != null) {
            AuraCloudClient$IspStatusResult probe = ispResult;
            if (probe != null && probe.success) {
                act.ispDiagnosticsRow.setVisibility(View.VISIBLE);
                if (act.ispLossText != null) act.ispLossText.setText(probe.isStarlink ? "\ud83d\udef0\ufe0f" : "\u26a1");
                if (act.ispNameText != null) act.ispNameText.setText(probe.isStarlink ? "Starlink Satelital (SpaceX)" : "Enlace: " + probe.ispName);
                if (act.ispLatencyText != null) {
                    // Only a loss above zero prints its value; zero or any negative value shows
                    // the fixed "0%" text.
                    String pLossStr = probe.packetLossPercent > 0 ? " \u00b7 Pérdida: " + probe.packetLossPercent + "%" : " \u00b7 0% Pérdida";
                    act.ispLatencyText.setText(probe.statusLabel + " (" + (int)probe.latencyMs + " ms" + pLossStr + ")");
                    try { act.ispLatencyText.setTextColor(Color.parseColor(probe.badgeColor)); } catch (Exception e) { act.ispLatencyText.setTextColor(probe.isStarlink ? 0xFF38BDF8 : 0xFF10B981); }
                }
            } else {
                // Without a successful probe the whole diagnostics row is hidden, not just
                // emptied.
                act.ispDiagnosticsRow.setVisibility(View.GONE);
            }
        }
        // Stored on the activity first, so the activity's field holds the same state the row is
        // drawn from.
        act.antiShareState = linkState;
        act.updateAntiShareRow(act.antiShareState);
    }
}
