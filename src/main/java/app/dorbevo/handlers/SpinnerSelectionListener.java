/*
 * Refreshes the activity's voucher preview each time the spinner's selection changes, ignoring
 * which item was picked.
 */
package app.dorbevo.handlers;

import android.view.View;
import android.widget.AdapterView;

import app.dorbevo.provisioner.MainActivity;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;

    public SpinnerSelectionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View v, int pos, long id) {
        int i = MainActivity.DEFAULT_SCREEN;
        activity.updateVoucherPreview();
    }

    /**
     * Losing the selection leaves the preview as it was.
     */
    @Override
    public final void onNothingSelected(AdapterView parent) {
    }
}
