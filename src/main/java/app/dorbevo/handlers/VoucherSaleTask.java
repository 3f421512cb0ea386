/*
 * Generates vouchers for a plan in the cloud and then, in POS mode, records each resulting PIN as
 * a sale. The generation result is posted to the UI through VoucherResultTask before any sale is
 * recorded, so the screen does not wait for the per-PIN calls. Each sale carries the plan price in
 * cents and the device token stored in preferences.
 */
package app.dorbevo.handlers;

import android.content.SharedPreferences;

import app.dorbevo.provisioner.AuraCloudClient$PosSaleResult;
import app.dorbevo.provisioner.AuraCloudClient$VoucherGenerationResult;
import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.VoucherPlan;

public final class VoucherSaleTask implements Runnable {
    public final MainActivity activity;
    public final String customerName;
    public final VoucherPlan plan;
    public final int quantity;
    public final String pinPrefix;
    public final String cashierName;
    public final String posSerial;
    public final boolean printEnabled;

    public VoucherSaleTask(MainActivity activity, String customerName, VoucherPlan plan, int quantity, String pinPrefix, String cashierName, String posSerial, boolean printEnabled) {
        this.activity = activity;
        this.customerName = customerName;
        this.plan = plan;
        this.quantity = quantity;
        this.pinPrefix = pinPrefix;
        this.cashierName = cashierName;
        this.posSerial = posSerial;
        this.printEnabled = printEnabled;
    }

    @Override
    public final void run() {
        AuraCloudClient$VoucherGenerationResult result = activity.taskExecutor.generateVouchers(customerName, plan, quantity, pinPrefix, cashierName, posSerial, printEnabled);
        activity.uiHandler.post(new VoucherResultTask(activity, result, printEnabled, customerName, plan, 0));
        if (result.success && activity.sessionStore.isPosMode() && result.pins != null) {
            // The price is computed once and reused for every PIN in the batch.
            int planPriceCents = plan.getPriceCents();
            // When no token is stored, an empty string is sent.
            String deviceToken = ((SharedPreferences) activity.sessionStore.prefs).getString("pos_device_token", "");
            for (String pin : result.pins) {
                try {
                    // A failure on one PIN is logged and the loop moves on to the next.
                    AuraCloudClient$PosSaleResult saleResult = activity.taskExecutor.recordPosSale(activity.sessionStore.getPosId(), pin, plan.name, customerName, posSerial, deviceToken, planPriceCents, "");
                    // Each successful sale overwrites the stored prepaid balance and unsettled
                    // debt, so preferences end with the figures from the last successful sale.
                    if (saleResult.success) {
                        ((SharedPreferences) activity.sessionStore.prefs).edit().putLong("pos_prepaid_balance_cents", saleResult.prepaidBalanceCents).putLong("pos_unsettled_debt_cents", saleResult.unsettledDebtCents).apply();
                    }
                    if (!saleResult.success) AppLog.logError("VoucherSaleTask", "Venta no registrada del PIN " + pin + ": " + saleResult.message);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
