/*
 * Runs one of several unrelated background or UI actions, chosen by an integer kind, against a
 * target and payload given at construction. Each case casts both objects to the types it expects,
 * so the kind must always match them or the run fails with a ClassCastException. Kind 0 is the
 * completion hook for SerialExecutor: it runs a queued task and then starts the next one. The
 * other kinds send crash reports, append progress lines, fill cash and subscription screens,
 * remove router vouchers, launch the installer and report portal template installs.
 */
package dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.dorbevo.provisioner.AuraCloudClient$PosTodaySales;
import app.dorbevo.provisioner.AuraCloudClient$SubscriptionStatusResult;
import app.dorbevo.provisioner.AuraCloudClient$VoucherGenerationResult;
import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.PortalTemplateActivity;
import app.dorbevo.provisioner.SavedRouter;

import app.dorbevo.handlers.DialogActionListener;
import app.dorbevo.handlers.DialogHelper;
import app.dorbevo.handlers.LogEntry;
import app.dorbevo.handlers.MikroTikClient;
import app.dorbevo.handlers.ProgressStepTask;
import app.dorbevo.handlers.ProgressView;
import app.dorbevo.handlers.RouterConfig;
import app.dorbevo.handlers.RouterSessionStore;
import app.dorbevo.handlers.CashCutClickListener;
import app.dorbevo.handlers.VoucherActionFeedback;

import app.cloud.client.CloudApiClient;







