/*
 * Builds a plain-text settlement receipt when a dialog button is pressed and opens the system
 * share chooser with it. The text lists the store, the settlement date, the signed-in user's name
 * and three amounts passed in as cents, each shown in pesos with two decimals. It closes with
 * fixed lines stating the net paid and a zero balance.
 */
package app.dorbevo.handlers;

import android.content.DialogInterface;
import android.content.Intent;

import app.dorbevo.provisioner.MainActivity;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import util.StringFormatter;

public final class ReceiptShareListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final JsonObject settlement;
    public final String storeName;
    public final long totalCents;
    public final long commissionCents;
    public final long netCents;

    public ReceiptShareListener(MainActivity activity, String storeName, JsonObject settlement, long totalCents, long commissionCents, long netCents) {
        this.activity = activity;
        this.storeName = storeName;
        this.settlement = settlement;
        this.totalCents = totalCents;
        this.commissionCents = commissionCents;
        this.netCents = netCents;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity activity = this.activity;

        // settledDate first holds the store name for the header line and is then reused below for
        // the date.
        String settledDate = storeName;
        String receipt;
        StringBuilder receiptText =
                new StringBuilder("🧾 *RECIBO DE LIQUIDACIÓN Y CORTE - VELORA*")
                        .append("\n")
                        .append("🏪 Tienda: ")
                        .append(settledDate)
                        .append("\n")
                        .append("📅 Fecha: ");

        JsonObject settlementJson = this.settlement;
        // The server's settled_at string is used exactly as given; without it, the current local
        // time is formatted as dd/MM/yyyy HH:mm.
        if (settlementJson.has("settled_at")) {
            settledDate = settlementJson.get("settled_at").getAsString();
        } else {
            settledDate = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                    .format(new Date());
        }

        // Each amount is divided by 100.0 and printed with two decimals in the default locale. For
        // example, 12345 cents becomes 123.45, or 123,45 in locales where a comma is the decimal
        // separator.
        receiptText
                .append(settledDate)
                .append("\n")
                .append("👤 Liquidador: ")
                .append(activity.sessionStore.getUserName())
                .append("\n")
                .append("--------------------------------")
                .append("\n")
                .append("💵 Total Vendido: $")
                .append(String.format(Locale.getDefault(), "%.2f", totalCents / 100.0))
                .append(" MXN")
                .append("\n")
                .append("🪙 Comisión Tienda: $")
                .append(String.format(Locale.getDefault(), "%.2f", commissionCents / 100.0))
                .append(" MXN")
                .append("\n")
                .append("🤝 *Neto Pagado al Administrador: $");

        // appendFormatted receives the builder, the net amount (divided by 100.0 with the same
        // "%.2f" pattern) and the closing lines; its returned string is the text that gets shared.
        receipt = StringFormatter.appendFormatted(
                Locale.getDefault(),
                "%.2f",
                new Object[] {
                    (double) netCents / 100.0
                },
                receiptText,
                " MXN*\n"
                        + "✅ Nuevo Saldo Deudor: $0.00 MXN\n"
                        + "--------------------------------\n"
                        + "Gracias por tu preferencia.");

        // ACTION_SEND with text/plain lets any app that accepts text receive the receipt. Wrapping
        // it in a chooser shows the app list even when a default app is set.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, receipt);

        activity.startActivity(Intent.createChooser(share, "Enviar Recibo de Liquidación"));
    }
}
