/*
 * Performs one POS administration call, chosen by action, on a background thread and posts the
 * outcome to the UI through uiHandler. Toggle, delete and reset report a result code to
 * DeviceActionResultTask, where 3 is the shared failure code. Action 2 instead forwards the raw
 * JSON to StoreActionTask. The dialog and the onDone callback are only passed along.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;

import app.dorbevo.provisioner.MainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Runs a POS administration request and posts the result to the UI handler. */
public final class ServerTask implements Runnable {
    public final String deviceId;
    public final ProgressDialog dialog;
    public final Runnable onDone;
    public final int action;
    public final MainActivity activity;

    public ServerTask(MainActivity activity, String deviceId, ProgressDialog dialog, Runnable runnable, int action) {
        this.action = action;
        this.activity = activity;
        this.deviceId = deviceId;
        this.dialog = dialog;
        this.onDone = runnable;
    }

    @Override
    public final void run() {
        int action = this.action;
        Runnable runnable = this.onDone;
        ProgressDialog dialog = this.dialog;
        String deviceId = this.deviceId;
        MainActivity activity = this.activity;
        switch (action) {
            case 0:
                // The boolean from togglePosActive maps to code 1 when true and to 3 when false.
                boolean disabled = activity.taskExecutor.togglePosActive(deviceId);
                activity.uiHandler.post(new DeviceActionResultTask(activity, dialog, runnable, disabled ? 1 : 3));
                break;
            case 1:
                JsonObject deleted = activity.taskExecutor.deletePos(true, deviceId);
                // Only an object whose success field is true counts; a null result or a missing or
                // false success gives 3.
                activity.uiHandler.post(new DeviceActionResultTask(activity, dialog, runnable, deleted != null && deleted.has("success") && deleted.get("success").getAsBoolean() ? 2 : 3));
                break;
            case 2:
                // The raw result, possibly null, is handed on without inspection, together with
                // the device id.
                JsonObject json = activity.taskExecutor.deletePos(false, deviceId);
                activity.uiHandler.post(new StoreActionTask(activity, dialog, json, deviceId, runnable, 0));
                break;
            default:
                boolean reset = false;
                try {
                    // The reset endpoint is sent an empty JSON object as its body.
                    String body = "{}";
                    RequestBody reqBody = RequestBody.create(body, MediaType.get("application/json; charset=utf-8"));
                    Request.Builder builder = new Request.Builder();
                    builder.url((String) activity.taskExecutor.first + "/api/v1/admin/pos/" + deviceId + "/reset-device");
                    builder.post(reqBody);
                    Request req = builder.build();
                    Response resp = ((OkHttpClient) activity.taskExecutor.second).newCall(req).execute();
                    try {
                        if (resp.body() != null) {
                            // The parsed value is discarded; parsing only requires the body to be
                            // a JSON object, so a 2xx whose body is not one throws and leaves
                            // reset false.
                            JsonParser.parseString(resp.body().string()).getAsJsonObject();
                            reset = resp.isSuccessful();
                        }
                    } catch (Throwable throwable) {
                        try {
                            resp.close();
                        } catch (Throwable throwable2) {
                            throwable.addSuppressed(throwable2);
                        }
                        throw throwable;
                    }
                    resp.close();
                } catch (Exception e) {
                }
                // Any network error, missing body or non-2xx status ends as code 3, and a
                // confirmed reset as 0.
                activity.uiHandler.post(new DeviceActionResultTask(activity, dialog, runnable, reset ? 0 : 3));
                break;
        }
    }
}
