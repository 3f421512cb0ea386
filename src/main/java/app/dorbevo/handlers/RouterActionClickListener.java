/*
 * Handles taps on a router's action buttons, all of which use the router's name and code. Kind 0
 * opens a numeric top-up dialog whose confirm button goes to InputDialogListener. Kind 1 shares an
 * activation message containing the code through the system share chooser. Any other kind opens
 * the store QR dialog.
 */
package app.dorbevo.handlers;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import app.dorbevo.provisioner.MainActivity;
import androidx.appcompat.app.AlertDialog;

public final class RouterActionClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * The code is passed to the top-up listener in kind 0, included in the share text in kind 1,
     * and shown as the store QR otherwise.
     */
    public final String code;
    public final String routerName;
    public final MainActivity activity;

    public RouterActionClickListener(MainActivity activity, String routerName, String code, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.routerName = routerName;
        this.code = code;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0: {
                EditText input = new EditText(this.activity);
                input.setHint("Monto en MXN (ej. 500)");
                // A number-only field for whole pesos. For example, "500" is parsed later by the
                // listener the field is handed to.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                
                AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                builder.setTitle("Recargar Saldo a " + this.routerName);
                builder.setView(input);
                
                // The field, the router code and mode 1 go to InputDialogListener, and Cancel just
                // closes the dialog.
                builder.setPositiveButton("Recargar", new InputDialogListener(this.activity, input, this.code, 1));
                builder.setNegativeButton("Cancelar", null);
                builder.show();
                return;
            }
            case 1: {
                // A plain-text SEND intent; createChooser lets the user pick any app that accepts
                // it.
                Intent waIntent = new Intent("android.intent.action.SEND");
                waIntent.setType("text/plain");
                waIntent.putExtra("android.intent.extra.SUBJECT", "NovaPass - Acceso Tienda " + this.routerName);
                
                // The shared text puts the router name and the code inside fixed instructions for
                // opening store mode.
                String shareMessage = "🏪 NovaPass: Código de Activación para " + this.routerName + 
                        "\n\nAbre la aplicación NovaPass en el celular de tu negocio y pulsa 'Escanear QR para Entrar a Modo Tienda'." +
                        "\n\nCódigo seguro:\n" + this.code;
                        
                waIntent.putExtra("android.intent.extra.TEXT", shareMessage);
                this.activity.startActivity(Intent.createChooser(waIntent, "Compartir QR con " + this.routerName));
                return;
            }
            default: {
                // Any kind other than 0 or 1 shows the QR dialog for this router.
                this.activity.showStoreQrDialog(this.routerName, this.code);
                return;
            }
        }
    }
}
