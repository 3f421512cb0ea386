/*
 * Carries out three router jobs, with the mode fixed by whichever constructor was used. Mode 0
 * shows an unlink progress view and starts UnlinkRouterTask on a new thread. Mode 1 does blocking
 * work: it connects to the router, looks up its serial if needed, asks the cloud for a WireGuard
 * bootstrap script, runs that script on the router and posts the outcome to the UI handler. Mode 2
 * dismisses a progress dialog and opens the router profile dialog with either full or minimal
 * results. The generic value and text fields hold different types in each mode, and run() casts
 * them back.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.os.Handler;

import app.dorbevo.provisioner.AuraCloudClient$WireGuardBootstrapResult;
import app.dorbevo.provisioner.MainActivity;

public final class RouterProvisionRunnable implements Runnable {
    public final int mode;
    public final Object value1;
    public final Object value2;
    public final Object value3;
    public final int num1;
    public final int num2;
    public final String text1;
    public final String text2;
    public final MainActivity activity;

    /**
     * Mode 1: value1 is the password, value2 the serial (which may be missing), and value3 the
     * progress view. text1 and text2 are the host and username.
     */
    public RouterProvisionRunnable(MainActivity activity, String text1, String text2, String value1, int num1, int num2, String value2, ProgressView value3) {
        this.mode = 1;
        this.activity = activity;
        this.text1 = text1;
        this.text2 = text2;
        this.value1 = value1;
        this.num1 = num1;
        this.num2 = num2;
        this.value2 = value2;
        this.value3 = value3;
    }

    /**
     * Mode 0: value1, value2 and value3 hold the host, user and password. text1 and text2 are
     * passed straight to UnlinkRouterTask.
     */
    public RouterProvisionRunnable(MainActivity activity, String text1, String text2, String value1, String value2, int num1, int num2, String value3) {
        this.mode = 0;
        this.activity = activity;
        this.text1 = text1;
        this.text2 = text2;
        this.value1 = value1;
        this.value2 = value2;
        this.num1 = num1;
        this.num2 = num2;
        this.value3 = value3;
    }

    /**
     * Mode 2: value1 is the dialog, value2 the state, value3 the router, and the text and num
     * fields are the connection details.
     */
    public RouterProvisionRunnable(MainActivity activity, ProgressDialog dialog, PosState state, RouterHolder router, String host, String username, int apiPort, int wwwPort) {
        this.mode = 2;
        this.activity = activity;
        this.value1 = dialog;
        this.value2 = state;
        this.value3 = router;
        this.text1 = host;
        this.text2 = username;
        this.num1 = apiPort;
        this.num2 = wwwPort;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                String host = (String) this.value1;
                String user = (String) this.value2;
                String pass = (String) this.value3;
                ProgressView progress = DialogHelper.showProgress(this.activity, "\ud83d\uddd1\ufe0f", "Desvinculando Router",
                        "1/2 Liberando registro en la nube NovaPass...");
                // The progress view starts at 30 of 100 before the worker thread takes over.
                progress.updateProgress(30, 100, "Contactando servidor...");
                new Thread(new UnlinkRouterTask(this.activity, this.text1, progress, this.text2, host, user, this.num1, this.num2, pass)).start();
                return;
            }
            case 1: {
                String host = this.text1;
                String username = this.text2;
                String password = (String) this.value1;
                int apiPort = this.num1;
                int wwwPort = this.num2;
                String serial = (String) this.value2;
                ProgressView progress = (ProgressView) this.value3;
                Handler handler = this.activity.uiHandler;
                try {
                    MikroTikClient client = new MikroTikClient(host, username, password, apiPort, wwwPort);
                    // The serial is read from the router only when it is null, empty or "UNKNOWN"
                    // in any case.
                    if (serial == null || serial.isEmpty() || "UNKNOWN".equalsIgnoreCase(serial)) {
                        progress.postLog("Consultando número de serie del MikroTik...");
                        serial = (String) client.getRouterboard().serialNumber;
                    }
                    // Progress counts steps out of 3: step 2 is the cloud request and step 3 the
                    // script run.
                    progress.updateProgress(2, 3, "Solicitando bootstrap en la nube...");
                    progress.postLog("Registrando serial " + serial + " en NovaPass Cloud...");
                    String email = this.activity.sessionStore.getUserEmail();
                    // A blocking cloud call that uses the signed-in email and the serial found
                    // above.
                    AuraCloudClient$WireGuardBootstrapResult result = this.activity.taskExecutor.requestWireguardBootstrap(email, serial);
                    // The script runs only when the call succeeded and returned a non-empty
                    // command. A null command throws here and takes the exception path.
                    if (result.success && !result.command.isEmpty()) {
                        progress.updateProgress(3, 3, "Inyectando reglas en MikroTik...");
                        progress.postLog("Aplicando interfaz WireGuard y Walled Garden...");
                        // Whether the script applied is passed to VoucherResultTask mode 1,
                        // together with the serial and the cloud result.
                        boolean applied = client.runScript(result.command);
                        handler.post(new VoucherResultTask(this.activity, progress, applied, serial, result, 1));
                    } else {
                        // A failed or empty bootstrap posts the result to MultiTaskRunnable mode
                        // 15.
                        handler.post(new MultiTaskRunnable(this.activity, progress, result, 15));
                    }
                } catch (Exception e) {
                    // Any exception, from connecting, looking up the serial, calling the cloud or
                    // running the script, posts to MultiTaskRunnable mode 16.
                    handler.post(new MultiTaskRunnable(this.activity, progress, e, 16));
                }
                return;
            }
            default: {
                ProgressDialog dialog = (ProgressDialog) this.value1;
                PosState state = (PosState) this.value2;
                RouterHolder router = (RouterHolder) this.value3;
                // The dialog is dismissed first so the profile dialog is not shown under it.
                dialog.dismiss();
                // The busy flag chooses between the full state and a fresh minimal state. The
                // minimal state has one passed check naming the router IP and one warning.
                if (state.busy) {
                    this.activity.showRouterProfileDialog(router, this.text1, this.text2, this.num1, this.num2, state);
                } else {
                    // Without API details, show a minimal report
                    PosState basicState = new PosState();
                    basicState.passedChecks.add("Conexión básica establecida con " + router.ip);
                    basicState.warnings.add("No se pudo obtener información detallada de recursos por API.");
                    this.activity.showRouterProfileDialog(router, this.text1, this.text2, this.num1, this.num2, basicState);
                }
                return;
            }
        }
    }
}
