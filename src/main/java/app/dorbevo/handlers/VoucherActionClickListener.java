/*
 * Handles the three buttons on a voucher card, with action choosing the behaviour. Action 0 shares
 * the voucher as text through the system share sheet, and action 1 prints it on the saved
 * Bluetooth printer. Any other value asks for confirmation before deleting the voucher from the
 * router. The voucher's name field serves as its PIN throughout, and profile must be non-null
 * because several branches call isEmpty on it.
 */
package app.dorbevo.handlers;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.VoucherPlan;

import java.util.Iterator;
import util.StringFormatter;
import androidx.appcompat.app.AlertDialog;

public final class VoucherActionClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final RouterConfig voucher;

    public VoucherActionClickListener(MainActivity activity, RouterConfig voucher, int action) {
        this.action = action;
        this.activity = activity;
        this.voucher = voucher;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        RouterConfig routerConfig = this.voucher;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = MainActivity.DEFAULT_SCREEN;
                mainActivity.getClass();
                // The share text is built line by line: heading, plan, PIN, optional time, then a
                // direct-access line that carries the PIN as a query parameter.
                StringBuilder sb = new StringBuilder();
                sb.append("📶 *FICHA DE INTERNET VOUCHERNET*\n\n");
                // The plan line is read from routerConfig.profile. When that field is empty, the
                // fixed "Estándar" label is shown.
                sb.append("📋 *Plan:* ").append(routerConfig.profile.isEmpty() ? "Estándar" : routerConfig.profile).append("\n");
                sb.append("🔑 *PIN:* ").append(routerConfig.name).append("\n");
                // The time line is added only when limitUptime is non-empty.
                sb.append(!routerConfig.limitUptime.isEmpty() ? StringFormatter.appendAndBuild(new StringBuilder("\u23f1\ufe0f *Tiempo:* "), routerConfig.limitUptime, "\n") : "");
                sb.append("🔗 *Acceso Directo:* https://vouchernet.example/login?pin=").append(routerConfig.name);
                String sb2 = sb.toString();
                // A plain-text ACTION_SEND wrapped in a chooser lets the user pick any app that
                // accepts text; the chooser title names the PIN.
                Intent intentShare = new Intent();
                intentShare.setAction("android.intent.action.SEND");
                intentShare.putExtra("android.intent.extra.TEXT", sb2);
                intentShare.setType("text/plain");
                mainActivity.startActivity(Intent.createChooser(intentShare, "Enviar Ficha " + routerConfig.name));
                return;
            case 1:
                String vStored = mainActivity.sessionStore.getPrinterMac();
                // Printing needs a stored printer address; without one the user gets a long toast,
                // showScreen(6) is called, and nothing is printed.
                if (vStored == null || vStored.isEmpty()) {
                    Toast.makeText(mainActivity, "Selecciona primero tu impresora Bluetooth en la barra superior (\ud83d\udda8\ufe0f Impresora).", 1).show();
                    mainActivity.showScreen(6);
                    return;
                }
                VoucherPlan assignedPlan = null;
                // The first plan whose name or profileName equals profile, ignoring case, wins.
                // profileName may be null.
                Iterator<VoucherPlan> it = mainActivity.voucherPlans.iterator();
                while (it.hasNext()) {
                    VoucherPlan vp = it.next();
                    if (vp.name.equalsIgnoreCase(routerConfig.profile) || (vp.profileName != null && vp.profileName.equalsIgnoreCase(routerConfig.profile))) {
                        assignedPlan = vp;
                        break;
                    }
                }
                // If no plan matches, one is built from the voucher itself with price "0.00". An
                // empty profile becomes "Ficha Hotspot".
                if (assignedPlan == null) {
                    assignedPlan = new VoucherPlan(routerConfig.id, routerConfig.profile.isEmpty() ? "Ficha Hotspot" : routerConfig.profile, "0.00", routerConfig.limitUptime, "", "Sin límite", routerConfig.profile);
                }
                // Printing runs on a new thread so the click handler returns at once; the printer
                // address, the chosen plan and the voucher are passed along.
                new Thread(new LoginPostResultTask(mainActivity, vStored, assignedPlan, routerConfig, 4)).start();
                return;
            default:
                int i3 = MainActivity.DEFAULT_SCREEN;
                mainActivity.getClass();
                // Deletion is left to the Eliminar button's listener, DialogClickListener2 with
                // kind 3; Cancelar has no listener and only closes the dialog.
                AlertDialog.Builder builderAlert = new AlertDialog.Builder(mainActivity);
                builderAlert.setTitle("¿Eliminar ficha de MikroTik?");
                builderAlert.setMessage("¿Estás seguro de anular la ficha con PIN " + routerConfig.name + " del router?");
                builderAlert.setPositiveButton("Eliminar", new DialogClickListener2(mainActivity, routerConfig, 3));
                builderAlert.setNegativeButton("Cancelar", null);
                builderAlert.show();
                return;
        }
    }
}
