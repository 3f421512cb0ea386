package app.dorbevo.handlers;

import app.dorbevo.provisioner.MainActivity;

import com.google.gson.JsonObject;

/**
 * Unlinks the router in two independent steps, cloud first and then the router itself. Each step
 * swallows its own exceptions, so a failure in one never stops the other.
 */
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
            // A null or blank serial is left out of the payload instead of being sent empty.
            // Otherwise the trimmed value is sent.
            if (serialNumber != null && !serialNumber.trim().isEmpty()) {
                payload.addProperty("serial_number", serialNumber.trim());
            }
            if (adminEmail != null && !adminEmail.trim().isEmpty()) {
                // The email is trimmed and lower-cased, and omitted when blank.
                payload.addProperty("user_email", adminEmail.trim().toLowerCase());
            }
            r1.z_2 body = r1.z_2.a(payload.toString(), r1.p_2.o("application/json; charset=utf-8"));
            r1.y_2 builder = new r1.y_2();
            builder.g((String) activity.taskExecutor.payload + "/api/v1/provision/unlink-router");
            builder.e(body);
            i.w_2 request = builder.a();
            try (r1.B_2 response = ((r1.w_2) activity.taskExecutor.holder).a(request).c()) {
                // Stays false on any exception, including a failure to build the request.
                cloudUnlinked = response.y();
            }
        } catch (Exception ignored) {
        }

        ProgressView currentCallback = this.callback;
        // Progress step 2 is posted after the cloud call whether it succeeded or not.
        activity.uiHandler.post(new ProgressStepTask(currentCallback, 2));

        boolean mikrotikUnlinked = false;
        try {
            mikrotikUnlinked = new MikroTikClient(routerUser, routerPassword, routerHost, apiPort, wwwPort).removeAuraConfig();
        } catch (Exception ignored) {
        }

        // Both flags go to the UI thread separately, so a partial unlink can be reported.
        activity.uiHandler.post(new RouterUnlinkTask(activity, currentCallback, routerUser, routerName, cloudUnlinked, mikrotikUnlinked));
    }
}
