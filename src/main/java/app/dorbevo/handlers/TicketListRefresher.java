package app.dorbevo.handlers;

import app.dorbevo.provisioner.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Runnable que agrupa dos acciones sobre MainActivity.
 * switch(mode):
 *   0 = reemplazar la lista de fichas y volver a aplicar el filtro de búsqueda
 *   otro = guardar la lista y refrescar la vista
 */
public final class TicketListRefresher implements Runnable {
    public final MainActivity activity;
    public final List tickets;
    public final int mode;
    public TicketListRefresher(MainActivity a, ArrayList t, int m) { activity=a; tickets=t; mode=m; }
    @Override public void run() {
        switch (mode) {
            case 0: updateHotspotUserList(); break;
            default: storeListAndRefresh(); break;
        }
    }
    private void updateHotspotUserList() {
                // Returns early once the activity is finishing or destroyed, so a late post never
                // touches a dismantled screen.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // The list is emptied and refilled in place, so anything holding a reference to
                // allVouchers sees the new contents.
                activity.allVouchers.clear();
                activity.allVouchers.addAll(tickets);
                if (activity.vouchersTabButton != null) {
                    activity.vouchersTabButton.setText("🎟️ Fichas (" + tickets.size() + ")");
                }
                // With no search field or no text, the filter is reapplied with an empty query.
                String query = activity.searchInput != null && activity.searchInput.getText() != null ? activity.searchInput.getText().toString() : "";
                activity.filterVouchers(query);
            }

    private void storeListAndRefresh() {
                activity.sessionStore.mergeRouters(tickets);
                activity.renderSavedRouters();
            }
}
