/*
 * Receives QR scan results, and the mode chosen at construction decides what the scanned text is
 * used for. Modes 0 and 1 pair the text with the device's android_id and its manufacturer and
 * model, show a non-cancellable progress dialog and start a ScanOrderTask thread. Mode 0 uses kind
 * 1 and mode 1 uses kind 0. Any other mode sends the text to the activity's online order lookup.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.os.Build;
import android.provider.Settings;

import app.dorbevo.provisioner.MainActivity;

import com.journeyapps.barcodescanner.ScanIntentResult;

/** Resultados del escaneo de códigos QR. */
public final class ScanResultCallback implements androidx.activity.result.ActivityResultCallback {
    public final int mode;
    public final MainActivity activity;

    public ScanResultCallback(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        String deviceId;
        String model;
        String token;
        ProgressDialog pd;
        switch (this.mode) {
            case 0:
                ScanIntentResult scanResult = (ScanIntentResult) result;
                // A null result, null contents or blank text does nothing, and no dialog is shown.
                if (scanResult == null || scanResult.getContents() == null || scanResult.getContents().trim().isEmpty()) break;
                token = scanResult.getContents().trim();
                deviceId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                model = Build.MANUFACTURER + " " + Build.MODEL;
                pd = new ProgressDialog(activity);
                pd.setMessage("Verificando QR...");
                pd.setCancelable(false);
                pd.show();
                // The dialog is handed to the thread, and nothing in this method dismisses it.
                new Thread(new ScanOrderTask(activity, token, deviceId, model, pd, 1)).start();
                break;
            case 1:
                ScanIntentResult scanResult3 = (ScanIntentResult) result;
                if (scanResult3 == null || scanResult3.getContents() == null || scanResult3.getContents().trim().isEmpty()) break;
                // The variable names are swapped compared with mode 0, but the values reach
                // ScanOrderTask in the same positions: scanned text, android_id, device name, then
                // dialog.
                model = scanResult3.getContents().trim();
                deviceId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                token = Build.MANUFACTURER + " " + Build.MODEL;
                pd = new ProgressDialog(activity);
                pd.setMessage("Activando terminal en este dispositivo...");
                pd.setCancelable(false);
                pd.show();
                new Thread(new ScanOrderTask(activity, model, deviceId, token, pd, 0)).start();
                break;
            default:
                ScanIntentResult scanResult2 = (ScanIntentResult) result;
                if (scanResult2 == null || scanResult2.getContents() == null || scanResult2.getContents().trim().isEmpty()) break;
                // No progress dialog is created on this path; the trimmed text goes straight to
                // the activity.
                activity.queryOnlineOrder(scanResult2.getContents().trim());
        }

    }
}
