/*
 * Replaces the activity's plan list with one VoucherSpec per injected VoucherPlan, redraws the
 * plan text and cards, and reports the outcome in a dialog. Each entry gets a description built
 * from the rate and data limits, a whole-number price, and a profile name derived from the time
 * limit when none is set. The dialog counts every plan and names the local and cloud routes from
 * localCount and cloudEnabled.
 */
package app.dorbevo.handlers;

import app.dorbevo.provisioner.PortalTemplateActivity;
import app.dorbevo.provisioner.VoucherPlan;

import java.util.List;
import util.StringFormatter;

/**
 * Rebuilds the template's plan catalogue from the injected plans, refreshes the UI and shows the success dialog.
 */
public final class PlanSyncTask implements Runnable {
    public final PortalTemplateActivity activity;
    public final ProgressView reporter;
    public final List plans;
    /**
     * Number of plans sent over the local API. Zero leaves that part out of the message.
     */
    public final int localCount;
    public final boolean cloudEnabled;

    public PlanSyncTask(PortalTemplateActivity activity, ProgressView reporter, List plans, int localCount, boolean cloudEnabled) {
        this.activity = activity;
        this.reporter = reporter;
        this.plans = plans;
        this.localCount = localCount;
        this.cloudEnabled = cloudEnabled;
    }

    @Override
    public final void run() {
        int i = PortalTemplateActivity.FLAG_NONE;
        activity.getClass();

        reporter.reset();
        activity.planList.clear();
        for (Object object : this.plans) {
            VoucherPlan plan = (VoucherPlan) object;
            StringBuilder append = new StringBuilder().append(plan.rateLimit);
            String dataLimit = plan.dataLimit;
            String dataSuffix;
            // Example: rate 5M/5M with data 2G gives 5M/5M · 2G. A null or empty data limit leaves
            // the rate alone.
            if (dataLimit != null && !dataLimit.isEmpty()) {
                dataSuffix = " · " + plan.dataLimit;
            } else {
                dataSuffix = "";
            }
            String description = append.append(dataSuffix).toString();
            String profileName = plan.profileName;
            if (profileName == null) {
                // A plan without a profile name gets aura- plus its lowercased time limit, so 30D
                // becomes aura-30d.
                profileName = "aura-" + plan.timeLimit.toLowerCase();
            }
            int price = 10;
            try {
                // Math.round rounds half up, so 12.5 becomes 13. If getPriceDouble throws, the
                // price stays 10.
                price = (int) Math.round(plan.getPriceDouble());
            } catch (Exception ignored2) {
            }
            activity.planList.add(new VoucherSpec(plan.name, StringFormatter.prefixNumber("$", price), description, profileName));
        }
        // Both redraws run after the loop, so they see the complete new list.
        activity.rebuildPlansText();
        activity.renderPlanCards();
        // With localCount 3 and cloud enabled, the text in parentheses reads "3 vía API directa
        // local + vía Nube DorbeVo".
        StringBuilder sb = new StringBuilder().append("Se han inyectado exitosamente los " + this.plans.size() + " planes y perfiles en el MikroTik ").append("(").append(localCount > 0 ? localCount + " vía API directa local" : "");
        String cloudSuffix = "";
        if (cloudEnabled) {
            // The plus sign appears only when both routes were used. With localCount 0 and the
            // cloud enabled, the parentheses read vía Nube DorbeVo.
            if (localCount > 0) {
                cloudSuffix = " + ";
            }
            cloudSuffix = cloudSuffix + "vía Nube DorbeVo";
        }
        DialogHelper.showSimpleDialog(activity, "✅", "¡Planes Inyectados!", "CONFIGURACIÓN EXITOSA",
                StringFormatter.appendAndBuild(sb, cloudSuffix, ").\n\nEl catálogo de tu plantilla se ha actualizado automáticamente y está listo para previsualizar."),
                "¡Excelente!", null);
    }
}
