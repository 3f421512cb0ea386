/*
 * Drives a three-button segmented control: a click records the chosen index in a shared
 * one-element array, restyles all three buttons so only the chosen one is filled, then runs a
 * callback. Each button keeps its own accent color, 0xFF2563EB, 0xFFEF4444 and 0xFFF59E0B, used as
 * the fill with white text when chosen and as the text color on a transparent fill otherwise.
 */
package app.dorbevo.handlers;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;


import app.dorbevo.provisioner.MainActivity;

import com.google.android.material.button.MaterialButton;

public final class SegmentSelectClickListener implements View.OnClickListener {
    /**
     * Button this listener stands for: 0 selects the first, 1 the second, and any other value the
     * third, storing 2.
     */
    public final int index;
    /**
     * Shared with the creator, which reads the choice from index 0; it must have at least one
     * element.
     */
    public final int[] selection;
    public final MaterialButton firstButton;
    public final MaterialButton secondButton;
    public final MaterialButton thirdButton;
    /**
     * Runs after the selection and colors are updated, so it already sees the new value in
     * selection.
     */
    public final Runnable callback;

    public SegmentSelectClickListener(int[] selection, MaterialButton firstButton, MaterialButton secondButton, MaterialButton thirdButton, Runnable callback, int index) {
        this.index = index;
        this.selection = selection;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // Each case sets all three buttons, not just the clicked one, so a previous choice is
        // cleared without tracking it.
        switch (index) {
            case 0:
                int i = MainActivity.DEFAULT_SCREEN;
                selection[0] = 0;
                firstButton.setBackgroundTintList(ColorStateList.valueOf(0xFF2563EB));
                firstButton.setTextColor(0xFFFFFFFF);
                secondButton.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                secondButton.setTextColor(0xFFEF4444);
                thirdButton.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                thirdButton.setTextColor(0xFFF59E0B);
                callback.run();
                break;
            case 1:
                int i2 = MainActivity.DEFAULT_SCREEN;
                selection[0] = 1;
                firstButton.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                firstButton.setTextColor(0xFF2563EB);
                secondButton.setBackgroundTintList(ColorStateList.valueOf(0xFFEF4444));
                secondButton.setTextColor(0xFFFFFFFF);
                thirdButton.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                thirdButton.setTextColor(0xFFF59E0B);
                callback.run();
                break;
            default:
                int i3 = MainActivity.DEFAULT_SCREEN;
                selection[0] = 2;
                firstButton.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                firstButton.setTextColor(0xFF2563EB);
                secondButton.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
                secondButton.setTextColor(0xFFEF4444);
                thirdButton.setBackgroundTintList(ColorStateList.valueOf(0xFFF59E0B));
                thirdButton.setTextColor(0xFFFFFFFF);
                callback.run();
                break;
        }
    }
}
