/*
 * Routes main-screen shortcut taps to MainActivity by a kind fixed at construction. One switch
 * sends each kind to the router panel, the store-QR scanner, the setup guide or the cashier name
 * dialog. Any kind not matched, not only 20, opens the cashier name dialog.
 */
package app.dorbevo.handlers;

import android.view.View;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.PortraitCaptureActivity;

import com.journeyapps.barcodescanner.ScanOptions;

/**
 * Shortcut buttons of the main screen, chosen by kind: 0 the active saved router's button, 14 and
 * 15 the store-QR scan buttons, 19 the setup guide card, 20 the cashier name.
 */
public final class MainShortcutClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainShortcutClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                // The router is already connected, so its panel opens instead of connecting again.
                activity.showScreen(2);
                break;
            case 14:
            case 15: {
                // Same scan as "activate here" in the stores dialog: ScanResultCallback mode 1
                // activates this phone as the store's terminal.
                ScanOptions options = new ScanOptions();
                options.setCaptureActivity(PortraitCaptureActivity.class);
                options.setPrompt("Apunta la cámara al QR de la Tienda para activarla en este teléfono");
                options.setBeepEnabled(true);
                options.setOrientationLocked(true);
                activity.storeActivationLauncher.launch(options);
                break;
            }
            case 19:
                activity.showSetupGuide();
                break;
            default:
                activity.showCashierNameDialog();
                break;
        }
    }
}
