/*
 * Handles a click from one of two text-input dialogs on MainActivity by reading the shared
 * EditText, then either asking the activity to look up an order or saving a new cashier name to
 * the activity's session preferences, refreshing its label and showing a toast.
 */
package app.dorbevo.handlers;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

/** Clics del diálogo de recuperar orden (botón positivo) y del diálogo de cajero. */
public final class PosInputDialogListener implements DialogInterface.OnClickListener {
    /**
     * Fixed at construction, so one listener instance always performs the same action.
     */
    public final int mode;
    public final MainActivity activity;
    public final EditText input;

    public PosInputDialogListener(MainActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    /**
     * The which argument is ignored, so every button this listener is attached to triggers the
     * same action.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 0 looks up an order number. Any other mode renames the cashier.
        switch (this.mode) {
            case 0:
                String orderNumber = this.input.getText().toString().trim();
                // An empty or blank entry is ignored without a message.
                if (!orderNumber.isEmpty()) {
                    // Receives the trimmed text; for example "  1042 " becomes "1042".
                    this.activity.queryOnlineOrder(orderNumber);
                }
                break;
            default:
                String newName = this.input.getText().toString().trim();
                if (!newName.isEmpty()) {
                    // Saved with apply(), so the write finishes in the background. The label below
                    // updates right away.
                    SharedPreferences.Editor editor = ((SharedPreferences) this.activity.sessionStore.prefs).edit();
                    editor.putString("pos_cashier_name", !newName.trim().isEmpty() ? newName.trim() : "Cajero 1").apply();
                    TextView cashierNameText = this.activity.cashierNameText;
                    // The label may be null when the cashier view is not shown. Only the stored
                    // value changes then.
                    if (cashierNameText != null) {
                        // Uses the name already trimmed above, so surrounding spaces never reach
                        // the label or the toast.
                        cashierNameText.setText("👤 Cajero: " + newName + " \u270f\ufe0f");
                    }
                    Toast.makeText(this.activity, "✓ Cajero actualizado: ".concat(newName), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
