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

import app.dorbevo.handlers.AppLogger;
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

import device.DeviceInfo;
import app.cloud.client.j_2;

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

public final class CloudApiClient implements E.a_2, E0.b_2, I.t_2 {
    private static final String TAG = "CloudClient";

    // Selects which of the shared roles this instance plays.
    public int kind;
    public Object first;
    public Object second;

    public CloudApiClient() {
        m0.d_2 availability = m0.d_2.c;
        kind = 17;
        first = new SparseIntArray();
        second = availability;
    }

    public CloudApiClient(int kind) {
        this.kind = kind;
        if (kind == 10) {
            first = Boolean.FALSE;
            return;
        }
        if (kind == 13) {
            first = Collections.synchronizedMap(new WeakHashMap<>());
            second = Collections.synchronizedMap(new WeakHashMap<>());
            return;
        }
        // Any other kind becomes a cloud client on the default server.
        this.kind = 8;
        initCloudClient("https://voucherhub.example");
    }

    public CloudApiClient(String url, int kind) {
        this.kind = kind;
        if (kind != 15) {
            initCloudClient(url);
            return;
        }
        initTag(url);
    }

    public CloudApiClient(String tag) {
        kind = 15;
        initTag(tag);
    }

    public CloudApiClient(int startColor, int endColor) {
        kind = 3;
        first = new int[]{startColor, endColor};
        second = new float[]{0.0F, 1.0F};
    }

    public CloudApiClient(int startColor, int centerColor, int endColor) {
        kind = 3;
        first = new int[]{startColor, centerColor, endColor};
        second = new float[]{0.0F, 0.5F, 1.0F};
    }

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

    public CloudApiClient(M0.e_2 first, M0.e_2 second) {
        kind = 18;
        if (!(0.0F <= 0.0F)) {
            throw new IllegalArgumentException();
        }
        this.first = first;
        this.second = second;
    }

    public CloudApiClient(WindowInsetsAnimation.Bounds bounds) {
        kind = 5;
        first = B.c_2.c(bounds.getLowerBound());
        second = B.c_2.c(bounds.getUpperBound());
    }

    public CloudApiClient(EditText editText) {
        kind = 0;
        first = editText;
        second = new T.b_2(editText);
    }

    public CloudApiClient(TextView textView) {
        kind = 1;
        first = textView;
    }

    public CloudApiClient(CardView cardView) {
        kind = 2;
        second = cardView;
    }

    public CloudApiClient(androidx.fragment.app.J_2 fragmentManager) {
        kind = 7;
        first = new CopyOnWriteArrayList<>();
        second = fragmentManager;
    }

    public CloudApiClient(j_2 owner, AlertDialog dialog) {
        kind = 14;
        second = owner;
        first = dialog;
    }

    public CloudApiClient(j0.a_2 source) {
        kind = 10;
        first = Boolean.FALSE;
        first = source.a;
        second = source.b;
    }

    public CloudApiClient(Object target) {
        kind = 16;
        g0.a_2.f(target);
        second = target;
        first = new ArrayList<>();
    }

