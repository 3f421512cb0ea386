/*
 * Turns a click on one of three forms into a background job. Mode 0 reads the router login and two
 * ports and starts a RouterTask. Mode 1 gathers the custom voucher fields and starts a
 * CustomVoucherTask. Mode 2 checks the POS store form and starts a PosCreateTask. Each constructor
 * fixes mode and fills the shared fields with widgets of different types, and onClick casts them
 * back by mode, so a field's meaning depends on which constructor built the listener. Each branch
 * reads the input on the click, replaces blank or unparsable values with defaults and disables the
 * action button. It then runs the task on a new Thread and hands it the widgets and dialog.
 */
package app.dorbevo.handlers;

import android.view.View;

import app.dorbevo.provisioner.MainActivity;

import java.security.SecureRandom;
import java.util.List;
import util.StringFormatter;
import androidx.appcompat.app.AlertDialog;

/**
 * Click handler for the MainActivity forms (router connection, custom voucher, POS creation):
 * reads the fields, validates them and starts the matching background task.
 */
public final class FormActionListener implements View.OnClickListener {
    /**
     * Set by the constructor: 0 for the router form, 1 for the custom voucher form and 2 for the
     * POS form. onClick sends every value other than 0 and 1 to the POS branch.
     */
    public final int mode;
    public final MainActivity activity;
    public final android.widget.EditText primaryField;
    public final android.widget.EditText secondaryField;
    public final android.widget.EditText tertiaryField;
    /**
     * Typed as View rather than EditText because the POS constructor stores a Spinner here. The
     * other two constructors store text inputs.
     */
    public final android.view.View quaternaryField;
    /**
     * Holds a ProgressBar in mode 0, an EditText in mode 1 or a list of plan names in mode 2.
     * onClick casts it to match.
     */
    public final Object extraView;
    public final android.widget.Button toggleButton;
    public final com.google.android.material.button.MaterialButton actionButton;
    /**
     * A RouterHolder in mode 0, an int array whose first element is the shared-user count in mode
     * 1, or the POS Dialog in mode 2.
     */
    public final Object extra;
    /**
     * The AlertDialog handed to the task in modes 0 and 1, or the Runnable refresh callback in
     * mode 2.
     */
    public final Object callback;

    /** Constructor: custom voucher modal button - extra=int[] sharedUsersOptions, callback=AlertDialog */
    public FormActionListener(MainActivity activity, android.widget.EditText primaryField, android.widget.EditText secondaryField, android.widget.EditText tertiaryField,
                              android.widget.EditText quaternaryField, android.widget.EditText extraView,
                              android.widget.RadioButton toggleButton, com.google.android.material.button.MaterialButton actionButton, int[] extra, AlertDialog callback) {
        this.mode = 1;
        this.activity = activity;
        this.primaryField = primaryField;
        this.secondaryField = secondaryField;
        this.tertiaryField = tertiaryField;
        this.quaternaryField = quaternaryField;
        this.extraView = extraView;
        this.toggleButton = toggleButton;
        this.actionButton = actionButton;
        this.extra = extra;
        this.callback = callback;
    }

    /** Constructor: POS create button - extra=Dialog dialog, callback=Runnable refreshCallback */
    public FormActionListener(MainActivity activity, com.google.android.material.textfield.TextInputEditText primaryField, android.widget.Spinner quaternaryField, java.util.ArrayList extraView,
                              android.widget.RadioButton toggleButton, com.google.android.material.textfield.TextInputEditText secondaryField, com.google.android.material.textfield.TextInputEditText tertiaryField,
                              com.google.android.material.button.MaterialButton actionButton, android.app.Dialog extra, Runnable callback) {
        this.mode = 2;
        this.activity = activity;
        this.primaryField = primaryField;
        this.quaternaryField = quaternaryField;
        this.extraView = extraView;
        this.toggleButton = toggleButton;
        this.secondaryField = secondaryField;
        this.tertiaryField = tertiaryField;
        this.actionButton = actionButton;
        this.extra = extra;
        this.callback = callback;
    }

    /** Constructor: router connect button - extra=RouterHolder router, callback=AlertDialog dialog */
    public FormActionListener(MainActivity activity, com.google.android.material.textfield.TextInputEditText primaryField, com.google.android.material.textfield.TextInputEditText secondaryField,
                              com.google.android.material.textfield.TextInputEditText tertiaryField, com.google.android.material.textfield.TextInputEditText quaternaryField,
                              android.widget.ProgressBar extraView, com.google.android.material.button.MaterialButton actionButton, com.google.android.material.button.MaterialButton toggleButton, RouterHolder extra, AlertDialog callback) {
        this.mode = 0;
        this.activity = activity;
        this.primaryField = primaryField;
        this.secondaryField = secondaryField;
        this.tertiaryField = tertiaryField;
        this.quaternaryField = quaternaryField;
        this.extraView = extraView;
        this.actionButton = actionButton;
        this.toggleButton = toggleButton;
        this.extra = extra;
        this.callback = callback;
    }

