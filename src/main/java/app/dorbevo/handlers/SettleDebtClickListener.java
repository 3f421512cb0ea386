/*
 * Asks the user to confirm receiving a debtor's cash before the settlement is recorded. The
 * confirm button hands the settlement id to SettlementConfirmListener in mode 0, and Cancel does
 * nothing.
 */
package app.dorbevo.handlers;

import android.view.View;

import app.dorbevo.provisioner.MainActivity;

import java.util.Locale;
import util.StringFormatter;
import androidx.appcompat.app.AlertDialog;

public final class SettleDebtClickListener implements View.OnClickListener {
    public final String debtorName;
    /**
     * The amount is held in cents and converted only for display.
     */
    public final long amountCents;
    public final String settlementId;
    public final MainActivity activity;

    public SettleDebtClickListener(MainActivity activity, String debtorName, long amountCents, String settlementId) {
        this.activity = activity;
        this.debtorName = debtorName;
        this.amountCents = amountCents;
        this.settlementId = settlementId;
    }

    @Override
    public final void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle("Liquidar Deuda de " + this.debtorName);
        
        StringBuilder messageBuilder = new StringBuilder("¿Confirmas que recibiste el efectivo de $");
        // Cents become pesos by dividing by 100.0. For example, 12345 becomes 123.45.
        double amountDouble = this.amountCents / 100.0;
        
        // "%.2f" uses the default locale, so the decimal separator may be a comma. The text reads
        // as the prefix, then the amount, then " MXN?".
        builder.setMessage(StringFormatter.appendFormatted(Locale.getDefault(), "%.2f", new Object[]{amountDouble}, messageBuilder, " MXN?"));
        
        // Confirming passes only the settlement id, and the amount is not resent.
        builder.setPositiveButton("Confirmar Cobro", new SettlementConfirmListener(this.activity, this.settlementId, 0));
        builder.setNegativeButton("Cancelar", null);
        builder.show();
    }
}
