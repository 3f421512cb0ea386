/*
 * Confirms the router link form. An empty device name puts an error on the name field and keeps
 * the dialog open. Otherwise the listener dismisses the dialog, shows a progress dialog that
 * cannot be cancelled, and starts a RouterTask on a new thread. The tunnel mode is read from
 * tunnelHolder at click time, so the task gets whatever value was last written to index 0 before
 * the tap.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.view.View;

import app.dorbevo.provisioner.MainActivity;

import com.google.android.material.textfield.TextInputEditText;


import androidx.appcompat.app.AlertDialog;
import util.StringFormatter;

public final class RouterLinkConfirmListener implements View.OnClickListener {
    public final MainActivity activity;
    public final TextInputEditText nameField;
    public final TextInputEditText secondaryField;
    public final AlertDialog dialog;
    public final RouterHolder router;
    public final String routerAddress;
    public final String routerSecret;
    public final int port;
    public final int mode;
    /**
     * Read at click time rather than at construction, so a later write to index 0 by another
     * listener holding the same array changes the mode used.
     */
    public final String[] tunnelHolder;

    public RouterLinkConfirmListener(MainActivity activity, TextInputEditText nameField, TextInputEditText secondaryField, AlertDialog dialog, RouterHolder router, String routerAddress, String routerSecret, int port, int mode, String[] tunnelHolder, PosState state) {
        this.activity = activity;
        this.nameField = nameField;
        this.secondaryField = secondaryField;
        this.dialog = dialog;
        this.router = router;
        this.routerAddress = routerAddress;
        this.routerSecret = routerSecret;
        this.port = port;
        this.mode = mode;
        this.tunnelHolder = tunnelHolder;
    }

    @Override
    public final void onClick(View v) {
        // A null Editable counts as an empty name and gets the error, just like blank input.
        String deviceName = nameField.getText() != null ? StringFormatter.trimmedText(nameField) : "";
        if (deviceName.isEmpty()) {
            nameField.setError("Ingresa un nombre para el equipo");
        } else {
            // The secondary field is not required; a null or blank value is passed on as an empty
            // string.
            String secondaryText = secondaryField.getText() != null ? StringFormatter.trimmedText(secondaryField) : "";
            dialog.dismiss();
            String tunnelMode = tunnelHolder[0];
            ProgressDialog progress = new ProgressDialog(activity);
            progress.setTitle("🛡️ Vinculando Router a Zentro");
            // Any mode other than fichas_only, null included, is described as Cloud WireGuard in
            // the progress message.
            progress.setMessage("Conectando y preparando modo "
                    .concat("fichas_only".equals(tunnelMode) ? "Solo Fichas..." : "Cloud WireGuard..."));
            // Not cancellable, so the user cannot dismiss it by back press or outside touch; the
            // dialog is passed to RouterTask along with the connection data.
            progress.setCancelable(false);
            progress.show();
            new Thread(new RouterTask(activity, router, routerAddress, routerSecret, port, mode, progress, tunnelMode, deviceName, secondaryText, 1)).start();
        }
    }
}
