/*
 * Finds routers on the local network by sending probe datagrams to UDP port 5678 and decoding the
 * replies into RouterHolder records. broadcastPacket picks the destinations, parsePacket and
 * findTlvValue pull attributes out of a reply, and isValidRouter screens a record.
 * addOrUpdateRouter merges a record into the shared routers list, matching on MAC and IP. Changes
 * are reported by posting RouterViewUpdater or MndpWorker runnables to the main thread, but only
 * while listener is set. stop, expireRouters and addOrUpdateRouter synchronize on the instance, so
 * a merge cannot interleave with an expiry sweep.
 */
package app.dorbevo.handlers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Descubrimiento MNDP (MikroTik Neighbor Discovery Protocol) de MikroTik mediante UDP en el puerto 5678.
 * Decodifica las tramas MNDP (MAC, identidad, versión y placa) y retira los routers sin actividad durante más de 120 segundos.
 */
public final class MndpDiscovery {
    private static final String TAG = "AuraMndpEngine";
    private static final int MNDP_PORT = 5678;
    /**
     * expireRouters drops a router once now minus lastSeen is strictly greater than this, so a
     * router seen exactly 120000 ms ago stays.
     */
    private static final long EXPIRATION_TIMEOUT = 120000; // 120 segundos sin actividad

    public final Context appContext;
    /**
     * Only tested for null in this class. While it is null, expiry and merges still change routers
     * but post nothing to the main thread.
     */
    public RouterSessionStore listener; // Nulo si no hay oyente de la interfaz
    /**
     * Bound to the main Looper, so every posted RouterViewUpdater and MndpWorker runs on the UI
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list lets the UI thread iterate while a network thread adds or removes
     * entries, without ConcurrentModificationException. Writes here also happen under the instance
     * lock.
     */
    public final CopyOnWriteArrayList<RouterHolder> routers = new CopyOnWriteArrayList<>();

    // Internal tracking variables
    public volatile boolean running = false;
    /**
     * Closed and cleared by stop. broadcastPacket sends nothing while it is null or closed.
     */
    public MulticastSocket multicastSocket;
    public Thread listenThread;
    public Thread receiveThread;
    public WifiManager.MulticastLock multicastLock;

    public MndpDiscovery(Context context) {
        // Keeping the application context means the engine does not retain the caller's Activity
        // or Service.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Detener el motor.
     */
    public final synchronized void stop() {
        // The volatile flag is cleared before anything is torn down, so a thread reading it sees
        // the stop at once.
        running = false;
        if (receiveThread != null) {
            receiveThread.interrupt();
            receiveThread = null;
        }
        if (multicastSocket != null) {
            // Closing the socket is what unblocks a thread waiting in receive, which then gets a
            // SocketException. Interrupting a thread does not wake a blocked
            // DatagramSocket.receive.
            try { multicastSocket.close(); } catch (Exception ignored) {}
            multicastSocket = null;
        }
        if (listenThread != null) {
            listenThread.interrupt();
            listenThread = null;
        }
        
        try {
            // release() throws when the lock is not held, hence the isHeld check, with the catch
            // as a second guard.
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
        } catch (Exception ignored) {}
        
        Log.i(TAG, "MNDP Discovery Engine stopped");
    }

    /**
     * Lanzar un sondeo inmediato en un hilo aparte.
     */
    public final void rescan() {
        // Each call starts a new, separate thread running MndpWorker in mode 0, so calls are not
        // serialized against each other.
        new Thread(new MndpWorker(this, 0), "AuraProbeImmediate").start();
    }

    /**
     * Enviar el paquete de sondeo (Probe) por broadcast a todas las subredes posibles.
     */
    public final void broadcastPacket(byte[] data) {
        // Probes are dropped silently when the socket is missing or closed, for example after
        // stop.
        if (multicastSocket == null || multicastSocket.isClosed()) {
            return;
        }

        ArrayList<InetAddress> targets = new ArrayList<>();
        // The setting dorbevo.mndp.target sends the probe to that one address (e.g. this machine's
        // loopback) instead of the broadcast targets.
        String fixedTarget = System.getProperty("dorbevo.mndp.target");
        // When the property is set, exactly one send is attempted and its failure is ignored. None
        // of the broadcast targets below are used.
        if (fixedTarget != null) {
            try {
                multicastSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(fixedTarget), MNDP_PORT));
            } catch (Exception ignored) {}
            return;
        }
        
        // 1. Broadcast global estándar
        try {
            // Each group of targets has its own try, so a failure in one group still leaves the
            // others to be sent.
            targets.add(InetAddress.getByName("255.255.255.255"));
        } catch (Exception ignored) {}

