/*
 * Handles two kinds of clicks, chosen by action. With action 0 it is a PIN-pad key: each press
 * appends key to the activity's shared pinBuffer, up to four characters. When the fourth arrives,
 * the PIN is compared with pos_pin_code in preferences. A match unlocks the terminal at once;
 * anything else starts a CloudRequestRunnable on a new thread with the device's ANDROID_ID. Any
 * other action copies key to the clipboard as a PIN.
 */
package app.dorbevo.handlers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

public final class PinPadClickListener implements View.OnClickListener {

    public final int action;
    public final MainActivity activity;
    public final String key;

    public PinPadClickListener(MainActivity activity, String key, int action) {
        this.action = action;
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final void onClick(View v) {
        int action = this.action;
        String key = this.key;
        MainActivity activity = this.activity;
        switch (action) {
            case 0: {
                StringBuilder pinBuffer = activity.pinBuffer;
                // Presses are ignored once four characters are held, so the check below runs once
                // per filled buffer until something else shortens it.
                if (pinBuffer.length() < 4) {
                    pinBuffer.append(key);
                    activity.updatePinDisplay();
                    // For example, pressing 1, 2 and 3 only updates the display; pressing 4 makes
                    // "1234" and triggers the check.
                    if (pinBuffer.length() == 4) {
                        String enteredPin = pinBuffer.toString();
                        String savedPin = ((SharedPreferences) activity.sessionStore.prefs).getString("pos_pin_code", "");
                        // No matching local PIN: verify it remotely for this device
                        if ((savedPin == null || savedPin.isEmpty()) || !savedPin.equals(enteredPin)) {
                            String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                            new Thread(new CloudRequestRunnable(activity, androidId, enteredPin, 1)).start();
                        } else {
                            // Local success closes the PIN dialog first, then schedules the idle
                            // lock so the terminal locks again later.
                            activity.dismissPinDialog();
                            activity.scheduleIdleLock();
                            Toast.makeText(activity, "\u2713 Terminal desbloqueada", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }
            default: {
                // Non-zero action: key is the PIN to copy, placed on the clipboard under the label
                // "PIN".
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("PIN", key));
                Toast.makeText(activity, "PIN " + key + " copiado", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
