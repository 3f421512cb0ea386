/*
 * Runs router work for the main screen on a background thread and posts each outcome to the
 * activity's UI handler. Mode 0 tests a login on the router. When the login result's
 * forceCodeExchange is set, it also checks the router for an existing tunnel or walled-garden
 * entry and asks the cloud client for a full router check, then posts RouterCheckResultTask. Any
 * other mode provisions the router: it reads device info, registers the router with the cloud,
 * installs a tunnel script, opens the walled garden and saves the router locally. It then posts a
 * success dialog, or an error task if any exception occurs.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import app.dorbevo.provisioner.AuraCloudClient$OnboardScriptResult;
import app.dorbevo.provisioner.AuraCloudClient$ProvisionResult;
import app.dorbevo.provisioner.AuraCloudClient$RouterCheckResult;
import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.SavedRouter;

import com.google.android.material.button.MaterialButton;


import dialog.DispatchRunnable;

import java.util.ArrayList;
import androidx.appcompat.app.AlertDialog;

public final class RouterTask implements Runnable {
    /**
     * 0 selects the login check; every other value selects provisioning.
     */
    public final int mode;
    public final MainActivity activity;
    public final RouterHolder routerHolder;
    public final String routerHost;
    public final String routerName;
    public final int routerPort;
    public final int routerFlags;
    /**
     * A ProgressBar in mode 0 and a ProgressDialog in every other mode.
     */
    public final KeyEvent.Callback view;
    /**
     * In mode 0 the three holders are two buttons and the dialog; otherwise they are the cloud
     * router id, the client name and the client phone.
     */
    public final Object firstHolder;
    public final Object secondHolder;
    public final Object thirdHolder;

    public RouterTask(MainActivity activity, RouterHolder routerHolder, String routerHost, String routerName, int routerPort, int routerFlags, KeyEvent.Callback view, Object firstHolder, Object secondHolder, Object thirdHolder, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.routerHolder = routerHolder;
        this.routerHost = routerHost;
        this.routerName = routerName;
        this.routerPort = routerPort;
        this.routerFlags = routerFlags;
        this.view = view;
        this.firstHolder = firstHolder;
        this.secondHolder = secondHolder;
        this.thirdHolder = thirdHolder;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Object progressView = this.view;
        RouterHolder routerHolder = this.routerHolder;
        switch (this.mode) {
            case 0: {
                ProgressBar progressBar = (ProgressBar) progressView;
                MaterialButton btnProfile = (MaterialButton) this.firstHolder;
                MaterialButton performAction = (MaterialButton) this.secondHolder;
                AlertDialog dialog = (AlertDialog) this.thirdHolder;
                String routerHost = this.routerHost;
                String routerName = this.routerName;
                int routerPort = this.routerPort;
                int routerFlags = this.routerFlags;
                // Both modes build the client from routerHolder.ip plus the same four connection
                // values held by this task.
                MikroTikClient mk = new MikroTikClient(routerHolder.ip, routerHost, routerName, routerPort, routerFlags);
                SignInOptionsBuilder mikroTikLoginResult = mk.testLogin();
                AuraCloudClient$RouterCheckResult routerCheckResult = new AuraCloudClient$RouterCheckResult();
                // When the login result does not set forceCodeExchange, no cloud check is made;
                // the UI receives a default RouterCheckResult and hasGardenToken stays false.
                boolean hasGardenToken = false;
                if (mikroTikLoginResult.forceCodeExchange) {
                    hasGardenToken = mk.hasAuraWireguard() || mk.hasWalledGardenTicket();
                    String account = (String) mikroTikLoginResult.account;
                    // A null account becomes an empty string; any other account is trimmed before
                    // the cloud check.
                    String cleanHost = account != null ? account.trim() : "";
                    routerCheckResult = activity.taskExecutor.checkRouterFull(cleanHost);
                }
                // Every value this run used or produced goes to RouterCheckResultTask, which runs
                // on the UI handler's thread.
                activity.uiHandler.post(new RouterCheckResultTask(activity, progressBar, btnProfile, performAction, mikroTikLoginResult, dialog, routerHolder, routerHost, routerName, routerPort, routerFlags, hasGardenToken, routerCheckResult));
                return;
            }
            default: {
                // Provisiona el router y lo registra en la nube, mostrando el progreso
                String routerHost = this.routerHost;
                String routerName = this.routerName;
                int mtPort = this.routerPort;
                int routerFlags = this.routerFlags;
                ProgressDialog pd = (ProgressDialog) progressView;
                String cloudRouterId = (String) this.firstHolder;
                String clientName = (String) this.secondHolder;
                String clientPhone = (String) this.thirdHolder;
                // Every progress update is posted through this handler because the ProgressDialog
                // belongs to the UI thread, while this body blocks on router and cloud calls.
                Handler h = activity.uiHandler;
                try {
                    MikroTikClient mk = new MikroTikClient(
                            routerHolder.ip, routerHost, routerName, mtPort, routerFlags);

                    // 1. Leer los datos del dispositivo
                    h.post(new ProgressStepUpdater(pd, 0));
                    // The device info feeds every later step: registration, the onboard script
                    // request and both saved records.
                    DeviceInfo deviceInfo = mk.getDeviceInfo();

                    // 2a. Registrar el router en la nube
                    h.post(new DispatchRunnable(pd, 12, cloudRouterId));
                    // Registration comes before any script install, walled-garden change or local
                    // save, so the two early returns below leave all of those undone.
                    AuraCloudClient$ProvisionResult regResult = activity.taskExecutor.registerRouter(
                            deviceInfo,
                            routerHolder.ip,
                            clientName,
                            clientPhone,
                            activity.sessionStore.getUserEmail(),
                            cloudRouterId
                    );
                    // equals on the literal also handles a null status. Each of these two statuses
                    // shows its own dialog variant (0 or 1) and stops provisioning; any other
                    // status, including a failed registration, carries on.
                    if ("limit_reached".equals(regResult.status)) {
                        h.post(new ProvisionResultDialogTask(activity, pd, regResult, 0));
                        return;
                    }
                    if ("subscription_required".equals(regResult.status)) {
                        h.post(new ProvisionResultDialogTask(activity, pd, regResult, 1));
                        return;
                    }

                    // 2b. Install WireGuard script
                    h.post(new ProgressStepUpdater(pd, 1));
                    boolean wgInstalled = false;
                    AuraCloudClient$OnboardScriptResult scriptResult = activity.taskExecutor.fetchOnboardScript(
                            (String) deviceInfo.serialNumber,
                            (String) deviceInfo.model,
                            (String) deviceInfo.identity,
                            (String) deviceInfo.version,
                            routerHolder.ip,
                            activity.sessionStore.getUserEmail()
                    );
                    // The fetched onboard script is preferred, and only this path posts progress
                    // step 2. The registration's wireguardCommand is the fallback, used only when
                    // registration succeeded. If neither is usable, wgInstalled stays false and
                    // provisioning still continues.
                    if (scriptResult.success && scriptResult.script != null && !scriptResult.script.isEmpty()) {
                        h.post(new ProgressStepUpdater(pd, 2));
                        wgInstalled = mk.installScript(scriptResult.script);
                    } else if (regResult.success && regResult.wireguardCommand != null && !regResult.wireguardCommand.isEmpty()) {
                        wgInstalled = mk.installScript(regResult.wireguardCommand);
                    }

                    // 3. Open walled-garden for captive portal
                    mk.allowWalledGarden("velora.example");
                    mk.allowWalledGarden("*.velora.example");
                    // The profile list read here is passed to the success dialog task.
                    ArrayList profiles = mk.getUserProfiles();

                    // 4. Guardar la configuración del router
                    activity.sessionStore.saveRouterConfig(
                        routerHolder.ip, clientName, (String) deviceInfo.model, (String) deviceInfo.serialNumber,
                        routerHost, routerName, mtPort, routerFlags);

                    // 5. Añadirlo a la lista de routers guardados
                    String host = routerHolder.ip;
                    // routerHolder.ip fills both the first and the third SavedRouter argument.
                    activity.sessionStore.rememberRouter(new SavedRouter(
                        host, clientName, host,
                        routerHost, routerName, mtPort, routerFlags,
                        (String) deviceInfo.identity, (String) deviceInfo.serialNumber, (String) deviceInfo.model
                    ));

                    // Reaching this line means every step above returned without throwing;
                    // wgInstalled tells whether a tunnel script was installed.
                    h.post(new ProvisionSuccessDialogTask(activity, pd, profiles, cloudRouterId, wgInstalled, regResult, clientName, deviceInfo, clientPhone));

                } catch (Exception e) {
                    // Any exception from a router call, the cloud client or a cast ends here, and
                    // the exception and the dialog go to MultiTaskRunnable with code 21. Steps
                    // already completed, such as the saved config, are not undone.
                    h.post(new MultiTaskRunnable(activity, pd, e, 21));
                }
                return;
            }
        }
    }
}
