// Stand-in for the app's cloud API, which can't be had here; test scope, loopback only.
package cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's cloud API, which can't be had here: a small in-memory HTTP server on
 * loopback that serves the endpoints the app calls (accounts, routers, vouchers, stores, sales,
 * billing) and does their work. Billing never answers paid by itself: an account is a trial,
 * counted by the vouchers it issued, until a test calls {@link #activateSubscription}.
 */
public final class CloudStandIn {

    public static final int TRIAL_VOUCHERS = 50;
    public static final int TRIAL_DAYS = 14;
    public static final int TRIAL_ROUTERS = 1;
    /**
     * What the cloud hands out to set up a router's WireGuard tunnel. Each add is guarded, so a
     * router that already holds the tunnel accepts the script again.
     */
    private static final String WIREGUARD_COMMAND = ":if ([:len [/interface wireguard find name=wg-aura]] = 0) do={\n"
            + "/interface wireguard add name=wg-aura listen-port=13231 comment=aura-cloud\n}";

    public static final class Account {
        public String email, password, name, token, tenantId, resetCode;
        public String status = "trialing";
        public int vouchersIssued;
        public long createdAt = System.currentTimeMillis();
        public final List<Router> routers = new ArrayList<>();
    }

    public static final class Router {
        public String id, serial, identity, model, rosVersion, ip, mode, tenantId;
        public boolean wireguardOnline, hotspotConfigured;
        public String hotspotInterface = "", hotspotAddress = "", dnsName;
        public final List<String> plans = new ArrayList<>();
        public final JsonObject isp = new JsonObject();
    }

    public static final class Store {
        public String id, tenantId, name, routerId, businessMode, whatsapp, qrToken, deviceId, deviceName, deviceToken, pin;
        public double commissionPct;
        public long balanceCents, debtCents;
        public boolean active = true;
        public final List<JsonObject> sales = new ArrayList<>();
    }

    public static final class Order {
        public String id, token, pin, planName, clientMac, clientIp, paidAt, routerId;
        public long priceCents, durationSeconds, createdAt = System.currentTimeMillis();
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Store> stores = new LinkedHashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final List<JsonObject> alerts = new ArrayList<>();
    public final List<JsonObject> diagnostics = new ArrayList<>();
    public final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<>());
    public final JsonObject appVersion = new JsonObject();
    /**
     * Routers the cloud reaches through their tunnel, by the router id the app sends: generated
     * and custom vouchers become hotspot users there, as the real cloud creates them. A test links them.
     */
    public final Map<String, routeros.RouterOsStandIn> tunnels = new java.util.concurrent.ConcurrentHashMap<>();
    public final HttpServer server;
    public final String url;
    private final SecureRandom random = new SecureRandom();
    private int counter;

    private CloudStandIn(HttpServer server) {
        this.server = server;
        this.url = "http://127.0.0.1:" + server.getAddress().getPort();
        appVersion.addProperty("latest_version_code", 1);
        appVersion.addProperty("latest_version_name", "1.0");
    }

    /** Starts on a free loopback port. */
    public static CloudStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CloudStandIn cloud = new CloudStandIn(server);
        server.createContext("/", cloud::handle);
        server.start();
        return cloud;
    }

    public void stop() {
        server.stop(0);
    }

    /** A test's own call: the billing stand-in never sets this by itself. */
    public synchronized void activateSubscription(String email) {
        accounts.get(email.toLowerCase()).status = "active";
    }

    public synchronized Account createAccount(String email, String password, String name) {
        Account account = new Account();
        account.email = email.trim().toLowerCase();
        account.password = password;
        account.name = name;
        account.token = "tok-" + UUID.randomUUID();
        account.tenantId = "t-" + (++counter);
        accounts.put(account.email, account);
        return account;
    }

    /** A customer's order made on the captive portal, waiting to be paid at a store. */
    public synchronized Order createOrder(String routerId, String planName, long priceCents, long durationSeconds, String clientMac, String clientIp) {
        Order order = new Order();
        order.id = "o-" + (++counter);
        order.token = "ord-" + UUID.randomUUID();
        order.pin = digits(6);
        order.routerId = routerId;
        order.planName = planName;
        order.priceCents = priceCents;
        order.durationSeconds = durationSeconds;
        order.clientMac = clientMac;
        order.clientIp = clientIp;
        orders.put(order.id, order);
        return order;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body = text.trim().startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
        int status = 200;
        JsonObject reply;
        synchronized (this) {
            requests.add(ex.getRequestMethod() + " " + path);
            try {
                reply = route(ex, ex.getRequestMethod(), path, query, body);
            } catch (Refusal r) {
                status = r.status;
                reply = r.body;
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        if (reply.has("__text")) {
            out = reply.get("__text").getAsString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        } else {
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static final class Refusal extends RuntimeException {
        final int status;
        final JsonObject body = new JsonObject();

        Refusal(int status, String detail) {
            super(detail);
            this.status = status;
            body.addProperty("success", false);
            body.addProperty("detail", detail);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return o;
    }

    private Account account(String email) {
        Account a = accounts.get(email == null ? "" : email.trim().toLowerCase());
        if (a == null) {
            throw new Refusal(404, "Cuenta no encontrada");
        }
        return a;
    }

    private Account accountByTenant(String tenantId, String email) {
        for (Account a : accounts.values()) {
            if (a.tenantId.equals(tenantId)) {
                return a;
            }
        }
        return account(email);
    }

    /** The account a tenant_id / email query names. */
    private Account accountByTenant(Map<String, String> q) {
        return accountByTenant(q.getOrDefault("tenant_id", "default"), q.get("email"));
    }

    private static long startOfToday() {
        return java.time.LocalDate.now().atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private Router router(String idOrSerial) {
        for (Account a : accounts.values()) {
            for (Router r : a.routers) {
                // The app names a router "mk-" + its serial in lower case (RouterSessionStore.getRouterId).
                if (r.id.equals(idOrSerial) || r.serial.equalsIgnoreCase(idOrSerial) || ("mk-" + r.serial).equalsIgnoreCase(idOrSerial)) {
                    return r;
                }
            }
        }
        throw new Refusal(404, "Router no encontrado");
    }

    private Store store(String id) {
        Store s = stores.get(id);
        if (s == null) {
            throw new Refusal(404, "Tienda no encontrada");
        }
        return s;
    }

    private boolean trialExpired(Account a) {
        long days = (System.currentTimeMillis() - a.createdAt) / 86_400_000L;
        return days >= TRIAL_DAYS || a.vouchersIssued >= TRIAL_VOUCHERS;
    }

    private boolean active(Account a) {
        return "active".equals(a.status);
    }

    private JsonObject session(Account a, String message) {
        JsonObject o = ok();
        o.addProperty("name", a.name);
        o.addProperty("token", a.token);
        o.addProperty("tenant_id", a.tenantId);
        o.addProperty("message", message);
        JsonArray routers = new JsonArray();
        for (Router r : a.routers) {
            routers.add(routerJson(r));
        }
        o.add("routers", routers);
        return o;
    }

    private static JsonObject routerJson(Router r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("name", r.identity);
        o.addProperty("serial_number", r.serial);
        o.addProperty("model", r.model);
        o.addProperty("ip", r.ip);
        return o;
    }

    // ---------------------------------------------------------------- endpoints

    private JsonObject route(HttpExchange ex, String method, String path, Map<String, String> q, JsonObject b) {
        String[] p = path.split("/");
        switch (method + " " + path) {
            case "GET /api/v1/app/version":
                return appVersion.deepCopy();
            case "POST /api/v1/auth/register": {
                String email = str(b, "email").trim().toLowerCase();
                if (!email.contains("@") || str(b, "password").length() < 4) {
                    throw new Refusal(422, "Correo o contraseña no válidos");
                }
                if (accounts.containsKey(email)) {
                    throw new Refusal(409, "Ya existe una cuenta con ese correo");
                }
                return session(createAccount(email, str(b, "password"), str(b, "name")), "Cuenta creada");
            }
            case "POST /api/v1/auth/login": {
                Account a = accounts.get(str(b, "email").trim().toLowerCase());
                if (a == null || !a.password.equals(str(b, "password"))) {
                    throw new Refusal(401, "Correo o contraseña incorrectos");
                }
                return session(a, "Bienvenido de nuevo");
            }
            case "POST /api/v1/auth/google": {
                String email = str(b, "email").trim().toLowerCase();
                Account a = accounts.containsKey(email) ? accounts.get(email) : createAccount(email, UUID.randomUUID().toString(), str(b, "name"));
                return session(a, "Sesión con Google iniciada");
            }
            case "POST /api/v1/auth/forgot-password": {
                Account a = account(str(b, "email"));
                a.resetCode = digits(6);
                JsonObject o = ok();
                o.addProperty("message", "Código enviado a " + a.email);
                return o;
            }
            case "POST /api/v1/auth/reset-password": {
                Account a = account(str(b, "email"));
                if (a.resetCode == null || !a.resetCode.equals(str(b, "otp"))) {
                    throw new Refusal(400, "Código inválido o vencido");
                }
                a.password = str(b, "new_password");
                a.resetCode = null;
                return session(a, "Contraseña actualizada");
            }
            case "POST /api/v1/diagnostics/report": {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                b.addProperty("authorization", auth == null ? "" : auth);
                diagnostics.add(b);
                return ok();
            }
            case "GET /api/v1/stripe/subscription-status": {
                Account a = account(q.get("email"));
                JsonObject o = ok();
                boolean expired = !active(a) && trialExpired(a);
                o.addProperty("status", active(a) ? "active" : expired ? "expired" : "trialing");
                o.addProperty("plan_tier", active(a) ? "wisp" : "trial");
                o.addProperty("tier_name", active(a) ? "WISP" : "Prueba");
                o.addProperty("router_count", a.routers.size());
                o.addProperty("max_routers", active(a) ? 10 : TRIAL_ROUTERS);
                o.addProperty("current_vouchers", a.vouchersIssued);
                o.addProperty("max_vouchers", active(a) ? 100000 : TRIAL_VOUCHERS);
                o.addProperty("is_active", active(a));
                o.addProperty("is_expired", expired);
                long left = Math.max(0, TRIAL_DAYS - (System.currentTimeMillis() - a.createdAt) / 86_400_000L);
                o.addProperty("trial_days_remaining", active(a) ? 0 : left);
                o.addProperty("is_warning_2days", !active(a) && left <= 2);
                o.addProperty("has_payment_method", false);
                return o;
            }
            case "POST /api/v1/stripe/create-checkout-session": {
                Account a = account(str(b, "email"));
                JsonObject o = ok();
                // The checkout URL points back at this server, whose page always reports that
                // nothing was paid and changes no account, so status stays as it was until a test
                // calls activateSubscription; a Stripe Checkout session URL instead opens Stripe's
                // hosted payment page, where a payment can complete.
                o.addProperty("checkout_url", url + "/checkout/" + (b.has("tier") ? str(b, "tier") : "wisp") + "?email=" + a.email);
                return o;
            }
            case "POST /api/v1/stripe/customer-portal": {
                Account a = account(str(b, "email"));
                JsonObject o = ok();
                // The portal URL also points back at this server and gets the same fixed
                // no-payment page; a Stripe customer portal session URL instead opens Stripe's
                // hosted page for managing the subscription and payment methods.
                o.addProperty("portal_url", url + "/billing?email=" + a.email);
                return o;
            }
            case "POST /api/v1/provision/register-router":
                return registerRouter(b);
            case "POST /api/v1/provision/onboard-script": {
                Router r = router(str(b, "serial_number"));
                JsonObject o = ok();
                o.addProperty("router_id", r.id);
                o.addProperty("service_user", "svc-" + r.id);
                String script = ":if ([:len [/user find name=svc-" + r.id + "]] = 0) do={\n/user add name=svc-" + r.id
                        + " group=full password=" + UUID.randomUUID() + " comment=aura-cloud\n}";
                // A Cloud WireGuard router also gets its tunnel; a vouchers-only one does not.
                o.addProperty("script", "cloud_wireguard".equals(r.mode) ? script + "\n" + WIREGUARD_COMMAND : script);
                Account a = accountByTenant(r.tenantId, null);
                o.addProperty("is_trial", !active(a));
                o.addProperty("remaining_vouchers", Math.max(0, TRIAL_VOUCHERS - a.vouchersIssued));
                o.addProperty("message", "Script listo");
                return o;
            }
            case "GET /api/v1/provision/check-router": {
                JsonObject o = ok();
                try {
                    Router r = router(q.get("serial_number"));
                    o.addProperty("registered", true);
                    o.addProperty("wireguard_online", r.wireguardOnline);
                    o.addProperty("router_id", r.id);
                    o.addProperty("tenant_id", r.tenantId);
                } catch (Refusal notFound) {
                    o.addProperty("registered", false);
                    o.addProperty("wireguard_online", false);
                }
                return o;
            }
            case "POST /api/v1/provision/wireguard-bootstrap": {
                Router r = router(str(b, "serial_number"));
                r.wireguardOnline = true;
                JsonObject o = ok();
                o.addProperty("enrollment_id", "enr-" + r.id);
                o.addProperty("bootstrap_url", url + "/wg/" + r.id);
                o.addProperty("command", WIREGUARD_COMMAND);
                return o;
            }
            case "POST /api/v1/provision/unlink-router": {
                Router r = router(str(b, "serial_number"));
                for (Account a : accounts.values()) {
                    a.routers.remove(r);
                }
                return ok();
            }
            case "POST /api/v1/vouchers/generate":
                return generate(b);
            case "POST /api/v1/vouchers/custom": {
                Account a = owner(b);
                if (!active(a) && trialExpired(a)) {
                    throw new Refusal(402, "Límite de prueba alcanzado");
                }
                a.vouchersIssued++;
                JsonObject o = ok();
                for (String k : new String[]{"note", "profile_name", "rate_limit", "time_limit"}) {
                    o.addProperty(k, str(b, k));
                }
                o.addProperty("pin", str(b, "custom_pin"));
                pushUser(b, str(b, "custom_pin"), str(b, "profile_name"));
                o.addProperty("shared_users", b.has("shared_users") ? b.get("shared_users").getAsInt() : 1);
                o.addProperty("duration_seconds", 0);
                o.addProperty("is_roaming", b.has("is_roaming") && b.get("is_roaming").getAsBoolean());
                o.addProperty("message", "Ficha personalizada creada");
                return o;
            }
            case "POST /api/v1/pos/activate-qr":
                return activateQr(ex, b);
            case "POST /api/v1/pos/login-pin": {
                Store s = store(str(b, "pos_id"));
                if (!str(b, "device_id").equals(s.deviceId) || !str(b, "pin").equals(s.pin)) {
                    throw new Refusal(401, "PIN incorrecto");
                }
                JsonObject o = storeJson(s);
                o.addProperty("device_token", s.deviceToken);
                o.addProperty("message", "Caja desbloqueada");
                return o;
            }
            case "POST /api/v1/pos/sales/record": {
                Store s = store(str(b, "pos_id"));
                return sale(s, b, b.get("price_cents").getAsLong(), str(b, "plan_name"), str(b, "pin"), "manual");
            }
            case "POST /api/v1/pos/orders/scan": {
                String key = str(b, "qr_token_or_pin");
                for (Order order : orders.values()) {
                    if (order.token.equals(key) || order.pin.equals(key)) {
                        JsonObject o = ok();
                        o.addProperty("order_id", order.id);
                        o.addProperty("plan_name", order.planName);
                        o.addProperty("price_cents", order.priceCents);
                        o.addProperty("price_formatted", String.format(java.util.Locale.US, "$%.2f", order.priceCents / 100.0));
                        o.addProperty("pin", order.pin);
                        o.addProperty("duration_seconds", order.durationSeconds);
                        o.addProperty("client_mac", order.clientMac);
                        o.addProperty("client_ip", order.clientIp);
                        o.addProperty("created_at", String.valueOf(order.createdAt));
                        o.addProperty("already_paid", order.paidAt != null);
                        o.addProperty("paid_at", order.paidAt == null ? "" : order.paidAt);
                        return o;
                    }
                }
                throw new Refusal(404, "Orden no encontrada");
            }
            case "POST /api/v1/pos/orders/confirm": {
                Order order = orders.get(str(b, "order_id"));
                if (order == null) {
                    throw new Refusal(404, "Orden no encontrada");
                }
                if (order.paidAt != null) {
                    throw new Refusal(409, "La orden ya fue pagada");
                }
                Store s = store(str(b, "pos_id"));
                if (!str(b, "device_token").equals(s.deviceToken)) {
                    throw new Refusal(403, "Dispositivo no autorizado");
                }
                JsonObject o = sale(s, b, order.priceCents, order.planName, order.pin, "qr");
                order.paidAt = String.valueOf(System.currentTimeMillis());
                o.addProperty("pin", order.pin);
                return o;
            }
            case "POST /api/v1/admin/pos/create-secure": {
                // The owner app sends its e-mail as the tenant id (RouterSessionStore.getTenantId).
                Account a = accountByTenant(str(b, "tenant_id"), str(b, "tenant_id"));
                if (str(b, "name").trim().isEmpty()) {
                    throw new Refusal(422, "El nombre es obligatorio");
                }
                double pct = b.has("commission_pct") ? b.get("commission_pct").getAsDouble() : 0;
                if (pct < 0 || pct > 100) {
                    // A field check fails as a validation error: a list of problems, each with its "msg".
                    Refusal invalid = new Refusal(422, "");
                    JsonObject problem = new JsonObject();
                    problem.addProperty("msg", "La comisión debe estar entre 0 y 100");
                    JsonArray problems = new JsonArray();
                    problems.add(problem);
                    invalid.body.add("detail", problems);
                    throw invalid;
                }
                Store s = new Store();
                s.id = "pos-" + (++counter);
                s.tenantId = a.tenantId;
                s.name = str(b, "name");
                s.routerId = str(b, "router_id");
                s.businessMode = b.has("business_mode") ? str(b, "business_mode") : "consignment";
                s.commissionPct = b.has("commission_pct") ? b.get("commission_pct").getAsDouble() : 0;
                s.balanceCents = b.has("initial_balance_cents") ? b.get("initial_balance_cents").getAsLong() : 0;
                s.whatsapp = str(b, "whatsapp");
                s.qrToken = UUID.randomUUID().toString();
                stores.put(s.id, s);
                JsonObject o = ok();
                o.addProperty("qr_payload", "dorbevo://pos-bind/" + s.qrToken);
                o.addProperty("pos_id", s.id);
                return o;
            }
            case "GET /api/v1/admin/pos/list": {
                Account a = accountByTenant(q);
                JsonArray list = new JsonArray();
                for (Store s : stores.values()) {
                    if (s.tenantId.equals(a.tenantId)) {
                        JsonObject o = storeJson(s);
                        o.addProperty("id", s.id);
                        o.addProperty("status", s.deviceId == null ? "pending_activation" : s.active ? "active" : "paused");
                        o.addProperty("bound_device_name", s.deviceName);
                        o.addProperty("qr_payload", "dorbevo://pos-bind/" + s.qrToken);
                        o.addProperty("qr_bind_token", s.qrToken);
                        o.addProperty("is_active", s.active);
                        list.add(o);
                    }
                }
                JsonObject o = ok();
                o.add("points_of_sale", list);
                return o;
            }
            case "GET /api/v1/admin/pos/alerts": {
                Account a = accountByTenant(q);
                JsonArray list = new JsonArray();
                for (JsonObject alert : alerts) {
                    if (a.tenantId.equals(str(alert, "tenant_id"))) {
                        list.add(alert);
                    }
                }
                JsonObject o = ok();
                o.add("alerts", list);
                return o;
            }
            case "GET /api/v1/admin/sales/summary": {
                Account a = accountByTenant(q);
                long start = startOfToday();
                long count = 0, total = 0, debt = 0;
                for (Store s : stores.values()) {
                    if (s.tenantId.equals(a.tenantId)) {
                        debt += s.debtCents;
                        for (JsonObject sale : s.sales) {
                            if (sale.get("at").getAsLong() >= start) {
                                count++;
                                total += sale.get("price_cents").getAsLong();
                            }
                        }
                    }
                }
                JsonObject o = ok();
                o.addProperty("date", java.time.LocalDate.now().toString());
                o.addProperty("today_vouchers", count);
                o.addProperty("today_total_sales_cents", total);
                o.addProperty("total_unsettled_debt_cents", debt);
                return o;
            }
            case "GET /api/v1/user/routers": {
                Account a = account(q.get("email"));
                JsonArray list = new JsonArray();
                for (Router r : a.routers) {
                    list.add(routerJson(r));
                }
                JsonObject o = ok();
                o.add("routers", list);
                return o;
            }
            default:
                break;
        }
        if (path.startsWith("/checkout/") || path.equals("/billing")) {
            JsonObject page = new JsonObject();
            page.addProperty("__text", "<html><body>Pago no realizado (stand-in)</body></html>");
            return page;
        }
        if (method.equals("GET") && path.startsWith("/static/") && path.endsWith(".apk")) {
            // Some bytes served as the update package the version answer's apk_url names.
            JsonObject apk = new JsonObject();
            apk.addProperty("__text", "PK stand-in package " + path);
            return apk;
        }
        if (path.startsWith("/api/v1/pos/") && path.endsWith("/sales/today")) {
            return salesToday(store(p[4]), q.get("since"));
        }
        if (path.startsWith("/api/v1/admin/router/") && p.length == 7) {
            Router r = router(p[5]);
            switch (method + " " + p[6]) {
                case "GET isp-status": {
                    JsonObject o = ok();
                    o.addProperty("is_starlink", false);
                    o.addProperty("isp_name", "Sin telemetría");
                    o.addProperty("latency_ms", 0.0);
                    o.addProperty("packet_loss_percent", 0);
                    o.addProperty("status_label", r.wireguardOnline ? "En línea" : "Sin enlace cloud");
                    o.addProperty("badge_color", r.wireguardOnline ? "#22C55E" : "#F59E0B");
                    o.addProperty("wan_ip", r.ip);
                    for (Map.Entry<String, JsonElement> e : r.isp.entrySet()) {
                        o.add(e.getKey(), e.getValue());
                    }
                    return o;
                }
                case "GET portal-audit": {
                    JsonObject o = ok();
                    o.addProperty("router_id", r.id);
                    o.addProperty("has_plans", !r.plans.isEmpty());
                    o.addProperty("plans_count", r.plans.size());
                    // Plans are kept as "name|price|time|rate"; the audit lists them as the app's
                    // plan lines, "name · $price · rate | aura-<time>" (the profile key).
                    StringBuilder plansText = new StringBuilder();
                    for (String line : r.plans) {
                        String[] f = line.split("\\|");
                        plansText.append(plansText.length() > 0 ? "\n" : "").append(f[0]).append(" · $").append(f[1])
                                .append(" · ").append(f[3]).append(" | aura-").append(f[2].toLowerCase());
                    }
                    o.addProperty("plans_text", plansText.toString());
                    o.addProperty("router_reachable", r.wireguardOnline);
                    o.addProperty("hotspot_configured", r.hotspotConfigured);
                    o.addProperty("hotspot_interface", r.hotspotInterface);
                    o.addProperty("hotspot_address", r.hotspotAddress);
                    o.addProperty("dns_name", r.dnsName);
                    o.addProperty("ready_for_template", r.hotspotConfigured && !r.plans.isEmpty());
                    o.add("available_interfaces", new JsonArray());
                    o.add("missing_profiles", new JsonArray());
                    o.add("missing_walled_garden", new JsonArray());
                    return o;
                }
                case "POST seed-test-plans": {
                    String[][] seed = {{"1 Hora", "10", "1h", "2M/2M"}, {"3 Horas", "20", "3h", "3M/3M"}, {"1 Día", "35", "1d", "5M/5M"},
                        {"3 Días", "80", "3d", "5M/5M"}, {"7 Días", "150", "7d", "5M/5M"}, {"30 Días", "400", "30d", "10M/10M"}};
                    for (String[] plan : seed) {
                        r.plans.add(String.join("|", plan));
                    }
                    JsonObject o = ok();
                    o.addProperty("message", seed.length + " planes de prueba creados");
                    return o;
                }
                case "POST prepare-for-portal": {
                    r.hotspotConfigured = true;
                    r.hotspotInterface = b.has("interface") ? str(b, "interface") : "ether5";
                    r.hotspotAddress = (b.has("ip") ? str(b, "ip") : "10.50.0.1") + "/" + (b.has("prefix") ? b.get("prefix").getAsInt() : 22);
                    r.dnsName = b.has("dns_name") ? str(b, "dns_name") : "login.portal.example";
                    JsonObject o = ok();
                    o.addProperty("message", "Router preparado para el portal");
                    JsonArray actions = new JsonArray();
                    actions.add("HotSpot en " + r.hotspotInterface + " (" + r.hotspotAddress + ")");
                    actions.add("DNS " + r.dnsName);
                    o.add("actions_taken", actions);
                    return o;
                }
                default:
                    break;
            }
        }
        if (path.startsWith("/api/v1/admin/pos/")) {
            Store s = store(p[5]);
            String action = p.length > 6 ? p[6] : "";
            switch (method + " " + action) {
                case "POST toggle-active":
                    s.active = !s.active;
                    return ok();
                case "POST reset-device":
                    s.deviceId = null;
                    s.deviceName = null;
                    s.deviceToken = null;
                    return ok();
                case "POST topup":
                    s.balanceCents += b.get("amount_cents").getAsLong();
                    return ok();
                case "POST settle": {
                    s.debtCents = 0;
                    JsonObject o = ok();
                    o.addProperty("settled_at", java.time.LocalDateTime.now().toString());
                    return o;
                }
                case "DELETE ": {
                    if (!s.sales.isEmpty() && !"true".equals(q.get("force"))) {
                        JsonObject o = new JsonObject();
                        o.addProperty("success", false);
                        o.addProperty("has_sales", true);
                        o.addProperty("message", "La tienda tiene ventas registradas");
                        return o;
                    }
                    stores.remove(s.id);
                    return ok();
                }
                default:
                    break;
            }
        }
        throw new Refusal(404, "Not Found");
    }

    private Account owner(JsonObject b) {
        if (b.has("user_email") && !str(b, "user_email").isEmpty()) {
            return account(str(b, "user_email"));
        }
        return accountByTenant(router(str(b, "router_id")).tenantId, null);
    }

    private JsonObject registerRouter(JsonObject b) {
        Account a = account(str(b, "user_email"));
        String serial = str(b, "serial_number");
        JsonObject o = new JsonObject();
        for (Account other : accounts.values()) {
            for (Router r : other.routers) {
                if (r.serial.equalsIgnoreCase(serial) && other != a) {
                    o.addProperty("status", "conflict");
                    o.addProperty("message", "Este router ya está vinculado a otra cuenta");
                    return o;
                }
            }
        }
        Router known = null;
        for (Router r : a.routers) {
            if (r.serial.equalsIgnoreCase(serial)) {
                known = r;
            }
        }
        if (known == null && !active(a) && trialExpired(a)) {
            o.addProperty("status", "subscription_required");
            o.addProperty("message", "Tu prueba terminó: activa un plan para vincular routers");
            return o;
        }
        if (known == null && !active(a) && a.routers.size() >= TRIAL_ROUTERS) {
            o.addProperty("status", "limit_reached");
            o.addProperty("message", "Tu plan permite " + TRIAL_ROUTERS + " router");
            return o;
        }
        Router r = known != null ? known : new Router();
        if (known == null) {
            r.id = "r-" + (++counter);
            r.tenantId = a.tenantId;
            a.routers.add(r);
        }
        r.serial = serial;
        r.identity = str(b, "identity");
        r.model = str(b, "model");
        r.rosVersion = str(b, "ros_version");
        r.ip = str(b, "local_ip");
        r.mode = str(b, "mode");
        o.addProperty("status", known != null ? "updated" : "created");
        o.addProperty("success", true);
        o.addProperty("router_id", r.id);
        o.addProperty("is_trial", !active(a));
        o.addProperty("remaining_vouchers", Math.max(0, TRIAL_VOUCHERS - a.vouchersIssued));
        if (!"fichas_only".equals(r.mode)) {
            o.addProperty("wireguard_command", WIREGUARD_COMMAND);
            o.addProperty("wireguard_bootstrap_url", url + "/wg/" + r.id);
            o.addProperty("enrollment_id", "enr-" + r.id);
        }
        o.addProperty("message", "Router registrado con éxito");
        return o;
    }

    private JsonObject generate(JsonObject b) {
        Account a = owner(b);
        int quantity = b.get("quantity").getAsInt();
        if (quantity < 1 || quantity > 200) {
            throw new Refusal(422, "La cantidad debe estar entre 1 y 200");
        }
        if (!active(a) && (trialExpired(a) || a.vouchersIssued + quantity > TRIAL_VOUCHERS)) {
            throw new Refusal(402, "Límite de prueba alcanzado");
        }
        a.vouchersIssued += quantity;
        JsonArray pins = new JsonArray();
        String prefix = str(b, "prefix");
        for (int i = 0; i < quantity; i++) {
            pins.add(prefix + digits(6));
        }
        JsonObject o = ok();
        o.addProperty("batch_id", "b-" + (++counter));
        o.addProperty("quantity_created", quantity);
        o.addProperty("is_trial", !active(a));
        o.addProperty("remaining_trial_vouchers", Math.max(0, TRIAL_VOUCHERS - a.vouchersIssued));
        o.addProperty("is_roaming", b.has("is_roaming") && b.get("is_roaming").getAsBoolean());
        o.addProperty("message", quantity + " fichas generadas");
        o.add("pins", pins);
        for (JsonElement pin : pins) {
            pushUser(b, pin.getAsString(), str(b, "plan_name"));
        }
        return o;
    }

    /** Adds the voucher as a hotspot user on the router linked under the request's router_id, if any. */
    private void pushUser(JsonObject b, String pin, String comment) {
        routeros.RouterOsStandIn r = tunnels.get(str(b, "router_id"));
        if (r == null) {
            return;
        }
        // "Ilimitado" time and "Sin límite" speed are no limit, so the user gets none.
        List<String> words = new ArrayList<>(List.of("=name=" + pin, "=password=" + pin, "=comment=" + comment));
        String time = str(b, "time_limit"), rate = str(b, "rate_limit");
        if (!time.isEmpty() && !time.equalsIgnoreCase("Ilimitado")) words.add("=limit-uptime=" + time);
        if (!rate.isEmpty() && !rate.equalsIgnoreCase("Sin límite")) words.add("=rate-limit=" + rate);
        try {
            r.api("/ip/hotspot/user/add", words.toArray(new String[0]));
        } catch (routeros.RouterOsStandIn.Trap e) {
            throw new Refusal(409, e.getMessage());
        }
    }

    private JsonObject activateQr(HttpExchange ex, JsonObject b) {
        String token = str(b, "qr_token");
        token = token.substring(token.lastIndexOf('/') + 1);
        Store s = null;
        for (Store candidate : stores.values()) {
            if (candidate.qrToken.equals(token)) {
                s = candidate;
            }
        }
        if (s == null) {
            throw new Refusal(404, "Código QR no válido");
        }
        String device = str(b, "device_id");
        if (s.deviceId != null && !s.deviceId.equals(device)) {
            JsonObject alert = new JsonObject();
            alert.addProperty("tenant_id", s.tenantId);
            alert.addProperty("pos_name", s.name);
            alert.addProperty("attacker_device_model", str(b, "device_model"));
            alert.addProperty("ip_address", ex.getRemoteAddress().getAddress().getHostAddress());
            alerts.add(alert);
            throw new Refusal(403, "Este QR ya está vinculado a otro celular");
        }
        boolean first = s.deviceId == null;
        if (first) {
            s.deviceId = device;
            s.deviceName = str(b, "device_model");
            s.deviceToken = "dev-" + UUID.randomUUID();
            s.pin = digits(4);
        }
        JsonObject o = storeJson(s);
        o.addProperty("is_first_activation", first);
        o.addProperty("pin", s.pin);
        o.addProperty("device_token", s.deviceToken);
        o.addProperty("bound_device_name", s.deviceName);
        Router r = null;
        for (Account a : accounts.values()) {
            for (Router candidate : a.routers) {
                if (candidate.id.equals(s.routerId)) {
                    r = candidate;
                }
            }
        }
        JsonArray plans = new JsonArray();
        if (r != null) {
            o.addProperty("router_name", r.identity);
            o.addProperty("router_ip", r.ip);
            o.addProperty("router_port", 8728);
            o.addProperty("router_serial", r.serial);
            o.addProperty("router_model", r.model);
            int n = 0;
            for (String line : r.plans) {
                String[] f = line.split("\\|");
                JsonObject plan = new JsonObject();
                plan.addProperty("id", ++n);
                plan.addProperty("name", f[0]);
                plan.addProperty("price", f[1]);
                plan.addProperty("time_limit", f[2]);
                plan.addProperty("rate_limit", f[3]);
                plans.add(plan);
            }
        }
        o.add("plans", plans);
        o.addProperty("message", first ? "Celular vinculado a la tienda" : "Tienda reactivada en este celular");
        return o;
    }

    private JsonObject storeJson(Store s) {
        JsonObject o = ok();
        o.addProperty("pos_id", s.id);
        o.addProperty("name", s.name);
        o.addProperty("tenant_id", s.tenantId);
        o.addProperty("router_id", s.routerId);
        o.addProperty("business_mode", s.businessMode);
        o.addProperty("commission_pct", s.commissionPct);
        o.addProperty("prepaid_balance_cents", s.balanceCents);
        o.addProperty("unsettled_debt_cents", s.debtCents);
        return o;
    }

    private JsonObject sale(Store s, JsonObject b, long price, String plan, String pin, String source) {
        if (!s.active) {
            throw new Refusal(403, "La tienda está pausada");
        }
        long commission = Math.round(price * s.commissionPct / 100.0);
        long net = price - commission;
        if ("prepaid".equals(s.businessMode)) {
            if (s.balanceCents < net) {
                throw new Refusal(402, "Saldo prepagado insuficiente");
            }
            s.balanceCents -= net;
        } else {
            s.debtCents += net;
        }
        JsonObject sale = new JsonObject();
        sale.addProperty("at", System.currentTimeMillis());
        sale.addProperty("price_cents", price);
        sale.addProperty("commission_cents", commission);
        sale.addProperty("plan_name", plan);
        sale.addProperty("pin", pin);
        sale.addProperty("source", source);
        sale.addProperty("cashier_name", str(b, "cashier_name"));
        s.sales.add(sale);
        JsonObject o = storeJson(s);
        o.addProperty("price_cents", price);
        o.addProperty("commission_cents", commission);
        o.addProperty("net_cents", net);
        return o;
    }

    private JsonObject salesToday(Store s, String since) {
        long start = since != null && !since.isEmpty() ? Long.parseLong(since)
            : startOfToday();
        long count = 0, total = 0, commission = 0, manualCount = 0, manualCents = 0, qrCount = 0, qrCents = 0;
        for (JsonObject sale : s.sales) {
            if (sale.get("at").getAsLong() < start) {
                continue;
            }
            long price = sale.get("price_cents").getAsLong();
            count++;
            total += price;
            commission += sale.get("commission_cents").getAsLong();
            if ("qr".equals(str(sale, "source"))) {
                qrCount++;
                qrCents += price;
            } else {
                manualCount++;
                manualCents += price;
            }
        }
        JsonObject o = storeJson(s);
        o.addProperty("date", java.time.LocalDate.now().toString());
        o.addProperty("vouchers_count", count);
        o.addProperty("total_sales_cents", total);
        o.addProperty("commission_earned_cents", commission);
        o.addProperty("net_for_owner_cents", total - commission);
        o.addProperty("manual_sales_count", manualCount);
        o.addProperty("manual_sales_cents", manualCents);
        o.addProperty("qr_sales_count", qrCount);
        o.addProperty("qr_sales_cents", qrCents);
        return o;
    }
}
