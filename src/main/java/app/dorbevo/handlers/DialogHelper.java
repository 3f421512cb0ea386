/*
 * Builds the app's dialogs. Confirmation dialogs are posted to the main thread through a shared
 * Handler. Progress dialogs are inflated and shown directly by showProgress, which returns a
 * ProgressView holding the dialog and the views it can update. showSimpleDialog is postDialog with
 * no cancel action and no cancel button text.
 */
package app.dorbevo.handlers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import app.dorbevo.provisioner.R;

import com.google.android.material.button.MaterialButton;

public abstract class DialogHelper {

    /**
     * Bound to the main looper, so posted dialog tasks run on the UI thread whichever thread calls
     * postDialog.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void showSimpleDialog(Context context, String icon, String title, String badge, String message, String btnText, Runnable onConfirm) {
        postDialog(context, onConfirm, null, icon, title, badge, message, btnText, null);
    }

    public static void postDialog(Context context, Runnable onConfirm, Runnable onCancel, String icon, String title, String badge, String message, String btnText, String btnCancelText) {
        // Returns at once; the dialog is built later when the main thread runs the task, so
        // callers must not expect it to exist yet.
        mainHandler.post(new ConfirmDialogTask(context, onConfirm, onCancel, icon, title, badge, message, btnText, btnCancelText));
    }

    public static ProgressView showProgress(Context context, String title, String subTitle, String initialAction) {
        // A finishing or destroyed activity gets a ProgressView with every field null instead of a
        // dialog, and the skip is logged as an error.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                AppLog.logError("DialogHelper", "showProgress omitido: Actividad terminada o destruida");
                return new ProgressView(null, null, null, null, null, null, null);
            }
        }

        AppLog.logWarning("DialogHelper", "Progreso iniciado: " + subTitle + " - " + initialAction);

        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_progress_neon);
        // Not cancelable, so back presses and outside taps leave it open.
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving a full-width window sized to its
            // content.
            dialog.getWindow().setLayout(-1, -2);
        }

        TextView txtTitle = dialog.findViewById(R.id.txt_progress_title);
        TextView txtSubtitle = dialog.findViewById(R.id.txt_progress_subtitle);
        TextView txtAction = dialog.findViewById(R.id.txt_progress_action);
        TextView txtPercent = dialog.findViewById(R.id.txt_progress_percent);
        ProgressBar progressBar = dialog.findViewById(R.id.progress_bar_horizontal);
        TextView txtDetailStep = dialog.findViewById(R.id.txt_progress_detail_step);
        TextView txtDetailLabel = dialog.findViewById(R.id.txt_progress_detail);
        NestedScrollView scrollLog = dialog.findViewById(R.id.scroll_terminal_log);
        MaterialButton btnCancel = dialog.findViewById(R.id.btn_progress_cancel);

        // An empty title keeps the layout's default text; a null title throws here, so callers
        // must pass at least an empty string.
        if (!title.isEmpty()) {
            txtTitle.setText(title);
        }

        txtSubtitle.setText(subTitle);
        // A null initial action leaves the layout's text in place.
        if (initialAction != null) {
            txtAction.setText(initialAction);
        }

        dialog.show();
        return new ProgressView(dialog, txtAction, txtPercent, progressBar, txtDetailStep, txtDetailLabel, scrollLog);
    }

}
