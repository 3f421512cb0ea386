/*
 * Carries the unlock, checkout, POS confirmation and store-result flows in one Runnable whose
 * constructor sets kind and reuses six generic fields differently per flow. Kinds 0, 1 and 2 do
 * blocking cloud work and must run on a background thread; each ends by posting a new task to the
 * activity's uiHandler. Kind 0 posts a kind 3 copy of itself with the login result, kind 1 posts
 * an OpenUrlTask with the checkout URL, and kind 2 posts a LoginPostResultTask with the sale
 * result. Kind 3 and the default branch touch views, so they run on the UI thread.
 */
package app.dorbevo.handlers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;
import app.cloud.client.CloudApiClient;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import androidx.appcompat.app.AlertDialog;
import app.dorbevo.provisioner.AuraCloudClient$AuthResult;
import app.dorbevo.provisioner.AuraCloudClient$PosSaleResult;
import app.dorbevo.provisioner.AuraCloudClient$PosScannedOrder;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Dialog-related tasks selected by {@code kind}: admin unlock, Stripe checkout,
 * POS order confirmation and store creation result.
 */
public final class DialogTask implements Runnable {
    /**
     * The six Object fields have no fixed meaning; each constructor sets which argument goes in
     * each, and run() casts them back for the matching kind.
     */
    public final Object view;
    public final String text;
    public final MainActivity activity;
    public final Object payload;
    public final Object extra;
    public final Object dialog;
    public final int kind;

    /**
     * Kind 2, order confirmation: extra is the scanned order, text the POS id, payload the device
     * id, view the device token.
     */
    public DialogTask(MainActivity activity, AuraCloudClient$PosScannedOrder order, String posId, String deviceId, String deviceToken, ProgressDialog progressDialog) {
        this.kind = 2;
        this.activity = activity;
        this.extra = order;
        this.text = posId;
        this.payload = deviceId;
        this.view = deviceToken;
        this.dialog = progressDialog;
    }

    /**
     * Kind 3, unlock result on the UI thread: payload is the login result and text the password
     * that was typed, so it can also be compared with the stored router password.
     */
    public DialogTask(MainActivity activity, ProgressDialog progressDialog, String password, AuraCloudClient$AuthResult authResult, AlertDialog alertDialog, EditText passwordInput) {
        this.kind = 3;
        this.activity = activity;
        this.dialog = progressDialog;
        this.text = password;
        this.payload = authResult;
        this.extra = alertDialog;
        this.view = passwordInput;
    }

    /**
     * Kind 1, checkout: text is the email, payload the owner name, extra the serial number and
     * view the tier; all but the email may be null.
     */
    public DialogTask(MainActivity activity, String email, String ownerName, String serialNumber, String tier, ProgressDialog progressDialog) {
        this.kind = 1;
        this.activity = activity;
        this.text = email;
        this.payload = ownerName;
        this.extra = serialNumber;
        this.view = tier;
        this.dialog = progressDialog;
    }

    /**
     * Kind 4, handled by the default branch: dialog holds the store-creation JSON, payload the
     * confirm button, extra the plan dialog, view an optional completion callback.
     */
    public DialogTask(MainActivity activity, MaterialButton confirmButton, JsonObject resultJson, Dialog storeDialog, String selectedPlanId, Runnable onComplete) {
        this.kind = 4;
        this.activity = activity;
        this.payload = confirmButton;
        this.dialog = resultJson;
        this.extra = storeDialog;
        this.text = selectedPlanId;
        this.view = onComplete;
    }

