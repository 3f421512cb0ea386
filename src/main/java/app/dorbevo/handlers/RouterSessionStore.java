/*
 * Keeps the app's session state in one private SharedPreferences file: the active router's
 * connection settings, the user login, a point-of-sale (PoS) session, a saved router list and the
 * voucher plans. The router list and the plans are stored as JSON array strings. Every router-list
 * change reads the list through loadRouters, which removes duplicates as it reads, and writes it
 * back through saveRouters. getRouterId and getTenantId check the PoS session first, then fall
 * back to the router settings or the login email. Static helpers frame RouterOS API words over a
 * socket: each call logs in, sends commands and reads every reply up to its !done sentence.
 */
package app.dorbevo.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.SavedRouter;
import app.dorbevo.provisioner.VoucherPlan;


import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import app.cloud.client.CloudApiClient;

/**
 * Every method casts prefs to the type it needs, so call only the methods matching the constructor
 * used. SharedPreferences methods need the Context constructor and reportStep needs the no-arg one;
 * any other mix throws ClassCastException.
 */
public final class RouterSessionStore {
    // Holds the SharedPreferences, a main-thread Handler or the activity, depending on the constructor used.
    public final Object prefs;

    public RouterSessionStore() {
        // Main-looper handler used only by reportStep.
        this.prefs = new Handler(Looper.getMainLooper());
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; the preference file is opened through the application
     * context rather than the context passed in.
     */
    public RouterSessionStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences("DorbeVoSession", 0);
    }

    public RouterSessionStore(MainActivity activity) {
        this.prefs = activity;
    }

    /**
     * A blank or whitespace-only IP counts as no router. mergeRouters and isSetupComplete both
     * rely on this test.
     */
    public boolean hasRouterIp() {
        String ip = ((SharedPreferences) this.prefs).getString("router_ip", "");
        return ip != null && !ip.trim().isEmpty();
    }

    /**
     * A login is still needed when the flag is set but the stored email is empty, for example
     * after saveLogin was given an empty email.
     */
    public boolean needsLogin() {
        return !((SharedPreferences) this.prefs).getBoolean("is_logged_in", false) || this.getUserEmail().isEmpty();
    }

    public boolean isPosMode() {
        return ((SharedPreferences) this.prefs).getBoolean("is_pos_mode", false);
    }

    /**
     * Only the four login keys are cleared. Router settings and any PoS session stay in place, so
     * isPosMode can still be true after a logout.
     */
    public void logout() {
        SharedPreferences sp = (SharedPreferences) prefs;
        sp.edit().remove("is_logged_in").remove("user_email").remove("user_name").remove("auth_token").apply();
    }

    /**
     * The ProgressUpdateTask is posted to the main looper, so it runs on the UI thread whatever
     * thread calls this. The fixed values 5 and 1 are passed along with the caller's arguments.
     */
    public void reportStep(CloudApiClient task, int what, String message) {
        ((Handler) this.prefs).post(new ProgressUpdateTask(what, 5, 1, task, message));
    }

    /**
     * All eight keys go into one editor. apply() updates the in-memory values at once and writes
     * them to disk in the background.
     */
    public void saveRouterConfig(String ip, String name, String model, String mac, String user, String pass, int apiPort, int httpPort) {
        ((SharedPreferences) this.prefs).edit().putString("router_ip", ip).putString("router_name", name).putString("router_model", model).putString("router_mac", mac).putString("router_user", user).putString("router_pass", pass).putInt("router_port_api", apiPort).putInt("router_port_http", httpPort).apply();
    }

    /**
     * Removes the same eight keys that saveRouterConfig writes. After this, the getters fall back
     * to their defaults, such as API port 8728, HTTP port 80 and user "admin".
     */
    public void clearRouterConfig() {
        ((SharedPreferences) this.prefs).edit().remove("router_ip").remove("router_name").remove("router_model").remove("router_mac").remove("router_user").remove("router_pass").remove("router_port_api").remove("router_port_http").apply();
    }