    @Override
    public final void onClick(android.view.View v) {
        android.widget.Button toggleButton = this.toggleButton;
        int i = mode;
        com.google.android.material.button.MaterialButton actionButton = this.actionButton;
        String emptyText = "";
        MainActivity activity = this.activity;
        Object callbackObj = this.callback;
        Object extraObj = this.extra;
        android.widget.EditText tertiaryField = this.tertiaryField;
        android.widget.EditText secondaryField = this.secondaryField;
        Object extraView = this.extraView;
        android.view.View quaternaryField = this.quaternaryField;
        android.widget.EditText primaryField = this.primaryField;
        switch (i) {
            case 0:
                com.google.android.material.textfield.TextInputEditText primaryInput = (com.google.android.material.textfield.TextInputEditText) primaryField;
                com.google.android.material.textfield.TextInputEditText secondaryInput = (com.google.android.material.textfield.TextInputEditText) secondaryField;
                com.google.android.material.textfield.TextInputEditText tertiaryInput = (com.google.android.material.textfield.TextInputEditText) tertiaryField;
                com.google.android.material.textfield.TextInputEditText quaternaryInput = (com.google.android.material.textfield.TextInputEditText) quaternaryField;
                android.widget.ProgressBar extraProgress = (android.widget.ProgressBar) extraView;
                com.google.android.material.button.MaterialButton btn1 = (com.google.android.material.button.MaterialButton) toggleButton;
                RouterHolder routerHolder = (RouterHolder) extraObj;
                AlertDialog alertDialog = (AlertDialog) callbackObj;
                int connectScreen = MainActivity.DEFAULT_SCREEN;
                activity.getClass();
                // A null Editable gives the username admin; otherwise StringFormatter.trimmedText
                // supplies it. The password is not trimmed and becomes an empty string when null.
                String username = primaryInput.getText() != null ? StringFormatter.trimmedText(primaryInput) : "admin";
                String password = secondaryInput.getText() != null ? secondaryInput.getText().toString() : "";
                int apiPort = 8728;
                try {
                    // A blank port keeps the default 8728. Text that does not parse, such as 87a8,
                    // throws inside the try and also leaves 8728. The HTTP port below follows the
                    // same rule with 80.
                    if (tertiaryInput.getText() != null && !tertiaryInput.getText().toString().trim().isEmpty()) {
                        apiPort = Integer.parseInt(tertiaryInput.getText().toString().trim());
                    }
                } catch (Exception e) {
                }
                int httpPort = 80;
                try {
                    if (quaternaryInput.getText() != null && !quaternaryInput.getText().toString().trim().isEmpty()) {
                        httpPort = Integer.parseInt(quaternaryInput.getText().toString().trim());
                    }
                } catch (Exception e2) {
                }
                // The progress bar is shown and both buttons are disabled before the thread
                // starts, so they take no further taps while RouterTask runs. RouterTask receives
                // the parsed values along with the widgets and the dialog.
                extraProgress.setVisibility(android.view.View.VISIBLE);
                actionButton.setEnabled(false);
                btn1.setEnabled(false);
                RouterTask fetchTask = new RouterTask(activity, routerHolder, username, password, apiPort, httpPort, extraProgress, actionButton, btn1, alertDialog, 0);
                new Thread(fetchTask).start();
                return;
            case 1:
                android.widget.EditText custPriceInput = (android.widget.EditText) quaternaryField;
                android.widget.EditText custLimitInput = (android.widget.EditText) extraView;
                android.widget.RadioButton radio30 = (android.widget.RadioButton) toggleButton;
                int[] sharedUsersArr = (int[]) extraObj;
                AlertDialog customPlanAlertDialog = (AlertDialog) callbackObj;
                int voucherScreen = MainActivity.DEFAULT_SCREEN;
                activity.getClass();
                // Every input in this branch is null-checked. A null widget yields the value on
                // the right of its ternary, and a null code field leads to a generated code.
                String voucherCode = primaryField != null ? primaryField.getText().toString().trim() : "";
                if (voucherCode.isEmpty()) {
                    // Random six-digit code in 100000..999999
                    voucherCode = String.valueOf(100000 + new SecureRandom().nextInt(900000));
                    // The generated code is written back into the field, so the field shows the
                    // code that is passed to the task.
                    if (primaryField != null) primaryField.setText(voucherCode);
                }
                String voucherName = secondaryField != null ? secondaryField.getText().toString().trim() : "Familiar";
                if (voucherName.isEmpty()) voucherName = "Familiar";
                String detailText = tertiaryField != null ? tertiaryField.getText().toString().trim() : "";
                // A null price input defaults to 30d. A time limit of Permanente or Ilimitado, in
                // any letter case, becomes an empty string, and so does the limit text Sin Límite.
                String timeLimit = custPriceInput != null ? custPriceInput.getText().toString().trim() : "30d";
                if (timeLimit.equalsIgnoreCase("Permanente") || timeLimit.equalsIgnoreCase("Ilimitado"))
                    timeLimit = "";
                String limitText = custLimitInput != null ? custLimitInput.getText().toString().trim() : "";
                if (limitText.equalsIgnoreCase("Sin Límite")) limitText = "";
                // A checked radio button selects the cloud path. The local path needs a router IP
                // in the session store; without one, only a toast is shown and no task starts.
                boolean useCloud = radio30 != null && radio30.isChecked();
                if (!useCloud && !activity.sessionStore.hasRouterIp()) {
                    android.widget.Toast.makeText(activity, "Conecta primero un router en la pestaña 'Routers' para ficha local", android.widget.Toast.LENGTH_LONG).show();
                } else {
                    // When the session's router id is null or empty, the router MAC is passed in
                    // its place.
                    String routerId = activity.sessionStore.getRouterId();
                    if (routerId == null || routerId.isEmpty())
                        routerId = activity.sessionStore.getRouterMac();
                    String accountId = activity.sessionStore.getUserEmail();
                    // The account email and the device's Android ID from Settings.Secure are
                    // passed to the task with the voucher fields.
                    String androidId = android.provider.Settings.Secure.getString(activity.getContentResolver(), "android_id");
                    actionButton.setEnabled(false);
                    actionButton.setText("⏳ Creando Ficha...");
                    // Reads the first array element at click time, so any value written into the
                    // array after this listener was built is the one used.
                    final int sharedUsers = sharedUsersArr[0];
                    CustomVoucherTask customVoucherTask = new CustomVoucherTask(activity, routerId, voucherCode, detailText, voucherName, timeLimit, limitText, sharedUsers, useCloud, accountId, androidId, actionButton, customPlanAlertDialog);
                    new Thread(customVoucherTask).start();
                }
                return;
            default:
                com.google.android.material.textfield.TextInputEditText posStoreInput = (com.google.android.material.textfield.TextInputEditText) primaryField;
                android.widget.Spinner posPlanSpinner = (android.widget.Spinner) quaternaryField;
                List posPlansListArr = (List) extraView;
                android.widget.RadioButton posConsRadio = (android.widget.RadioButton) toggleButton;
                com.google.android.material.textfield.TextInputEditText posCommInput = (com.google.android.material.textfield.TextInputEditText) secondaryField;
                com.google.android.material.textfield.TextInputEditText posWaInput = (com.google.android.material.textfield.TextInputEditText) tertiaryField;
                android.app.Dialog posDialogTmp = (android.app.Dialog) extraObj;
                Runnable posRefreshCb = (Runnable) callbackObj;
                int posScreen = MainActivity.DEFAULT_SCREEN;
                activity.getClass();
                // A store name is required. When it is empty, the field shows an error and nothing
                // else happens, so the button stays enabled for another try.
                String storeName = posStoreInput.getText() != null ? StringFormatter.trimmedText(posStoreInput) : "";
                if (storeName.isEmpty()) {
                    posStoreInput.setError("Ingresa el nombre de la tienda");
                } else {
                    int posSelPositionTmp = posPlanSpinner.getSelectedItemPosition();
                    // The spinner position indexes the plan-name list. A position outside the
                    // list, such as -1 when nothing is selected, falls back to default.
                    String posPlanName = posSelPositionTmp >= 0 && posSelPositionTmp < posPlansListArr.size() ? (String) posPlansListArr.get(posSelPositionTmp) : "default";
                    String paymentMode = posConsRadio.isChecked() ? "consignment" : "prepaid";
                    double commission = 20.0;
                    // Commission stays 20.0 when the text does not parse, for example 15,5 with a
                    // comma, or when getText returns null, since both throw inside the try.
                    try {
                        commission = Double.parseDouble(posCommInput.getText().toString().trim());
                    } catch (Exception ignored) {
                    }
                    // posWaInput falls back to the empty string when its Editable is null.
                    String waNumber = posWaInput.getText() != null ? StringFormatter.trimmedText(posWaInput) : emptyText;
                    // The button is disabled and relabelled before PosCreateTask starts on its own
                    // thread, together with the dialog and the refresh callback.
                    actionButton.setEnabled(false);
                    actionButton.setText("Generando Llave Segura...");
                    final double commPct = commission;
                    PosCreateTask posTask = new PosCreateTask(activity, storeName, posPlanName, paymentMode, commPct, waNumber, actionButton, posDialogTmp, posRefreshCb);
                    new Thread(posTask).start();
                }
                return;
        }
    }
}
