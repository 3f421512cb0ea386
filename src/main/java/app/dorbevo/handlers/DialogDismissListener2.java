/*
 * Dismisses an AlertDialog when a view is clicked, for use as a button's click listener. The
 * action code chosen at construction picks a switch branch, and every branch, including the
 * default for codes outside 0 to 10, ends by dismissing the same dialog, so the code does not
 * change what a click does.
 */
package app.dorbevo.handlers;

import android.view.View;

import app.dorbevo.provisioner.MainActivity;

import androidx.appcompat.app.AlertDialog;

public final class DialogDismissListener2 implements View.OnClickListener {
    /**
     * Branch selector for onClick; codes 0 to 10 have their own case and any other value falls to
     * the default, with the same dismiss result.
     */
    public final int action;
    /**
     * Dialog closed on each click; it must be non-null, otherwise onClick throws a
     * NullPointerException.
     */
    public final AlertDialog dialog;

    public DialogDismissListener2(AlertDialog dialog, int action) {
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                int i = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                break;
            case 1:
                int i2 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                break;
            case 2:
                int i3 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                break;
            case 3:
                int i4 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                break;
            case 4:
                int i5 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                break;
            case 5:
                int i6 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                break;
            case 6:
                int i7 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                break;
            case 7:
                int i8 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                break;
            case 8:
                int i9 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                break;
            case 9:
                int i10 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                break;
            case 10:
                int i11 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                break;
            default:
                int i12 = MainActivity.DEFAULT_SCREEN;
                dialog.dismiss();
                break;
        }
    }
}
