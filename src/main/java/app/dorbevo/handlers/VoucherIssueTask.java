package app.dorbevo.handlers;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.VoucherPlan;
import androidx.appcompat.app.AlertDialog;

/**
 * Runnable que agrupa dos acciones sobre una ficha emitida.
 * switch(mode):
 *   0 = imprimir la ficha en cada impresora térmica registrada
 *   otro = registrar la emisión y mostrar el diálogo con la ficha generada
 */
public final class VoucherIssueTask implements Runnable {
    public final MainActivity activity;
    public final VoucherPlan plan;
    public final String pin;
    public final int mode;
    public VoucherIssueTask(MainActivity a, String p, VoucherPlan pl, int m) { activity=a; pin=p; plan=pl; mode=m; }
    @Override public void run() {
        switch (mode) {
            case 0: sendTicketToPrinters(); break;
            default: showIssuedVoucher(); break;
        }
    }
    private void sendTicketToPrinters() {
                // The brand line of every ticket, as for a single voucher: the store, else the owner.
                String brand = activity.sessionStore.isPosMode() ? activity.sessionStore.getStoreName() : activity.sessionStore.getUserName();
                // One print per PIN of the batch with a 400 ms pause after each, so three
                // PINs take at least 1.2 s. An interrupted sleep is ignored and the loop goes
                // on.
                for (Object pinCode : activity.generatedPins) {
                    ThermalPrinter.printVoucher(pin, brand, plan, (String) pinCode);
                    try {
                        //noinspection BusyWait
                        Thread.sleep(400);
                    } catch (Exception ignored) {
                    }
                }
                // Posted only after every address has been tried.
                activity.uiHandler.post(new MainTask(activity, 8));
            }

    private void showIssuedVoucher() {
                // Re-enabled first, so the button comes back even if a later step throws.
                activity.routerMenuButton.setEnabled(true);
                // Persists that at least one voucher was issued. apply() writes in the background.
                activity.getSharedPreferences("DorbeVoSession", 0).edit().putBoolean("has_issued_any_voucher", true)
                        .apply();
                activity.updateGuideCard();
                activity.appendLog("✓ PIN " + pin + " creado exitosamente en MikroTik por DorbeVo Cloud");
                // Each limit is logged only when it is non-null and non-empty.
                if (plan.timeLimit != null && !plan.timeLimit.isEmpty()) {
                    activity.appendLog("  ├─ Tiempo: " + plan.timeLimit);
                }
                if (plan.dataLimit != null && !plan.dataLimit.isEmpty()) {
                    activity.appendLog("  ├─ Datos: " + plan.dataLimit);
                }
                if (plan.rateLimit != null && !plan.rateLimit.isEmpty()) {
                    activity.appendLog("  └─ Velocidad: " + plan.rateLimit);
                }
                // Límites del plan para el mensaje compartido
                StringBuilder limits = new StringBuilder("⏱️ *Duración:* ");
                // Duration is always in the shared text. An empty limit is shown as "Ilimitado".
                limits.append(plan.timeLimit == null || plan.timeLimit.isEmpty() ? "Ilimitado" : plan.timeLimit);
                limits.append("\n");
                // Data and speed lines are left out when empty or when they already read
                // "Ilimitado" or "Sin límite", compared without case.
                if (plan.dataLimit != null && !plan.dataLimit.isEmpty() && !plan.dataLimit.equalsIgnoreCase("Ilimitado")) {
                    limits.append("💾 *Límite de Datos:* ");
                    limits.append(plan.dataLimit);
                    limits.append("\n");
                }
                if (plan.rateLimit != null && !plan.rateLimit.isEmpty() && !plan.rateLimit.equalsIgnoreCase("Sin límite")) {
                    limits.append("⚡ *Velocidad:* ");
                    limits.append(plan.rateLimit);
                    limits.append("\n");
                }
                // The PIN appears twice: on its own line and as a query parameter of the access
                // line. The price is followed by " MXN".
                String shareText = new StringBuilder("📶 *FICHA DE INTERNET DORBEVO*\n\n📋 *Plan:* ")
                        .append(plan.name).append("\n🔑 *PIN:* ").append(pin).append("\n")
                        .append(limits.toString()).append("💵 *Precio:* $").append(plan.price)
                        .append(" MXN\n🔗 *Acceso Directo:* https://fichas.example/login?pin=").append(pin)
                        .toString();
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle("🎟️ Ficha Generada: " + pin);
                dialog.setMessage("La ficha fue creada con éxito en el router con los límites del plan:\n\n" + shareText);
                // Both actions reuse the same shareText, plan and PIN shown in the dialog.
                dialog.setPositiveButton("Compartir WhatsApp", new ShareClickListener(activity, shareText, 1));
                dialog.setNeutralButton("🖨️ Imprimir Térmica", new MultiActionClickListener(activity, plan, pin, 1));
                dialog.setNegativeButton("Listo", null);
                dialog.show();
            }
}
