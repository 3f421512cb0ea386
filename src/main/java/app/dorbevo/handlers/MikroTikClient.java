/*
 * Talks to one MikroTik router over the RouterOS API. Static helpers send a command as words and
 * turn the reply sentences into key/value maps. The instance methods build on them to read
 * identity and status, list sessions, profiles and interfaces, and add or remove walled-garden
 * entries, scripts, profiles and the app's tagged config. Each instance method opens its own
 * logged-in socket through open(), runs its commands in order on it and closes it, so calls share
 * no connection. Most methods turn errors into false, null or empty results; only getSystemStatus
 * throws.
 */
package app.dorbevo.handlers;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Client for one MikroTik router. Commands go over the RouterOS API (TCP apiPort, plain
 * /login); each instance method opens its own connection, logs in, runs its commands and closes
 * it. REST callers build their requests on getBaseUrl() and httpClient (HTTP Basic auth on the
 * www port).
 */
public final class MikroTikClient {
    /**
     * Connection settings are fixed at construction, and every call reuses them.
     */
    public final String host;
    public final String username;
    public final String password;
    public final int apiPort;
    public final int httpPort;
    /**
     * Built once per client, so REST calls through it share one connection pool.
     */
    public final OkHttpClient httpClient;

    public MikroTikClient(String host, String username, String password, int apiPort, int httpPort) {
        this.host = host;
        this.username = username;
        this.password = password;
        // Ports of 0 or less fall back to the RouterOS defaults.
        this.apiPort = apiPort > 0 ? apiPort : 8728;
        this.httpPort = httpPort > 0 ? httpPort : 80;
        // REST timeouts are separate from the API socket: 5 s to connect, 8 s per read or write.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(5L, TimeUnit.SECONDS)
                .readTimeout(8L, TimeUnit.SECONDS)
                .writeTimeout(8L, TimeUnit.SECONDS)
                .build();
    }

    /**
     * login, writeWord and readSentence forward to RouterSessionStore, which does the wire
     * encoding.
     */
    public static void login(InputStream in, OutputStream out, String username, String password) throws IOException {
        RouterSessionStore.login(in, out, username, password);
    }

    public static void writeWord(OutputStream out, String word) throws IOException {
        RouterSessionStore.writeWord(out, word);
    }

    public static ArrayList<String> readSentence(InputStream in) throws IOException {
        return RouterSessionStore.readSentences(in);
    }

    /**
     * Sends one command with its argument words and reads replies up to !done. Each !re sentence
     * becomes a map of its =key=value words (keys include ".id"). A !trap or !fatal reply is read
     * to the end and then thrown as an IOException with the router's message.
     */
    public static ArrayList sendCommand(InputStream in, OutputStream out, String command, String... args) throws IOException {
        // A sentence is the command word followed by the argument words, in order.
        writeWord(out, command);
        for (String arg : args) {
            writeWord(out, arg);
        }
        // A zero-length word ends a sentence in the RouterOS API; without it the router keeps
        // waiting for more words.
        writeWord(out, "");
        // command() wraps the socket in a BufferedOutputStream, so without this flush the words
        // would stay unsent and the read below would time out.
        out.flush();
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        String error = null;
        while (true) {
            ArrayList<String> sentence = readSentence(in);
            // Empty sentences carry no type and are skipped.
            if (sentence.isEmpty()) continue;
            String type = sentence.get(0);
            HashMap<String, String> row = new HashMap<>();
            // Starts at 1 to skip the type word; words with no leading '=', such as .tag, are
            // dropped.
            for (int i = 1; i < sentence.size(); i++) {
                String word = sentence.get(i);
                // "=key=value": the key ends at the second '='; the value may contain '='.
                int sep = word.indexOf('=', 1);
                // Example: "=name=x" gives sep 5, key name and value x.
                if (word.startsWith("=") && sep > 0) {
                    row.put(word.substring(1, sep), word.substring(sep + 1));
                }
            }
            if ("!re".equals(type)) {
                rows.add(row);
            } else if ("!trap".equals(type)) {
                // A !trap does not stop the loop. Reading goes on to !done so no reply words are
                // left for the next command; if there are several traps, the last message wins.
                error = row.getOrDefault("message", "!trap");
            } else if ("!fatal".equals(type)) {
                // !fatal throws at once with its reason word; the router ends the connection after
                // it.
                throw new IOException(sentence.size() > 1 ? sentence.get(1) : "!fatal");
            } else if ("!done".equals(type)) {
                // Reply types other than these four are ignored, and reading goes on.
                break;
            }
        }
        if (error != null) {
            throw new IOException(error);
        }
        return rows;
    }

