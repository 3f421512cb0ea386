/*
 * Reports the outcome of a finished request: run() always dismisses the progress dialog first,
 * then branches on mode, which the chosen constructor sets. Mode 0 shows a toast about the store
 * being paused or reactivated and runs an optional callback on success. Mode 1, on success, stores
 * the new DeviceBindingState on the activity and updates its anti-share row before showing a
 * toast. BalanceTask posts the mode-0 form.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

/** Cierra el ProgressDialog y muestra el resultado: {@code mode} 0 para el cambio de estado de la
 *  tienda, 1 para la protección Anti-Compartir (que además guarda el nuevo estado y refresca la UI). */
public final class StoreStateTask implements Runnable {
    public final MainActivity activity;
    public final ProgressDialog progressDialog;
    public final boolean succeeded;
    /**
     * Holds a Runnable in mode 0 and a DeviceBindingState in mode 1. run() casts it by mode, so
     * the constructor used and the mode must agree.
     */
    public final Object payload;
    public final boolean enabled;
    public final int mode;

    /** mode 0: payload = onDone a ejecutar si hubo éxito. */
    public StoreStateTask(MainActivity activity, ProgressDialog progressDialog, boolean succeeded,
                          boolean enabled, Runnable onDone) {
        this.mode = 0;
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.succeeded = succeeded;
        this.enabled = enabled;
        this.payload = onDone;
    }

    /** mode 1: payload = nuevo DeviceBindingState. */
    public StoreStateTask(MainActivity activity, ProgressDialog progressDialog, boolean succeeded,
                          DeviceBindingState newState, boolean enabled) {
        this.mode = 1;
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.succeeded = succeeded;
        this.payload = newState;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        this.progressDialog.dismiss();
        switch (this.mode) {
            case 0:
                Runnable onDone = (Runnable) this.payload;
                if (this.succeeded) {
                    // When enabled is true the store is reported as paused; when false, as
                    // reactivated.
                    Toast.makeText(activity, enabled ? "\u2713 Tienda pausada. Sus ventas quedaron bloqueadas."
                            : "\u2713 Tienda reactivada con \u00e9xito.", Toast.LENGTH_LONG).show();
                    // A null callback is allowed and is simply skipped.
                    if (onDone != null) onDone.run();
                } else {
                    Toast.makeText(activity, "Error al cambiar estado de la tienda.", Toast.LENGTH_SHORT).show();
                }
                break;
            default: // 1
                String message;
                if (this.succeeded) {
                    DeviceBindingState newState = (DeviceBindingState) this.payload;
                    // The activity state and row change only on success, so a failed call leaves
                    // the previous anti-share state shown.
                    activity.antiShareState = newState;
                    activity.updateAntiShareRow(newState);
                    // enabled picks the wording, and on failure a single error message covers both
                    // directions.
                    message = enabled ? "\u2713 Protecci\u00f3n Anti-Compartir ACTIVADA (TTL=1)" : "Protecci\u00f3n Anti-Compartir DESACTIVADA";
                } else {
                    message = "Error al configurar Anti-Tethering en MikroTik. Verifica credenciales y red.";
                }
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                break;
        }
    }
}
