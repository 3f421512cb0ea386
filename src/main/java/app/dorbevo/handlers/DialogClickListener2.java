/*
 * Routes a tap on a dialog button or list item to one screen action. The branch is fixed at
 * construction by actionId, and the meaning of payload depends on it: an email field for sign-in,
 * a saved router for the router menu, a plan array for checkout, a router config, a voucher result
 * to print, or the shift dialog to close. The target activity is cast to LoginActivity for action
 * 0 and to MainActivity for every other action, so whoever builds the listener must pair each
 * actionId with the matching activity and payload type. Sign-in, router-config and printing work
 * is started on a new Thread. Dialogs, toasts and preference writes run directly on the thread
 * that delivers the click.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.dorbevo.provisioner.AuraCloudClient$CustomVoucherResult;
import app.dorbevo.provisioner.LoginActivity;
import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.SavedRouter;

import dialog.DispatchRunnable;
import android.app.Dialog;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick: 0 to 4 each have their own case, and any other value falls to
     * the shift-closing default.
     */
    public final int actionId;
    /**
     * Cast in onClick to the type its branch expects, so a mismatched object fails with
     * ClassCastException when the user taps, not when the listener is built.
     */
    public final Object payload;
    public final AppCompatActivity target;

    public DialogClickListener2(AppCompatActivity target, Object payload, int actionId) {
        this.actionId = actionId;
        this.target = target;
        this.payload = payload;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        int flags;
        final AppCompatActivity activityHolder = this.target;
        Object payload = this.payload;
        switch (this.actionId) {
            case 0:
                flags = LoginActivity.MODE_LOGIN;
                LoginActivity loginActivity = (LoginActivity) activityHolder;
                loginActivity.getClass();
                final String email = ((EditText) payload).getText().toString().trim().toLowerCase();
                if (!email.isEmpty() && email.contains("@")) {
                    final ProgressDialog progressDialog = new ProgressDialog(loginActivity);
                    progressDialog.setMessage("Enviando código de seguridad...");
                    // The progress dialog cannot be cancelled by the user. It is passed to
                    // MultiTaskRunnable action 2 together with the normalised email.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    new Thread(new MultiTaskRunnable(loginActivity, email, progressDialog, 2)).start();
                    return;
                }
                Toast.makeText(loginActivity, "Ingresa un correo electrónico válido", 0).show();
                return;
            case 1:
                flags = MainActivity.DEFAULT_FLAGS;
                MainActivity mainActivity = (MainActivity) activityHolder;
                mainActivity.getClass();
                // which is the position of the tapped item in the router menu: 0 connects, 1
                // edits, 2 enables the WireGuard tunnel, 3 removes the router from the app and 4
                // asks to unlink it. Any other position does nothing.
                if (which == 0) {
                    mainActivity.connectSavedRouter((SavedRouter) payload);
                    return;
                }
                if (which == 1) {
                    mainActivity.showEditRouterDialog((SavedRouter) payload);
                    return;
                }
                if (which == 2) {
                    mainActivity.enableWireGuardTunnel(((SavedRouter) payload).host, ((SavedRouter) payload).username, ((SavedRouter) payload).password, ((SavedRouter) payload).portApi, ((SavedRouter) payload).portHttp, ((SavedRouter) payload).serialNumber);
                    return;
                }
                if (which != 3) {
                    if (which == 4) {
                        String host = ((SavedRouter) payload).host;
                        String username = ((SavedRouter) payload).username;
                        String password = ((SavedRouter) payload).password;
                        int portApi = ((SavedRouter) payload).portApi;
                        int portHttp = ((SavedRouter) payload).portHttp;
                        mainActivity.confirmRouterUnlink(portApi, portHttp, host, username, password, ((SavedRouter) payload).serialNumber, ((SavedRouter) payload).name);
                        return;
                    }
                    return;
                }
                // Removal is keyed by host alone. The saved-router list is then redrawn so the
                // entry disappears at once.
                mainActivity.sessionStore.removeRouter(((SavedRouter) payload).host);
                mainActivity.renderSavedRouters();
                Toast.makeText(mainActivity, "Router eliminado de la app.", 0).show();
                return;
            case 2:
                flags = MainActivity.DEFAULT_FLAGS;
                MainActivity mainActivity2 = (MainActivity) activityHolder;
                mainActivity2.getClass();
                // which indexes the plan array directly, so the array must line up item for item
                // with the list the dialog showed.
                final String selectedPlan = ((String[]) payload)[which];
                // A user who needs no login goes straight to Stripe checkout with the stored
                // email, name and router MAC. Only when login is needed is an email prompt built
                // first.
                if (!mainActivity2.sessionStore.needsLogin()) {
                    mainActivity2.startStripeCheckout(mainActivity2.sessionStore.getUserEmail(), mainActivity2.sessionStore.getUserName(), mainActivity2.sessionStore.getRouterMac(), selectedPlan);
                    return;
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity2);
                alertDialogBuilder.setTitle("💳 Activar Suscripción DorbeVo");
                alertDialogBuilder.setMessage("Ingresa tu correo para asociar tu suscripción y gestionar tus pagos en Stripe:");
                final EditText editText = new EditText(mainActivity2);
                editText.setHint("ejemplo@gmail.com");
                editText.setInputType(32);
                editText.setTextColor(-1);
                editText.setHintTextColor(-10193781);
                FrameLayout frameLayout = new FrameLayout(mainActivity2);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
                // The 20 dp side margin is converted to pixels with the screen density, for
                // example 40 px at density 2.0.
                int margin = (int) (20.0f * mainActivity2.getResources().getDisplayMetrics().density);
                layoutParams.leftMargin = margin;
                layoutParams.rightMargin = margin;
                editText.setLayoutParams(layoutParams);
                frameLayout.addView(editText);
                alertDialogBuilder.setView(frameLayout);
                // The chosen plan travels with the email field to InputDialogListener action 0 on
                // the positive button. Cancel has no listener and only closes the prompt.
                alertDialogBuilder.setPositiveButton("Continuar al Pago", new InputDialogListener(mainActivity2, editText, selectedPlan, 0));
                alertDialogBuilder.setNegativeButton("Cancelar", (DialogInterface.OnClickListener) null);
                alertDialogBuilder.show();
                return;
            case 3:
                flags = MainActivity.DEFAULT_FLAGS;
                MainActivity mainActivity3 = (MainActivity) activityHolder;
                mainActivity3.getClass();
                RouterConfig routerConfig = (RouterConfig) payload;
                // The router config is handed to DispatchRunnable action 9 on a new thread, so
                // that work stays off the thread that delivered the click.
                new Thread(new DispatchRunnable(mainActivity3, 9, routerConfig)).start();
                return;
            case 4:
                MainActivity mainActivity4 = (MainActivity) activityHolder;
                final AuraCloudClient$CustomVoucherResult voucherResult = (AuraCloudClient$CustomVoucherResult) payload;
                final String printerMac = mainActivity4.sessionStore.getPrinterMac();
                // A null or empty stored printer MAC means no printer has been chosen. The user is
                // told and sent to screen 6 instead of printing.
                if (printerMac == null || printerMac.isEmpty()) {
                    Toast.makeText(mainActivity4, "Selecciona primero tu impresora Bluetooth en el menú lateral (🖨️ Impresora).", 1).show();
                    mainActivity4.showScreen(6);
                    return;
                } else {
                    // Printing runs on a new thread through MultiTaskRunnable action 20, with the
                    // voucher result and the printer MAC.
                    new Thread(new MultiTaskRunnable(mainActivity4, voucherResult, printerMac, 20)).start();
                    return;
                }
            default:
                MainActivity mainActivity5 = (MainActivity) activityHolder;
                // In the default branch payload must be the AlertDialog being answered. It is
                // dismissed before the new shift is recorded.
                Dialog shiftDialog = (AlertDialog) payload;
                flags = MainActivity.DEFAULT_FLAGS;
                mainActivity5.getClass();
                shiftDialog.dismiss();
                RouterSessionStore routerSessionStore = mainActivity5.sessionStore;
                routerSessionStore.getClass();
                long now = System.currentTimeMillis();
                // The new shift start time and a placeholder cashier name go into one editor.
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                SharedPreferences.Editor editor = ((SharedPreferences) routerSessionStore.prefs).edit();
                editor.putLong("pos_shift_start_ms", now);
                editor.putString("pos_cashier_name", "Siguiente Cajero");
                editor.apply();
                // The cashier label may be absent, so it is only updated when non-null.
                // showCashierNameDialog is opened last, after both the preferences and the label
                // hold the placeholder.
                TextView textView = mainActivity5.cashierNameText;
                if (textView != null) {
                    textView.setText("👤 Cajero: Siguiente Cajero ✏️");
                }
                Toast.makeText(mainActivity5, "✓ Turno cerrado exitosamente.", 1).show();
                mainActivity5.showCashierNameDialog();
                return;
        }
    }
}
