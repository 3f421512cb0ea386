/*
 * Handles a tap on the Cloud tunnel option. Unless the shared PosState is paused, it records
 * cloud_wireguard in a one-element array and makes the cloud card and radio look selected while
 * de-highlighting the local ones. When the state is paused, it only shows a toast and leaves the
 * current selection and styling unchanged.
 */
package app.dorbevo.handlers;

import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

import com.google.android.material.card.MaterialCardView;

public final class CloudTunnelSelectListener implements View.OnClickListener {
    public final MainActivity activity;
    public final PosState state;
    /**
     * A one-element array passed by reference, so the mode written into index 0 here is visible to
     * any other holder of the same array.
     */
    public final String[] tunnelHolder;
    public final RadioButton localRadio;
    public final RadioButton cloudRadio;
    public final MaterialCardView cloudCard;
    public final int selectedStrokeWidth;
    public final MaterialCardView localCard;
    public final int unselectedStrokeWidth;

    public CloudTunnelSelectListener(MainActivity activity, PosState state, String[] tunnelHolder, RadioButton localRadio, RadioButton cloudRadio, MaterialCardView cloudCard, int selectedStrokeWidth, MaterialCardView localCard, int unselectedStrokeWidth) {
        this.activity = activity;
        this.state = state;
        this.tunnelHolder = tunnelHolder;
        this.localRadio = localRadio;
        this.cloudRadio = cloudRadio;
        this.cloudCard = cloudCard;
        this.selectedStrokeWidth = selectedStrokeWidth;
        this.localCard = localCard;
        this.unselectedStrokeWidth = unselectedStrokeWidth;
    }

    @Override
    public final void onClick(View v) {
        // A paused state blocks the cloud choice entirely, and the message shown attributes this
        // to insufficient flash memory.
        if (state.paused) {
            Toast.makeText(activity, "Memoria flash insuficiente para túnel Cloud", Toast.LENGTH_SHORT).show();
        } else {
            tunnelHolder[0] = "cloud_wireguard";
            // Both radios are set explicitly, so only the cloud one ends up checked whatever their
            // prior state was.
            localRadio.setChecked(false);
            cloudRadio.setChecked(true);
            cloudCard.setStrokeColor(0xFF2563EB);
            cloudCard.setStrokeWidth(selectedStrokeWidth);
            localCard.setStrokeColor(0xFFE2E8F0);
            localCard.setStrokeWidth(unselectedStrokeWidth);
        }
    }
}
