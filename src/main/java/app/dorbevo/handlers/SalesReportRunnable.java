/*
 * Builds the end-of-shift sales report in two phases selected by actionId. The first constructor
 * yields a task that fetches the shift's sales and posts a second instance, made with the other
 * constructor, to the activity's UI handler. The second phase dismisses the waiting progress
 * dialog. If the activity is still alive, it builds the report dialog in code, showing cashier,
 * shift start, voucher count, cash total, commission and the net amount, all converted from cents.
 * Its three buttons hand off to SalesActionListener for printing and for closing the shift, and to
 * ShiftReportClickListener for sharing.
 */
package app.dorbevo.handlers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dorbevo.provisioner.AuraCloudClient$PosTodaySales;
import app.dorbevo.provisioner.MainActivity;

import com.google.android.material.button.MaterialButton;


import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import androidx.appcompat.app.AlertDialog;

public final class SalesReportRunnable implements Runnable {
    /**
     * 0 selects the fetch phase and any other value the display phase. The first constructor
     * always sets 0 and the second always sets 1.
     */
    public final int actionId;
    /**
     * In the fetch phase this is the name used to query sales. In the display phase it is the name
     * shown in the report and passed to the buttons.
     */
    public final String cashierName;
    /**
     * A String in the fetch phase and the fetched sales result in the display phase.
     */
    public final Object data;
    /**
     * Shift start in epoch milliseconds, used both for the sales query and for the start time
     * printed in the report.
     */
    public final long shiftStartMillis;
    public final MainActivity activity;
    /**
     * Opened by the caller before the task runs, and dismissed only in the display phase.
     */
    public final ProgressDialog progressDialog;

