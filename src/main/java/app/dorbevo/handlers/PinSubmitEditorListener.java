/*
 * Submits the PIN from MainActivity's pinCodeInput when an editor action fires, whatever the
 * action id or key event, and reads that field rather than the view passed in. A non-empty trimmed
 * PIN hides the keyboard, calls queryOnlineOrder and returns true. An empty one returns false,
 * leaving the action unconsumed.
 */
package app.dorbevo.handlers;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.dorbevo.provisioner.MainActivity;

public final class PinSubmitEditorListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public PinSubmitEditorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String pinText = activity.pinCodeInput.getText().toString().trim();
        if (!pinText.isEmpty()) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(activity.pinCodeInput.getWindowToken(), 0);
            activity.queryOnlineOrder(pinText);
            return true;
        }
        return false;
    }
}
