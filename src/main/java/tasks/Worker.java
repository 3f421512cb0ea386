/*
 * Runs the top-up call off the UI thread and passes only its success flag back through the
 * activity's uiHandler.
 */
package tasks;

import app.dorbevo.handlers.PrintResultToast;
import app.dorbevo.provisioner.MainActivity;

/**
 * Worker-thread top-up of a store's prepaid balance (InputDialogListener, non-zero mode). The
 * result goes back to the UI thread as PrintResultToast 5, which reloads the cash report.
 */
public final class Worker implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String storeId;
    public final int cents;

    public Worker(MainActivity activity, String storeId, int cents, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.storeId = storeId;
        this.cents = cents;
    }

    @Override
    public final void run() {
        // topUpPos blocks until it has an answer, which is why this runs on its own thread; the
        // result is posted because the toast and the report reload must run on the main thread.
        boolean success = this.activity.taskExecutor.topUpPos(this.cents, this.storeId);
        this.activity.uiHandler.post(new PrintResultToast(this.activity, success, 5));
    }
}
