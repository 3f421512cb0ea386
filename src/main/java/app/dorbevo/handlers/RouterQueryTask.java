/*
 * Runs one router query on a worker thread, chosen by the action code, and sends the outcome to
 * the activity's uiHandler as a Runnable. Each branch builds its own MikroTikClient from the
 * stored connection fields, so tasks share no client. Action 0 collects active session names
 * first, then reads hotspot users over the binary API socket, falling back to REST, and marks each
 * user online by name. Action 1 passes the active sessions and the client on. Every other action
 * gathers status, VPN link, anti-tethering rule and ISP status for one StatusUpdateTask, or posts
 * MainTask mode 6 on any failure.
 */
package app.dorbevo.handlers;

import android.os.Handler;

import app.dorbevo.provisioner.AuraCloudClient$IspStatusResult;
import app.dorbevo.provisioner.MainActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Hilos de consultas al router (usuarios hotspot, sesiones activas, estado). */
public final class RouterQueryTask implements Runnable {
    /**
     * Action codes: 0 loads hotspot users, 1 loads active sessions, and any other value loads
     * system status.
     */
    public final int action;
    /**
     * Supplies uiHandler for every result, and in the status branch also sessionStore and
     * taskExecutor.
     */
    public final MainActivity activity;
    public final String host;
    public final String user;
    public final String password;
    /**
     * Passed only to the MikroTikClient constructor; the socket in branch 0 dials the client's
     * apiPort field instead.
     */
    public final int port;
    public final int timeout;

