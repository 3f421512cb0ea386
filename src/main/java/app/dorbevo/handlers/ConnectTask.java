/*
 * Runs one of two background connection jobs and hands its result back to the UI thread. Mode 0
 * comes from the MainActivity constructor: it calls the activity's taskExecutor.topUpPos, then
 * posts a BalanceTask with the outcome to uiHandler. Mode 1 comes from the PortalTemplateActivity
 * constructor: it builds a MikroTikClient, tries a login and passes the result to a
 * RouterConnectTask through runOnUiThread. The shared Object fields hold different types in each
 * mode, and run() casts them back.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.PortalTemplateActivity;
import androidx.appcompat.app.AppCompatActivity;

/** Tareas en segundo plano de MainActivity y PortalTemplateActivity. */
public final class ConnectTask implements Runnable {
    /**
     * Set only by the constructor that was used, 0 or 1, so the casts in run() always match the
     * stored objects.
     */
    public final int mode;
    public final AppCompatActivity context;
    public final String host;
    public final int port;
    /**
     * A ProgressDialog in mode 0, and in mode 1 a String that is passed on as the client's third
     * argument.
     */
    public final Object dialog;
    public final String password;
    /**
     * A Runnable success callback in mode 0 and a ProgressView in mode 1.
     */
    public final Object callback;

    public ConnectTask(MainActivity context, String host, int port, ProgressDialog dialog, String password, Runnable callback) {
        this.mode = 0;
        this.context = context;
        this.host = host;
        this.port = port;
        this.dialog = dialog;
        this.password = password;
        this.callback = callback;
    }

    public ConnectTask(PortalTemplateActivity context, String host, String password, String dialog, int port, ProgressView callback) {
        this.mode = 1;
        this.context = context;
        this.host = host;
        this.password = password;
        this.dialog = dialog;
        this.port = port;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Both branches block on network work on whatever thread calls run(), and touch the UI
        // only through a posted task.
        switch (this.mode) {
            case 0:
                MainActivity activity = (MainActivity) this.context;
                ProgressDialog progress = (ProgressDialog) this.dialog;
                Runnable onSuccess = (Runnable) this.callback;
                String finalHost = this.host;
                int finalPort = this.port;
                // The port comes before the host in this call; the boolean result goes to
                // BalanceTask together with the password and callback.
                boolean success = activity.taskExecutor.topUpPos(finalPort, finalHost);
                activity.uiHandler.post(new BalanceTask(activity, progress, success, this.password, onSuccess));
                break;
            default:
                PortalTemplateActivity portalActivity = (PortalTemplateActivity) this.context;
                String portalHost = (String) this.dialog;
                ProgressView portalPw = (ProgressView) this.callback;
                int portalPort = this.port;
                // Arguments are positional: password fills the slot RouterQueryTask uses for the user,
                // and the String in dialog fills the password slot.
                MikroTikClient client = new MikroTikClient(this.host, this.password, portalHost, portalPort, 80);
                // The login result is not checked here. It goes to RouterConnectTask along with
                // the connection details and the same client, so that task can reuse the client.
                SignInOptionsBuilder creds = client.testLogin();
                portalActivity.runOnUiThread(new RouterConnectTask(portalActivity, portalPw, creds, this.host, this.password, portalHost, portalPort, client));
        }

    }
}