    /**
     * Removing is_pos_mode makes isPosMode false, so getRouterId and getTenantId go back to using
     * the router settings and the login email.
     */
    public void clearPosSession() {
        SharedPreferences sp = (SharedPreferences) prefs;
        sp.edit().remove("is_pos_mode").remove("pos_id").remove("pos_name").remove("pos_tenant_id").remove("pos_router_id").remove("pos_router_name").remove("pos_business_mode").remove("pos_commission_pct").remove("pos_prepaid_balance_cents").remove("pos_unsettled_debt_cents").remove("pos_device_token").remove("pos_bound_device_name").remove("pos_pin_code").remove("pos_qr_token").apply();
    }

    /**
     * Sets the PoS flag along with the session fields. A null businessMode becomes "consignment",
     * and a null token, device name, PIN or QR token becomes an empty string. The commission is
     * narrowed to float: 12.5 is stored exactly, but 0.1 becomes the nearest float value.
     */
    public void savePosSession(String posId, String posName, String tenantId, String routerId, String routerName, String businessMode, double commissionPct, long prepaidBalanceCents, long unsettledDebtCents, String deviceToken, String boundDeviceName, String pinCode, String qrToken) {
        ((SharedPreferences) this.prefs).edit().putBoolean("is_pos_mode", true).putString("pos_id", posId).putString("pos_name", posName).putString("pos_tenant_id", tenantId).putString("pos_router_id", routerId).putString("pos_router_name", routerName).putString("pos_business_mode", businessMode != null ? businessMode : "consignment").putFloat("pos_commission_pct", (float) commissionPct).putLong("pos_prepaid_balance_cents", prepaidBalanceCents).putLong("pos_unsettled_debt_cents", unsettledDebtCents).putString("pos_device_token", deviceToken != null ? deviceToken : "").putString("pos_bound_device_name", boundDeviceName != null ? boundDeviceName : "").putString("pos_pin_code", pinCode != null ? pinCode : "").putString("pos_qr_token", qrToken != null ? qrToken : "").apply();
    }

    /**
     * Replaces the whole stored list with the routers in the given order; an empty list is stored
     * as "[]".
     */
    public void saveRouters(ArrayList<SavedRouter> routers) {
        JSONArray jsonArray = new JSONArray();
        for (SavedRouter router : routers) {
            jsonArray.put(router.toJson());
        }
        ((SharedPreferences) this.prefs).edit().putString("saved_routers_list", jsonArray.toString()).apply();
    }

    /**
     * A null token is stored as an empty string; the email and name are stored as given.
     */
    public void saveLogin(String email, String name, String authToken) {
        ((SharedPreferences) this.prefs).edit().putBoolean("is_logged_in", true).putString("user_email", email).putString("user_name", name).putString("auth_token", authToken == null ? "" : authToken).apply();
    }

    /**
     * Replaces the whole stored plan list. getVoucherPlans restores the defaults if this list is
     * empty.
     */
    public void saveVoucherPlans(List<VoucherPlan> plans) {
        JSONArray jsonArray = new JSONArray();
        for (VoucherPlan plan : plans) {
            jsonArray.put(plan.toJson());
        }
        ((SharedPreferences) this.prefs).edit().putString("custom_voucher_plans", jsonArray.toString()).apply();
    }

