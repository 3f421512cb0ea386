/*
 * Positive-button handler shared by two dialogs on the portal-template screen, chosen by action.
 * With action 0 the four fields hold router host, user, password and port, and after checks a
 * ConnectTask is started on a background thread behind a progress view. Any other action reads the
 * same fields as a rate's name, price, speed and profile, and appends a VoucherSpec to the
 * activity's plan list. It then refreshes the plan text and cards, and when a router IP is known
 * starts a MultiTaskRunnable with the profile and rate limit.
 */
package app.dorbevo.handlers;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.dorbevo.provisioner.PortalTemplateActivity;

import com.google.android.material.textfield.TextInputEditText;

import util.StringFormatter;

public final class PortalTemplateDialogListener implements DialogInterface.OnClickListener {
    public final PortalTemplateActivity activity;
    /**
     * The field names fit action 0; for other actions these fields carry name, price, speed and
     * profile and must be TextInputEditText instances.
     */
    public final EditText hostInput;
    public final EditText userInput;
    public final EditText passwordInput;
    public final EditText portInput;

    public PortalTemplateDialogListener(PortalTemplateActivity portalTemplateActivity, EditText hostInput, EditText userInput, EditText passwordInput, EditText portInput, int action) {
        this.action = action;
        this.activity = portalTemplateActivity;
        this.hostInput = hostInput;
        this.userInput = userInput;
        this.passwordInput = passwordInput;
        this.portInput = portInput;
    }

    public final int action;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int action = this.action;
        PortalTemplateActivity portalTemplateActivity = this.activity;
        EditText portField = this.portInput;
        EditText passwordField = this.passwordInput;
        EditText userField = this.userInput;
        EditText hostField = this.hostInput;
        switch (action) {
            case 0: {
                int flag = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.getClass();
                // Host and user are trimmed but the password is taken as typed, so spaces in it
                // are kept.
                String host = hostField.getText().toString().trim();
                String user = userField.getText().toString().trim();
                String password = passwordField.getText().toString();
                // Stays 8728 when the port field is empty or not a number, e.g. abc.
                int port = 8728;
                try {
                    port = Integer.parseInt(portField.getText().toString().trim());
                } catch (Exception exception) {
                    // keep the default API port
                }
                // The password may be empty; only host and user are required before connecting.
                if (!host.isEmpty() && !user.isEmpty()) {
                    ProgressView progressView = DialogHelper.showProgress(portalTemplateActivity, "\uD83D\uDD0C", "Verificando MikroTik", StringFormatter.joinParts("Probando conexión y autenticación en ", host, "..."));
                    // The connection attempt leaves the UI thread; ConnectTask receives the
                    // progress view along with the credentials.
                    new Thread(new ConnectTask(portalTemplateActivity, host, user, password, port, progressView)).start();
                } else {
                    Toast.makeText(portalTemplateActivity, "Ingresa IP y Usuario del MikroTik", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default: {
                TextInputEditText nameText = (TextInputEditText) hostField;
                TextInputEditText priceText = (TextInputEditText) userField;
                TextInputEditText speedText = (TextInputEditText) passwordField;
                TextInputEditText profileText = (TextInputEditText) portField;
                int flag = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.getClass();
                String profile = "";
                String name;
                // A null getText is read as an empty string, so a missing field behaves like a
                // blank one.
                if (nameText.getText() != null) {
                    name = StringFormatter.textOf(nameText);
                } else {
                    name = "";
                }
                String price;
                if (priceText.getText() != null) {
                    price = StringFormatter.textOf(priceText);
                } else {
                    price = "";
                }
                String speed;
                if (speedText.getText() != null) {
                    speed = StringFormatter.textOf(speedText);
                } else {
                    speed = "";
                }
                if (profileText.getText() != null) {
                    profile = StringFormatter.textOf(profileText);
                }
                String message;
                if (!name.isEmpty() && !price.isEmpty()) {
                    // Adds a leading $ only once, e.g. 50 becomes $50 while $50 stays as is.
                    if (!price.startsWith("$")) {
                        price = "$".concat(price);
                    }
                    if (profile.isEmpty()) {
                        // Derived profile: lowercase the name, turn each character outside a-z and
                        // 0-9 into a hyphen and collapse runs. For example, Plan 1 Hora gives
                        // aura-plan-1-hora. Accented letters also become hyphens, and leading or
                        // trailing hyphens are kept.
                        profile = "aura-" + name.toLowerCase().replaceAll("[^a-z0-9]", "-").replaceAll("-+", "-");
                    } else if (!profile.startsWith("aura-")) {
                        // A profile typed by the user is only prefixed, not cleaned like the
                        // derived one.
                        profile = "aura-".concat(profile);
                    }
                    VoucherSpec voucherSpec = new VoucherSpec(name, price, speed, profile);
                    // The plan is added locally even when no router IP is known; the router step
                    // below is optional.
                    portalTemplateActivity.planList.add(voucherSpec);
                    portalTemplateActivity.rebuildPlansText();
                    portalTemplateActivity.renderPlanCards();
                    if (portalTemplateActivity.routerManager.hasRouterIp()) {
                        // The rate limit is the text before the first ·, trimmed, e.g. 5M/10M ·
                        // Ilimitado gives 5M/10M. Speed text without a slash falls back to 2M/4M.
                        String rateLimit = speed.contains("/") ? speed.split("·")[0].trim() : "2M/4M";
                        // Runs on its own thread; 22 selects the MultiTaskRunnable action.
                        new Thread(new MultiTaskRunnable(portalTemplateActivity, profile, rateLimit, 22)).start();
                    }
                    message = "Tarifa '" + name + "' agregada e inyectada";
                } else {
                    message = "El nombre y precio son requeridos";
                }
                // Duration 0 is Toast.LENGTH_SHORT; the same toast reports both success and the
                // missing-field error.
                Toast.makeText(portalTemplateActivity, message, 0).show();
                return;
            }
        }
    }
}
