package app.dorbevo.handlers;

import android.view.View;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.SavedRouter;

/**
 * Listener de una tarjeta de router guardado.
 *
 * - mode 0: conecta con el router.
 * - otros modos: si ese router ya está conectado abre la pantalla 2; si no, muestra su menú de acciones.
 */
public final class RouterClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final SavedRouter router;

    public RouterClickListener(final MainActivity activity, final SavedRouter router, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.router = router;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.mode) {
            default: {
                // Opening screen 2 needs both a live connection and a case-insensitive host match.
                // "Router.LOCAL" and "router.local" count as the same router.
                if (this.activity.sessionStore.hasRouterIp() && this.router.host.equalsIgnoreCase(this.activity.sessionStore.getRouterIp())) {
                    this.activity.showScreen(2);
                } else {
                    this.activity.showRouterActionsMenu(this.router);
                }
                break;
            }
            case 0: {
                // Mode 0 reconnects without checking whether this router is already the connected
                // one.
                this.activity.connectSavedRouter(this.router);
                break;
            }
        }
    }
}
