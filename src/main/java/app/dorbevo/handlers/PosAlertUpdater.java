/*
 * Loads POS alerts and terminals for a tenant and shows them in an open dialog, using two
 * instances of the same Runnable. An instance built with the String constructor runs mode 0: it
 * requests the terminal list and then the alerts over blocking HTTP calls, and posts a new
 * instance built with the JsonArray constructor to the activity's uiHandler. That mode 1 instance
 * hides the progress bar, fills the alert summary card and appends one card per terminal to the
 * container, each with billing, QR, pause, unlink and delete actions. The dialog and view
 * references pass unchanged from the first instance to the second, and rendering happens only
 * while the dialog is still showing.
 */
package app.dorbevo.handlers;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dorbevo.provisioner.MainActivity;
import app.cloud.client.CloudApiClient;
import dialog.DispatchRunnable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.Locale;
import util.StringFormatter;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class PosAlertUpdater implements Runnable {
    /**
     * Chosen by the constructor, never by the caller: the String constructor sets 0 (fetch) and
     * the JsonArray constructor sets 1 (render).
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * Holds the tenant id String in mode 0 and the alerts JsonArray in mode 1; secondaryData
     * likewise holds the email String in mode 0 and the terminals JsonArray in mode 1, and run
     * casts them by mode.
     */
    public final Object data;
    public final Object secondaryData;
    public final Dialog dialog;
    public final ProgressBar progressBar;
    public final MaterialCardView alertCard;
    public final TextView titleView;
    public final TextView detailView;
    public final TextView emptyView;
    public final ImageButton button;
    public final LinearLayout container;

    /**
     * Render-mode constructor, called only from the mode 0 branch once the network work is done;
     * data takes the alerts and secondaryData the terminals.
     */
    public PosAlertUpdater(MainActivity activity, Dialog dialog, ProgressBar progressBar, JsonArray data, MaterialCardView alertCard, TextView titleView, TextView detailView, JsonArray secondaryData, TextView emptyView, ImageButton button, LinearLayout container) {
        this.mode = 1;
        this.activity = activity;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.data = data;
        this.alertCard = alertCard;
        this.titleView = titleView;
        this.detailView = detailView;
        this.secondaryData = secondaryData;
        this.emptyView = emptyView;
        this.button = button;
        this.container = container;
    }

    @Override
    public final void run() {
        int storeBgColor;
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                String str = (String) this.data;
                String str2 = (String) this.secondaryData;
                // Terminals are requested first and alerts second, one after the other on the same
                // thread; the terminal result is carried through to the render step unchanged.
                JsonArray terminals = activity.taskExecutor.listPosTerminals(str, str2);
                CloudApiClient apiClient = activity.taskExecutor;
                // Calling getClass() on a null reference throws NullPointerException, so a missing
                // client fails here, outside the try block below, before any request is built.
                apiClient.getClass();
                // Starts empty so that any failure below still leaves an empty alerts array, which
                // makes the render step hide the alert card.
                JsonArray jsonArrayDoGet = new JsonArray();
                try {
                    String str3 = ((String) apiClient.first) + "/api/v1/admin/pos/alerts?tenant_id=" + URLEncoder.encode(str == null ? "default" : str, "UTF-8");
                    // The email parameter is added only when it is non-null and non-empty;
                    // otherwise the request filters by tenant alone.
                    if (str2 != null && !str2.isEmpty()) {
                        str3 = str3 + "&email=" + URLEncoder.encode(str2, "UTF-8");
                    }
                    Request.Builder httpRequestBuilder = new Request.Builder();
                    httpRequestBuilder.url(str3);
                    httpRequestBuilder.get();
                    // execute() blocks until the response arrives, so mode 0 must run off the main
                    // thread; try-with-resources closes the response on every path.
                    try (Response responseAwait = ((OkHttpClient) apiClient.second).newCall(httpRequestBuilder.build()).execute()) {
                        if (responseAwait.isSuccessful()) {
                            ResponseBody httpResponseBody = responseAwait.body();
                            if (httpResponseBody != null) {
                                JsonObject jsonObjectAsJsonObject = JsonParser.parseString(httpResponseBody.string()).getAsJsonObject();
                                // A body without an "alerts" key keeps the empty array; a
                                // non-object body or a non-array "alerts" value throws and is
                                // caught below.
                                if (jsonObjectAsJsonObject.has("alerts")) {
                                    jsonArrayDoGet = jsonObjectAsJsonObject.getAsJsonArray("alerts");
                                }
                            }
                        }
                    }
                } catch (Exception unused) {
                }
                // Any exception from encoding, the call or parsing is swallowed, so this post
                // always happens with whatever was collected; the new instance runs in mode 1 on
                // uiHandler's thread, where the views are touched.
                activity.uiHandler.post(new PosAlertUpdater(activity, this.dialog, this.progressBar, jsonArrayDoGet, this.alertCard, this.titleView, this.detailView, terminals, this.emptyView, this.button, this.container));
                return;
            }
            default: {
                MainActivity activity2 = this.activity;
                JsonArray jsonArray = (JsonArray) this.data;
                JsonArray jsonArray2 = (JsonArray) this.secondaryData;
                // Each of the three status branches further down assigns i before it is used as
                // the status text color, so this starting value never reaches setTextColor.
                int i = MainActivity.DEFAULT_SCREEN;
                activity2.getClass();
                // The dialog may have been closed while the fetch ran; in that case nothing is
                // changed, not even the progress bar.
                if (this.dialog.isShowing()) {
                    this.progressBar.setVisibility(View.GONE);
                    View view = this.alertCard;
                    // A null or empty alerts array hides the card; otherwise the title counts
                    // every alert, e.g. 3 alerts give "🚨 3 Alerta(s) de Seguridad Detectadas",
                    // while the detail line describes only the alert at index 0.
                    if (jsonArray == null || jsonArray.size() <= 0) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        this.titleView.setText("🚨 " + jsonArray.size() + " Alerta(s) de Seguridad Detectadas");
                        JsonObject jsonObjectAsJsonObject2 = jsonArray.get(0).getAsJsonObject();
                        String asString = jsonObjectAsJsonObject2.has("pos_name") ? jsonObjectAsJsonObject2.get("pos_name").getAsString() : "Tienda";
                        String asString2 = jsonObjectAsJsonObject2.has("attacker_device_model") ? jsonObjectAsJsonObject2.get("attacker_device_model").getAsString() : "Dispositivo desconocido";
                        // A missing IP gives an empty string, which still produces the "(IP: )"
                        // text around it in the detail line.
                        String asString3 = jsonObjectAsJsonObject2.has("ip_address") ? jsonObjectAsJsonObject2.get("ip_address").getAsString() : "";
                        this.detailView.setText(StringFormatter.appendTail(new StringBuilder("Último intento no autorizado en \"").append(asString).append("\" desde ").append(asString2).append(" (IP: "), asString3, "). El acceso fue bloqueado."));
                    }
                    View view2 = this.emptyView;
                    // A null or empty terminal array shows the empty label; otherwise one card per
                    // terminal is appended, and this method does not remove the container's
                    // existing children.
                    if (jsonArray2 == null || jsonArray2.size() == 0) {
                        view2.setVisibility(View.VISIBLE);
                    } else {
                        view2.setVisibility(View.GONE);
                        for (int i2 = 0; i2 < jsonArray2.size(); i2++) {
                            JsonObject jsonObjectAsJsonObject3 = jsonArray2.get(i2).getAsJsonObject();
                            // One refresh action is built per terminal and handed to that card's
                            // billing, pause, unlink and delete listeners.
                            final DispatchRunnable refreshAction = new DispatchRunnable(activity2, 11, this.button);
                            MaterialCardView materialCardView = new MaterialCardView(activity2, null);
                            LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(-1, -2);
                            // Sizes are given in dp and multiplied by the display density; at
                            // density 2.0 this 12 dp bottom margin becomes 24 px.
                            cardLayoutParams.setMargins(0, 0, 0, (int) (12.0f * activity2.getResources().getDisplayMetrics().density));
                            materialCardView.setLayoutParams(cardLayoutParams);
                            materialCardView.setRadius(activity2.getResources().getDisplayMetrics().density * 14.0f);
                            materialCardView.setCardElevation(activity2.getResources().getDisplayMetrics().density * 2.0f);
                            materialCardView.setStrokeWidth((int) (1.0f * activity2.getResources().getDisplayMetrics().density));
                            materialCardView.setStrokeColor(-1906448);
                            materialCardView.setCardBackgroundColor(-1);
                            LinearLayout linearLayout = new LinearLayout(activity2);
                            linearLayout.setOrientation(1);
                            int i3 = (int) (16.0f * activity2.getResources().getDisplayMetrics().density);
                            linearLayout.setPadding(i3, i3, i3, i3);
                            // Missing fields fall back to id "", name "Tienda", mode
                            // "consignment", 20.0 percent commission and status
                            // "pending_activation"; these five are checked only with has(), so a
                            // present JSON null would make getAsString or getAsDouble throw.
                            String asString4 = jsonObjectAsJsonObject3.has("id") ? jsonObjectAsJsonObject3.get("id").getAsString() : "";
                            String asString5 = jsonObjectAsJsonObject3.has("name") ? jsonObjectAsJsonObject3.get("name").getAsString() : "Tienda";
                            String asString6 = jsonObjectAsJsonObject3.has("business_mode") ? jsonObjectAsJsonObject3.get("business_mode").getAsString() : "consignment";
                            double asDouble = jsonObjectAsJsonObject3.has("commission_pct") ? jsonObjectAsJsonObject3.get("commission_pct").getAsDouble() : 20.0d;
                            String asString7 = jsonObjectAsJsonObject3.has("status") ? jsonObjectAsJsonObject3.get("status").getAsString() : "pending_activation";
                            // The isJsonNull check is needed because getAsString on a JSON null
                            // throws; a missing or null device name becomes "", which the status
                            // line treats as not bound.
                            String asString8 = (!jsonObjectAsJsonObject3.has("bound_device_name") || jsonObjectAsJsonObject3.get("bound_device_name").isJsonNull()) ? "" : jsonObjectAsJsonObject3.get("bound_device_name").getAsString();
                            String asString9 = (!jsonObjectAsJsonObject3.has("qr_payload") || jsonObjectAsJsonObject3.get("qr_payload").isJsonNull()) ? "dorbevo://pos-bind/" + (jsonObjectAsJsonObject3.has("qr_bind_token") ? jsonObjectAsJsonObject3.get("qr_bind_token").getAsString() : "") : jsonObjectAsJsonObject3.get("qr_payload").getAsString();
                            // Both amounts are integer cents, and a missing or null value counts
                            // as 0.
                            long asLong = (!jsonObjectAsJsonObject3.has("unsettled_debt_cents") || jsonObjectAsJsonObject3.get("unsettled_debt_cents").isJsonNull()) ? 0L : jsonObjectAsJsonObject3.get("unsettled_debt_cents").getAsLong();
                            long asLong2 = (!jsonObjectAsJsonObject3.has("prepaid_balance_cents") || jsonObjectAsJsonObject3.get("prepaid_balance_cents").isJsonNull()) ? 0L : jsonObjectAsJsonObject3.get("prepaid_balance_cents").getAsLong();
                            // Only an explicit false marks the store inactive; a missing is_active
                            // counts as active.
                            boolean z = (!jsonObjectAsJsonObject3.has("is_active") || jsonObjectAsJsonObject3.get("is_active").getAsBoolean()) ? true : false;
                            if (!z) {
                                materialCardView.setStrokeColor(-219739);
                                storeBgColor = -68878;
                            } else {
                                materialCardView.setStrokeColor(-1906448);
                                storeBgColor = -1;
                            }
                            // Setting the background here replaces the default set when the card
                            // was created, so the color always follows the active state.
                            materialCardView.setCardBackgroundColor(storeBgColor);
                            LinearLayout linearLayout2 = new LinearLayout(activity2);
                            linearLayout2.setOrientation(0);
                            linearLayout2.setGravity(16);
                            TextView textView = new TextView(activity2);
                            // Zero width with weight 1 lets the store name take the remaining row
                            // width, pushing the status badge to the right end.
                            textView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                            textView.setText((z ? "🏪 " : "⏸️ ") + asString5);
                            textView.setTextSize(15.0f);
                            textView.setTextColor(z ? -15788246 : -6743269);
                            textView.setTypeface(null, Typeface.BOLD);
                            linearLayout2.addView(textView);
                            TextView textView2 = new TextView(activity2);
                            textView2.setText(z ? "🟢 ACTIVA" : "⛔ INACTIVA");
                            textView2.setTextSize(10.0f);
                            textView2.setTextColor(z ? -15309516 : -6743269);
                            textView2.setBackgroundColor(z ? -2294553 : -72990);
                            textView2.setPadding((int) (6.0f * activity2.getResources().getDisplayMetrics().density), (int) (2.0f * activity2.getResources().getDisplayMetrics().density), (int) (6.0f * activity2.getResources().getDisplayMetrics().density), (int) (2.0f * activity2.getResources().getDisplayMetrics().density));
                            textView2.setTypeface(null, Typeface.BOLD);
                            linearLayout2.addView(textView2);
                            linearLayout.addView(linearLayout2);
                            TextView textView3 = new TextView(activity2);
                            // Only "prepaid" (any letter case) is treated as prepaid; every other
                            // mode is shown as consignment with the commission rounded to a whole
                            // percent, e.g. 20.0 formats as "20" and "%%" adds a literal percent
                            // sign.
                            if ("prepaid".equalsIgnoreCase(asString6)) {
                                textView3.setText("💳 Modalidad Prepago");
                            } else {
                                StringBuilder builder = new StringBuilder("📦 Modalidad Consignación (");
                                textView3.setText(StringFormatter.appendFormatted(Locale.getDefault(), "%.0f%%", new Object[]{Double.valueOf(asDouble)}, builder, " comisión)"));
                            }
                            textView3.setTextSize(11.0f);
                            textView3.setTextColor(-10193781);
                            textView3.setPadding(0, (int) (2.0f * activity2.getResources().getDisplayMetrics().density), 0, (int) (4.0f * activity2.getResources().getDisplayMetrics().density));
                            linearLayout.addView(textView3);
                            LinearLayout linearLayout3 = new LinearLayout(activity2);
                            linearLayout3.setOrientation(0);
                            linearLayout3.setGravity(16);
                            linearLayout3.setPadding(0, (int) (4.0f * activity2.getResources().getDisplayMetrics().density), 0, (int) (10.0f * activity2.getResources().getDisplayMetrics().density));
                            View view3 = new View(activity2);
                            int i4 = (int) (8.0f * activity2.getResources().getDisplayMetrics().density);
                            view3.setLayoutParams(new LinearLayout.LayoutParams(i4, i4));
                            view3.setBackgroundResource(2131165306);
                            TextView textView4 = new TextView(activity2);
                            textView4.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
                            textView4.setPadding((int) (6.0f * activity2.getResources().getDisplayMetrics().density), 0, 0, 0);
                            textView4.setTextSize(12.0f);
                            // The checks run in order: an inactive store always shows the paused
                            // text; an active one counts as bound only when its status is "active"
                            // and a device name is present; everything else is shown as pending
                            // activation.
                            if (!z) {
                                view3.setBackgroundTintList(ColorStateList.valueOf(-2349530));
                                textView4.setText("Ventas pausadas por el administrador");
                                i = -6743269;
                            } else if ("active".equalsIgnoreCase(asString7) && !asString8.isEmpty()) {
                                view3.setBackgroundTintList(ColorStateList.valueOf(-15293622));
                                textView4.setText("Vinculado a: " + asString8);
                                i = -15309516;
                            } else {
                                view3.setBackgroundTintList(ColorStateList.valueOf(-1395960));
                                textView4.setText("Pendiente de activación (Escaneo inicial requerido)");
                                i = -8041202;
                            }
                            textView4.setTextColor(i);
                            linearLayout3.addView(view3);
                            linearLayout3.addView(textView4);
                            linearLayout.addView(linearLayout3);
                            LinearLayout linearLayout4 = new LinearLayout(activity2);
                            linearLayout4.setOrientation(1);
                            linearLayout4.setBackgroundResource(2131165314);
                            int i5 = (int) (10.0f * activity2.getResources().getDisplayMetrics().density);
                            linearLayout4.setPadding(i5, i5, i5, i5);
                            LinearLayout.LayoutParams billingLayoutParams = new LinearLayout.LayoutParams(-1, -2);
                            billingLayoutParams.bottomMargin = (int) (12.0f * activity2.getResources().getDisplayMetrics().density);
                            linearLayout4.setLayoutParams(billingLayoutParams);
                            LinearLayout linearLayout5 = new LinearLayout(activity2);
                            linearLayout5.setOrientation(0);
                            linearLayout5.setGravity(16);
                            TextView textView5 = new TextView(activity2);
                            textView5.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                            textView5.setTextSize(12.0f);
                            textView5.setTextColor(-13418155);
                            textView5.setTypeface(null, Typeface.BOLD);
                            // Prepaid stores show the balance, e.g. 12345 cents as "123.45"; other
                            // stores show the debt only when it is above zero, and zero or a
                            // negative amount gives the no-debt text. Number formatting follows
                            // the device locale, so the decimal separator can differ.
                            if ("prepaid".equalsIgnoreCase(asString6)) {
                                StringBuilder builder = new StringBuilder("💳 Saldo disponible: $");
                                textView5.setText(StringFormatter.appendFormatted(Locale.getDefault(), "%.2f", new Object[]{Double.valueOf(asLong2 / 100.0d)}, builder, " MXN"));
                            } else if (asLong > 0) {
                                StringBuilder builder = new StringBuilder("💵 Por cobrar: $");
                                textView5.setText(StringFormatter.appendFormatted(Locale.getDefault(), "%.2f", new Object[]{Double.valueOf(asLong / 100.0d)}, builder, " MXN"));
                                textView5.setTextColor(-4959479);
                            } else {
                                textView5.setText("✓ Sin deuda pendiente ($0.00)");
                                textView5.setTextColor(-15293622);
                            }
                            linearLayout5.addView(textView5);
                            MaterialButton materialButton = new MaterialButton(activity2, null);
                            materialButton.setLayoutParams(new LinearLayout.LayoutParams(-2, (int) (34.0f * activity2.getResources().getDisplayMetrics().density)));
                            materialButton.setTextSize(11.0f);
                            materialButton.setAllCaps(false);
                            materialButton.setCornerRadius((int) (6.0f * activity2.getResources().getDisplayMetrics().density));
                            materialButton.setInsetTop(0);
                            materialButton.setInsetBottom(0);
                            // The action button is added to the row only for prepaid stores or a
                            // positive debt; in the no-debt case it is built but never attached.
                            if ("prepaid".equalsIgnoreCase(asString6)) {
                                materialButton.setText("➕ Recargar");
                                materialButton.setBackgroundTintList(ColorStateList.valueOf(-16612153));
                                materialButton.setTextColor(-1);
                                // Note the argument order: action 0 passes the id before the name,
                                // while the unlink and delete actions (1 and 2) pass the name
                                // before the id.
                                materialButton.setOnClickListener(new DialogActionClickListener(activity2, asString4, asString5, refreshAction, 0));
                                linearLayout5.addView(materialButton);
                            } else if (asLong > 0) {
                                materialButton.setText("🤝 Cobrar / Liquidar");
                                materialButton.setBackgroundTintList(ColorStateList.valueOf(-16411031));
                                materialButton.setTextColor(-1);
                                // The collect listener receives the debt in cents and the
                                // commission percent along with the store id and name.
                                materialButton.setOnClickListener(new CollectionSummaryClickListener(activity2, asString4, asString5, asLong, asDouble, refreshAction));
                                linearLayout5.addView(materialButton);
                            }
                            linearLayout4.addView(linearLayout5);
                            linearLayout.addView(linearLayout4);
                            LinearLayout linearLayout6 = new LinearLayout(activity2);
                            linearLayout6.setOrientation(0);
                            linearLayout6.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                            MaterialButton materialButton2 = new MaterialButton(activity2, null);
                            LinearLayout.LayoutParams qrButtonLayoutParams = new LinearLayout.LayoutParams(0, (int) (40.0f * activity2.getResources().getDisplayMetrics().density), 1.0f);
                            qrButtonLayoutParams.rightMargin = (int) (6.0f * activity2.getResources().getDisplayMetrics().density);
                            materialButton2.setLayoutParams(qrButtonLayoutParams);
                            materialButton2.setText("📷 Ver QR");
                            materialButton2.setTextSize(12.0f);
                            materialButton2.setTextColor(-1);
                            materialButton2.setBackgroundTintList(ColorStateList.valueOf(-14395451));
                            materialButton2.setCornerRadius((int) (8.0f * activity2.getResources().getDisplayMetrics().density));
                            materialButton2.setAllCaps(false);
                            // The QR button passes the store name and the payload chosen above,
                            // using action code 2.
                            materialButton2.setOnClickListener(new RouterActionClickListener(activity2, asString5, asString9, 2));
                            linearLayout6.addView(materialButton2);
                            MaterialButton materialButton3 = new MaterialButton(activity2, null);
                            materialButton3.setLayoutParams(new LinearLayout.LayoutParams(0, (int) (40.0f * activity2.getResources().getDisplayMetrics().density), 1.0f));
                            // Label, text color and tint all follow the active flag, and the
                            // listener receives the current state so it can decide between pausing
                            // and reactivating.
                            materialButton3.setText(z ? "⏸️ Pausar Tienda" : "▶️ Reactivar Tienda");
                            materialButton3.setTextSize(12.0f);
                            materialButton3.setTextColor(z ? -6671342 : -1);
                            materialButton3.setBackgroundTintList(ColorStateList.valueOf(z ? -4651 : -15293622));
                            materialButton3.setCornerRadius((int) (8.0f * activity2.getResources().getDisplayMetrics().density));
                            materialButton3.setAllCaps(false);
                            materialButton3.setOnClickListener(new StorePauseClickListener(activity2, z, asString5, asString4, refreshAction));
                            linearLayout6.addView(materialButton3);
                            linearLayout.addView(linearLayout6);
                            LinearLayout linearLayout7 = new LinearLayout(activity2);
                            linearLayout7.setOrientation(0);
                            LinearLayout.LayoutParams deviceActionsParams = new LinearLayout.LayoutParams(-1, -2);
                            deviceActionsParams.topMargin = (int) (6.0f * activity2.getResources().getDisplayMetrics().density);
                            linearLayout7.setLayoutParams(deviceActionsParams);
                            // The borderless button style is passed as the default style
                            // attribute, so these two secondary actions render without the filled
                            // background of the buttons above.
                            MaterialButton materialButton4 = new MaterialButton(activity2, null, androidx.appcompat.R.attr.borderlessButtonStyle);
                            LinearLayout.LayoutParams unlinkButtonParams = new LinearLayout.LayoutParams(0, (int) (38.0f * activity2.getResources().getDisplayMetrics().density), 1.0f);
                            unlinkButtonParams.rightMargin = (int) (6.0f * activity2.getResources().getDisplayMetrics().density);
                            materialButton4.setLayoutParams(unlinkButtonParams);
                            materialButton4.setText("🔄 Desvincular Celular");
                            materialButton4.setTextSize(11.0f);
                            materialButton4.setTextColor(-10193781);
                            materialButton4.setCornerRadius((int) (8.0f * activity2.getResources().getDisplayMetrics().density));
                            materialButton4.setAllCaps(false);
                            materialButton4.setOnClickListener(new DialogActionClickListener(activity2, asString5, asString4, refreshAction, 1));
                            linearLayout7.addView(materialButton4);
                            MaterialButton materialButton5 = new MaterialButton(activity2, null, androidx.appcompat.R.attr.borderlessButtonStyle);
                            LinearLayout.LayoutParams deleteButtonParams = new LinearLayout.LayoutParams(0, (int) (38.0f * activity2.getResources().getDisplayMetrics().density), 1.0f);
                            materialButton5.setLayoutParams(deleteButtonParams);
                            materialButton5.setText("🗑️ Eliminar Tienda");
                            materialButton5.setTextSize(11.0f);
                            materialButton5.setTextColor(-2349530);
                            materialButton5.setCornerRadius((int) (8.0f * activity2.getResources().getDisplayMetrics().density));
                            materialButton5.setAllCaps(false);
                            materialButton5.setOnClickListener(new DialogActionClickListener(activity2, asString5, asString4, refreshAction, 2));
                            linearLayout7.addView(materialButton5);
                            linearLayout.addView(linearLayout7);
                            materialCardView.addView(linearLayout);
                            // The finished card goes into the shared container in terminal order,
                            // after any views already there.
                            this.container.addView(materialCardView);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Fetch-mode entry point: data is the tenant id (null is sent as "default") and secondaryData
     * the optional email filter; the view references are kept to be handed on to the render
     * instance.
     */
    public PosAlertUpdater(MainActivity activity, String data, String secondaryData, Dialog dialog, ProgressBar progressBar, MaterialCardView alertCard, TextView titleView, TextView detailView, TextView emptyView, ImageButton button, LinearLayout container) {
        this.mode = 0;
        this.activity = activity;
        this.data = data;
        this.secondaryData = secondaryData;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.alertCard = alertCard;
        this.titleView = titleView;
        this.detailView = detailView;
        this.emptyView = emptyView;
        this.button = button;
        this.container = container;
    }
}
