/*
 * Carries out one posted step of the app's cloud, router, update and printing flows, chosen by the
 * integer kind fixed at construction. Every instance holds an activity plus three untyped argument
 * slots, and run() casts those slots to the types its case expects, so a caller must fill the
 * slots in the order its case reads them. Cases that do blocking socket, HTTP, download or printer
 * work post their result back through activity.uiHandler or runOnUiThread as another Runnable.
 * Cases that only read a finished result dismiss the progress UI and then show toasts, log lines
 * or dialogs.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.dorbevo.provisioner.LoginActivity;
import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.PortalTemplateActivity;
import app.dorbevo.provisioner.SavedRouter;
import app.dorbevo.provisioner.VoucherPlan;


import com.google.android.material.button.MaterialButton;

import dialog.DispatchRunnable;




import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import app.dorbevo.provisioner.AuraCloudClient$AuthResult;
import app.dorbevo.provisioner.AuraCloudClient$CustomVoucherResult;
import app.dorbevo.provisioner.AuraCloudClient$PortalActionResult;
import app.dorbevo.provisioner.AuraCloudClient$PortalAuditResult;
import app.dorbevo.provisioner.AuraCloudClient$PosLoginResult;
import app.dorbevo.provisioner.AuraCloudClient$PosSaleResult;
import app.dorbevo.provisioner.AuraCloudClient$PosScannedOrder;
import app.dorbevo.provisioner.AuraCloudClient$PosTodaySales;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds no state besides the constructor arguments, so one instance is meant to run once for one
 * result; reusing it repeats the same action with the same objects.
 */
public final class LoginPostResultTask implements Runnable {
    // Selects which of the posted tasks run() performs.
    public final int kind;

    /**
     * Cast in run() to MainActivity, LoginActivity or PortalTemplateActivity depending on kind; a
     * mismatched pairing of kind and activity fails with ClassCastException.
     */
    public final AppCompatActivity target;
    /**
     * Untyped argument slot; each case casts it to its own type (Exception, MikroTikClient,
     * ProgressView, ProgressDialog, VoucherPlan, MaterialButton and so on).
     */
    public final Object firstArg;
    /**
     * Second untyped argument slot, cast per case; the two five-argument constructors take it in
     * different parameter positions.
     */
    public final Object secondArg;
    /**
     * Third untyped argument slot; in the result-handling cases this is usually the response
     * object returned by the cloud or router call.
     */
    public final Object thirdArg;

    // Reports a failed update download.
    public LoginPostResultTask(MainActivity target, Exception firstArg, String secondArg, String thirdArg) {
        this.kind = 8;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
    }

    /**
     * Parameter order here is firstArg, thirdArg, secondArg, the reverse of the field order, so
     * the value passed fourth lands in the slot that run() reads as secondArg.
     */
    public LoginPostResultTask(AppCompatActivity target, Object firstArg, Object thirdArg, Object secondArg, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstArg = firstArg;
        this.thirdArg = thirdArg;
        this.secondArg = secondArg;
    }

    /**
     * Takes secondArg as a String ahead of firstArg, which suits the cases that read secondArg as
     * a text value (MAC address, email, password, passkey, nasId).
     */
    public LoginPostResultTask(AppCompatActivity target, String secondArg, Object firstArg, Object thirdArg, int kind) {
        this.kind = kind;
        this.target = target;
        this.secondArg = secondArg;
        this.firstArg = firstArg;
        this.thirdArg = thirdArg;
    }