    public final String getBaseUrl() {
        return "http://" + this.host + (this.httpPort == 80 ? "" : ":" + this.httpPort);
    }

    /** Opens an API connection to the router and logs in; the caller closes the socket. */
    public static Socket open(String host, int apiPort, String username, String password) throws IOException {
        Socket socket = new Socket();
        try {
            // The connect waits up to 3.5 s, and every later read up to 4.5 s, so a silent router
            // fails instead of blocking forever.
            socket.connect(new InetSocketAddress(host, apiPort), 3500);
            socket.setSoTimeout(4500);
            login(socket.getInputStream(), socket.getOutputStream(), username, password);
        } catch (IOException e) {
            // The socket is closed on failure, and the caller gets the original exception.
            socket.close();
            throw e;
        }
        return socket;
    }

    /**
     * Instance shortcut that uses this client's credentials and adjusted port.
     */
    private Socket open() throws IOException {
        return open(this.host, this.apiPort, this.username, this.password);
    }

    /** Runs one command on an open, logged-in connection (see sendCommand). */
    public static ArrayList<Map<String, String>> command(Socket socket, String command, String... args) throws IOException {
        // A new buffered wrapper on each call is harmless because sendCommand flushes before it
        // reads.
        return sendCommand(socket.getInputStream(), new BufferedOutputStream(socket.getOutputStream()), command, args);
    }

    private static Map<String, String> first(ArrayList<Map<String, String>> rows) {
        // An empty reply gives a fresh empty map, so getOrDefault falls back to its defaults.
        return rows.isEmpty() ? new HashMap<>() : rows.get(0);
    }

