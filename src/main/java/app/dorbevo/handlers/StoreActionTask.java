/*
 * Runs one of five UI or cloud actions chosen by kind, reusing the five Object fields with
 * different casts in each branch. Kind 0 handles a store deletion reply. Kind 1 restyles two
 * toggle buttons and a title field for PIN or automatic identity mode. Kind 2 issues one voucher,
 * may record a POS sale, and posts the outcome to the UI handler. Kinds 3 and above open the
 * hotspot setup dialog, from an audit result or from a router client.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.dorbevo.provisioner.AuraCloudClient$PortalAuditResult;
import app.dorbevo.provisioner.AuraCloudClient$PosSaleResult;
import app.dorbevo.provisioner.AuraCloudClient$VoucherGenerationResult;
import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.PortalTemplateActivity;
import app.dorbevo.provisioner.VoucherPlan;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;

import dialog.DispatchRunnable;

import java.util.List;
import androidx.appcompat.app.AlertDialog;

public final class StoreActionTask implements Runnable {

    public final int kind;
    public final Object host;
    public final Object label;
    public final Object extra;
    public final Object data;
    public final Object callback;

    /**
     * General constructor, where the caller picks kind, so the arguments must match that branch's
     * casts. For example, kind 1 needs a boolean array, two buttons, an EditText and a TextView,
     * in that order.
     */
    public StoreActionTask(Object host, Object extra, Object data, Object label, Object callback, int kind) {
        this.kind = kind;
        this.host = host;
        this.extra = extra;
        this.data = data;
        this.label = label;
        this.callback = callback;
    }

    /**
     * Kind 2 constructor. The parameter named kind holds the store id and is stored in label, data
     * holds the identity mode, and the parameter named label holds the title, which is stored in
     * callback.
     */
    public StoreActionTask(MainActivity host, String kind, VoucherPlan extra, String data, String label) {
        this.kind = 2;
        this.host = host;
        this.label = kind;
        this.extra = extra;
        this.data = data;
        this.callback = label;
    }

    /**
     * Kind 3 constructor: label carries the OS type, and data carries the audit result whose
     * interfaces feed the dialog.
     */
    public StoreActionTask(PortalTemplateActivity host, ProgressView extra, String label, AuraCloudClient$PortalAuditResult data, Runnable callback) {
        this.kind = 3;
        this.host = host;
        this.extra = extra;
        this.label = label;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) host;
                ProgressDialog pd = (ProgressDialog) extra;
                JsonObject result = (JsonObject) data;
                String storeId = (String) label;
                Runnable afterDelete = (Runnable) callback;

                pd.dismiss();
                // A store that has sales and whose deletion was refused gets a choice. The user
                // can disable it instead (listener mode 0) or force the deletion (listener mode
                // 1); each listener receives the store id and the after-delete callback.
                if (result != null && result.has("has_sales") && result.get("has_sales").getAsBoolean()
                        && !result.get("success").getAsBoolean()) {
                    String warnMsg = result.has("message") ? result.get("message").getAsString()
                            : "Esta tienda tiene ventas registradas.";
                    AlertDialog.Builder ab = new AlertDialog.Builder(activity);
                    ab.setTitle("🛡️ Protección Contable Activa");
                    ab.setMessage(warnMsg + "\n\n¿Prefieres Inhabilitar la tienda para conservar todo tu historial de ventas intacto?");
                    ab.setPositiveButton("⏸️ Inhabilitar en su lugar", new StoreDialogListener(activity, storeId, afterDelete, 0));
                    ab.setNeutralButton("Forzar Eliminación", new StoreDialogListener(activity, storeId, afterDelete, 1));
                    ab.setNegativeButton("Cancelar", null);
                    ab.show();
                } else if (result != null && result.has("success") && result.get("success").getAsBoolean()) {
                    Toast.makeText(activity, "✓ Tienda eliminada correctamente.", Toast.LENGTH_SHORT).show();
                    // The after-delete callback runs only on a confirmed success, and it may be
                    // null.
                    if (afterDelete != null) afterDelete.run();
                } else {
                    // A null reply, or a reply without detail, falls back to a generic message.
                    String errorMsg = (result != null && result.has("detail")) ? result.get("detail").getAsString() : "Error al eliminar tienda.";
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                // The flag lives in a one-element array, so this branch uses whatever the array
                // holds when the task runs, not when the task was built.
                boolean[] isPinModeSelected = (boolean[]) host;
                MaterialButton btnPinModePolicy = (MaterialButton) extra;
                MaterialButton btnAutoIdentityPolicy = (MaterialButton) data;
                TextView editPinTitle = (EditText) label;
                TextView editPinIdentityMode = (TextView) callback;

                // The selected option gets the solid 0xFF2457C5 tint with white text, and the
                // other option a transparent tint with grey text. Each view is null-checked, so a
                // missing view is skipped.
                if (isPinModeSelected[0]) {
                    if (btnPinModePolicy != null) {
                        btnPinModePolicy.setBackgroundTintList(ColorStateList.valueOf(0xFF2457C5));
                        btnPinModePolicy.setTextColor(0xFFFFFFFF);
                    }
                    if (btnAutoIdentityPolicy != null) {
                        btnAutoIdentityPolicy.setBackgroundTintList(ColorStateList.valueOf(0x00000000));
                        btnAutoIdentityPolicy.setTextColor(0xFF64748B);
                    }
                    if (editPinTitle != null) {
                        editPinTitle.setHint("Ej. papa, familia, tv-sala");
                    }
                    if (editPinIdentityMode != null) {
                        // The identity mode view is shown only in PIN mode and is set to GONE,
                        // removing it from layout, otherwise.
                        editPinIdentityMode.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (btnAutoIdentityPolicy != null) {
                        btnAutoIdentityPolicy.setBackgroundTintList(ColorStateList.valueOf(0xFF2457C5));
                        btnAutoIdentityPolicy.setTextColor(0xFFFFFFFF);
                    }
                    if (btnPinModePolicy != null) {
                        btnPinModePolicy.setBackgroundTintList(ColorStateList.valueOf(0x00000000));
                        btnPinModePolicy.setTextColor(0xFF64748B);
                    }
                    if (editPinTitle != null) {
                        editPinTitle.setHint("Ej. 2026, 778899, 1234");
                    }
                    if (editPinIdentityMode != null) {
                        editPinIdentityMode.setVisibility(View.GONE);
                    }
                }
                break;
            case 2:
                MainActivity activity2 = (MainActivity) host;
                VoucherPlan plan = (VoucherPlan) extra;
                String storeId2 = (String) label;
                String identityMode = (String) data;
                String title = (String) callback;

                // Requests a single voucher for the store with the plan, identity mode and title.
                // Success also needs a non-empty PIN list, and only the first PIN is used.
                AuraCloudClient$VoucherGenerationResult generationResult = activity2.taskExecutor.generateVouchers(storeId2, plan, 1, "", identityMode, title, false);
                if (generationResult.success && generationResult.pins != null && !generationResult.pins.isEmpty()) {
                    String pin = generationResult.pins.get(0);
                    // For example, 12 trial vouchers remaining stores 38 issued, and a remaining
                    // count above 50 clamps to 0.
                    if (generationResult.isTrial) {
                        // The trial allows 50 vouchers; store how many have been used
                        int issued = Math.max(0, 50 - generationResult.remainingTrialVouchers);
                        ((SharedPreferences) activity2.sessionStore.prefs).edit().putInt("trial_vouchers_issued", issued).apply();
                    }

                    // In POS mode the sale is recorded at the plan's price in cents with the saved
                    // device token, or with an empty string when no token is saved.
                    if (activity2.sessionStore.isPosMode()) {
                        int saleTotalCents = plan.getPriceCents();
                        String deviceToken = ((SharedPreferences) activity2.sessionStore.prefs).getString("pos_device_token", "");
                        AuraCloudClient$PosSaleResult saleResult = activity2.taskExecutor.recordPosSale(
                                activity2.sessionStore.getPosId(), pin, plan.name, storeId2, title, deviceToken, saleTotalCents, activity2.sessionStore.getCashierName());
                        // Balances are stored only when the sale succeeds. A failed sale is only
                        // logged, and the voucher is still shown.
                        if (saleResult.success) {
                            ((SharedPreferences) activity2.sessionStore.prefs).edit()
                                    .putLong("pos_prepaid_balance_cents", saleResult.prepaidBalanceCents)
                                    .putLong("pos_unsettled_debt_cents", saleResult.unsettledDebtCents).apply();
                        }
                        if (!saleResult.success) AppLog.logError("StoreActionTask", "Venta no registrada del PIN " + pin + ": " + saleResult.message);
                    }
                    // The PIN and plan reach the UI through uiHandler as a mode 1
                    // VoucherIssueTask, whether or not a POS sale was recorded.
                    activity2.uiHandler.post(new VoucherIssueTask(activity2, pin, plan, 1));
                } else {
                    // A failed request or an empty PIN list passes the whole generation result to
                    // DispatchRunnable with code 8.
                    activity2.uiHandler.post(new DispatchRunnable(activity2, 8, generationResult));
                }
                break;
            case 3:
                PortalTemplateActivity activity3 = (PortalTemplateActivity) host;
                ProgressView progressView = (ProgressView) extra;
                String osType = (String) label;
                AuraCloudClient$PortalAuditResult portalResult = (AuraCloudClient$PortalAuditResult) data;
                Runnable onNextStep = (Runnable) callback;

                // No router client exists on this path, so the dialog gets a null client together
                // with the OS type.
                progressView.reset();
                activity3.showHotspotSetupDialog(null, osType, portalResult.availableInterfaces, onNextStep);
                break;
            // Any kind other than 0 to 3 lands here. It passes the router client with no OS type,
            // and label carries the interface list.
            default:
                PortalTemplateActivity activity4 = (PortalTemplateActivity) host;
                ProgressView progressView2 = (ProgressView) extra;
                MikroTikClient client = (MikroTikClient) data;
                List availableInters = (List) label;
                Runnable onNextStep2 = (Runnable) callback;

                progressView2.reset();
                activity4.showHotspotSetupDialog(client, null, availableInters, onNextStep2);
                break;
        }
    }
}