    public CloudApiClient(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public CloudApiClient(Object second, Object first, int kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    private void initCloudClient(String url) {
        first = url.isEmpty() ? "https://voucherhub.example" : url;
        r1.v_2 builder = new r1.v_2();
        TimeUnit unit = TimeUnit.SECONDS;
        builder.a(15L, unit);
        builder.s = s1.b_2.b(90L, unit);
        builder.t = s1.b_2.b(60L, unit);
        second = new r1.w_2(builder);
    }

    private void initTag(String tag) {
        int length = tag.length();
        Object[] args = {tag, 23};
        if (length > 23) {
            throw new IllegalArgumentException(String.format("tag \"%s\" is longer than the %d character maximum", args));
        }
        first = tag;
        second = null;
    }

    // --- Helper de parseo de lista de routers ---
    public static void parseRouters(JsonObject body, List list) {
        if (body == null || list == null) return;
        if (body.has("routers") && body.get("routers").isJsonArray()) {
            JsonArray routersArray = body.getAsJsonArray("routers");
            for (int i = 0; i < routersArray.size(); i++) {
                try {
                    JsonObject obj = routersArray.get(i).getAsJsonObject();
                    String id = obj.has("id") ? obj.get("id").getAsString() : "";
                    String identity = obj.has("name") ? obj.get("name").getAsString() : "";
                    String serial = obj.has("serial_number") ? obj.get("serial_number").getAsString() : "";
                    String model = obj.has("model") ? obj.get("model").getAsString() : "";
                    String ip = obj.has("ip") ? obj.get("ip").getAsString() : "";
                    list.add(new SavedRouter(id, identity, ip, "admin", "", 8728, 80, identity, serial, model));
                } catch (Exception ignored) {}
            }
        }
    }


    // ==========================================
    // 1. AUTENTICACIÓN Y UPDATES
    // ==========================================

    public final AuraCloudClient$AppUpdateInfo checkAppUpdate(int currentVersionCode) {
        AuraCloudClient$AppUpdateInfo info = new AuraCloudClient$AppUpdateInfo();
        try {
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g((String) first + "/api/v1/app/version");
            requestBuilder.b();
            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                if (response.y() && response.g != null) {
                    JsonObject body = JsonParser.parseString(response.g.x()).getAsJsonObject();
                    if (body.has("latest_version_code")) {
                        info.latestVersionCode = body.get("latest_version_code").getAsInt();
                        info.latestVersionName = body.has("latest_version_name") ? body.get("latest_version_name").getAsString() : "1.0.0";
                        info.apkUrl = body.has("apk_url") ? body.get("apk_url").getAsString() : "https://voucherhub.example/static/VoucherHub.apk";
                        info.changelog = body.has("changelog") ? body.get("changelog").getAsString() : "";
                        info.forceUpdate = body.has("force_update") && body.get("force_update").getAsBoolean();
                        if (info.latestVersionCode > currentVersionCode) {
                            info.hasUpdate = true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return info;
    }

    public final AuraCloudClient$AuthResult login(String email, String pass) {
        AuraCloudClient$AuthResult result = new AuraCloudClient$AuthResult();
        try {
            JsonObject bodyJson = new JsonObject();
            bodyJson.addProperty("email", email);
            bodyJson.addProperty("username", email);
            bodyJson.addProperty("password", pass);

            r1.z_2 requestBody = r1.z_2.a(bodyJson.toString(), r1.p_2.o("application/json; charset=utf-8"));
            AppLogger.info(TAG, "Iniciando sesión para " + email);

            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g((String) first + "/api/v1/auth/login");
            requestBuilder.e(requestBody);

            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                if (response.g != null) {
                    String rawResponse = response.g.x();
                    try {
                        JsonObject userObj = JsonParser.parseString(rawResponse).getAsJsonObject();
                        if (response.y()) {
                            result.success = true;
                            result.email = email;
                            result.name = userObj.has("name") ? userObj.get("name").getAsString() : email;
                            result.token = userObj.has("token") ? userObj.get("token").getAsString() : "session_ok";
                            result.tenantId = userObj.has("tenant_id") ? userObj.get("tenant_id").getAsString() : "";
                            result.message = userObj.has("message") ? userObj.get("message").getAsString() : "Bienvenido a VoucherHub";
                            parseRouters(userObj, result.routers);
                            AppLogger.info(TAG, "Sesión iniciada con éxito para " + email + ", tenant: " + result.tenantId);
                            return result;
                        } else if (userObj.has("detail")) {
                            result.success = false;
                            JsonElement det = userObj.get("detail");
                            result.message = det.isJsonPrimitive() ? det.getAsString() : "Correo o contraseña incorrectos";
                            AppLogger.warn(TAG, "Fallo de autenticación: " + result.message);
                            return result;
                        }
                    } catch (Exception parseEx) {
                        AppLogger.error(TAG, "Error parseando respuesta de login", parseEx);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Error al conectar con el servidor en login: " + e.getMessage(), e);
            result.success = false;
            result.message = "Error al conectar con el servidor: " + e.getMessage();
            return result;
        }
        AppLogger.warn(TAG, "Login fallido para " + email);
        result.success = false;
        result.message = "Correo o contraseña no válidos";
        return result;
    }

    public final boolean sendDiagnostics(String token, String logs, String email, String deviceModel, String androidVersion, String appVersion) {
        try {
            JsonObject bodyJson = new JsonObject();
            bodyJson.addProperty("email", email != null ? email : "");
            bodyJson.addProperty("device_model", deviceModel != null ? deviceModel : "");
            bodyJson.addProperty("android_version", androidVersion != null ? androidVersion : "");
            bodyJson.addProperty("app_version", appVersion != null ? appVersion : "");
            bodyJson.addProperty("logs", logs != null ? logs : "");

            r1.z_2 requestBody = r1.z_2.a(bodyJson.toString(), r1.p_2.o("application/json; charset=utf-8"));
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g((String) first + "/api/v1/diagnostics/report");
            requestBuilder.e(requestBody);
            if (token != null && !token.isEmpty()) {
                String value = "Bearer " + token;
                r1.o_2 headers = requestBuilder.c;
                r1.p_2.d("Authorization");
                r1.p_2.e(value, "Authorization");
                headers.a("Authorization", value);
            }
            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                if (response.y()) {
                    AppLogger.info(TAG, "Reporte de diagnóstico enviado con éxito al servidor");
                    return true;
                }
                AppLogger.warn(TAG, "Error enviando diagnóstico al servidor: HTTP " + response.d);
                return false;
            }
        } catch (Exception e) {
            AppLogger.error(TAG, "Fallo de conexión enviando diagnóstico: " + e.getMessage(), e);
            return false;
        }
    }


    // ==========================================
    // 2. ROUTERS Y APROVISIONAMIENTO
    // ==========================================

    public final AuraCloudClient$ProvisionResult registerRouter(DeviceInfo info, String targetIp, String customIdentity, String clientId, String userEmail, String provisioningMode) {
        AuraCloudClient$ProvisionResult result = new AuraCloudClient$ProvisionResult();
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("serial_number", (String) info.serialNumber);
            payload.addProperty("identity", (customIdentity != null && !customIdentity.isEmpty()) ? customIdentity : (String) info.identity);
            payload.addProperty("model", (String) info.model);
            payload.addProperty("ros_version", (String) info.rosVersion);
            payload.addProperty("local_ip", targetIp);
            if (clientId != null && !clientId.isEmpty()) payload.addProperty("note", clientId);
            if (userEmail != null && !userEmail.isEmpty()) payload.addProperty("user_email", userEmail);
            payload.addProperty("mode", provisioningMode != null ? provisioningMode : "fichas_only");

            r1.z_2 requestBody = r1.z_2.a(payload.toString(), r1.p_2.o("application/json; charset=utf-8"));
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g((String) first + "/api/v1/provision/register-router");
            requestBuilder.e(requestBody);

            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                if (response.g != null) {
                    JsonObject body = JsonParser.parseString(response.g.x()).getAsJsonObject();
                    if (response.y()) {
                        result.status = body.has("status") ? body.get("status").getAsString() : "success";
                        if ("conflict".equalsIgnoreCase(result.status) || "subscription_required".equalsIgnoreCase(result.status) || "limit_reached".equalsIgnoreCase(result.status)) {
                            result.success = false;
                            result.message = body.has("message") ? body.get("message").getAsString() : "Aviso de aprovisionamiento";
                        } else {
                            result.success = true;
                            result.routerId = body.has("router_id") ? body.get("router_id").getAsString() : "";
                            result.isTrial = body.has("is_trial") && body.get("is_trial").getAsBoolean();
                            result.remainingTrialVouchers = body.has("remaining_vouchers") ? body.get("remaining_vouchers").getAsInt() : 50;
                            result.wireguardCommand = body.has("wireguard_command") ? body.get("wireguard_command").getAsString() : "";
                            result.wireguardBootstrapUrl = body.has("wireguard_bootstrap_url") ? body.get("wireguard_bootstrap_url").getAsString() : "";
                            result.enrollmentId = body.has("enrollment_id") ? body.get("enrollment_id").getAsString() : "";
                            result.message = body.has("message") ? body.get("message").getAsString() : "Router registrado con éxito";
                        }
                    } else {
                        result.success = false;
                        result.status = body.has("status") ? body.get("status").getAsString() : "error";
                        result.message = body.has("message") ? body.get("message").getAsString() : (body.has("detail") ? body.get("detail").getAsString() : "Error " + response.d);
                    }
                } else {
                    result.message = "Respuesta vacía del servidor cloud";
                }
            }
        } catch (Exception e) {
            result.success = false;
            result.status = "network_error";
            result.message = "Aviso: Enlace local OK. Servidor Cloud: " + e.getMessage();
        }
        return result;
    }

    public final AuraCloudClient$IspStatusResult fetchIspStatus(String cloudRouterId) {
        AuraCloudClient$IspStatusResult result = new AuraCloudClient$IspStatusResult();
        if (cloudRouterId.trim().isEmpty()) return result;
        try {
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g((String) first + "/api/v1/admin/router/" + cloudRouterId.trim() + "/isp-status");
            requestBuilder.b();
            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                if (response.y() && response.g != null) {
                    JsonObject body = JsonParser.parseString(response.g.x()).getAsJsonObject();
                    result.success = body.has("success") && body.get("success").getAsBoolean();
                    result.isStarlink = body.has("is_starlink") && body.get("is_starlink").getAsBoolean();
                    result.ispName = body.has("isp_name") ? body.get("isp_name").getAsString() : "Banda Ancha";
                    result.latencyMs = body.has("latency_ms") ? body.get("latency_ms").getAsDouble() : 0.0;
                    result.packetLossPercent = body.has("packet_loss_percent") ? body.get("packet_loss_percent").getAsInt() : 0;
                    result.statusLabel = body.has("status_label") ? body.get("status_label").getAsString() : "Conexión Estable";
                    result.badgeColor = body.has("badge_color") ? body.get("badge_color").getAsString() : "#10B981";
                    result.wanIp = body.has("wan_ip") ? body.get("wan_ip").getAsString() : "";
                }
            }
        } catch (Exception e) {
            result.statusLabel = "Error de telemetría";
        }
        return result;
    }

    public final AuraCloudClient$PortalAuditResult auditPortal(String cloudRouterId) {
        AuraCloudClient$PortalAuditResult result = new AuraCloudClient$PortalAuditResult();
        if (cloudRouterId.trim().isEmpty()) {
            result.message = "ID de router vacío";
            return result;
        }
        try {
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g((String) first + "/api/v1/admin/router/" + cloudRouterId.trim() + "/portal-audit");
            requestBuilder.b();
            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                if (response.g != null) {
                    JsonObject body = JsonParser.parseString(response.g.x()).getAsJsonObject();
                    if (response.y() && body.has("success") && body.get("success").getAsBoolean()) {
                        result.success = true;
                        result.routerId = body.has("router_id") ? body.get("router_id").getAsString() : cloudRouterId;
                        result.hasPlans = body.has("has_plans") && body.get("has_plans").getAsBoolean();
                        result.plansCount = body.has("plans_count") ? body.get("plans_count").getAsInt() : 0;
                        result.plansText = body.has("plans_text") ? body.get("plans_text").getAsString() : "";
                        result.mikrotikReachable = (body.has("router_reachable") && body.get("router_reachable").getAsBoolean()) || (body.has("mikrotik_reachable") && body.get("mikrotik_reachable").getAsBoolean());
                        result.mikrotikError = body.has("router_error") && !body.get("router_error").isJsonNull() ? body.get("router_error").getAsString() : (body.has("mikrotik_error") && !body.get("mikrotik_error").isJsonNull() ? body.get("mikrotik_error").getAsString() : "");
                        result.hotspotConfigured = body.has("hotspot_configured") && body.get("hotspot_configured").getAsBoolean();
                        result.hotspotInterface = body.has("hotspot_interface") && !body.get("hotspot_interface").isJsonNull() ? body.get("hotspot_interface").getAsString() : "";
                        result.hotspotAddress = body.has("hotspot_address") && !body.get("hotspot_address").isJsonNull() ? body.get("hotspot_address").getAsString() : "";
                        result.dnsName = body.has("dns_name") && !body.get("dns_name").isJsonNull() ? body.get("dns_name").getAsString() : "";
                        result.readyForTemplate = body.has("ready_for_template") && body.get("ready_for_template").getAsBoolean();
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

    public final AuraCloudClient$OnboardScriptResult fetchOnboardScript(String serialNumber, String model, String identity, String rosVersion, String localIp, String userEmail) {
        AuraCloudClient$OnboardScriptResult result = new AuraCloudClient$OnboardScriptResult();
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("serial_number", serialNumber != null ? serialNumber.trim() : "");
            payload.addProperty("model", model != null ? model : "RouterBOARD");
            payload.addProperty("identity", identity != null ? identity : "MikroTik");
            payload.addProperty("ros_version", rosVersion != null ? rosVersion : "7.x");
            payload.addProperty("local_ip", localIp != null ? localIp : "192.168.88.1");
            if (userEmail != null && !userEmail.isEmpty()) payload.addProperty("user_email", userEmail.trim().toLowerCase());
            r1.z_2 requestBody = r1.z_2.a(payload.toString(), r1.p_2.o("application/json; charset=utf-8"));
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g((String) first + "/api/v1/provision/onboard-script");
            requestBuilder.e(requestBody);
            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                if (response.g != null) {
                    JsonObject body = JsonParser.parseString(response.g.x()).getAsJsonObject();
                    if (response.y() && body.has("success") && body.get("success").getAsBoolean()) {
                        result.success = true;
                        result.script = body.has("script") ? body.get("script").getAsString() : "";
                        result.routerId = body.has("router_id") ? body.get("router_id").getAsString() : "";
                        result.serviceUser = body.has("service_user") ? body.get("service_user").getAsString() : "hub-vouchers-vps";
                        result.isTrial = body.has("is_trial") && body.get("is_trial").getAsBoolean();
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
        if (serialNumber == null || serialNumber.trim().isEmpty() || "UNKNOWN".equalsIgnoreCase(serialNumber)) {
            return result;
        }
        try {
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g((String) first + "/api/v1/provision/check-router?serial_number=" + serialNumber.trim());
            requestBuilder.b();
            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                if (response.y() && response.g != null) {
                    JsonObject body = JsonParser.parseString(response.g.x()).getAsJsonObject();
                    result.registered = body.has("registered") && body.get("registered").getAsBoolean();
                    result.wireguardOnline = body.has("wireguard_online") && body.get("wireguard_online").getAsBoolean();
                    result.routerId = body.has("router_id") ? body.get("router_id").getAsString() : "";
                    result.tenantId = body.has("tenant_id") ? body.get("tenant_id").getAsString() : "";
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    public final AuraCloudClient$WireGuardBootstrapResult requestWireguardBootstrap(String emailHint, String serialNumber) {
        AuraCloudClient$WireGuardBootstrapResult result = new AuraCloudClient$WireGuardBootstrapResult();
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("email", emailHint != null ? emailHint.trim() : "");
            payload.addProperty("serial_number", serialNumber != null ? serialNumber.trim() : "");
            r1.z_2 requestBody = r1.z_2.a(payload.toString(), r1.p_2.o("application/json; charset=utf-8"));
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g((String) first + "/api/v1/provision/wireguard-bootstrap");
            requestBuilder.e(requestBody);
            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                if (response.g != null) {
                    JsonObject body = JsonParser.parseString(response.g.x()).getAsJsonObject();
                    if (response.y() && body.has("command")) {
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
            result.message = e.getMessage();
        }
        return result;
    }


    // ==========================================
    // 3. VOUCHERS Y PUNTOS DE VENTA (POS)
    // ==========================================

    public final AuraCloudClient$VoucherGenerationResult generateVouchers(String routerId, VoucherPlan plan, int quantity, String prefix, String userEmail, String deviceId, boolean isRoaming) {
        AuraCloudClient$VoucherGenerationResult result = new AuraCloudClient$VoucherGenerationResult();
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("router_id", routerId != null ? routerId.trim() : "");
            payload.addProperty("quantity", Math.min(Math.max(quantity, 1), 200));
            payload.addProperty("is_roaming", isRoaming);

            if (plan != null) {
                int parsedId = 0;
                try {
                    if (plan.id != null) parsedId = Integer.parseInt(plan.id);
                } catch (Exception ignored) {}
                if (parsedId > 0) payload.addProperty("plan_id", parsedId);
                payload.addProperty("plan_name", plan.name != null ? plan.name : "");
                payload.addProperty("price_cents", plan.getPriceCents());
                payload.addProperty("time_limit", plan.timeLimit != null ? plan.timeLimit : "");
                payload.addProperty("rate_limit", plan.rateLimit != null ? plan.rateLimit : "");
            }
            if (prefix != null && !prefix.trim().isEmpty()) payload.addProperty("prefix", prefix.trim());
            if (userEmail != null && !userEmail.trim().isEmpty()) payload.addProperty("user_email", userEmail.trim().toLowerCase());
            if (deviceId != null && !deviceId.trim().isEmpty()) payload.addProperty("device_id", deviceId.trim());

            r1.z_2 requestBody = r1.z_2.a(payload.toString(), r1.p_2.o("application/json; charset=utf-8"));
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g((String) first + "/api/v1/vouchers/generate");
            requestBuilder.e(requestBody);

            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                result.statusCode = response.d;
                if (response.g != null) {
                    JsonObject body = JsonParser.parseString(response.g.x()).getAsJsonObject();
                    if (response.y() && body.has("success") && body.get("success").getAsBoolean()) {
                        result.success = true;
                        result.batchId = body.has("batch_id") ? body.get("batch_id").getAsString() : "";
                        result.quantityCreated = body.has("quantity_created") ? body.get("quantity_created").getAsInt() : 0;
                        result.isTrial = body.has("is_trial") && body.get("is_trial").getAsBoolean();
                        result.remainingTrialVouchers = body.has("remaining_trial_vouchers") ? body.get("remaining_trial_vouchers").getAsInt() : 50;
                        result.isRoaming = body.has("is_roaming") && body.get("is_roaming").getAsBoolean();
                        result.message = body.has("message") ? body.get("message").getAsString() : "Fichas generadas exitosamente";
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

    public final AuraCloudClient$PosLoginResult activatePosQr(String qrToken, String deviceId, String deviceModel) {
        AuraCloudClient$PosLoginResult result = new AuraCloudClient$PosLoginResult();
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("qr_token", qrToken.trim());
            payload.addProperty("device_id", deviceId != null ? deviceId : "");
            payload.addProperty("device_model", deviceModel != null ? deviceModel : "");

            r1.z_2 requestBody = r1.z_2.a(payload.toString(), r1.p_2.o("application/json; charset=utf-8"));
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g((String) first + "/api/v1/pos/activate-qr");
            requestBuilder.e(requestBody);

            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                result.statusCode = response.d;
                if (response.g != null) {
                    JsonObject body = JsonParser.parseString(response.g.x()).getAsJsonObject();
                    if (response.y() && body.has("success") && body.get("success").getAsBoolean()) {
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
                        result.businessMode = body.has("business_mode") ? body.get("business_mode").getAsString() : "consignment";
                        result.commissionPct = body.has("commission_pct") ? body.get("commission_pct").getAsDouble() : 20.0;
                        result.prepaidBalanceCents = body.has("prepaid_balance_cents") ? body.get("prepaid_balance_cents").getAsLong() : 0L;
                        result.unsettledDebtCents = body.has("unsettled_debt_cents") ? body.get("unsettled_debt_cents").getAsLong() : 0L;
                        result.message = body.has("message") ? body.get("message").getAsString() : "Bienvenido a " + result.name;

                        if (body.has("plans") && body.get("plans").isJsonArray()) {
                            JsonArray plansArr = body.getAsJsonArray("plans");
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

            r1.z_2 requestBody = r1.z_2.a(payload.toString(), r1.p_2.o("application/json; charset=utf-8"));
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g((String) first + "/api/v1/pos/sales/record");
            requestBuilder.e(requestBody);

            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                if (response.g != null) {
                    JsonObject body = JsonParser.parseString(response.g.x()).getAsJsonObject();
                    if (response.y() && body.has("success") && body.get("success").getAsBoolean()) {
                        result.success = true;
                        result.businessMode = body.has("business_mode") ? body.get("business_mode").getAsString() : "consignment";
                        result.priceCents = body.has("price_cents") ? body.get("price_cents").getAsInt() : priceCents;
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

    public final AuraCloudClient$PosTodaySales fetchTodaySales(String tenantId, long since) {
        AuraCloudClient$PosTodaySales sales = new AuraCloudClient$PosTodaySales();
        try {
            String url = (String) first + "/api/v1/pos/" + tenantId + "/sales/today";
            if (since > 0L) url += "?since=" + since;
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g(url);
            requestBuilder.b();
            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                if (response.y() && response.g != null) {
                    JsonObject body = JsonParser.parseString(response.g.x()).getAsJsonObject();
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
            sales.message = e.getMessage();
        }
        return sales;
    }


    // ==========================================
    // 4. ADMINISTRACIÓN DEL SISTEMA MULTI-TENANT
    // ==========================================

    public final boolean togglePosActive(String posId) {
        try {
            r1.z_2 requestBody = r1.z_2.a("{}", r1.p_2.o("application/json; charset=utf-8"));
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g((String) first + "/api/v1/admin/pos/" + posId + "/toggle-active");
            requestBuilder.e(requestBody);
            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                return response.y();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public final JsonObject deletePos(boolean cascade, String posId) {
        try {
            String url = (String) first + "/api/v1/admin/pos/" + posId + (cascade ? "?force=true" : "");
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g(url);
            requestBuilder.d("DELETE", s1.b_2.d);
            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                if (response.g != null) {
                    return JsonParser.parseString(response.g.x()).getAsJsonObject();
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    public final boolean topUpPos(int amountCents, String posId) {
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("amount_cents", amountCents);
            r1.z_2 requestBody = r1.z_2.a(payload.toString(), r1.p_2.o("application/json; charset=utf-8"));
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g((String) first + "/api/v1/admin/pos/" + posId + "/topup");
            requestBuilder.e(requestBody);
            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                return response.y();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public final JsonObject settlePos(String posId, String settledBy, String notes) {
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("settled_by", settledBy);
            payload.addProperty("notes", notes);
            r1.z_2 requestBody = r1.z_2.a(payload.toString(), r1.p_2.o("application/json; charset=utf-8"));
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g((String) first + "/api/v1/admin/pos/" + posId + "/settle");
            requestBuilder.e(requestBody);
            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                if (response.g != null) {
                    return JsonParser.parseString(response.g.x()).getAsJsonObject();
                }
            }
        } catch (Exception ignored) {}
        JsonObject fallback = new JsonObject();
        fallback.addProperty("success", Boolean.FALSE);
        return fallback;
    }

    public final JsonArray listPosTerminals(String tenantId, String emailHint) {
        try {
            String url = (String) first + "/api/v1/admin/pos/list?tenant_id=" + (tenantId != null ? tenantId : "default");
            if (emailHint != null && !emailHint.isEmpty()) url += "&email=" + emailHint;
            r1.y_2 requestBuilder = new r1.y_2();
            requestBuilder.g(url);
            requestBuilder.b();
            try (r1.B_2 response = ((r1.w_2) second).a(requestBuilder.a()).c()) {
                if (response.y() && response.g != null) {
                    JsonObject body = JsonParser.parseString(response.g.x()).getAsJsonObject();
                    if (body.has("points_of_sale")) {
                        return body.getAsJsonArray("points_of_sale");
                    }
                }
            }
        } catch (Exception ignored) {}
        return new JsonArray();
    }


    // ==========================================
    // 5. OTROS ROLES DE LA CLASE
    // ==========================================

    public final KeyListener A(KeyListener listener) {
        return !(listener instanceof NumberKeyListener) ? ((X0.e_2) ((T.b_2) second).c).m(listener) : listener;
    }

    public final boolean C() {
        return ((CardView) second).getPreventCornerOverlap();
    }

    public final void E(AttributeSet attrs, int defStyleAttr) {
        TypedArray array = ((EditText) first).getContext().obtainStyledAttributes(attrs, c.a_2.i, defStyleAttr, 0);
        boolean enabled;
        try {
            enabled = array.hasValue(14) ? array.getBoolean(14, true) : true;
        } finally {
            array.recycle();
        }
        ((X0.e_2) ((T.b_2) second).c).A(enabled);
    }

    public final InputConnection G(InputConnection connection, EditorInfo info) {
        T.b_2 helper = (T.b_2) second;
        InputConnection wrapped;
        if (connection == null) {
            wrapped = null;
        } else {
            wrapped = ((X0.e_2) helper.c).u(connection, info);
        }
        return wrapped;
    }

    public final void H(F.g_2 result) {
        int status = result.b;
        if (status == 0) {
            dialog.O_2 callback = (dialog.O_2) first;
            ((Handler) second).post(new F.a_2(this, callback, result.a, 0));
        } else {
            dialog.O_2 callback = (dialog.O_2) first;
            ((Handler) second).post(new androidx.activity.h_2(status, 3, this, callback));
        }
    }

    public final void N(int left, int top, int right, int bottom) {
        ((CardView) second).d.set(left, top, right, bottom);
        CardView cardView = (CardView) second;
        CardView.a(cardView, left + cardView.c.left, top + cardView.c.top,
                right + cardView.c.right, bottom + cardView.c.bottom);
    }

    public final void R() {
        o0.m_2 state = (o0.m_2) ((j_2) second).c;
        state.c.set(null);
        Handler handler = state.g.n;
        handler.sendMessage(handler.obtainMessage(3));
        if (((Dialog) first).isShowing()) {
            ((Dialog) first).dismiss();
        }
    }

    public final int S(Context context, p0.g_2 api) {
        g0.a_2.f(context);
        g0.a_2.f(api);
        int minVersion = api.h();
        int availability = ((SparseIntArray) first).get(minVersion, -1);
        if (availability == -1) {
            availability = 0;
            int index = 0;
            while (true) {
                if (index >= ((SparseIntArray) first).size()) {
                    availability = -1;
                    break;
                }
                int key = ((SparseIntArray) first).keyAt(index);
                // A higher cached version that is already available implies this one is too.
                if (key > minVersion && ((SparseIntArray) first).get(key) == 0) {
                    break;
                }
                index++;
            }
            if (availability == -1) {
                availability = ((m0.e_2) second).b(context, minVersion);
            }
            ((SparseIntArray) first).put(minVersion, availability);
            return availability;
        }
        return availability;
    }

    public final void T() {
        ((SparseIntArray) first).clear();
    }

    public final void U(boolean all, Status status) {
        HashMap pendingResults;
        synchronized ((Map) first) {
            pendingResults = new HashMap<>((Map) first);
        }
        HashMap pendingTasks;
        synchronized ((Map) second) {
            pendingTasks = new HashMap<>((Map) second);
        }
        for (Map.Entry entry : (Set<Map.Entry>) pendingResults.entrySet()) {
            if (!all && !(Boolean) entry.getValue()) {
                continue;
            }
            ((BasePendingResult) entry.getKey()).s0(status);
        }
        for (Map.Entry entry : (Set<Map.Entry>) pendingTasks.entrySet()) {
            if (!all && !(Boolean) entry.getValue()) {
                continue;
            }
            ((E0.c_2) entry.getKey()).a(new n0.c_2(status));
        }
    }

    @Override
    public final void a(E0.h_2 task) {
        ((Map) ((CloudApiClient) second).second).remove((E0.c_2) first);
    }

    public final void c(String name, Object value) {
        ((List) first).add(name + "=" + value);
    }

    @Override
    public final void d() {
        ((Animator) first).end();
    }

    // The dispatch methods below forward to the parent fragment's dispatcher first.
    public final void i(boolean onlyRecursive) {
        androidx.fragment.app.q_2 parent = ((androidx.fragment.app.J_2) second).r;
        if (parent != null) {
            parent.n().m.i(true);
        }
        Iterator iterator = ((CopyOnWriteArrayList) first).iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public final void j(boolean onlyRecursive) {
        androidx.fragment.app.J_2 manager = (androidx.fragment.app.J_2) second;
        Context context = manager.p.p;
        androidx.fragment.app.q_2 parent = manager.r;
        if (parent != null) {
            parent.n().m.j(true);
        }
        Iterator iterator = ((CopyOnWriteArrayList) first).iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public final void k(boolean onlyRecursive) {
        androidx.fragment.app.q_2 parent = ((androidx.fragment.app.J_2) second).r;
        if (parent != null) {
            parent.n().m.k(true);
        }
        Iterator iterator = ((CopyOnWriteArrayList) first).iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public final void l(boolean onlyRecursive) {
        androidx.fragment.app.q_2 parent = ((androidx.fragment.app.J_2) second).r;
        if (parent != null) {
            parent.n().m.l(true);
        }
        Iterator iterator = ((CopyOnWriteArrayList) first).iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public final void m(boolean onlyRecursive) {
        androidx.fragment.app.q_2 parent = ((androidx.fragment.app.J_2) second).r;
        if (parent != null) {
            parent.n().m.m(true);
        }
        Iterator iterator = ((CopyOnWriteArrayList) first).iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    @Override
    public final I.C0_2 n(View view, I.C0_2 insets) {
        y.k_2 callback = (y.k_2) first;
        b0.K_2 initialPadding = (b0.K_2) second;
        int startPadding = initialPadding.a;
        int endPadding = initialPadding.c;
        int bottomPadding = initialPadding.d;
        I.A0_2 impl = insets.a;
        B.c_2 systemBars = impl.f(7);
        B.c_2 gestureInsets = impl.f(32);
        BottomSheetBehavior behavior = (BottomSheetBehavior) callback.b;
        behavior.w = systemBars.b;
        boolean rtl = v0.a_2.M(view);
        int paddingBottom = view.getPaddingBottom();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        if (behavior.o) {
            paddingBottom = (behavior.v = insets.a()) + bottomPadding;
        }
        int insetLeft = systemBars.a;
        if (behavior.p) {
            paddingLeft = (rtl ? endPadding : startPadding) + insetLeft;
        }
        int insetRight = systemBars.c;
        if (behavior.q) {
            paddingRight = (!rtl ? endPadding : startPadding) + insetRight;
        }
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        boolean leftChanged;
        if (behavior.s && layoutParams.leftMargin != insetLeft) {
            layoutParams.leftMargin = insetLeft;
            leftChanged = true;
        } else {
            leftChanged = false;
        }
        boolean marginsChanged;
        if (behavior.t && layoutParams.rightMargin != insetRight) {
            layoutParams.rightMargin = insetRight;
            marginsChanged = true;
        } else {
            marginsChanged = leftChanged;
        }
        if (behavior.u && layoutParams.topMargin != systemBars.b) {
            layoutParams.topMargin = systemBars.b;
            view.setLayoutParams(layoutParams);
        } else if (marginsChanged) {
            view.setLayoutParams(layoutParams);
        }
        view.setPadding(paddingLeft, view.getPaddingTop(), paddingRight, paddingBottom);
        boolean useGestureInsets = callback.a;
        if (useGestureInsets) {
            behavior.m = gestureInsets.d;
        }
        if (behavior.o || useGestureInsets) {
            behavior.I();
        }
        return insets;
    }

    public final void o(boolean onlyRecursive) {
        androidx.fragment.app.q_2 parent = ((androidx.fragment.app.J_2) second).r;
        if (parent != null) {
            parent.n().m.o(true);
        }
        Iterator iterator = ((CopyOnWriteArrayList) first).iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public final void p(boolean onlyRecursive) {
        androidx.fragment.app.J_2 manager = (androidx.fragment.app.J_2) second;
        Context context = manager.p.p;
        androidx.fragment.app.q_2 parent = manager.r;
        if (parent != null) {
            parent.n().m.p(true);
        }
        Iterator iterator = ((CopyOnWriteArrayList) first).iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public final void q(boolean onlyRecursive) {
        androidx.fragment.app.q_2 parent = ((androidx.fragment.app.J_2) second).r;
        if (parent != null) {
            parent.n().m.q(true);
        }
        Iterator iterator = ((CopyOnWriteArrayList) first).iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public final void r(boolean onlyRecursive) {
        androidx.fragment.app.q_2 parent = ((androidx.fragment.app.J_2) second).r;
        if (parent != null) {
            parent.n().m.r(true);
        }
        Iterator iterator = ((CopyOnWriteArrayList) first).iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public final void s(boolean onlyRecursive) {
        androidx.fragment.app.q_2 parent = ((androidx.fragment.app.J_2) second).r;
        if (parent != null) {
            parent.n().m.s(true);
        }
        Iterator iterator = ((CopyOnWriteArrayList) first).iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public final void t(boolean onlyRecursive) {
        androidx.fragment.app.q_2 parent = ((androidx.fragment.app.J_2) second).r;
        if (parent != null) {
            parent.n().m.t(true);
        }
        Iterator iterator = ((CopyOnWriteArrayList) first).iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    @Override
    public final String toString() {
        switch (kind) {
            case 5:
                return "Bounds{lower=" + (B.c_2) first + " upper=" + (B.c_2) second + "}";
            case 16: {
                StringBuilder builder = new StringBuilder(100);
                builder.append(second.getClass().getSimpleName());
                builder.append('{');
                int size = ((List) first).size();
                for (int i = 0; i < size; i++) {
                    builder.append((String) ((List) first).get(i));
                    if (i < size - 1) {
                        builder.append(", ");
                    }
                }
                return builder.append('}').toString();
            }
            default:
                return super.toString();
        }
    }

    public final void u(boolean onlyRecursive) {
        androidx.fragment.app.q_2 parent = ((androidx.fragment.app.J_2) second).r;
        if (parent != null) {
            parent.n().m.u(true);
        }
        Iterator iterator = ((CopyOnWriteArrayList) first).iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public final void v(boolean onlyRecursive) {
        androidx.fragment.app.q_2 parent = ((androidx.fragment.app.J_2) second).r;
        if (parent != null) {
            parent.n().m.v(true);
        }
        Iterator iterator = ((CopyOnWriteArrayList) first).iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public final void w(boolean onlyRecursive) {
        androidx.fragment.app.q_2 parent = ((androidx.fragment.app.J_2) second).r;
        if (parent != null) {
            parent.n().m.w(true);
        }
        Iterator iterator = ((CopyOnWriteArrayList) first).iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }
}
