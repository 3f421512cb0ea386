/*
 * Asks for confirmation before pausing or reactivating a store. The paused flag picks the dialog
 * title, message and button label. The positive button hands the same flag, the store id and
 * onConfirm to StorePauseConfirmListener. Cancel just closes the dialog.
 */
package app.dorbevo.handlers;

import android.view.View;

import app.dorbevo.provisioner.MainActivity;

import dialog.DispatchRunnable;

import util.StringFormatter;
import androidx.appcompat.app.AlertDialog;

public final class StorePauseClickListener implements View.OnClickListener {

    public final MainActivity activity;
    /**
     * True means this click pauses the store; false means it reactivates it.
     */
    public final boolean paused;
    public final String storeName;
    public final String storeId;
    /**
     * Not run here; it is only passed on to the confirm listener.
     */
    public final Runnable onConfirm;

    public StorePauseClickListener(MainActivity activity, boolean paused, String storeName, String storeId, DispatchRunnable onConfirm) {
        this.activity = activity;
        this.paused = paused;
        this.storeName = storeName;
        this.storeId = storeId;
        this.onConfirm = onConfirm;
    }

    @Override
    public final void onClick(View v) {
        MainActivity act = this.activity;
        boolean p = this.paused;
        String title = p ? "\u23f8\ufe0f Pausar Tienda" : "\u25b6\ufe0f Reactivar Tienda";
        String msg = p ? StringFormatter.concat("¿Deseas pausar \"", storeName, "\"?\n\nLos teléfonos de esta tienda no podrán emitir fichas ni cobrar órdenes hasta que la reactives.") : StringFormatter.concat("¿Deseas reactivar \"", storeName, "\"?\n\nPodrá reanudar la venta de fichas de inmediato.");
        AlertDialog.Builder dialog = new AlertDialog.Builder(act);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setPositiveButton("Sí, ".concat(p ? "Pausar" : "Reactivar"), new StorePauseConfirmListener(act, p, storeId, this.onConfirm));
        dialog.setNegativeButton("Cancelar", null);
        dialog.show();
    }
}
