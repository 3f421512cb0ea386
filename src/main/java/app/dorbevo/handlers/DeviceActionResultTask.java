/*
 * Runs on the UI thread after a store change was attempted in the cloud, closing the progress
 * dialog and showing a toast chosen by action.
 */
package app.dorbevo.handlers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

/**
 * Finishes a store action on the UI side: 0 after a device-binding reset, 1 after disabling, 3
 * after any of them failed, any other value after a permanent delete.
 */
public final class DeviceActionResultTask implements Runnable {
    /**
     * Picks the branch; only 3 counts as failure, so any code not listed falls into the
     * permanent-delete message.
     */
    public final int action;
    public final MainActivity activity;
    public final ProgressDialog dialog;
    /**
     * Optional follow-up callback; may be null, in which case it is skipped.
     */
    public final Runnable onDone;

    public DeviceActionResultTask(MainActivity activity, ProgressDialog dialog, Runnable onDone, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        int action = this.action;
        Runnable onDone = this.onDone;
        Dialog dialog = this.dialog;
        MainActivity activity = this.activity;
        // Every branch dismisses the dialog before the toast; the three success branches then run
        // onDone, the failure branch does not.
        switch (action) {
            case 0:
                int resetScreen = MainActivity.DEFAULT_SCREEN;
                activity.getClass();
                dialog.dismiss();
                Toast.makeText(activity, "✓ Vinculación restablecida. La tienda puede registrar un nuevo celular.", Toast.LENGTH_LONG).show();
                if (onDone != null) {
                    onDone.run();
                }
                break;
            case 1:
                int disableScreen = MainActivity.DEFAULT_SCREEN;
                activity.getClass();
                dialog.dismiss();
                Toast.makeText(activity, "✓ Tienda inhabilitada. Su contabilidad quedó protegida.", Toast.LENGTH_LONG).show();
                if (onDone != null) {
                    onDone.run();
                }
                break;
            // Failure skips onDone and shows a short toast, unlike the long toasts for reset and
            // disable.
            case 3:
                dialog.dismiss();
                Toast.makeText(activity, "Error al actualizar la tienda en la nube.", Toast.LENGTH_SHORT).show();
                break;
            default:
                int deleteScreen = MainActivity.DEFAULT_SCREEN;
                activity.getClass();
                dialog.dismiss();
                Toast.makeText(activity, "Tienda eliminada permanentemente.", Toast.LENGTH_SHORT).show();
                if (onDone != null) {
                    onDone.run();
                }
                break;
        }
    }
}
