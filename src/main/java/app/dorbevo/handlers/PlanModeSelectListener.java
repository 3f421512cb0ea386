/*
 * Selects the "fichas_only" mode when clicked. It writes the mode into slot 0 of an array shared
 * with its creator, checks one radio button and unchecks the other. It then restyles both cards
 * with the given stroke widths and the colours noted beside the calls.
 */
package app.dorbevo.handlers;

import android.view.View;
import android.widget.RadioButton;

import com.google.android.material.card.MaterialCardView;

public final class PlanModeSelectListener implements View.OnClickListener {

    /**
     * Only index 0 is written, so the array needs at least one element; code holding the same
     * array sees the choice after the click.
     */
    public final String[] modeHolder;
    public final RadioButton fichasRadio;
    public final RadioButton planRadio;
    public final MaterialCardView fichasCard;
    public final int fichasStrokeWidth;
    public final MaterialCardView planCard;
    public final int planStrokeWidth;

    public PlanModeSelectListener(String[] modeHolder, RadioButton rbFichas, RadioButton rbPlan,
                                  MaterialCardView cardFichas, int fichasStroke,
                                  MaterialCardView cardPlan, int planStroke) {
        this.modeHolder = modeHolder;
        this.fichasRadio = rbFichas;
        this.planRadio = rbPlan;
        this.fichasCard = cardFichas;
        this.fichasStrokeWidth = fichasStroke;
        this.planCard = cardPlan;
        this.planStrokeWidth = planStroke;
    }

    @Override
    public final void onClick(View view) {
        modeHolder[0] = "fichas_only";
        fichasRadio.setChecked(true);
        planRadio.setChecked(false);
        fichasCard.setStrokeColor(-15681151);  // 0xFF10B981 (selected green)
        fichasCard.setStrokeWidth(fichasStrokeWidth);
        planCard.setStrokeColor(-1906448);     // 0xFFE2E8F0 (deselected gray)
        planCard.setStrokeWidth(planStrokeWidth);
    }
}
