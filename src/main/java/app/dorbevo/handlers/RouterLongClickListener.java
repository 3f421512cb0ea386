/*
 * Handles long presses on three kinds of list item, with mode deciding how item is cast. Mode 0
 * opens the actions menu for a SavedRouter, 1 opens the plan form for a VoucherPlan, and any other
 * mode treats the item as a RouterHolder.
 */
package app.dorbevo.handlers;

import android.view.View;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.SavedRouter;
import app.dorbevo.provisioner.VoucherPlan;

public final class RouterLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Object item;

    public RouterLongClickListener(MainActivity mainActivity, Object item, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.item = item;
    }

    @Override
    public final boolean onLongClick(View view) {
        int mode = this.mode;
        Object item = this.item;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                SavedRouter savedRouter = (SavedRouter) item;
                int stateFlag = MainActivity.STATE_FLAG;
                mainActivity.showRouterActionsMenu(savedRouter);
                return true;
            case 1:
                VoucherPlan voucherPlan = (VoucherPlan) item;
                int stateFlag2 = MainActivity.STATE_FLAG;
                mainActivity.showPlanFormDialog(voucherPlan);
                return true;
            default:
                // The router menu opens only for the router whose IP matches the stored session
                // IP. Any other router returns false, so the long press is not consumed.
                RouterHolder routerHolder = (RouterHolder) item;
                if (mainActivity.sessionStore.hasRouterIp() && routerHolder.ip.equals(mainActivity.sessionStore.getRouterIp())) {
                    mainActivity.showRouterMenu();
                    return true;
                }
                return false;
        }
    }
}
