/*
 * Runs one of three background jobs against a router; the job is fixed by the constructor used and
 * recorded in mode. Mode 0 tests a login and hands the result to RouterConnectTask on the UI
 * thread. Mode 1 checks for an existing hotspot, first over the binary API and then over REST,
 * lists the interfaces and posts both through PortalApplyRunnable. Mode 2 builds the
 * captive-portal pages and an errors file in memory and installs them, trying FTP, then FTP after
 * enabling the service over the API, then the API itself. It reports each step and posts success
 * or failure to a main-thread Handler.
 */
package app.dorbevo.handlers;

import android.os.Handler;

import app.dorbevo.provisioner.PortalTemplateActivity;


import app.cloud.client.CloudApiClient;

import com.google.gson.JsonParser;

import dialog.DispatchRunnable;



import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import portal.Preconditions;

public final class PortalTask implements Runnable {

    public final int mode;
    /**
     * Holds the activity in modes 0 and 1 and the session store in mode 2; run casts it back
     * according to mode.
     */
    public final Object owner;
    /**
     * Holds the router client in mode 1, the Wi-Fi secret string in mode 0 and the cloud client in
     * mode 2.
     */
    public final Object payload;
    /**
     * Holds the progress view in modes 0 and 1 and the portal config in mode 2.
     */
    public final Object target;
    public final String host;
    public final int port;
    public final String user;
    public final String password;

