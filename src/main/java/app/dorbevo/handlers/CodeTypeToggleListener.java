/*
 * Click handler that switches an EditText between numeric and text input and records the choice in
 * a one-element boolean array shared with its creator. Code holding the same array reads index 0
 * to learn the current kind. Mode 0 picks numeric and any other mode picks text; onToggled then
 * runs so the caller can refresh dependent views.
 */
package app.dorbevo.handlers;

import android.view.View;
import android.widget.EditText;

/** Cambia el tipo de entrada del campo: {@code mode == 0} pone el flag en false y teclado numérico,
 *  cualquier otro valor pone el flag en true y teclado de texto; después ejecuta onToggled. */
public final class CodeTypeToggleListener implements View.OnClickListener {
    public final int mode;
    /**
     * Must hold at least one element; every click writes index 0.
     */
    public final boolean[] visibleState;
    public final EditText inputField;
    /**
     * Runs after the flag and input type change, so it sees the new state.
     */
    public final Runnable onToggled;

    public CodeTypeToggleListener(boolean[] visibleState, EditText inputField,
                                  Runnable onToggled, int mode) {
        this.mode = mode;
        this.visibleState = visibleState;
        this.inputField = inputField;
        this.onToggled = onToggled;
    }

    @Override
    public final void onClick(View v) {
        if (this.mode == 0) {
            this.visibleState[0] = false;
            // 2 is InputType.TYPE_CLASS_NUMBER and 1 is TYPE_CLASS_TEXT; a null field is skipped,
            // but the flag still changes.
            if (this.inputField != null) this.inputField.setRawInputType(2);
        } else {
            this.visibleState[0] = true;
            if (this.inputField != null) this.inputField.setRawInputType(1);
        }
        // Runs on every click, even when the field is null.
        this.onToggled.run();
    }
}
