/*
 * Sends a receipt built by ThermalPrinter to a Bluetooth printer and then reports the outcome on
 * the UI thread. The receipt bytes are built first. Then an RFCOMM socket to the given address is
 * opened, written, flushed and closed. Whatever happens, a PrintResultToast carrying the success
 * flag is posted through the activity's uiHandler.
 */
package app.dorbevo.handlers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import app.dorbevo.provisioner.MainActivity;

import java.io.OutputStream;

/** Prints a receipt on a Bluetooth thermal printer and posts whether it succeeded. */
public final class BluetoothPrintTask implements Runnable {
    public final String address;
    public final String payload;
    public final long copies;
    public final long density;
    public final long feedLines;
    public final MainActivity activity;

    public BluetoothPrintTask(MainActivity activity, String address, String payload, long copies, long density, long feedLines) {
        this.activity = activity;
        this.address = address;
        this.payload = payload;
        this.copies = copies;
        this.density = density;
        this.feedLines = feedLines;
    }

    @Override
    public final void run() {
        String address = this.address;
        String payload = this.payload;
        long copies = this.copies;
        long density = this.density;
        long feedLines = this.feedLines;
        MainActivity activity = this.activity;
        String storeName = activity.sessionStore.getUserName();
        boolean success = false;
        try {
            // Building happens before any connection, so a formatting failure skips Bluetooth
            // entirely and lands in the outer catch with success still false.
            byte[] data = ThermalPrinter.buildSettlementReceipt(payload, storeName, copies, density, feedLines);
            BluetoothSocket socket = null;
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // With no adapter, or with the radio switched off, no connection is attempted and
                // success stays false.
                if (adapter != null && adapter.isEnabled()) {
                    socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(ThermalPrinter.SPP_UUID);
                    // connect() blocks until the link is up or fails, so this task belongs on a
                    // background thread.
                    socket.connect();
                    OutputStream out = socket.getOutputStream();
                    out.write(data);
                    out.flush();
                    // Give the printer time to receive the data before the socket closes
                    Thread.sleep(300L);
                    // Success is set only after the write, the flush and the pause all complete;
                    // an interrupted pause leaves it false even though the bytes were already
                    // sent.
                    success = true;
                }
            } catch (Exception e) {
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
        activity.uiHandler.post(new PrintResultToast(activity, success, 0));
    }
}
