/*
 * Drives MainActivity under Robolectric against an in-process cloud server (CloudStandIn) and
 * router (RouterOsStandIn) to check router discovery, manual and saved-router connections, the
 * per-router and active-router menus, cloud sync of the owner's router list, and the live status
 * panel. Each test seeds the cloud account and the RouterSessionStore through StandIns before
 * launch(), because the activity reads that session when it is set up. The app works in the
 * background, so every check on its results goes through waitFor, waitForDialog or a settle pause.
 * Tests that add tunnels, mangle rules, hotspot sessions or a CPU load to the router call
 * cleanRouter in finally blocks so later tests start from the same baseline.
 */
package app.dorbevo.provisioner;

import static app.dorbevo.provisioner.StandIns.find;
import static app.dorbevo.provisioner.StandIns.textOf;
import static app.dorbevo.provisioner.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dorbevo.handlers.RouterSessionStore;

import cloud.CloudStandIn;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import routeros.RouterOsStandIn;

/** Issue 9, routers: J19-J21, J24-J28 and J31 on MainActivity screens 1, 2 and 8. */
@RunWith(RobolectricTestRunner.class)
public class RoutersTest {

    /**
     * Set only by launch(); tearDown checks it for null so a test that fails before launching
     * skips the lifecycle shutdown.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Gives the last asynchronous step 300 ms before pause, stop and destroy, so its
            // callbacks land while the activity is still alive.
            StandIns.settle(300);
            controller.pause().stop().destroy();
        }
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume, so its views and any
        // session-driven startup work exist when the test continues.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        return controller.get();
    }

    /** A signed-in trial owner whose session already holds the stand-in router as the active one. */
    private static RouterSessionStore ownerWithActiveRouter(CloudStandIn.Account account, String password) throws Exception {
        // The router is fetched first because its API and HTTP ports must go into the saved
        // config; saving after signIn makes this router the active one in the session.
        RouterOsStandIn router = router();
        RouterSessionStore store = StandIns.signIn(account);
        // The serial here is the one the tests' linked cloud records use, so an account with such
        // a record sees this router as already linked.
        store.saveRouterConfig("127.0.0.1", "Torre Norte", "hAP ac^2", "HE10A2B3C4D", "admin", password, router.apiPort, router.httpPort);
        return store;
    }

    private static SavedRouter saved(String id, String name, String host, String password) throws Exception {
        RouterOsStandIn router = router();
        // The display name is passed twice, with an empty string in the second-to-last slot and a
        // fixed model; the ports always come from the live router, so saved routers reach it on
        // loopback.
        return new SavedRouter(id, name, host, "admin", password, router.apiPort, router.httpPort, name, "", "hAP ac^2");
    }

    /** The RouterOS stand-in; its FTP port 21 may be held for a moment by another test JVM on this machine. */
    private static RouterOsStandIn router() throws Exception {
        // Retries only on BindException, every 500 ms for up to 90 s; other exceptions escape at
        // once. For example, a port held for 10 s costs about 20 attempts before the router is
        // returned.
        long end = System.currentTimeMillis() + 90000;
        while (true) {
            try {
                return StandIns.router();
            } catch (java.net.BindException busy) {
                // Past the deadline the last BindException is rethrown, so the test fails with the
                // real bind error.
                if (System.currentTimeMillis() > end) throw busy;
                Thread.sleep(500);
            }
        }
    }

    /** Takes off the stand-in router what a test or the app's cloud scripts put there. */
    private static void cleanRouter() throws Exception {
        RouterOsStandIn router = router();
        // Every row of these three menus is removed by its .id, which clears tunnels, mangle rules
        // and hotspot sessions, whether a test or the app added them.
        for (String menu : new String[]{"/interface/wireguard", "/ip/firewall/mangle", "/ip/hotspot/active"}) {
            for (Map<String, String> row : router.table(menu)) router.api(menu + "/remove", "=.id=" + row.get(".id"));
        }
        // CPU load goes back to 7, the baseline j31 reads as "7%" on the panel before it raises
        // the load.
        router.api("/system/resource/set", "=cpu-load=7");
    }

