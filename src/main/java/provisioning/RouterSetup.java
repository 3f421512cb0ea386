/*
 * Audits a router before it is linked and appends each finding to the shared PosState lists.
 * applyDefaults and applyFirewall each open their own API session and close it when they return,
 * while applyProfiles reads through a MikroTikClient the caller already built. finish only reads
 * flags, including the paused flag that applyDefaults sets on low flash. It must therefore run
 * after the checks; called first, it sees whatever paused held before.
 */
package provisioning;

import app.dorbevo.handlers.MikroTikClient;
import app.dorbevo.handlers.PosState;
import app.dorbevo.provisioner.PortalTemplateActivity;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Compatibility audit run before a router is linked. Each step reads the router over the RouterOS
 * API and adds its findings to the PosState lists (passedChecks, warnings, failures); finish picks
 * the recommended mode. Any connection or API error is thrown to the caller.
 */
public final class RouterSetup {
    // The cloud tunnel needs room on flash for its script, keys and the portal files.
    private static final long MIN_FREE_HDD_BYTES = 1048576L;

    /**
     * Only static methods; no instances are made.
     */
    private RouterSetup() {
    }

    /**
     * A port of zero or less falls back to 8728, so callers can pass 0 for the default API port;
     * the credentials go straight to MikroTikClient.open.
     */
    private static Socket open(String host, String user, String pass, int apiPort) throws IOException {
        return MikroTikClient.open(host, apiPort > 0 ? apiPort : 8728, user, pass);
    }

    /** Storage, RouterOS version and the api / www / ftp services. */
    public static void applyDefaults(PosState s, String host, String user, String pass, int apiPort, int httpPort) throws Exception {
        // try-with-resources closes the socket on every exit, including when a command throws
        // partway through the checks.
        try (Socket socket = open(host, user, pass, apiPort)) {
            ArrayList<Map<String, String>> resource = MikroTikClient.command(socket, "/system/resource/print");
            // Only the first row of the resource print is read; an empty reply gives an empty map,
            // so the version check and the flash check below both add nothing.
            Map<String, String> res = resource.isEmpty() ? new HashMap<>() : resource.get(0);
            String version = res.getOrDefault("version", "");
            // Only a version beginning with "6." warns; an empty version adds nothing, and
            // anything else, such as 7.14.3, passes.
            if (version.startsWith("6.")) {
                s.warnings.add("RouterOS " + version + ": el túnel WireGuard Cloud requiere RouterOS v7");
            } else if (!version.isEmpty()) {
                s.passedChecks.add("RouterOS " + version);
            }
            // -1 marks an unknown amount: a missing or non-numeric free-hdd-space keeps it, and
            // both branches below are then skipped.
            long freeHdd = -1L;
            try {
                freeHdd = Long.parseLong(res.getOrDefault("free-hdd-space", "").trim());
            } catch (NumberFormatException ignored) {
            }
            // Below 1048576 bytes the audit is paused and fails. For example, 524288 bytes reports
            // 512 KB; integer division truncates, so 1500 bytes reads as 1 KB.
            if (freeHdd >= 0 && freeHdd < MIN_FREE_HDD_BYTES) {
                s.paused = true;
                s.failures.add("Memoria flash insuficiente (" + (freeHdd / 1024) + " KB libres) para el túnel Cloud");
            } else if (freeHdd >= 0) {
                s.passedChecks.add("Memoria flash libre: " + (freeHdd / 1024) + " KB");
            }

            // The api entry always passes, whatever its disabled flag says; www and ftp warn when
            // disabled, and services with other names are ignored.
            for (Map<String, String> service : MikroTikClient.command(socket, "/ip/service/print")) {
                String name = service.getOrDefault("name", "");
                // Any disabled value other than "true", in any case, counts as enabled, and a
                // missing flag defaults to enabled.
                boolean disabled = "true".equalsIgnoreCase(service.getOrDefault("disabled", "false"));
                String port = service.getOrDefault("port", "");
                if ("api".equals(name)) {
                    s.passedChecks.add("API RouterOS activa (puerto " + port + ")");
                } else if ("www".equals(name)) {
                    if (disabled) {
                        s.warnings.add("Servicio www (REST) desactivado");
                    } else {
                        s.passedChecks.add("Servicio www (REST) activo (puerto " + port + ")");
                    }
                } else if ("ftp".equals(name)) {
                    if (disabled) {
                        s.warnings.add("FTP desactivado: el portal se instalará por API");
                    } else {
                        s.passedChecks.add("FTP activo (puerto " + port + ")");
                    }
                }
            }
        }
    }

    /** Hotspot user profiles that look like voucher plans. */
    public static void applyProfiles(PosState s, MikroTikClient c, String host, String user, String pass, int apiPort, int httpPort) throws Exception {
        // A row counts as a plan when PortalTemplateActivity.isPlanKey accepts its name; zero
        // plans only warns and never fails the audit.
        List profiles = c.getUserProfiles();
        int plans = 0;
        for (Object profile : profiles) {
            // A row without a name passes null to isPlanKey.
            if (PortalTemplateActivity.isPlanKey(((Map<String, String>) profile).get("name"))) {
                plans++;
            }
        }
        if (plans > 0) {
            s.passedChecks.add(plans + " perfiles de fichas en el Hotspot");
        } else {
            s.warnings.add("Sin perfiles de fichas: se crearán al sincronizar los planes");
        }
    }

    /** Hotspot server and the NAT masquerade rule. */
    public static void applyFirewall(PosState s, String host, String user, String pass, int apiPort) throws Exception {
        // A separate session from applyDefaults; any row in the hotspot print passes, whatever its
        // disabled flag.
        try (Socket socket = open(host, user, pass, apiPort)) {
            if (MikroTikClient.command(socket, "/ip/hotspot/print").isEmpty()) {
                s.warnings.add("No hay un servidor Hotspot configurado");
            } else {
                s.passedChecks.add("Servidor Hotspot configurado");
            }
            boolean masquerade = false;
            // The first enabled masquerade rule is enough. Disabled ones are skipped, so a router
            // whose only masquerade rule is switched off still warns.
            for (Map<String, String> rule : MikroTikClient.command(socket, "/ip/firewall/nat/print")) {
                if ("masquerade".equals(rule.getOrDefault("action", "")) && !"true".equalsIgnoreCase(rule.getOrDefault("disabled", "false"))) {
                    masquerade = true;
                    break;
                }
            }
            if (masquerade) {
                s.passedChecks.add("NAT (masquerade) activo");
            } else {
                s.warnings.add("Sin regla NAT masquerade: los clientes podrían no navegar");
            }
        }
    }

    /** Cloud WireGuard is recommended only on RouterOS v7 with enough flash. */
    public static void finish(PosState s) {
        // cloud_wireguard needs enabled set and paused clear. Once applyDefaults has paused the
        // audit for low flash, the result is fichas_only.
        s.recommendedMode = (s.enabled && !s.paused) ? "cloud_wireguard" : "fichas_only";
    }
}
