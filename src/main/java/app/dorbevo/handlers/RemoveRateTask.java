package app.dorbevo.handlers;

import android.widget.Toast;

import app.dorbevo.provisioner.PortalTemplateActivity;

/** Quita por índice: {@code mode == 0} una tarifa de la lista de la plantilla, cualquier otro
 *  valor un punto de venta de la configuración, que se guarda y refresca la vista previa. */
public final class RemoveRateTask implements Runnable {
    public final int mode;
    public final PortalTemplateActivity activity;
    public final int index;

    public RemoveRateTask(PortalTemplateActivity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        PortalTemplateActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                // The index must be valid for planList; this branch does not persist the removal,
                // it only rebuilds the text and cards.
                activity.planList.remove(this.index);
                activity.rebuildPlansText();
                activity.renderPlanCards();
                Toast.makeText(activity, "Tarifa excluida de la plantilla",
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                // Removed from the config first, then persisted, so the cards and preview redraw
                // from the saved list.
                activity.config.stores.remove(this.index);
                activity.persistConfig(false);
                activity.renderStoreCards();
                activity.refreshPreview();
                break;
        }
    }
}
