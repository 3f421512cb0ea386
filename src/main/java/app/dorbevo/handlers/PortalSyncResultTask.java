/*
 * Carries the outcome of a background router operation back to one of two screens, chosen by which
 * constructor built it. The first constructor sets kind 0 for MainActivity: run saves the router's
 * settings, then either opens the session or asks whether to set up the cloud link. The second
 * sets kind 1 for PortalTemplateActivity: run updates the HotSpot banner from an audit, replaces
 * the plan list, and then confirms or offers to seed plans. The fields are shared, so payload,
 * extra, result and serial hold different types and values per kind.
 */
package app.dorbevo.handlers;

import android.view.View;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.PortalTemplateActivity;
import app.dorbevo.provisioner.SavedRouter;

import com.google.android.material.button.MaterialButton;


import java.util.ArrayList;
import java.util.List;

import app.dorbevo.provisioner.AuraCloudClient$PortalAuditResult;
import app.dorbevo.provisioner.AuraCloudClient$RouterCheckResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public final class PortalSyncResultTask implements Runnable {
    /**
     * Set to 0 or 1 by the constructors. run sends any value other than 0 to the
     * PortalTemplateActivity branch.
     */
    public final int kind;

    /**
     * Kept as AppCompatActivity and cast back in run to the activity type the kind implies.
     */
    public final AppCompatActivity context;
    public final ProgressView callback;
    /**
     * payload, extra and result hold SavedRouter, SignInOptionsBuilder and RouterCheckResult in
     * kind 0, and PortalAuditResult, the plan list and the pass string in kind 1.
     */
    public final Object payload;
    public final Object extra;
    public final boolean connected;
    public final Object result;
    public final String serial;

    /**
     * For kind 0 the progress view must not be null, because run resets it without a check. check
     * is read only when connected is false.
     */
    public PortalSyncResultTask(
            MainActivity activity,
            ProgressView progress,
            SavedRouter router,
            SignInOptionsBuilder routerInfo,
            String serial,
            boolean connected,
            AuraCloudClient$RouterCheckResult check) {
        this.kind = 0;
        this.context = activity;
        this.callback = progress;
        this.payload = router;
        this.extra = routerInfo;
        this.serial = serial;
        this.connected = connected;
        this.result = check;
    }

    /**
     * For kind 1 the progress view may be null, but plans must not be, since run calls isEmpty on
     * it.
     */
    public PortalSyncResultTask(
            PortalTemplateActivity activity,
            ProgressView progress,
            AuraCloudClient$PortalAuditResult audit,
            ArrayList plans,
            boolean success,
            String routerIp2,
            String pass) {
        this.kind = 1;
        this.context = activity;
        this.callback = progress;
        this.payload = audit;
        this.extra = plans;
        this.connected = success;
        // In mode 1, serial carries the router serial (its cloud id) and result the router IP.
        this.serial = routerIp2;
        this.result = pass;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: { // MainActivity: resultado de la conexión con el router
                MainActivity activity = (MainActivity) context;
                SavedRouter router    = (SavedRouter) payload;
                SignInOptionsBuilder authClient  = (SignInOptionsBuilder) extra;
                AuraCloudClient$RouterCheckResult check = (AuraCloudClient$RouterCheckResult) result;

                // Reset comes first, so the progress indicator is cleared on both outcomes.
                callback.reset();

                // Guardar la configuración del router conectado
                String connectedModel = authClient.accountName.isEmpty() ? router.model : authClient.accountName;
                // The model saved is accountName unless that is empty, in which case it is
                // router.model; accountName must be non-null. The configuration is stored before
                // branching, so it is kept whether or not the cloud link is active, and
                // updateRouterHeader runs after it.
                activity.sessionStore.saveRouterConfig(
                        router.host,
                        router.name,
                        connectedModel,
                        serial,
                        router.username,
                        router.password,
                        router.portApi,
                        router.portHttp);
                activity.updateRouterHeader();

                // With connected true, the user gets a toast and screen 2, and the session starts.
                // Otherwise a dialog lays out model, serial and cloud state and asks about
                // injecting the cloud setup.
                if (connected) {
                    Toast.makeText(activity,
                            "✓ " + router.name + " conectado (WireGuard Cloud Activo)",
                            Toast.LENGTH_SHORT).show();
                    activity.showScreen(2);
                    activity.startRouterSession();
                } else {
                    StringBuilder discoveryMsg = new StringBuilder();
                    discoveryMsg.append("¡Conectado con éxito a ").append(router.name)
                                .append(" (").append(router.host).append(")!")
                                .append("\n\n• Modelo: ")
                                .append(authClient.accountName.isEmpty() ? router.model : authClient.accountName)
                                .append("\n• Serial: ").append(serial)
                                .append("\n• Estado Cloud: ");

                    // registered chooses the text: a registered router lacks only the tunnel,
                    // while an unregistered one is not in the account.
                    String statusDescription = check.registered
                            ? "Túnel WireGuard no detectado"
                            : "No registrado en tu cuenta";
                    discoveryMsg.append(statusDescription)
                                .append("\n\n¿Deseas aplicar la inyección automática de WireGuard Cloud y Walled Garden ahora?");

                    // postDialog receives MultiTaskRunnable with code 14 and MainTask with code
                    // 13, along with the icon, titles, message and two button labels. Which
                    // runnable each button runs is decided inside DialogHelper.
                    DialogHelper.postDialog(activity,
                            new MultiTaskRunnable(activity, router, serial, 14),
                            new MainTask(activity, 13),
                            "⚡", "Enlace Cloud Requerido", "CONFIGURACIÓN DE NUBE",
                            discoveryMsg.toString(),
                            "⚡ Inyectar y Registrar", "Solo Modo Local");
                }
                break;
            }
            default: { // PortalTemplateActivity: Callback tras auditoría MikroTik de plantilla
                PortalTemplateActivity activity  = (PortalTemplateActivity) context;
                AuraCloudClient$PortalAuditResult audit = (AuraCloudClient$PortalAuditResult) payload;
                List plans     = (List) extra;

                // Unlike kind 0, a null progress view is allowed here.
                if (callback != null) callback.reset();
                // Returns after clearing progress but before touching any views when the screen is
                // finishing or destroyed.
                if (activity.isFinishing() || activity.isDestroyed()) return;

                // ── Actualizar banner de estado / botón sync ──────────────────
                if (activity.routerLabel != null && audit != null && audit.success) {
                    // The banner changes only when routerLabel exists and the audit is non-null
                    // and succeeded. Otherwise it stays as it was, while the plans below are still
                    // handled.
                    if (audit.hotspotConfigured) {
                        String interfaceDesc = "HotSpot";
                        if (audit.hotspotInterface != null && !audit.hotspotInterface.isEmpty()) {
                            interfaceDesc = audit.hotspotInterface;
                        }
                        String addrDesc = "";
                        if (audit.hotspotAddress != null && !audit.hotspotAddress.isEmpty()) {
                            addrDesc = " · " + audit.hotspotAddress;
                        }
                        String dnsDesc = "";
                        if (audit.dnsName != null && !audit.dnsName.isEmpty()) {
                            dnsDesc = " · " + audit.dnsName;
                        }

                        activity.routerLabel.setText("🟢 Activo en " + interfaceDesc + addrDesc + dnsDesc);
                        activity.routerLabel.setTextColor(ContextCompat.getColor(activity, 2131034149));
                        // With a HotSpot in place the sync row is hidden; without one, it is made
                        // visible in the branch below.
                        if (activity.syncRow != null) activity.syncRow.setVisibility(View.GONE);
                    } else {
                        activity.routerLabel.setText("⚠️ Sin servicio HotSpot activo en este MikroTik");
                        activity.routerLabel.setTextColor(ContextCompat.getColor(activity, 2131034910));
                        if (activity.syncRow != null) {
                            activity.syncRow.setVisibility(View.VISIBLE);
                            // The label changes only when the row is a MaterialButton; any other
                            // view is just made visible.
                            if (activity.syncRow instanceof MaterialButton) {
                                ((MaterialButton) activity.syncRow).setText("⚡ Crear HotSpot");
                            }
                        }
                    }
                }

                // ── Sincronizar planes y perfiles desde el MikroTik ───────────
                if (!plans.isEmpty()) {
                    // A non-empty result replaces planList wholesale before both views are rebuilt
                    // from it. An empty result leaves planList alone. In that case, with connected
                    // true a dialog offers MikrotikSyncTask with mode 2 and serial, and with
                    // connected false nothing is shown.
                    activity.planList.clear();
                    activity.planList.addAll(plans);
                    activity.rebuildPlansText();
                    activity.renderPlanCards();
                    // The confirmation appears only when connected is true, and it quotes the
                    // number of plans received.
                    if (connected) {
                        DialogHelper.showSimpleDialog(activity, "✅", "Planes Sincronizados",
                                "CATÁLOGO ACTUALIZADO",
                                "Se han sincronizado " + plans.size()
                                        + " planes de DorbeVo directamente desde tu MikroTik.\n\nYa puedes previsualizarlos o modificar sus precios y velocidades.",
                                "Entendido", null);
                    }
                } else if (connected) {
                    // Offered only when no plans came back and success was reported. serial holds
                    // the router serial, the cloud id used by the plan seeding.
                    DialogHelper.postDialog(activity, new MikrotikSyncTask(activity, serial, 2), null,
                            "📋", "Sin Planes de DorbeVo", "MIKROTIK SIN PERFILES",
                            "Este MikroTik aún no tiene planes ni perfiles de DorbeVo configurados.\n\n"
                            + "¿Deseas inyectar los 10 Planes Predeterminados ($10 a $350 con perfiles Normal y Turbo)?\n\n"
                            + "⚡ Al confirmar:\n"
                            + "1. Se inyectarán y crearán los 10 perfiles en el MikroTik (velocidades y usuarios simultáneos).\n"
                            + "2. Se sincronizarán automáticamente en el catálogo de tu plantilla.",
                            "⚡ Inyectar Planes Ahora", "Cancelar");
                }
                break;
            }
        }
    }
}
