/*
 * Runs on the UI thread after a background lookup, closes its progress dialog and opens the
 * resulting URL in whatever app handles a VIEW intent.
 */
package app.dorbevo.handlers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

/** Dismisses the progress dialog and opens the given URL, or shows an error if there is none. */
public final class OpenUrlTask implements Runnable {
    public final String url;
    public final ProgressDialog dialog;
    public final int action;
    public final MainActivity activity;

    public OpenUrlTask(MainActivity activity, ProgressDialog dialog, String url, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
        this.url = url;
    }

    @Override
    public final void run() {
        String str = this.url;
        Dialog dialog = this.dialog;
        MainActivity activity = this.activity;
        // Action 0 and all other values behave the same except for the error text: 0 reports the
        // billing portal, others (DialogTask passes 1) report the checkout. In both, the dialog is
        // dismissed first, and a null or empty URL ends with a short toast instead of an intent.
        switch (this.action) {
            default:
                dialog.dismiss();
                if (str == null || str.isEmpty()) {
                    Toast.makeText(activity, "No se pudo conectar a Stripe. Intenta de nuevo.", Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
                return;
            case 0:
                dialog.dismiss();
                if (str == null || str.isEmpty()) {
                    Toast.makeText(activity, "No se pudo abrir el portal de facturación.", Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(str)));
                return;
        }
    }
}