    /**
     * Modo 1: comprueba si el router ya tiene un hotspot y carga sus interfaces.
     */
    public PortalTask(PortalTemplateActivity activity,
                      MikroTikClient client, ProgressView progressView,
                      String host, int port, String user, String password) {
        this.mode = 1;
        this.owner = activity;
        this.payload = client;
        this.target = progressView;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    /**
     * Builds the mode 0 task. The Wi-Fi secret and the connection values are forwarded to
     * RouterConnectTask once the login test finishes.
     */
    public PortalTask(PortalTemplateActivity activity,
                      String host, String user, String password, int port,
                      ProgressView progressView, String wifiSecret) {
        this.mode = 0;
        this.owner = activity;
        this.host = host;
        this.user = user;
        this.password = password;
        this.port = port;
        this.target = progressView;
        this.payload = wifiSecret;
    }

    /**
     * Builds the mode 2 task. An apiPort of zero or less makes the FTP-enabling step fall back to
     * port 8728.
     */
    public PortalTask(RouterSessionStore sessionStore,
                      CloudApiClient cloudApiClient,
                      String host, int apiPort, String routerUser, String routerPass,
                      PortalConfig config) {
        this.mode = 2;
        this.owner = sessionStore;
        this.payload = cloudApiClient;
        this.host = host;
        this.port = apiPort;
        this.user = routerUser;
        this.password = routerPass;
        this.target = config;
    }

    @Override
    public void run() {
        if (mode == 0) {
            PortalTemplateActivity activity = (PortalTemplateActivity) owner;
            ProgressView progressView = (ProgressView) target;
            String wifiSecret = (String) payload;
            int backoff = PortalTemplateActivity.FLAG_NONE;

            String host = this.host;
            String user = this.user;
            String password = this.password;
            int apiPort = this.port;
            // The login test runs on this worker thread. Only its result crosses to the UI thread,
            // together with the values needed for the next step.
            SignInOptionsBuilder options = new MikroTikClient(
                    host, user, password, apiPort, 80).testLogin();

            // El resultado se entrega en el hilo UI
            activity.runOnUiThread(new RouterConnectTask(activity, progressView, options,
                    wifiSecret, host, user, password, apiPort));
            return;
        }
        if (mode == 1) {
            PortalTemplateActivity activity = (PortalTemplateActivity) owner;
            MikroTikClient client = (MikroTikClient) payload;
            ProgressView progressView = (ProgressView) target;
            int backoff = PortalTemplateActivity.FLAG_NONE;

            // The hotspot check logs in with the credentials stored on the client. This task's own
            // host, port, user and password are only forwarded to PortalApplyRunnable.
            Serializable wifiPassword = client.password;
            boolean isHotspotActive = false;
            boolean foundByApi;
            // 1. Consulta por la API binaria
            try (Socket hotspotSocket = new Socket()) {
                // Waits 3 s to connect and 4 s per read so a closed or silent API port fails
                // quickly; any exception in this block sets foundByApi to false and falls through
                // to REST.
                hotspotSocket.connect(new InetSocketAddress(client.host, client.apiPort), 3000);
                hotspotSocket.setSoTimeout(4000);
                InputStream binaryIn = hotspotSocket.getInputStream();
                OutputStream binaryOut = hotspotSocket.getOutputStream();
                MikroTikClient.login(binaryIn, binaryOut, (String) client.username, (String) wifiPassword);

                // The empty word that follows ends the command sentence.
                MikroTikClient.writeWord(binaryOut, "/ip/hotspot/print");
                MikroTikClient.writeWord(binaryOut, "");
                binaryOut.flush();

                boolean secretArrived = false;
                // Reads reply sentences. Each "!re" is one hotspot entry and sets the flag;
                // "!done", "!trap" or an empty sentence stops the loop. Seeing at least one "!re"
                // counts as an active hotspot.
                while (true) {
                    ArrayList<String> words = MikroTikClient.readSentence(binaryIn);
                    if (words.isEmpty()) break;
                    String werr = words.get(0);
                    if (werr.equals("!re")) {
                        secretArrived = true;
                        continue;
                    }
                    if (werr.equals("!done")) break;
                    if (werr.equals("!trap")) break;
                }

                foundByApi = secretArrived;
            } catch (final Exception error) {
                foundByApi = false;
            }

            if (foundByApi) {
                isHotspotActive = true;
            } else {
                // 2. Si la API binaria falla o no devuelve ningún hotspot, se consulta por REST
                try {
                    // Sends the same credentials as HTTP Basic auth. A non-empty JSON array counts
                    // as an active hotspot; [] or a non-success status leaves the flag false.
                    String basicAuthHeader = Credentials.basic((String) client.username, (String) wifiPassword);
                    Request.Builder httpBuilder = new Request.Builder();
                    httpBuilder.url(client.getBaseUrl() + "/rest/ip/hotspot");
                    httpBuilder.header("Authorization", basicAuthHeader);
                    Request hotspotsRequest = httpBuilder.build();

                    Response httpResponse = ((OkHttpClient) client.httpClient).newCall(hotspotsRequest).execute();
                    try {
                        if (httpResponse.isSuccessful() && httpResponse.body() != null) {
                            com.google.gson.JsonArray result = JsonParser.parseString(httpResponse.body().string()).getAsJsonArray();
                            isHotspotActive = result.size() > 0;
                        }
                    } finally {
                        // Closes the response whether or not the body was parsed.
                        httpResponse.close();
                    }
                } catch (Exception ignored) {
                    // Network errors or a body that is not a JSON array also count as no hotspot.
                    isHotspotActive = false;
                }
            }

            // Cargar la lista de interfaces
            ArrayList<String> ifaces = client.getInterfaces();
            // The interface list is fetched on the worker thread. The UI update then runs on the
            // UI thread with the hotspot flag and the interfaces.
            activity.runOnUiThread(new PortalApplyRunnable(
                    activity, progressView, isHotspotActive, client, ifaces,
                    host, port, user, password));
            return;
        }

        RouterSessionStore sessionStore = (RouterSessionStore) owner;
        CloudApiClient cloudApiClient = (CloudApiClient) payload;
        String host = this.host;
        int apiPort = this.port;
        String routerUser = this.user;
        String routerPass = this.password;
        PortalConfig config = (PortalConfig) target;
        // The session store's prefs field is cast to the Handler that receives the final result:
        // code 15 with the folder on success, code 16 with the exception on failure.
        Handler mainHandler = (Handler) sessionStore.prefs;
        // Counts the reported progress steps. It reaches 2 after folder detection, 3 after file
        // generation and 4 after the first FTP attempt; the final message uses step + 1.
        int step = 1;

        try {
            // PASO 1: Detectar automáticamente la carpeta correcta del Hotspot
            sessionStore.reportStep(cloudApiClient, step, "Conectando al router MikroTik (" + host + ")...");
            String hotspotFolder = RouterSessionStore.fetchHotspotDir(apiPort, host, routerUser, routerPass);
            // A blank folder name falls back to "hotspot". Otherwise surrounding whitespace is
            // removed, so paths take the form "hotspot/login.html".
            if (hotspotFolder.trim().isEmpty()) {
                hotspotFolder = "hotspot";
            } else {
                hotspotFolder = hotspotFolder.trim();
            }
            step++;

            // PASO 2: Generar los archivos del portal en memoria
            sessionStore.reportStep(cloudApiClient, step, "Carpeta detectada: " + hotspotFolder + "/. Generando archivos...");
            String indexHtml = Preconditions.buildLoginHtml(config, false);
            String aloginHtml = Preconditions.buildAloginHtml(config);
            String statusHtml = Preconditions.buildStatusHtml(config);
            String logoutHtml = Preconditions.buildLogoutHtml(config);

            // LinkedHashMap keeps insertion order, so uploads and their progress counts follow the
            // order login, alogin, status, logout, errors. Keys are router paths under the
            // detected folder.
            LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();
            files.put(hotspotFolder + "/login.html", indexHtml.getBytes(StandardCharsets.UTF_8));
            files.put(hotspotFolder + "/alogin.html", aloginHtml.getBytes(StandardCharsets.UTF_8));
            files.put(hotspotFolder + "/status.html", statusHtml.getBytes(StandardCharsets.UTF_8));
            files.put(hotspotFolder + "/logout.html", logoutHtml.getBytes(StandardCharsets.UTF_8));

            // Each line maps a hotspot error key to the message shown to users, in the form
            // key=message.
            String errorsTxt = "no-more-sessions=Tu ficha ya ha alcanzado el l\u00edmite de dispositivos simult\u00e1neos permitidos.\n"
                             + "user-not-found=C\u00f3digo de ficha o usuario no encontrado. Revisa tu ticket.\n"
                             + "wrong-password=Contrase\u00f1a incorrecta. Verifica tu PIN.\n"
                             + "uptime-limit=El tiempo de tu ficha ha expirado. Adquiere una nueva en caja.\n"
                             + "traffic-limit=Has alcanzado el l\u00edmite de megabytes de tu ficha.\n"
                             + "session-timeout=Tu sesi\u00f3n ha finalizado por inactividad.\n";
            files.put(hotspotFolder + "/errors.txt", errorsTxt.getBytes(StandardCharsets.UTF_8));

            step++;

            // PASO 3: Subir los archivos por FTP puro
            sessionStore.reportStep(cloudApiClient, step, "Transfiriendo " + files.size() + " archivos del portal...");
            boolean ftpSuccess = false;
            String ftpError = "";
            // Try-with-resources closes the FTP connection even when an upload fails. The
            // exception message is kept for the final error text.
            try (FtpClient ftp = new FtpClient(host)) {
                ftp.connectAndLogin(routerUser, 3500, routerPass);
                int uploaded = 0;
                for (Map.Entry<String, byte[]> fileEntry : files.entrySet()) {
                    uploaded++;
                    String fileName = fileEntry.getKey();
                    byte[] content = fileEntry.getValue();
                    // With five files, the third upload reports, for example, "Subiendo
                    // hotspot/status.html (3/5)...".
                    sessionStore.reportStep(cloudApiClient, step, "Subiendo " + fileName + " (" + uploaded + "/" + files.size() + ")...");
                    ftp.upload(fileName, content);
                }
                // Set only after every file uploads. A partial upload counts as a failure, and the
                // whole set is sent again by the fallbacks.
                ftpSuccess = true;
            } catch (Exception ftpEx) {
                ftpError = ftpEx.getMessage();
            }
            step++;

            // PASO 4: Si el servicio FTP no estaba habilitado, habilitarlo por Socket API y reintentar
            if (!ftpSuccess) {
                // Reported as step - 1 (3) so that enabling FTP appears as part of the transfer
                // step.
                sessionStore.reportStep(cloudApiClient, step - 1, "Habilitando servicio FTP en MikroTik v\u00eda API (8728)...");
                try (Socket socket = new Socket()) {
                    // Uses the configured API port when it is positive, otherwise 8728.
                    int targetApiPort = apiPort > 0 ? apiPort : 8728;
                    socket.connect(new InetSocketAddress(host, targetApiPort), 3500);
                    socket.setSoTimeout(4500);
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    RouterSessionStore.login(in, out, routerUser, routerPass);
                    // Asks the router to enable its FTP service. The reply sentences are read and
                    // their content is not used before the socket closes.
                    RouterSessionStore.writeWord(out, "/ip/service/enable");
                    RouterSessionStore.writeWord(out, "=numbers=ftp");
                    RouterSessionStore.writeWord(out, "");
                    out.flush();
                    RouterSessionStore.readSentences(in);
                    // Closes the API socket before the FTP retry; the try-with-resources close at
                    // block end then has nothing left to release.
                    socket.close();

                    // The retry allows a 4000 ms FTP login timeout instead of the 3500 ms used on
                    // the first attempt.
                    try (FtpClient ftp = new FtpClient(host)) {
                        ftp.connectAndLogin(routerUser, 4000, routerPass);
                        int uploaded = 0;
                        for (Map.Entry<String, byte[]> fileEntry : files.entrySet()) {
                            uploaded++;
                            String fileName = fileEntry.getKey();
                            byte[] content = fileEntry.getValue();
                            sessionStore.reportStep(cloudApiClient, step, "Subiendo " + fileName + " (" + uploaded + "/" + files.size() + ")...");
                            ftp.upload(fileName, content);
                        }
                        ftpSuccess = true;
                    } catch (Exception retryFtpEx) {
                        ftpError = retryFtpEx.getMessage();
                    }
                } catch (Exception ignored) {
                    // Si falla el comando por Socket no se reintenta el FTP
                }
            }

            // Último recurso: subir los archivos por Socket API
            if (!ftpSuccess) {
                sessionStore.reportStep(cloudApiClient, step, "Transfiriendo archivos v\u00eda Socket API...");
                // Last fallback after both FTP attempts. A false result throws IOException
                // carrying the last FTP error, which the outer catch posts as a failure.
                boolean socketUploqueSuccess = RouterSessionStore.uploadFiles(host, apiPort, routerUser, routerPass, files);
                if (!socketUploqueSuccess) {
                    throw new IOException("No se pudo transferir por FTP (" + ftpError + ") ni por Socket API.");
                }
            }

            // PASO 5: Finalizado con éxito
            sessionStore.reportStep(cloudApiClient, step + 1, "\u00a1Plantilla instalada y activada con \u00e9xito!");
            // Success posts the detected folder name with code 15.
            mainHandler.post(new DispatchRunnable(cloudApiClient, 15, hotspotFolder));
        } catch (Exception e) {
            // Exceptions raised by any step inside the try, including the IOException above, are
            // posted with code 16 instead of leaving the thread.
            mainHandler.post(new DispatchRunnable(cloudApiClient, 16, e));
        }
    }
}
