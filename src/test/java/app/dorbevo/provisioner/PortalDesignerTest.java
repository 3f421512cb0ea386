/*
 * Robolectric tests drive PortalTemplateActivity through its public widgets and dialogs against
 * the in-process RouterOS router and cloud from StandIns. They then check the preview HTML, the
 * saved SharedPreferences, the router's menu tables and its stored files. Each test calls
 * StandIns.cloud(), signs an account in, and saves a router config whose serial yields the router
 * id mk-<serial> before it opens the designer. The router object is shared by every test, so tests
 * that change its menus snapshot them first and restore them in finally. Dialog steps go through
 * helpers that poll for confirm text, click accept and idle the main looper, so background work
 * and UI posts land before the asserts.
 */
package app.dorbevo.provisioner;

import static app.dorbevo.provisioner.StandIns.confirmText;
import static app.dorbevo.provisioner.StandIns.editTexts;
import static app.dorbevo.provisioner.StandIns.find;
import static app.dorbevo.provisioner.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import app.dorbevo.handlers.RouterSessionStore;

import cloud.CloudStandIn;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import routeros.RouterOsStandIn;

/** J56-J60: the captive-portal designer (PortalTemplateActivity). */
@RunWith(RobolectricTestRunner.class)
public class PortalDesignerTest {

    /**
     * Signs in a trial account and makes the RouterOS stand-in the active router, under a serial of
     * its own that no cloud account knows; returns the router id the app derives (mk-serial).
     */
    private static String signedInWithRouter(RouterOsStandIn router) throws Exception {
        // The serial is "PT" plus the first eight characters of a random UUID, upper-cased. For
        // example, PT1A2B3C4D gives the id mk-pt1a2b3c4d, so every call yields a new router id
        // with no prefs saved under it yet.
        return withRouter(StandIns.account(), router, "PT" + UUID.randomUUID().toString().substring(0, 8).toUpperCase());
    }

    /**
     * Host is loopback and the user, password and ports come from the router object, so the app's
     * API and HTTP calls reach it; the returned id is what the "AuraPortalConfig_" + id prefs
     * names are built from.
     */
    private static String withRouter(CloudStandIn.Account account, RouterOsStandIn router, String serial) {
        StandIns.signIn(account).saveRouterConfig("127.0.0.1", "MikroTik", "hAP ac^2", serial, router.user, router.password,
                router.apiPort, router.httpPort);
        return "mk-" + serial.toLowerCase();
    }

    private static PortalTemplateActivity openDesigner() {
        // setup() runs create, start and resume, so the designer has loaded its config and
        // rendered a first preview before the test touches it.
        return Robolectric.buildActivity(PortalTemplateActivity.class).setup().get();
    }

    private static String previewHtml(PortalTemplateActivity designer) {
        // Reads what the preview WebView last received through loadDataWithBaseURL, so every call
        // sees only the most recent render, not a history.
        return Shadows.shadowOf(designer.previewWebView).getLastLoadDataWithBaseURL().data;
    }