    private static String dialogText(Dialog dialog) {
        // Starts with every text in the dialog's view tree, so titles, messages and buttons can
        // all be matched with contains.
        StringBuilder sb = new StringBuilder(textOf(dialog.getWindow().getDecorView()));
        // Only list-style AlertDialogs have a list view; a plain message dialog returns null here
        // and adds nothing.
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
            android.widget.ListAdapter items = ((AlertDialog) dialog).getListView().getAdapter();
            // Appends each menu item's string on its own line, so waitForDialog and the contains
            // checks also match menu entries.
            for (int i = 0; i < items.getCount(); i++) sb.append(items.getItem(i)).append('\n');
        }
        return sb.toString();
    }

    /** Waits until the latest dialog is showing with the text, and returns it. */
    private static Dialog waitForDialog(String text) throws InterruptedException {
        // Only the latest dialog is checked, so text from a dialog that another one has since
        // covered is never matched; the dialog must also be showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && dialogText(ShadowDialog.getLatestDialog()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /** The first view of the tree whose text contains the text. */
    private static View withText(View view, String text) {
        // Matches by contains on any TextView, so a label such as "Cancelar" also matches a longer
        // text that holds it.
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
    }

    private static void click(Dialog dialog, String text) {
        View button = withText(dialog.getWindow().getDecorView(), text);
        // The searched text is the failure message, so a missing button fails with the label that
        // was expected.
        assertNotNull(text, button);
        button.performClick();
    }

    /**
     * Uses the index as both position and id and passes no row view; this fires the menu's item
     * listener as if that row had been tapped.
     */
    private static void chooseItem(Dialog menu, int which) {
        ((AlertDialog) menu).getListView().performItemClick(null, which, which);
    }

    /** Discovery on screen 1: the stand-in's MNDP announcement becomes a card. */
    private static View discover(MainActivity main) throws Exception {
        // After the click, polls for up to 8 s. Each pass re-sends the announcement on port 5678
        // and pauses 500 ms, so an announcement sent before the app listens is covered. The test
        // fails with "no router card" if the deadline passes first.
        main.findViewById(2131231336).performClick();
        long end = System.currentTimeMillis() + 8000;
        // Stops at the first card; the caller gets child 0, the only card when a single router
        // announces.
        while (main.discoveredRoutersLayout.getChildCount() == 0) {
            assertTrue("no router card", System.currentTimeMillis() < end);
            router().announce(5678);
            StandIns.settle(500);
        }
        return main.discoveredRoutersLayout.getChildAt(0);
    }

    private static void fillLogin(Dialog dialog, String password) throws Exception {
        // Fills the user, password and the router's real API and HTTP ports, so a login fails only
        // on the password or the address under test.
        RouterOsStandIn router = router();
        ((TextView) dialog.findViewById(2131231130)).setText("admin");
        ((TextView) dialog.findViewById(2131231127)).setText(password);
        ((TextView) dialog.findViewById(2131231128)).setText(String.valueOf(router.apiPort));
        ((TextView) dialog.findViewById(2131231129)).setText(String.valueOf(router.httpPort));
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    // ------------------------------------------------------------------ J19-J21 screen 1

    @Test
    public void j19DiscoveredRouterAppearsAsCardWithCountAndRescanRuns() throws Exception {
        // Cloud and sign-in come before launch so the activity starts with a signed-in session.
        StandIns.cloud();
        StandIns.signIn(StandIns.account());
        MainActivity main = launch();
        View card = discover(main);
        assertEquals(View.VISIBLE, main.routersScroll.getVisibility());
        assertEquals("MikroTik", ((TextView) card.findViewById(2131231623)).getText().toString());
        assertEquals("hAP ac^2", ((TextView) card.findViewById(2131231626)).getText().toString());
        assertEquals("IP: 127.0.0.1", ((TextView) card.findViewById(2131231624)).getText().toString());
        // The MAC and version text come from the router's announcement; the card joins them with a
        // middle dot.
        assertEquals("MAC: 4C:5E:1C:3A:7B:92 \u00b7 v7.14.3 (stable)", ((TextView) card.findViewById(2131231625)).getText().toString());
        assertEquals("CONECTAR", ((TextView) card.findViewById(2131230957)).getText().toString());
        assertEquals("1 detectado(s)", main.discoveredCountText.getText().toString());
        assertEquals("1", main.discoveredCountBadge.getText().toString());
        // The hint is hidden once at least one card is listed.
        assertEquals(View.GONE, main.discoveryHintText.getVisibility());

        // A second announcement of the same router refreshes its card instead of adding one.
        router().announce(5678);
        // After the second announcement of the same router the count stays at 1, so cards are
        // keyed per router rather than per announcement.
        StandIns.settle(300);
        assertEquals(1, main.discoveredRoutersLayout.getChildCount());

        main.discoveryScanButton.performClick();
        // While a scan runs, the button text changes and the progress view shows.
        assertEquals("\ud83d\udd0d Emitiendo Sonda...", main.discoveryScanButton.getText().toString());
        assertEquals(View.VISIBLE, main.discoveryProgress.getVisibility());
        // Advances the main looper's clock by 2.6 s, past the scan's timed reset, so the button
        // text and progress return to idle without real waiting.
        ShadowLooper.idleMainLooper(2600, TimeUnit.MILLISECONDS);
        assertEquals("\ud83d\udd0d Forzar Sondeo MNDP", main.discoveryScanButton.getText().toString());
        assertEquals(View.GONE, main.discoveryProgress.getVisibility());
    }

    @Test
    public void j20ConnectDiscoveredRouterLogsInAndChecksWithTheCloud() throws Exception {
        CloudStandIn cloud = StandIns.cloud();
        CloudStandIn.Account account = StandIns.account();
        StandIns.signIn(account);
        RouterOsStandIn router = router();
        // The router is already linked to this account, with its WireGuard tunnel on the router.
        CloudStandIn.Router linked = new CloudStandIn.Router();
        linked.id = "r-j20";
        linked.serial = "HE10A2B3C4D";
        linked.tenantId = account.tenantId;
        linked.wireguardOnline = true;
        account.routers.add(linked);
        cleanRouter();
        // Puts a tunnel interface on the router after cleaning, so both the cloud record and the
        // router show the link; the expected toast reports the cloud tunnel as active.
        router.api("/interface/wireguard/add", "=name=wg-aura", "=comment=aura-cloud");
        try {
            MainActivity main = launch();
            discover(main).performClick();
            Dialog login = waitForDialog("MikroTik");
            assertTrue(dialogText(login).contains("IP: 127.0.0.1"));
            // A wrong password first: the refusal dialog opens on top of the login dialog, which
            // stays open, and nothing is written to the session.
            fillLogin(login, "mala");
            login.findViewById(2131230863).performClick();
            Dialog refused = waitForDialog("Contrase\u00f1a o Usuario Incorrecto");
            assertTrue(dialogText(refused).contains("El MikroTik en 127.0.0.1 rechaz\u00f3 el inicio de sesi\u00f3n"));
            refused.dismiss();
            assertTrue(login.isShowing());
            assertFalse(main.sessionStore.hasRouterIp());

            // The same dialog is reused with the right password; success closes it, so its
            // disappearance is the signal the connection finished.
            fillLogin(login, "clave123");
            login.findViewById(2131230863).performClick();
            waitFor(() -> !login.isShowing());
            assertTrue(cloud.requests.contains("GET /api/v1/provision/check-router"));
            assertEquals("127.0.0.1", main.sessionStore.getRouterIp());
            assertEquals("clave123", main.sessionStore.getRouterPass());
            assertEquals(router.apiPort, main.sessionStore.getRouterApiPort());
            // The serial stored with the remembered router is the one the router itself reports.
            assertEquals("HE10A2B3C4D", main.sessionStore.loadRouters().get(0).serialNumber);
            assertEquals("\u2713 MikroTik (127.0.0.1) conectado (WireGuard Cloud Activo).", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, main.cashierScroll.getVisibility());
            // The discovery card's button text changes to show the connection, without a new scan.
            assertEquals("CONECTADO", ((TextView) main.discoveredRoutersLayout.getChildAt(0).findViewById(2131230957)).getText().toString());
        } finally {
            // Removes the linked record so later tests that call StandIns.account() do not find
            // this router already linked.
            account.routers.remove(linked);
            cleanRouter();
        }
    }

    @Test
    public void j21ManualIpChecksTheAddressAndConnects() throws Exception {
        StandIns.cloud();
        StandIns.signIn(StandIns.account());
        MainActivity main = launch();
        main.findViewById(2131231336).performClick();

        // Input of only spaces counts as empty and is rejected with a toast before any dialog
        // opens.
        main.manualIpInput.setText("   ");
        main.manualConnectButton.performClick();
        assertEquals("Ingresa una IP v\u00e1lida", ShadowToast.getTextOfLatestToast());

        // An address with the port typed into it cannot be reached.
        main.manualIpInput.setText("192.168.88.1:8728");
        // The host with ":8728" is kept as typed, and the dialog title shows it. The connection
        // attempt then fails as unreachable, and the session stays empty after both dialogs are
        // dismissed.
        main.manualConnectButton.performClick();
        Dialog login = waitForDialog("MikroTik (192.168.88.1:8728)");
        fillLogin(login, "clave123");
        login.findViewById(2131230863).performClick();
        Dialog unreachable = waitForDialog("MikroTik Inalcanzable");
        assertTrue(dialogText(unreachable).contains("No se pudo establecer comunicaci\u00f3n con 192.168.88.1:8728"));
        unreachable.dismiss();
        login.dismiss();
        assertFalse(main.sessionStore.hasRouterIp());

        main.manualIpInput.setText(" 127.0.0.1 ");
        main.manualConnectButton.performClick();
        Dialog direct = waitForDialog("MikroTik (127.0.0.1)");
        assertTrue(dialogText(direct).contains("IP: 127.0.0.1 \u00b7 RouterBOARD"));
        fillLogin(direct, "clave123");
        direct.findViewById(2131230863).performClick();
        waitFor(() -> !direct.isShowing());
        assertEquals("127.0.0.1", main.sessionStore.getRouterIp());
        SavedRouter remembered = main.sessionStore.loadRouters().get(0);
        assertEquals("127.0.0.1", remembered.host);
        // A manual connection has no announced identity, so the remembered router takes the
        // default name asserted here, and its serial is read from the router.
        assertEquals("MikroTik", remembered.name);
        assertEquals("HE10A2B3C4D", remembered.serialNumber);
        // Leaves 1.5 s for the work that follows a connection to finish before teardown.
        StandIns.settle(1500);
    }

    // ------------------------------------------------------------------ J24-J28 screen 8 and menus

    @Test
    public void j24SavedRouterConnectsAndOffersTheCloudLink() throws Exception {
        StandIns.cloud();
        RouterSessionStore store = StandIns.signIn(StandIns.account());
        // Remembered before launch, so the saved-router list is built with this row at index 0.
        store.rememberRouter(saved("local-1", "Oficina", "127.0.0.1", "clave123"));
        MainActivity main = launch();
        main.findViewById(2131231106).performClick();
        assertEquals(View.VISIBLE, main.routerListScroll.getVisibility());
        assertEquals(1, main.savedRoutersLayout.getChildCount());
        View row = main.savedRoutersLayout.getChildAt(0);
        assertEquals("Oficina", ((TextView) row.findViewById(2131231679)).getText().toString());
        // The subtitle shows host, user and model as "host · user (model)".
        assertEquals("127.0.0.1 \u00b7 admin (hAP ac^2)", ((TextView) row.findViewById(2131231678)).getText().toString());
        TextView connect = row.findViewById(2131230979);
        assertEquals("Conectar", connect.getText().toString());

        connect.performClick();
        // This account has no linked cloud record for the serial, so a successful connection ends
        // in the cloud-link offer rather than going straight to the panel; the session is already
        // written at this point.
        Dialog offer = waitForDialog("Enlace Cloud Requerido");
        assertTrue(dialogText(offer).contains("\u00a1Conectado con \u00e9xito a Oficina (127.0.0.1)!"));
        assertTrue(dialogText(offer).contains("Serial: HE10A2B3C4D"));
        assertEquals("127.0.0.1", main.sessionStore.getRouterIp());
        // Choosing local mode only closes the offer; the router stays active and the panel opens
        // with "name · host" as status.
        click(offer, "Solo Modo Local");
        StandIns.settle(200);
        assertEquals("Conectado en modo local.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.cashierScroll.getVisibility());
        assertEquals("Oficina \u00b7 127.0.0.1", main.routerStatusText.getText().toString());

        // The list now marks it as the active router, whose button opens its panel.
        main.findViewById(2131231106).performClick();
        // Reopening the list rebuilds the rows. The active router's button reads as connected and
        // opens the panel directly instead of connecting again.
        TextView active = main.savedRoutersLayout.getChildAt(0).findViewById(2131230979);
        assertEquals("\u2713 Conectado", active.getText().toString());
        active.performClick();
        assertEquals(View.VISIBLE, main.cashierScroll.getVisibility());
    }

    @Test
    public void j24SavedRouterWithWrongPasswordShowsTheAuthenticationError() throws Exception {
        StandIns.cloud();
        RouterSessionStore store = StandIns.signIn(StandIns.account());
        // The stored password is wrong, so connecting shows an authentication error and leaves the
        // session without a router.
        store.rememberRouter(saved("local-2", "Bodega", "127.0.0.1", "vieja"));
        MainActivity main = launch();
        main.findViewById(2131231106).performClick();
        main.savedRoutersLayout.getChildAt(0).findViewById(2131230979).performClick();
        Dialog error = waitForDialog("Error de Autenticaci\u00f3n");
        assertTrue(dialogText(error).contains("No se pudo autenticar en Bodega."));
        assertFalse(main.sessionStore.hasRouterIp());
    }

    @Test
    public void j25SavedRouterActionsMenuAndJ27EditCredentials() throws Exception {
        StandIns.cloud();
        CloudStandIn.Account account = StandIns.account();
        // Linked by serial with the signed-in tenant but without the online flag; the tunnel is
        // created later through menu item 2.
        CloudStandIn.Router linked = new CloudStandIn.Router();
        linked.id = "r-j25";
        linked.serial = "HE10A2B3C4D";
        linked.tenantId = account.tenantId;
        account.routers.add(linked);
        RouterSessionStore store = StandIns.signIn(account);
        RouterOsStandIn router = router();
        cleanRouter();
        // Sucursal is remembered first but appears at row 1, below Oficina, which was remembered
        // later.
        store.rememberRouter(saved("local-3", "Sucursal", "127.0.0.2", "vieja"));
        store.rememberRouter(saved("local-4", "Oficina", "127.0.0.1", "vieja"));
        try {
            MainActivity main = launch();
            main.findViewById(2131231106).performClick();
            assertEquals(2, main.savedRoutersLayout.getChildCount());

            // 3: remove from the app only.
            main.savedRoutersLayout.getChildAt(1).performClick();
            // Menu indices used below: 0 connect, 1 edit, 2 cloud link, 3 remove from app, 4
            // unlink from cloud.
            Dialog menu = waitForDialog("Sucursal (127.0.0.2)");
            assertTrue(dialogText(menu).contains("\u26a0\ufe0f Desvincular de la nube y limpiar router"));
            // Item 3 removes the router from the store and the list at once, with no confirmation
            // and no call to the router.
            chooseItem(menu, 3);
            assertEquals("Router eliminado de la app.", ShadowToast.getTextOfLatestToast());
            assertEquals(1, main.savedRoutersLayout.getChildCount());
            assertEquals(1, store.loadRouters().size());

            // 1: edit; J27 saves the new password and port on the saved router.
            main.savedRoutersLayout.getChildAt(0).performClick();
            // Edit is prefilled from the saved router: the old password and its API port.
            chooseItem(waitForDialog("Oficina (127.0.0.1)"), 1);
            Dialog edit = waitForDialog("Editar Oficina");
            assertEquals("vieja", ((TextView) edit.findViewById(2131231127)).getText().toString());
            assertEquals(String.valueOf(router.apiPort), ((TextView) edit.findViewById(2131231128)).getText().toString());
            ((TextView) edit.findViewById(2131231127)).setText("clave123");
            ((TextView) edit.findViewById(2131231129)).setText("8080");
            // Only the password and HTTP port are changed. Saving keeps the API port, and the
            // dialog closes synchronously, with no wait.
            edit.findViewById(2131230863).performClick();
            assertFalse(edit.isShowing());
            assertEquals("\u2713 Credenciales de Oficina actualizadas.", ShadowToast.getTextOfLatestToast());
            SavedRouter edited = store.loadRouters().get(0);
            assertEquals("clave123", edited.password);
            assertEquals(8080, edited.portHttp);
            // Oficina is not the active router, so the edit touches only the saved entry and the
            // session stays empty.
            assertEquals(router.apiPort, edited.portApi);
            // Not the active router: the session is left alone.
            assertFalse(main.sessionStore.hasRouterIp());

            // 2: the one-click WireGuard link, with the corrected password.
            main.savedRoutersLayout.getChildAt(0).performClick();
            // The link shows a progress dialog and then the success dialog. Because cleanRouter
            // removed all tunnels, the interface found afterwards was created by this link, using
            // the edited password.
            chooseItem(waitForDialog("Oficina (127.0.0.1)"), 2);
            waitForDialog("Enlace WireGuard Cloud");
            Dialog linkedDialog = waitForDialog("\u00a1WireGuard Conectado!");
            assertTrue(dialogText(linkedDialog).contains("Serial: HE10A2B3C4D"));
            assertEquals("wg-aura", router.table("/interface/wireguard").get(0).get("name"));
            click(linkedDialog, "Entendido");

            // 4: the unlink asks first.
            main.savedRoutersLayout.getChildAt(0).performClick();
            // Unlink first asks for confirmation naming the router; Cancel leaves the saved router
            // and the cloud record in place.
            chooseItem(waitForDialog("Oficina (127.0.0.1)"), 4);
            Dialog unlink = waitForDialog("Desvincular Router");
            assertTrue(dialogText(unlink).contains("desvincular\u00e1 por completo el router 'Oficina'"));
            click(unlink, "Cancelar");

            // 0: connect; linked and with its tunnel, it opens the panel at once.
            main.savedRoutersLayout.getChildAt(0).performClick();
            // Connect with the edited password: with the cloud record linked and the tunnel now on
            // the router, the panel opens at once with the tunnel-active toast and no cloud-link
            // offer.
            chooseItem(waitForDialog("Oficina (127.0.0.1)"), 0);
            waitFor(() -> main.sessionStore.hasRouterIp());
            StandIns.settle(200);
            assertEquals("\u2713 Oficina conectado (WireGuard Cloud Activo)", ShadowToast.getTextOfLatestToast());
            assertEquals("clave123", main.sessionStore.getRouterPass());
            assertEquals(View.VISIBLE, main.cashierScroll.getVisibility());
            // Waits for the sync started by the connection so teardown does not cut it short.
            waitFor(() -> !main.isSyncing);
        } finally {
            account.routers.remove(linked);
            cleanRouter();
        }
    }

    @Test
    public void j26ActiveRouterMenuItemsReachTheirActions() throws Exception {
        StandIns.cloud();
        CloudStandIn.Account account = StandIns.account();
        // The session already holds an active router, so the tools view and its menu are available
        // as soon as the activity starts.
        ownerWithActiveRouter(account, "clave123");
        RouterOsStandIn router = router();
        cleanRouter();
        MainActivity main = launch();
        StandIns.settle(500);
        // Made visible only because a router is active; the menu title uses the saved router name.
        View tools = main.findViewById(2131230874);
        assertEquals(View.VISIBLE, tools.getVisibility());
        try {
            tools.performClick();
            Dialog menu = waitForDialog("Gesti\u00f3n de Torre Norte");
            // The sign-out entry carries the signed-in account's email.
            assertTrue(dialogText(menu).contains("Cerrar Sesi\u00f3n (" + account.email + ")"));
            chooseItem(menu, 0);
            assertEquals(View.VISIBLE, main.cashierScroll.getVisibility());

            tools.performClick();
            // Menu indices: 0 panel, 1 disconnect, 2 edit, 3 cloud link, 4 anti-share, 5 unlink, 6
            // security diagnostic, 7 sign out. Disconnect (1) and sign out (7) come last because
            // both clear the active router.
            chooseItem(waitForDialog("Gesti\u00f3n de Torre Norte"), 2);
            Dialog edit = waitForDialog("Editar Torre Norte");
            assertEquals("clave123", ((TextView) edit.findViewById(2131231127)).getText().toString());
            edit.dismiss();

            tools.performClick();
            chooseItem(waitForDialog("Gesti\u00f3n de Torre Norte"), 3);
            waitForDialog("Enlace WireGuard Cloud");
            StandIns.settle(800);

            tools.performClick();
            chooseItem(waitForDialog("Gesti\u00f3n de Torre Norte"), 4);
            waitForDialog("Anti-Compartir");
            // Anti-share is confirmed by polling the router until a mangle rule with that comment
            // appears.
            waitFor(() -> router.table("/ip/firewall/mangle").stream().anyMatch(r -> "AURA-ANTI-TETHERING".equals(r.get("comment"))));
            StandIns.settle(500);

            tools.performClick();
            chooseItem(waitForDialog("Gesti\u00f3n de Torre Norte"), 5);
            click(waitForDialog("Desvincular Router"), "Cancelar");

            tools.performClick();
            chooseItem(waitForDialog("Gesti\u00f3n de Torre Norte"), 6);
            waitForDialog("Diagn\u00f3stico de Seguridad");
            StandIns.settle(1500);

            tools.performClick();
            chooseItem(waitForDialog("Gesti\u00f3n de Torre Norte"), 1);
            // Disconnect clears only the session's router; the toast says it stays saved in the
            // account, and the app returns to the routers screen.
            assertEquals("Router desconectado. Sigue guardado en tu cuenta.", ShadowToast.getTextOfLatestToast());
            assertFalse(main.sessionStore.hasRouterIp());
            assertEquals("Sin router conectado", main.routerStatusText.getText().toString());
            assertEquals(View.VISIBLE, main.routersScroll.getVisibility());

            // Restores the active router that item 1 cleared, so the menu can be opened again for
            // sign out.
            main.sessionStore.saveRouterConfig("127.0.0.1", "Torre Norte", "hAP ac^2", "HE10A2B3C4D", "admin", "clave123", router.apiPort, router.httpPort);
            tools.performClick();
            chooseItem(waitForDialog("Gesti\u00f3n de Torre Norte"), 7);
            assertTrue(main.isFinishing());
            // Sign out finishes MainActivity, starts LoginActivity and leaves the session needing
            // a new login.
            assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertTrue(main.sessionStore.needsLogin());
        } finally {
            cleanRouter();
        }
    }

    @Test
    public void j28OwnerRouterListIsSyncedFromTheCloud() throws Exception {
        CloudStandIn cloud = StandIns.cloud();
        CloudStandIn.Account account = StandIns.account();
        CloudStandIn.Router remote = new CloudStandIn.Router();
        remote.id = "r-j28";
        remote.serial = "J28SERIAL";
        remote.identity = "Antena Cerro";
        remote.model = "RB4011";
        remote.ip = "127.0.0.1";
        remote.tenantId = account.tenantId;
        account.routers.add(remote);
        RouterSessionStore store = StandIns.signIn(account);
        // A router saved earlier with the same serial is updated in place.
        store.rememberRouter(new SavedRouter("local-5", "Viejo", "127.0.0.3", "admin", "", 8728, 80, "Viejo", "OTRO", ""));
        // Launch alone starts the sync with the cloud; the test waits until the cloud router is
        // added next to the one saved locally.
        MainActivity main = launch();
        waitFor(() -> store.loadRouters().size() == 2);
        assertTrue(cloud.requests.contains("GET /api/v1/user/routers"));
        main.findViewById(2131231106).performClick();
        assertEquals(2, main.savedRoutersLayout.getChildCount());
        // The cloud router is added after the existing entry, at row 1, with user admin and the
        // cloud model in its subtitle.
        View row = main.savedRoutersLayout.getChildAt(1);
        assertEquals("Antena Cerro", ((TextView) row.findViewById(2131231679)).getText().toString());
        assertEquals("127.0.0.1 \u00b7 admin (RB4011)", ((TextView) row.findViewById(2131231678)).getText().toString());
        // The stored entry keeps the cloud record's id.
        assertEquals("r-j28", store.loadRouters().get(1).id);
    }

    // ------------------------------------------------------------------ J31 screen 2

    @Test
    public void j31LiveStatusFillsTheRouterPanelAndRefreshes() throws Exception {
        StandIns.cloud();
        CloudStandIn.Account account = StandIns.account();
        CloudStandIn.Router remote = new CloudStandIn.Router();
        remote.id = "r-j31";
        remote.serial = "J31SERIAL";
        remote.tenantId = account.tenantId;
        remote.wireguardOnline = true;
        remote.ip = "127.0.0.1";
        remote.isp.addProperty("isp_name", "Telmex");
        // Latency 42.9 is shown as "42ms" and "42 ms", so the fraction is dropped rather than
        // rounded up to 43.
        remote.isp.addProperty("latency_ms", 42.9);
        remote.isp.addProperty("packet_loss_percent", 2);
        account.routers.add(remote);
        RouterSessionStore store = ownerWithActiveRouter(account, "clave123");
        // Saved under the same id as the cloud record and the same host as the active session.
        store.rememberRouter(saved("r-j31", "Torre Norte", "127.0.0.1", "clave123"));
        RouterOsStandIn router = router();
        cleanRouter();
        // Two hotspot sessions make the voucher total read "2"; removing s2 later drops it to "1".
        router.api("/ip/hotspot/active/add", "=user=482913", "=address=12.12.0.20", "=mac-address=AA:BB:CC:00:00:01");
        // ret holds the .id the router gave the new row; it is used to remove that session later.
        String s2 = router.api("/ip/hotspot/active/add", "=user=775120", "=address=12.12.0.21", "=mac-address=AA:BB:CC:00:00:02").ret;
        String rule = router.api("/ip/firewall/mangle/add", "=chain=postrouting", "=action=change-ttl", "=new-ttl=set:1",
                "=dst-address=12.12.0.0/20", "=comment=AURA-ANTI-TETHERING").ret;
        // The rule's packet counter is set to 15; the panel shows that count together with the
        // rule's destination range.
        router.api("/ip/firewall/mangle/set", "=.id=" + rule, "=packets=15");
        try {
            MainActivity main = launch();
            main.findViewById(2131231338).performClick();
            assertEquals(View.VISIBLE, main.cashierScroll.getVisibility());
            assertEquals("Torre Norte \u00b7 127.0.0.1", main.routerStatusText.getText().toString());
            assertEquals("IP: 127.0.0.1 (Conectado)", main.activeRouterIpText.getText().toString());
            // Waiting on the voucher total means the first status sync has filled the panel; the
            // other figures are asserted after it.
            waitFor(() -> "2".equals(main.voucherTotal.getText().toString()));
            assertEquals("1d2h3m4s", main.trafficTotal.getText().toString());
            assertEquals("7%", main.statWeekText.getText().toString());
            assertEquals("66%", main.statMonthText.getText().toString());
            // The anti-share label at the top shows the ISP name and latency from the cloud
            // record, not the rule state.
            assertEquals("\u26a1 Telmex \u00b7 En l\u00ednea (42ms)", main.antiShareLabel.getText().toString());
            assertEquals(View.VISIBLE, main.ispDiagnosticsRow.getVisibility());
            assertEquals("Enlace: Telmex", main.ispNameText.getText().toString());
            assertEquals("En l\u00ednea (42 ms \u00b7 P\u00e9rdida: 2%)", main.ispLatencyText.getText().toString());
            assertEquals(View.VISIBLE, main.antiShareRow.getVisibility());
            assertEquals("Activo \u00b7 15 paquetes filtrados (12.12.0.0/20)", main.antiShareStatusText.getText().toString());

            // The traffic card refreshes the figures while the panel is shown.
            waitFor(() -> !main.isSyncing);
            // A new load and one session fewer are set while no sync runs, so the refresh the
            // click starts reads both changes.
            router.api("/system/resource/set", "=cpu-load=91");
            router.api("/ip/hotspot/active/remove", "=.id=" + s2);
            // The click shows the refresh toast at once; the figures change only when the sync
            // returns.
            main.trafficCard.performClick();
            assertEquals("Actualizando m\u00e9tricas del MikroTik...", ShadowToast.getTextOfLatestToast());
            waitFor(() -> "91%".equals(main.statWeekText.getText().toString()));
            assertEquals("1", main.voucherTotal.getText().toString());
            // At 91% load the figure takes this text colour; at 64% below it takes a different
            // one, so load sets the colour.
            assertEquals(0xFFEF4444, main.statWeekText.getCurrentTextColor());

            // Coming back to the app on the panel refreshes it too.
            waitFor(() -> !main.isSyncing);
            router.api("/system/resource/set", "=cpu-load=64");
            // Pausing and resuming while the panel is shown triggers another refresh, with no
            // click.
            controller.pause().resume();
            waitFor(() -> "64%".equals(main.statWeekText.getText().toString()));
            // The colour for 64% differs from the one for 91%.
            assertEquals(0xFFF59E0B, main.statWeekText.getCurrentTextColor());
        } finally {
            cleanRouter();
        }
    }

    @Test
    public void j31UnreachableRouterEndsTheSyncAndKeepsThePlaceholders() throws Exception {
        StandIns.cloud();
        RouterSessionStore store = StandIns.signIn(StandIns.account());
        // Nothing listens on the API port: the status query fails.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        // Binding port 0 on loopback gets a free port from the system; closing the socket at once
        // leaves a port with no listener, so API calls to it fail.
        int deadPort = closed.getLocalPort();
        closed.close();
        // Empty serial and the dead port: the status query can only fail.
        store.saveRouterConfig("127.0.0.1", "Apagado", "hAP", "", "admin", "clave123", deadPort, 80);
        MainActivity main = launch();
        main.findViewById(2131231338).performClick();
        // A failed status query still clears isSyncing, so the sync does not hang.
        waitFor(() -> !main.isSyncing);
        assertEquals("Apagado \u00b7 127.0.0.1", main.routerStatusText.getText().toString());
        // The status line still shows the saved name and host, while the traffic figure keeps its
        // placeholder rather than the router's live value.
        assertFalse("1d2h3m4s".equals(main.trafficTotal.getText().toString()));
    }
}
