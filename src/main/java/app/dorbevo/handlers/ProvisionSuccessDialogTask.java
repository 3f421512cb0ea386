/*
 * Finishes a successful router link on screen. It closes the progress dialog, refreshes the
 * activity's router header and writes the list size into the router count label. It then shows a
 * summary alert built from the device info, the note and the link mode. The positive button hands
 * off to DialogActionListener with action 7, and the neutral button only closes the alert.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;

import app.dorbevo.provisioner.MainActivity;


import java.util.ArrayList;
import java.util.List;
import androidx.appcompat.app.AlertDialog;
import app.dorbevo.provisioner.AuraCloudClient$ProvisionResult;

public final class ProvisionSuccessDialogTask implements Runnable {
    public final MainActivity activity;
    public final ProgressDialog progressDialog;
    public final List routers;
    public final String mode;
    public final AuraCloudClient$ProvisionResult provisionResult;
    public final String routerName;
    public final DeviceInfo routerInfo;
    public final String note;
    public final boolean wireGuard;

    public ProvisionSuccessDialogTask(final MainActivity activity, final ProgressDialog progressDialog, final ArrayList routers, final String mode, final boolean wireGuard, final AuraCloudClient$ProvisionResult provisionResult, final String routerName, final DeviceInfo routerInfo, final String note) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.routers = routers;
        this.mode = mode;
        this.wireGuard = wireGuard;
        this.provisionResult = provisionResult;
        this.routerName = routerName;
        this.routerInfo = routerInfo;
        this.note = note;
    }

    @Override
    public final void run() {
        this.progressDialog.dismiss();
        this.activity.updateRouterHeader();
        // The same list size appears here and again in the message as the count of detected
        // Hotspot profiles. For example, a list of 3 puts "3" in the label and "Perfiles Hotspot
        // detectados: 3" in the text.
        this.activity.routerCountLabel.setText((CharSequence)String.valueOf(this.routers.size()));
        // The closing line is picked in order: mode "fichas_only" wins over the wireGuard flag,
        // and the cloud router id is shown only when both are off.
        final String s = "fichas_only".equals(this.mode) ? "✓ Modo Solo Fichas activo (Cero cambios en red, DNS ni firewall)\n✓ Tus interfaces y túneles previos se mantuvieron 100% intactos" : (this.wireGuard ? "✓ Enlace secundario WireGuard Cloud activo" : ("✓ Enlazado a Cloud ID: " + this.provisionResult.routerId));
        final StringBuilder sb = new StringBuilder();
        sb.append("El router fue vinculado con éxito:\n\n• Equipo: ");
        sb.append(this.routerName);
        sb.append(" (");
        sb.append((String) this.routerInfo.model);
        sb.append(")\n• Número de Serie: ");
        sb.append((String) this.routerInfo.serialNumber);
        sb.append("\n• Versión RouterOS: ");
        sb.append((String) this.routerInfo.version);
        sb.append("\n• Nota: ");
        // note must not be null, since isEmpty is called on it; an empty note is printed as "Sin
        // nota".
        sb.append(this.note.isEmpty() ? "Sin nota" : this.note);
        sb.append("\n\n✓ Perfiles Hotspot detectados: ");
        sb.append(this.routers.size());
        sb.append("\n");
        sb.append(s);
        final String string = sb.toString();
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.activity);
        alertDialogBuilder.setTitle("🎉 ¡MikroTik Vinculado con Éxito!");
        alertDialogBuilder.setMessage(string);
        alertDialogBuilder.setPositiveButton("Ir a Fichas", new DialogActionListener(this.activity, 7));
        alertDialogBuilder.setNeutralButton("Listo", null);
        alertDialogBuilder.show();
    }
}
