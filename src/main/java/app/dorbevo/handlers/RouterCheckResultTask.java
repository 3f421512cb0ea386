/*
 * Applies the outcome of a router login check to a connection dialog. It first restores the dialog
 * controls and then takes one of three paths from the login result. On success it closes the
 * dialog, saves and remembers the router with the identity and board the check returned, then
 * either starts the session directly when the cloud VPN is registered or runs the security audit.
 * For rejected credentials or an unreachable router it shows an alert and leaves the connection
 * dialog open for another attempt.
 */
package app.dorbevo.handlers;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.dorbevo.provisioner.AuraCloudClient$RouterCheckResult;
import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.SavedRouter;

import com.google.android.material.button.MaterialButton;
import androidx.appcompat.app.AlertDialog;

public final class RouterCheckResultTask implements Runnable {
    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final MaterialButton primaryButton;
    public final MaterialButton secondaryButton;
    /**
     * Here forceCodeExchange means the login succeeded and forceRefreshToken means the credentials
     * were rejected. serverClientId holds the error detail, hostedDomain the identity and
     * accountName the board. account is passed into SavedRouter as a string.
     */
    public final SignInOptionsBuilder loginResult;
    public final AlertDialog dialog;
    /**
     * A mutable router record; run() may overwrite its identity and board before saving.
     */
    public final RouterHolder routerState;
    public final String user;
    public final String password;
    public final int apiPort;
    public final int wwwPort;
    public final boolean useCloudVpn;
    public final AuraCloudClient$RouterCheckResult routerCheckResult;

    public RouterCheckResultTask(MainActivity activity, ProgressBar progressBar, MaterialButton primaryButton, MaterialButton secondaryButton, SignInOptionsBuilder loginResult, AlertDialog dialog, RouterHolder routerState, String user, String password, int apiPort, int wwwPort, boolean useCloudVpn, AuraCloudClient$RouterCheckResult routerCheckResult) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
        this.loginResult = loginResult;
        this.dialog = dialog;
        this.routerState = routerState;
        this.user = user;
        this.password = password;
        this.apiPort = apiPort;
        this.wwwPort = wwwPort;
        this.useCloudVpn = useCloudVpn;
        this.routerCheckResult = routerCheckResult;
    }

    @Override
    public final void run() {
        // Controls are restored before branching, so every outcome leaves the dialog usable again.
        progressBar.setVisibility(View.GONE);
        primaryButton.setEnabled(true);
        secondaryButton.setEnabled(true);

        if (loginResult.forceCodeExchange) {
            dialog.dismiss();
            // An empty string keeps the value routerState already had, so a check that returns no
            // identity does not blank the stored name.
            if (!loginResult.hostedDomain.isEmpty()) {
                routerState.identity = loginResult.hostedDomain;
            }
            if (!loginResult.accountName.isEmpty()) {
                routerState.board = loginResult.accountName;
            }
            activity.sessionStore.saveRouterConfig(routerState.ip, routerState.identity, routerState.board, routerState.mac, user, password, apiPort, wwwPort);
            activity.sessionStore.rememberRouter(new SavedRouter(routerState.ip, routerState.identity, routerState.ip, user, password, apiPort, wwwPort, routerState.identity, (String) loginResult.account, routerState.board));
            activity.updateRouterHeader();
            
            // routerCheckResult.registered is read only when useCloudVpn is true, because &&
            // short-circuits.
            if (useCloudVpn && routerCheckResult.registered) {
                Toast.makeText(activity, "✓ " + routerState.identity + " (" + routerState.ip + ") conectado (WireGuard Cloud Activo).", Toast.LENGTH_SHORT).show();
                activity.showScreen(2);
                activity.startRouterSession();
            } else {
                activity.runSecurityAudit(routerState, user, password, apiPort, wwwPort);
            }
        } else if (loginResult.forceRefreshToken) {
            // Both failure alerts use a null button listener, so the button only dismisses the
            // alert while the connection dialog stays open.
            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(activity);
            errorBuilder.setTitle("❌ Contraseña o Usuario Incorrecto");
            errorBuilder.setMessage("El MikroTik en " + routerState.ip + " rechazó el inicio de sesión:\n\n" + loginResult.serverClientId + "\n\nPor favor verifica:\n• Usuario: '" + user + "'\n• Contraseña: revisa que no tenga puntos adicionales, mayúsculas o espacios.\n• Si el equipo es nuevo o se restableció de fábrica, la contraseña suele estar vacía.");
            errorBuilder.setPositiveButton("Corregir Contraseña", null);
            errorBuilder.show();
        } else {
            // Any result that is neither success nor a credential rejection is reported as
            // unreachable, and the message names both configured ports.
            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(activity);
            errorBuilder.setTitle("❌ MikroTik Inalcanzable");
            errorBuilder.setMessage("No se pudo establecer comunicación con " + routerState.ip + ":\n\n" + loginResult.serverClientId + "\n\nVerifica que:\n1. Tu celular esté conectado al Wi-Fi o cable del MikroTik.\n2. La IP " + routerState.ip + " sea alcanzable.\n3. El servicio 'api' (puerto " + apiPort + ") o 'www' (puerto " + wwwPort + ") esté habilitado en IP -> Services.");
            errorBuilder.setPositiveButton("Reintentar", null);
            errorBuilder.show();
        }
    }
}
