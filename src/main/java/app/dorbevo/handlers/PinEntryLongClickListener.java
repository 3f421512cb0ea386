/*
 * Handles long presses by kind. Kinds 0 and 1 open the router menu when a router IP is stored, and
 * otherwise return false so the press is not consumed. Any other kind offers manual PIN entry for
 * self-service orders, but only in store mode with a non-empty POS id; without them it shows a
 * toast instead.
 */
package app.dorbevo.handlers;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

import androidx.appcompat.app.AlertDialog;

public final class PinEntryLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final MainActivity activity;

    public PinEntryLongClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View v) {
        switch (kind) {
            case 0:
                if (activity.sessionStore.hasRouterIp()) { activity.showRouterMenu(); return true; }
                return false;
            case 1:
                if (activity.sessionStore.hasRouterIp()) { activity.showRouterMenu(); return true; }
                return false;
            default:
                // A null POS id and an empty one are treated the same way, and both lead to the
                // toast.
                if (activity.sessionStore.isPosMode() && activity.sessionStore.getPosId() != null && !activity.sessionStore.getPosId().isEmpty()) {
                    AlertDialog.Builder manualPinBuilder = new AlertDialog.Builder(activity);
                    manualPinBuilder.setTitle("🔢 Ingreso Manual de PIN Autoservicio");
                    manualPinBuilder.setMessage("Si la cámara no enfoca el QR del cliente, ingresa el PIN de 6 dígitos que aparece en su pantalla:");
                    EditText inputPin = new EditText(activity);
                    inputPin.setHint("Ej. 852239");
                    inputPin.setInputType(InputType.TYPE_CLASS_NUMBER);
                    // Dark text and hint colors are set on the field explicitly instead of coming
                    // from the dialog theme.
                    inputPin.setTextColor(0xFF18212F);
                    inputPin.setHintTextColor(0xFF526071);
                    FrameLayout container = new FrameLayout(activity);
                    // Converts 20dp to pixels; at density 2.0 the side margins are 40px, and the
                    // int cast truncates any fraction.
                    int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = pad;
                    lp.rightMargin = pad;
                    inputPin.setLayoutParams(lp);
                    container.addView(inputPin);
                    manualPinBuilder.setView(container);
                    // PosInputDialogListener receives the EditText itself and reads the PIN when
                    // Buscar Orden is pressed.
                    manualPinBuilder.setPositiveButton("Buscar Orden", new PosInputDialogListener(activity, inputPin, 0));
                    manualPinBuilder.setNegativeButton("Cancelar", null);
                    manualPinBuilder.show();
                } else {
                    Toast.makeText(activity, "Para cobrar fichas autoservicio activa el Modo Tienda o selecciona tu tienda.", Toast.LENGTH_LONG).show();
                }
                // True is returned in both sub-branches, so the long press is consumed even when
                // only the toast appears.
                return true;
        }
    }
}
