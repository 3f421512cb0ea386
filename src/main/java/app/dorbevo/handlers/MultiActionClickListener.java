/*
 * Handles clicks for two different dialogs and picks the behaviour by kind. With kind 0, first and
 * second are a SavedRouter and its card view, and the clicked item either removes the router
 * locally or starts unlinking it. With any other kind, first and second are a VoucherPlan and an
 * action string. In that case a print job starts on a new thread, but only if a printer MAC
 * address is saved; otherwise the user is sent to the printer screen.
 */
package app.dorbevo.handlers;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.SavedRouter;
import app.dorbevo.provisioner.VoucherPlan;

public final class MultiActionClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    /**
     * Untyped on purpose, and cast in onClick according to kind. Passing objects that don't match
     * kind throws ClassCastException at click time.
     */
    public final Object first;
    public final Object second;

    public MultiActionClickListener(MainActivity activity, Object first, Object second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int kind = this.kind;
        MainActivity act = this.activity;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0: {
                SavedRouter savedRouter = (SavedRouter) first;
                View fullCard = (View) second;
                // Item 0 only forgets the router in the app: it drops it from the session store by
                // host and removes its card. Any other item passes every stored connection field
                // to confirmRouterUnlink.
                if (which == 0) {
                    act.sessionStore.removeRouter(savedRouter.host);
                    act.savedRoutersLayout.removeView(fullCard);
                    Toast.makeText(act, "Router eliminado de la app.", Toast.LENGTH_SHORT).show();
                } else {
                    String host = savedRouter.host;
                    String user = savedRouter.username;
                    String pass = savedRouter.password;
                    act.confirmRouterUnlink(savedRouter.portApi, savedRouter.portHttp, host, user, pass, savedRouter.serialNumber, savedRouter.name);
                }
                break;
            }
            default: {
                VoucherPlan selectPlan = (VoucherPlan) first;
                String action = (String) second;
                String btAddr = act.sessionStore.getPrinterMac();
                // A null and an empty MAC both count as "no printer chosen"; the clicked item is
                // ignored in this branch.
                if (btAddr == null || btAddr.isEmpty()) {
                    Toast.makeText(act, "Selecciona primero tu impresora Bluetooth en la barra (\ud83d\udda8\ufe0f Impresora).", Toast.LENGTH_LONG).show();
                    // Screen 6 is the printer selection
                    act.showScreen(6);
                } else {
                    // The print task runs on its own thread, so Bluetooth work does not block the
                    // dialog's UI thread.
                    new Thread(new LoginPostResultTask(act, btAddr, selectPlan, action, 11)).start();
                }
                break;
            }
        }
    }
}
