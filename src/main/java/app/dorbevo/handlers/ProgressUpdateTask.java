/*
 * Applies a progress update on the main thread. Mode 0 writes the percentage, the step label and
 * an optional status line directly into a ProgressView's widgets. Other modes forward the values
 * to the ProgressView held by a CloudApiClient, which posts a new update and a log entry back
 * through the main handler.
 */
package app.dorbevo.handlers;

import app.cloud.client.CloudApiClient;

/** Actualiza el diálogo de progreso. */
public final class ProgressUpdateTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int max;
    public final int current;
    public final String message;

    public ProgressUpdateTask(int max, int current, int mode, Object target, String message) {
        this.mode = mode;
        this.target = target;
        this.max = max;
        this.current = current;
        this.message = message;
    }

    @Override
    public final void run() {
        int percent;
        // Runs on the main thread. Mode 0 targets a ProgressView, and any other mode targets the
        // object whose field payload is a ProgressView.
        switch(this.mode) {
            case 0:
                ProgressView view = (ProgressView)this.target;
                percent = 0;
                // A max of 0 or less leaves the percentage at 0 and avoids dividing by zero.
                if (this.max > 0) {
                    // For example, current 3 and max 8 give 37.5, which rounds to 38.
                    double result = (double)this.current * 100.0 / (double)this.max;
                    percent = (int)Math.round(result);
                }

                // The percentage is capped when current exceeds max. For 12 of 10, the bar shows
                // 100% while the label still reads "Paso 12 de 10".
                if (percent > 100) {
                    percent = 100;
                }

                view.progressBar.setProgress(percent);
                view.percentText.setText(percent + "%");
                String stepStr = "Paso " + this.current + " de " + this.max + " (" + percent + "%)";
                view.stepLabel.setText(stepStr);
                // A null or empty message keeps the status text that was shown before.
                if (this.message != null && !this.message.isEmpty()) {
                    view.statusText.setText(this.message);
                }
                break;
            default:
                // The forwarded calls do not touch the widgets directly. They each post another
                // task to the main handler, so the update appears on a later pass.
                CloudApiClient progressController = (CloudApiClient)this.target;
                ((ProgressView)progressController.first).updateProgress(this.max, this.current, this.message);
                ((ProgressView)progressController.first).postLog(this.message);
        }

    }
}
