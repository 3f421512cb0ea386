/*
 * Runs one of two follow-up jobs, chosen by mode. In mode 0 it closes a ProgressDialog on a
 * MainActivity and shows a toast with the optimization outcome; on success it also starts the
 * router session. That work calls dismiss and Toast directly, so it runs on the UI thread. Every
 * other mode collects hotspot plans for a PortalTemplateActivity, first from the cloud audit keyed
 * by the router MAC and, if that yields none, from the router over the LAN. It then passes the
 * plans, the audit and the flags to PortalSyncResultTask through runOnUiThread.
 */
package app.dorbevo.handlers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Toast;

import app.dorbevo.provisioner.AuraCloudClient$PortalAuditResult;
import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.PortalTemplateActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import androidx.appcompat.app.AppCompatActivity;

public final class BackgroundTask implements Runnable {
    public final int mode;
    public final AppCompatActivity context;
    /**
     * In mode 0 this is a ProgressDialog; in other modes it is a ProgressView, which may be null.
     */
    public final Object payload;
    /**
     * Mode 0 reads this as the optimization outcome; other modes pass it on as the auto-sync flag.
     */
    public final boolean succeeded;

    public BackgroundTask(AppCompatActivity context, Object payload, boolean succeeded, int mode) {
        this.mode = mode;
        this.context = context;
        this.payload = payload;
        this.succeeded = succeeded;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) context;
                Dialog dialog = (ProgressDialog) payload;
                boolean success = succeeded;
                dialog.dismiss();
                if (success) {
                    Toast.makeText(activity, "✓ Hotspot optimizado para Starlink: Keepalive=3m, Cookie=3d, Dishy Walled Garden.", Toast.LENGTH_LONG).show();
                    activity.startRouterSession();
                } else {
                    Toast.makeText(activity, "No se pudo aplicar la optimización. Verifica la conexión con el MikroTik.", Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                PortalTemplateActivity activity = (PortalTemplateActivity) context;
                ProgressView progressView = (ProgressView) payload;
                boolean autoSync = succeeded;
                ArrayList plansList = new ArrayList();
                AuraCloudClient$PortalAuditResult cloudAudit = null;
                // The router MAC serves as the serial for the cloud lookup. When it is null or
                // empty the cloud step is skipped and cloudAudit stays null.
                String serialNumber = activity.routerManager.getRouterMac();
                String routerIp = activity.routerManager.getRouterIp();

                if (serialNumber != null && !serialNumber.isEmpty()) {
                    if (progressView != null) {
                        // This task reports only steps 1 and 3 of 3.
                        progressView.updateProgress(1, 3, "Consultando Nube DorbeVo...");
                        progressView.postLog("Consultando estado de HotSpot y perfiles vía Cloud VPN (" + serialNumber + ")...");
                    }
                    try {
                        // Any exception from the audit or the parsing is swallowed. Plans added
                        // before the exception stay in the list, and an empty list leads to the
                        // LAN query.
                        cloudAudit = activity.apiClient.auditPortal(serialNumber);
                        if (cloudAudit.success && cloudAudit.hasPlans && cloudAudit.plansText != null && !cloudAudit.plansText.trim().isEmpty()) {
                            // Each newline-separated line is parsed on its own. A line is dropped
                            // if parse returns null or if its note text is not a plan key, so a
                            // two-line text yields at most two plans.
                            String[] lines = cloudAudit.plansText.split("\n");
                            for (String line : lines) {
                                VoucherSpec spec = VoucherSpec.parse(line);
                                if (spec != null && PortalTemplateActivity.isPlanKey(spec.noteText)) {
                                    plansList.add(spec);
                                }
                            }
                            if (progressView != null) {
                                progressView.postLog("✓ " + plansList.size() + " perfiles obtenidos vía Cloud VPN.");
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                // The LAN query runs only when the cloud path produced no plan: the serial was
                // missing, the audit failed or had no plans, or it threw.
                if (plansList.isEmpty()) {
                    MikroTikClient mikrotik = new MikroTikClient(
                            activity.routerManager.getRouterIp(),
                            activity.routerManager.getRouterUser(),
                            activity.routerManager.getRouterPass(),
                            activity.routerManager.getRouterApiPort(),
                            activity.routerManager.getRouterHttpPort()
                    );
                    // If the router is unreachable, plansList stays empty and the empty list is
                    // still handed to the result task.
                    if (mikrotik.isReachable()) {
                        if (progressView != null) {
                            progressView.postLog("✓ Conexión LAN local detectada. Consultando perfiles...");
                        }
                        try {
                            List profiles = mikrotik.getHotspotProfiles();
                            if (profiles != null && !profiles.isEmpty()) {
                                for (Object obj : profiles) {
                                    // Each profile is a map keyed by property name. Its name
                                    // decides whether it is a plan, and its rate-limit value is
                                    // passed to createPlan.
                                    Map profile = (Map) obj;
                                    String name = (String) profile.get("name");
                                    if (PortalTemplateActivity.isPlanKey(name)) {
                                        plansList.add(PortalTemplateActivity.createPlan(name, (String) profile.get("rate-limit")));
                                    }
                                }
                                if (progressView != null) {
                                    progressView.postLog("✓ " + plansList.size() + " perfiles encontrados en MikroTik vía LAN.");
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                if (progressView != null) {
                    progressView.updateProgress(3, 3, "Finalizando sincronización...");
                }
                
                // The result is posted even when both sources failed, with an empty plan list and
                // possibly a null audit.
                activity.runOnUiThread(new PortalSyncResultTask(activity, progressView, cloudAudit, plansList, autoSync, serialNumber, routerIp));
                break;
            }
        }
    }
}
