/*
 * Builds a shift-close report from today's POS sales and offers it through a chooser to apps that
 * accept shared plain text. The start time uses the formatter passed in, while the close time is
 * taken at the moment of the tap. The title and net lines are wrapped in asterisks.
 */
package app.dorbevo.handlers;

import android.content.Intent;
import android.view.View;

import app.dorbevo.provisioner.AuraCloudClient$PosTodaySales;
import app.dorbevo.provisioner.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ShiftReportClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final SimpleDateFormat timeFormat;
    public final long shiftStartMillis;
    public final String cashierName;
    public final AuraCloudClient$PosTodaySales todaySales;

    public ShiftReportClickListener(MainActivity activity, SimpleDateFormat timeFormat, long shiftStartMillis, String cashierName, AuraCloudClient$PosTodaySales todaySales) {
        this.activity = activity;
        this.timeFormat = timeFormat;
        this.shiftStartMillis = shiftStartMillis;
        this.cashierName = cashierName;
        this.todaySales = todaySales;
    }

    @Override
    public final void onClick(View v) {
        // Cent amounts are divided by 100 and printed with two decimals in the default locale. For
        // example, 12345 cents becomes 123.45, or 123,45 where the comma is the decimal separator.
        String reportText = "📊 *CORTE DE TURNO - " + activity.sessionStore.getStoreName().toUpperCase() + "*\n" +
                "📅 Inicio: " + timeFormat.format(new Date(shiftStartMillis)) + "\n" +
                "⏰ Cierre: " + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date()) + "\n" +
                "👤 Cajero: " + cashierName + "\n" +
                "--------------------------------\n" +
                "🎟️ Fichas vendidas: " + todaySales.vouchersCount + "\n" +
                "💵 Total Cobrado: $" + String.format(Locale.getDefault(), "%.2f", (todaySales.totalSalesCents / 100.0)) + " MXN\n" +
                "🪙 Comisión Tienda: $" + String.format(Locale.getDefault(), "%.2f", (todaySales.commissionEarnedCents / 100.0)) + " MXN\n" +
                "🤝 *Neto a Entregar al Patrón: $" + String.format(Locale.getDefault(), "%.2f", (todaySales.netForOwnerCents / 100.0)) + " MXN*";

        Intent sendIntent = new Intent("android.intent.action.SEND");
        sendIntent.setType("text/plain");
        sendIntent.putExtra("android.intent.extra.TEXT", reportText);
        // The chooser lists every app that handles a plain-text SEND intent; the title only labels
        // the chooser.
        activity.startActivity(Intent.createChooser(sendIntent, "Enviar Corte de Turno por WhatsApp"));
    }
}
