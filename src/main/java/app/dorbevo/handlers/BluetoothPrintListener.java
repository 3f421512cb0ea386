/*
 * Handles a dialog button press by starting a Bluetooth print of the stored content on a new
 * thread, but only when the session holds a printer address; otherwise it shows a short toast
 * asking the user to set up a Bluetooth printer in settings.
 */
package app.dorbevo.handlers;

import android.content.DialogInterface;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

public final class BluetoothPrintListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final long firstValue;
    public final long secondValue;
    public final long thirdValue;
    public final String content;

    public BluetoothPrintListener(MainActivity activity, String content, long firstValue, long secondValue, long thirdValue) {
        this.activity = activity;
        this.content = content;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity activity = this.activity;

        final String printerAddress = activity.sessionStore.getPrinterMac();
        // A null or empty stored address means no printer is configured, so no thread is started
        // and nothing is printed.
        if (printerAddress != null && !printerAddress.isEmpty()) {
            // BluetoothPrintTask receives the activity, the address, the content and the three
            // long values unchanged.
            new Thread(new BluetoothPrintTask(
                            activity,
                            printerAddress,
                            content,
                            firstValue,
                            secondValue,
                            thirdValue)).start();
        } else {
            Toast.makeText(activity, "Configura una impresora Bluetooth en Ajustes.", Toast.LENGTH_SHORT)
                .show();
        }
    }
}
