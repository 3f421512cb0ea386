/*
 * Replaces a provisioning ProgressDialog with an alert that explains why provisioning stopped,
 * showing the message from the ProvisionResult. Mode 0 reports that the router limit was reached
 * and offers a button that passes action 8 to DialogActionListener. Any other mode asks for a
 * subscription and offers activation through action 6.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;

import app.dorbevo.provisioner.MainActivity;
import androidx.appcompat.app.AlertDialog;
import app.dorbevo.provisioner.AuraCloudClient$ProvisionResult;

public final class ProvisionResultDialogTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final ProgressDialog progressDialog;
    public final AuraCloudClient$ProvisionResult provisionResult;

    public ProvisionResultDialogTask(final MainActivity activity, final ProgressDialog progressDialog, final AuraCloudClient$ProvisionResult provisionResult, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.provisionResult = provisionResult;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                // In both branches the progress dialog is closed first, so only the alert stays on
                // screen.
                this.progressDialog.dismiss();
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity);
                alertDialogBuilder.setTitle("💳 Suscripción Requerida");
                alertDialogBuilder.setMessage(this.provisionResult.message);
                alertDialogBuilder.setPositiveButton("Activar Pro ($250 MXN)", new DialogActionListener(this.activity, 6));
                // With a null listener the Cerrar button just closes the alert, which AlertDialog
                // does after any button click.
                alertDialogBuilder.setNegativeButton("Cerrar", null);
                alertDialogBuilder.show();
                break;
            }
            case 0: {
                this.progressDialog.dismiss();
                final AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(this.activity);
                alertDialogBuilder2.setTitle("⚠️ Límite de Routers Alcanzado");
                alertDialogBuilder2.setMessage(this.provisionResult.message);
                alertDialogBuilder2.setPositiveButton("Ver Ajustes", new DialogActionListener(this.activity, 8));
                alertDialogBuilder2.setNegativeButton("Cerrar", null);
                alertDialogBuilder2.show();
                break;
            }
        }
    }
}
