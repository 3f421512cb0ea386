/*
 * Creates a custom voucher through the cloud API on a background thread and hands the outcome to
 * the UI. run() turns the captured form values into a JSON body and POSTs it with the activity's
 * shared cloud client. It then fills a CustomVoucherResult from the reply and posts
 * LoginPostResultTask with the trailing value 5 to the activity's UI handler. Network, parsing and
 * HTTP failures do not escape as exceptions; each one becomes a message in that same result.
 */
package app.dorbevo.handlers;

import app.dorbevo.provisioner.AuraCloudClient$CustomVoucherResult;
import app.dorbevo.provisioner.MainActivity;

import app.cloud.client.CloudApiClient;


import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import util.StringFormatter;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import androidx.appcompat.app.AlertDialog;

public final class CustomVoucherTask implements Runnable {
    public final int sharedUsers;
    public final MainActivity activity;
    public final String deviceId;
    public final boolean isRoaming;
    public final String note;
    public final String profileName;
    public final String rateLimit;
    public final String timeLimit;
    public final String routerId;
    public final String userEmail;
    public final String customPin;
    public final MaterialButton button;
    /**
     * The dialog is never used here; it is only passed on to LoginPostResultTask together with the
     * button.
     */
    public final AlertDialog listener;

    public CustomVoucherTask(MainActivity activity, String routerId, String customPin, String note, String profileName, String timeLimit, String rateLimit, int sharedUsers, boolean isRoaming, String userEmail, String deviceId, MaterialButton button, AlertDialog listener) {
        this.activity = activity;
        this.routerId = routerId;
        this.customPin = customPin;
        this.note = note;
        this.profileName = profileName;
        this.timeLimit = timeLimit;
        this.rateLimit = rateLimit;
        this.sharedUsers = sharedUsers;
        this.isRoaming = isRoaming;
        this.userEmail = userEmail;
        this.deviceId = deviceId;
        this.button = button;
        this.listener = listener;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String routerId = this.routerId;
        String customPin = this.customPin;
        String note = this.note;
        String profileName = this.profileName;
        String timeLimit = this.timeLimit;
        String rateLimit = this.rateLimit;
        int sharedUsers = this.sharedUsers;
        boolean isRoaming = this.isRoaming;
        String userEmail = this.userEmail;
        String deviceId = this.deviceId;
        // The client's first field supplies the base URL, and its second field is cast to
        // OkHttpClient for the call.
        CloudApiClient cloudClient = activity.taskExecutor;
        java.lang.String failedPinMessage = "No se pudo crear la ficha personalizada";
        // The result starts with default values. Every path below sets message, but only the
        // success path sets success and the voucher fields.
        AuraCloudClient$CustomVoucherResult result = new AuraCloudClient$CustomVoucherResult();
        try {
            JsonObject jsonObject = new JsonObject();
            // Every text field is trimmed. Missing values become empty strings, except
            // profile_name and time_limit, which default to "Personal" and "30d".
            jsonObject.addProperty("router_id", routerId != null ? routerId.trim() : "");
            jsonObject.addProperty("custom_pin", customPin != null ? customPin.trim() : "");
            jsonObject.addProperty("note", note != null ? note.trim() : "");
            jsonObject.addProperty("profile_name", profileName != null ? profileName.trim() : "Personal");
            jsonObject.addProperty("time_limit", timeLimit != null ? timeLimit.trim() : "30d");
            // duration_seconds is fixed at 0 in the request; the reply's own duration_seconds is
            // read back separately below.
            jsonObject.addProperty("duration_seconds", 0);
            jsonObject.addProperty("rate_limit", rateLimit != null ? rateLimit.trim() : "");
            // Clamps the user count to at least 1: for example, 0 or -2 becomes 1, while 3 stays
            // 3.
            jsonObject.addProperty("shared_users", Math.max(1, sharedUsers));
            jsonObject.addProperty("is_roaming", isRoaming);
            java.lang.String lowerEmail = null;
            if (userEmail != null && !userEmail.trim().isEmpty()) {
                lowerEmail = userEmail.trim().toLowerCase(java.util.Locale.ROOT);
                jsonObject.addProperty("user_email", lowerEmail);
            }
            if (deviceId != null && !deviceId.trim().isEmpty()) {
                java.lang.String trimmedDevice = deviceId.trim();
                jsonObject.addProperty("device_id", trimmedDevice);
            }

            RequestBody body = RequestBody.create(jsonObject.toString(), MediaType.get("application/json; charset=utf-8"));
            Request.Builder rb = new Request.Builder();
            rb.url(cloudClient.first + "/api/v1/vouchers/custom");
            rb.post(body);
            Request request = rb.build();
            // execute() blocks until the server replies, which is why this work runs as a Runnable
            // off the main thread. An IOException from it lands in the outer catch.
            Response response = ((OkHttpClient) cloudClient.second).newCall(request).execute();
            // The inner try/finally closes the response on every path, including when the body is
            // not a JSON object.
            try {
                result.statusCode = response.code();
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    java.lang.String responseText = responseBody.string();
                    JsonObject rObj = JsonParser.parseString(responseText).getAsJsonObject();
                    // A field sent as JSON null counts as missing.
                    rObj.entrySet().removeIf(field -> field.getValue().isJsonNull());
                    // Success needs both a 2xx status and a true success flag. Missing reply
                    // fields fall back to defaults: with no shared_users the count is 1, and with
                    // no is_roaming the flag is false.
                    if (response.isSuccessful()
                            && rObj.has("success")
                            && rObj.get("success").getAsBoolean()) {
                        result.success = true;
                        result.pin = rObj.has("pin") ? rObj.get("pin").getAsString() : "";
                        result.note = rObj.has("note") ? rObj.get("note").getAsString() : "";
                        result.profileName = rObj.has("profile_name")
                                ? rObj.get("profile_name").getAsString()
                                : "";
                        result.rateLimit = rObj.has("rate_limit")
                                ? rObj.get("rate_limit").getAsString()
                                : "";
                        result.timeLimit = rObj.has("time_limit")
                                ? rObj.get("time_limit").getAsString()
                                : "";
                        result.sharedUsers = rObj.has("shared_users")
                                ? rObj.get("shared_users").getAsInt()
                                : 1;
                        result.durationSeconds = rObj.has("duration_seconds")
                                ? rObj.get("duration_seconds").getAsInt()
                                : 0;
                        result.isRoaming =
                                rObj.has("is_roaming") && rObj.get("is_roaming").getAsBoolean();
                        result.message = rObj.has("message")
                                ? rObj.get("message").getAsString()
                                : "Ficha personalizada creada exitosamente";
                    } else if (rObj.has("detail")) {
                        // On failure, the server's detail text is preferred over the generic
                        // message.
                        result.message = rObj.get("detail").getAsString();
                    } else {
                        result.message = failedPinMessage;
                    }
                } else {
                    // A reply without a body counts as a failure even when the status code was
                    // 2xx.
                    result.message = failedPinMessage;
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            // Any exception, including a reply that is not a JSON object, becomes a
            // connection-error message built from the exception. statusCode keeps whatever value
            // was set before the failure.
            result.message = StringFormatter.appendMessage(
                    e, new StringBuilder("Error al conectar con Velora Cloud: "));
        }
        // Posting to uiHandler moves handling of the result onto the handler's thread, away from
        // this worker.
        this.activity.uiHandler.post(new LoginPostResultTask(activity, button, result, listener, 5));
    }
}
