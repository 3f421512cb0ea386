/*
 * Settles a customer's account in two stages that share one progress view. A mode 1 task calls
 * settlePos on the cloud client, marks the progress complete, waits 300 ms and posts a mode 0 task
 * carrying the server's reply to the activity's uiHandler. The mode 0 task clears the progress
 * view. It then either reports failure in a dialog, or runs onDone and offers a receipt by
 * Bluetooth print or WhatsApp share, with both amounts passed in cents.
 */
package app.dorbevo.handlers;

import app.dorbevo.provisioner.MainActivity;

import app.cloud.client.CloudApiClient;

import com.google.gson.JsonObject;

import androidx.appcompat.app.AlertDialog;

public final class SettlementTask implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final ProgressView progress;
    /**
     * Holds the server reply as a JsonObject in mode 0 and a string in mode 1; run casts it
     * according to mode.
     */
    public final Object payload;
    public final Runnable onDone;
    public final String customerName;
    public final long saleId;
    public final double grossAmount;
    public final double netAmount;

    public SettlementTask(MainActivity activity, ProgressView progress, JsonObject payload, Runnable onDone, String customerName, long saleId, double grossAmount, double netAmount) {
        this.mode = 0;
        this.activity = activity;
        this.progress = progress;
        this.payload = payload;
        this.onDone = onDone;
        this.customerName = customerName;
        this.saleId = saleId;
        this.grossAmount = grossAmount;
        this.netAmount = netAmount;
    }

    /**
     * Builds a mode 1 task. Its argument order differs from the mode 0 constructor: customerName
     * comes second and a string payload fifth.
     */
    public SettlementTask(MainActivity activity, String customerName, ProgressView progress, Runnable onDone, String payload, long saleId, double grossAmount, double netAmount) {
        this.mode = 1;
        this.activity = activity;
        this.customerName = customerName;
        this.progress = progress;
        this.onDone = onDone;
        this.payload = payload;
        this.saleId = saleId;
        this.grossAmount = grossAmount;
        this.netAmount = netAmount;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                JsonObject resultObj = (JsonObject) payload;
                progress.reset();
                // A null reply, a reply with no success key and success false all take the error
                // branch.
                if (resultObj == null || !resultObj.has("success") || !resultObj.get("success").getAsBoolean()) {
                    DialogHelper.showSimpleDialog(activity, "❌", "Error al Liquidar", "CORTE NO COMPLETADO",
                            "No se pudo registrar la liquidación contable en el servidor.",
                            "Aceptar", null);
                } else {
                    // onDone runs only after a successful settlement, and before the receipt
                    // prompt appears.
                    if (onDone != null) onDone.run();

                    // Rounded to the nearest cent, so 7.29 becomes 729 even where 7.29 * 100 falls just below it.
                    long grossAmountCents = Math.round(grossAmount * 100);
                    long netAmountCents = Math.round(netAmount * 100);

                    AlertDialog.Builder ab = new AlertDialog.Builder(activity);
                    ab.setTitle("🧾 Liquidación Registrada");
                    ab.setMessage("¿Deseas emitir comprobante de pago para " + customerName + "?");
                    ab.setPositiveButton("🖨️ Imprimir Recibo", new BluetoothPrintListener(activity, customerName, saleId, grossAmountCents, netAmountCents));
                    ab.setNeutralButton("📲 WhatsApp", new ReceiptShareListener(activity, customerName, resultObj, saleId, grossAmountCents, netAmountCents));
                    // A null listener just closes the dialog.
                    ab.setNegativeButton("Listo", null);
                    ab.show();
                }
                break;
            default:
                String customer = (String) payload;
                CloudApiClient cloudApiClient = activity.taskExecutor;
                String userName = activity.sessionStore.getUserName();
                // Settles under this task's customerName. The follow-up task, however, receives
                // the payload string as its customer name, so that string is the name the receipt
                // prompt shows.
                JsonObject settledPos = cloudApiClient.settlePos(customerName, userName, "Cobro registrado en visita física");
                progress.updateProgress(2, 2, "Corte registrado con éxito");
                progress.postLog("✓ Corte finalizado correctamente.");
                // The pause delays the next stage by 300 ms; an interrupt is swallowed and the
                // stage is still posted.
                try { Thread.sleep(300); } catch (Exception e) {}
                activity.uiHandler.post(new SettlementTask(activity, progress, settledPos, onDone, customer, saleId, grossAmount, netAmount));
                break;
        }
    }
}
