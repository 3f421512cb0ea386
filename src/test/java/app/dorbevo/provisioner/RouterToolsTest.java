/*
 * Robolectric tests that drive MainActivity against a scripted router and cloud, then check
 * toasts, view texts, dialogs and the router's own tables. Each test first shapes router state
 * through api calls. It then calls open(), which registers a cloud router record carrying ISP
 * telemetry, stores the router credentials in the session store and waits for start-up sync.
 * Finally it clicks views by id and waits on the resulting toast before reading the router. The
 * cloudRouter field links open() to later steps that change what the cloud returns. Tests clear or
 * prefix what they add, so they also pass when the router tables already hold rows.
 */
package app.dorbevo.provisioner;

import static app.dorbevo.provisioner.StandIns.selectedPrinter;
import static app.dorbevo.provisioner.StandIns.toast;
import static app.dorbevo.provisioner.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dorbevo.handlers.RouterSessionStore;
import app.dorbevo.provisioner.StandIns.Paper;

import cloud.CloudStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import routeros.RouterOsStandIn;

/** J32 ISP telemetry, J33 anti-tethering, J40 vouchers on the router, J41 active hotspot sessions. */
@RunWith(RobolectricTestRunner.class)
public class RouterToolsTest {

    /**
     * Set by every open() call and read afterwards: telemetry tests change its isp object, or
     * detach it from the accounts, to alter what the next cloud refresh returns, so it is only
     * valid after open().
     */
    private CloudStandIn.Router cloudRouter;

    // ------------------------------------------------------------------ J33

    @Test
    public void antiTetheringButtonAddsTheTtlRuleThenDisablesIt() throws Exception {
        // The router object is reused, so the change-ttl rules are cleared first; otherwise
        // antiTetheringRule could find an older tagged rule and the status would not start
        // inactive.
        RouterOsStandIn router = StandIns.router();
        clearAntiTetheringRules(router);
        MainActivity main = open(router.password);
        // Before any rule is written, the status names the hotspot generically; after activation
        // it names the network read from the router, as the later assertions show.
        assertEquals("Inactivo \u00b7 Toca para proteger Hotspot", main.antiShareStatusText.getText().toString());

        // The toast wait makes sure the background write has finished before the mangle table is
        // read.
        main.findViewById(2131230986).performClick();
        waitFor(() -> "\u2713 Protecci\u00f3n Anti-Compartir ACTIVADA (TTL=1)".equals(toast()));
        Map<String, String> rule = antiTetheringRule(router);
        assertEquals("postrouting", rule.get("chain"));
        assertEquals("change-ttl", rule.get("action"));
        assertEquals("set:1", rule.get("new-ttl"));
        // The hotspot network comes from the address commented "hotspot network".
        assertEquals("12.12.0.0/20", rule.get("dst-address"));
        // The router reports the rule's enabled state as the string "false", not as a boolean.
        assertEquals("false", rule.get("disabled"));
        // The packet count is 0 because nothing has passed through the new rule yet; the network
        // in brackets is the same one written to dst-address.
        assertEquals("Activo \u00b7 0 paquetes filtrados (12.12.0.0/20)", main.antiShareStatusText.getText().toString());
        assertEquals("Desactivar", main.antiShareToggleButton.getText().toString());

        // A second click on the same view turns the rule off; the rule is disabled in place rather
        // than removed.
        main.findViewById(2131230986).performClick();
        waitFor(() -> "Protecci\u00f3n Anti-Compartir DESACTIVADA".equals(toast()));
        assertEquals("true", antiTetheringRule(router).get("disabled"));
        // Exactly one tagged rule after an enable and a disable proves that neither step adds a
        // second rule.
        assertEquals(1, count(router, "/ip/firewall/mangle", "comment", "AURA-ANTI-TETHERING"));
        assertEquals("Inactivo \u00b7 Toca para proteger 12.12.0.0/20", main.antiShareStatusText.getText().toString());
        assertEquals("Activar (TTL=1)", main.antiShareToggleButton.getText().toString());
    }

