/*
 * Handles the two cash-cut buttons over one PosTodaySales snapshot taken when the listener is
 * built. Mode 0 hands printing to a MultiTaskRunnable of kind 17 on a new thread, and only when a
 * printer MAC is saved. Any other mode, not only 1, builds a text report from the same snapshot
 * and offers it through the system share chooser. Nothing is fetched again at click time, so every
 * figure is the one held when the listener was made.
 */
package app.dorbevo.handlers;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import app.dorbevo.provisioner.AuraCloudClient$PosTodaySales;

/**
 * Mode 0 prints the day's summary; mode 1 shares it as a plain-text cash report.
 */
public final class CashCutClickListener implements android.view.View.OnClickListener {
   /**
    * 0 prints; every other value shares the text report.
    */
   public final int mode;
   public final MainActivity activity;
   /**
    * Money fields are integer cents; each report line divides them by 100.
    */
   public final AuraCloudClient$PosTodaySales summary;

   public CashCutClickListener(MainActivity activity, AuraCloudClient$PosTodaySales summary, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.summary = summary;
   }

   @Override
   public void onClick(View view) {
      MainActivity mainActivity;
      switch (this.mode) {
         case 0:
               mainActivity = this.activity;
               String printerMac = mainActivity.sessionStore.getPrinterMac();
               // Printing needs a saved printer MAC. Without one, the user is asked to pick a
               // Bluetooth printer and sent to screen 6.
               if (printerMac != null && !printerMac.isEmpty()) {
                  // The Bluetooth print runs off the UI thread. Kind 17 reads this activity, the
                  // MAC and the summary as first, second and third, then posts its own result
                  // toast.
                  new Thread(new MultiTaskRunnable(mainActivity, printerMac, this.summary, 17)).start();
               } else {
                  Toast.makeText(mainActivity, "Selecciona primero tu impresora Bluetooth.", 0).show();
                  mainActivity.showScreen(6);
               }
               break;
         default:
               mainActivity = this.activity;
               int flag = MainActivity.FLAG_NONE;
               mainActivity.getClass();
               // Holds the optional per-channel lines; when no counts exist it stays empty and
               // appending it adds nothing.
               StringBuilder breakdown = new StringBuilder();
               // The counter/QR breakdown is left out when both counts are zero.
               if (this.summary.manualSalesCount > 0 || this.summary.qrSalesCount > 0) {
                  StringBuilder lines = new StringBuilder("  \u2022 Mostrador: ");
                  lines.append(this.summary.manualSalesCount);
                  lines.append(" fichas ($");
                  // Amounts are in cents, so 12345 prints as 123.45. The default locale picks the
                  // decimal separator, so some devices show 123,45.
                  lines.append(String.format(Locale.getDefault(), "%.2f", new Object[]{this.summary.manualSalesCents / 100.0}));
                  lines.append(" MXN)\n  \u2022 Autoservicio QR: ");
                  lines.append(this.summary.qrSalesCount);
                  lines.append(" \u00f3rdenes ($");
                  lines.append(String.format(Locale.getDefault(), "%.2f", new Object[]{this.summary.qrSalesCents / 100.0}));
                  lines.append(" MXN)\n");
                  breakdown.append(lines.toString());
               }

               // The report is built in a fixed order: header, date, cashier, voucher count,
               // channel breakdown, money totals, then the balance or debt line.
               StringBuilder report = new StringBuilder("\ud83d\udcca *CORTE DE CAJA - ");
               // getStoreName must not return null here; toUpperCase uses the default locale.
               report.append(mainActivity.sessionStore.getStoreName().toUpperCase());
               report.append("*\n");
               report.append("\ud83d\udcc5 Fecha: ");
               // The timestamp is the moment of sharing, not the time of the sales.
               report.append((new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())).format(new Date()));
               report.append("\n");
               report.append("\ud83d\udc64 Cajero: ");
               // The shared report names the user from getUserName, while the printed cash cut in
               // kind 17 uses getCashierName.
               report.append(mainActivity.sessionStore.getUserName());
               report.append("\n");
               report.append("--------------------------------\n");
               report.append("\ud83c\udf9f\ufe0f Total Fichas: ");
               report.append(this.summary.vouchersCount);
               report.append("\n");
               // The breakdown sits between the total voucher count and the collected total.
               report.append(breakdown.toString());
               report.append("\ud83d\udcb5 Total Cobrado: $");
               report.append(String.format(Locale.getDefault(), "%.2f", new Object[]{this.summary.totalSalesCents / 100.0}));
               report.append(" MXN\n");
               report.append("\ud83e\ude99 Comisi\u00f3n Tienda: $");
               report.append(String.format(Locale.getDefault(), "%.2f", new Object[]{this.summary.commissionEarnedCents / 100.0}));
               report.append(" MXN\n");
               report.append("\ud83e\udd1d *A Entregar al Patr\u00f3n: $");
               // All money lines share the same cents-to-two-decimals formatting; for example
               // netForOwnerCents 9050 prints as 90.50 followed by MXN.
               report.append(String.format(Locale.getDefault(), "%.2f", new Object[]{this.summary.netForOwnerCents / 100.0}));
               report.append(" MXN*\n");
               report.append("--------------------------------\n");
               // Only "prepaid", in any letter case, shows the remaining balance. Every other
               // mode, including null, shows pending debt.
               if ("prepaid".equalsIgnoreCase(this.summary.businessMode)) {
                  StringBuilder balance = new StringBuilder("\ud83d\udcb3 Saldo Restante: $");
                  balance.append(String.format(Locale.getDefault(), "%.2f", new Object[]{this.summary.prepaidBalanceCents / 100.0}));
                  balance.append(" MXN");
                  report.append(balance.toString());
               } else {
                  StringBuilder debt = new StringBuilder("\ud83d\udce6 Deuda Pendiente: $");
                  debt.append(String.format(Locale.getDefault(), "%.2f", new Object[]{this.summary.unsettledDebtCents / 100.0}));
                  debt.append(" MXN");
                  report.append(debt.toString());
               }

               // The text is complete here; no more lines are added after the balance or debt
               // line.
               String text = report.toString();
               // ACTION_SEND through a chooser lets the user pick any app that accepts plain text.
               Intent intent = new Intent("android.intent.action.SEND");
               intent.setType("text/plain");
               intent.putExtra("android.intent.extra.TEXT", text);
               // The chooser title only labels the picker; any app that accepts plain text can
               // receive the report.
               mainActivity.startActivity(Intent.createChooser(intent, "Enviar Corte por WhatsApp"));
      }

   }
}
