/*
 * Runs when a store pause or reactivation is confirmed. It shows a progress dialog whose text
 * matches the action, then starts BalanceTask on a new thread. The store id, the dialog, the flag
 * and onDone all go to that task; none of them is used here afterwards.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import app.dorbevo.provisioner.MainActivity;

public final class StorePauseConfirmListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final boolean paused;
    public final String storeId;
    public final Runnable onDone;

    public StorePauseConfirmListener(MainActivity activity, boolean paused, String storeId, Runnable onDone) {
        this.activity = activity;
        this.paused = paused;
        this.storeId = storeId;
        this.onDone = onDone;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity act = this.activity;
        boolean p = this.paused;
        ProgressDialog pd = new ProgressDialog(act);
        pd.setMessage(p ? "Pausando tienda..." : "Reactivando tienda...");
        pd.show();
        new Thread(new BalanceTask(act, storeId, pd, p, onDone)).start();
    }
}
