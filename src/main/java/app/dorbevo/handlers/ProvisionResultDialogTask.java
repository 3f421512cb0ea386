package app.dorbevo.handlers;

import android.app.ProgressDialog;

import app.dorbevo.provisioner.AuraCloudClient;
import app.dorbevo.provisioner.MainActivity;

/**
 * Mode 0 shows the router-limit dialog and any other mode the subscription dialog. Both dismiss
 * the progress dialog first. Each action button passes its own mode to DialogActionListener, and
 * "Cerrar" only closes.
 */
public final class ProvisionResultDialogTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final ProgressDialog progressDialog;
    public final AuraCloudClient.ProvisionResult provisionResult;

    public ProvisionResultDialogTask(final MainActivity activity, final ProgressDialog progressDialog, final AuraCloudClient.ProvisionResult provisionResult, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.provisionResult = provisionResult;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                this.progressDialog.dismiss();
                final d.i_2 alertDialogBuilder = new d.i_2(this.activity);
                alertDialogBuilder.j("💳 Suscripción Requerida");
                alertDialogBuilder.e(this.provisionResult.message);
                alertDialogBuilder.i("Activar Pro ($250 MXN)", new DialogActionListener(this.activity, 6));
                alertDialogBuilder.f("Cerrar", null);
                alertDialogBuilder.l();
                break;
            }
            case 0: {
                this.progressDialog.dismiss();
                final d.i_2 alertDialogBuilder2 = new d.i_2(this.activity);
                alertDialogBuilder2.j("⚠️ Límite de Routers Alcanzado");
                alertDialogBuilder2.e(this.provisionResult.message);
                alertDialogBuilder2.i("Ver Ajustes", new DialogActionListener(this.activity, 8));
                alertDialogBuilder2.f("Cerrar", null);
                alertDialogBuilder2.l();
                break;
            }
        }
    }
}
