/*
 * Handles the confirm button of the router connection dialog by reading the four fields. If host
 * or user is blank, it stops with a toast. Otherwise it shows a progress view and starts a
 * PortalTask on a new thread with the values and routerName.
 */
package app.dorbevo.handlers;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.dorbevo.provisioner.PortalTemplateActivity;

/** Click del botón positivo del diálogo de conexión al MikroTik: valida host/usuario
 *  y lanza el test de autenticación en un hilo aparte. */
public final class RouterConnectListener implements DialogInterface.OnClickListener {
    public final PortalTemplateActivity activity;
    public final EditText hostField;
    public final EditText userField;
    public final EditText passwordField;
    public final EditText portField;
    public final String routerName;

    public RouterConnectListener(PortalTemplateActivity activity, EditText hostField, EditText userField,
                                 EditText passwordField, EditText portField, String routerName) {
        this.activity = activity;
        this.hostField = hostField;
        this.userField = userField;
        this.passwordField = passwordField;
        this.portField = portField;
        this.routerName = routerName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PortalTemplateActivity activity = this.activity;
        String host = hostField.getText().toString().trim();
        String user = this.userField.getText().toString().trim();
        // The password is kept untrimmed, while host and user lose surrounding spaces.
        String pass = passwordField.getText().toString();
        // The port stays 8728 when the field is empty or not a number; for example, "abc" makes
        // parseInt throw and the catch keeps 8728. No range is checked.
        int port = 8728;
        try {
            port = Integer.parseInt(portField.getText().toString().trim());
        } catch (Exception ignored) {}

        if (host.isEmpty() || user.isEmpty()) {
            Toast.makeText(activity, "Ingresa IP y Usuario", Toast.LENGTH_SHORT).show();
            return;
        }

        // Indicador de progreso mientras intenta conectarse
        ProgressView progressBar = DialogHelper.showProgress(activity, "\uD83D\uDD0C", "Conectando a MikroTik",
                "Probando autenticación en " + host + "...");

        // The progress view is passed to PortalTask, and this method returns at once without
        // waiting for the thread.
        new Thread(new PortalTask(activity, host, user, pass, port, progressBar, this.routerName)).start();
    }
}
