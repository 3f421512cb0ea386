package app.dorbevo.handlers;

import android.content.DialogInterface;

import app.dorbevo.provisioner.LoginActivity;
import app.dorbevo.provisioner.PortalTemplateActivity;

import java.util.List;

/**
 * Dialog click listener — routes clicks based on the mode field.
 */
public final class ListClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    /**
     * Mode 0 expects a LoginActivity as target. Any other mode expects a List of Runnables matched
     * to the dialog items by index.
     */
    public ListClickListener(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * Dispatches click based on mode field:
     * mode 0: LoginActivity.openMainActivity()
     * other modes: runs the Runnable at selectedIndex in the target list
     */
    @Override
    public final void onClick(DialogInterface dialog, int selectedIndex) {
        int mode = this.mode;
        Object target = this.target;
        switch (mode) {
            case 0:
                LoginActivity loginActivity = (LoginActivity) target;
                int i = LoginActivity.MODE_LOGIN;
                loginActivity.openMainActivity();
                return;
            default:
                List actions = (List) target;
                int OFFSET_COUNT = PortalTemplateActivity.FLAG_NONE;
                // Out-of-range indices are ignored. This includes the negative DialogInterface
                // button codes such as BUTTON_POSITIVE.
                if (selectedIndex >= 0 && selectedIndex < actions.size()) {
                    ((Runnable) actions.get(selectedIndex)).run();
                    return;
                }
        }
    }
}
