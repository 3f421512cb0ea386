/*
 * Routes text edits from an activity's inputs to that activity, with kind choosing the behaviour:
 * kind 0 filters the voucher list on every keystroke, kind 1 refreshes the voucher preview, and
 * any other kind saves the portal form after each edit. The target must be a MainActivity for
 * kinds 0 and 1 and a PortalTemplateActivity for every other kind, or the cast throws.
 */
package app.dorbevo.handlers;

import android.text.Editable;
import android.text.TextWatcher;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.PortalTemplateActivity;
import androidx.appcompat.app.AppCompatActivity;

public final class ActivityTextWatcher implements TextWatcher {
    public final int kind;
    public final AppCompatActivity target;

    public ActivityTextWatcher(AppCompatActivity activityHolder, int i) {
        this.kind = i;
        this.target = activityHolder;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (this.kind) {
            case 0:
                break;
            case 1:
                break;
            default:
                // Every kind other than 0 and 1 reaches this branch, so the form is read and saved
                // even after edits to fields other than the plans input.
                PortalTemplateActivity portal = (PortalTemplateActivity) this.target;
                int i = PortalTemplateActivity.FLAG_NONE;
                portal.readFormIntoConfig();
                portal.persistConfig(false);
                // Plans are reparsed and redrawn only when the edited text is the plans input
                // itself and updatingPlans is not set.
                if (!portal.updatingPlans && portal.plansTextInput.getEditableText() == editable) {
                    portal.loadPlans();
                    portal.renderPlanCards();
                    break;
                }
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                // A null sequence is filtered as an empty string.
                String searchTerm = charSequence != null ? charSequence.toString() : "";
                int sp = MainActivity.DEFAULT_SCREEN;
                mainActivity.filterVouchers(searchTerm);
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.target;
                int sp2 = MainActivity.DEFAULT_SCREEN;
                mainActivity2.updateVoucherPreview();
                return;
            default:
                return;
        }
    }
}
