/*
 * Makes one small update to a ProgressView, chosen by mode: 0 closes its dialog, 1 scrolls its log
 * to the bottom, and any other value sets the bar to 70 of 100 with the WireGuard cleanup message.
 */
package app.dorbevo.handlers;

import android.app.Dialog;
import android.view.View;

public final class ProgressStepTask implements Runnable {
    public final int mode;
    public final ProgressView progressDialog;

    public ProgressStepTask(final ProgressView progressDialog, final int mode) {
        this.mode = mode;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                this.progressDialog.updateProgress(70, 100, "2/2 Limpiando configuración WireGuard en MikroTik...");
                break;
            }
            case 1: {
                // 130 = View.FOCUS_DOWN
                this.progressDialog.scrollView.fullScroll(View.FOCUS_DOWN);
                break;
            }
            case 0: {
                final Dialog targetDialog = progressDialog.dialog;
                // Dismiss happens only when the dialog exists and is still showing, and any error
                // it raises is ignored.
                if (targetDialog != null && targetDialog.isShowing()) {
                    try {
                        targetDialog.dismiss();
                    }
                    catch (Exception e) {}
                }
                break;
            }
        }
    }
}
