/*
 * Drives the update prompt in two steps. Kind 0 posts a confirmation dialog describing the
 * available version. That dialog's confirm action is a second instance with kind 1, which starts
 * the download and install through the activity. Any kind other than 0 takes the install path.
 */
package app.dorbevo.handlers;

import app.dorbevo.provisioner.AuraCloudClient$AppUpdateInfo;
import app.dorbevo.provisioner.MainActivity;
import util.StringFormatter;

public final class UpdatePromptRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final AuraCloudClient$AppUpdateInfo update;

    public UpdatePromptRunnable(MainActivity activity, AuraCloudClient$AppUpdateInfo update, int i) {
        this.kind = i;
        this.activity = activity;
        this.update = update;
    }

    @Override
    public final void run() {
        int i = this.kind;
        AuraCloudClient$AppUpdateInfo info = this.update;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = MainActivity.DEFAULT_SCREEN;
                // No dialog is posted for a finishing or destroyed activity, so the prompt is
                // dropped rather than retried.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    String headline = "NUEVA VERSIÓN v" + info.latestVersionName;
                    StringBuilder bodyBuilder = new StringBuilder();
                    String cl = info.changelog;
                    // When present, the changelog is followed by a blank line and then the fixed
                    // instruction; a null or empty changelog leaves only the instruction.
                    String body = StringFormatter.appendAndBuild(bodyBuilder,
                            cl != null && !cl.isEmpty() ? StringFormatter.appendAndBuild(new StringBuilder(), info.changelog, "\n\n") : "",
                            "Presiona 'Actualizar' para instalar la versión más reciente con todas las mejoras.");
                    // A forced update passes no cancel text, so no "Más tarde" option is supplied
                    // to the dialog.
                    String cancelBtn = info.forceUpdate ? null : "Más tarde";
                    DialogHelper.postDialog(mainActivity, new UpdatePromptRunnable(mainActivity, info, 1), null, "🚀", "Actualización Disponible", headline, body, "⚡ Actualizar Ahora", cancelBtn);
                    return;
                }
                return;
            default:
                int i3 = MainActivity.DEFAULT_SCREEN;
                mainActivity.getClass();
                mainActivity.startAppUpdate(info.apkUrl, info.latestVersionName);
                return;
        }
    }
}
