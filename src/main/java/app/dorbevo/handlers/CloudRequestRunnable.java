/*
 * Runs one of two blocking cloud requests, or starts an app update, as chosen by the kind fixed at
 * construction. Kind 0 sends a GET for subscription status by email and serial number. Kind 1
 * POSTs a JSON PIN login for the stored POS id. Any other kind passes both texts to the activity's
 * update routine. Both network paths take the base URL and OkHttp client from the activity's cloud
 * client, fill a result object from the response or with defaults, and post it to the activity's
 * UI handler, so the follow-up code runs on the main thread. Because execute() blocks, run()
 * belongs on a worker thread.
 */
package app.dorbevo.handlers;

import app.dorbevo.provisioner.AuraCloudClient$PosLoginResult;
import app.dorbevo.provisioner.AuraCloudClient$SubscriptionStatusResult;
import app.dorbevo.provisioner.MainActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import util.StringFormatter;
import app.cloud.client.CloudApiClient;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class CloudRequestRunnable implements Runnable {
    /**
     * Selects the branch in run(): 0 is subscription status, 1 is PIN login, and any other value
     * starts an app update.
     */
    public final int kind;
    /**
     * In kind 0 this is the email and in kind 1 the device id. The default branch passes it to
     * startAppUpdate as is.
     */
    public final String firstText;
    /**
     * In kind 0 this is the serial number and in kind 1 the PIN, which must be non-null because it
     * is trimmed.
     */
    public final String secondText;
    public final MainActivity activity;

    public CloudRequestRunnable(MainActivity activity, String firstText, String secondText, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                CloudApiClient cloudClient = this.activity.taskExecutor;
                
                // The result is created before the try, so the catch can still fill it and the
                // post below always sends it, whether the request succeeded or failed.
                AuraCloudClient$SubscriptionStatusResult res = new AuraCloudClient$SubscriptionStatusResult();
                try {
                    String baseUrl = (String) cloudClient.first;
                    StringBuilder urlBuilder = new StringBuilder(baseUrl + "/api/v1/stripe/subscription-status?");
                    if (this.firstText != null && !this.firstText.trim().isEmpty()) {
                        // The email is trimmed and lower-cased before URL encoding, so differently
                        // cased input produces the same query.
                        urlBuilder.append("email=").append(URLEncoder.encode(this.firstText.trim().toLowerCase(), "UTF-8")).append("&");
                    }
                    if (this.secondText != null && !this.secondText.trim().isEmpty()) {
                        urlBuilder.append("serial_number=").append(URLEncoder.encode(this.secondText.trim(), "UTF-8"));
                    }

                    Request.Builder reqBuilder = new Request.Builder();
                    reqBuilder.url(urlBuilder.toString());
                    reqBuilder.get();
                    
                    Request request = reqBuilder.build();
                    OkHttpClient httpClient = (OkHttpClient) cloudClient.second;
                    
                    // Try-with-resources closes the response. A non-2xx status or an absent body
                    // leaves success unset and message empty, and the result is still posted.
                    try (Response httpResponse = httpClient.newCall(request).execute()) {
                        if (httpResponse.isSuccessful()) {
                            ResponseBody responseBody = httpResponse.body();
                            if (responseBody != null) {
                                String responseString = responseBody.string();
                                // If the body is not a JSON object, getAsJsonObject throws, and
                                // the catch below records the error message.
                                JsonObject json = JsonParser.parseString(responseString).getAsJsonObject();
                                res.success = true;
                                // Each missing key falls back to a default. For example, a body
                                // without max_vouchers reads as 400, and one without status reads
                                // as "trialing".
                                res.status = json.has("status") ? json.get("status").getAsString() : "trialing";
                                res.planTier = json.has("plan_tier") ? json.get("plan_tier").getAsString() : "starter";
                                res.tierName = json.has("tier_name") ? json.get("tier_name").getAsString() : "Starter";
                                res.routerCount = json.has("router_count") ? json.get("router_count").getAsInt() : 0;
                                res.maxRouters = json.has("max_routers") ? json.get("max_routers").getAsInt() : 1;
                                res.currentVouchers = json.has("current_vouchers") ? json.get("current_vouchers").getAsInt() : 0;
                                res.maxVouchers = json.has("max_vouchers") ? json.get("max_vouchers").getAsInt() : 400;
                                // The boolean flags are true only when the key is present and
                                // true, so a missing flag reads as false.
                                res.isActive = json.has("is_active") && json.get("is_active").getAsBoolean();
                                res.isExpired = json.has("is_expired") && json.get("is_expired").getAsBoolean();
                                res.isWarning2Days = json.has("is_warning_2days") && json.get("is_warning_2days").getAsBoolean();
                                res.trialDaysRemaining = json.has("trial_days_remaining") ? json.get("trial_days_remaining").getAsInt() : 0;
                                res.hasPaymentMethod = json.has("has_payment_method") && json.get("has_payment_method").getAsBoolean();
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any failure lands here, including an I/O error, bad JSON or a wrong value
                    // type. The exception text becomes the message, and getMessage() can itself be
                    // null.
                    res.message = ex.getMessage();
                }
                // Hands the result to DispatchRunnable with code 7 on the UI thread.
                this.activity.uiHandler.post(new dialog.DispatchRunnable(this.activity, 7, res));
                return;
            }
            case 1: {
                JsonObject payload;
                CloudApiClient cloudClient = this.activity.taskExecutor;
                // The POS id is read from the session store before the request is built, and it is
                // sent even if absent.
                String posId = this.activity.sessionStore.getPosId();
                
                AuraCloudClient$PosLoginResult res = new AuraCloudClient$PosLoginResult();
                try {
                    payload = new JsonObject();
                    payload.addProperty("pos_id", posId);
                    // A null device id is sent as an empty string. A null PIN makes trim() throw,
                    // which the catch reports as a connection error.
                    payload.addProperty("device_id", (this.firstText == null) ? "" : this.firstText);
                    payload.addProperty("pin", this.secondText.trim());

                    String url = (String) cloudClient.first;
                    String payloadString = payload.toString();
                    RequestBody postBody = RequestBody.create(payloadString, MediaType.get("application/json; charset=utf-8"));
                    
                    Request.Builder builder = new Request.Builder();
                    builder.url(url + "/api/v1/pos/login-pin");
                    builder.post(postBody);
                    
                    Request request = builder.build();
                    OkHttpClient httpClient = (OkHttpClient) cloudClient.second;
                    
                    try (Response httpResponse = httpClient.newCall(request).execute()) {
                        // The HTTP status is stored before the body is read, so the UI receives it
                        // on failures too.
                        res.statusCode = httpResponse.code();
                        ResponseBody responseBody = httpResponse.body();
                        if (responseBody != null) {
                            String responseString = responseBody.string();
                            JsonObject json = JsonParser.parseString(responseString).getAsJsonObject();
                            // Success needs both a 2xx status and "success": true in the body.
                            // Otherwise the server's "detail" text is used when present, else a
                            // generic invalid-PIN message.
                            if (httpResponse.isSuccessful() && json.has("success") && json.get("success").getAsBoolean()) {
                                res.success = true;
                                res.posId = json.has("pos_id") ? json.get("pos_id").getAsString() : "";
                                res.name = json.has("name") ? json.get("name").getAsString() : "";
                                res.tenantId = json.has("tenant_id") ? json.get("tenant_id").getAsString() : "";
                                res.routerId = json.has("router_id") ? json.get("router_id").getAsString() : "";
                                res.routerName = json.has("router_name") ? json.get("router_name").getAsString() : "";
                                res.businessMode = json.has("business_mode") ? json.get("business_mode").getAsString() : "consignment";
                                // When a field is missing, the commission falls back to 20.0 and
                                // both cent amounts fall back to 0.
                                res.commissionPct = json.has("commission_pct") ? json.get("commission_pct").getAsDouble() : 20.0;
                                res.prepaidBalanceCents = json.has("prepaid_balance_cents") ? json.get("prepaid_balance_cents").getAsLong() : 0;
                                res.unsettledDebtCents = json.has("unsettled_debt_cents") ? json.get("unsettled_debt_cents").getAsLong() : 0;
                                res.deviceToken = json.has("device_token") ? json.get("device_token").getAsString() : "";
                                // Without a server message, a welcome line is built from the name,
                                // which is "" if the name was missing.
                                res.message = json.has("message") ? json.get("message").getAsString() : ("Bienvenido a " + res.name);
                            } else if (json.has("detail")) {
                                res.message = json.get("detail").getAsString();
                            } else {
                                res.message = "PIN o tienda inválida";
                            }
                        } else {
                            res.message = "PIN o tienda inválida";
                        }
                    }
                } catch (Exception ex) {
                    StringBuilder errorBuilder = new StringBuilder("Error de conexión: ");
                    // The message joins the "Error de conexión: " prefix with the exception
                    // through StringFormatter.appendMessage.
                    res.message = StringFormatter.appendMessage(ex, errorBuilder);
                }
                // The PIN is passed untrimmed alongside the result to MultiTaskRunnable mode 12.
                this.activity.uiHandler.post(new MultiTaskRunnable(this.activity, res, this.secondText, 12));
                return;
            }
            default: {
                // Any kind other than 0 or 1 ends up here.
                this.activity.startAppUpdate(this.firstText, this.secondText);
                return;
            }
        }
    }
}