    @Override
    public final void run() {
        // Kinds 0 to 12 have explicit cases; any other value, including negatives or values above
        // 12, falls to the default branch, which treats the slots as a portal-preparation result.
        switch (kind) {
            case 8: {
                // Runs after a failed download in case 6 and needs the UI thread because it shows
                // a dialog.
                MainActivity activity = (MainActivity) target;
                Exception error = (Exception) firstArg;
                String downloadUrl = (String) secondArg;
                String latestVersion = (String) thirdArg;
                // Only error.getMessage() is shown, so an exception with a null message prints the
                // word null after the colon.
                DialogHelper.showSimpleDialog(activity, "⚠️", "Falla de Descarga", "ACTUALIZACIÓN", 
                        "No se pudo descargar la actualización: " + error.getMessage(), 
                        "Reintentar", new CloudRequestRunnable(activity, downloadUrl, latestVersion, 2));
                return;
            }
            case 7: {
                MainActivity activity = (MainActivity) target;
                // Removes one active hotspot session from the router, trying the socket API first
                // and the HTTP REST interface second. Both paths block, so this case has to run
                // off the main thread, where Android rejects network calls.
                MikroTikClient client = (MikroTikClient) firstArg;
                View rowView = (View) secondArg;
                ActiveSession session = (ActiveSession) thirdArg;
                // Starts as true and is turned false only by an empty session id, a failed REST
                // call or a REST exception. A clean API removal therefore leaves it true without
                // touching REST.
                boolean success = true;
                String sid = session.sessionId;
                Serializable password = client.password;
                // A null or empty session id skips all network work and reports failure, because
                // neither the API command nor the REST path can address a session without an id.
                if (sid != null && !sid.isEmpty()) {
                    boolean removed = false;
                    Socket s = new Socket();
                    try {
                        // Connect waits at most 3 seconds and each read waits at most 4 seconds,
                        // so an unreachable or silent router ends in the catch block instead of
                        // hanging the worker.
                        s.connect(new InetSocketAddress(client.host, client.apiPort), 3000);
                        s.setSoTimeout(4000);
                        InputStream in = s.getInputStream();
                        OutputStream out = s.getOutputStream();

                        // Login must complete on the same streams before the remove command is
                        // written, because the command runs in that authenticated socket session.
                        MikroTikClient.login(in, out, (String) client.username, (String) password);
                        MikroTikClient.writeWord(out, "/ip/hotspot/active/remove");
                        MikroTikClient.writeWord(out, "=.id=" + sid);
                        // The zero-length word ends the command sentence under the router API
                        // framing, and flush then pushes the whole sentence out in one go.
                        MikroTikClient.writeWord(out, "");
                        out.flush();

                        // Only the first reply sentence is checked; removed becomes true only if
                        // one of its words is exactly "!done". Any other reply, such as a trap
                        // word, leaves removed false and sends control to REST.
                        Iterator iterator = MikroTikClient.readSentence(in).iterator();
                        while (iterator.hasNext()) {
                            if (((String) iterator.next()).equals("!done")) {
                                removed = true;
                                break;
                            }
                        }
                        // The socket is closed in both the success branch and the catch branch, so
                        // it does not stay open whichever way the API attempt ends.
                        try {
                            s.close();
                        } catch (Exception ignored) {
                        }
                    } catch (Exception apiEx) {
                        // The API attempt failed; the REST fallback below is tried.
                        try { s.close(); } catch (Exception closeError) {}
                    }
                    // Reached both when the API threw and when it answered without "!done". In
                    // that case success depends entirely on the REST call.
                    if (!removed) {
                        // Fallback REST
                        try {
                            // Builds an HTTP Basic Authorization header value from the same
                            // username and password the API login used.
                            String auth = Credentials.basic((String) client.username, (String) password);
                            Request.Builder requestBuilder = new Request.Builder();
                            requestBuilder.url(client.getBaseUrl() + "/rest/ip/hotspot/active/" + sid);
                            requestBuilder.header("Authorization", auth);
                            requestBuilder.method("DELETE", RequestBody.create(new byte[0]));
                            Request req = requestBuilder.build();
                            // try-with-resources closes the OkHttp Response. isSuccessful() is
                            // true only for 2xx codes, so a 404 for an already gone session counts
                            // as failure.
                            try (Response resp = ((OkHttpClient) client.httpClient).newCall(req).execute()) {
                                success = resp.isSuccessful();
                            }
                        } catch (Exception ignored) {
                            success = false;
                        }
                    }
                } else {
                    success = false;
                }

                // The outcome, the session and the row view go to the UI thread together, so the
                // feedback code can act on the exact row whose removal was attempted.
                activity.uiHandler.post(new PostActionFeedback(activity, success, session, rowView));
                return;
            }
            case 6: {
                // Downloads the update APK with blocking HttpURLConnection I/O, reporting progress
                // through progressView and finishing with a UI-thread post for either success or
                // failure.
                MainActivity activity = (MainActivity) target;
                String apkUrl = (String) secondArg;
                ProgressView progressView = (ProgressView) firstArg;
                String latestVersion = (String) thirdArg;

                try {
                    URL url = new URL(apkUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // getContentLength() returns -1 when the server sends no length. The fileSize
                    // > 0 check below then suppresses progress updates, though the bytes are still
                    // written.
                    int fileSize = connection.getContentLength();

                    // External app storage can be unavailable, in which case getExternalFilesDir
                    // returns null and the internal cache directory is used instead.
                    File downloadDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (downloadDir == null) {
                        downloadDir = activity.getCacheDir();
                    }
                    final File apkFile = new File(downloadDir, "DorbeVo_Update.apk");
                    // Any earlier file of the same name is deleted before writing, so a partial
                    // file from an interrupted download is never appended to.
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }

                    try (java.io.InputStream input = connection.getInputStream();
                         java.io.OutputStream output = new java.io.FileOutputStream(apkFile)) {

                        byte[] buffer = new byte[8192];
                        long total = 0;
                        int count;

                        // read() returns -1 at end of stream. Each chunk of at most 8192 bytes is
                        // counted first and then written, so the progress text can run one chunk
                        // ahead of the file contents.
                        while ((count = input.read(buffer)) != -1) {
                            total += count;

                            if (fileSize > 0) {
                                // total is a long, so total * 100 cannot overflow. For example,
                                // 5,242,880 of 10,485,760 bytes gives 50 percent, 5 MB and 10 MB;
                                // the MB values round down, so a 900 KB file shows 0MB de 0MB.
                                int percent = (int) ((total * 100) / fileSize);
                                final long mb = total / (1024 * 1024);
                                final int totalMb = fileSize / (1024 * 1024);
                                progressView.updateProgress(percent, 100, "Descargando: " + mb + "MB de " + totalMb + "MB");
                            }

                            output.write(buffer, 0, count);
                        }
                        output.flush();
                    }

                    // The short sleep keeps the completed state on screen briefly before reset()
                    // clears the progress display.
                    progressView.updateProgress(100, 100, "✓ Descarga completada");
                    try {
                        Thread.sleep(300);
                    } catch (Exception ignored) {
                    }
                    progressView.reset();

                    // Kind 10 of DispatchRunnable receives the downloaded File once the streams
                    // above are closed, so it gets a complete file.
                    activity.uiHandler.post(new DispatchRunnable(activity, 10, apkFile));

                } catch (final Exception e) {
                    progressView.reset();
                    activity.uiHandler.post(new LoginPostResultTask(activity, e, apkUrl, latestVersion));
                }
                return;
            }
            case 5: {
                MainActivity activity = (MainActivity) target;
                // UI-thread handling of the custom voucher request. The button is re-enabled and
                // relabeled before the result is checked, so it is usable again whether the
                // request succeeded or failed.
                MaterialButton btnChase = (MaterialButton) firstArg;
                AlertDialog buildDialog = (AlertDialog) secondArg;
                AuraCloudClient$CustomVoucherResult result = (AuraCloudClient$CustomVoucherResult) thirdArg;
                btnChase.setEnabled(true);
                btnChase.setText("✨ Emitir Ficha Personalizada");
                if (result.success) {
                    // Only a successful result closes the build dialog; on failure the dialog
                    // stays open with its inputs so the user can try again.
                    buildDialog.dismiss();
                    activity.appendLog("⭐ Ficha Personalizada emitida: " + result.pin + " (" + result.profileName + ")");
                    if (result.note != null && !result.note.isEmpty()) {
                        activity.appendLog("  ├─ Nota: " + result.note);
                    }
                    // The log uses tree markers, and the last line gets └ only when a rate limit
                    // exists. Without a rate limit the duration line, drawn with ├, ends the
                    // block.
                    activity.appendLog("  ├─ Dispositivos simultáneos: " + result.sharedUsers);
                    activity.appendLog("  ├─ Modo: " + (result.isRoaming ? "Roaming Centralizado" : "Local MikroTik"));
                    if (result.timeLimit != null && !result.timeLimit.isEmpty()) {
                        activity.appendLog("  ├─ Duración: " + result.timeLimit);
                    } else {
                        activity.appendLog("  ├─ Duración: Permanente / Ilimitado");
                    }
                    if (result.rateLimit != null && !result.rateLimit.isEmpty()) {
                        activity.appendLog("  └─ Velocidad: " + result.rateLimit);
                    }
                    // A null or empty timeLimit is written as permanent/unlimited and an empty
                    // rateLimit as no limit, so the shared text always has profile, duration,
                    // speed, devices and mode lines.
                    StringBuilder message = new StringBuilder();
                    if (result.note != null && !result.note.isEmpty()) {
                        message.append("📝 *Nota:* ").append(result.note).append("\n");
                    }
                    message.append("🏷️ *Perfil:* ").append(result.profileName).append("\n");
                    message.append("⏱️ *Duración:* ").append(result.timeLimit != null && !result.timeLimit.isEmpty() ? result.timeLimit : "Permanente / Ilimitado").append("\n");
                    if (result.rateLimit != null && !result.rateLimit.isEmpty()) {
                        message.append("⚡ *Velocidad:* ").append(result.rateLimit).append("\n");
                    } else {
                        message.append("⚡ *Velocidad:* Sin límite\n");
                    }
                    // Picks the device wording from the count. For example, sharedUsers 1 gives
                    // individual and sharedUsers 3 gives simultáneos.
                    message.append("👥 *Dispositivos:* ").append(result.sharedUsers).append(result.sharedUsers > 1 ? " simultáneos" : " individual").append("\n");
                    message.append("🌐 *Modo:* ").append(result.isRoaming ? "Roaming Red WifiPass" : "Local en Router").append("\n");
                    // The asterisks mark bold text for the chat share button. The same string is
                    // shown in the dialog and passed to ShareClickListener, so what is shown and
                    // what is shared always match.
                    String voucherMsg = "📶 *FICHA PERSONALIZADA WIFIPASS*\n\n"
                            + "🔑 *PIN:* " + result.pin + "\n"
                            + message.toString()
                            + "🔗 *Acceso Directo:* https://wifipass.example/login?pin=" + result.pin;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("⭐ Ficha Creada: " + result.pin);
                    builder.setMessage("La ficha personalizada está lista para usarse:\n\n" + voucherMsg);
                    builder.setPositiveButton("Compartir WhatsApp", new ShareClickListener(activity, voucherMsg, 2));
                    // The print button gets the whole result object rather than the text, so the
                    // printer path can use its own fields.
                    builder.setNeutralButton("🖨️ Imprimir Térmica", new DialogClickListener2(activity, result, 4));
                    builder.setNegativeButton("Listo", null);
                    builder.show();
                } else {
                    // A failure with a null message still shows a generic error text instead of
                    // null.
                    String errorMsg = result.message != null ? result.message : "No se pudo generar la ficha";
                    Toast.makeText(activity, "Error: " + errorMsg, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 4: {
                // Prints a voucher on the Bluetooth thermal printer at prMac. The call blocks, so
                // the result is posted back to the UI thread as VoucherActionFeedback.
                MainActivity activity = (MainActivity) target;
                String prMac = (String) secondArg;
                VoucherPlan plan = (VoucherPlan) firstArg;
                RouterConfig routerConfig = (RouterConfig) thirdArg;
                // The printed cashier is the store name in POS mode and the signed-in user name
                // otherwise.
                String cajero = activity.sessionStore.isPosMode() ? activity.sessionStore.getStoreName() : activity.sessionStore.getUserName();
                boolean exito = ThermalPrinter.printVoucher(prMac, cajero, plan, routerConfig.name);
                activity.uiHandler.post(new VoucherActionFeedback(activity, exito, routerConfig, 0));
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) target;
                // POS login result handled inside MainActivity: it saves the session and refreshes
                // the mode and router header in place, unlike case 0, which runs in LoginActivity.
                ProgressDialog progressDialog = (ProgressDialog) firstArg;
                AuraCloudClient$PosLoginResult result = (AuraCloudClient$PosLoginResult) thirdArg;
                String passkey = (String) secondArg;
                progressDialog.dismiss();

                if (result.success) {
                    // The entered passkey is stored with the server-returned session data, so the
                    // session store keeps what the user typed next to the device token.
                    activity.sessionStore.savePosSession(result.posId, result.name, result.tenantId, result.routerId, result.routerName, result.businessMode, result.commissionPct, result.prepaidBalanceCents, result.unsettledDebtCents, result.deviceToken, result.boundDeviceName, result.pin, passkey);
                    // Router settings are saved and remembered only when the server returned a
                    // router IP. They use a fixed user name, an empty password, the returned API
                    // port and 80 as the HTTP port.
                    if (result.routerIp != null && !result.routerIp.isEmpty()) {
                        activity.sessionStore.saveRouterConfig(result.routerIp, result.routerName, result.routerModel, result.routerSerial, "admin", "", result.routerPort, 80);
                        activity.sessionStore.rememberRouter(new SavedRouter(result.routerId, result.routerName, result.routerIp, "admin", "", result.routerPort, 80, result.routerName, result.routerSerial, result.routerModel));
                    }
                    // Both refreshes run after the session and router are saved, so they read the
                    // new POS state.
                    activity.applyModeUi();
                    activity.updateRouterHeader();
                    Toast.makeText(activity, "✓ " + result.message, Toast.LENGTH_SHORT).show();
                } else if (result.statusCode == 403) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle("🚨 ACCESO DENEGADO");
                    alertDialogBuilder.setMessage(result.message);
                    alertDialogBuilder.setPositiveButton("Cerrar", null);
                    alertDialogBuilder.show();
                } else {
                    Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                // Shows why connecting to a saved router failed, after the progress display is
                // cleared.
                ProgressView progressView = (ProgressView) firstArg;
                SignInOptionsBuilder authResult = (SignInOptionsBuilder) thirdArg;
                SavedRouter router = (SavedRouter) secondArg;
                progressView.reset();
                String alertMsg;
                String alertTitle;
                String alertIcon;
                String alertBadge;
                // The forceRefreshToken flag on the result picks the bad credentials message; any
                // other failure is reported as the router being unreachable, with its host shown.
                if (authResult.forceRefreshToken) {
                    alertIcon = "⚠️";
                    alertTitle = "Error de Autenticación";
                    alertBadge = "CREDENCIALES INVÁLIDAS";
                    alertMsg = "No se pudo autenticar en " + router.name + ".\n\n" +
                            "Usuario o contraseña incorrectos. Verifica en la lista de routers.";
                } else {
                    alertIcon = "❌";
                    alertTitle = "Router Inalcanzable";
                    alertBadge = "FALLA DE CONEXIÓN";
                    alertMsg = "No se pudo alcanzar " + router.name + " (" + router.host + ").\n\n" +
                            "¿El router está encendido y el teléfono conectado a su red WiFi o VPN?";
                }
                DialogHelper.showSimpleDialog(activity, alertIcon, alertTitle, alertBadge, alertMsg, "Entendido", null);
                return;
            }
            case 1: {
                // Forgot-password step: when the server accepts the email it shows a form for the
                // emailed code and a new password, and any other outcome shows only a toast.
                LoginActivity loginActivity = (LoginActivity) target;
                ProgressDialog progressDialog = (ProgressDialog) firstArg;
                AuraCloudClient$AuthResult result = (AuraCloudClient$AuthResult) thirdArg;
                String userEmail = (String) secondArg;
                progressDialog.dismiss();

                if (result.success) {
                    Toast.makeText(loginActivity, result.message, Toast.LENGTH_LONG).show();
                    AlertDialog.Builder resetBuilder = new AlertDialog.Builder(loginActivity);
                    resetBuilder.setTitle("🔑 Restablecer Contraseña");
                    resetBuilder.setMessage("Hemos enviado un código de 6 dígitos a " + userEmail + ".\n\nIngresa el código y define tu nueva contraseña:");

                    LinearLayout formLayout = new LinearLayout(loginActivity);
                    formLayout.setOrientation(LinearLayout.VERTICAL);
                    // Converts dp to pixels using the screen density. For example, at density 2.75
                    // the 20 dp side padding becomes 55 px and the 8 dp top padding becomes 22 px.
                    int pad = (int) (20 * loginActivity.getResources().getDisplayMetrics().density);
                    formLayout.setPadding(pad, (int) (8 * loginActivity.getResources().getDisplayMetrics().density), pad, 0);

                    EditText codeInput = new EditText(loginActivity);
                    codeInput.setHint("Código de 6 dígitos (ej. 482910)");
                    // Number input brings up a numeric keypad for the code, and the password
                    // variation below masks the new password as it is typed.
                    codeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    codeInput.setTextColor(0xFF2457C5);
                    codeInput.setHintTextColor(0xFF526071);
                    formLayout.addView(codeInput);

                    EditText passInput = new EditText(loginActivity);
                    passInput.setHint("Nueva contraseña (mínimo 4 caracteres)");
                    passInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passInput.setTextColor(0xFF18212F);
                    passInput.setHintTextColor(0xFF526071);
                    formLayout.addView(passInput);

                    resetBuilder.setView(formLayout);
                    // Both EditText views and the email go to the click handler, which reads their
                    // text when the button is pressed, not when the dialog is built.
                    resetBuilder.setPositiveButton("Actualizar Contraseña", new DialogClickHandler(loginActivity, codeInput, passInput, userEmail, 0));
                    resetBuilder.setNegativeButton("Cancelar", null);
                    resetBuilder.show();
                } else {
                    Toast.makeText(loginActivity, result.message, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 0: {
                // POS activation result in the login screen. On success it stores the same session
                // and router data as case 3 and then either shows the first-activation PIN or
                // moves straight to the main screen.
                LoginActivity loginActivity = (LoginActivity) target;
                ProgressDialog progressDialog = (ProgressDialog) firstArg;
                AuraCloudClient$PosLoginResult result = (AuraCloudClient$PosLoginResult) thirdArg;
                String password = (String) secondArg;
                progressDialog.dismiss();

                if (result.success) {
                    loginActivity.sessionStore.savePosSession(result.posId, result.name, result.tenantId, result.routerId, result.routerName, result.businessMode, result.commissionPct, result.prepaidBalanceCents, result.unsettledDebtCents, result.deviceToken, result.boundDeviceName, result.pin, password);

                    if (result.routerIp != null && !result.routerIp.isEmpty()) {
                        loginActivity.sessionStore.saveRouterConfig(result.routerIp, result.routerName, result.routerModel, result.routerSerial, "admin", "", result.routerPort, 80);
                        loginActivity.sessionStore.rememberRouter(new SavedRouter(result.routerId, result.routerName, result.routerIp, "admin", "", result.routerPort, 80, result.routerName, result.routerSerial, result.routerModel));
                    }

                    // On the first activation the main screen opens only through the dialog's
                    // button; a repeat login opens it at once after a toast.
                    if (result.isFirstActivation) {
                        String cashierName = result.name;
                        String generatedPin = result.pin;

                        AlertDialog.Builder block = new AlertDialog.Builder(loginActivity);
                        // The dialog cannot be cancelled, so the cashier has to press the button,
                        // which makes sure the PIN was on screen before selling starts.
                        block.setCancelable(false);

                        LinearLayout layout = new LinearLayout(loginActivity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        int pad24 = (int) (24 * loginActivity.getResources().getDisplayMetrics().density);
                        layout.setPadding(pad24, pad24, pad24, pad24);

                        TextView title = new TextView(loginActivity);
                        title.setText("🎉 ¡REGISTRO COMPLETADO!");
                        title.setTextSize(20);
                        title.setTextColor(0xFF2457C5);
                        title.setTypeface(null, android.graphics.Typeface.BOLD);
                        title.setGravity(android.view.Gravity.CENTER);
                        layout.addView(title);

                        TextView welcome = new TextView(loginActivity);
                        welcome.setText("Bienvenido, " + cashierName + ".\nSu teléfono ha sido registrado como terminal autorizado de venta.");
                        welcome.setTextSize(14);
                        welcome.setTextColor(0xFF526071);
                        welcome.setGravity(android.view.Gravity.CENTER);
                        welcome.setPadding(0, (int) (8 * loginActivity.getResources().getDisplayMetrics().density), 0, (int) (18 * loginActivity.getResources().getDisplayMetrics().density));
                        layout.addView(welcome);

                        LinearLayout pinContainer = new LinearLayout(loginActivity);
                        pinContainer.setOrientation(LinearLayout.VERTICAL);
                        pinContainer.setBackgroundColor(0xFFF1F5F9);
                        // The PIN box uses the 24 dp padding on the sides and half of it on top
                        // and bottom. For example, 66 px at density 2.75 gives 33 px.
                        int halfPad = pad24 / 2;
                        pinContainer.setPadding(pad24, halfPad, pad24, halfPad);
                        pinContainer.setGravity(android.view.Gravity.CENTER);

                        TextView pinLabel = new TextView(loginActivity);
                        pinLabel.setText("SU PIN DE ACCESO ES:");
                        pinLabel.setTextSize(12);
                        pinLabel.setTextColor(0xFF526071);
                        pinLabel.setTypeface(null, android.graphics.Typeface.BOLD);
                        pinContainer.addView(pinLabel);

                        TextView pinDisplay = new TextView(loginActivity);
                        pinDisplay.setText(generatedPin);
                        pinDisplay.setTextSize(38);
                        pinDisplay.setTextColor(0xFF0F172A);
                        pinDisplay.setTypeface(null, android.graphics.Typeface.BOLD);
                        pinDisplay.setLetterSpacing(0.25f);
                        pinDisplay.setGravity(android.view.Gravity.CENTER);
                        pinContainer.addView(pinDisplay);

                        TextView hint = new TextView(loginActivity);
                        hint.setText("Guarde o anote este PIN de 4 dígitos. Lo usará para desbloquear la app en su negocio o cuando no tenga a la mano el QR.");
                        hint.setTextSize(11);
                        hint.setTextColor(0xFF526071);
                        hint.setGravity(android.view.Gravity.CENTER);
                        hint.setPadding(0, (int) (8 * loginActivity.getResources().getDisplayMetrics().density), 0, 0);
                        pinContainer.addView(hint);

                        layout.addView(pinContainer);
                        block.setView(layout);

                        block.setPositiveButton("Comenzar a Vender ➜", new ListClickListener(0, loginActivity));

                        block.show();
                    } else {
                        Toast.makeText(loginActivity, "✓ " + result.message, Toast.LENGTH_SHORT).show();
                        loginActivity.openMainActivity();
                    }
                } else if (result.statusCode == 403) {
                    DialogHelper.showSimpleDialog(loginActivity, "❌", "Acceso Denegado", "ERROR",
                            result.message + "\n\nEste código QR de mostrador ya está enlazado a otro teléfono físico. " +
                                            "Por protección anti-fraude, la vinculación a un nuevo teléfono solo puede ser autorizada por el administrador.",
                            "Entendido", null);
                } else {
                    DialogHelper.showSimpleDialog(loginActivity, "ℹ️", "Aviso de Activación", "PUNTO DE VENTA", result.message, "Cerrar", null);
                }
                return;
            }
            case 11: {
                MainActivity activity = (MainActivity) target;
                // Reprints a voucher with the given code on the thermal printer off the UI thread,
                // then posts a PrintResultToast with the outcome.
                String prntMac = (String) secondArg;
                VoucherPlan selectedPlan = (VoucherPlan) firstArg;
                String codigo = (String) thirdArg;
                String cajero = activity.sessionStore.isPosMode() ? activity.sessionStore.getStoreName() : activity.sessionStore.getUserName();
                boolean ok = ThermalPrinter.printVoucher(prntMac, cajero, selectedPlan, codigo);
                activity.uiHandler.post(new PrintResultToast(activity, ok, 7));
                return;
            }
            case 10: {
                // Prints the day's cash cut from a today-sales snapshot. The printer call blocks,
                // so only the toast is posted back to the UI thread.
                MainActivity activity = (MainActivity) target;
                String mac = (String) secondArg;
                String cajero = (String) firstArg;
                AuraCloudClient$PosTodaySales corteMetricas = (AuraCloudClient$PosTodaySales) thirdArg;
                // The business name always comes from the store name, while the cashier name is
                // whatever the caller passed in firstArg.
                String biz = activity.sessionStore.getStoreName();

                int vendidos = corteMetricas.vouchersCount;
                int totalCents = corteMetricas.totalSalesCents;
                int comisionCents = corteMetricas.commissionEarnedCents;
                int netoRouter = corteMetricas.netForOwnerCents;
                String mode = corteMetricas.businessMode;
                // The balance printed depends on the business mode, compared case-insensitively.
                // For example, mode PREPAID prints prepaidBalanceCents, and any other mode,
                // including null, prints unsettledDebtCents, narrowed to int.
                int saldoCents = (int) ("prepaid".equalsIgnoreCase(mode) ? corteMetricas.prepaidBalanceCents : corteMetricas.unsettledDebtCents);

                boolean ok = ThermalPrinter.printCashCut(mac, biz, cajero, vendidos, totalCents, comisionCents, netoRouter, mode, saldoCents);
                activity.uiHandler.post(new PrintResultToast(activity, ok, 6));
                return;
            }
            case 9: {
                // Confirms a scanned POS order sale. All UI work is skipped when the activity is
                // finishing or destroyed, because showing a dialog on a dead window would fail.
                MainActivity activity = (MainActivity) target;
                ProgressDialog pd = (ProgressDialog) firstArg;
                AuraCloudClient$PosScannedOrder order = (AuraCloudClient$PosScannedOrder) secondArg;
                AuraCloudClient$PosSaleResult result = (AuraCloudClient$PosSaleResult) thirdArg;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    pd.dismiss();
                    if (result.success) {
                        activity.speak("Pago recibido. Ficha activada.");
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        LinearLayout layout = new LinearLayout(activity);
                        layout.setOrientation(LinearLayout.VERTICAL);
                        // These paddings, margins and corner radii are raw pixel values, not dp,
                        // so they look smaller on denser screens.
                        layout.setPadding(48, 40, 48, 36);
                        layout.setBackgroundColor(0xFF0F172A);

                        TextView icon = new TextView(activity);
                        icon.setText("✅");
                        icon.setTextSize(40);
                        icon.setGravity(Gravity.CENTER);
                        layout.addView(icon);

                        TextView title = new TextView(activity);
                        title.setText("¡FICHA ACTIVADA!");
                        title.setTextSize(20);
                        title.setTextColor(0xFF10B981);
                        title.setTypeface(null, Typeface.BOLD);
                        title.setGravity(Gravity.CENTER);
                        title.setPadding(0, 10, 0, 4);
                        layout.addView(title);

                        TextView subtitle = new TextView(activity);
                        subtitle.setText("El cliente ya tiene acceso a Internet");
                        subtitle.setTextSize(13);
                        subtitle.setTextColor(0xFF94A3B8);
                        subtitle.setGravity(Gravity.CENTER);
                        subtitle.setPadding(0, 0, 0, 20);
                        layout.addView(subtitle);

                        LinearLayout infoBox = new LinearLayout(activity);
                        infoBox.setOrientation(LinearLayout.VERTICAL);
                        infoBox.setPadding(28, 20, 28, 20);
                        GradientDrawable infoBg = new GradientDrawable();
                        infoBg.setColor(0xFF1E293B);
                        infoBg.setCornerRadius(20);
                        infoBox.setBackground(infoBg);

                        TextView planLabel = new TextView(activity);
                        // Integer division drops the cents. For example, priceCents 2550 shows as
                        // 25 PESOS, and the commission line below is truncated the same way.
                        planLabel.setText(order.planName + " · $" + (order.priceCents / 100) + " PESOS");
                        planLabel.setTextSize(16);
                        planLabel.setTextColor(0xFFFFFFFF);
                        planLabel.setTypeface(null, Typeface.BOLD);
                        planLabel.setGravity(Gravity.CENTER);
                        infoBox.addView(planLabel);

                        // Uses the PIN the server returned after the sale and falls back to the
                        // PIN in the scanned order when the server returns none.
                        String pin = (result.voucherPin != null && !result.voucherPin.isEmpty()) ? result.voucherPin : order.pin;
                        TextView pinLabel = new TextView(activity);
                        pinLabel.setText("PIN: " + pin);
                        pinLabel.setTextSize(13);
                        pinLabel.setTextColor(0xFF38BDF8);
                        pinLabel.setTypeface(null, Typeface.BOLD);
                        pinLabel.setGravity(Gravity.CENTER);
                        pinLabel.setPadding(0, 4, 0, 8);
                        infoBox.addView(pinLabel);

                        TextView earningsLabel = new TextView(activity);
                        earningsLabel.setText("Tu ganancia: $" + (result.commissionCents / 100) + " pesos");
                        earningsLabel.setTextSize(13);
                        earningsLabel.setTextColor(0xFF10B981);
                        earningsLabel.setGravity(Gravity.CENTER);
                        infoBox.addView(earningsLabel);

                        layout.addView(infoBox);

                        Button btnNext = new Button(activity);
                        btnNext.setText("LISTO / SIGUIENTE");
                        btnNext.setTextSize(16);
                        btnNext.setTypeface(null, Typeface.BOLD);
                        btnNext.setTextColor(0xFFFFFFFF);

                        GradientDrawable btnBg = new GradientDrawable();
                        btnBg.setColor(0xFF059669);
                        btnBg.setCornerRadius(28);
                        btnNext.setBackground(btnBg);
                        btnNext.setPadding(20, 32, 20, 32);

                        android.widget.LinearLayout.LayoutParams btnParams = new android.widget.LinearLayout.LayoutParams(
                                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
                        btnParams.topMargin = 32;
                        btnNext.setLayoutParams(btnParams);

                        layout.addView(btnNext);
                        builder.setView(layout);
                        AlertDialog alertDialog2 = builder.create();
                        // The listener gets the dialog built by create(), so the button closes
                        // that same dialog instance.
                        btnNext.setOnClickListener(new DialogDismissListener2(alertDialog2, 11));
                        alertDialog2.show();

                        // Both follow-up calls run right after the dialog is shown, and the cash
                        // report reloads only when currentScreen is 4.
                        activity.scheduleIdleLock();

                        if (activity.currentScreen == 4) {
                            activity.loadCashReport();
                        }
                    } else {
                        DialogHelper.showSimpleDialog(activity, "❌", "Aviso al Confirmar", "COBRO NO REGISTRADO", result.message != null ? result.message : "No se pudo confirmar el cobro.", "Aceptar", null);
                    }
                }
                return;
            }
            case 12: {
                // Loads the router's interfaces for portal setup, preferring the cloud audit and
                // falling back to a direct router connection. The audit and interface reads happen
                // here, and only the next step is handed to runOnUiThread.
                PortalTemplateActivity activity = (PortalTemplateActivity) target;
                ProgressView progressView = (ProgressView) firstArg;
                String nasId = (String) secondArg;
                Runnable onDone = (Runnable) thirdArg;
                // The cloud path needs a non-empty nasId and an audit that succeeded and found the
                // router reachable. Any other combination drops through to the local path.
                if (nasId != null && !nasId.isEmpty()) {
                    AuraCloudClient$PortalAuditResult audit = activity.apiClient.auditPortal(nasId);
                    if (audit.success && audit.mikrotikReachable) {
                        progressView.updateProgress(2, 2, "Interfaces obtenidas");
                        progressView.postLog("✓ Interfaces listas vía Cloud VPN.");
                        // This StoreActionTask gets the audit result, while the one below gets the
                        // local client and its interface list, so the next step can tell which
                        // route gave the data.
                        activity.runOnUiThread(new StoreActionTask(activity, progressView, nasId, audit, onDone));
                        return;
                    }
                }
                // No cloud audit available: read the interfaces through the local API.
                MikroTikClient client = new MikroTikClient(activity.routerManager.getRouterIp(), activity.routerManager.getRouterUser(), activity.routerManager.getRouterPass(), activity.routerManager.getRouterApiPort(), activity.routerManager.getRouterHttpPort());
                ArrayList<String> interfaces = client.getInterfaces();
                // Progress is marked 2 of 2 on both paths before the hand-off, so the display
                // looks the same whichever route supplied the interfaces.
                progressView.updateProgress(2, 2, "Interfaces obtenidas");
                progressView.postLog("✓ Interfaces listas vía API local.");
                activity.runOnUiThread(new StoreActionTask(activity, progressView, client, interfaces, onDone, 4));
                return;
            }
            default: {
                // Shows the outcome of preparing the router for the portal after clearing
                // progress; reached for every kind that has no case of its own.
                PortalTemplateActivity activity = (PortalTemplateActivity) target;
                ProgressView progressView = (ProgressView) firstArg;
                Runnable finalOnSuccess = (Runnable) secondArg;
                AuraCloudClient$PortalActionResult finalResult = (AuraCloudClient$PortalActionResult) thirdArg;
                progressView.reset();
                String alertMsg;
                String alertTitle;
                String alertIcon;
                String alertBadge;
                String alertButton;
                Runnable onContinue;
                // Only success passes finalOnSuccess to the dialog button; the failure branch
                // passes null, so no follow-up step is chained after a failure.
                if (finalResult.success) {
                    alertIcon = "✅";
                    alertTitle = "MikroTik Preparado";
                    alertBadge = "CONFIGURACIÓN LISTA";
                    alertMsg = finalResult.message;
                    alertButton = "Continuar";
                    onContinue = finalOnSuccess;
                } else {
                    alertIcon = "⚠️";
                    alertTitle = "Aviso al Preparar Router";
                    alertBadge = "VERIFICA PARÁMETROS";
                    alertMsg = finalResult.message;
                    alertButton = "Aceptar";
                    Runnable onContinue2 = null;
                    onContinue = onContinue2;
                }
                DialogHelper.showSimpleDialog(activity, alertIcon, alertTitle, alertBadge, alertMsg, alertButton, onContinue);
                return;
            }
        }
    }

}
