/*
 * Writes a fixed preset into a text field when clicked, picked by the index given at construction.
 * Indexes 0, 1 and the default give speed pairs, 3 to 6 give durations, and 2 clears the field.
 */
package app.dorbevo.handlers;

import android.view.View;
import android.widget.EditText;

public final class PresetClickListener implements View.OnClickListener {
    public final int presetIndex;
    public final EditText targetField;

    public PresetClickListener(EditText targetField, int presetIndex) {
        this.presetIndex = presetIndex;
        this.targetField = targetField;
    }

    @Override
    public final void onClick(View view) {
        EditText editText = this.targetField;
        switch (presetIndex) {
            case 0:
                editText.setText("5M/10M");
                return;
            case 1:
                editText.setText("10M/20M");
                return;
            case 2:
                editText.setText("");
                return;
            case 3:
                editText.setText("1d");
                return;
            case 4:
                editText.setText("7d");
                return;
            case 5:
                editText.setText("30d");
                return;
            case 6:
                editText.setText("Permanente");
                return;
            // Any index outside 0 to 6, negative ones included, falls back to the 2M/5M preset.
            default:
                editText.setText("2M/5M");
                return;
        }
    }
}
