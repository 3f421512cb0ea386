/*
 * Shows the result of a background action in one of three ways, and the constructor used fixes the
 * mode. progressDialog and target are Object fields whose real types depend on the mode, and each
 * show method casts them back. Mode 0 resets the progress view, re-enables the support button and
 * opens a dialog. Mode 1 shows a toast and, on success, removes the session card. Mode 2 resets
 * progress and opens the hotspot dialog.
 */
package app.dorbevo.handlers;

import android.view.View;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.PortalTemplateActivity;

import com.google.android.material.button.MaterialButton;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Runnable que agrupa tres avisos de resultado.
 * switch(mode):
 *   0 = resultado del envío de registros a soporte
 *   1 = resultado de expulsar a un usuario conectado
 *   2 = resultado de crear el HotSpot en el router
 */
public final class PostActionFeedback implements Runnable {
    public final AppCompatActivity context;
    /**
     * Typed as Object so that the same two fields can hold a ProgressView or an ActiveSession, and
     * a MaterialButton, a View or a Runnable. Reading them under another mode's cast would throw
     * ClassCastException.
     */
    public final Object progressDialog, target;
    public final boolean success;
    public final int mode;
    public PostActionFeedback(MainActivity a, ProgressView p, MaterialButton b, boolean s) { context=a; progressDialog=p; target=b; success=s; mode=0; }
    public PostActionFeedback(MainActivity a, boolean s, ActiveSession sess, View v) { context=a; success=s; progressDialog=sess; target=v; mode=1; }
    public PostActionFeedback(PortalTemplateActivity a, ProgressView p, boolean s, Runnable r) { context=a; progressDialog=p; success=s; target=r; mode=2; }
    @Override public void run() {
        switch (mode) {
            case 0: showSupportResult(); break;
            case 1: showKickResult(); break;
            // Each constructor sets mode to 0, 1 or 2, so default is reached only for mode 2.
            default: showHotspotResult(); break;
        }
    }
    private void showSupportResult() { MainActivity activity = (MainActivity) context; ProgressView progressView = (ProgressView) progressDialog; MaterialButton b = (MaterialButton) target;
            progressView.reset();
            // The button is re-enabled and its label restored on both outcomes, so the user can
            // send again after a failure.
            b.setEnabled(true);
            b.setText("🚀 Enviar a Soporte");
            String title = success ? "Diagnóstico Enviado" : "Envío Pendiente";
            String msg = success ? "Los registros de eventos fueron enviados exitosamente al servidor para análisis y resolución preventiva." : "No se pudo conectar al servidor de soporte. Por favor verifica tu conexión a internet o copia los registros manualmente.";
            String icon = success ? "✅" : "⚠️";
            String sub = success ? "Soporte DorbeVo" : "Sin Conexión";
            // One dialog call serves both outcomes: only the texts, the icon and the button label
            // differ. The last argument is null, so closing the dialog runs nothing further.
            DialogHelper.showSimpleDialog(activity, icon, title, sub, msg, success ? "Entendido" : "Aceptar", null);
        }

    private void showKickResult() { MainActivity activity = (MainActivity) context; ActiveSession session = (ActiveSession) progressDialog; View card = (View) target;
            if (success) {
                Toast.makeText(activity, "Usuario " + session.name + " expulsado.", Toast.LENGTH_SHORT).show();
                // Only the card passed in is removed from the session list; on failure the list
                // stays as it was.
                activity.sessionListLayout.removeView(card);
            } else {
                Toast.makeText(activity, "No se pudo expulsar al usuario.", Toast.LENGTH_SHORT).show();
            }
        }

    private void showHotspotResult() { PortalTemplateActivity activity = (PortalTemplateActivity) context; ProgressView progressView = (ProgressView) progressDialog; Runnable cb = (Runnable) target;
            progressView.reset();
            String title = success ? "¡HotSpot Creado!" : "Error al Crear HotSpot";
            String msg = success ? "El servidor HotSpot y las reglas de red se han instalado correctamente en el router." : "No se pudo ejecutar la configuración del HotSpot en el router. Revisa credenciales y permisos de usuario admin.";
            String icon = success ? "✅" : "❌";
            String sub = success ? "CONFIGURACIÓN COMPLETA" : "FALLA DE CONFIGURACIÓN";
            // The callback is handed to the dialog only on success. A failed setup passes null, so
            // its button just closes the dialog.
            DialogHelper.showSimpleDialog(activity, icon, title, sub, msg, success ? "Continuar" : "Aceptar", success ? cb : null);
        }
}