    /**
     * Only stores its arguments; no network work happens until run() is called on a thread.
     */
    public RouterQueryTask(MainActivity activity, String host, String user, String password, int port, int timeout, int action) {
        this.action = action;
        this.activity = activity;
        this.host = host;
        this.user = user;
        this.password = password;
        this.port = port;
        this.timeout = timeout;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                // Runs on a worker thread. Each branch posts its result back through the
                // activity's uiHandler.
                MikroTikClient routerClient = new MikroTikClient(this.host, this.user, this.password, this.port, this.timeout);
                // The client's stored password serves both the binary login and the REST Basic
                // header below, so both paths use the same credentials.
                Serializable apiPassword = routerClient.password;
                // Filled by whichever path succeeds and handed to TicketListRefresher mode 0 at
                // the end.
                ArrayList users = new ArrayList<>();
                HashSet localActiveMacs = new HashSet<>();
                // If the active-session query fails, users are still listed but none is marked
                // registered.
                try {
                    for (ActiveSession session : (ArrayList<ActiveSession>) routerClient.getActiveSessions()) {
                        String sessionName = session.name;
                        if (sessionName != null) {
                            // Keys are trimmed and lowercased. Below, they are matched against
                            // lowercased user names, which are not trimmed.
                            localActiveMacs.add(sessionName.trim().toLowerCase());
                        }
                    }
                } catch (Exception ignored) {}

                // Usuarios por la API binaria de RouterOS
                boolean loadedFromApi = false;
                // Created outside the try so the catch block can still close it when connect or
                // login fails.
                Socket socket = new Socket();
                try {
                    // These connect and read timeouts are fixed at 4 s and 5 s and do not use
                    // this.timeout.
                    socket.connect(new InetSocketAddress(routerClient.host, routerClient.apiPort), 4000);
                    socket.setSoTimeout(5000);
                    InputStream reader = socket.getInputStream();
                    OutputStream writer = socket.getOutputStream();
                    // Login has to finish on these streams before any command is sent on the same
                    // connection.
                    MikroTikClient.login(reader, writer, (String) routerClient.username, (String) apiPassword);
                    // Each row is one hotspot user as a map from attribute name to its string
                    // value.
                    ArrayList rows = MikroTikClient.sendCommand(reader, writer, "/ip/hotspot/user/print");
                    // Closed as soon as the rows are read; the loop below only works on the
                    // in-memory list.
                    socket.close();
                    Iterator iterator = rows.iterator();
                    while (iterator.hasNext()) {
                        Map map = (Map) iterator.next();
                        // A row without "name" gives "", which the check below skips.
                        String name = (String) map.getOrDefault("name", "");
                        // Entries with an empty name and the "default-trial" entry are skipped, in
                        // any letter case. The REST path applies the same rule.
                        if (name.isEmpty() || "default-trial".equalsIgnoreCase(name)) {
                            continue;
                        }
                        RouterConfig uObj = new RouterConfig();
                        uObj.id = (String) map.getOrDefault(".id", "");
                        uObj.name = name;
                        String userPassword = (String) map.getOrDefault("password", "");
                        uObj.profile = (String) map.getOrDefault("profile", "");
                        // Missing uptime reads as "0s" here, while the REST path leaves the
                        // RouterConfig default.
                        uObj.uptime = (String) map.getOrDefault("uptime", "0s");
                        uObj.limitUptime = (String) map.getOrDefault("limit-uptime", "");
                        String limitBytes = (String) map.getOrDefault("limit-bytes-total", "");

                        // A missing or non-numeric counter leaves bytesIn at its default and does
                        // not drop the user.
                        try {
                            uObj.bytesIn = Long.parseLong((String) map.getOrDefault("bytes-in", "0"));
                        } catch (Exception ignored) {}

                        try {
                            uObj.bytesOut = Long.parseLong((String) map.getOrDefault("bytes-out", "0"));
                        } catch (Exception ignored) {}

                        uObj.comment = (String) map.getOrDefault("comment", "");
                        // Both "true" and "yes" count as disabled, ignoring case. Any other value
                        // counts as enabled.
                        uObj.disabled = "true".equalsIgnoreCase((String) map.getOrDefault("disabled", "false"))
                                || "yes".equalsIgnoreCase((String) map.getOrDefault("disabled", "false"));
                        // Example: a session named " Ana " is stored as "ana", so user "Ana" is
                        // online but user "Ana " is not.
                        uObj.online = localActiveMacs.contains(name.toLowerCase());
                        users.add(uObj);
                    }
                    // Set only after every row is parsed. Any exception before this point triggers
                    // the REST query below.
                    loadedFromApi = true;
                } catch (Exception ignored) {
                    try { socket.close(); } catch (Exception closeError) {}
                }

                // Si la API binaria falla, se consulta la API REST
                if (!loadedFromApi) {
                    try {
                        // Basic auth built from the same username and password as the binary
                        // login.
                        String authHeader = Credentials.basic((String) routerClient.username, (String) apiPassword);
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(routerClient.getBaseUrl() + "/rest/ip/hotspot/user");
                        requestBuilder.header("Authorization", authHeader);
                        Request request = requestBuilder.build();
                        // try-with-resources closes the response even when parsing throws.
                        try (Response response = ((OkHttpClient) routerClient.httpClient).newCall(request).execute()) {
                            // Only a successful response with a non-null body adds users. Any
                            // other outcome, or any exception, keeps the list as it is.
                            if (response.isSuccessful()) {
                                ResponseBody body = response.body();
                                if (body != null) {
                                    // The body must be a JSON array; any other JSON shape throws
                                    // and the outer catch ends the REST read.
                                    JsonArray userArray = JsonParser.parseString(body.string()).getAsJsonArray();
                                    for (int index = 0; index < userArray.size(); index++) {
                                        JsonObject item = userArray.get(index).getAsJsonObject();
                                        String name = item.has("name") ? item.get("name").getAsString() : "";
                                        if (!name.isEmpty() && !"default-trial".equalsIgnoreCase(name)) {
                                            RouterConfig uObj = new RouterConfig();
                                            // Fields absent from the JSON object keep
                                            // RouterConfig's own defaults instead of the "" used
                                            // by the binary path.
                                            if (item.has(".id")) {
                                                uObj.id = item.get(".id").getAsString();
                                            }
                                            uObj.name = name;
                                            if (item.has("password")) {
                                                item.get("password").getAsString();
                                            }
                                            if (item.has("profile")) {
                                                uObj.profile = item.get("profile").getAsString();
                                            }
                                            if (item.has("uptime")) {
                                                uObj.uptime = item.get("uptime").getAsString();
                                            }
                                            if (item.has("limit-uptime")) {
                                                uObj.limitUptime = item.get("limit-uptime").getAsString();
                                            }
                                            if (item.has("limit-bytes-total")) {
                                                item.get("limit-bytes-total").getAsString();
                                            }
                                            if (item.has("bytes-in")) {
                                                // Unlike the binary path, a non-numeric value here
                                                // throws. The catch below then ends the REST loop.
                                                uObj.bytesIn = item.get("bytes-in").getAsLong();
                                            }
                                            if (item.has("bytes-out")) {
                                                uObj.bytesOut = item.get("bytes-out").getAsLong();
                                            }
                                            if (item.has("comment")) {
                                                uObj.comment = item.get("comment").getAsString();
                                            }
                                            if (item.has("disabled")) {
                                                // Gson reads a string value through
                                                // Boolean.parseBoolean, so "true" gives true but
                                                // "yes" gives false here, unlike the binary path.
                                                uObj.disabled = item.get("disabled").getAsBoolean();
                                            }
                                            uObj.online = localActiveMacs.contains(name.toLowerCase());
                                            users.add(uObj);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }

                // Posted on every path, including failure, so the list refreshes even when it is
                // empty.
                this.activity.uiHandler.post(new TicketListRefresher(this.activity, users, 0));
                break;
            }
            case 1: {
                // No try here, so if getActiveSessions throws, run() ends without posting anything
                // to the UI.
                MikroTikClient routerClient = new MikroTikClient(this.host, this.user, this.password, this.port, this.timeout);
                ArrayList sessions = routerClient.getActiveSessions();
                // MultiTaskRunnable gets the client too, together with mode 6.
                this.activity.uiHandler.post(new MultiTaskRunnable(this.activity, sessions, routerClient, 6));
                break;
            }
            default: {
                // Taken before the try so the catch can still post the failure task.
                Handler ctxHolder = this.activity.uiHandler;
                try {
                    MikroTikClient routerClient = new MikroTikClient(this.host, this.user, this.password, this.port, this.timeout);
                    SystemStatus status = routerClient.getSystemStatus();
                    // Short-circuit: hasAuraWireguard() is queried only when the host falls
                    // outside both address prefixes.
                    boolean vpnLinked = this.host.startsWith("10.78.240.")
                            || this.host.startsWith("10.147.17.")
                            || routerClient.hasAuraWireguard();
                    // Read on every status refresh and passed to StatusUpdateTask as the
                    // anti-sharing state.
                    DeviceBindingState antiShare = routerClient.getAntiTetheringRule();
                    // A stored router id takes priority. The MAC-derived id is built only when no
                    // id is stored.
                    String deviceId = this.activity.sessionStore.getRouterId();
                    if (deviceId == null || deviceId.isEmpty()) {
                        String routerMac = this.activity.sessionStore.getRouterMac();
                        if (routerMac == null || routerMac.isEmpty() || "UNKNOWN".equalsIgnoreCase(routerMac)) {
                            // Asked only when the stored MAC is missing, empty or "UNKNOWN". A
                            // usable MAC is saved together with the current name and credentials.
                            DeviceInfo deviceInfo = routerClient.getDeviceInfo();
                            if (deviceInfo != null) {
                                // The device's serialNumber value is what gets treated and saved
                                // as the router MAC.
                                String infoMac = (String) deviceInfo.serialNumber;
                                if (infoMac != null && !infoMac.isEmpty() && !"UNKNOWN".equalsIgnoreCase((String) deviceInfo.serialNumber)) {
                                    routerMac = (String) deviceInfo.serialNumber;
                                    RouterSessionStore store = this.activity.sessionStore;
                                    // Keeps the stored router name and replaces the model with the
                                    // device's reported model.
                                    store.saveRouterConfig(this.host, store.getRouterName(), (String) deviceInfo.model, routerMac, this.user, this.password, this.port, this.timeout);
                                }
                            }
                        }
                        // Checks again because the lookup above may have left the MAC empty or
                        // "UNKNOWN".
                        if (routerMac != null && !routerMac.isEmpty() && !"UNKNOWN".equalsIgnoreCase(routerMac)) {
                            // Example: "AA:BB:CC:00:11:22" becomes "mk-aa:bb:cc:00:11:22". A value
                            // that already starts with "mk-" is used unchanged, without
                            // lowercasing.
                            if (routerMac.startsWith("mk-")) {
                                deviceId = routerMac;
                            } else {
                                deviceId = "mk-" + routerMac.toLowerCase();
                            }
                        }
                    }

                    AuraCloudClient$IspStatusResult ispStatusDetails;
                    // With no usable id, the ISP status is null and the status update is still
                    // posted.
                    if (deviceId != null && !deviceId.isEmpty()) {
                        // Called on this worker thread, so the status post waits for the ISP
                        // lookup.
                        ispStatusDetails = this.activity.taskExecutor.fetchIspStatus(deviceId);
                    } else {
                        ispStatusDetails = null;
                    }
                    // One post carries status, host, ISP result, VPN flag and anti-tethering state
                    // together.
                    ctxHolder.post(new StatusUpdateTask(this.activity, status, this.host, ispStatusDetails, vpnLinked, antiShare));
                } catch (Exception e) {
                    // Any exception in this branch posts MainTask mode 6 instead of the status
                    // update.
                    ctxHolder.post(new MainTask(this.activity, 6));
                }
                break;
            }
        }
    }
}