        // 2. Broadcast dinámico de la interfaz WiFi actual (calculado en base IP y Máscara)
        try {
            WifiManager wifiMgr = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr != null) {
                DhcpInfo dhcp = wifiMgr.getDhcpInfo();
                // A netmask of 0 would make the result all ones, the same as the global broadcast,
                // so the broadcast is only computed when DHCP reports a mask.
                if (dhcp != null && dhcp.netmask != 0) {
                    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
                    byte[] quads = new byte[4];
                    for (int k = 0; k < 4; k++) {
                        // k = 0 takes the lowest byte, which is the first octet in this layout, so
                        // quads comes out in the network order getByAddress expects.
                        quads[k] = (byte) ((broadcast >> (k * 8)) & 0xFF);
                    }
                    InetAddress dynamicBroadcast = InetAddress.getByAddress(quads);
                    // InetAddress equality compares addresses, so this only skips a value already
                    // in the list, which at this point can only be the global broadcast.
                    if (!targets.contains(dynamicBroadcast)) {
                        targets.add(dynamicBroadcast);
                    }
                }
            }
        } catch (Exception ignored) {}

        // 3. Subredes por defecto
        try {
            // These are added without a duplicate check, so a WiFi broadcast equal to one of them
            // is sent to twice. getByName on a literal address does no DNS lookup.
            targets.add(InetAddress.getByName("192.168.88.255"));
            targets.add(InetAddress.getByName("192.168.1.255"));
            
            // Grupo multicast
            targets.add(InetAddress.getByName("229.1.1.1"));
        } catch (Exception ignored) {}

        // A send failure for one target is ignored, and the loop goes on to the next.
        for (InetAddress target : targets) {
            try {
                DatagramPacket pack = new DatagramPacket(data, data.length, target, MNDP_PORT);
                multicastSocket.send(pack);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Decodificación TLV ("Discovery Packet Type-Length-Value")
     */
    public static RouterHolder parsePacket(byte[] data, int len, String ip) {
        // Four bytes is the smallest frame that can hold one attribute header as findTlvValue
        // reads it.
        if (data == null || len < 4) return null;
        try {
            // Each attribute is found by its own scan from the start of the buffer, so the order
            // of attributes in the frame does not matter.
            byte[] macBytes = findTlvValue(data, len, 1); // MAC attribute (Type 1)
            byte[] identityBytes = findTlvValue(data, len, 5); // Identity attribute (Type 5)
            byte[] versionBytes = findTlvValue(data, len, 7); // Version attribute (Type 7)
            byte[] boardBytes = findTlvValue(data, len, 12); // Board attribute (Type 12)

            RouterHolder router = new RouterHolder();
            router.ip = ip;
            router.source = "MNDP Broadcast";
            // lastSeen is stamped when the reply is decoded, and expireRouters measures idle time
            // from this value.
            router.lastSeen = System.currentTimeMillis();

            // The MAC is set only from exactly six bytes. Any other length leaves router.mac
            // unassigned here.
            if (macBytes != null && macBytes.length == 6) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    if (i > 0) sb.append(":");
                    // Example: bytes 4C 5E 0C 12 AB 01 give "4C:5E:0C:12:AB:01", 17 characters,
                    // the length isValidRouter demands. %02X prints a byte as its unsigned value,
                    // and Locale.US keeps the hex digits ASCII.
                    sb.append(String.format(Locale.US, "%02X", macBytes[i]));
                }
                router.mac = sb.toString();
            }

            // A missing or empty identity falls back to "MikroTik", while a missing version or
            // board leaves that field unassigned.
            router.identity = (identityBytes != null && identityBytes.length > 0) ? new String(identityBytes, StandardCharsets.UTF_8).trim() : "MikroTik";
            if (versionBytes != null && versionBytes.length > 0) {
                router.version = new String(versionBytes, StandardCharsets.UTF_8).trim();
            }
            if (boardBytes != null && boardBytes.length > 0) {
                router.board = new String(boardBytes, StandardCharsets.UTF_8).trim();
            }

            return router;
        } catch (Exception e) {
            // Any failure while decoding is logged and turned into null, the same answer as for a
            // frame under four bytes.
            Log.e(TAG, "Failed decoding packet", e);
            return null;
        }
    }

    /**
     * Scans byte by byte for the header 00, type, 00, size and returns a copy of the size bytes
     * after it. Example: for 00 05 00 03 'a' 'b' 'c' and type 5, i = 0 gives size 3, and 0+4+3 = 7
     * fits in 7 bytes, so "abc" comes back. The third byte must be 0, so only values of 1 to 255
     * bytes are found. A zero size, or a value running past the end, is skipped and the scan goes
     * on. Returns null when nothing matches.
     */
    public static byte[] findTlvValue(byte[] data, int length, int attrType) {
        // Taking the smaller of the array length and len keeps the scan inside the array when len
        // overstates it.
        int safeLen = Math.min(data.length, length);
        for (int i = 0; i <= safeLen - 4; i++) {
            if (data[i] == 0x00 && (data[i + 1] & 0xFF) == attrType && data[i + 2] == 0x00) {
                int size = data[i + 3] & 0xFF;
                if (size > 0 && (i + 4 + size <= safeLen)) {
                    byte[] value = new byte[size];
                    System.arraycopy(data, i + 4, value, 0, size);
                    return value;
                }
            }
        }
        return null;
    }

    // ─── Validaciones, Actualizaciones de Estado y Notificaciones UI ──────────────

    public static boolean isValidRouter(RouterHolder router) {
        if (router.ip == null || router.ip.isEmpty() ||
            router.mac == null || router.mac.length() != 17 ||
            router.board == null || router.board.trim().isEmpty()) return false;
        // Validar IP
        if (router.ip == null || router.ip.isEmpty()) return false;
        String[] octets = router.ip.split("\\.");
        if (octets.length != 4) return false;
        try {
            for (String octet : octets) {
                // parseInt throws on an empty part, such as in "10..0.1", and the catch turns that
                // into false. A negative part fails the range check.
                int val = Integer.parseInt(octet);
                if (val < 0 || val > 255) return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Vincular explícitamente el MulticastSocket a la red Wi-Fi/Ethernet activa (LAN)
     * Evita que el socket UDP se enrute a través de redes celulares en Android.
     */
    public final void bindToActiveNetwork(MulticastSocket socket) {
        // Prefers the active network when it has a WiFi or Ethernet transport, else the first such
        // network in getAllNetworks order. If none exists, the socket stays unbound and uses
        // default routing. A bindSocket error is only logged.
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;

            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork != null) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
                if (caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                     caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    activeNetwork.bindSocket(socket);
                    Log.d(TAG, "MulticastSocket bound to active network: " + activeNetwork);
                    return;
                }
            }

            // Fallback: si no hay red activa reporteada o no es local, usar la primera red Wi-Fi/Ethernet
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                     caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                    network.bindSocket(socket);
                    Log.d(TAG, "MulticastSocket bound to active network: " + network);
                    return;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Network bindSocket failed: " + e.getMessage());
        }
    }

    /**
     * Collects the idle routers first and removes them in one removeAll. It then posts one
     * RouterViewUpdater with mode 2 per removed router, followed by a single MndpWorker with mode
     * 3. Example: with now at 500000, a router last seen at 379000 has been idle 121000 ms and is
     * removed, while one seen at 380000 stays.
     */
    public final synchronized void expireRouters() {
        long now = System.currentTimeMillis();
        ArrayList<RouterHolder> exp = new ArrayList<>();
        for (RouterHolder router : routers) {
            if (now - router.lastSeen > EXPIRATION_TIMEOUT) {
                exp.add(router);
            }
        }
        if (!exp.isEmpty()) {
            // On a copy-on-write list, one removeAll copies the backing array once rather than
            // once per router.
            routers.removeAll(exp);
            for (RouterHolder router : exp) {
                Log.i(TAG, "Router expired (>" + (EXPIRATION_TIMEOUT / 1000) + "s idle): " + router.ip + " (" + router.mac + ")");
                if (listener != null) {
                    mainHandler.post(new RouterViewUpdater(this, router, 2));
                }
            }
            if (listener != null) {
                mainHandler.post(new MndpWorker(this, 3));
            }
        }
    }

    /**
     * An entry counts as the same router only when both MAC and IP match, ignoring case, so the
     * same MAC at a new IP is added as a second entry. Existing entries need a non-null mac and
     * ip. When a match is found, incoming's identity, board and version must be non-null, since
     * isEmpty is called on each.
     */
    public final synchronized void addOrUpdateRouter(RouterHolder incoming) {
        // Encontrar existentes
        for (RouterHolder current : routers) {
            if (current.mac.equalsIgnoreCase(incoming.mac) && current.ip.equalsIgnoreCase(incoming.ip)) {
                current.lastSeen = System.currentTimeMillis();
                // Actualizar información si fue proporcionada
                if (!incoming.identity.isEmpty()) current.identity = incoming.identity;
                // Empty strings never overwrite known values, so a reply lacking an attribute
                // keeps what an earlier reply supplied.
                if (!incoming.board.isEmpty()) current.board = incoming.board;
                if (!incoming.version.isEmpty()) current.version = incoming.version;

                if (listener != null) {
                    // Mode 0 is posted for an existing entry here, 1 for a new one below, and 2 by
                    // expireRouters.
                    mainHandler.post(new RouterViewUpdater(this, current, 0));
                }
                return;
            }
        }

        // Nuevo dispositivo
        routers.add(incoming);
        // New entries are appended, so the list keeps the order in which routers were first seen.
        Log.i(TAG, "✓ MNDP Router Discovered: " + incoming.identity + " (" + incoming.board + ") IP: " + incoming.ip + " MAC: " + incoming.mac);

        if (listener != null) {
            mainHandler.post(new RouterViewUpdater(this, incoming, 1));
        }
    }

}