    /**
     * The text is trimmed, then parsed. Null, empty or non-integer text gives 0: " 42 " gives 42
     * and "1.5" gives 0.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Logs in and reads identity, board and serial. On success forceCodeExchange is set,
     * hostedDomain holds the identity, accountName the board name and account the serial number.
     * Rejected credentials set forceRefreshToken; any error leaves its text in serverClientId.
     */
    public final SignInOptionsBuilder testLogin() {
        // Fields of SignInOptionsBuilder serve as the result holder, as the Javadoc lists.
        SignInOptionsBuilder result = new SignInOptionsBuilder(0);
        // The socket is opened here rather than through open(), so a login failure can be told
        // apart from a connect failure.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(this.host, this.apiPort), 3500);
            socket.setSoTimeout(4500);
            try {
                login(socket.getInputStream(), socket.getOutputStream(), this.username, this.password);
            } catch (IOException e) {
                // A !trap reply is a plain IOException; timeouts and a closed stream are subclasses.
                result.forceRefreshToken = e.getClass() == IOException.class;
                // Rethrown to the outer catch, which records the message.
                throw e;
            }
            result.hostedDomain = first(command(socket, "/system/identity/print")).getOrDefault("name", "");
            result.accountName = first(command(socket, "/system/resource/print")).getOrDefault("board-name", "");
            result.account = first(command(socket, "/system/routerboard/print")).getOrDefault("serial-number", "");
            // Set only after all three reads succeed. If any read fails, including a missing
            // routerboard menu, the flag stays false.
            result.forceCodeExchange = true;
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null".
            result.serverClientId = String.valueOf(e.getMessage());
        }
        return result;
    }

    public final boolean isReachable() {
        // Only checks that the API port accepts TCP within 2.5 s; no login is tried.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(this.host, this.apiPort), 2500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Identity, model, serial, RouterOS version and platform; null when the router cannot be read. */
    public final DeviceInfo getDeviceInfo() {
        // All reads share one logged-in connection.
        try (Socket socket = open()) {
            DeviceInfo info = new DeviceInfo();
            info.identity = first(command(socket, "/system/identity/print")).getOrDefault("name", "");
            Map<String, String> resource = first(command(socket, "/system/resource/print"));
            info.version = resource.getOrDefault("version", "");
            info.vendor = resource.getOrDefault("platform", "MikroTik");
            info.model = resource.getOrDefault("board-name", "");
            try {
                Map<String, String> board = first(command(socket, "/system/routerboard/print"));
                info.serialNumber = board.getOrDefault("serial-number", "");
                String model = board.getOrDefault("model", "");
                // A non-empty routerboard model replaces the board name.
                if (!model.isEmpty()) info.model = model;
            } catch (IOException e) {
                // CHR and x86 installs have no routerboard menu; serial stays "".
            }
            return info;
        } catch (Exception e) {
            // Any failure outside the routerboard read, login included, gives null.
            return null;
        }
    }

    public final DeviceInfo getRouterboard() {
        return getDeviceInfo();
    }

    /** Adds the source as a temporary script, runs it and removes it; true when the run completed. */
    public final boolean installScript(String source) {
        // The millisecond timestamp gives each run its own temporary script name.
        String name = "dorbevo-" + System.currentTimeMillis();
        try (Socket socket = open()) {
            command(socket, "/system/script/add", "=name=" + name, "=source=" + source);
            boolean ok;
            try {
                // A failed run only clears ok, so the remove below still runs and the script is
                // not left on the router.
                command(socket, "/system/script/run", "=number=" + name);
                ok = true;
            } catch (IOException e) {
                ok = false;
            }
            // If this remove fails, the outer catch returns false even after a successful run.
            command(socket, "/system/script/remove", "=numbers=" + name);
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    public final boolean runScript(String source) {
        return installScript(source);
    }

    /** Adds an allow entry for the host to the hotspot walled garden unless one exists. */
    public final boolean allowWalledGarden(String dstHost) {
        try (Socket socket = open()) {
            // The ?dst-host= query word limits print to matching entries. Adding only when there
            // is none keeps repeat calls from creating duplicates; an existing entry also returns
            // true.
            if (command(socket, "/ip/hotspot/walled-garden/print", "?dst-host=" + dstHost).isEmpty()) {
                // The DorbeVo-Cloud comment is what hasWalledGardenTicket and removeAuraConfig
                // look for.
                command(socket, "/ip/hotspot/walled-garden/add", "=dst-host=" + dstHost, "=action=allow", "=comment=DorbeVo-Cloud");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** True when a WireGuard interface set up by the cloud script (named or tagged aura/dorbevo) exists. */
    public final boolean hasAuraWireguard() {
        try (Socket socket = open()) {
            for (Map<String, String> row : command(socket, "/interface/wireguard/print")) {
                // An error and an absent interface both give false.
                if (isAppEntry(row)) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** True when the walled garden already lets the app's cloud through. */
    public final boolean hasWalledGardenTicket() {
        try (Socket socket = open()) {
            for (Map<String, String> row : command(socket, "/ip/hotspot/walled-garden/print")) {
                // Matches either the cloud host inside dst-host or a comment starting with
                // DorbeVo-Cloud, as allowWalledGarden writes it.
                if (row.getOrDefault("dst-host", "").contains("velora.example") || row.getOrDefault("comment", "").startsWith("DorbeVo-Cloud")) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private static boolean isAppEntry(Map<String, String> row) {
        // Name and comment are joined and lowercased with Locale.ROOT, so a comment "Aura-WG"
        // matches; missing fields count as empty.
        String text = (row.getOrDefault("name", "") + " " + row.getOrDefault("comment", "")).toLowerCase(Locale.ROOT);
        return text.contains("aura") || text.contains("dorbevo");
    }

    /** Hotspot user profiles as maps (name, rate-limit, ...); empty on error. */
    public final ArrayList getUserProfiles() {
        try (Socket socket = open()) {
            return command(socket, "/ip/hotspot/user/profile/print");
        } catch (Exception e) {
            return new ArrayList();
        }
    }

    public final List getHotspotProfiles() {
        return getUserProfiles();
    }

    /**
     * Adds the user profile, or sets shared-users and rate-limit on the one the router already has
     * by that name; false when it fails. An empty or "Sin límite" rate is no limit: a new profile
     * gets no rate-limit and an existing one has its rate-limit cleared.
     */
    public final boolean createUserProfile(String name, int sharedUsers, String rateLimit) {
        // null and "Sin límite" in any letter case both become "", while a value such as "2M/2M"
        // passes through.
        String rate = rateLimit == null || rateLimit.equalsIgnoreCase("Sin límite") ? "" : rateLimit;
        try (Socket socket = open()) {
            ArrayList<Map<String, String>> existing = command(socket, "/ip/hotspot/user/profile/print", "?name=" + name);
            if (!existing.isEmpty()) {
                // Only the first match is changed; an empty rate sends =rate-limit= with no value,
                // which clears it.
                command(socket, "/ip/hotspot/user/profile/set", "=.id=" + existing.get(0).get(".id"), "=shared-users=" + sharedUsers, "=rate-limit=" + rate);
                return true;
            }
            // List.of is immutable, so it is copied to allow the optional rate word.
            ArrayList<String> words = new ArrayList<>(List.of("=name=" + name, "=shared-users=" + sharedUsers));
            if (!rate.isEmpty()) words.add("=rate-limit=" + rate);
            command(socket, "/ip/hotspot/user/profile/add", words.toArray(new String[0]));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Hotspot sessions now active; empty on error. */
    public final ArrayList<ActiveSession> getActiveSessions() {
        ArrayList<ActiveSession> sessions = new ArrayList<>();
        try (Socket socket = open()) {
            // The list stays empty when connecting or the print fails.
            for (Map<String, String> row : command(socket, "/ip/hotspot/active/print")) {
                ActiveSession session = new ActiveSession();
                session.sessionId = row.getOrDefault(".id", "");
                session.name = row.getOrDefault("user", "");
                session.address = row.getOrDefault("address", "");
                session.macAddress = row.getOrDefault("mac-address", "");
                session.uptime = row.getOrDefault("uptime", "");
                // Missing or unparsable counters become 0.
                session.bytesIn = parseLong(row.getOrDefault("bytes-in", "0"));
                session.bytesOut = parseLong(row.getOrDefault("bytes-out", "0"));
                sessions.add(session);
            }
        } catch (Exception ignored) {
        }
        return sessions;
    }

    /**
     * Live status: name = uptime, level = CPU load %, retries = memory used %, limit = active
     * hotspot sessions; active marks a completed read.
     */
    public final SystemStatus getSystemStatus() throws IOException {
        try (Socket socket = open()) {
            Map<String, String> resource = first(command(socket, "/system/resource/print"));
            SystemStatus status = new SystemStatus();
            status.name = resource.getOrDefault("uptime", "");
            status.level = (int) parseLong(resource.getOrDefault("cpu-load", "0"));
            long total = parseLong(resource.getOrDefault("total-memory", "0"));
            long free = parseLong(resource.getOrDefault("free-memory", "0"));
            // Multiplying before dividing keeps integer precision: total 262144 and free 65536
            // give 196608*100/262144 = 75.
            status.retries = total > 0 ? (int) ((total - free) * 100 / total) : 0;
            // The session count comes from a second command on the same connection.
            status.limit = command(socket, "/ip/hotspot/active/print").size();
            status.lastSeen = System.currentTimeMillis();
            status.active = true;
            return status;
        }
    }

    /** The app's TTL=1 mangle rule, matched as AntiTetheringTask does; inactive when absent or unreadable. */
    public final DeviceBindingState getAntiTetheringRule() {
        DeviceBindingState state = new DeviceBindingState();
        try (Socket socket = open()) {
            for (Map<String, String> rule : command(socket, "/ip/firewall/mangle/print")) {
                String newTtl = rule.getOrDefault("new-ttl", "");
                // A rule matches by the app's comment, or by a change-ttl action to 1 written as
                // set:1 or 1; the first match wins.
                if ("AURA-ANTI-TETHERING".equals(rule.getOrDefault("comment", ""))
                        || "change-ttl".equals(rule.getOrDefault("action", "")) && ("set:1".equals(newTtl) || "1".equals(newTtl))) {
                    // A rule with disabled=true exists but counts as inactive.
                    state.active = !"true".equalsIgnoreCase(rule.getOrDefault("disabled", "false"));
                    state.target = rule.getOrDefault("dst-address", "");
                    state.filteredPackets = parseLong(rule.getOrDefault("packets", "0"));
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        return state;
    }

    /** Interface names; empty on error. */
    public final ArrayList<String> getInterfaces() {
        ArrayList<String> names = new ArrayList<>();
        try (Socket socket = open()) {
            for (Map<String, String> row : command(socket, "/interface/print")) {
                String name = row.getOrDefault("name", "");
                // Rows without a name are skipped.
                if (!name.isEmpty()) names.add(name);
            }
        } catch (Exception ignored) {
        }
        return names;
    }

    /**
     * Removes what the app put on the router: WireGuard interfaces, firewall rules, routes and
     * walled-garden entries named or tagged aura/dorbevo, and the service users whose comment is
     * tagged so. True when every command ran.
     */
    public final boolean removeAuraConfig() {
        // Menus are handled in this order, with /user last.
        String[] menus = {"/interface/wireguard", "/ip/firewall/filter", "/ip/firewall/nat", "/ip/firewall/mangle", "/ip/route", "/ip/hotspot/walled-garden", "/user"};
        try (Socket socket = open()) {
            for (String menu : menus) {
                for (Map<String, String> row : command(socket, menu + "/print")) {
                    // Users are matched by comment only, so an owner's own login is never removed.
                    boolean tagged = menu.equals("/user") ? row.getOrDefault("comment", "").toLowerCase(Locale.ROOT).matches(".*(aura|dorbevo).*") : isAppEntry(row);
                    // Rows without .id cannot be addressed and are skipped.
                    if (tagged && row.containsKey(".id")) {
                        command(socket, menu + "/remove", "=.id=" + row.get(".id"));
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure stops the remaining menus and returns false; removals already made stay
            // in place.
            return false;
        }
    }
}
