/*
 * Handles taps on MainActivity buttons and drawer items, using an integer action code fixed at
 * construction. Many actions switch the visible screen, and every switch to screen 9 is followed
 * by a tab selection. Several actions close the drawer before they act. Other actions rescan for
 * routers, set the voucher filter, sync plans to the router, refresh a list, copy the generated
 * PINs to the clipboard, or open dialogs and the portal designer.
 */
package app.dorbevo.handlers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import app.dorbevo.provisioner.MainActivity;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;

public final class ButtonClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ButtonClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0:
                // Shows scan progress and relabels the button before the rescan. MainTask with
                // mode 9 is then posted on the UI handler to run 2500 ms later, giving the rescan
                // that long before the follow-up step.
                activity.discoveryProgress.setVisibility(View.VISIBLE);
                activity.discoveryScanButton.setText("🔍 Emitiendo Sonda...");
                activity.mndpDiscovery.rescan();
                activity.uiHandler.postDelayed(new MainTask(activity, 9), 2500);
                break;
            case 1:
                activity.showScreen(0);
                break;
            // Cases 2 and 3 match cases 13 and 12, except that they leave the drawer as it is.
            case 2:
                activity.showScreen(9);
                activity.selectSessionsTab();
                break;
            case 3:
                activity.showScreen(9);
                activity.selectVouchersTab();
                break;
            case 4:
                DrawerLayout drawerLayout = activity.drawerLayout;
                // 8388611 is the value of Gravity.START, so the drawer slides in from the start
                // edge: the left side in left-to-right layouts.
                drawerLayout.openDrawer(8388611);
                break;
            case 5:
                activity.closeDrawer();
                activity.showScreen(4);
                break;
            case 6:
                activity.closeDrawer();
                activity.showScreen(5);
                break;
            case 7:
                activity.closeDrawer();
                activity.openPortalDesigner();
                break;
            case 8:
                activity.closeDrawer();
                activity.showScreen(6);
                break;
            case 9:
                activity.closeDrawer();
                activity.showScreen(7);
                break;
            case 10:
                activity.closeDrawer();
                activity.showScreen(8);
                break;
            case 11:
                activity.showScreen(1);
                break;
            case 12:
                activity.closeDrawer();
                activity.showScreen(9);
                activity.selectVouchersTab();
                break;
            case 13:
                activity.closeDrawer();
                activity.showScreen(9);
                activity.selectSessionsTab();
                break;
            case 14:
                activity.selectVouchersTab();
                break;
            case 15:
                activity.selectSessionsTab();
                break;
            case 16:
                activity.setVoucherFilter("ALL");
                break;
            case 17:
                activity.setVoucherFilter("AVAILABLE");
                break;
            case 18:
                activity.setVoucherFilter("ONLINE");
                break;
            case 19:
                activity.setVoucherFilter("USED");
                break;
            case 20:
                activity.syncPlansToRouter();
                break;
            case 21:
                ArrayList list = activity.generatedPins;
                if (list.isEmpty()) {
                    Toast.makeText(activity, "No hay fichas generadas.", Toast.LENGTH_SHORT).show();
                } else {
                    StringBuilder sb = new StringBuilder();
                    // Numbering starts at 1. Two PINs A1 and B2 give the lines "1. PIN: A1" and
                    // "2. PIN: B2", each ending in a newline, including the last.
                    for (int i = 0; i < list.size(); i++) {
                        sb.append(i + 1).append(". PIN: ").append((String) list.get(i)).append("\n");
                    }
                    ((ClipboardManager) activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("Fichas Lote", sb.toString()));
                    Toast.makeText(activity, "✓ " + list.size() + " PINs copiados al portapapeles.", Toast.LENGTH_LONG).show();
                }
                break;
            case 22:
                activity.showScreen(2);
                break;
            case 23:
                // On the vouchers tab the refresh reloads the voucher list instead of the active
                // sessions.
                if (activity.showingVouchersTab) {
                    activity.loadVouchers();
                } else {
                    activity.loadActiveSessions();
                }
                break;
            case 24:
                activity.closeDrawer();
                // In POS mode the admin authorization dialog is shown instead of the stores manager.
                if (activity.sessionStore.isPosMode()) {
                    activity.requestExitCashier();
                } else {
                    activity.showConnectionCheckDialog();
                }
                break;
            case 25:
                activity.closeDrawer();
                activity.showDiagnosticsLog();
                break;
            case 26:
                activity.closeDrawer();
                activity.showHelpDialog();
                break;
            case 27:
                activity.closeDrawer();
                MaterialButton logoutButton = activity.accountLogoutButton;
                // When the account logout button exists, its own click handler performs the
                // logout; otherwise the router menu is shown.
                if (logoutButton != null) {
                    logoutButton.performClick();
                } else {
                    activity.showRouterMenu();
                }
                break;
            // Any code outside 0 to 27 falls back to screen 2, the same as case 22.
            default:
                activity.showScreen(2);
                break;
        }
    }
}
