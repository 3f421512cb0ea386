/*
 * A UI-thread step that closes the sync progress dialog and reports, in a long toast, how many
 * profiles were written.
 */
package tasks;

import android.app.ProgressDialog;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

/**
 * Posted to the UI thread after the plan profiles were written to the router (ProvisionTask mode
 * 0). count is the number of profiles the router accepted; it is shown even when it is 0.
 */
public final class CountUpdateTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final ProgressDialog progressDialog;
    public final int count;

    public CountUpdateTask(MainActivity activity, ProgressDialog progressDialog, int count, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.count = count;
    }

    @Override
    public final void run() {
        // The dialog is dismissed before the toast appears; both calls touch views, so this must
        // run on the UI thread it is posted to. A count of 3 shows "✓ 3 perfiles sincronizados en
        // MikroTik".
        this.progressDialog.dismiss();
        Toast.makeText(this.activity, "✓ " + this.count + " perfiles sincronizados en MikroTik", Toast.LENGTH_LONG).show();
    }
}
