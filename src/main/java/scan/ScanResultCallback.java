/*
 * Handles the scanner result on the login screen. A non-blank code is trimmed and sent, together
 * with this device's Android ID and model, to store-terminal activation on a background thread,
 * while a progress dialog blocks the screen.
 */
package scan;

import android.app.ProgressDialog;
import android.os.Build;
import android.provider.Settings;

import app.dorbevo.handlers.AuthWorker;
import app.dorbevo.provisioner.LoginActivity;

import com.journeyapps.barcodescanner.ScanIntentResult;

/** Store-QR scan on the login screen: activates this device as a store terminal. */
public final class ScanResultCallback implements androidx.activity.result.ActivityResultCallback<ScanIntentResult> {
    /**
     * The login screen that owns the dialog and receives the worker's result.
     */
    public final LoginActivity activity;

    public ScanResultCallback(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(ScanIntentResult scanResult) {
        // A null result, null contents or blank text means no scan. Nothing happens in that case.
        if (scanResult == null || scanResult.getContents() == null || scanResult.getContents().trim().isEmpty()) return;
        // Trimming keeps the token the same when the QR text carries surrounding spaces or a
        // trailing newline.
        String token = scanResult.getContents().trim();
        // The Android ID and the manufacturer plus model identify this device to the cloud.
        String deviceId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
        String model = Build.MANUFACTURER + " " + Build.MODEL;
        ProgressDialog pd = new ProgressDialog(activity);
        pd.setMessage("Activando terminal en este dispositivo...");
        // Not cancelable, so back or an outside tap cannot close the dialog while the worker is
        // still running.
        pd.setCancelable(false);
        pd.show();
        // AuthWorker mode 0 calls activatePosQr and posts the result to LoginPostResultTask kind 0,
        // which dismisses the dialog.
        new Thread(new AuthWorker(activity, token, deviceId, model, pd, 0)).start();
    }
}