    /**
     * Merges the given routers into the saved list, matching by serial number or id.
     * A matched router's host is only filled in when the saved one has none.
     */
    public void mergeRouters(List<SavedRouter> fetched) {
        // Null or empty input returns before loading anything, so the stored list is not
        // rewritten.
        if (fetched == null || fetched.isEmpty()) {
            return;
        }
        // loadRouters may already have collapsed duplicates and saved the cleaned list.
        ArrayList<SavedRouter> current = this.loadRouters();
        for (SavedRouter remote : fetched) {
            int matchIdx = -1;
            for (int i = 0; i < current.size(); i++) {
                SavedRouter local = current.get(i);
                // A remote router with a null serial or id never matches on that field, because
                // equalsIgnoreCase(null) returns false. The first local match wins.
                boolean sameSerial = local.serialNumber != null && !local.serialNumber.isEmpty() && local.serialNumber.equalsIgnoreCase(remote.serialNumber);
                boolean sameId = local.id != null && local.id.equalsIgnoreCase(remote.id);
                if (sameSerial || sameId) {
                    matchIdx = i;
                    break;
                }
            }
            // For a match, only name, model, serial number and host can change; the local
            // username, password and ports are kept.
            if (matchIdx >= 0) {
                SavedRouter local = current.get(matchIdx);
                if (remote.name != null && !remote.name.isEmpty()) {
                    local.name = remote.name;
                }
                if (remote.model != null && !remote.model.isEmpty()) {
                    local.model = remote.model;
                }
                if (remote.serialNumber != null && !remote.serialNumber.isEmpty()) {
                    local.serialNumber = remote.serialNumber;
                }
                if (remote.host != null && !remote.host.isEmpty()) {
                    if (local.host == null || local.host.isEmpty()) {
                        local.host = remote.host;
                    }
                }
            } else {
                // Unmatched routers are appended to current. A later router in the same batch can
                // therefore match one added earlier in this loop.
                current.add(remote);
            }
        }
        this.saveRouters(current);
        // When no active router is set, the first router in list order that has a non-blank host
        // becomes active. Missing values are filled with defaults: user "admin", an empty
        // password, API port 8728 and HTTP port 80. A router with portApi 0 is stored with port
        // 8728. The serial number goes into the router_mac slot, which is what getRouterId
        // compares against.
        if (!this.hasRouterIp() && !current.isEmpty()) {
            for (SavedRouter first : current) {
                if (first.host != null && !first.host.trim().isEmpty()) {
                    this.saveRouterConfig(first.host, first.name, first.model, first.serialNumber, first.username != null ? first.username : "admin", first.password != null ? first.password : "", first.portApi > 0 ? first.portApi : 8728, first.portHttp > 0 ? first.portHttp : 80);
                    break;
                }
            }
        }
    }

    public void rememberRouter(SavedRouter router) {
        // Routers without a host are never stored by this method.
        if (router.host == null || router.host.trim().isEmpty()) {
            return;
        }
        ArrayList<SavedRouter> current = this.loadRouters();
        boolean updated = false;
        for (int i = 0; i < current.size(); i++) {
            SavedRouter existing = current.get(i);
            boolean sameHost = existing.host.equalsIgnoreCase(router.host);
            boolean sameId = existing.id != null && !existing.id.isEmpty() && existing.id.equalsIgnoreCase(router.id);
            boolean sameSerial = existing.serialNumber != null && !existing.serialNumber.isEmpty() && router.serialNumber != null && !router.serialNumber.isEmpty() && existing.serialNumber.equalsIgnoreCase(router.serialNumber);
            boolean sameNameModel = existing.name != null && !existing.name.isEmpty() && existing.model != null && !existing.model.isEmpty() && existing.name.equalsIgnoreCase(router.name) && existing.model.equalsIgnoreCase(router.model);
            // Any one of the four tests is enough to match, and only the first matching entry is
            // considered.
            if (sameHost || sameId || sameSerial || sameNameModel) {
                boolean incomingIsVPN = router.host.startsWith("10.78.") || router.host.startsWith("10.147.");
                boolean currentIsVPN = existing.host.startsWith("10.78.") || existing.host.startsWith("10.147.");
                if (!currentIsVPN || incomingIsVPN) {
                    current.set(i, router);
                }
                updated = true;
                break;
            }
        }
        // New routers go to the front of the list, whereas mergeRouters appends them at the end.
        if (!updated) {
            current.add(0, router);
        }
        this.saveRouters(current);
    }

