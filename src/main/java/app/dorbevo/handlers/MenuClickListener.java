/*
 * Dispatches the main menu buttons by an action code fixed at construction. Codes 0 and 1 delegate
 * to MainActivity to show the router menu or restart the router session. Code 2 builds a support
 * message from the app version, device, linked router and session mode, and opens it as a WhatsApp
 * link. Any other code copies AppLog's diagnostic report to the clipboard. Failures in the last
 * two paths are shown as toasts rather than thrown.
 */
package app.dorbevo.handlers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;

import java.net.URLEncoder;

/** Clics de los botones del menú principal. */
public final class MenuClickListener implements View.OnClickListener {
    /**
     * 0 opens the router menu, 1 refreshes metrics, 2 opens support, and any other value copies
     * diagnostics.
     */
    public final int action;
    public final MainActivity activity;

    public MenuClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                activity.showRouterMenu();
                break;
            case 1:
                Toast.makeText(this.activity, "Actualizando métricas del MikroTik...", Toast.LENGTH_SHORT).show();
                this.activity.startRouterSession();
                break;
            case 2:
                try {
                    // This fallback text is used when the package lookup throws or returns null.
                    // The inner catch ensures a lookup failure never stops the message from being
                    // sent.
                    String appVersion = "2.7.0 (" + 27 + ")";
                    try {
                        PackageInfo pInfo = this.activity.getPackageManager().getPackageInfo(this.activity.getPackageName(), 0);
                        if (pInfo != null) {
                            appVersion = pInfo.versionName + " (" + pInfo.versionCode + ")";
                        }
                    } catch (Exception ignored) {}

                    String deviceModel = Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
                    String routerInfo = "Sin router vinculado";
                    // Router details appear only when a router IP is stored. The model is read
                    // straight from the shared preferences and defaults to "RouterOS".
                    if (this.activity.sessionStore.hasRouterIp()) {
                        routerInfo = this.activity.sessionStore.getRouterName() + " [" + ((SharedPreferences) this.activity.sessionStore.prefs).getString("router_model", "RouterOS") + "] (" + this.activity.sessionStore.getRouterIp() + ")";
                    }
                    // In POS mode the cashier's name is included; otherwise the sender is labelled
                    // as administrator.
                    String sessionInfo = this.activity.sessionStore.isPosMode() ? "Modo Tienda (Cajero: " + this.activity.sessionStore.getCashierName() + ")" : "Administrador";

                    String msgRaw = "Hola Soporte DorbeVo, requiero asistencia técnica con mi app.\n\n" +
                            "📱 App: DorbeVo v" + appVersion + "\n" +
                            "📲 Dispositivo: " + deviceModel + "\n" +
                            "📶 Router: " + routerInfo + "\n" +
                            "👤 Modo: " + sessionInfo + "\n\n" +
                            "¿Podrían orientarme con lo siguiente?: ";

                    // Encoding lets the newlines, accents and emoji travel as the text query
                    // parameter. URLEncoder turns spaces into '+'.
                    String encodedMsg = URLEncoder.encode(msgRaw, "UTF-8");
                    String phoneNum = "520000000000";

                    Intent intentWa = new Intent(Intent.ACTION_VIEW);
                    intentWa.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + phoneNum + "&text=" + encodedMsg));
                    // If no app can open the link, startActivity throws, and the outer catch shows
                    // the error toast instead.
                    this.activity.startActivity(intentWa);
                } catch (Exception e) {
                    Toast.makeText(this.activity, "No se pudo abrir WhatsApp: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                try {
                    // "clipboard" is the value of Context.CLIPBOARD_SERVICE.
                    ClipboardManager clipboard = (ClipboardManager) this.activity.getSystemService("clipboard");
                    ClipData clip = ClipData.newPlainText("DorbeVo Diagnostics", AppLog.buildDiagnosticReport());
                    // If the service is unavailable, nothing is copied and no toast appears.
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(this.activity, "Logs copiados al portapapeles", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(this.activity, "Error al copiar: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
