/*
 * Handles an input dialog's positive button in one of two ways, chosen by mode. In mode 0 the text
 * is treated as an e-mail: a login derived from it is saved on the activity's session store, the
 * UI is refreshed and checkout starts with the router MAC and store id. Any other mode parses the
 * text as a whole-number amount, converts it to cents and hands it to a Worker on a new thread.
 */
package app.dorbevo.handlers;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

import tasks.Worker;

/**
 * The listener is immutable; the fourth field carries the store id in mode 0 and is passed to
 * Worker as its key in the other modes.
 */
public final class InputDialogListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final MainActivity activity;
    public final EditText input;
    public final String storeId;

    /**
     * Modo 0: valida el e-mail introducido, prepara la sesión y abre el checkout.
     * Otro modo: lee un importe y lo procesa en un hilo aparte.
     */
    public InputDialogListener(MainActivity activity, EditText input, String storeId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.storeId = storeId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mode != 0) {
            MainActivity activity = this.activity;
            EditText amountInput = this.input;
            String apiKey = this.storeId;
            int index = MainActivity.DEFAULT_SCREEN;
            String text2 = amountInput.getText().toString().trim();
            // Empty input closes the dialog silently, with no toast and no work started.
            if (!text2.isEmpty()) {
                int cents;
                try {
                    // Whole units only: "12" gives 1200 cents. "12.5" or letters throw
                    // NumberFormatException, and values above 21474836 overflow int when
                    // multiplied by 100 and throw ArithmeticException; both cases show the
                    // invalid-amount toast.
                    cents = Math.multiplyExact(Integer.parseInt(text2), 100);
                } catch (NumberFormatException | ArithmeticException e) {
                    Toast.makeText(activity, "Ingresa un monto v\u00e1lido.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Runnable task = new Worker(activity, apiKey, cents, 3);
                new Thread(task).start();
            }
            return;
        }
        MainActivity activity = this.activity;
        EditText emailInput = this.input;
        String storeId = this.storeId;
        int index = MainActivity.DEFAULT_SCREEN;
        String email = emailInput.getText().toString().trim().toLowerCase();
        // The check is loose: the text passes when it contains both '@' and '.' anywhere, in any
        // order.
        if (email.isEmpty() || !email.contains("@") || !email.contains(".")) {
            Toast.makeText(activity, "Por favor ingresa un correo electr\u00f3nico v\u00e1lido", Toast.LENGTH_SHORT).show();
            return;
        }
        String name = email.substring(0, email.indexOf('@'));
        // The login is saved before the UI refresh and checkout calls that follow.
        activity.sessionStore.saveLogin(email, name, "guest_converted");
        activity.applyModeUi();
        activity.startStripeCheckout(email, name, activity.sessionStore.getRouterMac(), storeId);
    }
}
