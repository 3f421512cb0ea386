/*
 * Runs one of two steps of a request that uses a progress dialog; the constructor chosen sets
 * mode, and run() branches on it. Mode 1 calls activity.taskExecutor.togglePosActive(amount), then
 * posts a mode-0 StoreStateTask through activity.uiHandler carrying the outcome, this task's
 * success flag as its enabled flag, and onDone. Mode 0 closes the dialog and shows a toast.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

/** {@code mode} 0: cierra el diálogo y muestra el resultado de la recarga. {@code mode} 1: llama al
 *  servicio con {@code amount} en segundo plano y publica el resultado en el hilo de UI. */
public final class BalanceTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final ProgressDialog progressDialog;
    public final boolean success;
    public final String amount;
    public final Runnable onDone;

    /**
     * The two constructors differ only in where amount sits in the parameter list. This order,
     * with the dialog before amount, selects mode 0.
     */
    public BalanceTask(MainActivity activity, ProgressDialog progressDialog, boolean success,
                       String amount, Runnable onDone) {
        this.mode = 0;
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.success = success;
        this.amount = amount;
        this.onDone = onDone;
    }

    public BalanceTask(MainActivity activity, String amount, ProgressDialog progressDialog,
                       boolean success, Runnable onDone) {
        this.mode = 1;
        this.activity = activity;
        this.amount = amount;
        this.progressDialog = progressDialog;
        this.success = success;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0:
                this.progressDialog.dismiss();
                // onDone runs only on success, and it may be null.
                if (this.success) {
                    Toast.makeText(activity, "\u2713 Saldo de $" + this.amount + " MXN recargado exitosamente.",
                            Toast.LENGTH_LONG).show();
                    if (this.onDone != null) this.onDone.run();
                } else {
                    Toast.makeText(activity, "Error al recargar saldo.", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // The call's return value becomes the success that StoreStateTask reports. This
                // task's own success field is passed on as enabled, which picks that task's
                // message.
                boolean success = activity.taskExecutor.togglePosActive(this.amount);
                activity.uiHandler.post(new StoreStateTask(activity, this.progressDialog, success, this.success, this.onDone));
                break;
        }
    }
}
