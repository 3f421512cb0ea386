/*
 * Runs one of many small jobs picked by kind, with first, second and third cast to the types that
 * kind expects; a wrong pairing fails with ClassCastException when run. Worker kinds (2, 5, 13,
 * 17, 18, 20 and the default) block on network, router or printer calls. All of them except the
 * default then post a result task to a handler. The other kinds touch views, dialogs, the
 * clipboard or preferences, so they must run on the main thread. Kinds 8 and 12 share
 * unlockTerminal for the success path.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.cloud.client.CloudApiClient;
import app.dorbevo.provisioner.AuraCloudClient$AdminSalesSummary;
import app.dorbevo.provisioner.AuraCloudClient$AuthResult;
import app.dorbevo.provisioner.AuraCloudClient$CustomVoucherResult;
import app.dorbevo.provisioner.AuraCloudClient$IspStatusResult;
import app.dorbevo.provisioner.AuraCloudClient$PosLoginResult;
import app.dorbevo.provisioner.AuraCloudClient$PosScannedOrder;
import app.dorbevo.provisioner.AuraCloudClient$PosTodaySales;
import app.dorbevo.provisioner.AuraCloudClient$RouterCheckResult;
import app.dorbevo.provisioner.AuraCloudClient$WireGuardBootstrapResult;
import app.dorbevo.provisioner.LoginActivity;
import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.PortalTemplateActivity;
import app.dorbevo.provisioner.SavedRouter;
import app.dorbevo.provisioner.VoucherPlan;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's own multi-role Runnable. kind selects the job and
 * fixes the types of first/second/third; some kinds run on a worker thread and post their result,
 * the others are posted to the UI thread by their callers.
 */
