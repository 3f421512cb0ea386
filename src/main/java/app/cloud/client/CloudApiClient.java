/*
 * Wraps a JSON-over-HTTP cloud service for router provisioning, voucher batches and point-of-sale
 * terminals, and also serves as a small multi-purpose holder whose two untyped fields change
 * meaning with an integer kind. In the cloud role, first holds the base URL and second an
 * OkHttpClient. Every request method builds a URL from first, runs a blocking call through second,
 * parses the reply with Gson and copies fields into a result object, using defaults for absent
 * keys. No request method throws on network or parse failure; each turns the failure into a false
 * flag, a message, null or an empty value. The other kinds store a tag, colour arrays or a view in
 * the same fields, and the last three methods cast those fields back, so each method must only be
 * called on an instance built for the matching kind.
 */
package app.cloud.client;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.dorbevo.provisioner.AuraCloudClient$AppUpdateInfo;
import app.dorbevo.provisioner.AuraCloudClient$AuthResult;
import app.dorbevo.provisioner.AuraCloudClient$IspStatusResult;
import app.dorbevo.provisioner.AuraCloudClient$OnboardScriptResult;
import app.dorbevo.provisioner.AuraCloudClient$PortalAuditResult;
import app.dorbevo.provisioner.AuraCloudClient$PosLoginResult;
import app.dorbevo.provisioner.AuraCloudClient$PosSaleResult;
import app.dorbevo.provisioner.AuraCloudClient$PosTodaySales;
import app.dorbevo.provisioner.AuraCloudClient$ProvisionResult;
import app.dorbevo.provisioner.AuraCloudClient$RouterCheckResult;
import app.dorbevo.provisioner.AuraCloudClient$VoucherGenerationResult;
import app.dorbevo.provisioner.AuraCloudClient$WireGuardBootstrapResult;
import app.dorbevo.provisioner.SavedRouter;
import app.dorbevo.provisioner.VoucherPlan;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import app.dorbevo.handlers.AppLog;
import app.dorbevo.handlers.DeviceInfo;
import java.net.URLEncoder;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class CloudApiClient {
    /**
     * Log tag passed to every AppLog call in login and sendDiagnostics.
     */
    private static final String TAG = "CloudClient";

    // Selects which of the shared roles this instance plays.
    public int kind;
    /**
     * Its role depends on kind: the base URL string for the cloud client, the tag for kind 15, an
     * int array for kind 3, a TextView for kind 1, or whatever the two three-argument constructors
     * pass. Every request method casts it to String and prefixes it to the path, so it must hold
     * the URL before any call.
     */
    public Object first;
    /**
     * Counterpart of first: the OkHttpClient for the cloud client, null for kind 15, a float array
     * for kind 3 and a CardView for kind 2. The request methods cast it to OkHttpClient and C()
     * casts it to CardView, so a mismatched kind fails with ClassCastException.
     */
    public Object second;

    /**
     * The kind argument is stored and then overwritten before initialisation, so instances built
     * here always end with kind 8, whatever value is passed.
     */
    public CloudApiClient(int kind) {
        this.kind = kind;
        // Any other kind becomes a cloud client on the default server.
        this.kind = 8;
        initCloudClient("https://voucherhub.example");
    }

    /**
     * Keeps the caller's kind unchanged, unlike the one-argument constructor; an empty url falls
     * back to the built-in address inside initCloudClient.
     */
    public CloudApiClient(String url, int kind) {
        this.kind = kind;
        initCloudClient(url);
    }

    /**
     * Kind 15 instance holding only a tag; initTag rejects an over-long tag before anything is
     * stored, so a failed construction leaves no partly filled object.
     */
    public CloudApiClient(String tag) {
        kind = 15;
        initTag(tag);
    }

    /**
     * Kind 3 with two colours at positions 0 and 1; the two arrays are parallel, so index i of the
     * float array belongs to index i of the int array.
     */
    public CloudApiClient(int startColor, int endColor) {
        kind = 3;
        first = new int[]{startColor, endColor};
        second = new float[]{0.0F, 1.0F};
    }

    /**
     * Same layout as the two-colour form, with the middle colour pinned at 0.5, giving positions
     * 0, 0.5 and 1.
     */
    public CloudApiClient(int startColor, int centerColor, int endColor) {
        kind = 3;
        first = new int[]{startColor, centerColor, endColor};
        second = new float[]{0.0F, 0.5F, 1.0F};
    }

    /**
     * The array length comes from colors, so positions needs at least that many entries or get
     * throws IndexOutOfBoundsException. Each element is cast and unboxed, so a non-Integer or
     * non-Float entry throws ClassCastException and a null entry throws NullPointerException.
     */
    public CloudApiClient(ArrayList colors, ArrayList positions) {
        kind = 3;
        int size = colors.size();
        first = new int[size];
        second = new float[size];
        for (int i = 0; i < size; i++) {
            ((int[]) first)[i] = (Integer) colors.get(i);
            ((float[]) second)[i] = (Float) positions.get(i);
        }
    }

    /**
     * Kind 1 keeps the TextView in first and leaves second null.
     */
    public CloudApiClient(TextView textView) {
        kind = 1;
        first = textView;
    }

    /**
     * Kind 2 keeps the CardView in second, the field C() reads, and leaves first null.
     */
    public CloudApiClient(CardView cardView) {
        kind = 2;
        second = cardView;
    }

    /**
     * Raw constructor for any kind; neither this one nor the next checks that the objects suit the
     * kind, so later casts are where a mismatch shows up.
     */
    public CloudApiClient(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Same effect as the constructor above, with first and second given in reverse order so the
     * two signatures can coexist.
     */
    public CloudApiClient(Object second, Object first, int kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    // The system property dorbevo.cloud.url, when set, replaces the default server (e.g. a local one).
    private void initCloudClient(String url) {
        // System.getProperty returns the property when it is set and the supplied default
        // otherwise, so a set property wins over a caller's explicit url as well. An empty url
        // with no property set yields the built-in address.
        first = System.getProperty("dorbevo.cloud.url", url.isEmpty() ? "https://voucherhub.example" : url);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // The timeouts apply to separate OkHttp phases: 15 s to connect, then 90 s between reads
        // and 60 s between writes, so a slow server reply is allowed far longer than a connection
        // attempt.
        builder.connectTimeout(15L, unit);
        builder.readTimeout(90L, unit);
        builder.writeTimeout(60L, unit);
        // One client per instance, reused by every request method, so OkHttp can pool connections
        // across calls made on the same instance.
        second = new OkHttpClient(builder);
    }

    private void initTag(String tag) {
        // Calling length() needs a non-null tag. For example, 23 characters pass, while 24 throw
        // IllegalArgumentException with a message that quotes the tag and the 23-character
        // maximum.
        int length = tag.length();
        Object[] args = {tag, 23};
        if (length > 23) {
            throw new IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", args));
        }
        first = tag;
        second = null;
    }

    /**
     * The text of a reply's "detail": the detail itself when it is text, or the first problem's
     * "msg" when it is a validation error's list of problems; null otherwise.
     */
    public static String detailText(JsonObject body) {
        // A null body, or a body without "detail", leaves detail null, and the method returns
        // null.
        JsonElement detail = body != null ? body.get("detail") : null;
        // Only a non-empty array whose first element is an object is unwrapped. For example,
        // {"detail":[{"msg":"field required"}]} yields "field required", while an array of strings
        // or an empty array stays an array and fails the final primitive check.
        if (detail != null && detail.isJsonArray() && detail.getAsJsonArray().size() > 0
                && detail.getAsJsonArray().get(0).isJsonObject()) {
            detail = detail.getAsJsonArray().get(0).getAsJsonObject().get("msg");
        }
        // Primitive covers numbers and booleans too, so {"detail":404} gives "404"; an object, a
        // JSON null or a missing "msg" gives null.
        return detail != null && detail.isJsonPrimitive() ? detail.getAsString() : null;
    }

    // --- Helper de parseo de lista de routers ---
    public static void parseRouters(JsonObject body, List list) {
        // Appends one entry per element of body's "routers" array and never clears list first, so
        // repeated calls accumulate. Null inputs, or a missing or non-array "routers" key, leave
        // list untouched.
        if (body == null || list == null) return;
        if (body.has("routers") && body.get("routers").isJsonArray()) {
            JsonArray routersArray = body.getAsJsonArray("routers");
            // Each element is parsed in its own try, so an element that is not an object, or a
            // field that cannot be read as a string, drops only that router and the loop continues
            // with the next.
            for (int i = 0; i < routersArray.size(); i++) {
                try {
                    JsonObject obj = routersArray.get(i).getAsJsonObject();
                    // Absent keys become empty strings. For example, {"id":"7","name":"Shop"}
                    // yields id "7", name "Shop" and empty serial, model and ip.
                    String id = obj.has("id") ? obj.get("id").getAsString() : "";
                    String identity = obj.has("name") ? obj.get("name").getAsString() : "";
                    String serial = obj.has("serial_number") ? obj.get("serial_number").getAsString() : "";
                    String model = obj.has("model") ? obj.get("model").getAsString() : "";
                    String ip = obj.has("ip") ? obj.get("ip").getAsString() : "";
                    // The router's name fills both the identity slot and a later argument slot;
                    // the remaining arguments are fixed values the reply never supplies.
                    list.add(new SavedRouter(id, identity, ip, "admin", "", 8728, 80, identity, serial, model));
                } catch (Exception ignored) {}
            }
        }
    }


    // ==========================================
    // 1. AUTENTICACIÓN Y UPDATES
    // ==========================================

    public final AuraCloudClient$AppUpdateInfo checkAppUpdate(int currentVersionCode) {
        // The info object is returned whatever happens, and hasUpdate is only ever set to true
        // here, never cleared. An unreachable server, a non-2xx status or an unparseable body
        // therefore reads to callers as no update rather than as an error.
        AuraCloudClient$AppUpdateInfo info = new AuraCloudClient$AppUpdateInfo();
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url((String) first + "/api/v1/app/version");
            requestBuilder.get();
            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    // Without latest_version_code nothing is copied, even if the other keys are
                    // present; the other keys are read, with their defaults, only when this one
                    // exists.
                    if (body.has("latest_version_code")) {
                        info.latestVersionCode = body.get("latest_version_code").getAsInt();
                        info.latestVersionName = body.has("latest_version_name") ? body.get("latest_version_name").getAsString() : "1.0.0";
                        info.apkUrl = body.has("apk_url") ? body.get("apk_url").getAsString() : "https://voucherhub.example/static/VoucherHub.apk";
                        info.changelog = body.has("changelog") ? body.get("changelog").getAsString() : "";
                        info.forceUpdate = body.has("force_update") && body.get("force_update").getAsBoolean();
                        // The comparison is strict: current 14 with latest 15 sets hasUpdate,
                        // while equal codes or an older server code leave it unset. forceUpdate is
                        // copied regardless of this test and does not by itself set hasUpdate.
                        if (info.latestVersionCode > currentVersionCode) {
                            info.hasUpdate = true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        // Also reached after network errors, malformed JSON or a non-object reply, all swallowed
        // by the catch above.
        return info;
    }

    /**
     * Posts the credentials and returns through one of four paths. A 2xx reply with a parseable
     * object gives success with routers filled. A non-2xx object carrying "detail" gives that
     * text. A failed connection gives its exception message. Everything else falls through to the
     * generic invalid-credentials message at the end.
     */
    public final AuraCloudClient$AuthResult login(String email, String pass) {
        AuraCloudClient$AuthResult result = new AuraCloudClient$AuthResult();
        try {
            JsonObject bodyJson = new JsonObject();
            bodyJson.addProperty("email", email);
            // The address is sent twice, under "email" and under "username", and the password is
            // the only other field.
            bodyJson.addProperty("username", email);
            bodyJson.addProperty("password", pass);

            RequestBody requestBody = RequestBody.create(bodyJson.toString(), MediaType.get("application/json; charset=utf-8"));
            // Only the email is logged here; the password never reaches the log.
            AppLog.appendLog(1, TAG, "Iniciando sesión para " + email, null);

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url((String) first + "/api/v1/auth/login");
            requestBuilder.post(requestBody);

            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                if (response.body() != null) {
                    // The body is read into a string once, before parsing, because an OkHttp
                    // response body can only be consumed a single time.
                    String rawResponse = response.body().string();
                    try {
                        JsonObject userObj = JsonParser.parseString(rawResponse).getAsJsonObject();
                        // The status is checked only after parsing succeeds, so a 2xx reply that
                        // is not a JSON object goes to the parse catch and ends as a failure.
                        if (response.isSuccessful()) {
                            result.success = true;
                            result.email = email;
                            result.name = userObj.has("name") ? userObj.get("name").getAsString() : email;
                            // An absent token is replaced by a fixed placeholder, so a successful
                            // result never carries a null token.
                            result.token = userObj.has("token") ? userObj.get("token").getAsString() : "session_ok";
                            result.tenantId = userObj.has("tenant_id") ? userObj.get("tenant_id").getAsString() : "";
                            result.message = userObj.has("message") ? userObj.get("message").getAsString() : "Bienvenido a VoucherHub";
                            // Routers from the login reply are appended to the result's list via
                            // parseRouters, which skips malformed entries one by one.
                            parseRouters(userObj, result.routers);
                            AppLog.appendLog(1, TAG, "Sesión iniciada con éxito para " + email + ", tenant: " + result.tenantId, null);
                            return result;
                        } else if (userObj.has("detail")) {
                            result.success = false;
                            JsonElement det = userObj.get("detail");
                            // Unlike detailText, a validation list is not unwrapped here: any
                            // non-primitive detail is replaced by the fixed wrong-credentials
                            // message.
                            result.message = det.isJsonPrimitive() ? det.getAsString() : "Correo o contraseña incorrectos";
                            AppLog.logWarning(TAG, "Fallo de autenticación: " + result.message);
                            return result;
                        }
                    } catch (Exception parseEx) {
                        // Parse failures are only logged; control falls past the try blocks to the
                        // generic failure below, never to the network-error branch.
                        AppLog.logException(TAG, "Error parseando respuesta de login", parseEx);
                    }
                }
            }
        } catch (Exception e) {
            // Covers connection errors and timeouts from execute(). It returns at once, so the
            // message keeps the exception text instead of the generic one.
            AppLog.logException(TAG, "Error al conectar con el servidor en login: " + e.getMessage(), e);
            result.success = false;
            result.message = "Error al conectar con el servidor: " + e.getMessage();
            return result;
        }
        // Reached for a missing body, a non-2xx reply without "detail", or a reply that failed to
        // parse.
        AppLog.logWarning(TAG, "Login fallido para " + email);
        result.success = false;
        result.message = "Correo o contraseña no válidos";
        return result;
    }

    /**
     * Sends a diagnostics report and returns true only for a 2xx status. Any other status logs its
     * code and gives false, and any exception gives false too.
     */
    public final boolean sendDiagnostics(String token, String logs, String email, String deviceModel, String androidVersion, String appVersion) {
        try {
            JsonObject bodyJson = new JsonObject();
            // Nulls become empty strings, so every key is always present in the payload.
            bodyJson.addProperty("email", email != null ? email : "");
            bodyJson.addProperty("device_model", deviceModel != null ? deviceModel : "");
            bodyJson.addProperty("android_version", androidVersion != null ? androidVersion : "");
            bodyJson.addProperty("app_version", appVersion != null ? appVersion : "");
            bodyJson.addProperty("logs", logs != null ? logs : "");

            RequestBody requestBody = RequestBody.create(bodyJson.toString(), MediaType.get("application/json; charset=utf-8"));
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url((String) first + "/api/v1/diagnostics/report");
            requestBuilder.post(requestBody);
            // The Authorization header is added only for a non-empty token, so a report can still
            // be sent without a session.
            if (token != null && !token.isEmpty()) {
                String value = "Bearer " + token;
                requestBuilder.addHeader("Authorization", value);
            }
            // The response body is never read; only the status matters, and try-with-resources
            // closes the response on every path.
            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                if (response.isSuccessful()) {
                    AppLog.appendLog(1, TAG, "Reporte de diagnóstico enviado con éxito al servidor", null);
                    return true;
                }
                AppLog.logWarning(TAG, "Error enviando diagnóstico al servidor: HTTP " + response.code());
                return false;
            }
        } catch (Exception e) {
            AppLog.logException(TAG, "Fallo de conexión enviando diagnóstico: " + e.getMessage(), e);
            return false;
        }
    }


    // ==========================================
    // 2. ROUTERS Y APROVISIONAMIENTO
    // ==========================================

    public final AuraCloudClient$ProvisionResult registerRouter(DeviceInfo info, String targetIp, String customIdentity, String clientId, String userEmail, String provisioningMode) {
        // Registers a router with the cloud and maps the reply into one of three outcomes: success
        // with router and WireGuard details, a soft refusal carried in a 2xx reply, or an error
        // with a status and a message.
        AuraCloudClient$ProvisionResult result = new AuraCloudClient$ProvisionResult();
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("serial_number", (String) info.serialNumber);
            // A non-empty custom identity wins over the one the device reported; null or "" falls
            // back to info.identity.
            payload.addProperty("identity", (customIdentity != null && !customIdentity.isEmpty()) ? customIdentity : (String) info.identity);
            payload.addProperty("model", (String) info.model);
            payload.addProperty("ros_version", (String) info.version);
            payload.addProperty("local_ip", targetIp);
            // Optional fields are left out entirely when null or empty rather than sent as empty
            // strings; mode is always sent, defaulting to "fichas_only".
            if (clientId != null && !clientId.isEmpty()) payload.addProperty("note", clientId);
            if (userEmail != null && !userEmail.isEmpty()) payload.addProperty("user_email", userEmail);
            payload.addProperty("mode", provisioningMode != null ? provisioningMode : "fichas_only");

            RequestBody requestBody = RequestBody.create(payload.toString(), MediaType.get("application/json; charset=utf-8"));
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url((String) first + "/api/v1/provision/register-router");
            requestBuilder.post(requestBody);

            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                if (response.body() != null) {
                    JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    if (response.isSuccessful()) {
                        result.status = body.has("status") ? body.get("status").getAsString() : "success";
                        // These three statuses arrive with a 2xx code yet are treated as failures,
                        // so success cannot be judged from the HTTP code alone. The comparison
                        // ignores case, so "Conflict" counts too.
                        if ("conflict".equalsIgnoreCase(result.status) || "subscription_required".equalsIgnoreCase(result.status) || "limit_reached".equalsIgnoreCase(result.status)) {
                            result.success = false;
                            result.message = body.has("message") ? body.get("message").getAsString() : "Aviso de aprovisionamiento";
                        } else {
                            result.success = true;
                            result.routerId = body.has("router_id") ? body.get("router_id").getAsString() : "";
                            result.isTrial = body.has("is_trial") && body.get("is_trial").getAsBoolean();
                            // When the reply omits remaining_vouchers, the count defaults to 50,
                            // not 0.
                            result.remainingTrialVouchers = body.has("remaining_vouchers") ? body.get("remaining_vouchers").getAsInt() : 50;
                            result.wireguardCommand = body.has("wireguard_command") ? body.get("wireguard_command").getAsString() : "";
                            result.wireguardBootstrapUrl = body.has("wireguard_bootstrap_url") ? body.get("wireguard_bootstrap_url").getAsString() : "";
                            result.enrollmentId = body.has("enrollment_id") ? body.get("enrollment_id").getAsString() : "";
                            result.message = body.has("message") ? body.get("message").getAsString() : "Router registrado con éxito";
                        }
                    } else {
                        result.success = false;
                        result.status = body.has("status") ? body.get("status").getAsString() : "error";
                        String detail = detailText(body);
                        // The message is chosen in this order: the body's "message", then
                        // detailText, then "Error" plus the code. For example, a 422 whose body is
                        // only {"detail":[{"msg":"bad serial"}]} gives "bad serial", and a 500
                        // with {} gives "Error 500".
                        result.message = body.has("message") ? body.get("message").getAsString() : (detail != null ? detail : "Error " + response.code());
                    }
                } else {
                    // With an empty body only the message is set; status and success keep their
                    // initial values.
                    result.message = "Respuesta vacía del servidor cloud";
                }
            }
        } catch (Exception e) {
            // Any exception, including a non-object reply that fails to parse, is reported with
            // status "network_error", so parse failures look like connectivity problems to
            // callers.
            result.success = false;
            result.status = "network_error";
            result.message = "Aviso: Enlace local OK. Servidor Cloud: " + e.getMessage();
        }
        return result;
    }

    /**
     * Reads ISP telemetry for one router; a blank id returns the untouched result without sending
     * any request.
     */
    public final AuraCloudClient$IspStatusResult fetchIspStatus(String cloudRouterId) {
        AuraCloudClient$IspStatusResult result = new AuraCloudClient$IspStatusResult();
        if (cloudRouterId.trim().isEmpty()) return result;
        try {
            Request.Builder requestBuilder = new Request.Builder();
            // The id is trimmed in the path too, so " 42 " requests the status of router 42.
            requestBuilder.url((String) first + "/api/v1/admin/router/" + cloudRouterId.trim() + "/isp-status");
            requestBuilder.get();
            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    // success comes from the body's own flag, not from the HTTP code, so a 2xx
                    // reply without "success" gives false while the other fields are still filled.
                    result.success = body.has("success") && body.get("success").getAsBoolean();
                    result.isStarlink = body.has("is_starlink") && body.get("is_starlink").getAsBoolean();
                    // When keys are missing, the defaults describe a healthy link: a stable label,
                    // 0 ms latency, 0 percent loss and a fixed badge colour.
                    result.ispName = body.has("isp_name") ? body.get("isp_name").getAsString() : "Banda Ancha";
                    result.latencyMs = body.has("latency_ms") ? body.get("latency_ms").getAsDouble() : 0.0;
                    result.packetLossPercent = body.has("packet_loss_percent") ? body.get("packet_loss_percent").getAsInt() : 0;
                    result.statusLabel = body.has("status_label") ? body.get("status_label").getAsString() : "Conexión Estable";
                    result.badgeColor = body.has("badge_color") ? body.get("badge_color").getAsString() : "#10B981";
                    result.wanIp = body.has("wan_ip") ? body.get("wan_ip").getAsString() : "";
                }
            }
        } catch (Exception e) {
            // Only the label changes on failure. A non-2xx reply changes nothing at all, so it
            // looks the same as the blank-id case.
            result.statusLabel = "Error de telemetría";
        }
        return result;
    }

    /**
     * Checks whether the router's portal is ready. The result is successful only when the reply is
     * 2xx and the body's own "success" is true.
     */
    public final AuraCloudClient$PortalAuditResult auditPortal(String cloudRouterId) {
        AuraCloudClient$PortalAuditResult result = new AuraCloudClient$PortalAuditResult();
        if (cloudRouterId.trim().isEmpty()) {
            result.message = "ID de router vacío";
            return result;
        }
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url((String) first + "/api/v1/admin/router/" + cloudRouterId.trim() + "/portal-audit");
            requestBuilder.get();
            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                if (response.body() != null) {
                    JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    if (response.isSuccessful() && body.has("success") && body.get("success").getAsBoolean()) {
                        result.success = true;
                        // Falls back to the untrimmed id the caller passed when the reply omits
                        // router_id.
                        result.routerId = body.has("router_id") ? body.get("router_id").getAsString() : cloudRouterId;
                        result.hasPlans = body.has("has_plans") && body.get("has_plans").getAsBoolean();
                        result.plansCount = body.has("plans_count") ? body.get("plans_count").getAsInt() : 0;
                        result.plansText = body.has("plans_text") ? body.get("plans_text").getAsString() : "";
                        // Either key being true marks the router reachable, so replies using
                        // either field name are handled alike.
                        result.mikrotikReachable = (body.has("router_reachable") && body.get("router_reachable").getAsBoolean()) || (body.has("mikrotik_reachable") && body.get("mikrotik_reachable").getAsBoolean());
                        // Prefers router_error, then mikrotik_error, then "". Each is checked with
                        // isJsonNull because Gson cannot read a JSON null as a string; for
                        // example, {"router_error":null,"mikrotik_error":"timeout"} yields
                        // "timeout".
                        result.mikrotikError = body.has("router_error") && !body.get("router_error").isJsonNull() ? body.get("router_error").getAsString() : (body.has("mikrotik_error") && !body.get("mikrotik_error").isJsonNull() ? body.get("mikrotik_error").getAsString() : "");
                        result.hotspotConfigured = body.has("hotspot_configured") && body.get("hotspot_configured").getAsBoolean();
                        result.hotspotInterface = body.has("hotspot_interface") && !body.get("hotspot_interface").isJsonNull() ? body.get("hotspot_interface").getAsString() : "";
                        result.hotspotAddress = body.has("hotspot_address") && !body.get("hotspot_address").isJsonNull() ? body.get("hotspot_address").getAsString() : "";
                        result.dnsName = body.has("dns_name") && !body.get("dns_name").isJsonNull() ? body.get("dns_name").getAsString() : "";
                        result.readyForTemplate = body.has("ready_for_template") && body.get("ready_for_template").getAsBoolean();
                        // The three lists are only appended to; absent or non-array keys leave
                        // them as they were.
                        if (body.has("available_interfaces") && body.get("available_interfaces").isJsonArray()) {
                            JsonArray arr = body.getAsJsonArray("available_interfaces");
                            for (int i = 0; i < arr.size(); i++) {
                                result.availableInterfaces.add(arr.get(i).getAsString());
                            }
                        }
                        if (body.has("missing_profiles") && body.get("missing_profiles").isJsonArray()) {
                            JsonArray arr = body.getAsJsonArray("missing_profiles");
                            for (int i = 0; i < arr.size(); i++) {
                                result.missingProfiles.add(arr.get(i).getAsString());
                            }
                        }
                        if (body.has("missing_walled_garden") && body.get("missing_walled_garden").isJsonArray()) {
                            JsonArray arr = body.getAsJsonArray("missing_walled_garden");
                            for (int i = 0; i < arr.size(); i++) {
                                result.missingWalledGarden.add(arr.get(i).getAsString());
                            }
                        }
                    } else {
                        // On a failed audit the message is the body's detail when present,
                        // otherwise a fixed text.
                        result.message = body.has("detail") ? body.get("detail").getAsString() : "No se pudo auditar el router en la nube";
                    }
                } else {
                    result.message = "No se pudo auditar el router en la nube";
                }
            }
        } catch (Exception e) {
            result.message = "Error de conexión: " + e.getMessage();
        }
        return result;
    }

    /**
     * Requests the script that links a router to the cloud, substituting fixed defaults for any
     * null device field.
     */
    public final AuraCloudClient$OnboardScriptResult fetchOnboardScript(String serialNumber, String model, String identity, String rosVersion, String localIp, String userEmail) {
        AuraCloudClient$OnboardScriptResult result = new AuraCloudClient$OnboardScriptResult();
        try {
            JsonObject payload = new JsonObject();
            // The serial is trimmed, but model, identity, version and IP are sent exactly as
            // given.
            payload.addProperty("serial_number", serialNumber != null ? serialNumber.trim() : "");
            payload.addProperty("model", model != null ? model : "RouterBOARD");
            payload.addProperty("identity", identity != null ? identity : "MikroTik");
            payload.addProperty("ros_version", rosVersion != null ? rosVersion : "7.x");
            payload.addProperty("local_ip", localIp != null ? localIp : "192.168.88.1");
            // The email is trimmed and lower-cased, so "User@X " is sent as "user@x"; null or ""
            // omits the key.
            if (userEmail != null && !userEmail.isEmpty()) payload.addProperty("user_email", userEmail.trim().toLowerCase());
            RequestBody requestBody = RequestBody.create(payload.toString(), MediaType.get("application/json; charset=utf-8"));
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url((String) first + "/api/v1/provision/onboard-script");
            requestBuilder.post(requestBody);
            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                if (response.body() != null) {
                    JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    // Needs both a 2xx status and a true "success" in the body; if either is
                    // missing, the failure message is used.
                    if (response.isSuccessful() && body.has("success") && body.get("success").getAsBoolean()) {
                        result.success = true;
                        result.script = body.has("script") ? body.get("script").getAsString() : "";
                        result.routerId = body.has("router_id") ? body.get("router_id").getAsString() : "";
                        result.serviceUser = body.has("service_user") ? body.get("service_user").getAsString() : "hub-vouchers-vps";
                        result.isTrial = body.has("is_trial") && body.get("is_trial").getAsBoolean();
                        // A missing remaining_vouchers defaults to 50, as in registerRouter.
                        result.remainingVouchers = body.has("remaining_vouchers") ? body.get("remaining_vouchers").getAsInt() : 50;
                        result.message = body.has("message") ? body.get("message").getAsString() : "Script obtenido";
                    } else {
                        result.message = body.has("detail") ? body.get("detail").getAsString() : "No se pudo obtener el script de vinculación del servidor";
                    }
                } else {
                    result.message = "No se pudo obtener el script de vinculación del servidor";
                }
            }
        } catch (Exception e) {
            result.message = "Error al solicitar script de vinculación: " + e.getMessage();
        }
        return result;
    }

    public final AuraCloudClient$RouterCheckResult checkRouterFull(String serialNumber) {
        AuraCloudClient$RouterCheckResult result = new AuraCloudClient$RouterCheckResult();
        // "UNKNOWN" is compared before trimming and ignoring case, so "unknown" is skipped, but "
        // UNKNOWN" passes and is sent as "UNKNOWN" after the trim below.
        if (serialNumber == null || serialNumber.trim().isEmpty() || "UNKNOWN".equalsIgnoreCase(serialNumber)) {
            return result;
        }
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url((String) first + "/api/v1/provision/check-router?serial_number=" + serialNumber.trim());
            requestBuilder.get();
            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    result.registered = body.has("registered") && body.get("registered").getAsBoolean();
                    result.wireguardOnline = body.has("wireguard_online") && body.get("wireguard_online").getAsBoolean();
                    result.routerId = body.has("router_id") ? body.get("router_id").getAsString() : "";
                    result.tenantId = body.has("tenant_id") ? body.get("tenant_id").getAsString() : "";
                }
            }
        } catch (Exception ignored) {}
        // All failures are swallowed, so an unreachable server or a non-2xx reply returns the same
        // blank result as an unregistered router.
        return result;
    }

    /**
     * Asks the cloud for a WireGuard bootstrap command. Success depends on the reply containing
     * "command", not on a "success" key.
     */
    public final AuraCloudClient$WireGuardBootstrapResult requestWireguardBootstrap(String emailHint, String serialNumber) {
        AuraCloudClient$WireGuardBootstrapResult result = new AuraCloudClient$WireGuardBootstrapResult();
        try {
            JsonObject payload = new JsonObject();
            // Both values are trimmed, and null becomes "".
            payload.addProperty("email", emailHint != null ? emailHint.trim() : "");
            payload.addProperty("serial_number", serialNumber != null ? serialNumber.trim() : "");
            RequestBody requestBody = RequestBody.create(payload.toString(), MediaType.get("application/json; charset=utf-8"));
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url((String) first + "/api/v1/provision/wireguard-bootstrap");
            requestBuilder.post(requestBody);
            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                if (response.body() != null) {
                    JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    // A 2xx reply without "command" counts as a failure and takes detail, or the
                    // fixed text, as its message.
                    if (response.isSuccessful() && body.has("command")) {
                        result.success = true;
                        result.command = body.get("command").getAsString();
                        result.bootstrapUrl = body.has("bootstrap_url") ? body.get("bootstrap_url").getAsString() : "";
                        result.enrollmentId = body.has("enrollment_id") ? body.get("enrollment_id").getAsString() : "";
                    } else {
                        result.message = body.has("detail") ? body.get("detail").getAsString() : "Error al generar enlace WireGuard";
                    }
                }
            }
        } catch (Exception e) {
            // The raw exception message is used with no prefix, so it can be null for exceptions
            // that carry none.
            result.message = e.getMessage();
        }
        return result;
    }


    // ==========================================
    // 3. VOUCHERS Y PUNTOS DE VENTA (POS)
    // ==========================================

    public final AuraCloudClient$VoucherGenerationResult generateVouchers(String routerId, VoucherPlan plan, int quantity, String prefix, String userEmail, String deviceId, boolean isRoaming) {
        // Asks the cloud to generate a batch of vouchers for one router and plan, returning the
        // created pins and trial counters on success.
        AuraCloudClient$VoucherGenerationResult result = new AuraCloudClient$VoucherGenerationResult();
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("router_id", routerId != null ? routerId.trim() : "");
            // Clamps quantity to the range 1 to 200: 0 or -5 sends 1, 500 sends 200, and 50 sends
            // 50.
            payload.addProperty("quantity", Math.min(Math.max(quantity, 1), 200));
            payload.addProperty("is_roaming", isRoaming);

            if (plan != null) {
                // plan_id is sent only when plan.id parses to a positive int: "12" sends 12, while
                // "abc", "0", "-3" or null omit the key, leaving the plan described only by name,
                // price and limits.
                int parsedId = 0;
                try {
                    if (plan.id != null) parsedId = Integer.parseInt(plan.id);
                } catch (Exception ignored) {}
                if (parsedId > 0) payload.addProperty("plan_id", parsedId);
                payload.addProperty("plan_name", plan.name != null ? plan.name : "");
                // The price is taken from VoucherPlan.getPriceCents, as an integer number of
                // cents.
                payload.addProperty("price_cents", plan.getPriceCents());
                payload.addProperty("time_limit", plan.timeLimit != null ? plan.timeLimit : "");
                payload.addProperty("rate_limit", plan.rateLimit != null ? plan.rateLimit : "");
            }
            if (prefix != null && !prefix.trim().isEmpty()) payload.addProperty("prefix", prefix.trim());
            // Email, prefix and device id are trimmed and omitted when blank; only the email is
            // also lower-cased.
            if (userEmail != null && !userEmail.trim().isEmpty()) payload.addProperty("user_email", userEmail.trim().toLowerCase());
            if (deviceId != null && !deviceId.trim().isEmpty()) payload.addProperty("device_id", deviceId.trim());

            RequestBody requestBody = RequestBody.create(payload.toString(), MediaType.get("application/json; charset=utf-8"));
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url((String) first + "/api/v1/vouchers/generate");
            requestBuilder.post(requestBody);

            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                // Recorded first, so callers get the HTTP code even when the body is missing or
                // fails to parse.
                result.statusCode = response.code();
                if (response.body() != null) {
                    JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    if (response.isSuccessful() && body.has("success") && body.get("success").getAsBoolean()) {
                        result.success = true;
                        result.batchId = body.has("batch_id") ? body.get("batch_id").getAsString() : "";
                        result.quantityCreated = body.has("quantity_created") ? body.get("quantity_created").getAsInt() : 0;
                        result.isTrial = body.has("is_trial") && body.get("is_trial").getAsBoolean();
                        // A missing remaining_trial_vouchers defaults to 50.
                        result.remainingTrialVouchers = body.has("remaining_trial_vouchers") ? body.get("remaining_trial_vouchers").getAsInt() : 50;
                        result.isRoaming = body.has("is_roaming") && body.get("is_roaming").getAsBoolean();
                        result.message = body.has("message") ? body.get("message").getAsString() : "Fichas generadas exitosamente";
                        // Pins are appended in reply order. A missing or non-array "pins" key adds
                        // none even on success, so quantityCreated and the pin count can disagree.
                        if (body.has("pins") && body.get("pins").isJsonArray()) {
                            JsonArray pinsArr = body.getAsJsonArray("pins");
                            for (int i = 0; i < pinsArr.size(); i++) {
                                result.pins.add(pinsArr.get(i).getAsString());
                            }
                        }
                    } else {
                        result.message = body.has("detail") ? body.get("detail").getAsString() : "No se pudo generar el lote en la nube";
                    }
                } else {
                    result.message = "No se pudo generar el lote en la nube";
                }
            }
        } catch (Exception e) {
            result.message = "Error de conexión con VoucherHub Cloud: " + e.getMessage();
        }
        return result;
    }

    /**
     * Activates a POS device from a scanned QR token and returns its device binding, linked
     * router, business settings and plan list.
     */
    public final AuraCloudClient$PosLoginResult activatePosQr(String qrToken, String deviceId, String deviceModel) {
        AuraCloudClient$PosLoginResult result = new AuraCloudClient$PosLoginResult();
        try {
            JsonObject payload = new JsonObject();
            // The trim runs inside the try, so a null token ends in the catch as a
            // connection-error message rather than propagating.
            payload.addProperty("qr_token", qrToken.trim());
            payload.addProperty("device_id", deviceId != null ? deviceId : "");
            payload.addProperty("device_model", deviceModel != null ? deviceModel : "");

            RequestBody requestBody = RequestBody.create(payload.toString(), MediaType.get("application/json; charset=utf-8"));
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url((String) first + "/api/v1/pos/activate-qr");
            requestBuilder.post(requestBody);

            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                // Recorded before the body is touched, so the HTTP code survives a missing or
                // unparseable body.
                result.statusCode = response.code();
                if (response.body() != null) {
                    JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    if (response.isSuccessful() && body.has("success") && body.get("success").getAsBoolean()) {
                        result.success = true;
                        result.isFirstActivation = body.has("is_first_activation") && body.get("is_first_activation").getAsBoolean();
                        result.pin = body.has("pin") ? body.get("pin").getAsString() : "";
                        result.deviceToken = body.has("device_token") ? body.get("device_token").getAsString() : "";
                        result.boundDeviceName = body.has("bound_device_name") ? body.get("bound_device_name").getAsString() : "";
                        result.posId = body.has("pos_id") ? body.get("pos_id").getAsString() : "";
                        result.name = body.has("name") ? body.get("name").getAsString() : "";
                        result.tenantId = body.has("tenant_id") ? body.get("tenant_id").getAsString() : "";
                        result.routerId = body.has("router_id") ? body.get("router_id").getAsString() : "";
                        result.routerName = body.has("router_name") ? body.get("router_name").getAsString() : "";
                        result.routerIp = body.has("router_ip") ? body.get("router_ip").getAsString() : "";
                        result.routerPort = body.has("router_port") ? body.get("router_port").getAsInt() : 8728;
                        result.routerSerial = body.has("router_serial") ? body.get("router_serial").getAsString() : "";
                        result.routerModel = body.has("router_model") ? body.get("router_model").getAsString() : "";
                        // Absent keys fall back to "consignment" mode, a 20.0 commission and zero
                        // balance and debt, the same defaults fetchTodaySales uses.
                        result.businessMode = body.has("business_mode") ? body.get("business_mode").getAsString() : "consignment";
                        result.commissionPct = body.has("commission_pct") ? body.get("commission_pct").getAsDouble() : 20.0;
                        result.prepaidBalanceCents = body.has("prepaid_balance_cents") ? body.get("prepaid_balance_cents").getAsLong() : 0L;
                        result.unsettledDebtCents = body.has("unsettled_debt_cents") ? body.get("unsettled_debt_cents").getAsLong() : 0L;
                        // The default welcome text is built from the name set just above, so it
                        // ends right after "Bienvenido a " when the reply has no name.
                        result.message = body.has("message") ? body.get("message").getAsString() : "Bienvenido a " + result.name;

                        if (body.has("plans") && body.get("plans").isJsonArray()) {
                            JsonArray plansArr = body.getAsJsonArray("plans");
                            // Each plan has its own try, so one malformed entry is skipped while
                            // the rest still load. The price stays text, "0.00" when absent, and
                            // the two VoucherPlan arguments this reply never fills are passed as
                            // "".
                            for (int i = 0; i < plansArr.size(); i++) {
                                try {
                                    JsonObject p = plansArr.get(i).getAsJsonObject();
                                    String id = p.has("id") ? p.get("id").getAsString() : "";
                                    String name = p.has("name") ? p.get("name").getAsString() : "";
                                    String price = p.has("price") ? p.get("price").getAsString() : "0.00";
                                    String timeLimit = p.has("time_limit") ? p.get("time_limit").getAsString() : "";
                                    String rateLimit = p.has("rate_limit") ? p.get("rate_limit").getAsString() : "";
                                    result.plans.add(new VoucherPlan(id, name, price, timeLimit, "", rateLimit, ""));
                                } catch (Exception ignored) {}
                            }
                        }
                    } else {
                        result.message = body.has("detail") ? body.get("detail").getAsString() : "Error al activar tienda con código QR";
                    }
                } else {
                    result.message = "Error al activar tienda con código QR";
                }
            }
        } catch (Exception e) {
            result.message = "Error de conexión: " + e.getMessage();
        }
        return result;
    }

    /**
     * Records one POS sale in the cloud and returns the split between commission and net that the
     * server computes, along with the updated balances.
     */
    public final AuraCloudClient$PosSaleResult recordPosSale(String posId, String pin, String planName, String routerId, String deviceId, String deviceToken, int priceCents, String cashierName) {
        AuraCloudClient$PosSaleResult result = new AuraCloudClient$PosSaleResult();
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("pos_id", posId);
            payload.addProperty("pin", pin);
            payload.addProperty("price_cents", priceCents);
            payload.addProperty("plan_name", planName);
            payload.addProperty("router_id", routerId);
            payload.addProperty("device_id", deviceId != null ? deviceId : "");
            payload.addProperty("device_token", deviceToken != null ? deviceToken : "");
            payload.addProperty("cashier_name", cashierName != null ? cashierName : "");

            RequestBody requestBody = RequestBody.create(payload.toString(), MediaType.get("application/json; charset=utf-8"));
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url((String) first + "/api/v1/pos/sales/record");
            requestBuilder.post(requestBody);

            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                if (response.body() != null) {
                    JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    if (response.isSuccessful() && body.has("success") && body.get("success").getAsBoolean()) {
                        result.success = true;
                        result.businessMode = body.has("business_mode") ? body.get("business_mode").getAsString() : "consignment";
                        // The server's price wins; when it is absent, the result echoes the
                        // priceCents that was sent.
                        result.priceCents = body.has("price_cents") ? body.get("price_cents").getAsInt() : priceCents;
                        // commissionCents and netCents default to 0 when missing. For example, a
                        // 1000-cent sale with both present might come back as 200 commission and
                        // 800 net, but with both absent it reads 0 and 0.
                        result.commissionCents = body.has("commission_cents") ? body.get("commission_cents").getAsInt() : 0;
                        result.netCents = body.has("net_cents") ? body.get("net_cents").getAsInt() : 0;
                        result.prepaidBalanceCents = body.has("prepaid_balance_cents") ? body.get("prepaid_balance_cents").getAsLong() : 0L;
                        result.unsettledDebtCents = body.has("unsettled_debt_cents") ? body.get("unsettled_debt_cents").getAsLong() : 0L;
                    } else {
                        result.message = body.has("detail") ? body.get("detail").getAsString() : "No se pudo registrar la venta en la nube";
                    }
                } else {
                    result.message = "No se pudo registrar la venta en la nube";
                }
            }
        } catch (Exception e) {
            result.message = "Error al registrar venta: " + e.getMessage();
        }
        return result;
    }

    /**
     * Fetches the sales totals returned for a tenant. success means only that a 2xx body was
     * parsed, whatever keys it carried.
     */
    public final AuraCloudClient$PosTodaySales fetchTodaySales(String tenantId, long since) {
        AuraCloudClient$PosTodaySales sales = new AuraCloudClient$PosTodaySales();
        try {
            String url = (String) first + "/api/v1/pos/" + tenantId + "/sales/today";
            // since adds a query parameter only when positive; 0 or a negative value requests the
            // totals with no such filter.
            if (since > 0L) url += "?since=" + since;
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.get();
            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    sales.success = true;
                    sales.date = body.has("date") ? body.get("date").getAsString() : "";
                    sales.vouchersCount = body.has("vouchers_count") ? body.get("vouchers_count").getAsInt() : 0;
                    sales.totalSalesCents = body.has("total_sales_cents") ? body.get("total_sales_cents").getAsInt() : 0;
                    sales.commissionEarnedCents = body.has("commission_earned_cents") ? body.get("commission_earned_cents").getAsInt() : 0;
                    sales.netForOwnerCents = body.has("net_for_owner_cents") ? body.get("net_for_owner_cents").getAsInt() : 0;
                    sales.businessMode = body.has("business_mode") ? body.get("business_mode").getAsString() : "consignment";
                    sales.prepaidBalanceCents = body.has("prepaid_balance_cents") ? body.get("prepaid_balance_cents").getAsLong() : 0L;
                    sales.unsettledDebtCents = body.has("unsettled_debt_cents") ? body.get("unsettled_debt_cents").getAsLong() : 0L;
                    sales.commissionPct = body.has("commission_pct") ? body.get("commission_pct").getAsDouble() : 20.0;
                    sales.manualSalesCount = body.has("manual_sales_count") ? body.get("manual_sales_count").getAsInt() : 0;
                    sales.manualSalesCents = body.has("manual_sales_cents") ? body.get("manual_sales_cents").getAsInt() : 0;
                    sales.qrSalesCount = body.has("qr_sales_count") ? body.get("qr_sales_count").getAsInt() : 0;
                    sales.qrSalesCents = body.has("qr_sales_cents") ? body.get("qr_sales_cents").getAsInt() : 0;
                }
            }
        } catch (Exception e) {
            // Only the message is set on failure; success keeps whatever value it had reached.
            sales.message = e.getMessage();
        }
        return sales;
    }


    // ==========================================
    // 4. ADMINISTRACIÓN DEL SISTEMA MULTI-TENANT
    // ==========================================

    public final boolean togglePosActive(String posId) {
        // Flips the POS terminal's active state on the server, returning true only for a 2xx reply
        // and false for any other status or exception.
        try {
            // OkHttp's post needs a request body, so an empty JSON object is sent.
            RequestBody requestBody = RequestBody.create("{}", MediaType.get("application/json; charset=utf-8"));
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url((String) first + "/api/v1/admin/pos/" + posId + "/toggle-active");
            requestBuilder.post(requestBody);
            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                return response.isSuccessful();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes a POS terminal and hands back the server's JSON unchanged, error replies included.
     * null means there was no body, a non-object reply or a failed connection.
     */
    public final JsonObject deletePos(boolean cascade, String posId) {
        try {
            // cascade appends force=true; for example, id "9" with cascade requests
            // /api/v1/admin/pos/9?force=true.
            String url = (String) first + "/api/v1/admin/pos/" + posId + (cascade ? "?force=true" : "");
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.delete();
            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                if (response.body() != null) {
                    return JsonParser.parseString(response.body().string()).getAsJsonObject();
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Adds prepaid credit to a terminal. amountCents is sent as given with no range check, and
     * only a 2xx status counts as success.
     */
    public final boolean topUpPos(int amountCents, String posId) {
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("amount_cents", amountCents);
            RequestBody requestBody = RequestBody.create(payload.toString(), MediaType.get("application/json; charset=utf-8"));
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url((String) first + "/api/v1/admin/pos/" + posId + "/topup");
            requestBuilder.post(requestBody);
            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                return response.isSuccessful();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Settles a terminal's account and never returns null: a failure yields {"success":false},
     * while any parsed reply, even an error one, is returned unchanged.
     */
    public final JsonObject settlePos(String posId, String settledBy, String notes) {
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("settled_by", settledBy);
            // settledBy and notes are sent exactly as given, with no default for null.
            payload.addProperty("notes", notes);
            RequestBody requestBody = RequestBody.create(payload.toString(), MediaType.get("application/json; charset=utf-8"));
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url((String) first + "/api/v1/admin/pos/" + posId + "/settle");
            requestBuilder.post(requestBody);
            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                if (response.body() != null) {
                    return JsonParser.parseString(response.body().string()).getAsJsonObject();
                }
            }
        } catch (Exception ignored) {}
        JsonObject fallback = new JsonObject();
        fallback.addProperty("success", Boolean.FALSE);
        return fallback;
    }

    /**
     * Lists POS terminals. Any failure, non-2xx status or missing "points_of_sale" gives an empty
     * array, so an empty result does not prove the tenant has none.
     */
    public final JsonArray listPosTerminals(String tenantId, String emailHint) {
        try {
            // A null tenantId becomes "default". Both values are URL-encoded, so an email such as
            // "a+b@x" travels as "a%2Bb%40x".
            String url = (String) first + "/api/v1/admin/pos/list?tenant_id=" + URLEncoder.encode(tenantId != null ? tenantId : "default", "UTF-8");
            if (emailHint != null && !emailHint.isEmpty()) url += "&email=" + URLEncoder.encode(emailHint, "UTF-8");
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.get();
            try (Response response = ((OkHttpClient) second).newCall(requestBuilder.build()).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject body = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    // If points_of_sale is not an array, getAsJsonArray throws, and the catch
                    // returns the empty array.
                    if (body.has("points_of_sale")) {
                        return body.getAsJsonArray("points_of_sale");
                    }
                }
            }
        } catch (Exception ignored) {}
        return new JsonArray();
    }

    /**
     * Reads the CardView stored in second, so it only works on instances from the CardView
     * constructor or a raw constructor that put a CardView there.
     */
    public final boolean C() {
        return ((CardView) second).getPreventCornerOverlap();
    }

    /**
     * Clears the SparseIntArray expected in first. No typed constructor stores one, so first must
     * have been set through a raw constructor or by direct assignment.
     */
    public final void T() {
        ((SparseIntArray) first).clear();
    }

    /**
     * Appends "name=value" to the List expected in first using string concatenation, so
     * c("retries", 3) adds "retries=3" and a null value adds "retries=null".
     */
    public final void c(String name, Object value) {
        ((List) first).add(name + "=" + value);
    }
}
