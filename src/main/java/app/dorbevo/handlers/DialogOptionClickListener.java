/*
 * One click handler serves the options of the main menu and setup-guide dialogs, with action
 * picking the option. Every branch closes the dialog it was given. It then opens a screen or
 * dialog on MainActivity, starts background work behind a non-cancelable ProgressDialog, or edits
 * the guide flags in the shared preferences. The two background branches only start threads and
 * pass that ProgressDialog to ProvisionTask or PortalUrlTask.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

import androidx.appcompat.app.AlertDialog;

public final class DialogOptionClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    /**
     * Values 0 to 9 pick fixed options; any other value dismisses the guide.
     */
    public final int action;

    public DialogOptionClickListener(MainActivity activity, AlertDialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                int i = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                // Without a saved router IP the dialog only closes, with no progress and no
                // message.
                if (activity.sessionStore.hasRouterIp()) {
                    String host = activity.sessionStore.getRouterIp();
                    String user = activity.sessionStore.getRouterUser();
                    String password = activity.sessionStore.getRouterPass();
                    int apiPort = activity.sessionStore.getRouterApiPort();
                    int httpPort = activity.sessionStore.getRouterHttpPort();
                    // Non-cancelable, so the user cannot leave it while the router work runs; the
                    // task receives it.
                    ProgressDialog progress = new ProgressDialog(activity);
                    progress.setTitle("\ud83d\udef0\ufe0f Optimización Starlink Hotspot");
                    progress.setMessage("Configurando timeouts de resiliencia y Walled Garden en MikroTik...");
                    progress.setCancelable(false);
                    progress.show();
                    // Credentials and both ports are read from sessionStore at click time and
                    // passed to ProvisionTask mode 1.
                    new Thread(new ProvisionTask(activity, host, user, password, apiPort, httpPort, progress, 1)).start();
                }
                return;
            case 1:
                int i2 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                Toast.makeText(activity, "Midiendo calidad de enlace con el satélite...", Toast.LENGTH_SHORT).show();
                ProgressDialog latencyProgress = new ProgressDialog(activity);
                latencyProgress.setTitle("\ud83d\udef0\ufe0f Telemetría Satelital");
                latencyProgress.setMessage("Midiendo latencia en vivo con el satélite...");
                latencyProgress.setCancelable(false);
                latencyProgress.show();
                // Unlike action 0, this branch does not check for a saved router first.
                new Thread(new PortalUrlTask(activity, latencyProgress, 1)).start();
                return;
            case 2:
                int i3 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                ((SharedPreferences) activity.sessionStore.prefs).edit().remove("guide_completed").remove("guide_dismissed").apply();
                activity.showSetupGuide();
                return;
            case 3:
                int i4 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                activity.showDiagnosticsLog();
                return;
            case 4:
                int i5 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                activity.showInfoDialog();
                return;
            case 5:
                int i6 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                activity.showScreen(1);
                return;
            case 6:
                int i7 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                activity.showScreen(5);
                return;
            case 7:
                int i8 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                activity.openPortalDesigner();
                return;
            case 8:
                int i9 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                activity.showScreen(2);
                return;
            case 9:
                ((SharedPreferences) activity.sessionStore.prefs).edit().putBoolean("guide_completed", true).apply();
                activity.updateGuideCard();
                dialog.dismiss();
                return;
            default:
                ((SharedPreferences) activity.sessionStore.prefs).edit().putBoolean("guide_dismissed", true).apply();
                activity.updateGuideCard();
                dialog.dismiss();
                Toast.makeText(activity, "Guía omitida. Puedes relanzarla desde el Menú Lateral > Ayuda.", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
