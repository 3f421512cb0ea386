/*
 * Handles the buttons on the portal-template screen's store and rate cards, with one class serving
 * three buttons chosen by action. Action 0 opens the store editor, 1 asks to delete a sales point,
 * and any other value asks to drop a rate from the template. Each removal is handed to
 * RemoveRateTask as the confirm action of a dialog posted through DialogHelper.
 */
package app.dorbevo.handlers;

import android.view.View;

import app.dorbevo.provisioner.PortalTemplateActivity;

import util.StringFormatter;

public final class PortalTemplateClickListener implements View.OnClickListener {
    public final PortalTemplateActivity activity;
    /**
     * Its runtime type must match action: DeviceSettings for 0 and 1, VoucherSpec otherwise, or
     * the cast in onClick throws ClassCastException.
     */
    public final Object target;
    /**
     * Position of the card's item, passed unchanged to the store dialog or to RemoveRateTask.
     */
    public final int value;

    public PortalTemplateClickListener(PortalTemplateActivity activity, Object target, int value, int action) {
        this.action = action;
        this.activity = activity;
        this.target = target;
        this.value = value;
    }

    public final int action;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        int value = this.value;
        PortalTemplateActivity activity = this.activity;
        Object target = this.target;
        switch (action) {
            case 0:
                DeviceSettings deviceSettings = (DeviceSettings) target;
                int editFlag = PortalTemplateActivity.FLAG_NONE;
                activity.showStoreDialog(deviceSettings, value);
                break;
            case 1:
                DeviceSettings point = (DeviceSettings) target;
                int deleteFlag = PortalTemplateActivity.FLAG_NONE;
                activity.getClass();
                String deleteMessage = StringFormatter.buildMessage(new StringBuilder("¿Deseas eliminar '"), point.host, "'?");
                // RemoveRateTask gets mode 1 for a store here; the rate branch below gives mode 0
                // with the same index.
                DialogHelper.postDialog(activity, new RemoveRateTask(activity, value, 1), null, "\uD83D\uDDD1\uFE0F",
                        "Eliminar Punto de Venta", "PUNTO DE VENTA", deleteMessage, "Eliminar", "Cancelar");
                break;
            default:
                VoucherSpec voucherSpec = (VoucherSpec) target;
                int excludeFlag = PortalTemplateActivity.FLAG_NONE;
                activity.getClass();
                String excludeMessage = StringFormatter.buildMessage(new StringBuilder("¿Deseas quitar '"), voucherSpec.name,
                        "' de la plantilla del portal cautivo?\n\n(No se eliminará el perfil del router, únicamente no se mostrará en esta plantilla)");
                DialogHelper.postDialog(activity, new RemoveRateTask(activity, value, 0), null, "\uD83D\uDDD1\uFE0F",
                        "Excluir Tarifa", "PLANTILLA DE PORTAL", excludeMessage, "Quitar", "Cancelar");
                break;
        }
    }
}
