package app.dorbevo.handlers;

import android.app.ProgressDialog;

import app.dorbevo.provisioner.MainActivity;
import app.cloud.client.HttpRequest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
                activity.taskExecutor.togglePosActive(deviceId);
                activity.uiHandler.post(new DeviceActionResultTask(activity, dialog, runnable, 1));
                break;
            case 1:
                activity.taskExecutor.deletePos(true, deviceId);
                activity.uiHandler.post(new DeviceActionResultTask(activity, dialog, runnable, 2));
                break;
            case 2:
                JsonObject json = activity.taskExecutor.deletePos(false, deviceId);
                activity.uiHandler.post(new StoreActionTask(activity, dialog, json, deviceId, runnable, 0));
                break;
            default:
                try {
                    String body = "{}";
                    r1.z_2 reqBody = r1.z_2.a(body, r1.p_2.o("application/json; charset=utf-8"));
                    r1.y_2 builder = new r1.y_2();
                    builder.g((String) activity.taskExecutor.payload + "/api/v1/admin/pos/" + deviceId + "/reset-device");
                    builder.e(reqBody);
                    HttpRequest req = builder.a();
                    r1.B_2 resp = ((r1.w_2) activity.taskExecutor.holder).a(req).c();
                    try {
                        if (resp.g != null) {
                            JsonParser.parseString(resp.g.x()).getAsJsonObject();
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
                activity.uiHandler.post(new DeviceActionResultTask(activity, dialog, runnable, 0));
                break;
        }
    }
}