    public void removeRouter(String hostOrId) {
        if (hostOrId == null) return;
        ArrayList<SavedRouter> current = this.loadRouters();
        for (int i = 0; i < current.size(); i++) {
            SavedRouter router = current.get(i);
            // Only the first router whose host or id equals the argument, ignoring case, is
            // removed.
            if (router.host.equalsIgnoreCase(hostOrId) || (router.id != null && router.id.equalsIgnoreCase(hostOrId))) {
                current.remove(i);
                break;
            }
        }
        // The list is saved even when nothing matched, which also stores any deduplication done by
        // loadRouters.
        this.saveRouters(current);
    }

    public String getRouterId() {
        // In PoS mode, use the stored PoS router id
        if (this.isPosMode()) {
            String posRouterId = ((SharedPreferences) this.prefs).getString("pos_router_id", "");
            if (posRouterId != null && !posRouterId.trim().isEmpty()) {
                return posRouterId.trim();
            }
        }

        // Otherwise match the current router against the saved ones
        String currentIp = this.getRouterIp();
        String currentMac = this.getRouterMac();
        ArrayList<SavedRouter> saved = this.loadRouters();

        // Match by MAC/serial or IP to use the saved router's id
        for (SavedRouter router : saved) {
            // The stored router_mac is compared with each router's serial number, because
            // mergeRouters writes the serial into that slot.
            boolean sameMac = (currentMac != null && !currentMac.isEmpty() && router.serialNumber != null && router.serialNumber.equalsIgnoreCase(currentMac));
            boolean sameIp = (currentIp != null && !currentIp.isEmpty() && router.host != null && router.host.equalsIgnoreCase(currentIp));
            
            if (sameMac || sameIp) {
                if (router.id != null && !router.id.trim().isEmpty() && !router.id.equalsIgnoreCase(router.host)) {
                    return router.id.trim();
                }
                if (router.serialNumber != null && !router.serialNumber.trim().isEmpty()) {
                    return "mk-" + router.serialNumber.trim().toLowerCase();
                }
            }
        }

        // Fall back to the stored MAC value
        if (currentMac != null && !currentMac.trim().isEmpty()) {
            String cleanMac = currentMac.trim();
            if (cleanMac.startsWith("mk-")) {
                return cleanMac;
            }
            // A value that contains colons gives an empty id. A value without colons, such as
            // "HX9", gives "mk-hx9".
            if (!cleanMac.contains(":")) {
                return "mk-" + cleanMac.toLowerCase();
            }
        }

        // An empty string means no router id could be derived.
        return "";
    }

    public String getCashierName() {
        return ((SharedPreferences) this.prefs).getString("pos_cashier_name", "Cajero 1");
    }

    public String getPosId() {
        return ((SharedPreferences) this.prefs).getString("pos_id", "");
    }

    public String getBusinessMode() {
        return ((SharedPreferences) this.prefs).getString("pos_business_mode", "consignment");
    }

    public String getStoreName() {
        return ((SharedPreferences) this.prefs).getString("pos_name", "Mi Tienda");
    }

    /**
     * The limit is fixed at 50 and the result never goes below 0. For example, 12 issued leaves
     * 38, and 60 issued gives 0.
     */
    public int getRemainingTrialVouchers() {
        int issued = ((SharedPreferences) this.prefs).getInt("trial_vouchers_issued", 0);
        int allowed = 50;
        int remaining = allowed - issued;
        return remaining >= 0 ? remaining : 0;
    }

    public String getRouterIp() {
        return ((SharedPreferences) this.prefs).getString("router_ip", "");
    }

    public String getRouterMac() {
        return ((SharedPreferences) this.prefs).getString("router_mac", "");
    }

    public String getRouterName() {
        return ((SharedPreferences) this.prefs).getString("router_name", "");
    }

    public String getRouterPass() {
        return ((SharedPreferences) this.prefs).getString("router_pass", "");
    }

