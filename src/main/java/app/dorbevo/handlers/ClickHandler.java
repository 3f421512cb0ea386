/*
 * Dispatches button taps for several screens through one listener type: the int action chosen at
 * construction selects a case in onClick, and target and argument are cast to whatever that case
 * expects, so a mismatched pairing fails with a ClassCastException when tapped. The cases save the
 * chosen Bluetooth printer, build a router-selection form dialog, start a QR scan for store
 * activation, hand diagnostics or sales-summary printing to MultiTaskRunnable on a new thread,
 * fill a field with a random password, copy an order PIN, open a router, or capture GPS. An
 * unmatched code writes the argument string into a target EditText.
 */
package app.dorbevo.handlers;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.PortalTemplateActivity;
import app.dorbevo.provisioner.PortraitCaptureActivity;
import app.dorbevo.provisioner.SavedRouter;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.journeyapps.barcodescanner.ScanOptions;

import java.security.SecureRandom;
import java.util.ArrayList;
import app.dorbevo.provisioner.AuraCloudClient$AdminSalesSummary;
import app.dorbevo.provisioner.AuraCloudClient$PosScannedOrder;

/**
 * All state sits in final fields set by the constructor, and onClick only reads them, so repeated
 * clicks on one instance repeat the same action.
 */
public final class ClickHandler
implements View.OnClickListener {
    /**
     * Case selector for onClick; codes 0 to 8 have their own branch and any other value falls
     * through to the text-setting default.
     */
    public final int action;
    /**
     * Receiver of the action, a MainActivity in most cases; for code 5 it is a one-element boolean
     * array, for code 8 a PortalTemplateActivity and for the default an EditText.
     */
    public final Object target;
    /**
     * Per-case input, such as the chosen printer entry, a dialog to dismiss, or the string the
     * default branch writes.
     */
    public final Object argument;

    public ClickHandler(Object target, int action, Object argument) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        Object argument = this.argument;
        Object target = this.target;
        switch (action) {
            case 0: {
                MainActivity mainActivity = (MainActivity)target;
                LabeledValue labeledValue = (LabeledValue)argument;
                // The printer MAC comes from the entry's detail and the display name from its
                // label; both keys go through one editor and are committed together by apply().
                SharedPreferences.Editor editor = ((SharedPreferences)mainActivity.sessionStore.prefs).edit().putString("selected_printer_mac", labeledValue.detail);
                String string = labeledValue.label;
                editor.putString("selected_printer_name", string).apply();
                Toast.makeText(mainActivity, "Impresora " + string + " seleccionada.", 0).show();
                // apply() updates the in-memory preferences at once, so this re-render reads the
                // new selection before the disk write finishes.
                mainActivity.renderPrinterList();
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity)target;
                Runnable runnable = (Runnable)argument;
                int screen = MainActivity.DEFAULT_SCREEN;
                Dialog dialog = new Dialog(mainActivity);
                dialog.setContentView(2131427383);
                if (dialog.getWindow() != null) {
                    // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT; the step is skipped
                    // when the dialog has no window.
                    dialog.getWindow().setLayout(-1, -2);
                }
                TextInputEditText textInputEditText = (TextInputEditText)dialog.findViewById(2131231146);
                Spinner spinner = (Spinner)dialog.findViewById(2131231462);
                RadioButton radioButton = (RadioButton)dialog.findViewById(2131231407);
                TextInputEditText textInputEditText2 = (TextInputEditText)dialog.findViewById(2131231145);
                TextInputEditText textInputEditText3 = (TextInputEditText)dialog.findViewById(2131231147);
                MaterialButton materialButton = (MaterialButton)dialog.findViewById(2131230976);
                MaterialButton materialButton2 = (MaterialButton)dialog.findViewById(2131230841);
                // labels and routerIds get exactly one entry per router in the same order, so
                // index i of the spinner text matches index i of the ids.
                ArrayList<SavedRouter> routers = mainActivity.sessionStore.loadRouters();
                ArrayList<String> labels = new ArrayList<String>();
                ArrayList<String> routerIds = new ArrayList<String>();
                for (SavedRouter savedRouter : routers) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String string = savedRouter.name;
                    labels.add(stringBuilder.append(string != null && !string.isEmpty() ? savedRouter.name : savedRouter.host).append(" (").append(savedRouter.host).append(")").toString());
                    String routerId = savedRouter.id;
                    // Fall back to serial number, then identity, then host when the id is missing
                    if (routerId == null || routerId.isEmpty() || routerId.equals(savedRouter.host)) {
                        String candidate = savedRouter.serialNumber;
                        // Example: id equal to the host, empty serial and identity "gw1" gives
                        // "gw1"; the host itself becomes the id only when serial and identity are
                        // both empty.
                        routerId = candidate != null && !candidate.isEmpty() ? savedRouter.serialNumber : ((candidate = savedRouter.identity) != null && !candidate.isEmpty() ? savedRouter.identity : savedRouter.host);
                    }
                    routerIds.add(routerId);
                }
                // With no saved routers the spinner still gets one entry for the active session
                // router, so the form always has something to pick.
                if (labels.isEmpty()) {
                    labels.add("Router Activo (" + mainActivity.sessionStore.getRouterIp() + ")");
                    String string = ((SharedPreferences)mainActivity.sessionStore.prefs).getString("router_mac", "");
                    if (string == null || string.isEmpty()) {
                        // Id order for that entry: stored router_mac, then getRouterMac(), then
                        // the literal "default" when both are empty.
                        string = mainActivity.sessionStore.getRouterMac().isEmpty() ? "default" : mainActivity.sessionStore.getRouterMac();
                    }
                    routerIds.add(string);
                }
                spinner.setAdapter(new ArrayAdapter(mainActivity, android.R.layout.simple_spinner_dropdown_item, labels));
                materialButton2.setOnClickListener(new DialogDismissListener(dialog, 3));
                // Submission goes to FormActionListener with every input, the parallel id list,
                // the button, the dialog and the caller's runnable.
                materialButton.setOnClickListener(new FormActionListener(mainActivity, textInputEditText, spinner, routerIds, radioButton, textInputEditText2, textInputEditText3, materialButton, dialog, runnable));
                dialog.show();
                return;
            }
            case 2: {
                MainActivity mainActivity = (MainActivity)target;
                Dialog dialog = (Dialog)argument;
                int screen = MainActivity.DEFAULT_SCREEN;
                ScanOptions scanOptions = new ScanOptions();
                scanOptions.setCaptureActivity(PortraitCaptureActivity.class);
                scanOptions.setPrompt("Apunta la cámara al QR de la Tienda para activarla en este teléfono");
                scanOptions.setBeepEnabled(true);
                scanOptions.setOrientationLocked(true);
                // The scan result arrives through storeActivationLauncher's callback; the dialog
                // that offered the scan is closed right after launching.
                mainActivity.storeActivationLauncher.launch(scanOptions);
                dialog.dismiss();
                return;
            }
            case 3: {
                MainActivity mainActivity = (MainActivity)target;
                MaterialButton materialButton = (MaterialButton)argument;
                int screen = MainActivity.DEFAULT_SCREEN;
                // The button is disabled and relabelled before the thread starts, so a second tap
                // cannot start another upload while this one runs.
                materialButton.setEnabled(false);
                materialButton.setText("Enviando...");
                ProgressView progressView = DialogHelper.showProgress(mainActivity, "\ud83d\udce1", "Enviando Diagnóstico", "Conectando al servidor...");
                // The upload runs off the main thread in MultiTaskRunnable mode 13, which gets the
                // progress view and the button.
                new Thread(new MultiTaskRunnable(mainActivity, progressView, materialButton, 13)).start();
                return;
            }
            case 4: {
                MainActivity mainActivity = (MainActivity)target;
                AuraCloudClient$AdminSalesSummary adminSalesSummary = (AuraCloudClient$AdminSalesSummary)argument;
                String string = mainActivity.sessionStore.getPrinterMac();
                // Printing needs a stored printer MAC; without one the user sees a hint and is
                // sent to screen 6, and no print thread starts.
                boolean hasPrinter = string != null && !string.isEmpty();
                if (hasPrinter) {
                    new Thread(new MultiTaskRunnable(mainActivity, string, adminSalesSummary, 18)).start();
                    return;
                }
                Toast.makeText(mainActivity, "Selecciona primero tu impresora Bluetooth.", 0).show();
                mainActivity.showScreen(6);
                return;
            }
            case 5: {
                boolean[] useWords = (boolean[])target;
                EditText editText = (EditText)argument;
                int screen = MainActivity.DEFAULT_SCREEN;
                // useWords[0] is read at click time, so the toggle's current value decides between
                // word style and digits only.
                String[] words = useWords[0] ? new String[]{"vip", "wifi", "familia", "casa", "amigo", "red", "fast"} : null;
                SecureRandom random = new SecureRandom();
                // Word style appends 100-999 (e.g. "casa" with 457 gives "casa457"); otherwise
                // nextInt(900000) yields 0-899999, and adding 100000 always gives six digits.
                String string = words != null ? words[random.nextInt(words.length)] + (random.nextInt(900) + 100) : String.valueOf(random.nextInt(900000) + 100000);
                editText.setText(string);
                return;
            }
            case 6: {
                MainActivity mainActivity = (MainActivity)target;
                AuraCloudClient$PosScannedOrder posScannedOrder = (AuraCloudClient$PosScannedOrder)argument;
                int screen = MainActivity.DEFAULT_SCREEN;
                try {
                    ClipboardManager clipboardManager = (ClipboardManager)mainActivity.getSystemService("clipboard");
                    ClipData clipData = ClipData.newPlainText("PIN Ficha", posScannedOrder.pin);
                    // When getSystemService returns null nothing is copied and no toast is shown.
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(clipData);
                        Toast.makeText(mainActivity, "✓ PIN copiado: " + posScannedOrder.pin, 0).show();
                    }
                }
                catch (Exception exception) {
                    // empty catch block
                }
                return;
            }
            case 7: {
                MainActivity mainActivity = (MainActivity)target;
                RouterHolder routerHolder = (RouterHolder)argument;
                // Tapping the router already stored as the session router goes straight to screen
                // 2 without a new login; routerHolder.ip must be non-null for this comparison.
                if (mainActivity.sessionStore.hasRouterIp() && routerHolder.ip.equals(mainActivity.sessionStore.getRouterIp())) {
                    mainActivity.showScreen(2);
                    return;
                }
                // Any other router, or no stored IP, asks for credentials first.
                mainActivity.showRouterLoginDialog(routerHolder);
                return;
            }
            case 8: {
                PortalTemplateActivity portalTemplateActivity = (PortalTemplateActivity)target;
                TextInputEditText textInputEditText = (TextInputEditText)argument;
                int flag = PortalTemplateActivity.FLAG_NONE;
                // Location capture is delegated to the activity, which is given the field to write
                // into.
                portalTemplateActivity.captureGpsLocation(textInputEditText);
                return;
            }
        }
        // Default for any code outside 0-8: target must be an EditText and argument a String.
        int flag = PortalTemplateActivity.FLAG_NONE;
        ((EditText)target).setText((String)argument);
    }
}
