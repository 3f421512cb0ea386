/*
 * Click handler for a voucher plan card. Action 0 opens the plan form dialog for that plan, and
 * any other action stores the plan as the activity's selectedPlan and then calls
 * highlightSelectedPlan.
 */
package app.dorbevo.handlers;

import android.view.View;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.VoucherPlan;

public final class VoucherPlanClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final VoucherPlan plan;

    public VoucherPlanClickListener(MainActivity activity, VoucherPlan plan, int action) {
        this.action = action;
        this.activity = activity;
        this.plan = plan;
    }

    /**
     * 0 opens the form; every other value selects the plan.
     */
    public final int action;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        VoucherPlan voucherPlan = this.plan;
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0:
                int screen = MainActivity.DEFAULT_SCREEN;
                mainActivity.showPlanFormDialog(voucherPlan);
                break;
            default:
                mainActivity.selectedPlan = voucherPlan;
                mainActivity.highlightSelectedPlan();
                break;
        }
    }
}
