/*
 * Runs a background job in one of two modes, and each mode reports back by posting a
 * PrintResultToast to the UI handler. Mode 0 prints a fixed demo voucher on the thermal printer,
 * with saleReference as its first argument. Any other mode settles sale saleReference in the cloud
 * under the current user name.
 */
package app.dorbevo.handlers;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.VoucherPlan;

import com.google.gson.JsonObject;

public final class SaleTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String saleReference;

    public SaleTask(MainActivity activity, String saleReference, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.saleReference = saleReference;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                boolean printed = ThermalPrinter.printVoucher(saleReference, "DORBEVO POS", new VoucherPlan("demo", "1 DÍA TEST", "20.00", "1d", "1GB", "5M/2M", "1d"), "778899");
                activity.uiHandler.post(new PrintResultToast(activity, printed, 1));
                break;
            }
            default: {
                JsonObject response = activity.taskExecutor.settlePos(saleReference, activity.sessionStore.getUserName(), "Cobro registrado desde App");
                // This counts as success only when a response arrived, has a success key and that
                // key is true; a null response reports failure.
                boolean success = response != null && response.has("success") && response.get("success").getAsBoolean();
                activity.uiHandler.post(new PrintResultToast(activity, success, 4));
                break;
            }
        }
    }
}
