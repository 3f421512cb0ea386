/*
 * Adjusts a one-element counter within the range 1 to 50 and calls onChange only when the value
 * actually changes.
 */
package app.dorbevo.handlers;

import android.view.View;


import app.dorbevo.provisioner.MainActivity;

/** Stepper (+ / -): ajusta el contador y ejecuta onChange. {@code direction == 0} decrementa
 *  (mínimo 1), cualquier otro valor incrementa (máximo 50). */
public final class StepperClickListener implements View.OnClickListener {
    public final int direction;
    /**
     * This is an array, so listeners built on the same array share and change one value.
     */
    public final int[] counter;
    public final Runnable onChange;

    public StepperClickListener(int[] counter, MultiTaskRunnable onChange, int direction) {
        this.direction = direction;
        this.counter = counter;
        this.onChange = onChange;
    }

    @Override
    public final void onClick(View v) {
        // At 1 a decrement does nothing, and at 50 an increment does nothing, so onChange is
        // skipped in those cases.
        if (direction == 0) {
            if (counter[0] > 1) {
                counter[0]--;
                onChange.run();
            }
        } else if (counter[0] < 50) {
            counter[0]++;
            onChange.run();
        }
    }
}
