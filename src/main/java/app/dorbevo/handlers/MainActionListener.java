/*
 * Dispatches each click on the main screen by the integer action fixed at construction. Most
 * actions switch screens or call one method on the activity, and a few check input and start
 * background work. Batch generation clamps the typed quantity and picks a plan from the spinner.
 * It then checks the trial and prepaid balance kept in the session preferences, prepares the
 * progress widgets and starts a VoucherSaleTask on a new thread. Other branches turn the generated
 * PINs into a PDF, printer job or text message, or open the shift report, billing portal or exit
 * dialog, all reading the same activity's session store, plan list and spinners.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.dorbevo.provisioner.LoginActivity;
import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.SavedRouter;
import app.dorbevo.provisioner.VoucherPlan;

import pdf.PdfSheetBuilder;

import java.io.File;
import java.util.Locale;
import util.StringFormatter;
import androidx.appcompat.app.AlertDialog;

/**
 * Listener de clics de la actividad principal: {@link #actionId} selecciona la acción
 * y {@link #activity} es la actividad sobre la que actúa.
 */
public final class MainActionListener implements View.OnClickListener {

    /**
     * Chooses the switch branch in onClick; 0 to 28 have their own branch, and any other value
     * falls to the exit or logout path in default.
     */
    public final int actionId;
    public final MainActivity activity;

