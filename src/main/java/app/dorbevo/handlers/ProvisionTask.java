/*
 * Runs blocking router calls and reports each outcome by posting a Runnable through the activity's
 * uiHandler. Mode 0 creates one user profile per saved voucher plan and reports how many
 * succeeded. Mode 1 sets the same keepalive, idle and MAC-cookie timeouts on every Hotspot
 * profile, trying the REST API first and the socket API second. Any other mode reads the device
 * info and runs the RouterSetup steps in a fixed order on a PosState. routerData holds the
 * password in modes 0 and 1 and a RouterHolder otherwise, so the constructor used must match the
 * mode.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.VoucherPlan;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import provisioning.RouterSetup;

import tasks.CountUpdateTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Tareas en segundo plano sobre un MikroTik.
 *
 * Mode semantics:
 *   - mode 0: crea un perfil de usuario por cada plan de fichas.
 *   - mode 1: ajusta los tiempos de sesión de todos los perfiles Hotspot.
 *   - otros modos: vincula el router y aplica la configuración inicial.
 */
public final class ProvisionTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    /**
     * A String password in modes 0 and 1 and a RouterHolder in the default mode; run casts it
     * without checking.
     */
    public final Object routerData;
    public final String host;
    public final String user;
    public final int port;
    public final int timeout;
    public final ProgressDialog progressDialog;

    // Mode 2 constructor
    public ProvisionTask(MainActivity activity, RouterHolder routerHolder, String host, String user,
                           int port, int timeout, ProgressDialog progressDialog) {
        this.mode = 2;
        this.activity = activity;
        // In run, the router address is read from this holder's ip field, not from host.
        this.routerData = routerHolder;
        this.host = host;
        this.user = user;
        this.port = port;
        this.timeout = timeout;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                String pass = (String) this.routerData;
                // Counts the profiles the router accepted. For example, 4 plans of which 3 return
                // true post a count of 3, and an empty plan list posts 0.
                int i = 0;
                MikroTikClient mikroTikClient = new MikroTikClient(host, user, pass, port, timeout);
                ArrayList<VoucherPlan> arList = activity.sessionStore.getVoucherPlans();
                for (VoucherPlan plan : arList) {
                    String name = plan.profileName;
                    String rateLimit = plan.rateLimit;
                    int sharedUsers = plan.sharedUsers;
                    // A false result leaves the count unchanged, and the loop goes on with the
                    // next plan.
                    if (mikroTikClient.createUserProfile(name, sharedUsers, rateLimit))
                        i++;
                }
                activity.uiHandler.post(new CountUpdateTask(activity, progressDialog, i, 2));
                break;
            }
            case 1: {
                String pass = (String) this.routerData;
                MikroTikClient mikroTikClient = new MikroTikClient(host, user, pass, port, timeout);
                OkHttpClient httpClient = mikroTikClient.httpClient;
                String password = (String) mikroTikClient.password;
                boolean success = false;
                try {
                    // The walled-garden entry is tried before the timeout change, and any failure
                    // is ignored so it cannot stop that change.
                    mikroTikClient.allowWalledGarden("192.168.100.1");
                } catch (Exception ignored) {}
                // PASO 1: Intentar vía REST API (HTTP)
                try {
                    String auth = Credentials.basic((String) mikroTikClient.username, password);
                    // Tiempos de sesión que se aplican a cada perfil
                    JsonObject body = new JsonObject();
                    body.addProperty("keepalive-timeout", "3m");
                    body.addProperty("idle-timeout", "15m");
                    body.addProperty("mac-cookie-timeout", "3d");

                    // Obtener todos los perfiles
                    Request.Builder fetchBuilder = new Request.Builder();
                    fetchBuilder.url(mikroTikClient.getBaseUrl() + "/rest/ip/hotspot/profile");
                    fetchBuilder.header("Authorization", auth);
                    fetchBuilder.get();
                    Request fetchReq = fetchBuilder.build();

                    // try-with-resources closes the list response. A non-success status or a
                    // missing body leaves success false, which falls through to the socket API.
                    try (Response fetchResp = httpClient.newCall(fetchReq).execute()) {
                        if (fetchResp.isSuccessful() && fetchResp.body() != null) {
                            for (JsonElement el : JsonParser.parseString(fetchResp.body().string()).getAsJsonArray()) {
                                // If a profile has no .id, get returns null and this throws; the
                                // outer catch then sends control to the socket fallback.
                                String id = el.getAsJsonObject().get(".id").getAsString();

                                // Actualizar este perfil
                                RequestBody reqBody = RequestBody.create(body.toString(), MediaType.get("application/json"));
                                Request.Builder patchBuilder = new Request.Builder();
                                patchBuilder.url(mikroTikClient.getBaseUrl() + "/rest/ip/hotspot/profile/" + id);
                                patchBuilder.header("Authorization", auth);
                                patchBuilder.method("PATCH", reqBody);
                                Request patchReq = patchBuilder.build();

                                // Each PATCH response is closed right away to release its
                                // connection. success depends on the list request and on no
                                // exception being thrown, not on each PATCH status.
                                httpClient.newCall(patchReq).execute().close();
                            }
                            success = true;
                        }
                    }
                } catch (Exception e) {
                    // Ignorar y pasar a Socket API
                }

                // PASO 2: Si REST falló, intentar por Socket API
                if (!success) {
                    // If REST failed partway, the socket path sets every profile again. The values
                    // are identical, so profiles that were already patched just receive them
                    // twice.
                    Socket socket = new Socket();
                    try {
                        // The connect timeout is fixed at 3500 ms and uses the client's apiPort.
                        socket.connect(new InetSocketAddress(mikroTikClient.host, mikroTikClient.apiPort), 3500);
                        InputStream in = socket.getInputStream();
                        OutputStream out = socket.getOutputStream();
                        MikroTikClient.login(in, out, (String) mikroTikClient.username, password);

                        ArrayList<Map> profiles = MikroTikClient.sendCommand(in, out, "/ip/hotspot/profile/print");
                        for (Map p : profiles) {
                            String id = (String) p.get(".id");
                            // Replies that carry no .id are skipped instead of failing the whole
                            // pass.
                            if (id != null) {
                                MikroTikClient.sendCommand(in, out, "/ip/hotspot/profile/set",
                                        "=.id=" + id,
                                        "=keepalive-timeout=3m",
                                        "=idle-timeout=15m",
                                        "=mac-cookie-timeout=3d");
                            }
                        }
                        socket.close();
                        success = true;
                    } catch (Exception ignored) {
                        // A failure while connecting, logging in or sending commands closes the
                        // socket and leaves success false.
                        try { socket.close(); } catch (Exception closeError) {}
                    }
                }

                // BackgroundTask gets true if either path completed, and false only when both
                // failed.
                final boolean finalSuccess = success;
                activity.uiHandler.post(new BackgroundTask(activity, progressDialog, finalSuccess, 0));
                break;
            }
            default: {
                RouterHolder result = (RouterHolder) routerData;
                String address = result.ip;
                // En este modo host y user traen el usuario y la contraseña del router
                String username = host;
                String password = user;

                PosState provState = new PosState();
                MikroTikClient mikroTikClient = new MikroTikClient(address, username, password, port, timeout);
                try {
                    DeviceInfo info = mikroTikClient.getDeviceInfo();
                    // Device info is used only when it has a non-empty serial number. Otherwise
                    // the routerInfo already held by provState is given generic vendor, model and
                    // version values.
                    if (info != null && info.serialNumber != null && !((String) info.serialNumber).isEmpty()) {
                        provState.routerInfo = info;
                    } else {
                        DeviceInfo defaultInfo = provState.routerInfo;
                        defaultInfo.vendor = "MikroTik";
                        defaultInfo.model = "RouterBOARD";
                        defaultInfo.version = "7.x";
                    }

                    // Detectar RouterOS v6
                    if (provState.routerInfo.version != null && ((String) provState.routerInfo.version).startsWith("6.")) {
                        provState.enabled = false;
                    } else {
                        provState.enabled = true;
                    }

                    // The four RouterSetup calls run in this order and share provState; an
                    // exception in any of them skips the ones after it.
                    RouterSetup.applyDefaults(provState, address, username, password, port, timeout);
                    RouterSetup.applyProfiles(provState, mikroTikClient, address, username, password, port, timeout);
                    RouterSetup.applyFirewall(provState, address, username, password, port);
                    RouterSetup.finish(provState);
                    // busy ends up true only when every setup step returned without throwing, and
                    // false when any of them threw.
                    provState.busy = true;
                } catch (Exception e) {
                    provState.busy = false;
                    e.getMessage();
                }
                // Posted in both outcomes, with provState carrying the busy flag that records
                // which one happened.
                activity.uiHandler.post(new RouterProvisionRunnable(activity, this.progressDialog, provState, result, username, password, port, timeout));
                break;
            }
        }
    }

    /**
     * Constructor for modes 0 and 1: the password is stored in routerData, and host and user keep
     * their plain meaning.
     */
    public ProvisionTask(final MainActivity activity, final String host, final String user, final String password, final int port, final int timeout, final ProgressDialog progressDialog, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.host = host;
        this.user = user;
        this.routerData = password;
        this.port = port;
        this.timeout = timeout;
        this.progressDialog = progressDialog;
    }
}
