/*
 * Opens one of three AlertDialogs for a shop entry, picked by kind: 0 prompts for a numeric top-up
 * amount, 1 asks whether to unlink the shop's phone, and any other value asks whether to delete
 * the shop. Each positive button passes the same onConfirm callback to a follow-up listener:
 * DialogClickHandler for the top-up, and StoreDialogListener with codes 3 and 4 for unlink and
 * delete. Cancelar has no listener attached.
 */
package app.dorbevo.handlers;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import app.dorbevo.provisioner.MainActivity;

import dialog.DispatchRunnable;
import androidx.appcompat.app.AlertDialog;

public final class DialogActionClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String shopName;
    /**
     * Appears in the top-up title and is passed to StoreDialogListener, while shopName appears in
     * the unlink and delete messages and is passed to DialogClickHandler.
     */
    public final String label;
    public final Runnable onConfirm;

    public DialogActionClickListener(MainActivity activity, String shopName, String label, DispatchRunnable onConfirm, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.shopName = shopName;
        this.label = label;
        this.onConfirm = onConfirm;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                EditText amountInput = new EditText(activity);
                amountInput.setHint("Monto en MXN (ej. 500)");
                // TYPE_CLASS_NUMBER without the decimal flag gives a whole-number keyboard, so 500
                // can be typed but not 500.50.
                amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("➕ Recargar Saldo a " + label);
                builder.setView(amountInput);
                // The EditText itself is passed, so the handler reads the typed amount when
                // Recargar is pressed, not when the dialog is built.
                builder.setPositiveButton("Recargar", new DialogClickHandler(activity, amountInput, shopName, onConfirm));
                builder.setNegativeButton("Cancelar", null);
                builder.show();
                break;
            }
            case 1: {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("🔄 Desvincular Celular");
                builder.setMessage("¿Deseas desvincular el dispositivo físico de \"" + shopName
                        + "\"?\n\nEsto permitirá que la tienda escanee de nuevo el código QR desde un nuevo teléfono.");
                builder.setPositiveButton("Sí, Desvincular", new StoreDialogListener(activity, label, onConfirm, 3));
                builder.setNegativeButton("Cancelar", null);
                builder.show();
                break;
            }
            // Every kind other than 0 and 1 lands here, so any unexpected value opens the delete
            // confirmation.
            default: {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("🗑️ Eliminar Tienda");
                builder.setMessage("¿Deseas eliminar la tienda \"" + shopName + "\"?");
                builder.setPositiveButton("Eliminar", new StoreDialogListener(activity, label, onConfirm, 4));
                builder.setNegativeButton("Cancelar", null);
                builder.show();
                break;
            }
        }
    }
}
