/*
 * Runs the dialog button actions for the main screen: each listener is built with an integer
 * action code, and onClick picks a branch by that code and calls into MainActivity. Codes 0, 4, 5
 * and 6 all show screen 3 and open the plan chooser, 1 opens the setup guide, 2 stores the guide
 * dismissal, 3 resets the POS session back to administrator mode, 7 shows screen 2, and any other
 * code only shows screen 3.
 */
package app.dorbevo.handlers;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public DialogActionListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity;
        int i = MainActivity.DEFAULT_SCREEN;
        switch (this.action) {
            case 0:
                this.activity.showScreen(3);
                this.activity.showPlanChooser();
                break;
            case 1:
                this.activity.showSetupGuide();
                break;
            case 2:
                // The flag is written before updateGuideCard is called; SharedPreferences apply()
                // updates the in-memory values at once, so the card refresh reads the new value.
                SharedPreferences.Editor editorEdit = ((SharedPreferences) this.activity.sessionStore.prefs).edit();
                editorEdit.putBoolean("guide_dismissed", true);
                editorEdit.apply();
                this.activity.updateGuideCard();
                break;
            case 3:
                this.activity.sessionStore.clearPosSession();
                // Removing pending refreshTask callbacks after the session is cleared stops a
                // queued refresh from running against the cleared session.
                this.activity.mainHandler.removeCallbacks(this.activity.refreshTask);
                this.activity.dismissPinDialog();
                this.activity.applyModeUi();
                this.activity.updateRouterHeader();
                this.activity.showScreen(0);
                Toast.makeText(this.activity, "✓ Modo Administrador restablecido.", 0).show();
                break;
            case 4:
                this.activity.showScreen(3);
                this.activity.showPlanChooser();
                break;
            case 5:
                this.activity.showScreen(3);
                this.activity.showPlanChooser();
                break;
            case 6:
                this.activity.showScreen(3);
                this.activity.showPlanChooser();
                break;
            case 7:
                this.activity.showScreen(2);
                break;
            default:
                activity = this.activity;
                activity.showScreen(3);
                break;
        }
    }
}