    @Test
    public void antiTetheringAdoptsAnUntaggedTtlRuleAndReportsBadCredentials() throws Exception {
        RouterOsStandIn router = StandIns.router();
        clearAntiTetheringRules(router);
        // An untagged, disabled forward-chain TTL rule with new-ttl 1; the click must take this
        // rule over instead of adding its own.
        router.api("/ip/firewall/mangle/add", "=chain=forward", "=action=change-ttl", "=new-ttl=1", "=disabled=yes");
        MainActivity main = open(router.password);
        main.findViewById(2131230986).performClick();
        waitFor(() -> "\u2713 Protecci\u00f3n Anti-Compartir ACTIVADA (TTL=1)".equals(toast()));
        // The existing rule is rewritten and tagged, not duplicated.
        assertEquals(1, count(router, "/ip/firewall/mangle", "action", "change-ttl"));
        Map<String, String> rule = antiTetheringRule(router);
        // Adopting the rule also moves it from forward to postrouting and enables it.
        assertEquals("postrouting", rule.get("chain"));
        assertEquals("false", rule.get("disabled"));

        // Wrong router password: nothing changes and the row keeps the last state.
        storeOf(main).edit().putString("router_pass", "otra").commit();
        // This click reads the password just committed to the preferences; commit() is
        // synchronous, so the change is in place before the click.
        main.findViewById(2131230986).performClick();
        waitFor(() -> toast().startsWith("Error al configurar Anti-Tethering"));
        // The failed call leaves the router rule enabled, and the button text still reflects the
        // last successful state.
        assertEquals("false", antiTetheringRule(router).get("disabled"));
        assertEquals("Desactivar", main.antiShareToggleButton.getText().toString());
    }

    // ------------------------------------------------------------------ J32

