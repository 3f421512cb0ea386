/*
 * Does network work for the main screen off the UI thread, then posts a follow-up task to
 * uiHandler along with the same progress dialog. Mode 0 asks the server's customer-portal endpoint
 * for a portal URL for the stored user email and posts an OpenUrlTask with that URL or null. Any
 * other mode fetches status for the stored router id through taskExecutor and posts a
 * MultiTaskRunnable with the result.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;

import app.dorbevo.provisioner.MainActivity;

import app.cloud.client.CloudApiClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class PortalUrlTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final ProgressDialog dialog;

    public PortalUrlTask(MainActivity mainActivity, ProgressDialog progressDialog, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.dialog = progressDialog;
    }

    @Override
    public final void run() {
        String stripe_customer_portal = null;
        int mode = this.mode;
        MainActivity mainActivity = this.activity;
        ProgressDialog progressDialog = this.dialog;
        switch (mode) {
            case 0:
                CloudApiClient cloudApiClient = mainActivity.taskExecutor;
                // A null email makes trim() throw inside the try below; like any other failure,
                // that ends with a null URL being posted.
                String userEmail = mainActivity.sessionStore.getUserEmail();
                cloudApiClient.getClass();
                try {
                    JsonObject jsonObject = new JsonObject();
                    // The email is sent trimmed and lowercased, so stray spaces or case in the
                    // stored value do not change the request.
                    jsonObject.addProperty("email", userEmail.trim().toLowerCase());
                    String jsonElement = jsonObject.toString();
                    RequestBody requestBody = RequestBody.create(jsonElement, MediaType.get("application/json; charset=utf-8"));
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(((String) cloudApiClient.first) + "/api/v1/stripe/customer-portal");
                    requestBuilder.post(requestBody);
                    Request request = requestBuilder.build();
                    Response response = ((OkHttpClient) cloudApiClient.second).newCall(request).execute();
                    String portalUrl = null;
                    try {
                        // A URL is taken only when response.isSuccessful() holds, a body exists and it
                        // contains "portal_url". Every other case, exceptions included, posts
                        // null.
                        if (response.isSuccessful()) {
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                String bodyText = responseBody.string();
                                // A body that is not a JSON object throws here. The handler closes
                                // the response and rethrows to the outer catch, which leaves the
                                // URL null.
                                JsonObject asJsonObject = JsonParser.parseString(bodyText).getAsJsonObject();
                                if (asJsonObject.has("portal_url")) {
                                    portalUrl = asJsonObject.get("portal_url").getAsString();
                                }
                            }
                        }
                    } catch (Throwable th) {
                        try {
                            response.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                    response.close();
                    // The URL is kept only after close has finished without error.
                    stripe_customer_portal = portalUrl;
                } catch (Exception unused) {
                }
                mainActivity.uiHandler.post(new OpenUrlTask(mainActivity, progressDialog, stripe_customer_portal, 0));
                return;
            default:
                String routerId = mainActivity.sessionStore.getRouterId();
                // When no router id is stored, no request is made and null is posted instead.
                Object fetchIspStatus = (routerId == null || routerId.isEmpty()) ? null : mainActivity.taskExecutor.fetchIspStatus(routerId);
                mainActivity.uiHandler.post(new MultiTaskRunnable(mainActivity, progressDialog, fetchIspStatus, 19));
                return;
        }
    }
}
