/*
 * Dialog button handler that starts a new thread running SaleTask with the stored activity, the
 * settlement id and mode 1, so the click returns at once. Each click starts its own thread; the
 * dialog and button index passed to onClick are not consulted.
 */
package app.dorbevo.handlers;

import android.content.DialogInterface;

import app.dorbevo.provisioner.MainActivity;

/**
 * "Confirmar Cobro" of the settle-debt dialog. It records the settlement of the store off the UI
 * thread (SaleTask settle mode), which reports the result with PrintResultToast kind 4.
 */
public final class SettlementConfirmListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String settlementId;

    public SettlementConfirmListener(MainActivity activity, String settlementId, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.settlementId = settlementId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        new Thread(new SaleTask(this.activity, this.settlementId, 1)).start();
    }
}
