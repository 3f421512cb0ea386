/*
 * Runs off the UI thread to POST a new point-of-sale record as JSON, then posts a DialogTask to
 * the activity's main handler with the parsed reply. The base URL and the OkHttpClient both come
 * from the activity's CloudApiClient, and the tenant id from its session store. The DialogTask is
 * posted whether the call succeeded or failed, and the button, dialog, name and success callback
 * reach it unchanged.
 */
package app.dorbevo.handlers;

import android.app.Dialog;
import android.os.Handler;

import app.dorbevo.provisioner.MainActivity;

import app.cloud.client.CloudApiClient;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Creates a POS account on the cloud backend and hands the result to the UI thread.
 */
public final class PosCreateTask implements Runnable {

    public final MainActivity activity;
    public final String posName;
    public final String routerId;
    public final String businessMode;
    public final double commissionPct;
    public final String whatsapp;
    public final MaterialButton confirmButton;
    public final Dialog dialog;
    public final Runnable onSuccess;

    public PosCreateTask(MainActivity act, String posName, String routerId, String businessMode, double commissionPct, String whatsapp, MaterialButton confirmBtn, Dialog dialog, Runnable onSuccess) {
        this.activity = act;
        this.posName = posName;
        this.routerId = routerId;
        this.businessMode = businessMode;
        this.commissionPct = commissionPct;
        this.whatsapp = whatsapp;
        this.confirmButton = confirmBtn;
        this.dialog = dialog;
        this.onSuccess = onSuccess;
    }

    @Override
    public final void run() {
        String posName = this.posName;
        String routerId = this.routerId;
        String businessMode = this.businessMode;
        double commissionPct = this.commissionPct;
        String whatsapp = this.whatsapp;
        MainActivity act = this.activity;

        CloudApiClient cloudClient = act.taskExecutor;
        String tenantId = act.sessionStore.getTenantId();

        JsonObject obj = null;
        try {
            JsonObject body = new JsonObject();
            // A null tenant id is sent as "default"; every new record starts with a zero balance
            // and an empty address.
            body.addProperty("tenant_id", tenantId != null ? tenantId : "default");
            body.addProperty("name", posName);
            body.addProperty("router_id", routerId);
            body.addProperty("business_mode", businessMode);
            body.addProperty("commission_pct", commissionPct);
            body.addProperty("initial_balance_cents", 0);
            body.addProperty("address", "");
            body.addProperty("whatsapp", whatsapp);

            String jsonStr = body.toString();
            RequestBody reqBody = RequestBody.create(jsonStr, MediaType.get("application/json; charset=utf-8"));

            Request.Builder requestBuilder = new Request.Builder();
            // The client's first field, cast to String, is the base URL that the create path is
            // appended to.
            requestBuilder.url((String) cloudClient.first + "/api/v1/admin/pos/create-secure");
            requestBuilder.post(reqBody);
            Request request = requestBuilder.build();

            OkHttpClient httpClient = (OkHttpClient) cloudClient.second;
            JsonObject parsed = null;
            // execute() blocks this worker thread; try-with-resources closes the response, and a
            // response with no body leaves parsed null.
            try (Response response = httpClient.newCall(request).execute()) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String bodyStr = responseBody.string();
                    // A reply that is not a JSON object throws here; the catch below then leaves
                    // obj null, as does any network error.
                    parsed = JsonParser.parseString(bodyStr).getAsJsonObject();
                }
            }
            obj = parsed;
        } catch (Exception ignored) {
        }

        // Hand the result (null on failure) to the UI thread
        Handler mainHandler = act.mainHandler;
        Dialog dialog = this.dialog;
        String finalPosName = posName;
        Runnable onSuccess = this.onSuccess;
        MaterialButton confirmBtn = this.confirmButton;

        // Posting to mainHandler runs DialogTask on the UI thread, where it can touch the dialog
        // and button.
        mainHandler.post(new DialogTask(act, confirmBtn, obj, dialog, finalPosName, onSuccess));
    }
}
