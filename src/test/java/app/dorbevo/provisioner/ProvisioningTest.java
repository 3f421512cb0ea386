/*
 * Robolectric tests open MainActivity's active-router menu and drive the audit, link, WireGuard
 * and unlink dialogs against the shared RouterOS router and the cloud from StandIns. start() gives
 * each test a fresh random serial on the router and signs an account in with that router saved. It
 * also wraps the activity's OkHttp client with an interceptor that records each JSON request body
 * in sent, keyed by URL path, so tests can check what the app told the cloud. Views are reached by
 * raw resource id numbers and dialogs by polling their text in waitForDialog; tearDown puts back
 * the serial, resource values and marker rows the tests change.
 */
package app.dorbevo.provisioner;

import static app.dorbevo.provisioner.StandIns.showing;
import static app.dorbevo.provisioner.StandIns.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dorbevo.handlers.RouterSessionStore;

import cloud.CloudStandIn;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okio.Buffer;

import routeros.RouterOsStandIn;

/**
 * J22 security audit, J23 linking a router to the cloud, J29 the WireGuard cloud link and J30
 * unlinking, each started from the active-router menu against the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    /**
     * Written back as the routerboard serial after every test; PortalDesignerTest expects the same
     * value as the stored router MAC.
     */
    private static final String SEED_SERIAL = "HE10A2B3C4D";
    /**
     * Positions in the active-router menu list, passed to menu().
     */
    private static final int MENU_WIREGUARD = 3;
    private static final int MENU_UNLINK = 5;
    private static final int MENU_AUDIT = 6;

    /**
     * Kept so tearDown can take the activity down through its lifecycle.
     */
    private ActivityController<MainActivity> controller;
    private RouterOsStandIn router;
    private CloudStandIn cloud;
    private CloudStandIn.Account account;
    private String serial;
    /** The JSON body the app last sent to each cloud path. */
    private final Map<String, JsonObject> sent = new ConcurrentHashMap<>();

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Pauses, stops and destroys in the order Android would, so the activity's teardown
            // code runs between tests.
            controller.pause().stop().destroy();
        }
        // A test that never reached start() has nothing on the router to put back.
        if (router == null) {
            return;
        }
        // The RouterOS stand-in is shared by the whole test JVM: put back what these tests change.
        router.api("/system/routerboard/set", "=serial-number=" + SEED_SERIAL);
        // These are the values the audit test expects to read, 9552 KB of flash and version
        // 7.14.3, so the flash and version tests must not leak theirs.
        router.api("/system/resource/set", "=free-hdd-space=9781248", "=version=7.14.3 (stable)");
        for (String menu : new String[]{"/interface/wireguard", "/ip/hotspot/walled-garden", "/user"}) {
            for (Map<String, String> row : router.table(menu)) {
                // The regex is matched against the whole row map, so any key or value containing a
                // marker counts. For example, a user row with comment aura-cloud is removed, while
                // admin is kept.
                if (row.toString().matches(".*(aura|DorbeVo|velora).*")) {
                    router.api(menu + "/remove", "=.id=" + row.get(".id"));
                }
            }
        }
    }

    @Test
    public void auditListsEachCheckAndRecommendsCloudWireGuard() throws Exception {
        MainActivity main = start();
        AlertDialog audit = openAudit(main);

        // The checks are read from the view with that id, which is also how openAudit recognises
        // the audit dialog.
        String checks = textOf(audit.findViewById(2131231253));
        assertTrue(checks, checks.contains("RouterOS 7.14.3"));
        // The router reports 9781248 bytes free, and 9781248 / 1024 = 9552 KB.
        assertTrue(checks, checks.contains("Memoria flash libre: 9552 KB"));
        assertTrue(checks, checks.contains("API RouterOS activa (puerto " + router.apiPort + ")"));
        assertTrue(checks, checks.contains("Servidor Hotspot configurado"));
        assertTrue(checks, checks.contains("NAT (masquerade) activo"));
        assertTrue(checks, checks.contains("Sin perfiles de fichas"));
        String header = textOf(audit.getWindow().getDecorView());
        assertTrue(header, header.contains("127.0.0.1 \u00b7 RBD52G-5HacD2HnD \u00b7 RouterOS 7.14.3"));
        // Per the test name, the audit's recommendation shows as which radio is checked; a router
        // that passes every check gets this one.
        assertTrue(((RadioButton) audit.findViewById(2131231406)).isChecked());
    }

    @Test
    public void lowFlashFailsTheAuditAndRefusesTheCloudTunnel() throws Exception {
        MainActivity main = start();
        // 524288 bytes is 512 KB, which the audit reports as insufficient.
        router.api("/system/resource/set", "=free-hdd-space=524288");
        AlertDialog audit = openAudit(main);

        assertTrue(textOf(audit.findViewById(2131231253)).contains("Memoria flash insuficiente (512 KB libres)"));
        assertTrue(((RadioButton) audit.findViewById(2131231408)).isChecked());
        // Choosing the other mode here is refused with a toast and leaves the first radio
        // unchecked.
        audit.findViewById(2131231003).performClick();
        assertEquals("Memoria flash insuficiente para t\u00fanel Cloud", ShadowToast.getTextOfLatestToast());
        assertFalse(((RadioButton) audit.findViewById(2131231406)).isChecked());
    }

    @Test
    public void routerOsV6AndAnUnreadableRouterAreAuditedForVouchersOnly() throws Exception {
        MainActivity main = start();
        router.api("/system/resource/set", "=version=6.49.10 (long-term)");
        AlertDialog audit = openAudit(main);
        assertTrue(textOf(audit.findViewById(2131231253)).contains("RouterOS 6.49.10 (long-term): el t\u00fanel WireGuard Cloud requiere RouterOS v7"));
        assertTrue(((RadioButton) audit.findViewById(2131231408)).isChecked());
        audit.dismiss();

        // Wrong stored credentials: the API checks cannot run and a minimal report is shown.
        main.sessionStore.saveRouterConfig("127.0.0.1", "MikroTik", "RBD52G-5HacD2HnD", serial, router.user, "otra-clave",
                router.apiPort, router.httpPort);
        audit = openAudit(main);
        String checks = textOf(audit.findViewById(2131231253));
        assertTrue(checks, checks.contains("Conexi\u00f3n b\u00e1sica establecida con 127.0.0.1"));
        assertTrue(checks, checks.contains("No se pudo obtener informaci\u00f3n detallada de recursos por API."));
        assertTrue(((RadioButton) audit.findViewById(2131231408)).isChecked());
    }

    @Test
    public void linkVouchersOnlyRegistersTheRouterAndRunsTheOnboardScript() throws Exception {
        MainActivity main = start();
        AlertDialog audit = openAudit(main);
        // The option is picked and the name typed before the link button is clicked; the name
        // becomes the cloud identity.
        audit.findViewById(2131231004).performClick();
        ((TextView) audit.findViewById(2131231123)).setText("Cafe Centro");
        audit.findViewById(2131230830).performClick();

        Dialog done = waitForDialog(d -> textOf(d).contains("MikroTik Vinculado con \u00c9xito"));
        String text = textOf(done);
        assertTrue(text, text.contains("Equipo: Cafe Centro (RBD52G-5HacD2HnD)"));
        assertTrue(text, text.contains("Modo Solo Fichas activo"));
        // The cloud holds the router under the signed-in e-mail, with the identity and the model
        // each in its own field.
        assertEquals(1, account.routers.size());
        CloudStandIn.Router linked = account.routers.get(0);
        assertEquals(serial, linked.serial);
        assertEquals("Cafe Centro", linked.identity);
        assertEquals("RBD52G-5HacD2HnD", linked.model);
        assertEquals("fichas_only", linked.mode);
        // The body comes from the interceptor installed in start(); the identity sent is the
        // router's, not the typed name.
        JsonObject onboard = sent.get("/api/v1/provision/onboard-script");
        assertEquals(account.email, onboard.get("user_email").getAsString());
        assertEquals("MikroTik", onboard.get("identity").getAsString());
        assertEquals("RBD52G-5HacD2HnD", onboard.get("model").getAsString());
        // The onboard script ran on the router and the walled garden lets the cloud through.
        assertTrue(hasRow("/user", "name", "svc-" + linked.id));
        // In vouchers-only mode the onboard script adds the service user and walled garden but no
        // tunnel.
        assertFalse(hasRow("/interface/wireguard", "name", "wg-aura"));
        assertTrue(hasRow("/ip/hotspot/walled-garden", "dst-host", "*.velora.example"));
        RouterSessionStore store = main.sessionStore;
        // After linking, the session stores the serial as the router MAC and the typed name as the
        // router name.
        assertEquals(serial, store.getRouterMac());
        assertEquals("Cafe Centro", store.getRouterName());
        assertEquals(serial, store.loadRouters().get(0).serialNumber);
    }

    @Test
    public void linkInCloudWireGuardModeLeavesTheTunnelOnTheRouter() throws Exception {
        MainActivity main = start();
        AlertDialog audit = openAudit(main);
        // Clicking link without picking an option uses the mode that is preselected, which the
        // cloud records as cloud_wireguard.
        audit.findViewById(2131230830).performClick();

        Dialog done = waitForDialog(d -> textOf(d).contains("MikroTik Vinculado con \u00c9xito"));
        assertTrue(textOf(done), textOf(done).contains("\u2713 Enlace secundario WireGuard Cloud activo"));
        CloudStandIn.Router linked = account.routers.get(0);
        assertEquals("cloud_wireguard", linked.mode);
        assertTrue(hasRow("/interface/wireguard", "name", "wg-aura"));
        done.dismiss();

        // The router already holds the tunnel and the service user: the one-click WireGuard link
        // and a second link of the same router both run the cloud's scripts again.
        menu(main, MENU_WIREGUARD);
        Dialog connected = waitForDialog(d -> textOf(d).contains("WireGuard Conectado"));
        assertTrue(textOf(connected), textOf(connected).contains("Serial: " + serial));
        assertTrue(linked.wireguardOnline);
        connected.dismiss();
        openAudit(main).findViewById(2131230830).performClick();
        done = waitForDialog(d -> textOf(d).contains("MikroTik Vinculado con \u00c9xito"));
        assertTrue(textOf(done), textOf(done).contains("\u2713 Enlace secundario WireGuard Cloud activo"));
        assertEquals(1, router.table("/interface/wireguard").stream().filter(r -> "wg-aura".equals(r.get("name"))).count());
        assertEquals(1, router.table("/user").stream().filter(r -> ("svc-" + linked.id).equals(r.get("name"))).count());
    }

    @Test
    public void cloudRefusalsStopBeforeAnyRouterChange() throws Exception {
        MainActivity main = start();
        // A second router already on the account makes the link stop at the limit refusal.
        CloudStandIn.Router other = new CloudStandIn.Router();
        other.id = "r-otro-" + serial;
        other.serial = "OTRO-" + serial;
        other.tenantId = account.tenantId;
        account.routers.add(other);
        assertRefused(main, "L\u00edmite de Routers Alcanzado");

        account.routers.clear();
        // Moves the account's creation back (TRIAL_DAYS + 1) days of 86,400,000 ms each, so the
        // trial has run out.
        account.createdAt -= (CloudStandIn.TRIAL_DAYS + 1) * 86_400_000L;
        assertRefused(main, "Suscripci\u00f3n Requerida");

        // Resets the creation time so only the ownership conflict remains.
        account.createdAt = System.currentTimeMillis();
        CloudStandIn.Account owner = cloud.createAccount("otro-" + serial + "@correo.test", "secreta1", "Otro");
        CloudStandIn.Router taken = new CloudStandIn.Router();
        taken.id = "r-ajeno-" + serial;
        taken.serial = serial;
        taken.tenantId = owner.tenantId;
        owner.routers.add(taken);
        // Another account's router: the registration's "conflict" does not stop the link, and the
        // cloud keeps the router with its owner.
        openAudit(main).findViewById(2131230830).performClick();
        waitForDialog(d -> textOf(d).contains("MikroTik Vinculado con \u00c9xito"));
        assertTrue(account.routers.isEmpty());
        assertEquals(1, owner.routers.size());
    }

    @Test
    public void wireGuardLinkRunsTheCloudCommandOnTheRouter() throws Exception {
        MainActivity main = start();
        // The cloud must know the router for the WireGuard link to be offered, so it is registered
        // first.
        CloudStandIn.Router linked = registered();
        menu(main, MENU_WIREGUARD);

        Dialog done = waitForDialog(d -> textOf(d).contains("WireGuard Conectado"));
        assertTrue(textOf(done).contains("Serial: " + serial));
        // The result includes an enrolment name built from the cloud router id.
        assertTrue(textOf(done).contains("enr-" + linked.id));
        assertTrue(linked.wireguardOnline);
        assertEquals(account.email, sent.get("/api/v1/provision/wireguard-bootstrap").get("email").getAsString());
        assertTrue(hasRow("/interface/wireguard", "name", "wg-aura"));
    }

    @Test
    public void wireGuardLinkForARouterTheCloudDoesNotKnowShowsTheRefusal() throws Exception {
        MainActivity main = start();
        // Commands before the menu click are skipped, so only ones this attempt sends are checked
        // for scripts.
        int before = router.commands().size();
        menu(main, MENU_WIREGUARD);

        Dialog refused = waitForDialog(d -> textOf(d).contains("Enlace No Disponible"));
        assertTrue(textOf(refused), textOf(refused).contains("Router no encontrado"));
        for (String command : router.commands().subList(before, router.commands().size())) {
            assertFalse(command, command.startsWith("/system/script"));
        }
    }

    @Test
    public void unlinkFreesTheRouterInTheCloudAndCleansIt() throws Exception {
        MainActivity main = start();
        registered();
        // Marker rows like those a cloud link leaves, so the unlink cleanup has something to
        // remove.
        router.api("/interface/wireguard/add", "=name=wg-aura", "=comment=aura-cloud");
        router.api("/ip/hotspot/walled-garden/add", "=dst-host=velora.example", "=comment=DorbeVo-Cloud");
        router.api("/user/add", "=name=svc-" + serial, "=group=full", "=comment=aura-cloud");
        menu(main, MENU_UNLINK);

        // The confirm is told apart from other dialogs by its accept button plus the title text.
        Dialog confirm = waitForDialog(d -> d.findViewById(R.id.btn_confirm_accept) != null && textOf(d).contains("Desvincular Router"));
        assertTrue(textOf(confirm).contains("(" + serial + ")"));
        confirm.findViewById(R.id.btn_confirm_accept).performClick();

        Dialog done = waitForDialog(d -> textOf(d).contains("Desvinculaci\u00f3n Completada"));
        String text = textOf(done);
        assertTrue(text, text.contains("desvinculado con \u00e9xito"));
        assertFalse(text, text.contains("Aviso"));
        assertTrue(account.routers.isEmpty());
        assertEquals(account.email, sent.get("/api/v1/provision/unlink-router").get("user_email").getAsString());
        assertFalse(hasRow("/interface/wireguard", "name", "wg-aura"));
        assertFalse(hasRow("/ip/hotspot/walled-garden", "dst-host", "velora.example"));
        assertFalse(hasRow("/user", "name", "svc-" + serial));
        // The cleanup removes only marker rows; the router's own admin user stays.
        assertTrue(hasRow("/user", "name", "admin"));
        // Unlinking also clears the active router's IP from the session.
        assertFalse(main.sessionStore.hasRouterIp());
    }

    // ---------------------------------------------------------------- helpers

    /** A signed-in trial owner whose active router is the RouterOS stand-in, with its own serial. */
    private MainActivity start() throws Exception {
        cloud = StandIns.cloud();
        router = StandIns.router();
        // "HE" plus eight random upper-case characters, written to the routerboard so audits and
        // links read this test's own serial.
        serial = "HE" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        router.api("/system/routerboard/set", "=serial-number=" + serial);
        account = StandIns.account();
        RouterSessionStore store = StandIns.signIn(account);
        store.saveRouterConfig("127.0.0.1", "MikroTik", "RBD52G-5HacD2HnD", serial, router.user, router.password,
                router.apiPort, router.httpPort);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The executor's client is rebuilt with a recording interceptor; requests made before this
        // swap are not captured.
        main.taskExecutor.second = ((OkHttpClient) main.taskExecutor.second).newBuilder().addInterceptor(chain -> {
            if (chain.request().body() != null) {
                Buffer body = new Buffer();
                chain.request().body().writeTo(body);
                String json = body.readUtf8();
                // Only bodies that look like JSON objects are parsed; a later request to the same
                // path overwrites the earlier body.
                if (json.startsWith("{")) {
                    sent.put(chain.request().url().encodedPath(), JsonParser.parseString(json).getAsJsonObject());
                }
            }
            // The request goes on unchanged, so the cloud still receives it.
            return chain.proceed(chain.request());
        }).build();
        // Lets MainActivity's startup work run before the test opens menus.
        StandIns.settle(300);
        return main;
    }

    /** The router as the cloud holds it once this account has linked it. */
    private CloudStandIn.Router registered() {
        CloudStandIn.Router r = new CloudStandIn.Router();
        // The id r-<serial> is what the WireGuard enrolment name and the service user names are
        // built from.
        r.id = "r-" + serial;
        r.serial = serial;
        r.tenantId = account.tenantId;
        account.routers.add(r);
        return r;
    }

    /** Opens the active-router menu from its button and picks an item. */
    private void menu(MainActivity main, int item) throws Exception {
        // Opens the menu through the view with that id and takes the dialog it shows as the latest
        // one.
        main.findViewById(2131230987).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        // getView builds a fresh row view for the position, so the click works even before the
        // list has laid out its children.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        StandIns.settle(50);
    }

    private AlertDialog openAudit(MainActivity main) throws Exception {
        menu(main, MENU_AUDIT);
        // The audit is recognised by the presence of its checks view rather than by title text.
        return (AlertDialog) waitForDialog(d -> d.findViewById(2131231253) != null);
    }

    /** Starts a link from a fresh audit and checks that the refusal dialog comes with no router change. */
    private void assertRefused(MainActivity main, String expected) throws Exception {
        AlertDialog audit = openAudit(main);
        int before = router.commands().size();
        audit.findViewById(2131230830).performClick();
        Dialog refused = waitForDialog(d -> textOf(d).contains(expected));
        refused.dismiss();
        for (String command : router.commands().subList(before, router.commands().size())) {
            // After the refusal, no command sent since the click may run a script or add a row.
            assertFalse(command, command.startsWith("/system/script") || command.contains("/add"));
        }
    }

    private Dialog waitForDialog(Predicate<Dialog> match) throws Exception {
        // Polls for up to eight seconds, settling 50 ms each round so background results reach the
        // UI.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            StandIns.settle(50);
            Dialog d = showing(match);
            if (d != null) {
                return d;
            }
        }
        // On timeout, every shown dialog is listed with its showing flag and its text, so the
        // failure shows what appeared instead.
        StringBuilder seen = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            seen.append(d.isShowing()).append(": ").append(textOf(d.getWindow().getDecorView())).append('\n');
        }
        throw new AssertionError("dialog not shown; dialogs:\n" + seen);
    }

    private boolean hasRow(String menu, String key, String value) {
        for (Map<String, String> row : router.table(menu)) {
            // Exact match on one column; a row without that key never matches.
            if (value.equals(row.get(key))) {
                return true;
            }
        }
        return false;
    }
}
