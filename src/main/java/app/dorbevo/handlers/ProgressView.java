/*
 * Holds the widgets of one progress dialog and offers three entry points. Each entry point only
 * posts a task to DialogHelper.mainHandler and never touches a widget itself. The widget changes
 * therefore happen on the handler's thread, in the order the calls were made.
 */
package app.dorbevo.handlers;

import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import dialog.DispatchRunnable;

/** Diálogo de progreso. */
public final class ProgressView {
    public final Dialog dialog;
    public final TextView stepLabel;
    public final TextView percentText;
    public final ProgressBar progressBar;
    public final TextView statusText;
    public final TextView detailText;
    public final NestedScrollView scrollView;

    public ProgressView(Dialog dialog, TextView stepLabel, TextView percentText, ProgressBar progressBar, TextView statusText, TextView detailText, NestedScrollView scrollView) {
        this.dialog = dialog;
        this.stepLabel = stepLabel;
        this.percentText = percentText;
        this.progressBar = progressBar;
        this.statusText = statusText;
        this.detailText = detailText;
        this.scrollView = scrollView;
    }

    /**
     * The arguments are (current, max), but ProgressUpdateTask takes max first, so they are
     * swapped here to match its order.
     */
    public final void updateProgress(int current, int max, String message) {
        DialogHelper.mainHandler.post(new ProgressUpdateTask(max, current, 0, this, message));
    }

    /**
     * ProgressStepTask kind 0 goes into the same handler queue, so it runs after any updates
     * posted before it.
     */
    public final void reset() {
        DialogHelper.mainHandler.post(new ProgressStepTask(this, 0));
    }

    /**
     * The message is wrapped in DispatchRunnable kind 4 and queued behind earlier posts.
     */
    public final void postLog(String message) {
        DialogHelper.mainHandler.post(new DispatchRunnable(this, 4, message));
    }
}
