/*
 * Dispatches taps on the main screen's buttons by the kind fixed at construction, mostly
 * forwarding to MainActivity navigation and dialog methods. Screen switches that depend on a
 * linked router check sessionStore.hasRouterIp first. Kind 26 is the longest flow: it checks the
 * subscription or trial status, requires a linked router, resolves a voucher plan, checks the
 * prepaid shop balance in store mode, and then starts a StoreActionTask on a new thread to request
 * a PIN. Kinds 11 and 22 check typed input before acting, and kind 23 edits the in-memory PIN
 * buffer.
 */
package app.dorbevo.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.PortraitCaptureActivity;
import app.dorbevo.provisioner.VoucherPlan;

import com.journeyapps.barcodescanner.ScanOptions;

import java.util.Locale;

import util.StringFormatter;

public final class MainActionClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. Several values share the same action, and any value above 28
     * falls to the default, which launches the ticket scanner just as kind 21 does.
     */
    public final int kind;
    public final MainActivity activity;

    public MainActionClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: activity.showScreen(7);
                     break;
            case 1: activity.showScreen(2);
                     break;
            case 2: activity.showScreen(8);
                     break;
            case 3: activity.showScreen(3);
                     break;
            case 4: activity.showScreen(1);
                     break;
            case 5: activity.showScreen(1);
                     break;
            case 6: activity.showScreen(2);
                     break;
            case 7: activity.showRouterMenu();
                     break;
            // Without a stored router IP, the user goes to screen 1 instead of 2, the same screen
            // kind 26 sends to when no router is connected.
            case 8: if (activity.sessionStore.hasRouterIp()) { activity.showScreen(2); } else { activity.showScreen(1); }
                     break;
            case 9: if (activity.sessionStore.hasRouterIp()) { activity.showScreen(2); } else { activity.showScreen(1); }
                     break;
            case 10: activity.showCustomVoucherDialog();
                     break;
            case 11: {
                     // Trimmed, so input made only of spaces counts as empty; this branch checks
                     // only for emptiness, not for length.
                     String pinText = activity.pinCodeInput.getText().toString().trim();
                     if (!pinText.isEmpty()) {
                         InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                         // The keyboard is hidden before the query starts; the null check covers
                         // getSystemService returning no input method service.
                         if (imm != null) imm.hideSoftInputFromWindow(activity.pinCodeInput.getWindowToken(), 0);
                         activity.queryOnlineOrder(pinText);
                     } else {
                         Toast.makeText(activity, "Escribe los 6 dígitos del PIN", Toast.LENGTH_SHORT).show();
                     }
                     break;
            }
            case 12: activity.consoleText.setText("> Zentro listo para generar fichas.");
                     break;
            case 13: activity.showScreen(4);
                     break;
            case 14: activity.showScreen(9);
                     break;
            case 15: activity.showSetupGuide();
                     break;
            // With no linked router this kind does nothing; otherwise every stored connection
            // field goes to the unlink confirmation for the current router.
            case 16: if (activity.sessionStore.hasRouterIp()) {
                         String activeIp = activity.sessionStore.getRouterIp();
                         String activeUser = activity.sessionStore.getRouterUser();
                         String activeSecret = activity.sessionStore.getRouterPass();
                         activity.confirmRouterUnlink(activity.sessionStore.getRouterApiPort(), activity.sessionStore.getRouterHttpPort(), activeIp, activeUser, activeSecret, activity.sessionStore.getRouterMac(), activity.sessionStore.getRouterName());
                     }
                     break;
            case 17: activity.toggleAntiTethering();
                     break;
            case 18: activity.showIspDiagnosticsDialog(activity.lastIspStatus);
                     break;
            case 19: activity.showIspDiagnosticsDialog(activity.lastIspStatus);
                     break;
            case 20: activity.showIspDiagnosticsDialog(activity.lastIspStatus);
                     break;
            case 21: activity.launchTicketScanner();
                     break;
            case 22: {
                     // A null Editable is treated as an empty string, so the user sees the toast
                     // rather than the code calling trim on null.
                     String dirIp = activity.manualIpInput.getText() != null ? StringFormatter.trimmedText(activity.manualIpInput) : "";
                     if (dirIp.isEmpty()) {
                         Toast.makeText(activity, "Ingresa una IP válida", Toast.LENGTH_SHORT).show();
                     } else {
                         // With no discovery data for a typed address, a RouterHolder is filled in
                         // by hand, with an identity of the form MikroTik (ip) and fixed model and
                         // source labels.
                         RouterHolder fallbackDev = new RouterHolder();
                         fallbackDev.ip = dirIp;
                         fallbackDev.identity = StringFormatter.concat("MikroTik (", dirIp, ")");
                         fallbackDev.model = "RouterBOARD";
                         fallbackDev.source = "IP Directa";
                         activity.showRouterLoginDialog(fallbackDev);
                     }
                     break;
            }
            case 23:
                     // Backspace on an empty buffer is ignored, so deleteCharAt is never called
                     // with index -1.
                     if (activity.pinBuffer.length() > 0) {
                         activity.pinBuffer.deleteCharAt(activity.pinBuffer.length() - 1);
                         activity.updatePinDisplay();
                     }
                     break;
            case 24: {
                     // The scan opens the portrait capture activity with orientation locked; its
                     // result comes back through unlockQrLauncher's callback, not through this
                     // method.
                     ScanOptions options = new ScanOptions();
                     options.setCaptureActivity(PortraitCaptureActivity.class);
                     options.setPrompt("Apunta al código QR de mostrador para desbloquear");
                     options.setBeepEnabled(true);
                     options.setOrientationLocked(true);
                     activity.unlockQrLauncher.launch(options);
                     break;
            }
            case 25:
                     activity.requestExitCashier();
                     break;
            case 26: {
                     // Issuing is blocked unless sub_status is active, where a missing value reads
                     // as trialing. A non-active account is stopped when it is flagged expired or
                     // when its remaining trial vouchers are zero or negative.
                     if (!"active".equalsIgnoreCase(((SharedPreferences) activity.sessionStore.prefs).getString("sub_status", "trialing"))
                             && (((SharedPreferences) activity.sessionStore.prefs).getBoolean("is_expired", false) || activity.sessionStore.getRemainingTrialVouchers() <= 0)) {
                         // The break after posting the plans dialog skips the rest of the issuing
                         // flow.
                         DialogHelper.postDialog(activity, new MainTask(activity, 11), null, "⛔", "Límite de Prueba Alcanzado", "SUSCRIPCIÓN", "Has alcanzado el límite de tu período de prueba (50 fichas o 14 días).\n\nPara continuar emitiendo fichas y administrando tus routers, activa un Plan Zentro (desde $199 MXN/mes).", "Ver Planes", "Cancelar");
                         break;
                     }
                     activity.sessionStore.getRouterIp();
                     activity.sessionStore.getRouterUser();
                     activity.sessionStore.getRouterPass();
                     activity.sessionStore.getRouterName();
                     activity.sessionStore.getRouterModel();
                     // Without a router the flow ends here, before the menu button is disabled, so
                     // nothing has to be re-enabled.
                     if (!activity.sessionStore.hasRouterIp()) {
                         Toast.makeText(activity, "Conecta primero un router en la pestaña 'Routers'", Toast.LENGTH_LONG).show();
                         activity.showScreen(1);
                         return;
                     }
                     // If no plan was chosen, the first plan in the list becomes the selection;
                     // with an empty list, a one-day default plan priced 20.00 is built instead.
                     if (activity.selectedPlan == null && !activity.voucherPlans.isEmpty()) {
                         activity.selectedPlan = (VoucherPlan) activity.voucherPlans.get(0);
                     }
                     VoucherPlan plan = activity.selectedPlan != null ? activity.selectedPlan : new VoucherPlan("default", "1 Día", "20.00", "1d", "", "5M/2M", "1d");
                     activity.appendLog("⚡ Solicitando PIN (" + plan.name + " - $" + plan.price + ") a Zentro Cloud...");
                     // The button is disabled for the request; the insufficient-balance path below
                     // re-enables it before returning.
                     activity.routerMenuButton.setEnabled(false);
                     // Only a store-mode device in the prepaid business mode is checked against
                     // the local balance; other modes go straight to the request.
                     if (activity.sessionStore.isPosMode() && "prepaid".equalsIgnoreCase(activity.sessionStore.getBusinessMode())) {
                         int costCents = plan.getPriceCents();
                         long availableCents = ((SharedPreferences) activity.sessionStore.prefs).getLong("pos_prepaid_balance_cents", 0L);
                         // Example: a cost of 2000 cents against a stored balance of 1500 cents
                         // fails here, and the toast shows the balance as 15.00 MXN.
                         if (availableCents < costCents) {
                             activity.routerMenuButton.setEnabled(true);
                             Toast.makeText(activity, StringFormatter.appendFormatted(Locale.getDefault(), "%.2f", new Object[]{ (availableCents / 100.0) }, new StringBuilder("Saldo insuficiente en tienda ($"), " MXN). Contacta al administrador."), Toast.LENGTH_LONG).show();
                             return;
                         }
                     }
                     // An empty or missing pos_router_id falls back to the session's own router
                     // id.
                     String storeRouterId = ((SharedPreferences) activity.sessionStore.prefs).getString("pos_router_id", "");
                     String targetRouterId = storeRouterId == null || storeRouterId.isEmpty() ? activity.sessionStore.getRouterId() : storeRouterId;
                     String storeToken = activity.sessionStore.getUserEmail();
                     // The ANDROID_ID setting identifies this device in the request, which runs on
                     // a new thread so the network work stays off the UI thread.
                     String devId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                     new Thread(new StoreActionTask(activity, targetRouterId, plan, storeToken, devId)).start();
                     break;
            }
            case 27: activity.showConnectionCheckDialog();
                     break;
            case 28: activity.openPortalDesigner();
                     break;
            default: activity.launchTicketScanner();
                     break;
        }
    }
}
