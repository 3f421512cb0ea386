/*
 * Opens a progress view for a settlement, marks it as step 1 of 2 and logs the amount being
 * charged. It then starts a SettlementTask on a new thread and passes it that same progress view
 * along with the client id, label, timestamp, rate, amount and completion callback.
 */
package app.dorbevo.handlers;

import app.dorbevo.provisioner.MainActivity;

import java.util.Locale;

/** Muestra el progreso de la liquidación y la registra en segundo plano. */
public final class PaymentSettlementTask implements Runnable {
    public final MainActivity activity;
    public final double amount;
    public final String clientId;
    public final Runnable onDone;
    public final String label;
    public final long timestamp;
    public final double rate;

    public PaymentSettlementTask(final MainActivity activity, final double amount, final String clientId, final Runnable onDone, final String label, final long timestamp, final double rate) {
        this.activity = activity;
        this.amount = amount;
        this.clientId = clientId;
        this.onDone = onDone;
        this.label = label;
        this.timestamp = timestamp;
        this.rate = rate;
    }

    @Override
    public final void run() {
        final ProgressView progress = DialogHelper.showProgress(this.activity, "🤝", "Registrando Liquidación", "Aplicando corte contable...");
        progress.updateProgress(1, 2, "Actualizando balance en la nube...");
        final StringBuilder sb = new StringBuilder();
        sb.append("Registrando cobro de $");
        // Two decimals in the device locale: an amount of 250 is logged as "Registrando cobro de
        // $250.00 MXN..." in a locale that uses a decimal point, or as 250,00 in one that uses a
        // comma.
        sb.append(String.format(Locale.getDefault(), "%.2f", this.amount));
        sb.append(" MXN...");
        progress.postLog(sb.toString());
        new Thread(new SettlementTask(this.activity, this.clientId, progress, this.onDone, this.label, this.timestamp, this.rate, this.amount)).start();
    }
}