public final class MultiTaskRunnable implements Runnable {
    /**
     * Picks the branch of run(). Values with no case of their own, such as 0, fall to the default
     * branch, which creates a router user profile.
     */
    public final int kind;
    /**
     * The three payload slots have no fixed type; each case casts them, so callers must pass them
     * in the order that case reads them.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * kind comes last, after the three payloads.
     */
    public MultiTaskRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /** Closes the POS lock screen and restarts the idle timer. */
    private static void unlockTerminal(MainActivity activity) {
        activity.dismissPinDialog();
        activity.scheduleIdleLock();
        Toast.makeText(activity, "✓ Terminal desbloqueada", Toast.LENGTH_SHORT).show();
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                // "Copiar Datos" of the Google OAuth setup dialog.
                LoginActivity loginActivity = (LoginActivity) this.first;
                String pkg = (String) this.second;
                String sha1 = (String) this.third;
                ClipboardManager clipboard = (ClipboardManager) loginActivity.getSystemService("clipboard");
                // With no clipboard service, both the copy and the toast are skipped without
                // notice.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText("Google OAuth", "Paquete: " + pkg + "\nSHA-1: " + sha1));
                    Toast.makeText(loginActivity, "Datos copiados al portapapeles", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 2: {
                // Worker: asks the server to send a password reset code to the e-mail.
                LoginActivity loginActivity = (LoginActivity) this.first;
                String email = (String) this.second;
                ProgressDialog progressDialog = (ProgressDialog) this.third;
                // The casts below treat dialogHelper's first as the base URL and its second as the
                // OkHttpClient.
                CloudApiClient client = loginActivity.dialogHelper;
                AuraCloudClient$AuthResult result = new AuraCloudClient$AuthResult();
                result.email = email;
                try {
                    JsonObject payload = new JsonObject();
                    payload.addProperty("email", email);
                    // The body is {"email": ...}, serialized by Gson, which escapes any quotes in
                    // the address.
                    RequestBody requestBody = RequestBody.create(payload.toString(), MediaType.get("application/json; charset=utf-8"));
                    Request.Builder builder = new Request.Builder();
                    builder.url((String) client.first + "/api/v1/auth/forgot-password");
                    builder.post(requestBody);
                    // Blocking call; try-with-resources closes the response even when parsing
                    // throws.
                    try (Response response = ((OkHttpClient) client.second).newCall(builder.build()).execute()) {
                        ResponseBody body = response.body();
                        String text = body != null ? body.string().trim() : "";
                        // A body that does not start with '{', such as an empty body or an HTML
                        // page, becomes an empty object, so only the fallback texts apply. A
                        // malformed JSON object throws and is reported by the catch below.
                        JsonObject reply = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
                        // Success comes from the HTTP status, not from a field of the body.
                        result.success = response.isSuccessful();
                        if (result.success) {
                            result.message = reply.has("message") ? reply.get("message").getAsString() : "Código de seguridad enviado a " + email;
                        } else if (reply.has("detail") && reply.get("detail").isJsonPrimitive()) {
                            result.message = reply.get("detail").getAsString();
                        } else {
                            result.message = "No se pudo enviar el código de seguridad";
                        }
                    }
                } catch (Exception e) {
                    result.success = false;
                    // Network and JSON parse errors both end here, with the exception text in the
                    // message.
                    result.message = "Error al conectar: " + e.getMessage();
                }
                // Kind 1 reads the progress dialog as first, the e-mail as second and the result
                // as third.
                loginActivity.mainHandler.post(new LoginPostResultTask(loginActivity, progressDialog, result, email, 1));
                return;
            }
            case 3: {
                // Result of the password reset (AuthWorker mode 1): the reply logs the user in.
                LoginActivity loginActivity = (LoginActivity) this.first;
                ProgressDialog progressDialog = (ProgressDialog) this.second;
                AuraCloudClient$AuthResult result = (AuraCloudClient$AuthResult) this.third;
                // Dismissed on both outcomes.
                progressDialog.dismiss();
                if (result.success) {
                    // saveLogin runs before openMainActivity, so the login is stored before the
                    // screen changes.
                    loginActivity.sessionStore.saveLogin(result.email, result.name, result.token);
                    Toast.makeText(loginActivity, result.message, Toast.LENGTH_SHORT).show();
                    loginActivity.openMainActivity();
                } else {
                    Toast.makeText(loginActivity, result.message, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 4: {
                // Confirmed deletion of a voucher plan.
                MainActivity activity = (MainActivity) this.first;
                List<VoucherPlan> plans = (List<VoucherPlan>) this.second;
                VoucherPlan plan = (VoucherPlan) this.third;
                // Removes the plan from the caller's list in place, then saves that same list and
                // redraws both plan views from it.
                plans.remove(plan);
                activity.sessionStore.saveVoucherPlans(plans);
                activity.renderPlanCards();
                activity.renderPlanGrid();
                Toast.makeText(activity, "Plan eliminado.", Toast.LENGTH_SHORT).show();
                return;
            }
            case 5: {
                // Worker: connects a saved router (steps 2 and 3 of connectSavedRouter's progress).
                MainActivity activity = (MainActivity) this.first;
                SavedRouter router = (SavedRouter) this.second;
                ProgressView progressView = (ProgressView) this.third;
                // A fresh client built from the saved router's credentials and ports; ports of 0
                // or less become the defaults.
                MikroTikClient client = new MikroTikClient(router.host, router.username, router.password, router.portApi, router.portHttp);
                // Blocks this worker for up to testLogin's connect and read timeouts.
                SignInOptionsBuilder loginResult = client.testLogin();
                if (!loginResult.forceCodeExchange) {
                    // Kind 2 reads the progress as first, the router as second and the login
                    // result as third.
                    activity.uiHandler.post(new LoginPostResultTask(activity, progressView, loginResult, router, 2));
                    return;
                }
                progressView.updateProgress(2, 3, "Verificando registro en la nube...");
                progressView.postLog("✓ Sesión API iniciada en " + router.name);
                // account holds the serial; null becomes "", so checkRouterFull always gets a
                // string.
                String serial = loginResult.account != null ? ((String) loginResult.account).trim() : "";
                // Same probes as a discovered router (RouterTask mode 0).
                boolean cloudLink = client.hasAuraWireguard() || client.hasWalledGardenTicket();
                // Cloud lookup by serial, done on this worker thread.
                AuraCloudClient$RouterCheckResult check = activity.taskExecutor.checkRouterFull(serial);
                progressView.updateProgress(3, 3, "Enlace verificado");
                // The router counts as linked only when it has a link on its side and the cloud
                // reports it as registered.
                activity.uiHandler.post(new PortalSyncResultTask(activity, progressView, router, loginResult, serial, cloudLink && check.registered, check));
                return;
            }
            case 6: {
                // Active hotspot sessions: one row per session with a kick button.
                MainActivity activity = (MainActivity) this.first;
                ArrayList sessions = (ArrayList) this.second;
                Object client = this.third;
                // The result can arrive after the activity has closed; in that case no view is
                // touched.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // A null list counts as zero sessions.
                int count = sessions != null ? sessions.size() : 0;
                if (activity.sessionsSummaryText != null) {
                    activity.sessionsSummaryText.setText(count == 0 ? "No hay usuarios conectados al Hotspot." : count + " sesión(es) activa(s) en el Hotspot");
                }
                LinearLayout listLayout = activity.sessionListLayout;
                // With no sessions or no list view, only the summary text changes.
                if (listLayout == null || count == 0) {
                    return;
                }
                listLayout.removeAllViews();
                // 10 dp in pixels; at density 2.0 that is 20 px.
                int pad = (int) (10.0f * activity.getResources().getDisplayMetrics().density);
                for (Object item : sessions) {
                    ActiveSession session = (ActiveSession) item;
                    LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(pad, pad, pad, pad);
                    TextView info = new TextView(activity);
                    // Width 0 with weight 1 gives the text all the width the button leaves; -2 is
                    // WRAP_CONTENT height.
                    info.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                    info.setText("👤 " + session.name + "\n" + session.address + " · " + session.macAddress
                            + "\n⏱️ " + session.uptime + " · " + String.format(Locale.getDefault(), "%.1f MB", (session.bytesIn + session.bytesOut) / 1048576.0));
                    row.addView(info);
                    MaterialButton kickButton = new MaterialButton(activity, null);
                    kickButton.setText("Expulsar");
                    // DialogClickListener mode 1 asks for confirmation before the kick.
                    kickButton.setOnClickListener(new DialogClickListener(activity, session, client, row, 1));
                    row.addView(kickButton);
                    listLayout.addView(row);
                }
                return;
            }
            case 7: {
                // Owner cash report: network totals, one row per store, print and share buttons.
                MainActivity activity = (MainActivity) this.first;
                AuraCloudClient$AdminSalesSummary summary = (AuraCloudClient$AdminSalesSummary) this.second;
                // A null store list becomes empty, so the count shows 0 and no rows are drawn.
                JsonArray posList = this.third != null ? (JsonArray) this.third : new JsonArray();
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // Each view is optional; a null one is skipped and the others are still set.
                if (activity.cashTotalText != null) {
                    activity.cashTotalText.setText(String.format(Locale.getDefault(), "$%.2f MXN", summary.todayTotalSalesCents / 100.0));
                }
                if (activity.cashCountText != null) {
                    activity.cashCountText.setText(summary.todayVouchers + " fichas");
                }
                // The average and period views are reused as labels. The commission view shows
                // total unsettled debt, and the vouchers view shows the number of stores.
                if (activity.cashAverageText != null) {
                    activity.cashAverageText.setText("Deuda Pendiente de Sucursales:");
                }
                if (activity.cashCommissionText != null) {
                    activity.cashCommissionText.setText(String.format(Locale.getDefault(), "$%.2f MXN", summary.totalUnsettledDebtCents / 100.0));
                }
                if (activity.cashPeriodText != null) {
                    activity.cashPeriodText.setText("Sucursales:");
                }
                if (activity.cashVouchersText != null) {
                    activity.cashVouchersText.setText(String.valueOf(posList.size()));
                }
                if (activity.cashReportExtraText != null) {
                    // Success shows the report date; failure shows the server message in the same
                    // place.
                    activity.cashReportExtraText.setText(summary.success ? "📅 " + summary.date : "⚠️ " + summary.message);
                }
                LinearLayout reportList = activity.cashReportList;
                if (reportList != null) {
                    // Cleared first, so drawing again does not duplicate store rows.
                    reportList.removeAllViews();
                    int pad = (int) (8.0f * activity.getResources().getDisplayMetrics().density);
                    for (int i = 0; i < posList.size(); i++) {
                        JsonObject pos = posList.get(i).getAsJsonObject();
                        // Missing fields fall back: id "", name "Tienda", mode consignment. A debt
                        // or balance that is missing or JSON null counts as 0.
                        String id = pos.has("id") ? pos.get("id").getAsString() : "";
                        String name = pos.has("name") ? pos.get("name").getAsString() : "Tienda";
                        String mode = pos.has("business_mode") ? pos.get("business_mode").getAsString() : "consignment";
                        long debt = (!pos.has("unsettled_debt_cents") || pos.get("unsettled_debt_cents").isJsonNull()) ? 0L : pos.get("unsettled_debt_cents").getAsLong();
                        long balance = (!pos.has("prepaid_balance_cents") || pos.get("prepaid_balance_cents").isJsonNull()) ? 0L : pos.get("prepaid_balance_cents").getAsLong();
                        // Any letter case of prepaid counts, as in the POS cash report.
                        boolean prepaid = "prepaid".equalsIgnoreCase(mode);
                        LinearLayout row = new LinearLayout(activity);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setPadding(0, pad, 0, pad);
                        TextView info = new TextView(activity);
                        info.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                        info.setTypeface(null, Typeface.BOLD);
                        info.setText("🏪 " + name + "\n" + (prepaid
                                ? String.format(Locale.getDefault(), "💳 Saldo: $%.2f MXN", balance / 100.0)
                                : String.format(Locale.getDefault(), "📦 Por cobrar: $%.2f MXN", debt / 100.0)));
                        row.addView(info);
                        // Prepaid stores are topped up; consignment stores with debt are settled.
                        if (prepaid || debt > 0) {
                            MaterialButton actionButton = new MaterialButton(activity, null);
                            if (prepaid) {
                                actionButton.setText("Recargar");
                                actionButton.setOnClickListener(new RouterActionClickListener(activity, name, id, 0));
                            } else {
                                actionButton.setText("Liquidar");
                                // The settle handler receives the same debt the row shows.
                                actionButton.setOnClickListener(new SettleDebtClickListener(activity, name, debt, id));
                            }
                            row.addView(actionButton);
                        }
                        reportList.addView(row);
                    }
                }
                if (activity.cashCutPrintButton != null) {
                    // Bound again on each render, so print and share use the newest summary and
                    // store list.
                    activity.cashCutPrintButton.setOnClickListener(new ClickHandler(activity, 4, summary));
                }
                if (activity.cashCutShareButton != null) {
                    activity.cashCutShareButton.setOnClickListener(new SalesActionListener(activity, summary, posList, 2));
                }
                return;
            }
            case 8: {
                // Unlock of the POS lock screen by the store QR.
                MainActivity activity = (MainActivity) this.first;
                ProgressDialog progressDialog = (ProgressDialog) this.second;
                AuraCloudClient$PosLoginResult result = (AuraCloudClient$PosLoginResult) this.third;
                // Dismissed on both outcomes, before any feedback.
                progressDialog.dismiss();
                if (result.success) {
                    unlockTerminal(activity);
                } else {
                    Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 9: {
                // Renders the diagnostics log with the active filter: 0 all, 1 errors, 2 warnings.
                ArrayList<String> lines = (ArrayList<String>) this.first;
                int[] filter = (int[]) this.second;
                TextView logText = (TextView) this.third;
                StringBuilder builder = new StringBuilder();
                for (String line : lines) {
                    // [CRASH] lines count as errors too.
                    boolean error = line.contains("[ERROR]") || line.contains("[CRASH]");
                    // Filter 1 keeps only error lines, filter 2 keeps [WARN] lines that are not
                    // errors, and any other value keeps all. A line with both [WARN] and [ERROR]
                    // shows under filter 1 but not under filter 2.
                    if ((filter[0] == 1 && !error) || (filter[0] == 2 && (error || !line.contains("[WARN]")))) {
                        continue;
                    }
                    // Newlines go only between kept lines, so there is none at the end.
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append(line);
                }
                if (logText != null) {
                    // When no line is kept, a placeholder replaces the blank view.
                    logText.setText(builder.length() > 0 ? builder.toString() : "Sin eventos para este filtro.");
                }
                return;
            }
            case 10: {
                // Shared-users stepper of the custom voucher dialog.
                TextView quantityText = (TextView) this.first;
                // One-element counter owned by the stepper; this kind only redraws it.
                int[] quantity = (int[]) this.second;
                TextView detailText = (TextView) this.third;
                if (quantityText != null) {
                    quantityText.setText(String.valueOf(quantity[0]));
                }
                if (detailText != null) {
                    // For example, 3 shows "3 dispositivos simultáneos", while 1 or less shows the
                    // single-device text.
                    detailText.setText(quantity[0] > 1 ? quantity[0] + " dispositivos simultáneos" : "1 dispositivo (uso individual)");
                }
                return;
            }
            case 11: {
                // Self-service order found by QR or PIN: show it and offer the payment confirm.
                MainActivity activity = (MainActivity) this.first;
                ProgressDialog progressDialog = (ProgressDialog) this.second;
                AuraCloudClient$PosScannedOrder order = (AuraCloudClient$PosScannedOrder) this.third;
                // Dismissed before either the error dialog or the order dialog opens.
                progressDialog.dismiss();
                if (!order.success) {
                    DialogHelper.showSimpleDialog(activity, "❌", "Orden no encontrada", "AUTOSERVICIO QR", order.message, "Aceptar", null);
                    return;
                }
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                int pad = (int) (20.0f * activity.getResources().getDisplayMetrics().density);
                layout.setPadding(pad, pad / 2, pad, 0);
                TextView details = new TextView(activity);
                // The server's formatted price wins. Otherwise the cents are formatted, so 2500
                // shows $25.00 MXN.
                String price = order.priceFormatted != null && !order.priceFormatted.isEmpty() ? order.priceFormatted : String.format(Locale.getDefault(), "$%.2f MXN", order.priceCents / 100.0);
                details.setText("📶 " + order.planName + "\n💵 " + price + "\n🔑 PIN: " + order.pin
                        + "\n📱 Cliente: " + order.clientMac + " (" + order.clientIp + ")"
                        + (order.alreadyPaid ? "\n\n⚠️ Esta orden ya fue pagada " + order.paidAt : ""));
                details.setTextSize(15.0f);
                layout.addView(details);
                MaterialButton copyButton = new MaterialButton(activity, null);
                copyButton.setText("Copiar PIN");
                copyButton.setOnClickListener(new ClickHandler(activity, 6, order));
                layout.addView(copyButton);
                MaterialButton confirmButton = new MaterialButton(activity, null);
                confirmButton.setText("Confirmar Pago");
                layout.addView(confirmButton);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("🧾 Orden de Autoservicio");
                builder.setView(layout);
                builder.setNegativeButton("Cancelar", null);
                // Created before the confirm listener is set, so that listener can hold this
                // dialog.
                AlertDialog orderDialog = builder.create();
                // A paid order can only be looked at.
                confirmButton.setEnabled(!order.alreadyPaid);
                confirmButton.setOnClickListener(new SalesActionListener(activity, orderDialog, order, 3));
                orderDialog.show();
                return;
            }
            case 12: {
                // PIN checked by the server on the POS lock screen.
                MainActivity activity = (MainActivity) this.first;
                AuraCloudClient$PosLoginResult result = (AuraCloudClient$PosLoginResult) this.second;
                String pin = (String) this.third;
                if (result.success) {
                    // Kept locally, so the next unlock with this PIN needs no network.
                    ((SharedPreferences) activity.sessionStore.prefs).edit().putString("pos_pin_code", pin.trim()).apply();
                    unlockTerminal(activity);
                } else {
                    // A rejected PIN clears the typed digits, so the next try starts empty.
                    activity.pinBuffer.setLength(0);
                    activity.updatePinDisplay();
                    Toast.makeText(activity, result.message, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 13: {
                // Worker: sends the diagnostics report to support.
                MainActivity activity = (MainActivity) this.first;
                ProgressView progressView = (ProgressView) this.second;
                MaterialButton button = (MaterialButton) this.third;
                SharedPreferences prefs = (SharedPreferences) activity.sessionStore.prefs;
                // Used when the package version cannot be read.
                String appVersion = "1.0.0";
                try {
                    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    if (packageInfo != null && packageInfo.versionName != null) {
                        appVersion = packageInfo.versionName;
                    }
                } catch (Exception ignored) {
                }
                progressView.updateProgress(1, 2, "Enviando registros al servidor...");
                // Blocking upload; a missing auth token is sent as an empty string. The report is
                // built at this moment, so entries logged later are left out.
                boolean sent = activity.taskExecutor.sendDiagnostics(prefs.getString("auth_token", ""), AppLog.buildDiagnosticReport(),
                        activity.sessionStore.getUserEmail(), Build.MANUFACTURER + " " + Build.MODEL, Build.VERSION.RELEASE, appVersion);
                // PostActionFeedback gets the progress, the button and the outcome on the UI
                // thread.
                activity.uiHandler.post(new PostActionFeedback(activity, progressView, button, sent));
                return;
            }
            case 14: {
                // "Inyectar y Registrar" after connecting a saved router without a cloud link.
                MainActivity activity = (MainActivity) this.first;
                SavedRouter router = (SavedRouter) this.second;
                String serial = (String) this.third;
                // Forwards the saved router's credentials, its ports and the serial from the
                // connect step.
                activity.enableWireGuardTunnel(router.host, router.username, router.password, router.portApi, router.portHttp, serial);
                return;
            }
            case 15: {
                // WireGuard bootstrap refused by the cloud.
                MainActivity activity = (MainActivity) this.first;
                ProgressView progressView = (ProgressView) this.second;
                AuraCloudClient$WireGuardBootstrapResult result = (AuraCloudClient$WireGuardBootstrapResult) this.third;
                // The progress is reset before the dialog opens.
                progressView.reset();
                // A missing or empty cloud message falls back to fixed text.
                DialogHelper.showSimpleDialog(activity, "❌", "Enlace No Disponible", "WIREGUARD CLOUD",
                        result.message != null && !result.message.isEmpty() ? result.message : "La nube no entregó el comando de enlace WireGuard.", "Aceptar", null);
                return;
            }
            case 16: {
                // WireGuard bootstrap failed with an exception.
                MainActivity activity = (MainActivity) this.first;
                ProgressView progressView = (ProgressView) this.second;
                Exception error = (Exception) this.third;
                progressView.reset();
                // A null exception message is printed as "null".
                DialogHelper.showSimpleDialog(activity, "❌", "Error de Enlace", "WIREGUARD CLOUD",
                        "No se pudo completar el enlace WireGuard: " + error.getMessage(), "Aceptar", null);
                return;
            }
            case 17: {
                // Worker: prints the POS cash cut.
                MainActivity activity = (MainActivity) this.first;
                String printerMac = (String) this.second;
                AuraCloudClient$PosTodaySales sales = (AuraCloudClient$PosTodaySales) this.third;
                // Prepaid stores pass their remaining balance and others their unsettled debt,
                // chosen as in the shared report, narrowed to int for printCashCut.
                int balanceCents = (int) ("prepaid".equalsIgnoreCase(sales.businessMode) ? sales.prepaidBalanceCents : sales.unsettledDebtCents);
                // The receipt uses the cashier name, while the shared report uses the user name.
                boolean printed = ThermalPrinter.printCashCut(printerMac, activity.sessionStore.getStoreName(), activity.sessionStore.getCashierName(),
                        sales.vouchersCount, sales.totalSalesCents, sales.commissionEarnedCents, sales.netForOwnerCents, sales.businessMode, balanceCents);
                activity.uiHandler.post(new PrintResultToast(activity, printed, 2));
                return;
            }
            case 18: {
                // Worker: prints the owner's network summary on the cash-cut receipt layout.
                MainActivity activity = (MainActivity) this.first;
                String printerMac = (String) this.second;
                AuraCloudClient$AdminSalesSummary summary = (AuraCloudClient$AdminSalesSummary) this.third;
                // Reuses the store receipt. The network total stands for both the total and the
                // net, commission is 0, and consignment mode is passed with the network's
                // unsettled debt narrowed to int.
                boolean printed = ThermalPrinter.printCashCut(printerMac, "REPORTE GENERAL DE RED", activity.sessionStore.getUserName(),
                        summary.todayVouchers, summary.todayTotalSalesCents, 0, summary.todayTotalSalesCents, "consignment", (int) summary.totalUnsettledDebtCents);
                activity.uiHandler.post(new PrintResultToast(activity, printed, 3));
                return;
            }
            case 19: {
                // ISP telemetry refreshed from the telemetry dialog.
                MainActivity activity = (MainActivity) this.first;
                ProgressDialog progressDialog = (ProgressDialog) this.second;
                AuraCloudClient$IspStatusResult result = (AuraCloudClient$IspStatusResult) this.third;
                progressDialog.dismiss();
                // Only a successful result replaces the cached status; a failed or null one still
                // reaches the dialog.
                if (result != null && result.success) {
                    activity.lastIspStatus = result;
                }
                activity.showIspDiagnosticsDialog(result);
                return;
            }
            case 20: {
                // Worker: prints a custom voucher.
                MainActivity activity = (MainActivity) this.first;
                AuraCloudClient$CustomVoucherResult result = (AuraCloudClient$CustomVoucherResult) this.second;
                String printerMac = (String) this.third;
                // POS terminals print the store name; other users print their own name.
                String brand = activity.sessionStore.isPosMode() ? activity.sessionStore.getStoreName() : activity.sessionStore.getUserName();
                VoucherPlan plan = new VoucherPlan("custom", result.profileName, "", result.timeLimit, "", result.rateLimit, result.sharedUsers, result.profileName);
                boolean printed = ThermalPrinter.printVoucher(printerMac, brand, plan, result.pin);
                activity.uiHandler.post(new PrintResultToast(activity, printed, 7));
                return;
            }
            case 21: {
                // Router linking stopped by an exception (or the cloud's "conflict" answer).
                MainActivity activity = (MainActivity) this.first;
                ProgressDialog progressDialog = (ProgressDialog) this.second;
                Exception error = (Exception) this.third;
                progressDialog.dismiss();
                DialogHelper.showSimpleDialog(activity, "❌", "Error al Enlazar Router", "APROVISIONAMIENTO",
                        "No se pudo completar el enlace del router: " + error.getMessage(), "Aceptar", null);
                return;
            }
            default: {
                // Worker: creates the hotspot user profile of a new portal rate on the router.
                PortalTemplateActivity activity = (PortalTemplateActivity) this.first;
                String profile = (String) this.second;
                String rateLimit = (String) this.third;
                try {
                    // Router settings are read from routerManager at run time; ports of 0 or less
                    // become the defaults in the constructor.
                    MikroTikClient client = new MikroTikClient(activity.routerManager.getRouterIp(), activity.routerManager.getRouterUser(),
                            activity.routerManager.getRouterPass(), activity.routerManager.getRouterApiPort(), activity.routerManager.getRouterHttpPort());
                    // Shared users is fixed at 1, and an existing profile with this name is
                    // updated instead of added.
                    boolean created = client.createUserProfile(profile, 1, rateLimit);
                    // createUserProfile returns false instead of throwing, so router errors show
                    // up in this log line, not in the catch.
                    AppLog.appendLog(1, "PortalTemplate", "Perfil " + profile + (created ? " creado en MikroTik" : " ya existe o se mantuvo"), null);
                } catch (Exception e) {
                    AppLog.logException("PortalTemplate", "Error al crear perfil " + profile, e);
                }
                return;
            }
        }
    }
}