    /**
     * Neither argument is checked; a null activity only fails once onClick runs.
     */
    public MainActionListener(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    /**
     * Runs as a click callback on the UI thread, so SaleTask, VoucherSaleTask, VoucherIssueTask,
     * SalesReportRunnable and PortalUrlTask each get a new Thread and the click returns at once.
     */
    @Override
    public final void onClick(View view) {
        MainActivity act = this.activity;
        switch (this.actionId) {
            case 0:
                act.showScreen(2);
                return;
            case 1:
                // A null or empty stored printer address stops here with a toast; otherwise
                // SaleTask gets that address and mode 0.
                String printerMac = act.sessionStore.getPrinterMac();
                if (printerMac == null || printerMac.isEmpty()) {
                    Toast.makeText(act, "Selecciona primero una impresora de la lista.", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    new Thread(new SaleTask(act, printerMac, 0)).start();
                    return;
                }
            case 2:
                // Actions 2 to 5 only write a preset (20, 42, 84 or 100) into batchNameInputField,
                // which action 6 then parses as the quantity; none of them starts generation.
                act.batchNameInputField.setText("20");
                return;
            case 3:
                act.batchNameInputField.setText("42");
                return;
            case 4:
                act.batchNameInputField.setText("84");
                return;
            case 5:
                act.batchNameInputField.setText("100");
                return;
            case 6:
                String rawQuantity = act.batchNameInputField.getText().toString().trim();
                // 42 is kept when the text is not an integer, e.g. empty or "abc", because the
                // parse error is swallowed; the value is still clamped below.
                int quantity = 42;
                try {
                    quantity = Integer.parseInt(rawQuantity);
                } catch (Exception ignored) {
                }
                // Clamps to 1..200: "0" or "-5" become 1 and "500" becomes 200, which bounds the
                // progress bar maximum and the price product below.
                if (quantity < 1) {
                    quantity = 1;
                }
                if (quantity > 200) {
                    quantity = 200;
                }
                VoucherPlan selectedPlan = null;
                int planIndex = act.planSpinner.getSelectedItemPosition();
                // A position outside the list, such as -1 with nothing selected, falls back to the
                // first plan; with no plans at all the click does nothing.
                if (planIndex >= 0 && planIndex < act.voucherPlans.size()) {
                    selectedPlan = (VoucherPlan) act.voucherPlans.get(planIndex);
                } else if (!act.voucherPlans.isEmpty()) {
                    selectedPlan = (VoucherPlan) act.voucherPlans.get(0);
                }
                if (selectedPlan == null) {
                    return;
                }
                SharedPreferences sessionPrefs = (SharedPreferences) act.sessionStore.prefs;
                // A missing sub_status counts as "trialing"; only "active", in any letter case,
                // skips both trial checks.
                String subStatus = sessionPrefs.getString("sub_status", "trialing");
                String errorReason = null;
                boolean isActive = "active".equalsIgnoreCase(subStatus);
                if (!isActive) {
                    boolean isExpired = sessionPrefs.getBoolean("is_expired", false);
                    // An expired trial or zero remaining trial vouchers blocks the batch with a
                    // dialog whose positive button runs DialogActionListener action 0; nothing is
                    // generated.
                    if (isExpired || act.sessionStore.getRemainingTrialVouchers() <= 0) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(act);
                        alertBuilder.setTitle("⛔ Límite de Prueba Alcanzado");
                        alertBuilder.setMessage("Has alcanzado el límite de tu período de prueba (50 fichas o 14 días).\n\nPara continuar generando lotes de fichas y administrando tus routers, activa un Plan FichaPlus (desde $199 MXN/mes).");
                        alertBuilder.setPositiveButton("Ver Planes (desde $199 MXN)", new DialogActionListener(act, 0));
                        alertBuilder.setNegativeButton("Cancelar", null);
                        alertBuilder.show();
                        return;
                    }
                    // With some trial vouchers left but fewer than asked, e.g. 30 left and 42
                    // requested, the quantity is not trimmed; an error toast is shown instead.
                    if (act.sessionStore.getRemainingTrialVouchers() < quantity) {
                        errorReason = "Solo te quedan " + act.sessionStore.getRemainingTrialVouchers() + " fichas de prueba disponibles en este router. Ajusta la cantidad o activa un Plan FichaPlus.";
                    }
                }
                // The balance check runs only when no trial error was set and the session is a POS
                // in "prepaid" business mode.
                if (errorReason == null && act.sessionStore.isPosMode() && "prepaid".equalsIgnoreCase(act.sessionStore.getBusinessMode())) {
                    // Multiplying in long keeps price times quantity in long arithmetic; e.g. 2000
                    // cents times 42 needs 84000 cents, shown as 840.00 with the default locale's
                    // decimal separator.
                    long requiredCents = (long) selectedPlan.getPriceCents() * quantity;
                    long prepaidBalance = sessionPrefs.getLong("pos_prepaid_balance_cents", 0);
                    // pos_prepaid_balance_cents defaults to 0, so a POS with no stored balance
                    // fails for any plan with a positive price.
                    if (prepaidBalance < requiredCents) {
                        errorReason = StringFormatter.formatAppend(Locale.getDefault(), "%.2f",
                                new Object[]{(requiredCents / 100.0)}, new StringBuilder("Saldo insuficiente para generar ").append(quantity).append(" fichas. Requiere $"), " MXN.");
                    }
                }
                if (errorReason != null) {
                    Toast.makeText(act, errorReason, Toast.LENGTH_LONG).show();
                    return;
                }
                String referencePrefix = act.batchPrefixInput.getText().toString().trim();
                // Disabling the button before the task starts keeps further taps from launching a
                // second batch while this one runs.
                act.generateBatchButton.setEnabled(false);
                act.generateBatchButton.setText("⏳ Generando...");
                // Each progress widget may be null and is then skipped; the bar's maximum is the
                // clamped quantity and it starts at 0.
                if (act.routerInfoRow != null) {
                    act.routerInfoRow.setVisibility(View.VISIBLE);
                }
                if (act.batchProgressBar != null) {
                    act.batchProgressBar.setMax(quantity);
                    act.batchProgressBar.setProgress(0);
                }
                if (act.batchStatusText != null) {
                    act.batchStatusText.setText("0%");
                }
                // Sin interruptor en pantalla se genera en modo Roaming
                boolean isRoaming = act.autoPrintSwitch == null || act.autoPrintSwitch.isChecked();
                // The fleet-wide text is shown in Roaming mode, and the single-router text
                // otherwise shows the session router IP.
                if (act.batchProgressText != null) {
                    act.batchProgressText.setText(
                            isRoaming
                                    ? StringFormatter.joinWithCount("🌐 Generando ", quantity, " fichas Roaming (Toda la flota)...")
                                    : StringFormatter.joinWithCount("⚡ Generando ", quantity, " fichas en MikroTik...")
                    );
                }
                if (act.batchProgressDetail != null) {
                    act.batchProgressDetail.setText(
                            isRoaming
                                    ? "Sincronizando con tu flota de MikroTiks..."
                                    : "Conectando con MikroTik " + act.sessionStore.getRouterIp() + "..."
                    );
                }
                if (act.batchCountText != null) {
                    act.batchCountText.setVisibility(View.GONE);
                }
                String targetRouterId = act.sessionStore.getRouterId();
                // Outside Roaming, a valid router spinner position with a non-empty id replaces
                // the session router id; a bad position, null entry or blank id keeps the session
                // value.
                if (!isRoaming && act.routerSpinner != null && act.savedRouters != null && !act.savedRouters.isEmpty()) {
                    int selectedRouterIndex = act.routerSpinner.getSelectedItemPosition();
                    if (selectedRouterIndex >= 0 && selectedRouterIndex < act.savedRouters.size()) {
                        SavedRouter selectedRouter = (SavedRouter) act.savedRouters.get(selectedRouterIndex);
                        if (selectedRouter != null && selectedRouter.id != null && !selectedRouter.id.isEmpty()) {
                            targetRouterId = selectedRouter.id;
                        }
                    }
                }
                String finalRouterId = targetRouterId;
                // When neither source gave an id, the stored router MAC is sent in its place.
                if (finalRouterId == null || finalRouterId.isEmpty()) {
                    finalRouterId = act.sessionStore.getRouterMac();
                }
                String clerkEmail = act.sessionStore.getUserEmail();
                // The device's ANDROID_ID is sent as the cash register id.
                String cashRegisterId = Settings.Secure.getString(act.getContentResolver(), "android_id");
                // All inputs are captured as constructor arguments, so the task does not need to
                // read the views from its background thread.
                new Thread(new VoucherSaleTask(act, finalRouterId, selectedPlan, quantity, referencePrefix, clerkEmail, cashRegisterId, isRoaming)).start();
                return;
            case 7:
                // Export needs PINs from an earlier batch; with none it only shows a toast.
                if (act.generatedPins.isEmpty()) {
                    Toast.makeText(act, "Genera un lote primero para exportar el PDF.", Toast.LENGTH_SHORT).show();
                    return;
                }
                int pdfPlanIndex = act.planSpinner.getSelectedItemPosition();
                VoucherPlan pdfPlan;
                if (pdfPlanIndex >= 0 && pdfPlanIndex < act.voucherPlans.size()) {
                    pdfPlan = (VoucherPlan) act.voucherPlans.get(pdfPlanIndex);
                } else {
                    pdfPlan = (VoucherPlan) act.voucherPlans.get(0);
                }
                try {
                    // A null or missing file gets a short toast, and any thrown exception shows
                    // its message in a long toast.
                    File pdfFile = PdfSheetBuilder.buildPdf(act, act.generatedPins, pdfPlan);
                    if (pdfFile != null && pdfFile.exists()) {
                        // The file is exposed through FileProvider under the "<package>.provider"
                        // authority, and both intents carry the read grant so the receiving app
                        // can open the content URI.
                        Uri fileUri = FileProvider.getUriForFile(act, act.getPackageName() + ".provider", pdfFile);
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                        viewIntent.setDataAndType(fileUri, "application/pdf");
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("application/pdf");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Intent chooser = Intent.createChooser(shareIntent, "Abrir / Imprimir Hoja PDF (42 Fichas)");
                        // The chooser is built around the send intent and lists the view intent as
                        // an extra initial entry, so one dialog offers both opening and sending.
                        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{viewIntent});
                        act.startActivity(chooser);
                        act.renderPdfList();
                    } else {
                        Toast.makeText(act, "No se pudo generar el archivo PDF.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(act, "Error al generar PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                return;
            case 8:
                String printerMacIssue = act.sessionStore.getPrinterMac();
                // With a printer chosen the batch goes to VoucherIssueTask; without one a long
                // toast is shown and screen 6 opens.
                if (printerMacIssue != null && !printerMacIssue.isEmpty()) {
                    // With no plans at all, the click does nothing, as in case 6.
                    if (act.voucherPlans.isEmpty()) return;
                    int planIssueIndex = act.planSpinner.getSelectedItemPosition();
                    VoucherPlan issuePlan = planIssueIndex >= 0 && planIssueIndex < act.voucherPlans.size()
                            ? (VoucherPlan) act.voucherPlans.get(planIssueIndex)
                            : (VoucherPlan) act.voucherPlans.get(0);
                    // The count in the toast is the size of generatedPins when the click happens,
                    // before the task starts.
                    Toast.makeText(act, "Enviando lote de " + act.generatedPins.size() + " fichas a la impresora...", Toast.LENGTH_SHORT).show();
                    new Thread(new VoucherIssueTask(act, printerMacIssue, issuePlan, 0)).start();
                    return;
                }
                Toast.makeText(act, "Selecciona primero tu impresora Bluetooth en la barra (🖨️ Impresora).", Toast.LENGTH_LONG).show();
                act.showScreen(6);
                return;
            case 9:
                // With no plans at all, the click does nothing, as in case 6.
                if (act.voucherPlans.isEmpty()) return;
                int planShareIndex = act.planSpinner.getSelectedItemPosition();
                VoucherPlan sharePlan;
                if (planShareIndex >= 0 && planShareIndex < act.voucherPlans.size()) {
                    sharePlan = (VoucherPlan) act.voucherPlans.get(planShareIndex);
                } else {
                    sharePlan = (VoucherPlan) act.voucherPlans.get(0);
                }
                StringBuilder summaryBuilder = new StringBuilder();
                // The header wraps the upper-cased plan name and the plan's price in asterisks;
                // e.g. two PINs give a header, a total line, two numbered PIN lines between dashed
                // rules, and a closing access line.
                summaryBuilder.append("📋 *LOTE DE FICHAS - ").append(sharePlan.name.toUpperCase())
                        .append(" ($").append(sharePlan.price).append(" MXN)*\n");
                summaryBuilder.append("Total: ").append(act.generatedPins.size()).append(" fichas\n");
                summaryBuilder.append("--------------------------------\n");
                // Lines are numbered from 1 by printing i + 1 beside each PIN.
                for (int i = 0; i < act.generatedPins.size(); i++) {
                    summaryBuilder.append(i + 1).append(". PIN: *").append((String) act.generatedPins.get(i)).append("*\n");
                }
                summaryBuilder.append("--------------------------------\n");
                summaryBuilder.append("🔗 Acceso: https://voucher-portal.example");
                Intent shareMessageIntent = new Intent(Intent.ACTION_SEND);
                shareMessageIntent.setType("text/plain");
                shareMessageIntent.putExtra(Intent.EXTRA_TEXT, summaryBuilder.toString());
                act.startActivity(Intent.createChooser(shareMessageIntent, "Compartir Lote"));
                return;
            case 10:
                // Reloads the tab shown, as the same button's first listener does.
                if (act.showingVouchersTab) {
                    act.loadVouchers();
                    return;
                } else {
                    act.loadActiveSessions();
                    return;
                }
            case 11:
                act.showPlanFormDialog(null);
                return;
            case 12:
                // DialogHelper posts a confirmation dialog and is given MainTask action 5 as its
                // action.
                DialogHelper.postDialog(act, new MainTask(act, 5), null, "🔄", "Restaurar Planes", "PLANES OFICIALES",
                        "¿Deseas volver a los 10 planes predeterminados oficiales (incluyendo tarifas Turbo)?", "Restaurar", "Cancelar");
                return;
            case 13:
                act.syncPlansToRouter();
                return;
            case 14:
                act.showScreen(1);
                return;
            case 15:
                act.showScreen(2);
                return;
            case 16:
                act.showScreen(5);
                return;
            case 17:
                act.showRouterMenu();
                return;
            case 18:
                act.showScreen(6);
                return;
            case 19:
                act.showScreen(6);
                return;
            case 20:
                act.showScreen(4);
                return;
            case 21:
                // The progress dialog is shown before the report thread starts and is handed to
                // SalesReportRunnable together with the shop id, shift start and cashier name.
                ProgressDialog progressReport = new ProgressDialog(act);
                progressReport.setMessage("Calculando corte del turno...");
                progressReport.show();
                String shopId = act.sessionStore.getPosId();
                SharedPreferences selectedPlanPrefs = (SharedPreferences) act.sessionStore.prefs;
                // A missing or non-positive pos_shift_start_ms is replaced by the current time and
                // saved with apply(), so later reports reuse that same start.
                long shiftStart = selectedPlanPrefs.getLong("pos_shift_start_ms", 0);
                if (shiftStart <= 0) {
                    shiftStart = System.currentTimeMillis();
                    selectedPlanPrefs.edit().putLong("pos_shift_start_ms", shiftStart).apply();
                }
                String activeCashierName = act.sessionStore.getCashierName();
                new Thread(new SalesReportRunnable(act, shopId, shiftStart, progressReport, activeCashierName)).start();
                return;
            case 22:
                act.showPlanChooser();
                return;
            case 23:
                act.showPlanChooser();
                return;
            case 24:
                act.startActivity(new Intent(act, LoginActivity.class));
                return;
            case 25:
                ProgressDialog portalProgress = new ProgressDialog(act);
                portalProgress.setMessage("Abriendo portal de facturación...");
                // The dialog cannot be dismissed by the user while PortalUrlTask runs with it.
                portalProgress.setCancelable(false);
                portalProgress.show();
                new Thread(new PortalUrlTask(act, portalProgress, 0)).start();
                return;
            case 26:
                // Opens the web panel through any app that handles ACTION_VIEW, without a chooser.
                Intent dashboardIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://voucher-portal.example/panel"));
                act.startActivity(dashboardIntent);
                return;
            case 27:
                act.showScreen(3);
                return;
            case 28:
                act.showPlanChooser();
                return;
            default:
                // This is the path for any action number not listed above: a POS session asks the
                // activity to exit the cashier, otherwise an exit dialog is built.
                if (act.sessionStore.isPosMode()) {
                    act.requestExitCashier();
                    return;
                }
                String exitTitle;
                String exitMessage;
                String exitConfirm;
                // needsLogin picks the guest wording; both wordings post MainTask action 10 as the
                // dialog's action.
                if (act.sessionStore.needsLogin()) {
                    exitTitle = "Salir del Modo Invitado";
                    exitMessage = "¿Deseas salir e iniciar sesión o registrarte con tu correo?";
                    exitConfirm = "Iniciar Sesión";
                } else {
                    exitTitle = "Cerrar Sesión";
                    exitMessage = "¿Deseas salir de tu cuenta de FichaPlus?";
                    exitConfirm = "Cerrar Sesión";
                }
                DialogHelper.postDialog(act, new MainTask(act, 10), null, "🚪", exitTitle, "Seguridad", exitMessage, exitConfirm, "Cancelar");
        }
    }
}
