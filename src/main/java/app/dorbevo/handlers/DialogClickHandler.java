/*
 * Handles clicks in several dialogs. The kind picks the branch, and three untyped slots carry that
 * branch's inputs, which are cast back on click. Kind 0 checks a reset code and a new password,
 * then starts an AuthWorker thread behind a progress dialog. Kind 1 maps a router menu index to a
 * MainActivity action. Kind 2 starts a LoginPostResultTask thread. Any other kind parses a top-up
 * amount and starts a ConnectTask. The constructors decide what each slot holds, so a slot that
 * does not match its kind makes the cast in onClick throw ClassCastException.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.dorbevo.provisioner.LoginActivity;
import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.SavedRouter;
import androidx.appcompat.app.AppCompatActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final AppCompatActivity owner;
    /**
     * The meaning of first, second and third depends on kind, and each branch of onClick casts
     * them to the types it expects.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Always kind 1. The parameters arrive as second, first, third. The host goes in second, first
     * is used as the router identity, and third is used as the serial number in the diagnostic
     * branch.
     */
    public DialogClickHandler(MainActivity owner, String second, String first, String third) {
        this.kind = 1;
        this.owner = owner;
        this.second = second;
        this.first = first;
        this.third = third;
    }

    /**
     * Always kind 3, which is handled by the default branch: first is the amount field, second the
     * target MAC, and third the callback passed on to ConnectTask.
     */
    public DialogClickHandler(MainActivity owner, EditText first, String second, Runnable third) {
        this.kind = 3;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Generic constructor for kinds 0 and 2. Note the parameter order first, third, second.
     */
    public DialogClickHandler(AppCompatActivity owner, Object first, Object third, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.third = third;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0: {
                EditText codeInput = (EditText) this.first;
                EditText passInput = (EditText) this.third;
                String currentEmail = (String) this.second;
                LoginActivity activity = (LoginActivity) this.owner;
                
                String code = codeInput.getText().toString().trim();
                String newPass = passInput.getText().toString().trim();
                
                // The checks run in order. A code of any length other than 6 is rejected first,
                // then a password shorter than 4 characters. For example, code "12345" shows the
                // code toast whatever the password is.
                if (code.length() != 6) {
                    Toast.makeText(activity, "El código debe tener 6 dígitos", Toast.LENGTH_SHORT).show();
                } else if (newPass.length() >= 4) {
                    ProgressDialog pd2 = new ProgressDialog(activity);
                    pd2.setMessage("Restableciendo contraseña...");
                    // The dialog cannot be cancelled, and it is handed to the AuthWorker along
                    // with the email, code and password, in worker mode 1.
                    pd2.setCancelable(false);
                    pd2.show();
                    new Thread(new AuthWorker(activity, currentEmail, code, newPass, pd2, 1)).start();
                } else {
                    Toast.makeText(activity, "La contraseña debe tener al menos 4 caracteres", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 1: {
                String hostExtra = (String) this.second;
                String userExtra = (String) this.first;
                String passExtra = (String) this.third;
                MainActivity activity = (MainActivity) this.owner;
                
                // Here which is the index of the chosen menu item, from 0 to 7. Any other index
                // does nothing.
                if (which == 0) {
                    activity.showScreen(2);
                } else if (which == 1) {
                    // Only the local router configuration is cleared. The toast says the router
                    // stays saved in the account.
                    activity.sessionStore.clearRouterConfig();
                    activity.updateRouterHeader();
                    Toast.makeText(activity, "Router desconectado. Sigue guardado en tu cuenta.", Toast.LENGTH_LONG).show();
                    activity.showScreen(1);
                } else if (which == 2) {
                    SavedRouter selected = null;
                    // The saved router is matched by host, ignoring case, and the first match
                    // wins.
                    for (SavedRouter router : activity.sessionStore.loadRouters()) {
                        if (router.host.equalsIgnoreCase(hostExtra)) { selected = router; break; }
                    }
                    if (selected == null) {
                        // With no saved match, a router is built from this dialog's host, identity
                        // and serial plus the session's credentials and ports. Its model falls
                        // back to "RouterOS".
                        selected = new SavedRouter(hostExtra, userExtra, hostExtra, activity.sessionStore.getRouterUser(), activity.sessionStore.getRouterPass(), activity.sessionStore.getRouterApiPort(), activity.sessionStore.getRouterHttpPort(), userExtra, passExtra, ((SharedPreferences) activity.sessionStore.prefs).getString("router_model", "RouterOS"));
                    }
                    activity.showEditRouterDialog(selected);
                } else if (which == 3) {
                    activity.enableWireGuardTunnel(hostExtra, activity.sessionStore.getRouterUser(), activity.sessionStore.getRouterPass(), activity.sessionStore.getRouterApiPort(), activity.sessionStore.getRouterHttpPort(), passExtra);
                } else if (which == 4) {
                    activity.toggleAntiTethering();
                } else if (which == 5) {
                    activity.confirmRouterUnlink(activity.sessionStore.getRouterApiPort(), activity.sessionStore.getRouterHttpPort(), hostExtra, activity.sessionStore.getRouterUser(), activity.sessionStore.getRouterPass(), passExtra, userExtra);
                } else if (which == 6) {
                    // The diagnostic target carries the host, identity, serial and stored model,
                    // while the credentials and ports are passed separately.
                    RouterHolder diagTarget = new RouterHolder();
                    diagTarget.ip = hostExtra;
                    diagTarget.identity = userExtra;
                    diagTarget.model = ((SharedPreferences) activity.sessionStore.prefs).getString("router_model", "RouterOS");
                    diagTarget.serialNumber = passExtra;
                    activity.runSecurityAudit(diagTarget, activity.sessionStore.getRouterUser(), activity.sessionStore.getRouterPass(), activity.sessionStore.getRouterApiPort(), activity.sessionStore.getRouterHttpPort());
                } else if (which == 7) {
                    // The session is logged out before LoginActivity starts, and finish() removes
                    // this screen from the back stack.
                    activity.sessionStore.logout();
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                }
                return;
            }
            case 2: {
                MikroTikClient client = (MikroTikClient) this.first;
                ActiveSession targetUser = (ActiveSession) this.third;
                View v = (View) this.second;
                MainActivity activity = (MainActivity) this.owner;
                // The network work runs on a new thread in LoginPostResultTask mode 7, so the
                // click returns at once.
                new Thread(new LoginPostResultTask(activity, client, targetUser, v, 7)).start();
                return;
            }
            default: {
                EditText amountInput = (EditText) this.first;
                String targetMac = (String) this.second;
                Runnable onSuccess = (Runnable) this.third;
                MainActivity activity = (MainActivity) this.owner;
                
                String amtStr = amountInput.getText().toString().trim();
                // An empty amount does nothing, and the dialog just closes.
                if (!amtStr.isEmpty()) {
                    // Whole pesos become cents, e.g. "500" gives 50000.
                    // An amount whose cents do not fit an int is refused.
                    int amountCents;
                    try {
                        amountCents = Math.multiplyExact(Integer.parseInt(amtStr), 100);
                    } catch (NumberFormatException | ArithmeticException e) {
                        Toast.makeText(activity, "Ingresa un monto v\u00e1lido.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ProgressDialog pd = new ProgressDialog(activity);
                    pd.setMessage("Aplicando recarga...");
                    pd.show();
                    // ConnectTask receives both the cent amount and the original text, along with
                    // the progress dialog and the callback.
                    new Thread(new ConnectTask(activity, targetMac, amountCents, pd, amtStr, onSuccess)).start();
                }
                return;
            }
        }
    }
}