    /**
     * Creates the fetch phase. run() calls fetchTodaySales directly on whatever thread runs it,
     * and reaches the UI only through uiHandler.
     */
    public SalesReportRunnable(MainActivity mainActivity, String cashierName, long shiftStartMillis, ProgressDialog progressDialog, String data) {
        this.actionId = 0;
        this.activity = mainActivity;
        this.cashierName = cashierName;
        this.shiftStartMillis = shiftStartMillis;
        this.progressDialog = progressDialog;
        this.data = data;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int actionId = this.actionId;
        String cashierName = this.cashierName;
        final MainActivity mainActivity = this.activity;
        Object payload = this.data;
        switch (actionId) {
            case 0:
                final String name = (String) payload;
                // Sales are fetched with this.cashierName and the shift start.
                final AuraCloudClient$PosTodaySales todaySales = mainActivity.taskExecutor.fetchTodaySales(cashierName, this.shiftStartMillis);
                // The display phase is posted to uiHandler because views and dialogs must be built
                // on the UI thread. Its cashier name is the data string, not this.cashierName, so
                // the name shown can differ from the name queried.
                mainActivity.uiHandler.post(new SalesReportRunnable(mainActivity, this.progressDialog, name, this.shiftStartMillis, todaySales));
                return;
            default:
                // payload must be a non-null sales result, because its fields are read directly
                // below.
                final AuraCloudClient$PosTodaySales posTodaySales = (AuraCloudClient$PosTodaySales) payload;
                int flags = MainActivity.DEFAULT_FLAGS;
                mainActivity.getClass();
                // The progress dialog is dismissed before the lifecycle check so it never stays
                // open, unless the activity is destroyed and took its windows along. A finishing
                // or destroyed activity cannot host a new dialog.
                if (!mainActivity.isDestroyed()) this.progressDialog.dismiss();
                if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                    return;
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
                LinearLayout linearLayout = new LinearLayout(mainActivity);
                linearLayout.setOrientation(1);
                linearLayout.setPadding(48, 40, 48, 36);
                linearLayout.setBackgroundColor(-15788246);
                TextView textView = new TextView(mainActivity);
                textView.setText("📊 CORTE DE TURNO / CAJA");
                textView.setTextSize(12.0f);
                textView.setTextColor(-13058568);
                textView.setTypeface(null, 1);
                textView.setGravity(17);
                linearLayout.addView(textView);
                TextView textView2 = new TextView(mainActivity);
                // The name is upper-cased here, so it must not be null.
                textView2.setText("👤 " + cashierName.toUpperCase());
                textView2.setTextSize(18.0f);
                textView2.setTextColor(-1);
                textView2.setTypeface(null, 1);
                textView2.setGravity(17);
                textView2.setPadding(0, 8, 0, 4);
                linearLayout.addView(textView2);
                // The same formatter is passed to the share button, so the report and the shared
                // text use the same day/month/year hour:minute pattern.
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                TextView textView3 = new TextView(mainActivity);
                textView3.setText("Turno iniciado: " + simpleDateFormat.format(new Date(this.shiftStartMillis)));
                textView3.setTextSize(12.0f);
                textView3.setTextColor(-7035976);
                textView3.setGravity(17);
                textView3.setPadding(0, 0, 0, 20);
                linearLayout.addView(textView3);
                LinearLayout linearLayout2 = new LinearLayout(mainActivity);
                linearLayout2.setOrientation(1);
                linearLayout2.setPadding(28, 20, 28, 20);
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(-14800581);
                gradientDrawable.setCornerRadius(20.0f);
                linearLayout2.setBackground(gradientDrawable);
                TextView textView4 = new TextView(mainActivity);
                textView4.setText("🎟️ Fichas Vendidas: " + posTodaySales.vouchersCount);
                textView4.setTextSize(15.0f);
                textView4.setTextColor(-1);
                textView4.setTypeface(null, 1);
                linearLayout2.addView(textView4);
                TextView textView5 = new TextView(mainActivity);
                StringBuilder sb = new StringBuilder("💵 Total en Caja: $");
                // Amounts arrive in cents and are divided by 100.0 with two decimals, so 12550
                // cents shows as 125.50. The default locale decides the decimal separator.
                sb.append(String.format(Locale.getDefault(), "%.2f", Double.valueOf(posTodaySales.totalSalesCents / 100.0d)));
                sb.append(" MXN");
                textView5.setText(sb.toString());
                textView5.setTextSize(14.0f);
                textView5.setTextColor(-13058568);
                textView5.setPadding(0, 6, 0, 0);
                linearLayout2.addView(textView5);
                TextView textView6 = new TextView(mainActivity);
                StringBuilder sb2 = new StringBuilder("🪙 Comisión Tienda (");
                // The commission percent is printed with no decimals, followed by a literal
                // percent sign, so 10.0 shows as 10% and 12.5 rounds to 13%.
                sb2.append(String.format(Locale.getDefault(), "%.0f%%", Double.valueOf(posTodaySales.commissionPct)));
                sb2.append("): $");
                // Commission and net are displayed exactly as received; nothing in this class
                // derives the net from the total and the commission.
                sb2.append(String.format(Locale.getDefault(), "%.2f", Double.valueOf(posTodaySales.commissionEarnedCents / 100.0d)));
                sb2.append(" MXN");
                textView6.setText(sb2.toString());
                textView6.setTextSize(13.0f);
                textView6.setTextColor(-15681151);
                textView6.setPadding(0, 4, 0, 0);
                linearLayout2.addView(textView6);
                TextView textView7 = new TextView(mainActivity);
                StringBuilder sb3 = new StringBuilder("🤝 Neto a Entregar al Patrón:\n$");
                sb3.append(String.format(Locale.getDefault(), "%.2f", Double.valueOf(posTodaySales.netForOwnerCents / 100.0d)));
                sb3.append(" MXN");
                textView7.setText(sb3.toString());
                textView7.setTextSize(16.0f);
                textView7.setTextColor(-278748);
                textView7.setTypeface(null, 1);
                textView7.setPadding(0, 10, 0, 0);
                linearLayout2.addView(textView7);
                linearLayout.addView(linearLayout2);
                MaterialButton materialButton = new MaterialButton(mainActivity, null);
                materialButton.setText("🖨️ Imprimir Ticket de Turno");
                materialButton.setTextSize(14.0f);
                materialButton.setTextColor(-1);
                materialButton.setBackgroundTintList(ColorStateList.valueOf(-14395451));
                // Corner radius, heights and margins are given in dp and multiplied by the
                // density, so 12 dp becomes 36 px at density 3.0.
                materialButton.setCornerRadius((int) (12.0f * mainActivity.getResources().getDisplayMetrics().density));
                materialButton.setAllCaps(false);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, (int) (48.0f * mainActivity.getResources().getDisplayMetrics().density));
                layoutParams.topMargin = (int) (18.0f * mainActivity.getResources().getDisplayMetrics().density);
                materialButton.setLayoutParams(layoutParams);
                // The print button passes the displayed cashier name and the sales result to
                // SalesActionListener action 4.
                materialButton.setOnClickListener(new SalesActionListener(mainActivity, cashierName, posTodaySales, 4));
                linearLayout.addView(materialButton);
                MaterialButton materialButton2 = new MaterialButton(mainActivity, null);
                materialButton2.setText("📲 Compartir por WhatsApp");
                materialButton2.setTextSize(14.0f);
                materialButton2.setTextColor(-1);
                materialButton2.setBackgroundTintList(ColorStateList.valueOf(-16411031));
                materialButton2.setCornerRadius((int) (12.0f * mainActivity.getResources().getDisplayMetrics().density));
                materialButton2.setAllCaps(false);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, (int) (46.0f * mainActivity.getResources().getDisplayMetrics().density));
                layoutParams2.topMargin = (int) (8.0f * mainActivity.getResources().getDisplayMetrics().density);
                materialButton2.setLayoutParams(layoutParams2);
                // The share button gets the formatter, the shift start, the name and the sales
                // result, so it can rebuild the same figures.
                materialButton2.setOnClickListener(new ShiftReportClickListener(mainActivity, simpleDateFormat, this.shiftStartMillis, cashierName, posTodaySales));
                linearLayout.addView(materialButton2);
                alertDialogBuilder.setView(linearLayout);
                // The dialog is created before the close button so that button's
                // SalesActionListener action 5 can hold a reference to it. The button is still
                // added to the layout that is already the dialog's view.
                final Dialog dialog = alertDialogBuilder.create();
                MaterialButton materialButton3 = new MaterialButton(mainActivity, null);
                materialButton3.setText("🔒 Cerrar Turno y Entregar Caja");
                materialButton3.setTextSize(13.0f);
                materialButton3.setTextColor(-219739);
                materialButton3.setBackgroundTintList(ColorStateList.valueOf(-12252662));
                materialButton3.setCornerRadius((int) (12.0f * mainActivity.getResources().getDisplayMetrics().density));
                materialButton3.setAllCaps(false);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, (int) (44.0f * mainActivity.getResources().getDisplayMetrics().density));
                layoutParams3.topMargin = (int) (8.0f * mainActivity.getResources().getDisplayMetrics().density);
                materialButton3.setLayoutParams(layoutParams3);
                materialButton3.setOnClickListener(new SalesActionListener(mainActivity, posTodaySales, dialog, 5));
                linearLayout.addView(materialButton3);
                // The dialog is shown only after all three buttons are in the layout.
                dialog.show();
                return;
        }
    }

    /**
     * Creates the display phase. Its argument order differs from the fetch constructor: the
     * progress dialog comes second and the sales result last.
     */
    public SalesReportRunnable(MainActivity mainActivity, ProgressDialog progressDialog, String cashierName, long shiftStartMillis, AuraCloudClient$PosTodaySales data) {
        this.actionId = 1;
        this.activity = mainActivity;
        this.progressDialog = progressDialog;
        this.cashierName = cashierName;
        this.shiftStartMillis = shiftStartMillis;
        this.data = data;
    }
}
