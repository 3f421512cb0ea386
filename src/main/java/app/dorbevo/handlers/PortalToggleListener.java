/*
 * Mirrors a portal-screen switch into the screen's shared config object. Plans and stores also
 * show or hide their section, and each section is null-checked, so a switch fired before the
 * section exists still updates the config. In every branch, persistConfig runs before
 * refreshPreview.
 */
package app.dorbevo.handlers;

import android.view.View;
import android.widget.CompoundButton;

import app.dorbevo.provisioner.PortalTemplateActivity;

/**
 * kind 0 controls plans, kind 1 the QR button, and any other value stores. Every change updates
 * the config, persists it with false and refreshes the preview.
 */
public final class PortalToggleListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Picks which config flag a switch writes, as listed in the class comment.
     */
    public final int kind;
    public final PortalTemplateActivity screen;

    public PortalToggleListener(PortalTemplateActivity screen, int kind) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.kind) {
            case 0: {
                // The visibility is changed before the flag is written here, while the stores
                // branch writes its flag first. Both finish with the same persist-then-refresh
                // order.
                if (this.screen.plansSection != null) {
                    this.screen.plansSection.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
                this.screen.config.plansEnabled = isChecked;
                this.screen.persistConfig(false);
                this.screen.refreshPreview();
                return;
            }
            case 1: {
                this.screen.config.qrEnabled = isChecked;
                this.screen.persistConfig(false);
                this.screen.refreshPreview();
                return;
            }
            default: {
                this.screen.config.storesEnabled = isChecked;
                if (this.screen.storesSection != null) {
                    this.screen.storesSection.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
                this.screen.persistConfig(false);
                this.screen.refreshPreview();
                return;
            }
        }
    }
}
