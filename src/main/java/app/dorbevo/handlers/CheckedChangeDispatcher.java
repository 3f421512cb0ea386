/*
 * Reacts to a CompoundButton's checked state in one of two ways, picked by the kind fixed at
 * construction. Kind 0 rewrites MainActivity's mode panel: it hides or shows the router selection
 * row and swaps the title, badge and description texts between the roaming and local wordings,
 * skipping any view field that is null. Kind 1 stores the switch value under
 * voice_assistant_enabled in the AuraPrefs preferences and speaks a confirmation only when it is
 * turned on. Any other kind does nothing.
 */
package app.dorbevo.handlers;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.dorbevo.provisioner.MainActivity;
import com.google.android.material.chip.Chip;

/**
 * Routes checked-state changes by kind: 0 toggles the roaming/local mode panel, 1 persists the
 * voice-assistant switch. Both kinds require host to be a MainActivity.
 */
public final class CheckedChangeDispatcher implements CompoundButton.OnCheckedChangeListener {
    /**
     * Selects the branch in onCheckedChanged; values other than 0 and 1 fall through the switch
     * with no effect.
     */
    public final int kind;
    /**
     * Typed as KeyEvent.Callback, but both branches cast it to MainActivity, so any other host
     * throws ClassCastException on the first change.
     */
    public final KeyEvent.Callback host;

    public CheckedChangeDispatcher(KeyEvent.Callback host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) host;
                View routerRow = activity.routerSelectRow;
                TextView descriptionView;
                String description;
                if (isChecked) {
                    // Each view field is null-checked on its own, so a screen with only some of
                    // these views still gets whichever ones exist.
                    if (routerRow != null) {
                        routerRow.setVisibility(View.GONE);
                    }
                    TextView titleView = activity.batchTotalText;
                    if (titleView != null) {
                        titleView.setText("🌐 Modo Roaming (Toda la flota)");
                    }
                    TextView badgeView = activity.modeBadgeText;
                    if (badgeView != null) {
                        badgeView.setText("Multi-Sitio");
                        // Roaming sets a drawable resource as the badge background, while local
                        // mode sets a flat color, so each branch has to set the background itself.
                        activity.modeBadgeText.setBackgroundResource(2131165316);
                    }
                    descriptionView = activity.batchProfitText;
                    // A missing description view ends the handler early, after the row, title and
                    // badge have already been updated.
                    if (descriptionView == null) {
                        return;
                    }
                    description = "Las fichas podrán usarse en cualquiera de tus routers vinculados.";
                } else {
                    if (routerRow != null) {
                        routerRow.setVisibility(View.VISIBLE);
                    }
                    TextView titleView = activity.batchTotalText;
                    if (titleView != null) {
                        titleView.setText("📍 Modo Local (Un MikroTik)");
                    }
                    TextView badgeView = activity.modeBadgeText;
                    if (badgeView != null) {
                        badgeView.setText("Aislado");
                        activity.modeBadgeText.setBackgroundColor(Color.parseColor("#64748B"));
                    }
                    descriptionView = activity.batchProfitText;
                    if (descriptionView == null) {
                        return;
                    }
                    description = "Las fichas solo funcionarán en el router seleccionado.";
                }
                descriptionView.setText(description);
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) host;
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so later reads in this process see the new value immediately.
                activity.getSharedPreferences("AuraPrefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("voice_assistant_enabled", isChecked).apply();
                // Turning the assistant off is silent; only enabling it is announced.
                if (isChecked) {
                    activity.speak("Asistente de voz activado");
                }
                break;
            }
        }
    }
}
