/*
 * Handles taps on the controls of the portal template screen; the actionId chosen at construction
 * picks one action on the shared PortalTemplateActivity. Most branches forward to a single
 * activity method: switching tabs, refreshing the preview, saving the config, syncing plans,
 * opening the store dialog, or applying a style preset or accent colour. The longer branches build
 * dialogs in code: a form for adding a plan, a list for picking which MikroTik to work on, and an
 * install form prefilled from the stored router, the Wi-Fi gateway or fixed defaults. Their taps
 * go on to PortalTemplateDialogListener, ListClickListener, MikrotikSyncTask, DispatchRunnable or
 * LoginPostResultTask, and router queries run on new threads.
 */
package app.dorbevo.handlers;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.dorbevo.provisioner.PortalTemplateActivity;
import app.dorbevo.provisioner.SavedRouter;


import com.google.android.material.textfield.TextInputEditText;

import dialog.DispatchRunnable;

import java.util.ArrayList;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public final class PortalClickListener implements View.OnClickListener {
    /**
     * Values 0 to 22 each have a case. Any other value, negative ones included, falls to the
     * default, which sets the accent colour to #2563eb.
     */
    public final int actionId;
    /**
     * The screen that every branch reads from and acts on.
     */
    public final PortalTemplateActivity activity;

    public PortalClickListener(PortalTemplateActivity portalTemplateActivity, int actionId) {
        this.actionId = actionId;
        this.activity = portalTemplateActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        int flags;
        final PortalTemplateActivity portalTemplateActivity = this.activity;
        switch (this.actionId) {
            case 0:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.switchTab(true);
                return;
            case 1:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.switchTab(false);
                return;
            case 2:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.switchTab(false);
                return;
            case 3:
                flags = PortalTemplateActivity.FLAG_NONE;
                // The form is read into the config before the preview is rebuilt, so the preview
                // shows the values just typed; switchTab(true) runs only after both steps.
                portalTemplateActivity.readFormIntoConfig();
                portalTemplateActivity.refreshPreview();
                portalTemplateActivity.switchTab(true);
                return;
            case 4:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.finish();
                return;
            case 5:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.syncPlansFromRouter(true);
                return;
            case 6:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.getClass();
                // The dialog layout is inflated without a parent. Its four text fields are passed,
                // in the order they are looked up, to PortalTemplateDialogListener action 1 on the
                // positive button.
                View dialogView = LayoutInflater.from(portalTemplateActivity).inflate(2131427376, (ViewGroup) null);
                TextInputEditText textInputEditText = (TextInputEditText) dialogView.findViewById(2131231135);
                TextInputEditText textInputEditText2 = (TextInputEditText) dialogView.findViewById(2131231136);
                TextInputEditText textInputEditText3 = (TextInputEditText) dialogView.findViewById(2131231134);
                TextInputEditText textInputEditText4 = (TextInputEditText) dialogView.findViewById(2131231137);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(portalTemplateActivity);
                alertDialogBuilder.setView(dialogView);
                alertDialogBuilder.setPositiveButton("Agregar e Inyectar", new PortalTemplateDialogListener(portalTemplateActivity, textInputEditText, textInputEditText2, textInputEditText3, textInputEditText4, 1));
                alertDialogBuilder.setNegativeButton("Cancelar", (DialogInterface.OnClickListener) null);
                alertDialogBuilder.show();
                return;
            case 7:
                // 0 is View.VISIBLE and 8 is View.GONE. The section becomes visible when it is
                // currently anything but visible, and gone otherwise, and the help label text
                // follows the new state.
                int visibility = 8;
                View view = portalTemplateActivity.hiddenSection;
                // With no hidden section the tap does nothing. When the section exists, helpLabel
                // must also be set, because it is updated without a null check.
                if (view != null) {
                    if (view.getVisibility() != 0) {
                        visibility = 0;
                    }
                    portalTemplateActivity.hiddenSection.setVisibility(visibility);
                    portalTemplateActivity.helpLabel.setText(visibility == 0 ? "👁️ Ocultar texto sin procesar" : "✏️ Ver / Editar texto sin procesar");
                    return;
                }
                return;
            case 8:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.getClass();
                // labels and actions are parallel lists: tapping item i runs actions.get(i)
                // through ListClickListener action 1, so every label must be added together with
                // its action to keep them aligned.
                ArrayList labels = new ArrayList();
                ArrayList actions = new ArrayList();
                String gatewayIp = RouterSessionStore.getGatewayIp(portalTemplateActivity);
                // The gateway entry is added only when a Wi-Fi gateway was found, and then it
                // always comes first. Each saved router follows, and the manual entry is always
                // last. With a gateway and two saved routers the list has four items, with the
                // manual entry at index 3.
                if (!gatewayIp.isEmpty()) {
                    labels.add("📡 MikroTik en red Wi-Fi actual (Gateway: " + gatewayIp + ")");
                    actions.add(new MikrotikSyncTask(portalTemplateActivity, gatewayIp, 0));
                }
                java.util.Iterator it = ((ArrayList<SavedRouter>) portalTemplateActivity.routerManager.loadRouters()).iterator();
                while (it.hasNext()) {
                    SavedRouter savedRouter = (SavedRouter) it.next();
                    StringBuilder sb = new StringBuilder("💾 ");
                    sb.append(savedRouter.name);
                    sb.append(" (");
                    sb.append(savedRouter.host);
                    sb.append(")");
                    labels.add(sb.toString());
                    // Each saved-router entry runs DispatchRunnable action 14 for that router.
                    actions.add(new DispatchRunnable(portalTemplateActivity, 14, savedRouter));
                }
                labels.add("✏️ Conectar por IP y credenciales manuales");
                // The manual entry receives the gateway IP as well, which is an empty string when
                // none was found.
                actions.add(new MikrotikSyncTask(portalTemplateActivity, gatewayIp, 1));
                AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(portalTemplateActivity);
                alertDialogBuilder2.setTitle("Seleccionar MikroTik a Auditar / Configurar");
                alertDialogBuilder2.setItems((CharSequence[]) labels.toArray(new CharSequence[0]), new ListClickListener(1, actions));
                alertDialogBuilder2.setNegativeButton("Cancelar", (DialogInterface.OnClickListener) null);
                alertDialogBuilder2.show();
                return;
            case 9:
                // Without a stored router IP no query is started; only a toast is shown.
                if (portalTemplateActivity.routerManager.hasRouterIp()) {
                    final String routerId = portalTemplateActivity.routerManager.getRouterId();
                    // The progress view is shown and seeded as step 1 of 2 before the worker
                    // starts, so the first updates from LoginPostResultTask have a visible target.
                    ProgressView progress = DialogHelper.showProgress(portalTemplateActivity, "⚙️", "Consultando MikroTik", "Obteniendo estado e interfaces...");
                    progress.updateProgress(1, 2, "Leyendo interfaces de red...");
                    progress.postLog("Conectando con el router...");
                    // The worker gets the router id and the progress view already seeded above.
                    // The fourth argument is null in this call.
                    new Thread(new LoginPostResultTask(portalTemplateActivity, routerId, progress, null, 12)).start();
                    return;
                }
                Toast.makeText(portalTemplateActivity, "Conéctate primero a un router MikroTik", 0).show();
                return;
            case 10:
                flags = PortalTemplateActivity.FLAG_NONE;
                // Actions 10 and 11 both call persistConfig(true), while action 13 saves with
                // persistConfig(false).
                portalTemplateActivity.persistConfig(true);
                return;
            case 11:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.persistConfig(true);
                return;
            case 12:
                flags = PortalTemplateActivity.FLAG_NONE;
                // The store dialog is opened with null and -1 as its arguments.
                portalTemplateActivity.showStoreDialog(null, -1);
                return;
            case 13:
                flags = PortalTemplateActivity.FLAG_NONE;
                // The form is read and saved with persistConfig(false) before the plans check. The
                // config is therefore saved even when installation is refused.
                portalTemplateActivity.readFormIntoConfig();
                portalTemplateActivity.persistConfig(false);
                String html = portalTemplateActivity.config.plansText;
                // Plans text that is null or only whitespace means no plans have been set, and the
                // install dialog is not shown.
                if (html == null || html.trim().isEmpty()) {
                    DialogHelper.showSimpleDialog(portalTemplateActivity, "⚠️", "Planes No Establecidos", "CATÁLOGO VACÍO", "No se puede cargar la plantilla sin haber establecido antes los planes de fichas, ya que la plantilla debe concordar con los perfiles y precios del router.", "Entendido", null);
                    return;
                }
                AlertDialog.Builder alertDialogBuilder3 = new AlertDialog.Builder(portalTemplateActivity);
                alertDialogBuilder3.setTitle("🚀 Instalar Plantilla en MikroTik");
                LinearLayout linearLayout = new LinearLayout(portalTemplateActivity);
                linearLayout.setOrientation(1);
                linearLayout.setPadding(48, 24, 48, 12);
                TextView textView = new TextView(portalTemplateActivity);
                StringBuilder sb2 = new StringBuilder("Confirma o ingresa las credenciales del MikroTik destino para instalar la plantilla '");
                // config.style must be non-null here, because it is upper-cased for the prompt
                // text.
                sb2.append(portalTemplateActivity.config.style.toUpperCase());
                sb2.append("':\n");
                textView.setText(sb2.toString());
                textView.setTextSize(13.0f);
                textView.setTextColor(ContextCompat.getColor(portalTemplateActivity, 2131034906));
                linearLayout.addView(textView);
                final String wifiGateway = RouterSessionStore.getGatewayIp(portalTemplateActivity);
                // The IP field is prefilled from the stored router IP when one exists, otherwise
                // from the Wi-Fi gateway, otherwise from the fixed address 192.168.88.1.
                String routerIp = portalTemplateActivity.routerManager.hasRouterIp() ? portalTemplateActivity.routerManager.getRouterIp() : !wifiGateway.isEmpty() ? wifiGateway : "192.168.88.1";
                String routerUser = portalTemplateActivity.routerManager.getRouterUser();
                if (routerUser == null || routerUser.isEmpty()) {
                    // An unset user name defaults to admin, and a null password becomes an empty
                    // string before it is put into its field.
                    routerUser = "admin";
                }
                String routerPass = portalTemplateActivity.routerManager.getRouterPass();
                if (routerPass == null) {
                    routerPass = "";
                }
                // A stored API port of zero or below is replaced by 8728, so a stored 0 shows 8728
                // while a stored 8729 is kept.
                int routerApiPort = portalTemplateActivity.routerManager.getRouterApiPort() > 0 ? portalTemplateActivity.routerManager.getRouterApiPort() : 8728;
                TextView textView2 = new TextView(portalTemplateActivity);
                textView2.setText("Dirección IP o Host:");
                textView2.setTextSize(12.0f);
                textView2.setTypeface(null, 1);
                linearLayout.addView(textView2);
                final EditText editText = new EditText(portalTemplateActivity);
                editText.setText(routerIp);
                // The hint names the detected gateway when there is one, else 10.50.0.1.
                editText.setHint("Ej. 192.168.88.1 o " + (wifiGateway.isEmpty() ? "10.50.0.1" : wifiGateway));
                linearLayout.addView(editText);
                // The tappable gateway line is added only when a gateway was detected. Its
                // ClickHandler action 9 receives the IP field and the gateway address.
                if (!wifiGateway.isEmpty()) {
                    TextView textView3 = new TextView(portalTemplateActivity);
                    textView3.setText("📡 Detectado en Wi-Fi: " + wifiGateway + " (Toca para usar esta IP)");
                    textView3.setTextSize(11.0f);
                    textView3.setTextColor(ContextCompat.getColor(portalTemplateActivity, 2131034881));
                    textView3.setPadding(0, 4, 0, 12);
                    textView3.setOnClickListener(new ClickHandler(editText, 9, wifiGateway));
                    linearLayout.addView(textView3);
                }
                TextView textView4 = new TextView(portalTemplateActivity);
                textView4.setText("Usuario Admin:");
                textView4.setTextSize(12.0f);
                textView4.setTypeface(null, 1);
                textView4.setPadding(0, 8, 0, 0);
                linearLayout.addView(textView4);
                final EditText editText2 = new EditText(portalTemplateActivity);
                editText2.setText(routerUser);
                linearLayout.addView(editText2);
                TextView textView5 = new TextView(portalTemplateActivity);
                textView5.setText("Contraseña:");
                textView5.setTextSize(12.0f);
                textView5.setTypeface(null, 1);
                textView5.setPadding(0, 8, 0, 0);
                linearLayout.addView(textView5);
                final EditText editText3 = new EditText(portalTemplateActivity);
                editText3.setInputType(129);
                editText3.setText(routerPass);
                editText3.setHint("Contraseña del MikroTik");
                linearLayout.addView(editText3);
                TextView textView6 = new TextView(portalTemplateActivity);
                textView6.setText("Puerto API (Socket):");
                textView6.setTextSize(12.0f);
                textView6.setTypeface(null, 1);
                textView6.setPadding(0, 8, 0, 0);
                linearLayout.addView(textView6);
                final EditText editText4 = new EditText(portalTemplateActivity);
                editText4.setInputType(2);
                editText4.setText(String.valueOf(routerApiPort));
                linearLayout.addView(editText4);
                alertDialogBuilder3.setView(linearLayout);
                // The four fields are passed in the order IP, user, password, API port. The same
                // listener class, with action 1, serves the add-plan form.
                alertDialogBuilder3.setPositiveButton("🚀 Probar y Cargar", new PortalTemplateDialogListener(portalTemplateActivity, editText, editText2, editText3, editText4, 0));
                alertDialogBuilder3.setNegativeButton("Cancelar", (DialogInterface.OnClickListener) null);
                alertDialogBuilder3.show();
                return;
            case 14:
                flags = PortalTemplateActivity.FLAG_NONE;
                // Actions 14 to 17 apply a named style together with its accent colour. Actions 18
                // to 22 and the default change only the accent colour.
                portalTemplateActivity.applyStyle("dark", "#6366f1");
                return;
            case 15:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.applyStyle("neon", "#06b6d4");
                return;
            case 16:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.applyStyle("minimal", "#2563eb");
                return;
            case 17:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.applyStyle("store", "#f59e0b");
                return;
            case 18:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.setAccentColor("#6366f1");
                return;
            case 19:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.setAccentColor("#06b6d4");
                return;
            case 20:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.setAccentColor("#f97316");
                return;
            case 21:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.setAccentColor("#10b981");
                return;
            case 22:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.setAccentColor("#f59e0b");
                return;
            default:
                flags = PortalTemplateActivity.FLAG_NONE;
                portalTemplateActivity.setAccentColor("#2563eb");
                return;
        }
    }
}
