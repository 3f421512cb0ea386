/*
 * Fills a text field with a preset value chosen by kind, covering durations, data caps and speed
 * limits.
 */
package app.dorbevo.handlers;

import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

public final class PresetTextClickListener implements View.OnClickListener {
    /**
     * Values 0 to 15 map to fixed strings in onClick; 13 and 14 both write Ilimitado, and any
     * other value, negatives included, writes 1GB.
     */
    public final int kind;
    public final TextInputEditText field;

    public PresetTextClickListener(TextInputEditText field, int kind) {
        this.kind = kind;
        this.field = field;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            // setText replaces the whole field content, so tapping a preset discards whatever the
            // user had typed.
            case 0: field.setText("1h");
                     break;
            case 1: field.setText("2GB");
                     break;
            case 2: field.setText("5GB");
                     break;
            // Sin límite and Ilimitado are different strings, so whatever reads this field gets
            // different text from the two presets.
            case 3: field.setText("Sin límite");
                     break;
            case 4: field.setText("2M/1M");
                     break;
            case 5: field.setText("3M/1M");
                     break;
            case 6: field.setText("5M/2M");
                     break;
            case 7: field.setText("10M/3M");
                     break;
            case 8: field.setText("3h");
                     break;
            case 9: field.setText("1d");
                     break;
            case 10: field.setText("3d");
                      break;
            case 11: field.setText("7d");
                      break;
            case 12: field.setText("30d");
                      break;
            case 13: field.setText("Ilimitado");
                      break;
            case 14: field.setText("Ilimitado");
                      break;
            case 15: field.setText("500MB");
                      break;
            default: field.setText("1GB");
                      break;
        }
    }
}
