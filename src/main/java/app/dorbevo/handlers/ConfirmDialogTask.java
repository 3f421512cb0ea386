/*
 * Runs one of two UI jobs, chosen by the constructor used. Mode 0 builds and shows a confirmation
 * dialog from plain strings and two callbacks. Mode 1 shows the spinner, empties the alert list,
 * hides the stats text and hands every view to a PosAlertUpdater on a new thread. The eight Object
 * fields are shared slots whose types depend on the mode, so run casts each one back exactly as
 * the matching constructor filled it. In mode 0 the button clicks go through DismissAndRunListener
 * or DialogDismissListener, which close the dialog before any callback runs.
 */
package app.dorbevo.handlers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Modo 0: muestra el diálogo de confirmación.
 * Modo 1: prepara la lista y consulta las alertas en segundo plano.
 * Los campos guardan valores distintos según el modo.
 */
public final class ConfirmDialogTask implements Runnable {
    /**
     * Only the constructors set this, to 0 or 1, and run treats any value other than 0 as mode 1.
     */
    public final int mode;
    public final Context context;
    /**
     * Each slot holds a String, a Runnable or a view depending on mode, so the casts in run must
     * stay in step with the assignments in both constructors.
     */
    public final Object titleOrProgressBar;
    public final Object messageOrListContainer;
    public final Object detailsOrStatsText;
    public final Object vendorOrDialog;
    public final Object confirmTextOrAlertCard;
    public final Object onConfirmOrCountText;
    public final Object cancelTextOrAlertTitle;
    public final Object onCancelOrAlertIcon;

    // Mode 0 constructor
    public ConfirmDialogTask(Context context, Runnable onConfirm, Runnable onCancel, String title,
                             String message, String details, String vendor, String confirmText, String cancelText) {
        this.mode = 0;
        this.context = context;
        this.titleOrProgressBar = title;
        this.messageOrListContainer = message;
        this.detailsOrStatsText = details;
        this.vendorOrDialog = vendor;
        this.confirmTextOrAlertCard = confirmText;
        this.onConfirmOrCountText = onConfirm;
        this.cancelTextOrAlertTitle = cancelText;
        this.onCancelOrAlertIcon = onCancel;
    }