import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import androidx.appcompat.app.AlertDialog;
import app.dorbevo.handlers.AppLog;
import app.dorbevo.handlers.MndpDiscovery;
import util.StringFormatter;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runnable class for dispatching result.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the switch branch in run; a kind with no case makes run do nothing.
     */
    public final int kind;
    /**
     * Object the chosen action works on, such as an activity, executor, client or view; its type
     * depends on kind.
     */
    public final Object target;
    /**
     * Data for the chosen action, such as a task, result object, message or file; its type depends
     * on kind.
     */
    public final Object payload;

    public DispatchRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Wraps a task queued by SerialExecutor; the finally block starts the next queued task
            // even when this one throws, so one failing task never stalls the queue.
            case 0:
                SerialExecutor serialExecutor = (SerialExecutor) this.target;
                Runnable runnable = (Runnable) this.payload;
                serialExecutor.getClass();
                try {
                    runnable.run();
                    return;
                } finally {
                    serialExecutor.scheduleNext();
                }
            case 3:
                Context context2 = (Context) this.target;
                CloudApiClient cloudApiClient = (CloudApiClient) this.payload;
                try {
                    // Prefers app-specific external storage and falls back to internal storage
                    // when it is unavailable, so the crash log is looked up in one of two places.
                    File externalFilesDir = context2.getExternalFilesDir((String) null);
                    if (externalFilesDir == null) {
                        externalFilesDir = context2.getFilesDir();
                    }
                    File file = new File(externalFilesDir, "last_crash.log");
                    // An empty or missing log means there is nothing to report, so the whole step
                    // is skipped.
                    if (file.exists() && file.length() != 0) {
                        StringBuilder sb = new StringBuilder();
                        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                            while (true) {
                                String line = br.readLine();
                                if (line == null) {
                                    break;
                                }
                                sb.append(line).append("\n");
                            }
                        }
                        SharedPreferences sharedPreferences = context2.getApplicationContext().getSharedPreferences("DorbeVoSession", 0);
                        String mail = sharedPreferences.getString("user_email", "");
                        String token = sharedPreferences.getString("auth_token", "");
                        String androidDevice = Build.MANUFACTURER + " " + Build.MODEL;
                        String androidVersion = Build.VERSION.RELEASE;
                        // Used as the reported version only when the package lookup below fails or
                        // gives no versionName.
                        String appVersion = "1.0.0";
                        try {
                            PackageInfo packageInfo = context2.getPackageManager().getPackageInfo(context2.getPackageName(), 0);
                            if (packageInfo != null && packageInfo.versionName != null) {
                                appVersion = packageInfo.versionName;
                            }
                        } catch (Exception ignored) {
                        }
                        // The log is renamed only after the server accepts it; if sending fails
                        // the file stays in place and is sent on a later run.
                        if (cloudApiClient.sendDiagnostics(token, sb.toString(), mail, androidDevice, androidVersion, appVersion)) {
                            AppLog.logWarning("CrashHandler", "Reporte de crash previo transmitido silenciosamente al servidor.");
                            // Any older sent copy is deleted first, so the rename target is free
                            // and only the newest sent report is kept.
                            File pastFile = new File(externalFilesDir, "last_crash.log.sent");
                            if (pastFile.exists()) {
                                pastFile.delete();
                            }
                            file.renameTo(pastFile);
                        }
                    }
                } catch (Exception e) {
                    // Any read or send error is logged and swallowed, so this task never throws.
                    AppLog.logError("CrashHandler", "Error al procesar crash pendiente: " + e.getMessage());
                }
                return;
            case 4:
                ProgressView progressView = (ProgressView) this.target;
                String message = (String) this.payload;
                // Example: current text "> Conectando" and message "OK" gives "> Conectando\n>
                // OK"; empty text or the placeholder line is replaced by "> OK" alone.
                TextView status = progressView.detailText;
                String currentText = status.getText().toString();
                status.setText(!currentText.isEmpty() && !currentText.equals("> Preparando tarea...") ? currentText + "\n> " + message : "> " + message);
                View view = progressView.scrollView;
                if (view != null) {
                    // Queued on the scroll view so it runs after the new text has been set.
                    view.post(new ProgressStepTask(progressView, 1));
                    return;
                }
                return;
            case 5:
                ((AppLog) this.target).appendToFile(((LogEntry) this.payload).format() + "\n");
                return;
            case 6:
                MainActivity mainActivity = (MainActivity) this.target;
                AuraCloudClient$PosTodaySales stats = (AuraCloudClient$PosTodaySales) this.payload;
                int defaultScreen = MainActivity.DEFAULT_SCREEN;
                // Skips all view updates once the activity is finishing or destroyed, because this
                // result may arrive late.
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                if (mainActivity.cashTotalText != null) {
                    // Amounts arrive in cents: 12345 shows as "$123.45 MXN", with the decimal
                    // separator taken from the device locale.
                    mainActivity.cashTotalText.setText(String.format(Locale.getDefault(), "$%.2f MXN", stats.totalSalesCents / 100.0));
                }
                // Example: 12 vouchers, 9 manual and 3 QR give "12 fichas (9 mostrador / 3 QR)";
                // the split is shown only when there is at least one QR sale.
                String vouchersText = stats.vouchersCount + " fichas";
                if (stats.qrSalesCount > 0) {
                    vouchersText = vouchersText + " (" + stats.manualSalesCount + " mostrador / " + stats.qrSalesCount + " QR)";
                }
                if (mainActivity.cashCountText != null) {
                    mainActivity.cashCountText.setText(vouchersText);
                }
                if (mainActivity.cashAverageText != null) {
                    // Builds the commission label from the percentage rounded to a whole number,
                    // the builder prefix and the closing suffix.
                    mainActivity.cashAverageText.setText(StringFormatter.formatInto(Locale.getDefault(), "%.0f%%", new Object[]{Double.valueOf(stats.commissionPct)}, new StringBuilder("Comisión de la Tienda ("), "):"));
                }
                if (mainActivity.cashCommissionText != null) {
                    mainActivity.cashCommissionText.setText(String.format(Locale.getDefault(), "$%.2f MXN", stats.commissionEarnedCents / 100.0));
                }
                if (mainActivity.cashPeriodText != null) {
                    mainActivity.cashPeriodText.setText("Neto a Entregar al Patrón:");
                }
                if (mainActivity.cashVouchersText != null) {
                    mainActivity.cashVouchersText.setText(String.format(Locale.getDefault(), "$%.2f MXN", stats.netForOwnerCents / 100.0));
                }
                if (mainActivity.cashReportExtraText != null) {
                    // Only the mode "prepaid", in any case, shows the balance; every other mode,
                    // null included, shows the unsettled debt.
                    if ("prepaid".equalsIgnoreCase(stats.businessMode)) {
                        mainActivity.cashReportExtraText.setText("💳 Modo Prepago · Saldo disponible: $" + String.format(Locale.getDefault(), "%.2f MXN", stats.prepaidBalanceCents / 100.0));
                    } else {
                        mainActivity.cashReportExtraText.setText("📦 Modo Consignación · Deuda por liquidar: $" + String.format(Locale.getDefault(), "%.2f MXN", stats.unsettledDebtCents / 100.0));
                    }
                }
                if (mainActivity.cashCutPrintButton != null) {
                    // Both buttons get new listeners bound to this stats snapshot, so print and
                    // share always use the latest figures; kind 0 and kind 1 pick the listener
                    // action.
                    mainActivity.cashCutPrintButton.setOnClickListener(new CashCutClickListener(mainActivity, stats, 0));
                }
                if (mainActivity.cashCutShareButton != null) {
                    mainActivity.cashCutShareButton.setOnClickListener(new CashCutClickListener(mainActivity, stats, 1));
                    return;
                }
                return;
            case 7:
                MainActivity mainActivity2 = (MainActivity) this.target;
                AuraCloudClient$SubscriptionStatusResult result = (AuraCloudClient$SubscriptionStatusResult) this.payload;
                int defaultScreen2 = MainActivity.DEFAULT_SCREEN;
                // Nothing is saved or shown unless the activity is alive and the request
                // succeeded, so a failed call keeps the last stored subscription values.
                if (!mainActivity2.isFinishing() && !mainActivity2.isDestroyed() && result.success) {
                    RouterSessionStore sessionStore = mainActivity2.sessionStore;
                    String subStatus = result.status;
                    String planTier = result.planTier;
                    String tierName = result.tierName;
                    int routerCount = result.routerCount;
                    int maxRouters = result.maxRouters;
                    int trialDaysRemaining = result.trialDaysRemaining;
                    boolean isActive = result.isActive;
                    int currentVouchers = result.currentVouchers;
                    int maxVouchers = result.maxVouchers;
                    ((SharedPreferences) sessionStore.prefs).edit().putString("sub_status", subStatus).putString("sub_plan", planTier).putString("sub_tier_name", tierName).putInt("sub_router_count", routerCount).putInt("sub_max_routers", maxRouters).putInt("sub_trial_days", trialDaysRemaining).putBoolean("sub_is_active", isActive).putInt("sub_current_vouchers", currentVouchers).putInt("sub_max_vouchers", maxVouchers).apply();
                    RouterSessionStore sessionStore2 = mainActivity2.sessionStore;
                    boolean isWarning2Days = result.isWarning2Days;
                    boolean isExpired = result.isExpired;
                    ((SharedPreferences) sessionStore2.prefs).edit().putBoolean("is_warning_2days", isWarning2Days).putBoolean("is_expired", isExpired).apply();
                    mainActivity2.updateSubscriptionUi(result.status, result.planTier, result.tierName, result.routerCount, result.maxRouters, result.currentVouchers, result.maxVouchers, result.trialDaysRemaining, result.hasPaymentMethod, result.isWarning2Days, result.isExpired);
                    return;
                }
                return;
            case 8:
                MainActivity mainActivity3 = (MainActivity) this.target;
                AuraCloudClient$VoucherGenerationResult result2 = (AuraCloudClient$VoucherGenerationResult) this.payload;
                // Re-enabled before any branch, so the menu becomes usable again whatever the
                // failure was.
                mainActivity3.routerMenuButton.setEnabled(true);
                // Status 402 or 403 means a trial or subscription limit and gets a dialog offering
                // plans; any other failure gets a toast and a log line.
                if (result2.statusCode == 402 || result2.statusCode == 403) {
                    AlertDialog.Builder limitBuilder = new AlertDialog.Builder(mainActivity3);
                    limitBuilder.setTitle("⛔ Límite de Prueba / Suscripción");
                    limitBuilder.setMessage(result2.message != null ? result2.message : "Has alcanzado el límite de tu período de prueba (50 fichas o 14 días).\n\nActiva un Plan DorbeVo (desde $199 MXN/mes) para continuar emitiendo fichas sin límites.");
                    limitBuilder.setPositiveButton("Ver Planes (desde $199 MXN)", new DialogActionListener(mainActivity3, 5));
                    limitBuilder.setNegativeButton("Entendido", null);
                    limitBuilder.show();
                    return;
                }
                Toast.makeText(mainActivity3, result2.message != null && !result2.message.isEmpty() ? result2.message : "Error al generar ficha", Toast.LENGTH_LONG).show();
                // Unlike the toast, an empty non-null message is logged as is, giving "⚠️ Error: "
                // with nothing after it.
                mainActivity3.appendLog("⚠️ Error: " + (result2.message != null ? result2.message : "Fallo de comunicación"));
                return;
            case 9:
                MainActivity mainActivity4 = (MainActivity) this.target;
                RouterConfig voucher = (RouterConfig) this.payload;
                String apiHost = mainActivity4.sessionStore.getRouterIp();
                String user = mainActivity4.sessionStore.getRouterUser();
                String pass = mainActivity4.sessionStore.getRouterPass();
                int apiPort = mainActivity4.sessionStore.getRouterApiPort();
                int httpPort = mainActivity4.sessionStore.getRouterHttpPort();
                // Missing stored credentials and ports fall back to admin, an empty password, API
                // port 8728 and HTTP port 80.
                if (user == null) user = "admin";
                if (pass == null) pass = "";
                if (apiPort <= 0) apiPort = 8728;
                if (httpPort <= 0) httpPort = 80;
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                TimeUnit unit = TimeUnit.SECONDS;
                clientBuilder.connectTimeout(5L, unit);
                clientBuilder.readTimeout(8L, unit);
                clientBuilder.writeTimeout(8L, unit);
                OkHttpClient httpClient = clientBuilder.build();
                boolean success = false;
                String vId = voucher.id;
                // A voucher with no id skips both removal attempts and is reported as a failure.
                if (vId != null && !vId.isEmpty()) {
                    Socket socket = new Socket();
                    try {
                        // Connect waits up to 3 s and each read up to 4 s, so an unreachable
                        // router fails fast before the REST attempt.
                        socket.connect(new InetSocketAddress(apiHost, apiPort), 3000);
                        socket.setSoTimeout(4000);
                        InputStream in = socket.getInputStream();
                        OutputStream out = socket.getOutputStream();
                        MikroTikClient.login(in, out, user, pass);
                        MikroTikClient.writeWord(out, "/ip/hotspot/user/remove");
                        MikroTikClient.writeWord(out, "=.id=" + vId);
                        // An empty word ends the API sentence, and the router runs the command
                        // only after receiving it.
                        MikroTikClient.writeWord(out, "");
                        out.flush();
                        List<String> resp = MikroTikClient.readSentence(in);
                        boolean apiSuccess = false;
                        // Success only when the reply sentence contains "!done"; an error reply
                        // without it leads to the REST fallback.
                        for (String s : resp) {
                            if (s.equals("!done")) {
                                apiSuccess = true;
                                break;
                            }
                        }
                        socket.close();
                        if (apiSuccess) {
                            success = true;
                        }
                    } catch (Exception e) {
                        // Fall through to REST
                        try { socket.close(); } catch (Exception closeError) {}
                    }
                    // REST is tried only when the API attempt failed or threw; its errors are
                    // swallowed and leave success false.
                    if (!success) {
                        try {
                            String auth = Credentials.basic(user, pass);
                            Request.Builder requestBuilder = new Request.Builder();
                            requestBuilder.url("http://" + apiHost + (httpPort == 80 ? "" : (":" + httpPort)) + "/rest/ip/hotspot/user/" + vId);
                            requestBuilder.header("Authorization", auth);
                            requestBuilder.method("DELETE", RequestBody.create(new byte[0]));
                            try (Response dResp = httpClient.newCall(requestBuilder.build()).execute()) {
                                success = dResp.isSuccessful();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                boolean finalSuccess = success;
                // The outcome goes to the UI handler, because this branch does blocking network
                // work off the main thread.
                mainActivity4.uiHandler.post(new VoucherActionFeedback(mainActivity4, finalSuccess, voucher, 1));
                return;
            case 10:
                MainActivity mainActivity5 = (MainActivity) this.target;
                File file2 = (File) this.payload;
                int defaultScreen3 = MainActivity.DEFAULT_SCREEN;
                mainActivity5.getClass();
                try {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.addFlags(268435456);
                    intent.addFlags(1);
                    // The file is shared through the FileProvider registered as the package name
                    // plus ".provider"; a mismatch throws and ends in the error dialog.
                    Uri fileUri = FileProvider.getUriForFile(mainActivity5, mainActivity5.getPackageName() + ".provider", file2);
                    intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                    mainActivity5.startActivity(intent);
                } catch (Exception e) {
                    // Any failure to build the URI or start the installer is shown as a dialog
                    // instead of crashing.
                    DialogHelper.showSimpleDialog(mainActivity5, "❌", "Error de Instalación", "INSTALADOR ANDROID", StringFormatter.appendMessage(e, new StringBuilder("No se pudo abrir el instalador: ")), "Aceptar", null);
                }
                return;
            case 11:
                MainActivity mainActivity6 = (MainActivity) this.target;
                ImageButton imageButton = (ImageButton) this.payload;
                int defaultScreen4 = MainActivity.DEFAULT_SCREEN;
                mainActivity6.getClass();
                // Triggers the button's own click handling first, then opens the connection check
                // dialog.
                imageButton.performClick();
                mainActivity6.showConnectionCheckDialog();
                return;
            case 12:
                ProgressDialog pd = (ProgressDialog) this.target;
                String currentMode = (String) this.payload;
                int defaultScreen5 = MainActivity.DEFAULT_SCREEN;
                // Only the mode "fichas_only" is labeled Solo Fichas; any other value, null
                // included, is labeled Cloud Seguro.
                pd.setMessage("[2/3] Registrando en DorbeVo (" + ("fichas_only".equals(currentMode) ? "Modo Solo Fichas" : "Modo Cloud Seguro") + ")...");
                return;
            case 13:
                MndpDiscovery engine = (MndpDiscovery) this.target;
                RouterSessionStore callbackStore = (RouterSessionStore) this.payload;
                engine.getClass();
                new ArrayList(engine.routers);
                MainActivity scanActivity = (MainActivity) callbackStore.prefs;
                // Ends the discovery display by hiding the progress indicator and restoring the
                // scan button label.
                scanActivity.discoveryProgress.setVisibility(View.GONE);
                scanActivity.discoveryScanButton.setText("🔍 Forzar Sondeo MNDP");
                return;
            case 14:
                PortalTemplateActivity portalTemplateActivity = (PortalTemplateActivity) this.target;
                SavedRouter savedRouter = (SavedRouter) this.payload;
                int flagNone = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.getClass();
                // Opens the router dialog prefilled with the saved router's API port, host, name
                // and credentials.
                portalTemplateActivity.showMikrotikDialog(savedRouter.portApi, savedRouter.host, savedRouter.name, savedRouter.username, savedRouter.password);
                return;
            case 15:
                CloudApiClient cloudApiClient2 = (CloudApiClient) this.target;
                String routerName = (String) this.payload;
                String detailedMsg = StringFormatter.surround("¡Plantilla del Portal instalada exitosamente en MikroTik (", routerName, ")!");
                ((ProgressView) cloudApiClient2.first).reset();
                PortalTemplateActivity activity = (PortalTemplateActivity) cloudApiClient2.second;
                // Records in the portal preferences that the template is installed on the router,
                // and does so only on success.
                activity.getSharedPreferences("AuraPortalConfig", 0).edit().putBoolean("portal_installed_in_router", true).apply();
                String messageConCierre = StringFormatter.join(detailedMsg, "\n\nAhora tu portal cautivo cuenta con el diseño visual seleccionado y el botón de escáner QR listo para tus clientes.");
                DialogHelper.showSimpleDialog(activity, "✅", "¡Plantilla Instalada!", "PORTAL CAUTIVO LISTO", messageConCierre, "¡Excelente!", null);
                return;
            case 16:
                CloudApiClient templateClient = (CloudApiClient) this.target;
                Exception exception = (Exception) this.payload;
                String errorMsg = StringFormatter.appendMessage(exception, new StringBuilder("Error al cargar la plantilla: "));
                ((ProgressView) templateClient.first).reset();
                PortalTemplateActivity activity2 = (PortalTemplateActivity) templateClient.second;
                // The failure message is followed by a hint to enable the FTP or API service;
                // nothing is stored in preferences on failure.
                String errorConCierre = StringFormatter.join(errorMsg, "\n\nVerifica que el servicio FTP (puerto 21) o API (puerto 8728) esté habilitado en /ip service de tu MikroTik.");
                DialogHelper.showSimpleDialog(activity2, "❌", "Error al Instalar", "FALLA DE CONEXIÓN", errorConCierre, "Aceptar", null);
                return;
        }
    }
}
