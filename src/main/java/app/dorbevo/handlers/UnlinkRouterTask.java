/*
 * Unlinks a router in two independent steps and reports both outcomes. It first posts a JSON
 * request to the cloud unlink endpoint, advances the progress view to step 2, and then removes the
 * configuration from the router itself. Finally it posts a RouterUnlinkTask carrying both success
 * flags. Each step swallows its own exceptions, so a failed cloud call still lets the router step
 * run. The network calls block, so run() belongs on a worker thread, and UI work goes through
 * uiHandler.
 */
package app.dorbevo.handlers;

import app.dorbevo.provisioner.MainActivity;

import com.google.gson.JsonObject;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class UnlinkRouterTask implements Runnable {
    public final MainActivity activity;
    public final String serialNumber;
    public final ProgressView callback;
    public final String routerUser;
    public final String routerPassword;
    public final String routerHost;
    public final int apiPort;
    public final int wwwPort;
    public final String routerName;

    public UnlinkRouterTask(MainActivity activity, String serialNumber, ProgressView callback, String routerUser, String routerPassword, String routerHost, int apiPort, int wwwPort, String routerName) {
        this.activity = activity;
        this.serialNumber = serialNumber;
        this.callback = callback;
        this.routerUser = routerUser;
        this.routerPassword = routerPassword;
        this.routerHost = routerHost;
        this.apiPort = apiPort;
        this.wwwPort = wwwPort;
        this.routerName = routerName;
    }

    @Override
    public void run() {
        boolean cloudUnlinked = false;
        String adminEmail = activity.sessionStore.getUserEmail();
        try {
            JsonObject payload = new JsonObject();
            // Blank values are left out rather than sent as empty strings. The email is trimmed
            // and lower-cased, so mixed-case input is sent in lower case.
            if (serialNumber != null && !serialNumber.trim().isEmpty()) {
                payload.addProperty("serial_number", serialNumber.trim());
            }
            if (adminEmail != null && !adminEmail.trim().isEmpty()) {
                payload.addProperty("user_email", adminEmail.trim().toLowerCase());
            }
            RequestBody body = RequestBody.create(payload.toString(), MediaType.get("application/json; charset=utf-8"));
            Request.Builder builder = new Request.Builder();
            // taskExecutor is used as a pair here: first is the base URL string and second is the
            // OkHttpClient.
            builder.url((String) activity.taskExecutor.first + "/api/v1/provision/unlink-router");
            builder.post(body);
            Request request = builder.build();
            // try-with-resources closes the response, and any 2xx status counts as a successful
            // cloud unlink.
            try (Response response = ((OkHttpClient) activity.taskExecutor.second).newCall(request).execute()) {
                cloudUnlinked = response.isSuccessful();
            }
        } catch (Exception ignored) {
        }

        ProgressView currentCallback = this.callback;
        activity.uiHandler.post(new ProgressStepTask(currentCallback, 2));

        boolean mikrotikUnlinked = false;
        try {
            mikrotikUnlinked = new MikroTikClient(routerUser, routerPassword, routerHost, apiPort, wwwPort).removeAuraConfig();
        } catch (Exception ignored) {
        }

        activity.uiHandler.post(new RouterUnlinkTask(activity, currentCallback, routerUser, routerName, cloudUnlinked, mikrotikUnlinked));
    }
}
