/*
 * Builds a cash settlement summary for a shop and asks for confirmation before settling. On click,
 * it converts the stored cent total to pesos, withholds the commission percentage, and formats the
 * total, commission and net amount into one message. The confirm action carries a
 * PaymentSettlementTask that holds both the peso amounts and the original cents, together with the
 * onSettled callback.
 */
package app.dorbevo.handlers;

import android.view.View;

import app.dorbevo.provisioner.MainActivity;

import dialog.DispatchRunnable;

import java.util.Locale;

import util.StringFormatter;

public final class CollectionSummaryClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String collectorName;
    public final String shopName;
    /**
     * Sale total in cents; it is divided by 100.0 only for display, so no cents are rounded off
     * before formatting.
     */
    public final long totalCents;
    public final double commissionPercent;
    public final Runnable onSettled;

    public CollectionSummaryClickListener(MainActivity activity, String collectorName, String shopName, long totalCents, double commissionPercent, DispatchRunnable onSettled) {
        this.activity = activity;
        this.collectorName = collectorName;
        this.shopName = shopName;
        this.totalCents = totalCents;
        this.commissionPercent = commissionPercent;
        this.onSettled = onSettled;
    }

    @Override
    public final void onClick(View v) {
        // Example: totalCents 125000 and commissionPercent 10 give total 1250.00, commAmount
        // 125.00 and netAmount 1125.00.
        double total = totalCents / 100.0;
        double commAmount = total * (commissionPercent / 100.0);
        double netAmount = total - commAmount;

        StringBuilder summary = new StringBuilder("📊 RESUMEN DE COBRANZA:\n\n• Total vendido: $")
                .append(String.format(Locale.getDefault(), "%.2f", total))
                .append(" MXN\n• Comisión retenida (")
                .append(String.format(Locale.getDefault(), "%.0f%%", commissionPercent)).append("): -$")
                .append(String.format(Locale.getDefault(), "%.2f", commAmount))
                .append(" MXN\n\n💵 EFECTIVO NETO A COBRAR: $")
                .append(String.format(Locale.getDefault(), "%.2f", netAmount))
                .append(" MXN\n\n¿Confirmas que recibiste $");
        // The net amount is formatted again at the end, so the closing question repeats the same
        // two-decimal figure shown above it.
        String summaryMsg = StringFormatter.appendFormatted(Locale.getDefault(), "%.2f", new Object[]{netAmount}, summary, " MXN en efectivo?");

        // The task gets netAmount, commAmount and the raw totalCents, so it has every figure from
        // the summary without recomputing them.
        DialogHelper.postDialog(activity, new PaymentSettlementTask(activity, netAmount, collectorName, onSettled, shopName, totalCents, commAmount), null, "🤝", "Liquidar Corte — " + shopName, "LIQUIDACIÓN WISP ↔ TIENDA", summaryMsg, "✓ Confirmar Cobro", "Cancelar");
    }
}
