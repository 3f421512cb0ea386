/*
 * Runs on a worker thread and switches a TTL-rewriting firewall rule on a router on or off through
 * its API socket. It then hands the outcome to the UI thread. It logs in and lists the mangle
 * rules to find an existing one. It then either disables that rule, or, when skipDisable is true,
 * points that rule or a newly added one at the hotspot network taken from the router's address
 * list. Success and any caught exception both end by posting a StoreStateTask with the applied
 * flag, the rule state and skipDisable.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;
import android.os.Handler;

import app.dorbevo.provisioner.MainActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;

public final class AntiTetheringTask implements Runnable {
    public final MainActivity activity;
    public final String host;
    public final String user;
    public final String password;
    public final int port;
    /**
     * Only passed to MikroTikClient; the socket opened in run uses its own fixed connect and read
     * timeouts.
     */
    public final int timeout;
    /**
     * When true, run takes the branch that adds or re-enables the rule; when false it only
     * disables a matched rule.
     */
    public final boolean skipDisable;
    public final ProgressDialog progressDialog;

    public AntiTetheringTask(MainActivity mainActivity, String host, String user, String password, int port, int timeout, boolean skipDisable, ProgressDialog progressDialog) {
        this.activity = mainActivity;
        this.host = host;
        this.user = user;
        this.password = password;
        this.port = port;
        this.timeout = timeout;
        this.skipDisable = skipDisable;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        boolean applied;
        boolean skipDisable = this.skipDisable;
        int screen = MainActivity.DEFAULT_SCREEN;
        MainActivity mainActivity = this.activity;
        mainActivity.getClass();
        int port = this.port;
        int timeout = this.timeout;
        String host = this.host;
        String user = this.user;
        String password = this.password;
        MikroTikClient mikroTikClient = new MikroTikClient(host, user, password, port, timeout);
        // The socket is created here, so run owns it and closes it itself on success and in the
        // catch.
        Socket socket = new Socket();
        try {
            int apiPort = mikroTikClient.apiPort;
            // Connects to the client's apiPort with a 3.5 s connect timeout and then a 4.5 s read
            // timeout; a router that does not answer in time throws and ends in the catch with
            // applied false.
            socket.connect(new InetSocketAddress(host, apiPort), 3500);
            socket.setSoTimeout(4500);
            InputStream inputStream = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();
            // Login goes first on this stream pair, and every later command reuses the same
            // authenticated connection, one after another.
            MikroTikClient.login(inputStream, outputStream, (String)mikroTikClient.username, (String)mikroTikClient.password);
            ArrayList<Map<String, String>> data = MikroTikClient.sendCommand(inputStream, outputStream, "/ip/firewall/mangle/print");
            // Existing rule: tagged by comment, or any change-ttl rule that sets the TTL to 1
            Map<String, String> map = null;
            // Only the first matching rule in print order is used; any further matches are left
            // untouched.
            for (Map<String, String> rule : data) {
                String comment = rule.getOrDefault("comment", "");
                String ruleAction = rule.getOrDefault("action", "");
                String newTtl = rule.getOrDefault("new-ttl", "");
                if ("AURA-ANTI-TETHERING".equals(comment)
                        || "change-ttl".equals(ruleAction) && ("set:1".equals(newTtl) || "1".equals(newTtl))) {
                    map = rule;
                    break;
                }
            }
            // If no rule matched, or the match has no .id, nothing is sent but the result still
            // counts as applied.
            if (!skipDisable) {
                if (map != null && map.containsKey(".id")) {
                    String ruleId = map.get(".id");
                    String[] arrstring = new String[]{"=.id=" + ruleId, "=disabled=yes"};
                    MikroTikClient.sendCommand(inputStream, outputStream, "/ip/firewall/mangle/set", arrstring);
                }
                socket.close();
                applied = true;
            } else {
                String network = "";
                // Picks the first address whose comment mentions hotspot in any case, or whose
                // network starts with 12.12. The address must also carry a prefix length.
                ArrayList<Map<String, String>> arrayList = MikroTikClient.sendCommand(inputStream, outputStream, "/ip/address/print");
                for (Map<String, String> address : arrayList) {
                    String lowerComment = address.getOrDefault("comment", "").toLowerCase();
                    String addressNetwork = address.getOrDefault("network", "");
                    String addr = address.getOrDefault("address", "");
                    if (!lowerComment.contains("hotspot") && !addressNetwork.startsWith("12.12.") || !addr.contains("/")) continue;
                    network = addressNetwork + "/" + addr.substring(addr.indexOf(47) + 1);
                    break;
                }
                // Fall back to the default hotspot network
                if (network.isEmpty()) network = "12.12.0.0/20";
                // Update sends every property again, so a matched untagged TTL rule gets the tag,
                // is re-enabled and is pointed at the current network.
                if (map != null && map.containsKey(".id")) {
                    String ruleId = map.get(".id");
                    ArrayList<String> array = new ArrayList<>();
                    array.add("=.id=" + ruleId);
                    array.add("=disabled=no");
                    array.add("=chain=postrouting");
                    array.add("=action=change-ttl");
                    array.add("=new-ttl=set:1");
                    array.add("=passthrough=yes");
                    array.add("=dst-address=" + network);
                    array.add("=comment=AURA-ANTI-TETHERING");
                    MikroTikClient.sendCommand(inputStream, outputStream, "/ip/firewall/mangle/set", array.toArray(new String[0]));
                } else {
                    ArrayList<String> array = new ArrayList<>();
                    array.add("=chain=postrouting");
                    array.add("=action=change-ttl");
                    array.add("=new-ttl=set:1");
                    array.add("=passthrough=yes");
                    array.add("=dst-address=" + network);
                    array.add("=comment=AURA-ANTI-TETHERING");
                    MikroTikClient.sendCommand(inputStream, outputStream, "/ip/firewall/mangle/add", array.toArray(new String[0]));
                }
                socket.close();
                applied = true;
            }
        } catch (Exception exception) {
            // Any failure in connect, login or a command lands here; the socket is closed quietly
            // and a close error is swallowed.
            applied = false;
            try { socket.close(); } catch (Exception ignored) {}
        }
        // Read after the socket is closed and passed on whatever the outcome.
        DeviceBindingState antiShareState = mikroTikClient.getAntiTetheringRule();
        Handler handler = mainActivity.uiHandler;
        ProgressDialog progressDialog = this.progressDialog;
        // Posted to the activity's UI handler because the progress dialog and toasts must be
        // handled on the main thread.
        handler.post(new StoreStateTask(mainActivity, progressDialog, applied, antiShareState, skipDisable));
    }
}
