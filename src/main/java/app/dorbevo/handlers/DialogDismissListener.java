/*
 * Click listener whose only effect is to close the dialog it was built with; ConfirmDialogTask
 * uses mode 0 for a confirm button that has no action.
 */
package app.dorbevo.handlers;

import android.app.Dialog;
import android.view.View;

/**
 * Listener simple que cierra un Dialog.
 * En el modo 0 se ignoran los errores al cerrarlo.
 */
public final class DialogDismissListener implements View.OnClickListener {
    public final int mode;
    public final Dialog dialog;

    public DialogDismissListener(final Dialog dialog, final int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.mode) {
            case 0: {
                // Only mode 0 swallows an exception from dismiss. Modes 1 to 3 and any other value
                // let it propagate to whatever dispatched the click.
                try {
                    dialog.dismiss();
                }
                catch (Exception e) {}
                break;
            }
            case 1: {
                dialog.dismiss();
                break;
            }
            case 2: {
                dialog.dismiss();
                break;
            }
            case 3: {
                dialog.dismiss();
                break;
            }
            default: {
                dialog.dismiss();
                break;
            }
        }
    }
}