    @Test
    public void ispButtonShowsTheCloudTelemetryAndRefreshReadsItAgain() throws Exception {
        RouterOsStandIn router = StandIns.router();
        // The trailing arguments are key/value pairs that open() copies into the cloud router's
        // isp object.
        MainActivity main = open(router.password, "isp_name", "Telmex Infinitum", "latency_ms", 22.5, "packet_loss_percent", 0,
                "status_label", "Enlace Estable", "wan_ip", "189.203.10.7");
        // The start-up fetch fills lastIspStatus; the row checks below only hold after it
        // succeeds.
        waitFor(() -> main.lastIspStatus != null && main.lastIspStatus.success);
        assertEquals(View.VISIBLE, main.ispDiagnosticsRow.getVisibility());
        assertEquals("Enlace: Telmex Infinitum", main.ispNameText.getText().toString());

        // The dialog is built from lastIspStatus, so it can be read straight after the click,
        // without waiting.
        main.findViewById(2131230971).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Telemetr\u00eda de Enlace WAN", text(dialog, 2131231643));
        assertEquals("Telmex Infinitum", text(dialog, 2131231637));
        // With inputs of 22.5 ms latency and 0 % loss, the dialog shows the labels Excelente and
        // Sin micro-cortes.
        assertEquals("22.5 ms", text(dialog, 2131231638));
        assertEquals("Excelente", text(dialog, 2131231639));
        assertEquals("0 %", text(dialog, 2131231640));
        assertEquals("Sin micro-cortes", text(dialog, 2131231641));
        assertEquals("189.203.10.7", text(dialog, 2131231644));
        // The view with this id stays gone when the boolean ISP flag is absent; the boolean-flag
        // test below expects it to be visible.
        assertEquals(View.GONE, dialog.findViewById(2131231232).getVisibility());
        View optimize = dialog.findViewById(2131230919);
        assertTrue(optimize.isShown());
        assertEquals("\u26a1 Aplicar Resiliencia Hotspot", ((TextView) optimize).getText().toString());

        // Changing the shared isp object alters the next cloud response: 120.0 ms and 12 % then
        // map to Alta and Intermitente.
        cloudRouter.isp.addProperty("latency_ms", 120.0);
        cloudRouter.isp.addProperty("packet_loss_percent", 12);
        // Refresh closes this dialog and opens a new one after a fresh fetch, so the wait compares
        // dialog identity and checks for the latency field.
        dialog.findViewById(2131230920).performClick();
        assertFalse(dialog.isShowing());
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(2131231638) != null);
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("120.0 ms", text(again, 2131231638));
        assertEquals("Alta", text(again, 2131231639));
        assertEquals("12 %", text(again, 2131231640));
        assertEquals("Intermitente", text(again, 2131231641));
        // A successful refresh also replaces lastIspStatus, not only the dialog.
        assertEquals(120.0, main.lastIspStatus.latencyMs, 0.0);
    }

    @Test
    public void failedRefreshKeepsTheLastGoodTelemetry() throws Exception {
        RouterOsStandIn router = StandIns.router();
        // 40.0 ms and 2 % map to Estable and Handoff leve, as the assertions below require.
        MainActivity main = open(router.password, "isp_name", "Megacable", "latency_ms", 40.0, "packet_loss_percent", 2);
        waitFor(() -> main.lastIspStatus != null && main.lastIspStatus.success);
        main.findViewById(2131230971).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Estable", text(dialog, 2131231639));
        assertEquals("Handoff leve", text(dialog, 2131231641));

        // The cloud no longer knows the router: the refresh fails and the dialog shows the last
        // good reading again.
        CloudStandIn cloud = StandIns.cloud();
        // Uses the same monitor that open() holds when it adds the router, so the account lists
        // are not changed while another thread holds that lock.
        synchronized (cloud) {
            cloud.accounts.values().forEach(a -> a.routers.remove(cloudRouter));
        }
        // With the router detached, the fetch fails; the new dialog is filled from the previous
        // reading instead of showing empty fields.
        dialog.findViewById(2131230920).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().findViewById(2131231637) != null);
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("Megacable", text(again, 2131231637));
        assertEquals("40.0 ms", text(again, 2131231638));
        // A failed fetch does not overwrite lastIspStatus.
        assertEquals("Megacable", main.lastIspStatus.ispName);
    }

    @Test
    public void starlinkOptimizeTunesEveryHotspotProfileAndOpensTheDish() throws Exception {
        RouterOsStandIn router = StandIns.router();
        // The boolean flag switches the row name, the dialog title, the extra view and the
        // optimize button label.
        MainActivity main = open(router.password, "is_starlink", true, "isp_name", "Starlink", "latency_ms", 48.0,
                "packet_loss_percent", 3, "status_label", "Handoff orbital");
        waitFor(() -> main.lastIspStatus != null && main.lastIspStatus.success);
        assertEquals("Starlink Satelital (SpaceX)", main.ispNameText.getText().toString());
        main.findViewById(2131230971).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Modo Starlink Satelital", text(dialog, 2131231643));
        assertEquals(View.VISIBLE, dialog.findViewById(2131231232).getVisibility());
        assertEquals("\ud83d\udef0\ufe0f Optimizar Hotspot para Starlink", text(dialog, 2131230919));

        // The optimize action writes to the router, so the result is checked only after the
        // success toast.
        dialog.findViewById(2131230919).performClick();
        waitFor(() -> toast().startsWith("\u2713 Hotspot optimizado para Starlink"));
        // Every hotspot profile row must carry the three timeouts, not just the first one.
        for (Map<String, String> profile : router.table("/ip/hotspot/profile")) {
            assertEquals("3m", profile.get("keepalive-timeout"));
            assertEquals("15m", profile.get("idle-timeout"));
            assertEquals("3d", profile.get("mac-cookie-timeout"));
        }
        // The command log shows a REST PATCH on profile *2, so profiles after the first are also
        // updated, over the HTTP API.
        assertTrue(router.commands().contains("REST PATCH /rest/ip/hotspot/profile/*2"));
        // Optimizing also adds a walled-garden entry for that host.
        assertTrue(router.table("/ip/hotspot/walled-garden").stream().anyMatch(r -> "192.168.100.1".equals(r.get("dst-host"))));
    }

    // ------------------------------------------------------------------ J40

    @Test
    public void vouchersTabListsRouterUsersAndFiltersThem() throws Exception {
        RouterOsStandIn router = StandIns.router();
        // A random prefix keeps these user names apart from users that other tests add to the same
        // router, so searches match only this test's four users.
        String p = "v" + UUID.randomUUID().toString().substring(0, 5);
        // The four users cover each status: unused with a limit and a comment, used with uptime
        // and traffic, one with an active session, and disabled.
        router.api("/ip/hotspot/user/add", "=name=" + p + "libre", "=profile=1 Hora", "=limit-uptime=1h", "=comment=mostrador");
        router.api("/ip/hotspot/user/add", "=name=" + p + "usada", "=profile=1 Dia", "=uptime=2h15m", "=bytes-in=1048576", "=bytes-out=524288");
        router.api("/ip/hotspot/user/add", "=name=" + p + "conectada", "=profile=1 Hora", "=uptime=5m");
        router.api("/ip/hotspot/user/add", "=name=" + p + "baja", "=profile=1 Hora", "=disabled=yes");
        // This active session is what makes the third user show "Conectada ahora" rather than a
        // plain in-use state.
        router.api("/ip/hotspot/active/add", "=user=" + p + "conectada", "=address=12.12.0.40", "=mac-address=AA:BB:CC:00:00:40", "=uptime=5m");
        MainActivity main = open(router.password);

        main.findViewById(2131231100).performClick();
        waitFor(() -> pins(main).contains("PIN: " + p + "libre"));
        // Totals come from the table because the user list is shared; subtracting one excludes
        // default-trial, which the summary does not count.
        int total = router.table("/ip/hotspot/user").size() - 1; // without default-trial
        assertEquals(total + " fichas registradas en MikroTik", main.voucherCountSummary.getText().toString());
        assertEquals("\ud83c\udf9f\ufe0f Fichas (" + total + ")", main.vouchersTabButton.getText().toString());

        // Setting the search text filters synchronously, because the count is asserted
        // immediately.
        main.searchInput.setText(p);
        assertEquals(4, pins(main).size());
        assertEquals("4 coincidencia(s) de " + total + " fichas", main.voucherCountSummary.getText().toString());
        View usedRow = row(main, p + "usada");
        assertEquals("En uso (2h15m)", ((TextView) usedRow.findViewById(2131231705)).getText().toString());
        // Traffic is bytes-in plus bytes-out: 1048576 + 524288 = 1572864 bytes, which is 1.5 MB at
        // 1048576 bytes per MB.
        assertTrue(((TextView) usedRow.findViewById(2131231699)).getText().toString().contains("1.5 MB"));
        assertEquals("Conectada ahora", status(main, p + "conectada"));
        assertEquals("Desactivada", status(main, p + "baja"));
        assertEquals("Disponible", status(main, p + "libre"));

        // Each filter click narrows the list that the prefix search already limited; the expected
        // lists show which status each click keeps.
        main.findViewById(2131230882).performClick();
        assertEquals(List.of("PIN: " + p + "libre"), pins(main));
        main.findViewById(2131230884).performClick();
        assertEquals(List.of("PIN: " + p + "conectada"), pins(main));
        main.findViewById(2131230885).performClick();
        assertEquals(List.of("PIN: " + p + "usada", "PIN: " + p + "conectada", "PIN: " + p + "baja"), pins(main));
        // This click brings back all four rows before the search text is replaced.
        main.findViewById(2131230881).performClick();
        // The search also matches profile and comment.
        main.searchInput.setText("mostrador");
        assertTrue(pins(main).contains("PIN: " + p + "libre"));
        // With no match, the list holds a single message view as its first child instead of rows.
        main.searchInput.setText(p + "nada");
        assertEquals("No se encontraron fichas con el criterio \"" + p + "nada\".",
                ((TextView) main.voucherListLayout.getChildAt(0)).getText().toString());
    }

    @Test
    public void voucherRowSharesPrintsAndDeletes() throws Exception {
        RouterOsStandIn router = StandIns.router();
        // Six random characters make the PIN unique, so row() and count() find only this user.
        String pin = "v" + UUID.randomUUID().toString().substring(0, 6);
        router.api("/ip/hotspot/user/add", "=name=" + pin, "=profile=3 Horas", "=limit-uptime=3h");
        // Bluetooth and location were granted when the app first asked.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        // Permissions are granted before the activity starts, so printing does not stop at a
        // permission prompt.
        MainActivity main = open(router.password);
        main.findViewById(2131231100).performClick();
        waitFor(() -> row(main, pin) != null);

        // Share: a chooser around an ACTION_SEND text with the PIN.
        row(main, pin).findViewById(2131230964).performClick();
        // The share action starts a chooser that wraps the SEND intent; the text is read from the
        // inner intent.
        Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text carries the profile, the PIN and the limit-uptime value, in that order,
        // each on its own line.
        assertTrue(shared.contains("\ud83d\udccb *Plan:* 3 Horas\n\ud83d\udd11 *PIN:* " + pin + "\n\u23f1\ufe0f *Tiempo:* 3h\n"));

        // Print without a chosen printer: the printers screen opens.
        row(main, pin).findViewById(2131230940).performClick();
        // With no printer stored, printing shows a toast and makes the view with this id visible
        // instead of sending anything.
        assertTrue(toast().startsWith("Selecciona primero tu impresora Bluetooth"));
        assertEquals(View.VISIBLE, main.findViewById(2131231499).getVisibility());

        // Print to a paired printer over Bluetooth SPP.
        Paper printed = selectedPrinter(main.sessionStore);
        row(main, pin).findViewById(2131230940).performClick();
        waitFor(() -> ("\u2713 Ficha " + pin + " impresa con \u00e9xito").equals(toast()));
        assertTrue(printed.text().contains(pin));

        // Delete: confirm, the router drops the user and the row goes.
        row(main, pin).findViewById(2131230870).performClick();
        // Deleting asks for confirmation first; nothing reaches the router until the positive
        // button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ("Ficha " + pin + " eliminada.").equals(toast()));
        assertEquals(0, count(router, "/ip/hotspot/user", "name", pin));
        // After deletion the row is also gone from the list, not only from the router.
        assertNull(row(main, pin));
    }

    // ------------------------------------------------------------------ J41

    @Test
    public void sessionsTabListsActiveSessionsAndKicksOne() throws Exception {
        RouterOsStandIn router = StandIns.router();
        // A random prefix keeps these session users apart from sessions that other tests leave
        // behind.
        String p = "s" + UUID.randomUUID().toString().substring(0, 5);
        // Traffic is 2097152 + 1048576 = 3145728 bytes, which the row shows as 3.0 MB.
        router.api("/ip/hotspot/active/add", "=user=" + p + "ana", "=address=12.12.0.51", "=mac-address=AA:BB:CC:00:00:51",
                "=uptime=12m", "=bytes-in=2097152", "=bytes-out=1048576");
        router.api("/ip/hotspot/active/add", "=user=" + p + "luis", "=address=12.12.0.52", "=mac-address=AA:BB:CC:00:00:52", "=uptime=3m");
        MainActivity main = open(router.password);

        main.findViewById(2131231097).performClick();
        waitFor(() -> sessionRow(main, p + "luis") != null);
        // The summary counts every active session on the router, including ones from other tests,
        // so the total is read from the table.
        int total = router.table("/ip/hotspot/active").size();
        assertEquals(total + " sesi\u00f3n(es) activa(s) en el Hotspot", main.sessionsSummaryText.getText().toString());
        // The first child of a session row is the info text; the second is the clickable view used
        // for kicking.
        String info = ((TextView) ((ViewGroup) sessionRow(main, p + "ana")).getChildAt(0)).getText().toString();
        assertTrue(info.contains("12.12.0.51 \u00b7 AA:BB:CC:00:00:51"));
        assertTrue(info.contains("12m \u00b7 3.0 MB"));

        View row = sessionRow(main, p + "luis");
        ((ViewGroup) row).getChildAt(1).performClick();
        // Kicking asks for confirmation; the positive button triggers the router removal.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ("Usuario " + p + "luis expulsado.").equals(toast()));
        assertEquals(0, count(router, "/ip/hotspot/active", "user", p + "luis"));
        // Only the chosen session is removed; the other session is untouched both on the router
        // and in the list.
        assertEquals(1, count(router, "/ip/hotspot/active", "user", p + "ana"));
        assertNull(sessionRow(main, p + "luis"));
        assertNotNull(sessionRow(main, p + "ana"));

        // The refresh button, rebound by the first load, reads the sessions again.
        router.api("/ip/hotspot/active/add", "=user=" + p + "eva", "=address=12.12.0.53", "=mac-address=AA:BB:CC:00:00:53", "=uptime=1m");
        // A session added after the first load appears only after this click, so the view must be
        // wired to reload the sessions.
        main.findViewById(2131230948).performClick();
        waitFor(() -> sessionRow(main, p + "eva") != null);
        assertNotNull(sessionRow(main, p + "ana"));
    }

    @Test
    public void withoutARouterTheToolsAskForOne() throws Exception {
        // No router config is saved, so each tool checks for a router before any network work.
        StandIns.cloud();
        StandIns.signIn(StandIns.account());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(300);
        // The toasts are asserted without waiting, so the missing-router check runs synchronously
        // on click.
        main.findViewById(2131231097).performClick();
        assertEquals("Conecta primero un router para ver sesiones activas.", toast());
        main.findViewById(2131231100).performClick();
        assertEquals("Conecta primero un router para consultar fichas creadas.", toast());
        main.findViewById(2131230971).performClick();
        assertEquals("Conecta primero un router MikroTik.", toast());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * A trial account whose router (the RouterOS stand-in, under a serial of its own) is known to
     * the cloud with the given ISP telemetry, stored as the active router the way J20 stores it.
     */
    private MainActivity open(String routerPassword, Object... isp) throws Exception {
        // The password argument lets a test store credentials that differ from the router's own;
        // all callers here pass the real one.
        RouterOsStandIn router = StandIns.router();
        CloudStandIn cloud = StandIns.cloud();
        CloudStandIn.Account account = StandIns.account();
        // The serial is "HE" plus the first nine hex characters of a dash-free UUID, upper-cased
        // (11 characters in all); the cloud id is "r-" plus the lowercase serial.
        String serial = "HE" + UUID.randomUUID().toString().replace("-", "").substring(0, 9).toUpperCase();
        cloudRouter = new CloudStandIn.Router();
        cloudRouter.id = "r-" + serial.toLowerCase();
        cloudRouter.serial = serial;
        cloudRouter.identity = "MikroTik";
        cloudRouter.model = "RBD52G-5HacD2HnD";
        cloudRouter.ip = "127.0.0.1";
        cloudRouter.tenantId = account.tenantId;
        // Arguments are read in key/value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException, and a value that is not a Boolean, a Number or a String
        // throws ClassCastException.
        for (int i = 0; i < isp.length; i += 2) {
            Object v = isp[i + 1];
            if (v instanceof Boolean) {
                cloudRouter.isp.addProperty((String) isp[i], (Boolean) v);
            } else if (v instanceof Number) {
                cloudRouter.isp.addProperty((String) isp[i], (Number) v);
            } else {
                cloudRouter.isp.addProperty((String) isp[i], (String) v);
            }
        }
        // Held while adding, to match the lock the failed-refresh test takes when removing.
        synchronized (cloud) {
            account.routers.add(cloudRouter);
        }
        // Sign-in returns the session store that the activity reads; the router config must be
        // saved on it before the activity is built.
        RouterSessionStore store = StandIns.signIn(account);
        // Both the active config and the remembered-router list get the same serial and
        // credentials, so either start-up path reaches the same router.
        store.saveRouterConfig("127.0.0.1", "MikroTik", "RBD52G-5HacD2HnD", serial, router.user, routerPassword,
                router.apiPort, router.httpPort);
        store.rememberRouter(new SavedRouter("127.0.0.1", "MikroTik", "127.0.0.1", router.user, routerPassword,
                router.apiPort, router.httpPort, "MikroTik", serial, "RBD52G-5HacD2HnD"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start-up reads the router status (and the anti-tethering rule) in the background.
        waitFor(() -> !main.isSyncing);
        // Returns only after sync ends, so initial texts such as the anti-tethering status are
        // settled.
        return main;
    }

    private static SharedPreferences storeOf(MainActivity main) {
        // The cast assumes the store's prefs object is a SharedPreferences; tests use it to change
        // stored values directly.
        return (SharedPreferences) main.sessionStore.prefs;
    }

    /**
     * Removes every change-ttl rule, tagged or not, so the adopt test sees only its own untagged
     * rule.
     */
    private static void clearAntiTetheringRules(RouterOsStandIn router) throws Exception {
        for (Map<String, String> r : router.table("/ip/firewall/mangle")) {
            if ("change-ttl".equals(r.get("action"))) {
                router.api("/ip/firewall/mangle/remove", "=.id=" + r.get(".id"));
            }
        }
    }

    /**
     * Finds the rule by its comment tag; if no rule carries the tag, it fails the test and lists
     * the whole mangle table.
     */
    private static Map<String, String> antiTetheringRule(RouterOsStandIn router) {
        for (Map<String, String> r : router.table("/ip/firewall/mangle")) {
            if ("AURA-ANTI-TETHERING".equals(r.get("comment"))) {
                return r;
            }
        }
        throw new AssertionError("no anti-tethering rule: " + router.table("/ip/firewall/mangle"));
    }

    /**
     * Counts rows in the given menu whose key equals value; rows without the key never match,
     * because value is never null here.
     */
    private static int count(RouterOsStandIn router, String menu, String key, String value) {
        int n = 0;
        for (Map<String, String> r : router.table(menu)) {
            if (value.equals(r.get(key))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Only rows that contain the PIN text view are collected, so the empty-result message view is
     * skipped.
     */
    private static List<String> pins(MainActivity main) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < main.voucherListLayout.getChildCount(); i++) {
            TextView pin = main.voucherListLayout.getChildAt(i).findViewById(2131231701);
            if (pin != null) {
                out.add(pin.getText().toString());
            }
        }
        return out;
    }

    /**
     * Returns null when no row matches, which lets waits poll for a row and assertNull check a
     * deletion.
     */
    private static View row(MainActivity main, String pin) {
        for (int i = 0; i < main.voucherListLayout.getChildCount(); i++) {
            View row = main.voucherListLayout.getChildAt(i);
            TextView pinText = row.findViewById(2131231701);
            // Matches the full "PIN: " text exactly, so one PIN never matches another that begins
            // with it.
            if (pinText != null && pinText.getText().toString().equals("PIN: " + pin)) {
                return row;
            }
        }
        return null;
    }

    private static String status(MainActivity main, String pin) {
        // Assumes the row exists; a missing PIN throws NullPointerException.
        return ((TextView) row(main, pin).findViewById(2131231705)).getText().toString();
    }

    private static View sessionRow(MainActivity main, String user) {
        for (int i = 0; i < main.sessionListLayout.getChildCount(); i++) {
            View row = main.sessionListLayout.getChildAt(i);
            // The trailing newline in the match means a user name never matches a longer name that
            // begins with it.
            if (row instanceof ViewGroup && ((ViewGroup) row).getChildAt(0) instanceof TextView
                    && ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().startsWith("\ud83d\udc64 " + user + "\n")) {
                return row;
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        // Throws if the id is missing from the dialog or the view is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
