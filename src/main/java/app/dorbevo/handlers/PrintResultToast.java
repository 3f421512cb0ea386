/*
 * Reports the result of a print or cash operation with a toast on the activity: which picks the
 * pair of messages and success picks one of them, while codes 4 and 5 also reload the cash report
 * on success.
 */
package app.dorbevo.handlers;

import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

public final class PrintResultToast implements Runnable {
    /**
     * Message selector; codes 0 to 7 have their own branch and any other value takes the default,
     * which shows the same texts as 7.
     */
    public final int which;
    public final MainActivity activity;
    public final boolean success;

    public PrintResultToast(MainActivity mainActivity, boolean success, int which) {
        this.which = which;
        this.activity = mainActivity;
        this.success = success;
    }

    @Override
    public final void run() {
        int which = this.which;
        boolean success = this.success;
        MainActivity mainActivity = this.activity;
        // Toast.makeText needs a thread with a Looper, so run must execute on one such as the main
        // thread.
        switch (which) {
            case 0: {
                int screen = MainActivity.DEFAULT_SCREEN;
                Toast.makeText(mainActivity, success ? "✓ Recibo impreso correctamente." : "Error al imprimir recibo.", 0).show();
                return;
            }
            case 1: {
                int screen = MainActivity.DEFAULT_SCREEN;
                (success ? Toast.makeText(mainActivity, "✓ Ticket de prueba impreso correctamente.", 0) : Toast.makeText(mainActivity, "Error al imprimir. Verifica que la impresora esté encendida.", 1)).show();
                return;
            }
            case 2: {
                int screen = MainActivity.DEFAULT_SCREEN;
                (success ? Toast.makeText(mainActivity, "✓ Ticket de corte de caja impreso.", 0) : Toast.makeText(mainActivity, "Error al imprimir ticket.", 0)).show();
                return;
            }
            case 3: {
                int screen = MainActivity.DEFAULT_SCREEN;
                Toast.makeText(mainActivity, success ? "✓ Resumen impreso." : "Error al imprimir.", 0).show();
                return;
            }
            case 4: {
                int screen = MainActivity.DEFAULT_SCREEN;
                // On failure this branch shows nothing and leaves the report untouched; on success
                // the report reloads after the toast.
                if (success) {
                    Toast.makeText(mainActivity, "✓ Deuda liquidada con éxito.", 0).show();
                    mainActivity.loadCashReport();
                    return;
                }
                return;
            }
            case 5: {
                int screen = MainActivity.DEFAULT_SCREEN;
                // Same pattern as code 4: a successful top-up triggers loadCashReport, and a
                // failure is silent here.
                if (success) {
                    Toast.makeText(mainActivity, "✓ Saldo recargado exitosamente.", 0).show();
                    mainActivity.loadCashReport();
                    return;
                }
                return;
            }
            case 6: {
                int screen = MainActivity.DEFAULT_SCREEN;
                (success ? Toast.makeText(mainActivity, "✓ Ticket de corte impreso.", 0) : Toast.makeText(mainActivity, "Error al imprimir ticket.", 0)).show();
                return;
            }
            case 7: {
                int screen = MainActivity.DEFAULT_SCREEN;
                (success ? Toast.makeText(mainActivity, "✓ Ficha impresa en térmica con éxito", 0) : Toast.makeText(mainActivity, "Error al comunicar con la impresora térmica", 0)).show();
                return;
            }
            default: {
                int screen = MainActivity.DEFAULT_SCREEN;
                (success ? Toast.makeText(mainActivity, "✓ Ficha impresa en térmica con éxito", 0) : Toast.makeText(mainActivity, "Error al comunicar con la impresora térmica", 0)).show();
                return;
            }
        }
    }
}
