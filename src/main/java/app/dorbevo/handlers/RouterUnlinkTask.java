/*
 * Finishes a router unlink. It resets the progress view and drops the router from the session
 * store. When the removed id equals the stored router IP, it also clears the router config,
 * refreshes the header and shows screen 1. It then re-renders the saved routers and shows a
 * completion dialog.
 */
package app.dorbevo.handlers;

import app.dorbevo.provisioner.MainActivity;
import util.StringFormatter;

public final class RouterUnlinkTask implements Runnable {

    public final MainActivity activity;
    public final ProgressView reporter;
    public final String routerId;
    public final String routerName;
    /**
     * Both flags only add warnings to the message; the local removal happens either way.
     */
    public final boolean cloudSucceeded;
    public final boolean routerCleaned;

    public RouterUnlinkTask(MainActivity activity, ProgressView reporter, String routerId, String name, boolean cloudFeedback, boolean mikrotikSuccess) {
        this.activity = activity;
        this.reporter = reporter;
        this.routerId = routerId;
        this.routerName = name;
        this.cloudSucceeded = cloudFeedback;
        this.routerCleaned = mikrotikSuccess;
    }

    @Override
    public final void run() {
        MainActivity act = this.activity;
        this.reporter.reset();
        act.sessionStore.removeRouter(this.routerId);
        if (act.sessionStore.hasRouterIp() && this.routerId.equalsIgnoreCase(act.sessionStore.getRouterIp())) {
            act.sessionStore.clearRouterConfig();
            act.updateRouterHeader();
            act.showScreen(1);
        }
        act.renderSavedRouters();
        String alias = this.routerName;
        String cloudStatusStr = "\u2713 Router " + alias + " desvinculado con \u00e9xito.";
        // Each false flag appends one warning, so when both are false the dialog shows the success
        // line plus two notices.
        if (!this.cloudSucceeded) {
            cloudStatusStr = StringFormatter.appendLine(cloudStatusStr, "\n(Aviso: No se pudo contactar a la nube, pero se limpi\u00f3 localmente).");
        }
        String mikState = this.routerCleaned ? cloudStatusStr : StringFormatter.appendLine(cloudStatusStr, "\n(Aviso: El MikroTik no respondi\u00f3 para auto-limpieza, verifica si estaba encendido).");
        DialogHelper.showSimpleDialog(act, "\u2705", "Desvinculaci\u00f3n Completada", "\u00c9XITO", mikState, "Aceptar", null);
    }
}