    private static SharedPreferences prefs(String name) {
        // The same app-wide private prefs the activity writes: per-router names like
        // "AuraPortalConfig_mk-…" and the plain "AuraPortalConfig".
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static void waitForConfirm(String text) throws InterruptedException {
        // Confirm dialogs appear only after background router or cloud calls finish, so this polls
        // for the text fragment for up to eight seconds instead of asserting at once.
        waitFor(() -> confirmText().contains(text), 8000);
    }

    private static void acceptConfirm() throws InterruptedException {
        // Acts on the most recently shown dialog, so the confirm being accepted must be the latest
        // one; settle(0) then lets whatever the accept posts run before the next step.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_accept).performClick();
        StandIns.settle(0);
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void positive(AlertDialog dialog) {
        // Clicking the positive button runs the dialog's listener, and the looper idle runs the
        // toasts and list refreshes it posts, so asserts right after see them.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View cardButton(ViewGroup list, int card, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Searches only the card at the given index for a view whose content description matches,
        // so a button on another card is never hit.
        list.getChildAt(card).findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // A card without such a button makes get(0) throw instead of clicking nothing.
        return found.get(0);
    }

    private static void fill(AlertDialog dialog, String... values) {
        // Fields are matched by their order in the dialog's view tree, not by id.
        List<EditText> fields = editTexts(dialog.getWindow().getDecorView());
        for (int i = 0; i < values.length; i++) {
            // A null value leaves that field's prefilled text alone, and passing fewer values
            // leaves the later fields untouched; for example, fill(dialog, "Papelería Sur") sets
            // only the first field.
            if (values[i] != null) fields.get(i).setText(values[i]);
        }
    }

    private static String text(RouterOsStandIn router, String file) {
        byte[] b = router.file(file);
        // A missing file reads as "", so the contains/startsWith asserts fail with a plain
        // assertion instead of a NullPointerException.
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    /** Rows of the shared router stand-in as they were, to put back after a test that changes them. */
    private static Map<String, List<Map<String, String>>> snapshot(RouterOsStandIn router, String... menus) {
        // LinkedHashMap keeps the menus in the order given, so restore walks them in that same
        // order.
        Map<String, List<Map<String, String>>> snap = new LinkedHashMap<>();
        for (String menu : menus) snap.put(menu, router.table(menu));
        return snap;
    }

    /**
     * For each menu, restore removes rows added since the snapshot, then writes each snapshotted
     * row back with all its fields. For example, if the snapshot held *1 and *2 and the test added
     * *3 and removed *2: *3 is removed, *1 is set back to its old values, and *2 is added again.
     */
    private static void restore(RouterOsStandIn router, Map<String, List<Map<String, String>>> snap) throws Exception {
        for (Map.Entry<String, List<Map<String, String>>> e : snap.entrySet()) {
            String menu = e.getKey();
            Set<String> ids = new HashSet<>();
            for (Map<String, String> row : e.getValue()) ids.add(row.get(".id"));
            for (Map<String, String> row : router.table(menu)) {
                // Rows are removed by their .id, which is only reliable while the snapshot's ids
                // are still those on the router.
                if (!ids.contains(row.get(".id"))) router.api(menu + "/remove", "=.id=" + row.get(".id"));
            }
            // The id set is rebuilt after the removals, so present says whether each snapshotted
            // row still exists at this point.
            Set<String> now = new HashSet<>();
            for (Map<String, String> row : router.table(menu)) now.add(row.get(".id"));
            for (Map<String, String> row : e.getValue()) {
                List<String> words = new ArrayList<>();
                boolean present = now.contains(row.get(".id"));
                if (present) words.add("=.id=" + row.get(".id"));
                // Every column except .id becomes a =key=value word, so /set overwrites any field
                // the test changed and /add recreates the row in full.
                row.forEach((k, v) -> { if (!k.equals(".id")) words.add("=" + k + "=" + v); });
                router.api(menu + (present ? "/set" : "/add"), words.toArray(new String[0]));
            }
        }
    }

    /** A router linked to the account in the cloud stand-in, known there by id and serial. */
    private static CloudStandIn.Router cloudRouter(CloudStandIn.Account account, String serial, String... plans) throws Exception {
        // The fields mirror what withRouter saves locally (same ip, identity and the id
        // mk-<lower-case serial>), so the app's active router and this cloud entry refer to the
        // same device.
        CloudStandIn cloud = StandIns.cloud();
        CloudStandIn.Router r = new CloudStandIn.Router();
        r.id = "mk-" + serial.toLowerCase();
        r.serial = serial;
        r.tenantId = account.tenantId;
        r.identity = "MikroTik";
        r.ip = "127.0.0.1";
        r.wireguardOnline = true;
        // Each plan string is name|price|duration|rate. The plans test shows "1 Hora|10|1h|2M/2M"
        // arriving in the catalogue as "1 Hora · $10 · 2M/2M | aura-1h".
        for (String plan : plans) r.plans.add(plan);
        // The add happens while holding the cloud object's monitor, so it cannot interleave with
        // other code that synchronizes on the same object.
        synchronized (cloud) {
            account.routers.add(r);
        }
        return r;
    }

    @Test
    public void drawerEntryOpensTheDesignerWithTheActiveRoutersTemplate() throws Exception {
        StandIns.cloud();
        String routerId = signedInWithRouter(StandIns.router());
        // A template saved earlier for this router (its id is mk-<serial>).
        prefs("AuraPortalConfig_" + routerId).edit().putString("style", "neon")
                .putString("hotspot_name", "Café Centro").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives MainActivity's startup work 300 ms to run before the drawer is used.
        StandIns.settle(300);

        main.findViewById(R.id.nav_vouchers_view).performClick();
        // The drawer click only queues an intent under Robolectric, so the test reads it and
        // starts the designer itself.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(PortalTemplateActivity.class.getName(), next.getComponent().getClassName());

        // Building with the captured intent passes along any extras MainActivity put on it.
        PortalTemplateActivity designer = Robolectric.buildActivity(PortalTemplateActivity.class, next).setup().get();
        assertEquals("Café Centro", designer.hotspotNameInput.getText().toString());
        assertEquals("neon", designer.config.style);
        // The status line's prefix is identity, IP and router id; only the prefix is checked, so
        // any trailing text is free.
        assertTrue(designer.routerStatusText.getText().toString()
                .startsWith("Router Activo: MikroTik · 127.0.0.1 [" + routerId + "]"));
        assertTrue(previewHtml(designer).contains("<h1>Café Centro</h1>"));
    }

    @Test
    public void styleColourTextsAndTogglesReachThePreviewAndAreSavedForTheRouter() throws Exception {
        StandIns.cloud();
        RouterOsStandIn router = StandIns.router();
        String routerId = signedInWithRouter(router);
        PortalTemplateActivity designer = openDesigner();

        // The style button both shows a toast and switches the preview to the light background
        // checked below.
        designer.styleMinimalButton.performClick();
        assertEquals("Estilo aplicado: MINIMAL", ShadowToast.getTextOfLatestToast());
        designer.findViewById(R.id.colorGreenBtn).performClick();
        designer.hotspotNameInput.setText("Red Plaza");
        designer.whatsappInput.setText("+52 55 1234 5678");
        // Both switches start checked, so one click turns QR and stores off; the saved values
        // asserted later are false.
        designer.qrSwitch.performClick();
        designer.storesSwitch.performClick();
        String html = previewHtml(designer);
        assertTrue(html.contains("background:#f8fafc"));
        assertTrue(html.contains("color:#f97316"));
        assertFalse(html.contains("Escanear QR"));
        // The number typed with "+" and spaces ends up as digits only in the wa.me link: "+52 55
        // 1234 5678" gives 525512345678.
        assertTrue(html.contains("https://wa.me/525512345678"));
        assertEquals(View.GONE, designer.storesSection.getVisibility());

        // Saving writes under the active router's own prefs name, checked key by key below.
        designer.findViewById(R.id.saveConfigButton).performClick();
        assertEquals("💾 Plantilla guardada exitosamente para MikroTik", ShadowToast.getTextOfLatestToast());
        SharedPreferences saved = prefs("AuraPortalConfig_" + routerId);
        assertEquals("minimal", saved.getString("style", ""));
        assertEquals("#f97316", saved.getString("accent_color", ""));
        assertEquals("Red Plaza", saved.getString("hotspot_name", ""));
        assertFalse(saved.getBoolean("enable_qr", true));
        assertFalse(saved.getBoolean("enable_stores", true));

        // A fresh designer for the same router must read the values back from those prefs,
        // including the switch state.
        PortalTemplateActivity reopened = openDesigner();
        assertEquals("Red Plaza", reopened.hotspotNameInput.getText().toString());
        assertFalse(reopened.qrSwitch.isChecked());
        assertTrue(previewHtml(reopened).contains("<h1>Red Plaza</h1>"));

        // A router without a template of its own starts from the last one saved.
        signedInWithRouter(router);
        assertEquals("Red Plaza", openDesigner().config.hotspotName);
    }

    @Test
    public void plansComeFromTheCloudAuditAndRatesCanBeAddedAndRemoved() throws Exception {
        StandIns.cloud();
        RouterOsStandIn router = StandIns.router();
        // Adding a rate injects a hotspot user profile into the shared router, so the profile menu
        // is snapshotted to undo it in finally.
        Map<String, List<Map<String, String>>> before = snapshot(router, "/ip/hotspot/user/profile");
        CloudStandIn.Account account = StandIns.account();
        String serial = "PT" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        cloudRouter(account, serial, "1 Hora|10|1h|2M/2M", "1 Día|35|1d|5M/5M");
        // The cloud entry is created before the local config is saved under the same serial, so
        // the designer's audit finds its plans.
        String routerId = withRouter(account, router, serial);
        try {
            PortalTemplateActivity designer = openDesigner();
            designer.syncPlansButton.performClick();
            waitForConfirm("Planes Sincronizados");
            // Two plans in the cloud give the count 2 in the confirm text and two cards in the
            // list.
            assertTrue(confirmText().contains("Se han sincronizado 2 planes"));
            acceptConfirm();
            assertEquals(2, designer.plansList.getChildCount());
            // Each plan becomes a line "name · $price · rate | aura-<duration>", and the lines are
            // joined with "\n" in cloud order.
            assertEquals("1 Hora · $10 · 2M/2M | aura-1h\n1 Día · $35 · 5M/5M | aura-1d", designer.config.plansText);
            // The audit also tells that the router has no HotSpot yet.
            assertEquals("⚠️ Sin servicio HotSpot activo en este MikroTik", designer.routerLabel.getText().toString());
            // The sync row stays visible while the audit reports no HotSpot, giving a way to
            // create one.
            assertEquals(View.VISIBLE, designer.syncRow.getVisibility());

            // A rate without a price is refused; a full one joins the catalogue and the router.
            designer.addPlanButton.performClick();
            // The values go in dialog order: name, price, rate, and a fourth field left empty; the
            // empty price triggers the refusal toast.
            fill(latestAlert(), "Noche", "", "3M/6M", "");
            positive(latestAlert());
            assertEquals("El nombre y precio son requeridos", ShadowToast.getTextOfLatestToast());
            designer.addPlanButton.performClick();
            fill(latestAlert(), "Noche", "15", "3M/6M", "");
            positive(latestAlert());
            assertEquals("Tarifa 'Noche' agregada e inyectada", ShadowToast.getTextOfLatestToast());
            assertEquals(3, designer.plansList.getChildCount());
            // With the fourth field empty, the key shown is aura-noche, taken from the lower-cased
            // name, and the line is appended after the synced ones.
            assertTrue(designer.config.plansText.endsWith("\nNoche · $15 · 3M/6M | aura-noche"));
            assertTrue(previewHtml(designer).contains("<b>Noche</b>"));
            // The profile reaches the router in the background, so the test polls for up to five
            // seconds for a profile with that name and rate-limit.
            waitFor(() -> router.table("/ip/hotspot/user/profile").stream()
                    .anyMatch(p -> "aura-noche".equals(p.get("name")) && "3M/6M".equals(p.get("rate-limit"))), 5000);

            // Removing a rate asks first and takes it out of the template only.
            cardButton(designer.plansList, 0, "Excluir de la plantilla").performClick();
            waitForConfirm("Excluir Tarifa");
            acceptConfirm();
            assertEquals(2, designer.plansList.getChildCount());
            assertFalse(designer.config.plansText.contains("1 Hora"));
            // The removal is written to the per-router prefs as well, not only to the in-memory
            // config.
            assertFalse(prefs("AuraPortalConfig_" + routerId).getString("plans_text", "").contains("1 Hora"));
        } finally {
            // Removes the aura-noche profile again and rewrites the original profiles.
            restore(router, before);
        }
    }

    @Test
    public void aRouterWithoutPlansGetsTheTenDefaultsInjectedAndSyncsThemBack() throws Exception {
        StandIns.cloud();
        RouterOsStandIn router = StandIns.router();
        Map<String, List<Map<String, String>>> before = snapshot(router, "/ip/hotspot/user/profile");
        // Deletes every profile that isPlanKey accepts, so the router has none of the app's plans
        // and the sync takes the defaults path.
        for (Map<String, String> p : router.table("/ip/hotspot/user/profile")) {
            // Matching on isPlanKey, rather than on fixed names, catches whichever plan profiles
            // earlier tests or the router's seed left.
            if (PortalTemplateActivity.isPlanKey(p.get("name"))) router.api("/ip/hotspot/user/profile/remove", "=.id=" + p.get(".id"));
        }
        signedInWithRouter(router);
        try {
            PortalTemplateActivity designer = openDesigner();
            designer.syncPlansButton.performClick();
            waitForConfirm("Sin Planes de DorbeVo");
            // Accepting the "no plans" confirm is what starts injecting the ten default profiles.
            acceptConfirm();
            waitForConfirm("¡Planes Inyectados!");
            // The result text counts all ten as sent over the local API.
            assertTrue(confirmText().contains("(10 vía API directa local)"));
            acceptConfirm();
            assertEquals(10, designer.plansList.getChildCount());
            // The first default heads plansText, followed by a "\n" that separates it from the
            // next line.
            assertTrue(designer.config.plansText.startsWith("12 Horas · $10 · 1M/2M · 1.5GB | aura-12h\n"));
            List<Map<String, String>> profiles = router.table("/ip/hotspot/user/profile");
            // Besides the rate, the defaults carry per-profile settings such as shared-users,
            // checked here on the turbo plan.
            assertTrue(profiles.stream().anyMatch(p -> "aura-30d-turbo".equals(p.get("name")) && "2".equals(p.get("shared-users"))));

            // The profiles now on the router are read back into the catalogue.
            designer.syncPlansButton.performClick();
            waitForConfirm("Planes Sincronizados");
            assertTrue(confirmText().contains("Se han sincronizado 10 planes"));
            assertTrue(designer.config.plansText.contains("30 Días Turbo · $350 · 2M/5M · 100 GB | aura-30d-turbo"));
        } finally {
            // Deletes the injected defaults and re-adds the profiles removed at the start.
            restore(router, before);
        }
    }

    @Test
    public void pointsOfSaleAreAddedEditedDeletedAndReloaded() throws Exception {
        StandIns.cloud();
        String routerId = signedInWithRouter(StandIns.router());
        PortalTemplateActivity designer = openDesigner();
        // The plan count is kept to prove at the end that deleting a point of sale leaves the
        // plans alone.
        int plans = designer.planList.size();

        designer.addStoreButton.performClick();
        // Submitting the dialog with every field empty is refused with a toast and adds nothing.
        positive(latestAlert());
        assertEquals("El nombre del punto de venta es obligatorio", ShadowToast.getTextOfLatestToast());
        designer.addStoreButton.performClick();
        // Five fields in dialog order; later asserts show the first becomes the store's host and
        // the fifth its label.
        fill(latestAlert(), "Tienda Centro", "México", "9:00 - 21:00", "19.432600, -99.133200", "55 1234 5678");
        positive(latestAlert());
        assertEquals("Punto de venta guardado", ShadowToast.getTextOfLatestToast());
        designer.addStoreButton.performClick();
        // Only the name is given; the other fields may stay empty and the store is still added.
        fill(latestAlert(), "Papelería Sur");
        positive(latestAlert());
        assertEquals(2, designer.storesList.getChildCount());
        assertTrue(previewHtml(designer).contains("Tienda Centro"));

        // Saved points of sale come back when the designer opens again.
        PortalTemplateActivity reopened = openDesigner();
        assertEquals(2, reopened.config.stores.size());
        assertEquals("55 1234 5678", reopened.config.stores.get(0).label);
        assertTrue(previewHtml(reopened).contains("Papelería Sur"));

        cardButton(reopened.storesList, 0, "Editar").performClick();
        // The edit dialog comes prefilled with the card's current values in the same field order
        // as the add dialog.
        List<EditText> fields = editTexts(latestAlert().getWindow().getDecorView());
        assertEquals("Tienda Centro", fields.get(0).getText().toString());
        fields.get(0).setText("Tienda Norte");
        positive(latestAlert());
        assertEquals(2, reopened.config.stores.size());
        // The edit replaces store 0 in place, so the count stays 2.
        assertEquals("Tienda Norte", reopened.config.stores.get(0).host);

        // Card 1 is "Papelería Sur", which must be removed from the list, the preview and the
        // saved JSON.
        cardButton(reopened.storesList, 1, "Eliminar").performClick();
        waitForConfirm("Eliminar Punto de Venta");
        acceptConfirm();
        assertEquals(1, reopened.config.stores.size());
        assertEquals(1, reopened.storesList.getChildCount());
        assertEquals(plans, reopened.planList.size());
        assertFalse(previewHtml(reopened).contains("Papelería Sur"));
        assertFalse(prefs("AuraPortalConfig_" + routerId).getString("stores_json", "").contains("Papelería Sur"));
    }

    @Test
    public void theRouterIsChosenByHandWithItsCredentials() throws Exception {
        StandIns.cloud();
        RouterOsStandIn router = StandIns.router();
        // Signing in without saving a router config leaves the designer with no active router.
        StandIns.signIn(StandIns.account());
        PortalTemplateActivity designer = openDesigner();
        assertTrue(designer.routerStatusText.getText().toString().contains("Sin router activo"));

        // The first pass uses a wrong password and must fail; the second uses the router's real
        // one.
        for (String password : new String[]{"mala", router.password}) {
            designer.routerStatusText.performClick();
            ListView items = latestAlert().getListView();
            // The manual connect entry is the last item of the router picker, after any known
            // routers.
            int manual = items.getCount() - 1;
            assertEquals("✏️ Conectar por IP y credenciales manuales", items.getAdapter().getItem(manual));
            // Passing the child view and its position fires the list's item listener the way a tap
            // would.
            items.performItemClick(items.getChildAt(manual), manual, manual);
            StandIns.settle(0);
            // Fields in order: host, user, password, API port.
            fill(latestAlert(), "127.0.0.1", "admin", password, String.valueOf(router.apiPort));
            positive(latestAlert());
            if (password.equals("mala")) {
                // A failed connection shows an error confirm that must be accepted before the
                // picker can be opened again.
                waitForConfirm("Error al Conectar");
                acceptConfirm();
            }
        }
        // Success is reported only by toast after a background connect, so the test polls for it.
        waitFor(() -> "✓ Conectado a MikroTik (127.0.0.1)".equals(ShadowToast.getTextOfLatestToast()), 8000);
        assertTrue(designer.routerStatusText.getText().toString().startsWith("Router Activo: MikroTik · 127.0.0.1"));
        RouterSessionStore session = new RouterSessionStore(designer);
        assertEquals(router.apiPort, session.getRouterApiPort());
        // The MAC stored for the router is the serial that ProvisioningTest.tearDown writes back
        // as the routerboard serial.
        assertEquals("HE10A2B3C4D", session.getRouterMac());
        assertEquals("127.0.0.1", session.loadRouters().get(0).host);
    }

    /**
     * Every menu the HotSpot setup may add rows to, snapshotted and restored so later tests meet
     * the router as it was.
     */
    private static final String[] HOTSPOT_MENUS = {"/ip/address", "/ip/pool", "/ip/dhcp-server", "/ip/dhcp-server/network",
        "/ip/dns/static", "/ip/hotspot/profile", "/ip/hotspot", "/ip/hotspot/walled-garden", "/ip/hotspot/walled-garden/ip",
        "/ip/firewall/nat", "/system/script"};

    /** Waits for the HotSpot setup dialog, picks the LAN interface and types the gateway address. */
    private static void setUpHotspot(String lan, String ip) throws InterruptedException {
        // The setup dialog opens after a background interface read, so the test waits until an
        // AlertDialog is the latest dialog and is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && latestAlert().isShowing(), 8000);
        Spinner interfaces = find(latestAlert().getWindow().getDecorView(), Spinner.class);
        for (int i = 0; i < interfaces.getCount(); i++) {
            // A label that matches no item leaves the spinner's default selection in place.
            if (lan.equals(interfaces.getItemAtPosition(i))) interfaces.setSelection(i);
        }
        // The first field takes the gateway address and the second the DNS name written to
        // /ip/dns/static.
        fill(latestAlert(), ip, "portal.plaza.example");
        positive(latestAlert());
    }

    @Test
    public void theHotspotIsCreatedOnTheRouterByScript() throws Exception {
        StandIns.cloud();
        RouterOsStandIn router = StandIns.router();
        Map<String, List<Map<String, String>>> before = snapshot(router, HOTSPOT_MENUS);
        signedInWithRouter(router);
        try {
            PortalTemplateActivity designer = openDesigner();
            // The router's own hotspot1 (on bridge) blocks a second server of that name.
            designer.syncRow.performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && latestAlert().isShowing(), 8000);
            Spinner interfaces = find(latestAlert().getWindow().getDecorView(), Spinner.class);
            // Before any choice is made, ether5 is preselected among the seven interfaces offered.
            assertEquals("ether5", interfaces.getSelectedItem());
            assertEquals(7, interfaces.getCount());
            setUpHotspot("ether5", "10.60.0.1");
            // The first attempt must end in the error confirm, because the router already has a
            // server named hotspot1.
            waitForConfirm("Error al Crear HotSpot");
            acceptConfirm();

            // Once hotspot1 is gone, the same setup succeeds.
            router.api("/ip/hotspot/remove", "=numbers=hotspot1");
            designer.syncRow.performClick();
            setUpHotspot("ether5", "10.60.0.1");
            waitForConfirm("¡HotSpot Creado!");
            assertTrue(router.table("/ip/hotspot").stream()
                    .anyMatch(h -> "ether5".equals(h.get("interface")) && "hsprof-aura".equals(h.get("profile"))));
            // The address is stored with a /22 prefix, and only once, even after the failed first
            // attempt.
            assertEquals(1, router.table("/ip/address").stream().filter(a -> "10.60.0.1/22".equals(a.get("address"))).count());
            assertTrue(router.table("/ip/pool").stream().anyMatch(p -> "10.60.0.10-10.60.3.251".equals(p.get("ranges"))));
            assertTrue(router.table("/ip/dns/static").stream()
                    .anyMatch(d -> "portal.plaza.example".equals(d.get("name")) && "10.60.0.1".equals(d.get("address"))));
            assertTrue(router.table("/ip/hotspot/walled-garden").stream().anyMatch(w -> "api.qrserver.com".equals(w.get("dst-host"))));
        } finally {
            restore(router, before);
            // /ip/dns is a single settings menu outside HOTSPOT_MENUS, so its
            // allow-remote-requests flag is forced to false directly.
            router.api("/ip/dns/set", "=allow-remote-requests=false");
        }
    }

    @Test
    public void aCloudLinkedRouterIsPreparedThroughTheCloud() throws Exception {
        StandIns.cloud();
        RouterOsStandIn router = StandIns.router();
        CloudStandIn.Account account = StandIns.account();
        String serial = "PT" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        // The router is known to the cloud, so its preparation goes through the cloud, and the
        // test checks the cloud's fields instead of router tables.
        CloudStandIn.Router linked = cloudRouter(account, serial, "1 Día|35|1d|5M/5M");
        withRouter(account, router, serial);
        PortalTemplateActivity designer = openDesigner();

        designer.syncRow.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && latestAlert().isShowing(), 8000);
        // Accepting the dialog as prefilled is enough; the cloud entry then records interface and
        // address.
        positive(latestAlert());
        waitForConfirm("MikroTik Preparado");
        assertTrue(confirmText().contains("Router preparado para el portal"));
        acceptConfirm();
        assertTrue(linked.hotspotConfigured);
        assertEquals("ether5", linked.hotspotInterface);
        assertEquals("10.50.0.1/22", linked.hotspotAddress);

        designer.syncPlansButton.performClick();
        waitForConfirm("Planes Sincronizados");
        // After preparation the plan sync's audit reports the HotSpot as active with interface,
        // address and DNS name, and hides the sync row.
        assertEquals("🟢 Activo en ether5 · 10.50.0.1/22 · login.hotspot.example", designer.routerLabel.getText().toString());
        assertEquals(View.GONE, designer.syncRow.getVisibility());
    }

    /** Fills the install dialog (prefilled from the active router) and runs it until its result dialog. */
    private static void install(PortalTemplateActivity designer, String expected) throws InterruptedException {
        // The install dialog opens prefilled from the active router, so the positive click submits
        // it unchanged.
        designer.findViewById(R.id.instBtn).performClick();
        positive(latestAlert());
        waitForConfirm(expected);
    }

    @Test
    public void theTemplateIsInstalledOnTheRouterOverFtp() throws Exception {
        StandIns.cloud();
        RouterOsStandIn router = StandIns.router();
        signedInWithRouter(router);
        PortalTemplateActivity designer = openDesigner();

        // Without plans the template is not installed.
        designer.plansTextInput.setText("");
        designer.findViewById(R.id.instBtn).performClick();
        waitForConfirm("Planes No Establecidos");
        acceptConfirm();

        designer.plansTextInput.setText("1 Día · $20 · 1M/2M | aura-1d");
        designer.hotspotNameInput.setText("Portal Plaza");
        // Commands sent before the install are skipped, so only the FTP upload of this install is
        // checked.
        int sent = router.commands().size();
        install(designer, "¡Plantilla Instalada!");
        assertTrue(confirmText().contains("(hotspot)"));
        assertTrue(router.commands().subList(sent, router.commands().size()).contains("FTP STOR hotspot/login.html"));
        String login = text(router, "hotspot/login.html");
        assertTrue(login.contains("<h1>Portal Plaza</h1>"));
        assertTrue(login.contains("action=\"$(link-login-only)\""));
        assertTrue(login.contains("<b>1 Día</b>"));
        // Besides login.html, the install writes status.html and errors.txt with router template
        // variables.
        assertTrue(text(router, "hotspot/status.html").contains("$(session-time-left)"));
        assertTrue(text(router, "hotspot/errors.txt").startsWith("no-more-sessions="));
        // The installed flag goes to the shared "AuraPortalConfig" prefs, not to the per-router
        // ones.
        assertTrue(prefs("AuraPortalConfig").getBoolean("portal_installed_in_router", false));
    }

    @Test
    public void onARouterWithoutHotspotTheInstallCreatesItFirst() throws Exception {
        StandIns.cloud();
        RouterOsStandIn router = StandIns.router();
        Map<String, List<Map<String, String>>> before = snapshot(router, HOTSPOT_MENUS);
        signedInWithRouter(router);
        try {
            // With hotspot1 removed the router has no HotSpot, so the install first opens the
            // HotSpot setup dialog.
            router.api("/ip/hotspot/remove", "=numbers=hotspot1");
            PortalTemplateActivity designer = openDesigner();
            designer.hotspotNameInput.setText("Portal Nuevo");
            designer.findViewById(R.id.instBtn).performClick();
            positive(latestAlert());
            setUpHotspot("ether5", "10.50.0.1");
            // Two results follow in order: the HotSpot confirm must be accepted before the install
            // confirm appears.
            waitForConfirm("¡HotSpot Creado!");
            acceptConfirm();
            waitForConfirm("¡Plantilla Instalada!");
            // The created profile points its html-directory at "hotspot", where the pages are
            // written.
            assertTrue(router.table("/ip/hotspot/profile").stream()
                    .anyMatch(p -> "hsprof-aura".equals(p.get("name")) && "hotspot".equals(p.get("html-directory"))));
            assertTrue(text(router, "hotspot/login.html").contains("<h1>Portal Nuevo</h1>"));
        } finally {
            restore(router, before);
            router.api("/ip/dns/set", "=allow-remote-requests=false");
        }
    }

    @Test
    public void withFtpOffTheInstallEnablesItOrFallsBackToTheApi() throws Exception {
        StandIns.cloud();
        RouterOsStandIn router = StandIns.router();
        // The test disables and then removes the ftp service, so /ip/service is snapshotted to
        // bring it back.
        Map<String, List<Map<String, String>>> before = snapshot(router, "/ip/service");
        signedInWithRouter(router);
        try {
            PortalTemplateActivity designer = openDesigner();
            router.api("/ip/service/disable", "=numbers=ftp");
            designer.hotspotNameInput.setText("Portal Uno");
            int sent = router.commands().size();
            install(designer, "¡Plantilla Instalada!");
            List<String> commands = router.commands().subList(sent, router.commands().size());
            // With FTP disabled, the install turns the service on first and then uploads over FTP.
            assertTrue(commands.contains("/ip/service/enable =numbers=ftp"));
            assertTrue(commands.contains("FTP STOR hotspot/alogin.html"));
            assertTrue(text(router, "hotspot/login.html").contains("Portal Uno"));
            // The result confirm is accepted so the next install's confirm is the one waited for.
            acceptConfirm();

            // A router without the FTP service gets the pages through the API's /file menu.
            router.api("/ip/service/remove", "=numbers=ftp");
            designer.hotspotNameInput.setText("Portal Dos");
            sent = router.commands().size();
            install(designer, "¡Plantilla Instalada!");
            commands = router.commands().subList(sent, router.commands().size());
            // With no ftp service at all, no FTP upload is tried; the pages go through /file set
            // or add on the API.
            assertFalse(commands.stream().anyMatch(c -> c.startsWith("FTP STOR")));
            assertTrue(commands.stream().anyMatch(c -> c.startsWith("/file/set") || c.startsWith("/file/add")));
            assertTrue(text(router, "hotspot/login.html").contains("Portal Dos"));
        } finally {
            restore(router, before);
        }
    }
}
