/*
 * Handles clicks on two kinds of dialog buttons in MainActivity, chosen by mode. Mode 0 reads the
 * administrator password field, rejects a blank entry and otherwise starts a DialogTask thread
 * behind a progress dialog. Any other mode opens a confirmation dialog before expelling a Hotspot
 * session. In that case the actual disconnect happens only when the user confirms.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import app.dorbevo.provisioner.MainActivity;
import androidx.appcompat.app.AlertDialog;

/** Botones del diálogo de contraseña de administrador y de expulsión de usuarios del Hotspot. */
public final class DialogClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    /**
     * The meaning depends on mode: input is an EditText or an ActiveSession, payload is a username
     * String or a MikroTikClient, and target is an AlertDialog or a View.
     */
    public final Object input;
    public final Object payload;
    public final KeyEvent.Callback target;

    public DialogClickListener(MainActivity activity, Object input, Object payload, KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch(this.mode) {
            case 0:
                EditText input = (EditText)this.input;
                String username = (String)this.payload;
                AlertDialog dialog = (AlertDialog)this.target;
                // Trimming makes an entry of only spaces count as empty, so "   " shows the field
                // error and starts no thread.
                String passwordInput = input.getText().toString().trim();
                if (passwordInput.isEmpty()) {
                    input.setError("Ingresa la contraseña");
                } else {
                    ProgressDialog progress = new ProgressDialog(this.activity);
                    progress.setMessage("Validando credenciales de administrador...");
                    // The dialog cannot be cancelled, so the user cannot dismiss it while the
                    // DialogTask thread runs. That task receives this progress dialog, the
                    // password dialog and the field.
                    progress.setCancelable(false);
                    progress.show();
                    new Thread(new DialogTask(this.activity, username, passwordInput, progress, dialog, input)).start();
                }
                break;
            // Any mode other than 0 takes the expel path, so the fields must then hold a session,
            // a client and a View.
            default:
                ActiveSession session = (ActiveSession)this.input;
                MikroTikClient client = (MikroTikClient)this.payload;
                View view2 = (View)this.target;
                AlertDialog.Builder expBuilder = new AlertDialog.Builder(this.activity);
                expBuilder.setTitle("¿Expulsar usuario?");
                expBuilder.setMessage("¿Deseas desconectar a " + session.name + " (" + session.address + ") del Hotspot?");
                // The disconnect happens only through DialogClickHandler kind 2. Building this dialog
                // changes nothing on the router.
                expBuilder.setPositiveButton("Expulsar", new DialogClickHandler(activity, client, session, view2, 2));
                // A null listener means Cancel only closes the dialog.
                expBuilder.setNegativeButton("Cancelar", null);
                expBuilder.show();
        }

    }
}
