/*
 * Provisions a HotSpot portal on a router in one of two ways, chosen by the constructor that built
 * the task. Mode 0 fills in defaults for the interface, IP and DNS name and escapes them. It then
 * derives a /22 network and address pool from the IP and sends a single RouterOS script through
 * MikroTikClient.installScript. Mode 1 posts the same settings as JSON to the cloud API's
 * prepare-for-portal endpoint and collects the reply into a PortalActionResult. Both paths mark
 * progress step 2 of 2, log one line, pause 300 ms and post a result task with the onDone callback
 * to the UI thread.
 */
package app.dorbevo.handlers;

import app.dorbevo.provisioner.AuraCloudClient$PortalActionResult;
import app.dorbevo.provisioner.PortalTemplateActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import util.StringFormatter;
import app.cloud.client.CloudApiClient;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sets up the HotSpot on a router, either by running a RouterOS script through the local client
 * or by asking the cloud API to prepare the router for the portal.
 */
public final class RouterSetupTask implements Runnable {
    /**
     * 0 selects the local script path and 1 the cloud request. run sends every value other than 0
     * to the cloud branch.
     */
    public final int mode;
    public final PortalTemplateActivity activity;
    /**
     * The MikroTikClient in mode 0, or the DNS name string in mode 1.
     */
    public final Object payload;
    /**
     * Holds the interface name in mode 0 and, in mode 1, the router id used in the request URL.
     */
    public final String routerId;
    /**
     * Holds the IP address in mode 0 and the interface name in mode 1.
     */
    public final String interfaceName;
    /**
     * Holds the DNS name in mode 0 and the IP address in mode 1.
     */
    public final String ipAddress;
    public final ProgressView reporter;
    public final Runnable onDone;

    /** Constructor: router configuration - payload=MikroTikClient client, routerId=String interfaceName, interfaceName=String ipAddress, ipAddress=String dnsName, reporter=ProgressView, onDone=Runnable */
    public RouterSetupTask(PortalTemplateActivity activity, MikroTikClient payload, String routerId, String interfaceName, String ipAddress, ProgressView reporter, Runnable onDone) {
        this.mode = 0;
        this.activity = activity;
        this.payload = payload;
        this.routerId = routerId;
        this.interfaceName = interfaceName;
        this.ipAddress = ipAddress;
        this.reporter = reporter;
        this.onDone = onDone;
    }

    /** Constructor: cloud prepare-for-portal - routerId=String routerId, interfaceName=String interfaceName, ipAddress=String ipAddress, payload=String dnsName, reporter=ProgressView, onDone=Runnable */
    public RouterSetupTask(PortalTemplateActivity activity, String routerId, String interfaceName, String ipAddress, String payload, ProgressView reporter, Runnable onDone) {
        this.mode = 1;
        this.activity = activity;
        this.routerId = routerId;
        this.interfaceName = interfaceName;
        this.ipAddress = ipAddress;
        this.payload = payload;
        this.reporter = reporter;
        this.onDone = onDone;
    }

