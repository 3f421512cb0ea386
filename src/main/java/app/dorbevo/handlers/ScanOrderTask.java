/*
 * Runs network work off the main thread and posts the result back through the activity's
 * uiHandler. Codes 0 and 1 activate the POS from a scanned QR through taskExecutor.activatePosQr
 * and differ only in the follow-up runnable, LoginPostResultTask mode 3 or MultiTaskRunnable mode
 * 8. Any other code POSTs the code, POS id and device id as JSON to the orders/scan endpoint on
 * the base URL in taskExecutor.first. It then parses the reply into a PosScannedOrder and hands
 * it, with the progress dialog, to MultiTaskRunnable mode 11.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;

import app.dorbevo.provisioner.MainActivity;

import app.cloud.client.CloudApiClient;



import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.dorbevo.provisioner.AuraCloudClient$PosLoginResult;
import app.dorbevo.provisioner.AuraCloudClient$PosScannedOrder;
import util.StringFormatter;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ScanOrderTask
implements Runnable {
    public final int action;
    public final MainActivity activity;
    /**
     * QR token or PIN from the scanner, used as the activation code and as the order lookup key.
     */
    public final String code;
    public final String posId;
    public final String deviceId;
    public final ProgressDialog progressDialog;

    public ScanOrderTask(MainActivity mainActivity, String code, String posId, String deviceId, ProgressDialog progressDialog, int action) {
        this.action = action;
        this.activity = mainActivity;
        this.code = code;
        this.posId = posId;
        this.deviceId = deviceId;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        int action = this.action;
        ProgressDialog progressDialog = this.progressDialog;
        String code = this.code;
        String deviceId = this.deviceId;
        MainActivity mainActivity = this.activity;
        String posId = this.posId;
        // Cases 0 and 1 return, so only other codes reach the order lookup below.
        switch (action) {
            case 0: {
                AuraCloudClient$PosLoginResult posLoginResult = mainActivity.taskExecutor.activatePosQr(code, posId, deviceId);
                // The activation call blocks this worker thread; its result and the progress
                // dialog are posted so they are processed on the handler's thread.
                mainActivity.uiHandler.post(new LoginPostResultTask(mainActivity, this.progressDialog, posLoginResult, code, 3));
                return;
            }
            case 1: {
                AuraCloudClient$PosLoginResult posLoginResult = mainActivity.taskExecutor.activatePosQr(code, posId, deviceId);
                mainActivity.uiHandler.post(new MultiTaskRunnable(mainActivity, progressDialog, posLoginResult, 8));
                return;
            }
        }
        CloudApiClient cloudApiClient = mainActivity.taskExecutor;
        AuraCloudClient$PosScannedOrder posScannedOrder = new AuraCloudClient$PosScannedOrder();
        // Leaving this block normally stores the local message on the order; break request skips
        // that, so a filled-in order or an earlier message is kept.
        request: {
            String message;
            try {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("qr_token_or_pin", code);
                jsonObject.addProperty("pos_id", posId);
                // A null device id is sent as an empty string rather than JSON null.
                jsonObject.addProperty("device_id", deviceId == null ? "" : deviceId);
                String json = jsonObject.toString();
                RequestBody requestBody = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
                Request.Builder builder = new Request.Builder();
                // first holds the base URL and second the OkHttpClient; execute() blocks until the
                // reply arrives.
                builder.url((String) cloudApiClient.first + "/api/v1/pos/orders/scan");
                builder.post(requestBody);
                Request httpRequest = builder.build();
                Response response = ((OkHttpClient) cloudApiClient.second).newCall(httpRequest).execute();
                // "fallback" leads to the generic failure message, "handled" keeps what was set on the order
                fallback: {
                    handled: {
                        try {
                            ResponseBody body = response.body();
                            if (body == null) {
                                // A missing body counts as an unusable reply and ends with the
                                // generic failure text.
                                break fallback;
                            }
                            String text = body.string().trim();
                            // Only bodies starting with "{" are parsed; an HTML or plain-text
                            // error page goes straight to the status check below.
                            if (text.startsWith("{")) {
                                try {
                                    JsonObject result = JsonParser.parseString(text).getAsJsonObject();
                                    // A field sent as JSON null counts as missing.
                                    result.entrySet().removeIf(field -> field.getValue().isJsonNull());
                                    // Success needs both a 2xx status and a true success field; a
                                    // 200 reply with success false is handled like an error.
                                    if (response.isSuccessful() && result.has("success")
                                            && result.get("success").getAsBoolean()) {
                                        posScannedOrder.success = true;
                                        posScannedOrder.orderId = result.has("order_id")
                                                ? result.get("order_id").getAsString() : "";
                                        posScannedOrder.planName = result.has("plan_name")
                                                ? result.get("plan_name").getAsString() : "";
                                        // After the null removal, a reply with "price_cents": null
                                        // has no such key, so the order keeps 0 instead of failing
                                        // in getAsInt.
                                        posScannedOrder.priceCents = result.has("price_cents")
                                                ? result.get("price_cents").getAsInt() : 0;
                                        posScannedOrder.priceFormatted = result.has("price_formatted")
                                                ? result.get("price_formatted").getAsString() : "";
                                        posScannedOrder.pin = result.has("pin")
                                                ? result.get("pin").getAsString() : "";
                                        posScannedOrder.durationSeconds = result.has("duration_seconds")
                                                ? result.get("duration_seconds").getAsInt() : 0;
                                        posScannedOrder.clientMac = result.has("client_mac")
                                                ? result.get("client_mac").getAsString() : "";
                                        posScannedOrder.clientIp = result.has("client_ip")
                                                ? result.get("client_ip").getAsString() : "";
                                        posScannedOrder.createdAt = result.has("created_at")
                                                ? result.get("created_at").getAsString() : "";
                                        // already_paid is false when the key is absent.
                                        posScannedOrder.alreadyPaid = result.has("already_paid")
                                                && result.get("already_paid").getAsBoolean();
                                        posScannedOrder.paidAt = result.has("paid_at")
                                                ? result.get("paid_at").getAsString() : "";
                                        break handled;
                                    }
                                    // detail may be a string, a list of objects with msg, or
                                    // something else: [{"msg":"expired"}] gives "expired", while
                                    // an empty list gives "[]".
                                    if (result.has("detail")) {
                                        JsonElement detail = result.get("detail");
                                        String detailText;
                                        if (detail.isJsonPrimitive()) {
                                            detailText = detail.getAsString();
                                        } else if (detail.isJsonArray() && detail.getAsJsonArray().size() > 0) {
                                            // If the first list item is not an object this throws;
                                            // the exception is ignored and the reply falls through
                                            // to the status check.
                                            JsonObject first = detail.getAsJsonArray().get(0).getAsJsonObject();
                                            detailText = first.has("msg")
                                                    ? first.get("msg").getAsString()
                                                    : detail.toString();
                                        } else {
                                            detailText = detail.toString();
                                        }
                                        posScannedOrder.message = detailText;
                                        break handled;
                                    }
                                } catch (Exception ignored) {}
                            }
                            // Reached when the body was not JSON, failed to parse, or had neither
                            // a true success nor a detail: a 2xx status gets the generic message
                            // and any other status a text naming its code, e.g. 503 gives "Aviso
                            // del servidor (503). Intenta de nuevo.".
                            if (response.isSuccessful()) {
                                break fallback;
                            }
                            posScannedOrder.message = "Aviso del servidor (" + response.code() + "). Intenta de nuevo.";
                        } catch (Throwable throwable) {
                            // The response is closed before rethrowing so the connection is
                            // released; a failure to close is attached as suppressed and does not
                            // hide the first error.
                            try {
                                response.close();
                            } catch (Throwable closeError) {
                                throwable.addSuppressed(closeError);
                            }
                            throw throwable;
                        }
                    }
                    // Parsed order, detail text or status message: release the response and skip
                    // the generic message.
                    response.close();
                    break request;
                }
                response.close();
                message = "No se pudo consultar la orden autoservicio";
            } catch (Exception exception) {
                // Network, parse and close errors end here, and the exception is passed to
                // StringFormatter.appendMessage after a fixed prefix.
                message = StringFormatter.appendMessage(exception, new StringBuilder("Error al escanear orden: "));
            }
            posScannedOrder.message = message;
        }
        // Reached on success and on every failure the Exception handler catches, so the UI gets an
        // order whose success flag or message explains the outcome.
        mainActivity.uiHandler.post(new MultiTaskRunnable(mainActivity, progressDialog, posScannedOrder, 11));
    }
}