    /**
     * Kind 0, unlock login: text is the email and payload the password; the dialogs and the input
     * field are only carried through to the kind 3 task.
     */
    public DialogTask(MainActivity activity, String email, String password, ProgressDialog progressDialog, AlertDialog alertDialog, EditText passwordInput) {
        this.kind = 0;
        this.activity = activity;
        this.text = email;
        this.payload = password;
        this.dialog = progressDialog;
        this.extra = alertDialog;
        this.view = passwordInput;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String str = this.text;
        MainActivity activity = this.activity;
        Object view = this.view;
        Object extra = this.extra;
        Object dialog = this.dialog;
        Object payload = this.payload;
        switch (kind) {
            case 0:
                String password = (String) payload;
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                AlertDialog alertDialog2 = (AlertDialog) extra;
                EditText editText = (EditText) view;
                // The login call blocks; its result is handed back on the UI thread together with
                // the typed password and the same dialogs.
                AuraCloudClient$AuthResult authResult = activity.taskExecutor.login(str, password);
                activity.uiHandler.post(new DialogTask(activity, progressDialog, password, authResult, alertDialog2, editText));
                break;
            case 1:
                String ownerName = (String) payload;
                String serialNumber = (String) extra;
                ProgressDialog progressDialog2 = (ProgressDialog) dialog;
                CloudApiClient checkoutClient = activity.taskExecutor;
                String checkoutUrl2 = null;
                try {
                    JsonObject reqJson = new JsonObject();
                    // The email is trimmed and lower-cased; a null email throws here, is caught
                    // below, and ends as a null URL.
                    reqJson.addProperty("email", str.trim().toLowerCase());
                    if (ownerName != null) reqJson.addProperty("name", ownerName);
                    if (serialNumber != null) reqJson.addProperty("serial_number", serialNumber);
                    // A null tier and an empty tier both become wisp.
                    String tier = view != null ? (String) view : "wisp";
                    if (tier.isEmpty()) tier = "wisp";
                    reqJson.addProperty("tier", tier);
                    RequestBody body2 = RequestBody.create(reqJson.toString(), MediaType.get("application/json; charset=utf-8"));
                    Request.Builder builder3 = new Request.Builder();
                    builder3.url((String) checkoutClient.first + "/api/v1/stripe/create-checkout-session");
                    builder3.post(body2);
                    Request request3 = builder3.build();
                    Response response3 = ((OkHttpClient) checkoutClient.second).newCall(request3).execute();
                    try {
                        // A non-2xx status, a missing body or a body without checkout_url each
                        // leave the URL null, which OpenUrlTask turns into an error toast.
                        if (response3.isSuccessful() && response3.body() != null) {
                            JsonObject responseJson = JsonParser.parseString(response3.body().string()).getAsJsonObject();
                            if (responseJson.has("checkout_url")) {
                                checkoutUrl2 = responseJson.get("checkout_url").getAsString();
                            }
                        }
                    } catch (Throwable throwable) {
                        try {
                            response3.close();
                        } catch (Throwable throwable2) {
                            throwable.addSuppressed(throwable2);
                        }
                        throw throwable;
                    }
                    response3.close();
                } catch (Exception exception) {
                    checkoutUrl2 = null;
                }
                // Action 1 selects OpenUrlTask's checkout message rather than the billing-portal
                // one.
                activity.uiHandler.post(new OpenUrlTask(activity, progressDialog2, checkoutUrl2, 1));
                break;
            case 2:
                AuraCloudClient$PosScannedOrder posOrder = (AuraCloudClient$PosScannedOrder) extra;
                String deviceId = (String) payload;
                String deviceToken = (String) view;
                ProgressDialog progressDialog3 = (ProgressDialog) dialog;
                CloudApiClient confirmClient = activity.taskExecutor;
                String orderId = posOrder.orderId;
                String posId = str;
                String cashierName = activity.sessionStore.getCashierName();
                AuraCloudClient$PosSaleResult saleResult = new AuraCloudClient$PosSaleResult();
                try {
                    JsonObject reqJson2 = new JsonObject();
                    reqJson2.addProperty("order_id", orderId);
                    reqJson2.addProperty("pos_id", posId);
                    // A null device id, token or cashier name is sent as an empty string, so the
                    // request always carries all five fields.
                    reqJson2.addProperty("device_id", deviceId != null ? deviceId : "");
                    reqJson2.addProperty("device_token", deviceToken != null ? deviceToken : "");
                    reqJson2.addProperty("cashier_name", cashierName != null ? cashierName : "");
                    RequestBody body3 = RequestBody.create(reqJson2.toString(), MediaType.get("application/json; charset=utf-8"));
                    Request.Builder builder4 = new Request.Builder();
                    builder4.url((String) confirmClient.first + "/api/v1/pos/orders/confirm");
                    builder4.post(body3);
                    Request request4 = builder4.build();
                    Response response4 = ((OkHttpClient) confirmClient.second).newCall(request4).execute();
                    try {
                        // Each path below posts one LoginPostResultTask with code 9. The early
                        // returns post their own and skip the post after the catch, which only the
                        // fall-through and exception paths reach.
                        if (response4.body() == null) {
                            saleResult.message = "No se pudo confirmar el cobro en la nube";
                            response4.close();
                            activity.uiHandler.post(new LoginPostResultTask(activity, progressDialog3, saleResult, posOrder, 9));
                            return;
                        }
                        String rawBody = response4.body().string().trim();
                        // Only bodies that look like a JSON object are parsed; an HTML error page,
                        // for example, goes straight to the status-based messages below.
                        if (rawBody.startsWith("{")) {
                            try {
                                JsonObject jsonResponse = JsonParser.parseString(rawBody).getAsJsonObject();
                                // A field sent as JSON null counts as missing.
                                jsonResponse.entrySet().removeIf(field -> field.getValue().isJsonNull());
                                // A sale counts only when the HTTP status is 2xx and success is
                                // true; a 4xx that carries success true is still treated as a
                                // failure.
                                if (response4.isSuccessful() && jsonResponse.has("success") && jsonResponse.get("success").getAsBoolean()) {
                                    saleResult.success = true;
                                    // Missing numeric fields default to zero, the business mode to
                                    // consignment and the PIN to an empty string.
                                    saleResult.businessMode = jsonResponse.has("business_mode") ? jsonResponse.get("business_mode").getAsString() : "consignment";
                                    saleResult.priceCents = jsonResponse.has("price_cents") ? jsonResponse.get("price_cents").getAsInt() : 0;
                                    saleResult.commissionCents = jsonResponse.has("commission_cents") ? jsonResponse.get("commission_cents").getAsInt() : 0;
                                    saleResult.netCents = jsonResponse.has("net_cents") ? jsonResponse.get("net_cents").getAsInt() : 0;
                                    saleResult.prepaidBalanceCents = jsonResponse.has("prepaid_balance_cents") ? jsonResponse.get("prepaid_balance_cents").getAsLong() : 0L;
                                    saleResult.unsettledDebtCents = jsonResponse.has("unsettled_debt_cents") ? jsonResponse.get("unsettled_debt_cents").getAsLong() : 0L;
                                    saleResult.voucherPin = jsonResponse.has("pin") ? jsonResponse.get("pin").getAsString() : "";
                                    response4.close();
                                    activity.uiHandler.post(new LoginPostResultTask(activity, progressDialog3, saleResult, posOrder, 9));
                                    return;
                                }
                                // Failure reasons are read from detail. A string is used as is.
                                // For a non-empty array, the first entry's msg is used, so
                                // [{"msg":"x"}] gives x. An object or an empty array is shown as
                                // its JSON text.
                                if (jsonResponse.has("detail")) {
                                    JsonElement detailElement = jsonResponse.get("detail");
                                    if (detailElement.isJsonPrimitive()) {
                                        saleResult.message = detailElement.getAsString();
                                        response4.close();
                                        activity.uiHandler.post(new LoginPostResultTask(activity, progressDialog3, saleResult, posOrder, 9));
                                        return;
                                    } else if (detailElement.isJsonArray() && detailElement.getAsJsonArray().size() > 0) {
                                        // A first array entry that is not an object throws here
                                        // and falls through to the status-based message.
                                        JsonObject detailObj = detailElement.getAsJsonArray().get(0).getAsJsonObject();
                                        saleResult.message = detailObj.has("msg") ? detailObj.get("msg").getAsString() : detailElement.toString();
                                        response4.close();
                                        activity.uiHandler.post(new LoginPostResultTask(activity, progressDialog3, saleResult, posOrder, 9));
                                        return;
                                    } else {
                                        saleResult.message = detailElement.toString();
                                        response4.close();
                                        activity.uiHandler.post(new LoginPostResultTask(activity, progressDialog3, saleResult, posOrder, 9));
                                        return;
                                    }
                                }
                            } catch (Exception parseException) {
                            }
                        }
                        // This fallback applies when no usable JSON decided the outcome. A 503,
                        // for example, gives Aviso del servidor (503). Intenta de nuevo., while a
                        // 2xx without success true gives the generic failure text.
                        if (!response4.isSuccessful()) {
                            saleResult.message = "Aviso del servidor (" + response4.code() + "). Intenta de nuevo.";
                        } else {
                            saleResult.message = "No se pudo confirmar el cobro en la nube";
                        }
                        response4.close();
                    } catch (Throwable throwable) {
                        try {
                            response4.close();
                        } catch (Throwable throwable2) {
                            throwable.addSuppressed(throwable2);
                        }
                        throw throwable;
                    }
                } catch (Exception e) {
                    // Network errors, and errors rethrown from the response handling above, end
                    // here with the exception message appended to the error text.
                    saleResult.message = "Error al confirmar cobro: " + e.getMessage();
                }
                activity.uiHandler.post(new LoginPostResultTask(activity, progressDialog3, saleResult, posOrder, 9));
                break;
            case 3:
                ProgressDialog progressDialog4 = (ProgressDialog) dialog;
                AuraCloudClient$AuthResult authResult2 = (AuraCloudClient$AuthResult) payload;
                AlertDialog alertDialog = (AlertDialog) extra;
                EditText editText2 = (EditText) view;
                // The progress dialog from the login attempt is closed before either outcome.
                progressDialog4.dismiss();
                String savedPassword = activity.sessionStore.getRouterPass();
                // The router's own password is accepted as well as the cloud login
                boolean isLocalPwd = savedPassword != null && !savedPassword.isEmpty() && savedPassword.equals(str);
                // Any one of three conditions unlocks: a successful cloud login, a match with the
                // stored router password, or the session's bypass flag, which unlocks whatever was
                // typed.
                if (authResult2.success || isLocalPwd || activity.sessionStore.isUnlockBypassEnabled()) {
                    // Leaving POS mode clears the POS session and cancels pending refreshTask
                    // posts on mainHandler before the admin UI is rebuilt and screen 0 is shown.
                    activity.sessionStore.clearPosSession();
                    activity.mainHandler.removeCallbacks(activity.refreshTask);
                    activity.dismissPinDialog();
                    activity.applyModeUi();
                    activity.updateRouterHeader();
                    activity.showScreen(0);
                    alertDialog.dismiss();
                    Toast.makeText(activity, "\u2713 Has regresado al Modo Administrador.", Toast.LENGTH_SHORT).show();
                } else {
                    editText2.setError("Contrase\u00f1a incorrecta. Puedes usar la clave de tu router MikroTik o pulsar 'Desbloquear Ahora'.");
                }
                break;
            default:
                MaterialButton confirmButton3 = (MaterialButton) payload;
                JsonObject resultJson = (JsonObject) dialog;
                Dialog selectPlanDialog = (Dialog) extra;
                String selectedPlanId = str;
                Runnable runnableOnComplete = (Runnable) view;
                // The confirm button is re-enabled and relabelled whatever the result, so a failed
                // attempt can be retried.
                confirmButton3.setEnabled(true);
                confirmButton3.setText("Crear Tienda y Generar QR");
                // A null result, or a success field that is missing or false, counts as failure.
                if (resultJson != null && resultJson.has("success") && resultJson.get("success").getAsBoolean()) {
                    selectPlanDialog.dismiss();
                    // A missing qr_payload still opens the QR dialog, with an empty payload.
                    activity.showStoreQrDialog(selectedPlanId, resultJson.has("qr_payload") ? resultJson.get("qr_payload").getAsString() : "");
                    if (runnableOnComplete != null) {
                        runnableOnComplete.run();
                    }
                } else {
                    // The server's detail text, when detailText returns one, replaces the generic
                    // error toast.
                    String detail = CloudApiClient.detailText(resultJson);
                    Toast.makeText(activity, detail != null ? detail : "Error al registrar tienda.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
