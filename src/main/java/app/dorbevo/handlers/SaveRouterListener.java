/*
 * Saves edited credentials for one SavedRouter by reading user, password and the two ports from
 * the dialog. It writes them onto the router object in place and hands it to
 * sessionStore.rememberRouter. When the session holds a router IP equal to this router's host, the
 * active session config is rewritten with the same values. The dialog is then closed, the
 * saved-router list is redrawn and a toast is shown.
 */
package app.dorbevo.handlers;

import android.view.View;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.SavedRouter;

import com.google.android.material.textfield.TextInputEditText;
import androidx.appcompat.app.AlertDialog;

/** Botón Guardar del diálogo de credenciales: toma usuario/contraseña (o "admin" si no hay texto)
 *  y los puertos API/HTTP, los guarda sobre el SavedRouter, los sincroniza con la sesión activa si
 *  coincide el host, cierra el diálogo y refresca la lista de routers. */
public final class SaveRouterListener implements View.OnClickListener {
    public final MainActivity activity;
    public final TextInputEditText usernameField;
    public final TextInputEditText passwordField;
    public final TextInputEditText apiPortField;
    public final TextInputEditText httpPortField;
    public final SavedRouter router;
    public final AlertDialog dialog;

    public SaveRouterListener(MainActivity activity, TextInputEditText usernameField,
                              TextInputEditText passwordField, TextInputEditText apiPortField,
                              TextInputEditText httpPortField, SavedRouter router,
                              AlertDialog dialog) {
        this.activity = activity;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        this.apiPortField = apiPortField;
        this.httpPortField = httpPortField;
        this.router = router;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.activity;
        TextInputEditText usernameField = this.usernameField;
        TextInputEditText passwordField = this.passwordField;
        TextInputEditText apiPortField = this.apiPortField;
        TextInputEditText httpPortField = this.httpPortField;
        SavedRouter router = this.router;
        AlertDialog dialog = this.dialog;
        // 1. Obtener credenciales y puertos
        String user = usernameField.getText() != null ? usernameField.getText().toString().trim() : "admin";
        if (user.isEmpty()) user = "admin";
        // A null password becomes an empty string, and surrounding spaces are kept.
        String pass = passwordField.getText() != null ? passwordField.getText().toString() : "";
        // Any failure keeps the defaults of 8728 for API and 80 for HTTP, including a null
        // getText() throwing inside the try.
        int apiPort = 8728;
        try { apiPort = Integer.parseInt(apiPortField.getText().toString().trim()); } catch (Exception ignored) {}
        int httpPort = 80;
        try { httpPort = Integer.parseInt(httpPortField.getText().toString().trim()); } catch (Exception ignored) {}

        // 2. Guardar y sincronizar con la sesión si está activa
        router.username = user;
        // The fields are set on the router instance itself before it is passed to rememberRouter.
        router.password = pass;
        router.portApi = apiPort;
        router.portHttp = httpPort;
        activity.sessionStore.rememberRouter(router);

        // The comparison ignores case, so a host saved as Router.local matches a session IP stored
        // as router.local. Without a match, only the saved list changes.
        if (activity.sessionStore.hasRouterIp() && router.host.equalsIgnoreCase(activity.sessionStore.getRouterIp())) {
            activity.sessionStore.saveRouterConfig(router.host, router.name, router.model, router.serialNumber, user, pass, apiPort, httpPort);
        }

        dialog.dismiss();
        activity.renderSavedRouters();

        Toast.makeText(activity, "\u2713 Credenciales de " + router.name + " actualizadas.", Toast.LENGTH_SHORT).show();
    }
}