    /**
     * These port defaults match the ones mergeRouters uses when a router has no valid port.
     */
    public int getRouterApiPort() {
        return ((SharedPreferences) this.prefs).getInt("router_port_api", 8728);
    }

    public int getRouterHttpPort() {
        return ((SharedPreferences) this.prefs).getInt("router_port_http", 80);
    }

    public String getRouterUser() {
        return ((SharedPreferences) this.prefs).getString("router_user", "admin");
    }

    public String getRouterModel() {
        return ((SharedPreferences) this.prefs).getString("router_model", "");
    }

    /** Set up once a router is stored and a first voucher has been issued. */
    public boolean isSetupComplete() {
        return this.hasRouterIp() && ((SharedPreferences) this.prefs).getBoolean("has_issued_any_voucher", false);
    }

    /** Leaving PoS mode without a password; a stored setting, off unless it was turned on. */
    public boolean isUnlockBypassEnabled() {
        return ((SharedPreferences) this.prefs).getBoolean("unlock_bypass_enabled", false);
    }

    public ArrayList<SavedRouter> loadRouters() {
        String json = ((SharedPreferences) this.prefs).getString("saved_routers_list", "[]");
        ArrayList<SavedRouter> routers = new ArrayList<>();
        // The try wraps the whole loop, so an exception at element i keeps the routers parsed
        // before it. Elements for which fromJson returns null are skipped.
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                SavedRouter r = SavedRouter.fromJson(jsonArray.getString(i));
                if (r != null) {
                    routers.add(r);
                }
            }
        } catch (Exception ignored) {}

        // Each router is compared with the ones already kept, by a non-empty serial or a non-empty
        // name and model pair. A duplicate keeps the list position of its first occurrence.
        ArrayList<SavedRouter> cleaned = new ArrayList<>();
        boolean modified = false;
        for (SavedRouter next : routers) {
            boolean duplicate = false;
            for (int i = 0; i < cleaned.size(); i++) {
                SavedRouter existing = cleaned.get(i);
                
                boolean sameSerial = (next.serialNumber != null && !next.serialNumber.isEmpty() &&
                                      existing.serialNumber != null && !existing.serialNumber.isEmpty() &&
                                      next.serialNumber.equalsIgnoreCase(existing.serialNumber));
                
                boolean sameNameModel = (next.name != null && !next.name.isEmpty() &&
                                         existing.name != null && !existing.name.isEmpty() &&
                                         next.name.equalsIgnoreCase(existing.name) &&
                                         next.model != null && !next.model.isEmpty() &&
                                         existing.model != null && !existing.model.isEmpty() &&
                                         next.model.equalsIgnoreCase(existing.model));
                
                if (sameSerial || sameNameModel) {
                    duplicate = true;
                    
                    boolean nextIsVPN = next.host != null && (next.host.startsWith("10.78.") || next.host.startsWith("10.147."));
                    boolean existingIsVPN = existing.host != null && (existing.host.startsWith("10.78.") || existing.host.startsWith("10.147."));
                    
                    // Replace the kept record only when the new host is in 10.78.x / 10.147.x and the kept one's isn't
                    if (nextIsVPN && !existingIsVPN) {
                        cleaned.set(i, next);
                    }
                    // Any duplicate marks the list as modified, even if the kept record was not
                    // replaced. The cleaned list is saved, so the next load finds no duplicates
                    // and skips the write.
                    modified = true;
                    break;
                }
            }
            if (!duplicate) {
                cleaned.add(next);
            }
        }
        
        // Both branches return a newly built list. Changing it has no effect on storage until it
        // is passed to saveRouters.
        if (modified) {
            this.saveRouters(cleaned);
            return cleaned;
        }
        
        return routers;
    }

    public String getPrinterMac() {
        // The default is null rather than an empty string, so callers must handle null when no
        // printer has been chosen.
        return ((SharedPreferences) this.prefs).getString("selected_printer_mac", null);
    }

    public String getTenantId() {
        // In PoS mode the tenant comes from the session, or "default" if the key is missing.
        // Otherwise the login email is used, or "default" when there is none.
        if (this.isPosMode()) {
            return ((SharedPreferences) this.prefs).getString("pos_tenant_id", "default");
        }
        
        String email = this.getUserEmail();
        return email.isEmpty() ? "default" : email;
    }

    public String getUserEmail() {
        return ((SharedPreferences) this.prefs).getString("user_email", "");
    }

    public String getUserName() {
        String userName = ((SharedPreferences) this.prefs).getString("user_name", "");
        // A blank stored name is shown as "Invitado".
        return userName != null && !userName.trim().isEmpty() ? userName : "Invitado";
    }

    public ArrayList<VoucherPlan> getVoucherPlans() {
        String jsonStr = ((SharedPreferences) this.prefs).getString("custom_voucher_plans", null);
        // When the key is missing or blank, the defaults are saved and returned, so the first call
        // writes the key.
        if (jsonStr == null || jsonStr.trim().isEmpty()) {
            ArrayList<VoucherPlan> defaults = defaultVoucherPlans();
            this.saveVoucherPlans(defaults);
            return defaults;
        }

        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            ArrayList<VoucherPlan> plans = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each stored element must be a JSON object. Any exception here or in
                // VoucherPlan.fromJson jumps to the catch block, which replaces the whole stored
                // list with the defaults.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                plans.add(VoucherPlan.fromJson(jsonObject));
            }
            
            boolean corrupted = false;
            for (VoucherPlan vp : plans) {
                // A single plan with the old default id "plan_1h" (never given to a new plan) makes the whole
                // stored list be replaced by the defaults.
                if ("plan_1h".equals(vp.id)) {
                    corrupted = true;
                    break;
                }
            }
            if (corrupted) {
                ArrayList<VoucherPlan> defaults = defaultVoucherPlans();
                this.saveVoucherPlans(defaults);
                return defaults;
            }
            
            // Only an empty stored list is replaced by the defaults, so deleted plans stay deleted.
            if (plans.isEmpty()) {
                ArrayList<VoucherPlan> defaults = defaultVoucherPlans();
                this.saveVoucherPlans(defaults);
                return defaults;
            }
            
            return plans;
        } catch (Exception ignored) {
            ArrayList<VoucherPlan> defaults = defaultVoucherPlans();
            this.saveVoucherPlans(defaults);
            return defaults;
        }
    }

    /**
     * Builds a new list of ten plans on each call. None of the defaults uses the id "plan_1h", so
     * a reset by getVoucherPlans does not trigger another reset on the next read.
     */
    public static ArrayList<VoucherPlan> defaultVoucherPlans() {
        ArrayList<VoucherPlan> plans = new ArrayList<>();
        plans.add(new VoucherPlan("plan_12h", "12 Horas", "10.00", "12h", "1.5GB", "1M/2M", 1, "aura-12h"));
        plans.add(new VoucherPlan("plan_1d", "1 Día", "20.00", "1d", "2.5GB", "1M/2M", 1, "aura-1d"));
        plans.add(new VoucherPlan("plan_1d_turbo", "1 Día Turbo", "30.00", "1d", "3.5GB", "2M/5M", 1, "aura-1d-turbo"));
        plans.add(new VoucherPlan("plan_3d", "3 Días", "50.00", "3d", "6GB", "1M/2M", 1, "aura-3d"));
        plans.add(new VoucherPlan("plan_3d_turbo", "3 Días Turbo", "70.00", "3d", "10GB", "2M/5M", 1, "aura-3d-turbo"));
        plans.add(new VoucherPlan("plan_7d", "7 Días", "100.00", "7d", "14GB", "1500k/3M", 1, "aura-7d"));
        plans.add(new VoucherPlan("plan_7d_turbo", "7 Días Turbo", "130.00", "7d", "20GB", "2M/5M", 1, "aura-7d-turbo"));
        plans.add(new VoucherPlan("plan_15d", "15 Días", "180.00", "15d", "25GB", "1500k/3M", 1, "aura-15d"));
        plans.add(new VoucherPlan("plan_30d", "30 Días", "250.00", "30d", "50GB", "1500k/3M", 1, "aura-30d"));
        plans.add(new VoucherPlan("plan_30d_turbo", "30 Días Turbo", "350.00", "30d", "100GB", "2M/5M", 2, "aura-30d-turbo"));
        return plans;
    }

    /** Writes a single word in MikroTik API-length-prefixed format. */
    public static void writeWord(OutputStream out, String word) throws java.io.IOException {
        // The length is counted in UTF-8 bytes, not characters. An empty word writes a single 0
        // byte, which ends a sentence.
        byte[] b = word.getBytes(StandardCharsets.UTF_8);
        int len = b.length;
        // Encodes length per RouterOS API word length rules.
        if (len < 128) {
            out.write(len);
        } else if (len < 16384) {
            out.write(((len >> 8) & 0xFF) | 0x80);
            out.write(len & 0xFF);
        } else {
            out.write(((len >> 16) & 0xFF) | 0xC0);
            out.write((len >> 8) & 0xFF);
            out.write(len & 0xFF);
        }
        out.write(b);
    }

    /** Reads one sentence (a list of words terminated by a zero-length word). */
    public static ArrayList<String> readSentences(InputStream in) throws java.io.IOException {
        ArrayList<String> words = new ArrayList<>();
        while (true) {
            int first = in.read();
            // End of stream before the terminating empty word throws instead of returning a
            // partial sentence.
            if (first < 0) throw new java.io.EOFException();
            int length;
            if ((first & 0x80) == 0) {
                length = first;
            } else if ((first & 0xC0) == 0x80) {
                int second = in.read();
                length = ((first & 0x3F) << 8) | second;
            } else if ((first & 0xE0) == 0xC0) {
                int second = in.read();
                int third = in.read();
                length = ((first & 0x1F) << 16) | (second << 8) | third;
            } else {
                // Other prefixes are taken as the length byte itself.
                length = first;
            }
            // The zero-length word ends the sentence and is not added to the list.
            if (length == 0) break;
            byte[] buf = new byte[length];
            int readSoFar = 0;
            // read may return fewer bytes than requested, so it is called again until the whole
            // word has arrived.
            while (readSoFar < length) {
                int r = in.read(buf, readSoFar, length - readSoFar);
                if (r < 0) throw new java.io.EOFException();
                readSoFar += r;
            }
            words.add(new String(buf, StandardCharsets.UTF_8));
        }
        return words;
    }

    public static void login(InputStream in, OutputStream out, String username, String password) throws java.io.IOException {
        // Sends /login with the name and password as attribute words; null credentials become
        // "admin" and an empty password. The empty word ends the sentence, and the flush sends it
        // before the reply is read.
        writeWord(out, "/login");
        writeWord(out, "=name=" + (username != null ? username : "admin"));
        writeWord(out, "=password=" + (password != null ? password : ""));
        writeWord(out, "");
        out.flush();
        // Only the first reply sentence is read. Any word in it starting with "!trap" rejects the
        // login; any other reply is taken as success.
        List<String> resp = readSentences(in);
        for (String s : resp) {
            if (s.startsWith("!trap")) {
                throw new java.io.IOException("Login API rechazado en MikroTik");
            }
        }
    }

    /**
     * Logs in over the RouterOS API and writes each file's contents, updating the
     * existing /file entry when one is found and adding a new one otherwise.
     */
    public static boolean uploadFiles(String host, int port, String username, String password,
                                      LinkedHashMap<String, byte[]> files) {
        // try-with-resources closes the socket on every path. The connect timeout is 4 s and each
        // read times out after 6 s. Any exception, including a rejected login or a timeout,
        // returns false. Files are sent in the map's insertion order, so a failure partway through
        // leaves the earlier files already written.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port > 0 ? port : 8728), 4000);
            socket.setSoTimeout(6000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();

            login(in, out, username, password);

            for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                String name = entry.getKey();
                // The bytes are decoded as UTF-8 text to go into the contents attribute. Byte
                // sequences that are not valid UTF-8 are replaced with U+FFFD.
                String contents = new String(entry.getValue(), StandardCharsets.UTF_8);

                // Look the file up by its name.
                writeWord(out, "/file/print");
                // The "?name=" query word limits the print to entries whose name equals this value
                // exactly.
                writeWord(out, "?name=" + name);
                writeWord(out, "");
                out.flush();
                String existsId = null;
                // The reply is read up to its !done sentence; the first .id found decides between
                // set and add.
                for (List<String> print = readSentences(in); !print.contains("!done"); print = readSentences(in)) {
                    for (String s : print) {
                        if (existsId == null && s.startsWith("=.id=")) {
                            existsId = s.substring("=.id=".length());
                        }
                    }
                }
                if (existsId != null && !existsId.isEmpty()) {
                    // File exists: overwrite its contents in place.
                    writeWord(out, "/file/set");
                    writeWord(out, "=.id=" + existsId);
                    writeWord(out, "=contents=" + contents);
                } else {
                    // File doesn't exist yet: create it.
                    writeWord(out, "/file/add");
                    writeWord(out, "=name=" + name);
                    writeWord(out, "=contents=" + contents);
                }
                writeWord(out, "");
                out.flush();
                // The reply is read up to !done and dropped so the next command's reply is not
                // mistaken for this one.
                while (!readSentences(in).contains("!done")) {
                }
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Asks the router for the html directory of its hotspot profiles.
     * Returns "hotspot" when none is found or the request fails.
     */
    public static String fetchHotspotDir(int port, String host, String username, String password) {
        try (Socket socket = new Socket()) {
            // These timeouts are shorter than in uploadFiles: 3.5 s to connect and 4 s per read.
            socket.connect(new InetSocketAddress(host, port > 0 ? port : 8728), 3500);
            socket.setSoTimeout(4000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            login(in, out, username, password);

            writeWord(out, "/ip/hotspot/profile/print");
            writeWord(out, "");
            out.flush();
            // Only the first reply sentence is read, and the first non-empty html-directory value
            // in it is returned.
            List<String> resp = readSentences(in);
            for (String s : resp) {
                if (s.startsWith("=html-directory=")) {
                    String dir = s.substring("=html-directory=".length()).trim();
                    if (!dir.isEmpty()) return dir;
                }
            }
        } catch (Exception ignored) {
        }
        // "hotspot" is also returned when the directory found is empty.
        return "hotspot";
    }

    public static String getGatewayIp(Context context) {
        if (context == null) {
            return "";
        } else {
            try {
                // "wifi" is the value of Context.WIFI_SERVICE.
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService("wifi");
                if (wifi != null) {
                    DhcpInfo dhcp = wifi.getDhcpInfo();
                    // A gateway of 0 means DHCP reported no gateway, and the method returns an
                    // empty string.
                    if (dhcp != null && dhcp.gateway != 0) {
                        int gateway = dhcp.gateway;
                        // DhcpInfo stores the address with the first octet in the low byte. For
                        // example, 0x0158A8C0 becomes 192.168.88.1. Locale.ROOT keeps the digits
                        // ASCII whatever the device locale is.
                        return String.format(Locale.ROOT, "%d.%d.%d.%d", gateway & 0xFF, gateway >> 8 & 0xFF, gateway >> 16 & 0xFF, gateway >> 24 & 0xFF);
                    }
                }
            } catch (Exception ignored) {
            }

            return "";
        }
    }
}
