/*
 * Click handler shared by several buttons on the main screen, chosen by action, with target and
 * payload cast to types that depend on it. It opens router removal options and confirms plan
 * deletion. It also shares a daily sales report as plain text and confirms a scanned order on a
 * worker thread. It hands today's ticket text and the saved printer address to a worker thread,
 * and asks for confirmation before a cashier shift is closed.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.SavedRouter;
import app.dorbevo.provisioner.VoucherPlan;


import com.google.gson.JsonArray;


import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import android.app.Dialog;
import app.dorbevo.provisioner.AuraCloudClient$AdminSalesSummary;
import app.dorbevo.provisioner.AuraCloudClient$PosScannedOrder;
import app.dorbevo.provisioner.AuraCloudClient$PosTodaySales;
import util.StringFormatter;
import androidx.appcompat.app.AlertDialog;

public final class SalesActionListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * Type depends on action: SavedRouter, plan list, sales summary, scan dialog, ticket text, or
     * today's sales for the default branch.
     */
    public final Object target;
    /**
     * In the same action order: router view, plan, branch array, scanned order, today's sales, or
     * the shift dialog.
     */
    public final Object payload;

    public SalesActionListener(MainActivity mainActivity, Object target, Object payload, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.target = target;
        this.payload = payload;
    }

    public final int action;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        MainActivity mainActivity = this.activity;
        Object payload = this.payload;
        Object target = this.target;
        switch (action) {
            case 0:
                SavedRouter savedRouter = (SavedRouter)target;
                View routerView = (View)payload;
                int routerScreen = MainActivity.DEFAULT_SCREEN;
                mainActivity.getClass();
                CharSequence[] options = new CharSequence[]{"🗑️ Eliminar solo de la app local", "⚠️ Desvincular de la nube y limpiar router"};
                AlertDialog.Builder optionsBuilder = new AlertDialog.Builder(mainActivity);
                optionsBuilder.setTitle("Opciones para " + savedRouter.name);
                // The chosen item index goes to MultiActionClickListener with action 0, which
                // handles both removal choices.
                optionsBuilder.setItems(options, new MultiActionClickListener(mainActivity, savedRouter, routerView, 0));
                optionsBuilder.setNegativeButton("Cancelar", null);
                optionsBuilder.show();
                break;
            case 1:
                List<VoucherPlan> list = (List<VoucherPlan>)target;
                VoucherPlan voucherPlan = (VoucherPlan)payload;
                int planScreen = MainActivity.DEFAULT_SCREEN;
                mainActivity.getClass();
                // Deletion is refused while one plan or fewer remains, so this path never empties
                // the list.
                if (list.size() <= 1) {
                    Toast.makeText(mainActivity, "Debes conservar al menos 1 plan.", 0).show();
                } else {
                    String msg = StringFormatter.buildMessage(new StringBuilder("¿Estás seguro de eliminar el plan '"), voucherPlan.name, "'?");
                    // Removal is passed as the dialog's confirm action, MultiTaskRunnable with
                    // action 4.
                    DialogHelper.postDialog(mainActivity, new MultiTaskRunnable(mainActivity, list, voucherPlan, 4), null, "\uD83D\uDDD1\uFE0F", "Eliminar Plan", "PLANES DE VENTA", msg, "Eliminar", "Cancelar");
                }
                break;
            case 2:
                AuraCloudClient$AdminSalesSummary adminSalesSummary = (AuraCloudClient$AdminSalesSummary)target;
                JsonArray jsonArray = (JsonArray)payload;
                int reportScreen = MainActivity.DEFAULT_SCREEN;
                mainActivity.getClass();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("\uD83D\uDCCA *REPORTE GENERAL DE RED - FICHANET*\n");
                // The timestamp uses the device's default locale and time zone at the moment of
                // the click.
                stringBuilder.append("\uD83D\uDCC5 Fecha: ").append(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date())).append("\n");
                stringBuilder.append("\uD83D\uDC64 Admin: ").append(mainActivity.sessionStore.getUserName()).append("\n");
                stringBuilder.append("--------------------------------\n");
                stringBuilder.append("\uD83C\uDF9F\uFE0F Total Fichas Hoy: ").append(adminSalesSummary.todayVouchers).append("\n");
                // Amounts arrive in cents, e.g. 12345 becomes 123.45, with the decimal separator
                // of the default locale.
                stringBuilder.append("\uD83D\uDCB5 Total Ventas Hoy: $").append(String.format(Locale.getDefault(), "%.2f", adminSalesSummary.todayTotalSalesCents / 100.0)).append(" MXN\n");
                stringBuilder.append("\uD83D\uDCE6 Deuda Pendiente de Sucursales: $").append(String.format(Locale.getDefault(), "%.2f", 
                    adminSalesSummary.totalUnsettledDebtCents / 100.0)).append(" MXN\n");
                // Active branches are counted as the size of the payload array, not read from the
                // summary.
                stringBuilder.append("\uD83C\uDFEA Sucursales activas: ").append(jsonArray.size()).append("\n");
                stringBuilder.append("--------------------------------\n");
                stringBuilder.append("\uD83D\uDD17 Dashboard: https://fichanet.example");
                String report = stringBuilder.toString();
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", report);
                mainActivity.startActivity(Intent.createChooser(intent, "Compartir Reporte por WhatsApp"));
                break;
            case 3:
                Dialog scanDialog = (AlertDialog)target;
                AuraCloudClient$PosScannedOrder posScannedOrder = (AuraCloudClient$PosScannedOrder)payload;
                int orderScreen = MainActivity.DEFAULT_SCREEN;
                mainActivity.getClass();
                scanDialog.dismiss();
                // Not cancelable, so it stays up while DialogTask runs; DialogTask receives it.
                ProgressDialog progressDialog = new ProgressDialog(mainActivity);
                progressDialog.setMessage("Confirmando pago y activando ficha...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                String posId = mainActivity.sessionStore.getPosId();
                // Sent to DialogTask with the POS id and the device token from prefs, which is
                // empty if never saved.
                String androidId = Settings.Secure.getString(mainActivity.getContentResolver(), "android_id");
                String deviceToken = ((SharedPreferences)mainActivity.sessionStore.prefs).getString("pos_device_token", "");
                new Thread(new DialogTask(mainActivity, posScannedOrder, posId, androidId, deviceToken, progressDialog)).start();
                break;
            case 4:
                String ticketText = (String)target;
                AuraCloudClient$PosTodaySales posTodaySales = (AuraCloudClient$PosTodaySales)payload;
                String printerAddress = mainActivity.sessionStore.getPrinterMac();
                // A saved printer address is required; without one the user gets a toast and is
                // sent to screen 6.
                if (printerAddress != null && !printerAddress.isEmpty()) {
                    new Thread(new LoginPostResultTask(mainActivity, printerAddress, ticketText, posTodaySales, 10)).start();
                } else {
                    Toast.makeText(mainActivity, "Selecciona primero tu impresora Bluetooth.", 0).show();
                    mainActivity.showScreen(6);
                }
                break;
            default:
                Object[] formatArgs = new Object[1];
                AuraCloudClient$PosTodaySales todaySales = (AuraCloudClient$PosTodaySales)target;
                AlertDialog shiftDialog = (AlertDialog)payload;
                int shiftScreen = MainActivity.DEFAULT_SCREEN;
                mainActivity.getClass();
                AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(mainActivity);
                confirmBuilder.setTitle("🔒 Confirmar Cierre de Turno");
                StringBuilder cashMessage = new StringBuilder("¿Confirmas que entregas el efectivo de $");
                Locale locale = Locale.getDefault();
                // Owner's net amount in cents, shown with two decimals, e.g. 250000 gives 2500.00.
                formatArgs[0] = todaySales.netForOwnerCents / 100.0;
                confirmBuilder.setMessage(StringFormatter.formatMessage(locale, "%.2f", formatArgs, cashMessage, " MXN y cierras tu turno?\n\nEl contador volverá a $0 para el siguiente cajero."));
                // Confirming hands the shift dialog to DialogClickListener2 with action 5;
                // Cancelar only closes this prompt.
                confirmBuilder.setPositiveButton("Sí, Cerrar Turno", new DialogClickListener2(mainActivity, shiftDialog, 5));
                confirmBuilder.setNegativeButton("Cancelar", null);
                confirmBuilder.show();
                return;
        }
        return;
    }
}
