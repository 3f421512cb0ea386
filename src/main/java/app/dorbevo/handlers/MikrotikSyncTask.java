/*
 * Runs one of three router actions for the portal activity, chosen by mode. Mode 0 opens the
 * MikroTik dialog on port 8728 for the stored address as user admin with the saved router
 * password. Mode 1 opens it with the saved user and an empty password, for the saved router IP,
 * else the stored address, else a default host. Any other mode shows a progress view and starts a
 * PortalSyncTask thread with the default voucher plans.
 */
package app.dorbevo.handlers;

import app.dorbevo.provisioner.PortalTemplateActivity;

import java.util.ArrayList;

public final class MikrotikSyncTask implements Runnable {
    public final int mode;
    public final PortalTemplateActivity activity;
    public final String ipAddress;

    public MikrotikSyncTask(PortalTemplateActivity activity, String ipAddress, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.ipAddress = ipAddress;
    }

    @Override
    public final void run() {
        // Only mode 1 can end up using this default, and only when no router IP is saved and the
        // stored address is empty.
        String host = "192.168.88.1";
        PortalTemplateActivity activity = this.activity;
        switch (mode) {
            case 0:
                String user = "admin";
                String password = activity.routerManager.getRouterPass();
                activity.showMikrotikDialog(8728, this.ipAddress, "MikroTik Wi-Fi", user, password);
                return;
            case 1:
                if (activity.routerManager.hasRouterIp()) {
                    host = activity.routerManager.getRouterIp();
                } else {
                    String fallbackIp = this.ipAddress;
                    if (!fallbackIp.isEmpty()) {
                        host = fallbackIp;
                    }
                }
                activity.showMikrotikDialog(8728, host, "MikroTik", activity.routerManager.getRouterUser(), "");
                return;
            default:
                ArrayList plans = RouterSessionStore.defaultVoucherPlans();
                // The count handed to PortalSyncTask is the plan count plus two, so four default
                // plans give 6.
                int size = plans.size() + 2;
                ProgressView showProgress = DialogHelper.showProgress(activity, "⚡", "Inyectando Planes en MikroTik", "Iniciando configuración de perfiles...");
                new Thread(new PortalSyncTask(activity, showProgress, size, this.ipAddress, plans)).start();
                return;
        }
    }
}
