/*
 * Saves a sales point from the store dialog on the portal-template screen. It reads five text
 * inputs into a new DeviceSettings and puts it into the activity's config.stores list, either over
 * the edited entry or at the end. It then persists the config and redraws the store cards and
 * preview. A blank name stops the save with a toast and changes nothing.
 */
package app.dorbevo.handlers;

import android.content.DialogInterface;
import android.widget.Toast;

import app.dorbevo.provisioner.PortalTemplateActivity;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

import util.StringFormatter;

public final class PosPointSaveListener implements DialogInterface.OnClickListener {
    public final PortalTemplateActivity activity;
    public final TextInputEditText nameInput;
    public final TextInputEditText descriptionInput;
    public final TextInputEditText priceInput;
    public final TextInputEditText limitInput;
    public final TextInputEditText detailInput;
    /**
     * Non-null together with an in-range editIndex means edit mode; otherwise the save appends.
     */
    public final DeviceSettings editingPoint;
    public final int editIndex;

    public PosPointSaveListener(PortalTemplateActivity portalTemplateActivity, TextInputEditText nameInput, TextInputEditText descriptionInput, TextInputEditText priceInput, TextInputEditText limitInput, TextInputEditText detailInput, DeviceSettings editingPoint, int editIndex) {
        this.activity = portalTemplateActivity;
        this.nameInput = nameInput;
        this.descriptionInput = descriptionInput;
        this.priceInput = priceInput;
        this.limitInput = limitInput;
        this.detailInput = detailInput;
        this.editingPoint = editingPoint;
        this.editIndex = editIndex;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        int flag = PortalTemplateActivity.FLAG_NONE;
        PortalTemplateActivity portalTemplateActivity = this.activity;
        portalTemplateActivity.getClass();
        TextInputEditText nameText = this.nameInput;
        String name;
        if (nameText.getText() != null) {
            name = StringFormatter.textOf(nameText);
        } else {
            name = "";
        }
        if (name.isEmpty()) {
            Toast.makeText(portalTemplateActivity, "El nombre del punto de venta es obligatorio", 0).show();
            return;
        }
        TextInputEditText descriptionText = this.descriptionInput;
        String description = descriptionText.getText() != null ? StringFormatter.textOf(descriptionText) : "";
        TextInputEditText priceText = this.priceInput;
        String price = priceText.getText() != null ? StringFormatter.textOf(priceText) : "";
        TextInputEditText limitText = this.limitInput;
        String limit = limitText.getText() != null ? StringFormatter.textOf(limitText) : "";
        TextInputEditText detailText = this.detailInput;
        String detail = detailText.getText() != null ? StringFormatter.textOf(detailText) : "";
        // Inputs map onto DeviceSettings fields as name to host, description to user, price to
        // password, limit to token and detail to label; readers of config.stores depend on this
        // mapping.
        DeviceSettings point = new DeviceSettings();
        point.host = name;
        point.user = description;
        point.password = price;
        point.token = limit;
        point.label = detail;
        // Created lazily, so a config without a stores list can still take its first point.
        if (portalTemplateActivity.config.stores == null) {
            portalTemplateActivity.config.stores = new ArrayList<DeviceSettings>();
        }
        // An out-of-range index turns the edit into an append instead of throwing.
        if (this.editingPoint != null && this.editIndex >= 0 && this.editIndex < portalTemplateActivity.config.stores.size()) {
            // Replaces the entry with the new object rather than changing the old one in place.
            portalTemplateActivity.config.stores.set(this.editIndex, point);
        } else {
            portalTemplateActivity.config.stores.add(point);
        }
        // Persisted before the redraw, so the cards and preview are drawn from the saved list.
        portalTemplateActivity.persistConfig(false);
        portalTemplateActivity.renderStoreCards();
        portalTemplateActivity.refreshPreview();
        Toast.makeText(portalTemplateActivity, "Punto de venta guardado", 0).show();
    }
}
