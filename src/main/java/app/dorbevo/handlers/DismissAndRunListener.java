/*
 * Click listener that closes a dialog and then runs an optional callback. The mode value changes
 * nothing, because both branches take the same steps.
 */
package app.dorbevo.handlers;

import android.app.Dialog;
import android.view.View;

/**
 * Listener que cierra un diálogo de confirmación y ejecuta la acción asociada, si existe.
 * Ambos modos hacen lo mismo.
 */
public final class DismissAndRunListener implements View.OnClickListener {
    public final int mode;
    public final Dialog dialog;
    public final Runnable callback;

    public DismissAndRunListener(final Dialog dialog, final Runnable callback, final int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.mode) {
            default: {
                try {
                    // Errors from dismiss are swallowed, so the callback still runs even when
                    // closing the dialog failed.
                    this.dialog.dismiss();
                }
                catch (Exception ex) {}
                // With a null callback the click only closes the dialog. Otherwise the callback
                // runs on the thread that delivered the click, after dismiss.
                if (this.callback != null) {
                    this.callback.run();
                    break;
                }
                break;
            }
            case 0: {
                try {
                    this.dialog.dismiss();
                }
                catch (Exception ex2) {}
                if (this.callback != null) {
                    this.callback.run();
                    break;
                }
                break;
            }
        }
    }
}