    /**
     * Prepares a value for placement between double quotes in the generated script. Backslash,
     * quote, dollar and question mark get a leading backslash, and newline, return and tab become
     * \n, \r and \t. Other control characters become a backslash and two hex digits, so 0x01
     * becomes \01. For example, a"b$c turns into a\"b\$c, so the value cannot close the quotes
     * early or be read as a variable.
     */
    private static String escapeScriptString(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '"': out.append("\\\""); break;
                case '$': out.append("\\$"); break;
                case '?': out.append("\\?"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x7f) {
                        out.append(java.lang.String.format(java.util.Locale.US, "\\%02X", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }

    @Override
    public final void run() {
        int currentMode = mode;
        ProgressView reporter = this.reporter;
        String routerId = "10.50.0.1";
        String dnsValue = ipAddress;
        String interfaceName = this.interfaceName;
        PortalTemplateActivity activity = this.activity;
        Object obj = payload;
        String routerIdInner = this.routerId;
        switch (currentMode) {
            case 0: {
                MikroTikClient client = (MikroTikClient) obj;
                int flag = PortalTemplateActivity.FLAG_NONE;
                activity.getClass();
                boolean success = false;
                if (client != null) {
                    String trimmedIface = escapeScriptString(routerIdInner != null && !routerIdInner.trim().isEmpty() ? routerIdInner.trim() : "bridge");
                    String trimmedIp = escapeScriptString(interfaceName != null && !interfaceName.trim().isEmpty() ? interfaceName.trim() : routerId);
                    String trimmedDns = escapeScriptString(dnsValue != null && !dnsValue.trim().isEmpty() ? dnsValue.trim() : "login.portal.example");
                    // Calcular rango exacto de la subred /22 dinámicamente
                    String subnet = "10.50.0.0";
                    String poolStart = "10.50.0.10";
                    String poolEnd = "10.50.3.250";
                    try {
                        String[] parts = trimmedIp.split("\\.");
                        // An IP that does not split into four parts, such as a hostname, keeps the
                        // default network and pool while the address itself is still used in the
                        // script.
                        if (parts.length == 4) {
                            long o1 = Long.parseLong(parts[0]);
                            long o2 = Long.parseLong(parts[1]);
                            long o3 = Long.parseLong(parts[2]);
                            long o4 = Long.parseLong(parts[3]);
                            long ipLong = (o1 << 24) | (o2 << 16) | (o3 << 8) | o4;
                            long subnetLong = ipLong & 0xFFFFFC00L;
                            subnet = java.lang.String.format(java.util.Locale.US, "%d.%d.%d.0", (subnetLong >> 24) & 255, (subnetLong >> 16) & 255, (subnetLong >> 8) & 255);

                            long startPoolLong = subnetLong + 10;
                            long endPoolLong = (subnetLong | 1023) - 4;
                            poolStart = java.lang.String.format(java.util.Locale.US, "%d.%d.%d.%d", (startPoolLong >> 24) & 255, (startPoolLong >> 16) & 255, (startPoolLong >> 8) & 255, startPoolLong & 255);
                            poolEnd = java.lang.String.format(java.util.Locale.US, "%d.%d.%d.%d", (endPoolLong >> 24) & 255, (endPoolLong >> 16) & 255, (endPoolLong >> 8) & 255, endPoolLong & 255);
                        }
                    } catch (Exception ignored) {
                        // A part that fails to parse throws before subnet or poolStart is
                        // reassigned, so all three values stay at their defaults.
                        poolEnd = "10.50.3.250";
                    }

                    // Each block checks with :len of a find whether its entry exists. Address,
                    // DHCP network, walled-garden and NAT entries are only added when missing. The
                    // pool, DHCP server, static DNS, hotspot profile and hotspot are updated with
                    // set when present. Running the script again therefore rewrites those settings
                    // instead of adding duplicates.
                    StringBuilder builder = new StringBuilder();
                    builder.append("/ip address\n");
                    builder.append(":if ([:len [/ip address find interface=\"").append(trimmedIface).append("\" and address=\"").append(trimmedIp).append("/22\"]] = 0) do={\n");
                    builder.append("  add address=\"").append(trimmedIp).append("/22\" network=\"").append(subnet).append("\" interface=\"").append(trimmedIface).append("\" comment=\"AuraHotspot-IP\"\n");
                    builder.append("}\n");

                    // The pool is defined before the DHCP server and hotspot entries that refer to
                    // it as hs-pool-aura.
                    builder.append("/ip pool\n");
                    builder.append(":if ([:len [/ip pool find name=\"hs-pool-aura\"]] = 0) do={\n");
                    builder.append("  add name=\"hs-pool-aura\" ranges=\"").append(poolStart).append("-").append(poolEnd).append("\"\n");
                    builder.append("} else={\n");
                    builder.append("  set [find name=\"hs-pool-aura\"] ranges=\"").append(poolStart).append("-").append(poolEnd).append("\"\n");
                    builder.append("}\n");

                    builder.append("/ip dhcp-server network\n");
                    builder.append(":if ([:len [/ip dhcp-server network find address=\"").append(subnet).append("/22\"]] = 0) do={\n");
                    builder.append("  add address=\"").append(subnet).append("/22\" gateway=\"").append(trimmedIp).append("\" dns-server=\"").append(trimmedIp).append(",8.8.8.8,1.1.1.1\" comment=\"AuraHotspot-Network\"\n");
                    builder.append("}\n");

                    builder.append("/ip dhcp-server\n");
                    builder.append(":if ([:len [/ip dhcp-server find interface=\"").append(trimmedIface).append("\"]] = 0) do={\n");
                    builder.append("  add name=\"hs-dhcp-aura\" interface=\"").append(trimmedIface).append("\" address-pool=\"hs-pool-aura\" lease-time=01:00:00 disabled=no\n");
                    builder.append("} else={\n");
                    builder.append("  set [find interface=\"").append(trimmedIface).append("\"] address-pool=\"hs-pool-aura\" lease-time=01:00:00 disabled=no\n");
                    builder.append("}\n");

                    // Remote requests are turned on unconditionally, so clients whose DHCP network
                    // lists the router IP as DNS server can resolve the static portal name through
                    // it.
                    builder.append("/ip dns set allow-remote-requests=yes\n");
                    builder.append("/ip dns static\n");
                    builder.append(":if ([:len [/ip dns static find name=\"").append(trimmedDns).append("\"]] = 0) do={\n");
                    builder.append("  add name=\"").append(trimmedDns).append("\" address=\"").append(trimmedIp).append("\" comment=\"AuraHotspot-Portal\"\n");
                    builder.append("} else={\n");
                    builder.append("  set [find name=\"").append(trimmedDns).append("\"] address=\"").append(trimmedIp).append("\"\n");
                    builder.append("}\n");

                    // The profile hsprof-aura carries the hotspot address and DNS name, and it is
                    // created before the hotspot entry that names it.
                    builder.append("/ip hotspot profile\n");
                    builder.append(":if ([:len [/ip hotspot profile find name=\"hsprof-aura\"]] = 0) do={\n");
                    builder.append("  add name=\"hsprof-aura\" hotspot-address=\"").append(trimmedIp).append("\" dns-name=\"").append(trimmedDns).append("\" html-directory=\"hotspot\" login-by=\"http-chap,http-pap,cookie\"\n");
                    builder.append("} else={\n");
                    builder.append("  set [find name=\"hsprof-aura\"] hotspot-address=\"").append(trimmedIp).append("\" dns-name=\"").append(trimmedDns).append("\" html-directory=\"hotspot\" login-by=\"http-chap,http-pap,cookie\"\n");
                    builder.append("}\n");

                    builder.append("/ip hotspot\n");
                    builder.append(":if ([:len [/ip hotspot find interface=\"").append(trimmedIface).append("\"]] = 0) do={\n");
                    builder.append("  add name=\"hotspot1\" interface=\"").append(trimmedIface).append("\" address-pool=\"hs-pool-aura\" profile=\"hsprof-aura\" disabled=no\n");
                    builder.append("} else={\n");
                    builder.append("  set [find interface=\"").append(trimmedIface).append("\"] address-pool=\"hs-pool-aura\" profile=\"hsprof-aura\" disabled=no\n");
                    builder.append("}\n");

                    // Each walled-garden host is added once and left unchanged if an entry already
                    // matches its dst-host.
                    builder.append("/ip hotspot walled-garden\n");
                    builder.append(":if ([:len [/ip hotspot walled-garden find dst-host=\"*.cloud.example\"]] = 0) do={\n");
                    builder.append("  add dst-host=\"*.cloud.example\" action=allow comment=\"DorbeVo-Cloud\"\n");
                    builder.append("}\n");
                    builder.append(":if ([:len [/ip hotspot walled-garden find dst-host=\"cloud.example\"]] = 0) do={\n");
                    builder.append("  add dst-host=\"cloud.example\" action=allow comment=\"DorbeVo-Cloud\"\n");
                    builder.append("}\n");
                    builder.append(":if ([:len [/ip hotspot walled-garden find dst-host=\"api.qrserver.com\"]] = 0) do={\n");
                    builder.append("  add dst-host=\"api.qrserver.com\" action=allow comment=\"DorbeVo-QR\"\n");
                    builder.append("}\n");

                    builder.append("/ip hotspot walled-garden ip\n");
                    builder.append(":if ([:len [/ip hotspot walled-garden ip find dst-host=\"*.cloud.example\"]] = 0) do={\n");
                    builder.append("  add dst-host=\"*.cloud.example\" action=accept comment=\"DorbeVo-Cloud-IP\"\n");
                    builder.append("}\n");
                    builder.append(":if ([:len [/ip hotspot walled-garden ip find dst-host=\"cloud.example\"]] = 0) do={\n");
                    builder.append("  add dst-host=\"cloud.example\" action=accept comment=\"DorbeVo-Cloud-IP\"\n");
                    builder.append("}\n");

                    // Masquerade for the /22 source range, added only when no srcnat rule with
                    // that src-address exists.
                    builder.append("/ip firewall nat\n");
                    builder.append(":if ([:len [/ip firewall nat find chain=srcnat and src-address=\"").append(subnet).append("/22\"]] = 0) do={\n");
                    builder.append("  add chain=srcnat action=masquerade src-address=\"").append(subnet).append("/22\" comment=\"AuraHotspot-Masquerade\"\n");
                    builder.append("}\n");

                    // The return value of installScript decides success. A null client skips the
                    // script and reports failure.
                    boolean scriptOk = client.installScript(builder.toString());
                    success = scriptOk;
                }
                // Step 2 of 2 completes the progress view for either outcome, with only the label
                // differing.
                reporter.updateProgress(2, 2, success ? "¡Configurado con éxito!" : "Error al configurar");
                reporter.postLog(success ? "✓ HotSpot y reglas configuradas." : "❌ Falló el aprovisionamiento de HotSpot.");
                // Waits 300 ms before posting. An interrupt is swallowed and the result is still
                // posted.
                try { Thread.sleep(300); } catch (Exception ignored) {}
                // PostActionFeedback receives the success flag and onDone and runs on the UI
                // thread.
                activity.runOnUiThread(new PostActionFeedback(activity, reporter, success, onDone));
                return;
            }
            default: {
                String dnsName = (String) obj;
                // cloudClient.first supplies the base URL and cloudClient.second the OkHttpClient,
                // as the casts below show.
                CloudApiClient cloudClient = activity.apiClient;
                cloudClient.getClass();
                AuraCloudClient$PortalActionResult result = new AuraCloudClient$PortalActionResult();
                try {
                    JsonObject payload = new JsonObject();
                    payload.addProperty("interface", (interfaceName == null || interfaceName.isEmpty()) ? "ether5" : interfaceName);
                    payload.addProperty("ip", (ipAddress != null && !ipAddress.isEmpty()) ? ipAddress : routerId);
                    payload.addProperty("prefix", Integer.valueOf(22));
                    payload.addProperty("dns_name", (dnsName == null || dnsName.isEmpty()) ? "login.portal.example" : dnsName);
                    payload.addProperty("configure_hotspot", Boolean.TRUE);
                    payload.addProperty("sync_profiles", Boolean.TRUE);
                    payload.addProperty("sync_walled_garden", Boolean.TRUE);

                    String json = payload.toString();
                    RequestBody body = RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));
                    Request.Builder requestBuilder = new Request.Builder();
                    // A null router id makes trim throw, and the catch turns that into the error
                    // message.
                    requestBuilder.url((String) cloudClient.first + "/api/v1/admin/router/" + routerIdInner.trim() + "/prepare-for-portal");
                    requestBuilder.post(body);
                    Request request = requestBuilder.build();

                    // execute runs the request synchronously on this worker thread, and
                    // try-with-resources closes the response on every path.
                    try (Response response = ((OkHttpClient) cloudClient.second).newCall(request).execute()) {
                        ResponseBody resBody = response.body();
                        if (resBody != null) {
                            String rawResponse = resBody.string();
                            // The body is parsed before the status is checked. A body that is not
                            // a JSON object therefore throws into the catch instead of reaching
                            // the fallback message.
                            JsonObject resJson = JsonParser.parseString(rawResponse).getAsJsonObject();
                            // Success needs both a 2xx status and a JSON success of true. The
                            // message and actions_taken strings are copied when present.
                            if (response.isSuccessful() && resJson.has("success") && resJson.get("success").getAsBoolean()) {
                                result.success = true;
                                result.message = resJson.has("message") ? resJson.get("message").getAsString() : "Configuración aplicada con éxito";
                                if (resJson.has("actions_taken") && resJson.get("actions_taken").isJsonArray()) {
                                    JsonArray actionsArr = resJson.getAsJsonArray("actions_taken");
                                    for (int k = 0; k < actionsArr.size(); k++) {
                                        result.actionsTaken.add(actionsArr.get(k).getAsString());
                                    }
                                }
                            } else {
                                // On failure the server's detail string is preferred over the
                                // fixed fallback text.
                                if (resJson.has("detail")) {
                                    result.message = resJson.get("detail").getAsString();
                                } else {
                                    result.message = "No se pudo preparar el router";
                                }
                            }
                        } else {
                            result.message = "No se pudo preparar el router";
                        }
                    }
                } catch (Exception e) {
                    // Any exception, whether from the network or from parsing, becomes the
                    // message, built by StringFormatter.appendMessage after the prefix Error al
                    // preparar router.
                    result.message = StringFormatter.appendMessage(e, new StringBuilder("Error al preparar router: "));
                }
                reporter.updateProgress(2, 2, "Proceso finalizado");
                // The log line starts with a check mark on success and a warning sign otherwise.
                reporter.postLog((result.success ? new StringBuilder("✓ ") : new StringBuilder("⚠️ ")).append(result.message).toString());
                try { Thread.sleep(300); } catch (Exception ignored) {}
                // LoginPostResultTask receives the result and onDone and runs on the UI thread.
                activity.runOnUiThread(new LoginPostResultTask(activity, reporter, result, onDone, 13));
                return;
            }
        }
    }
}
