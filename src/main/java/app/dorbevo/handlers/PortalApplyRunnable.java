/*
 * Resets the progress view, then takes one of two paths. When replace is true, it installs the
 * portal template directly with the given port, SSID, password and profile. Otherwise it opens the
 * hotspot setup dialog with the item list and a PortalSyncTask that holds those same four
 * settings.
 */
package app.dorbevo.handlers;

import app.dorbevo.provisioner.PortalTemplateActivity;

import java.util.ArrayList;
import java.util.List;

public final class PortalApplyRunnable implements Runnable {
    public final PortalTemplateActivity screen;
    public final ProgressView progress;
    public final boolean replace;
    public final MikroTikClient session;
    public final String ssid;
    public final int port;
    public final String password;
    public final String profile;
    /**
     * A raw list handed unchanged to the hotspot setup dialog.
     */
    public final List items;

    public PortalApplyRunnable(PortalTemplateActivity screen, ProgressView progress, boolean replace, 
                               MikroTikClient session, ArrayList items, String ssid, 
                               int port, String password, String profile) {
        this.screen = screen;
        this.progress = progress;
        this.replace = replace;
        this.session = session;
        this.items = items;
        this.ssid = ssid;
        this.port = port;
        this.password = password;
        this.profile = profile;
    }

    @Override
    public final void run() {
        progress.reset();
        
        // When replace is false, the settings are deferred into PortalSyncTask rather than applied
        // here.
        if (!replace) {
            PortalSyncTask syncTask = new PortalSyncTask(screen, ssid, port, password, profile);
            // The second argument is passed as null.
            screen.showHotspotSetupDialog(session, null, items, syncTask);
        } else {
            screen.installTemplate(port, ssid, password, profile);
        }
    }
}