    // Mode 1 constructor
    public ConfirmDialogTask(MainActivity mainActivity, ProgressBar progressBar, LinearLayout listContainer,
                             TextView statsText, Dialog dialog, MaterialCardView alertCard,
                             TextView alertTitle, TextView countText, ImageButton alertIcon) {
        this.mode = 1;
        this.context = mainActivity;
        this.titleOrProgressBar = progressBar;
        this.messageOrListContainer = listContainer;
        this.detailsOrStatsText = statsText;
        this.vendorOrDialog = dialog;
        this.confirmTextOrAlertCard = alertCard;
        // The alert title goes into the slot named for cancel text and the count text into the one
        // named for onConfirm; run reads them from the same slots, so a change here must be
        // mirrored there.
        this.cancelTextOrAlertTitle = alertTitle;
        this.onConfirmOrCountText = countText;
        this.onCancelOrAlertIcon = alertIcon;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                String title = (String) this.titleOrProgressBar;
                String message = (String) this.messageOrListContainer;
                String details = (String) this.detailsOrStatsText;
                String vendor = (String) this.vendorOrDialog;
                String confirmText = (String) this.confirmTextOrAlertCard;
                Runnable onConfirm = (Runnable) this.onConfirmOrCountText;
                String cancelText = (String) this.cancelTextOrAlertTitle;
                Runnable onCancel = (Runnable) this.onCancelOrAlertIcon;
                // A context that is not an Activity skips this check. For an Activity that is
                // finishing or destroyed, showing a window would fail, so the request is logged
                // and dropped.
                if (this.context instanceof Activity) {
                    Activity activity = (Activity) this.context;
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        AppLog.logError("DialogHelper", "showConfirm omitido: Actividad terminada o destruida");
                        return;
                    }
                }
                Dialog dialog = new Dialog(this.context);
                // 1 is Window.FEATURE_NO_TITLE, so only the custom layout is drawn; Android
                // requires it to be requested before setContentView.
                dialog.requestWindowFeature(1);
                dialog.setContentView(R.layout.dialog_confirm);
                if (dialog.getWindow() != null) {
                    // A transparent background with match-parent width and wrap-content height
                    // (-1, -2) leaves the window without a frame of its own around the layout.
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    dialog.getWindow().setLayout(-1, -2);
                }
                TextView titleView = (TextView) dialog.findViewById(R.id.confirm_title);
                TextView messageView = (TextView) dialog.findViewById(R.id.confirm_message);
                TextView detailsView = (TextView) dialog.findViewById(R.id.confirm_details);
                TextView vendorView = (TextView) dialog.findViewById(R.id.confirm_vendor);
                MaterialButton confirmButton = (MaterialButton) dialog.findViewById(R.id.btn_confirm_accept);
                MaterialButton cancelButton = (MaterialButton) dialog.findViewById(R.id.btn_confirm_cancel);
                // A null or empty title keeps the layout's own text. Message and vendor are
                // skipped only when null, so an empty string clears them.
                if (title != null && !title.isEmpty()) {
                    titleView.setText(title);
                }
                if (message != null) {
                    messageView.setText(message);
                }
                // Details are shown (0, VISIBLE) only when non-empty; otherwise the view is set to
                // GONE (8) so it takes no space.
                if (details != null && !details.isEmpty()) {
                    detailsView.setVisibility(0);
                    detailsView.setText(details);
                } else {
                    detailsView.setVisibility(8);
                }
                if (vendor != null) {
                    vendorView.setText(vendor);
                }
                View.OnClickListener onClickListener;
                // With null or empty confirm text the button keeps its layout label and only
                // closes the dialog, so onConfirm is not run in that case.
                if (confirmText != null && !confirmText.isEmpty()) {
                    confirmButton.setText(confirmText);
                    onClickListener = new DismissAndRunListener(dialog, onConfirm, 0);
                } else {
                    onClickListener = new DialogDismissListener(dialog, 0);
                }
                confirmButton.setOnClickListener(onClickListener);
                // Without cancel text the cancel button is hidden, so onCancel can never fire.
                if (cancelText != null && !cancelText.isEmpty()) {
                    cancelButton.setVisibility(0);
                    cancelButton.setText(cancelText);
                    cancelButton.setOnClickListener(new DismissAndRunListener(dialog, onCancel, 1));
                } else {
                    cancelButton.setVisibility(8);
                }
                // Any exception from show() is logged instead of propagating out of run.
                try {
                    dialog.show();
                } catch (Exception e) {
                    AppLog.logException("DialogHelper", "Error al mostrar diálogo confirm: " + e.getMessage(), e);
                }
                return;
            default:
        }
        // Mode 1 path: the cast needs the MainActivity given to the second constructor.
        MainActivity mainActivity = (MainActivity) this.context;
        ProgressBar progressBar = (ProgressBar) this.titleOrProgressBar;
        LinearLayout listContainer = (LinearLayout) this.messageOrListContainer;
        TextView statsText = (TextView) this.detailsOrStatsText;
        Dialog alertDialog = (Dialog) this.vendorOrDialog;
        MaterialCardView alertCard = (MaterialCardView) this.confirmTextOrAlertCard;
        TextView alertTitle = (TextView) this.cancelTextOrAlertTitle;
        TextView countText = (TextView) this.onConfirmOrCountText;
        ImageButton alertIcon = (ImageButton) this.onCancelOrAlertIcon;
        // The spinner is shown and old rows and stats are cleared before the worker starts.
        progressBar.setVisibility(0);
        listContainer.removeAllViews();
        statsText.setVisibility(8);
        // Tenant id and user email are read here and passed to the worker together with every view
        // it updates.
        String cloudUser = mainActivity.sessionStore.getTenantId();
        String cloudKey = mainActivity.sessionStore.getUserEmail();
        new Thread(new PosAlertUpdater(mainActivity, cloudUser, cloudKey, alertDialog, progressBar, alertCard, alertTitle, countText, statsText, alertIcon, listContainer)).start();
    }
}
