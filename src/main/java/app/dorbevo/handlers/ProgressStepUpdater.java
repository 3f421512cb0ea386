/*
 * Sets a progress dialog's message to one of three numbered step texts. Step 0 and step 1 choose
 * the first and second texts. Any other value, including a negative one, shows the third.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;

public final class ProgressStepUpdater implements Runnable {

    public final int step;
    public final ProgressDialog dialog;

    public ProgressStepUpdater(ProgressDialog dialog, int step) {
        this.step = step;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        int step = this.step;
        ProgressDialog d = this.dialog;
        switch (step) {
            case 0:
                d.setMessage("[1/3] Identificando equipo y número de serie...");
                break;
            case 1:
                d.setMessage("[2/3] Solicitando enlace seguro al VPS Voltix...");
                break;
            default:
                d.setMessage("[3/3] Inyectando canal seguro y usuario de servicio...");
                break;
        }
    }
}
