/*
 * Handles a store-management dialog button whose mode picks the action. Mode 1 opens a second
 * confirmation whose positive button is a new listener in mode 2. Every other mode shows a
 * ProgressDialog and starts a ServerTask on a new thread, passing it the spinner and onDone. The
 * ServerTask codes map as follows: 0 goes to 0, 2 to 1, 3 to 3, and any other non-zero value to 2.
 */
package app.dorbevo.handlers;

import android.content.DialogInterface;

import app.dorbevo.provisioner.MainActivity;

import androidx.appcompat.app.AlertDialog;

public final class StoreDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final String storeId;
    public final Runnable onDone;

    public StoreDialogListener(MainActivity activity, String storeId, Runnable onDone, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.storeId = storeId;
        this.onDone = onDone;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mode == 1) {
            MainActivity activity = this.activity;
            String storeId = this.storeId;
            Runnable onDone = this.onDone;
            int index = MainActivity.DEFAULT_SCREEN;
            // Pide una confirmación más antes del borrado definitivo
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("\u26a0\ufe0f Confirmar Borrado Forzado");
            builder.setMessage("Se destruir\u00e1 el enlace contable hist\u00f3rico de esta tienda.\n\n\u00bfSeguro que deseas eliminar definitivamente?");
            // The confirm button reuses this class in mode 2 with the same activity, store and
            // callback. Cancel has a null listener, so it only dismisses.
            builder.setPositiveButton("S\u00ed, Destruir", new StoreDialogListener(activity, storeId, onDone, 2));
            builder.setNegativeButton("Cancelar", null);
            builder.show();
            return;
        }
        if (mode == 2) {
            MainActivity activity = this.activity;
            String storeId = this.storeId;
            Runnable onDone = this.onDone;
            int index = MainActivity.DEFAULT_SCREEN;
            // The spinner is shown on the UI thread before the task thread starts, and is handed
            // to the task together with onDone.
            android.app.ProgressDialog spinner = new android.app.ProgressDialog(activity);
            spinner.setMessage("Eliminando permanentemente...");
            spinner.show();
            new Thread(new ServerTask(activity, storeId, spinner, onDone, 1)).start();
            return;
        }
        if (mode == 3) {
            MainActivity activity = this.activity;
            String storeId = this.storeId;
            Runnable onDone = this.onDone;
            int index = MainActivity.DEFAULT_SCREEN;
            android.app.ProgressDialog spinner3 = new android.app.ProgressDialog(activity);
            spinner3.setMessage("Restableciendo vinculaci\u00f3n...");
            spinner3.show();
            new Thread(new ServerTask(activity, storeId, spinner3, onDone, 3)).start();
            return;
        }
        // Any mode outside 0 to 3 reaches this branch and runs the accounting-records check as
        // ServerTask mode 2.
        if (mode != 0) {
            MainActivity activity = this.activity;
            String storeId = this.storeId;
            Runnable onDone = this.onDone;
            int index = MainActivity.DEFAULT_SCREEN;
            android.app.ProgressDialog spinner2 = new android.app.ProgressDialog(activity);
            spinner2.setMessage("Comprobando registros contables...");
            spinner2.show();
            new Thread(new ServerTask(activity, storeId, spinner2, onDone, 2)).start();
            return;
        }
        // Mode 0 disables the store through ServerTask mode 0.
        MainActivity activity = this.activity;
        String storeId = this.storeId;
        Runnable onDone = this.onDone;
        int index = MainActivity.DEFAULT_SCREEN;
        android.app.ProgressDialog spinner = new android.app.ProgressDialog(activity);
        spinner.setMessage("Inhabilitando tienda...");
        spinner.show();
        new Thread(new ServerTask(activity, storeId, spinner, onDone, 0)).start();
    }
}
