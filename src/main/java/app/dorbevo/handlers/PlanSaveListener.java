/*
 * Saves the plan dialog's input, either as a new plan or into an existing one. It reads the five
 * text fields and rejects an empty name with a toast. Otherwise it loads the plan list from the
 * session store and adds or replaces the plan. It then saves the whole list and redraws the plan
 * cards, and the plan grid too when that screen is showing. The profile name is rebuilt from the
 * name and time limit on every save.
 */
package app.dorbevo.handlers;

import android.content.DialogInterface;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.VoucherPlan;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

import util.StringFormatter;

public final class PlanSaveListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final TextInputEditText nameField;
    public final TextInputEditText priceField;
    public final TextInputEditText timeLimitField;
    public final TextInputEditText dataLimitField;
    public final TextInputEditText rateLimitField;
    /**
     * True adds a new plan and leaves plan unread. False edits plan.
     */
    public final boolean creating;
    public final VoucherPlan plan;

    public PlanSaveListener(MainActivity activity, TextInputEditText nameField, TextInputEditText priceField, TextInputEditText timeLimitField, TextInputEditText dataLimitField, TextInputEditText rateLimitField, boolean creating, VoucherPlan plan) {
        this.activity = activity;
        this.nameField = nameField;
        this.priceField = priceField;
        this.timeLimitField = timeLimitField;
        this.dataLimitField = dataLimitField;
        this.rateLimitField = rateLimitField;
        this.creating = creating;
        this.plan = plan;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity act = this.activity;
        // A field whose getText() is null counts as empty; otherwise StringFormatter.textOf
        // supplies the text.
        String name = nameField.getText() != null ? StringFormatter.textOf(nameField) : "";
        String price = priceField.getText() != null ? StringFormatter.textOf(priceField) : "";
        String timeLim = timeLimitField.getText() != null ? StringFormatter.textOf(timeLimitField) : "";
        String dataLim = dataLimitField.getText() != null ? StringFormatter.textOf(dataLimitField) : "";
        String rateLim = rateLimitField.getText() != null ? StringFormatter.textOf(rateLimitField) : "";

        String msg;
        // Empty name: only the error toast is shown, and nothing is changed or saved.
        if (name.isEmpty()) {
            msg = "El nombre del plan no puede estar vacío.";
        } else {
            // A blank price is stored as "0.00" rather than as an empty string.
            if (price.isEmpty()) price = "0.00";
            ArrayList<VoucherPlan> plans = act.sessionStore.getVoucherPlans();
            if (creating) {
                // The id comes from the current time in milliseconds, giving "plan_" followed by
                // that number. The new plan also becomes the activity's selected plan.
                String newId = "plan_" + System.currentTimeMillis();
                String autoProfileName = VoucherPlan.generateProfileName(name, timeLim);
                VoucherPlan newPlan = new VoucherPlan(newId, name, price, timeLim, dataLim, rateLim, autoProfileName);
                plans.add(newPlan);
                act.selectedPlan = newPlan;
            } else {
                // The passed plan object is changed in place. The freshly loaded list is then
                // searched by id and the first match replaced. If no entry has that id, the list
                // is saved without the edited values.
                VoucherPlan edit = plan;
                edit.name = name;
                edit.price = price;
                edit.timeLimit = timeLim;
                edit.dataLimit = dataLim;
                edit.rateLimit = rateLim;
                edit.profileName = VoucherPlan.generateProfileName(name, timeLim);
                for (int i = 0; i < plans.size(); i++) {
                    if (plans.get(i).id.equals(edit.id)) {
                        plans.set(i, edit);
                        break;
                    }
                }
            }
            // The whole list is written back, not just the one changed plan.
            act.sessionStore.saveVoucherPlans(plans);
            act.renderPlanCards();
            // Screen 5 is the plan list
            if (act.currentScreen == 5) {
                act.renderPlanGrid();
            }
            msg = "\u2713 Plan guardado con éxito.";
        }
        Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
    }
}
