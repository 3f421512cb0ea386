package app.dorbevo.provisioner;

import static app.dorbevo.provisioner.StandIns.PRINTER_MAC;
import static app.dorbevo.provisioner.StandIns.confirmText;
import static app.dorbevo.provisioner.StandIns.pairPrinter;
import static app.dorbevo.provisioner.StandIns.selectedPrinter;
import static app.dorbevo.provisioner.StandIns.toast;
import static app.dorbevo.provisioner.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dorbevo.handlers.RouterSessionStore;
import app.dorbevo.provisioner.StandIns.Paper;

import cloud.CloudStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowToast;

import routeros.RouterOsStandIn;

/** J34-J39, J42: plans, profile sync, single PIN, batches and their output, custom vouchers, the printer. */
@RunWith(RobolectricTestRunner.class)
public class VouchersTest {

    private CloudStandIn cloud;
    private CloudStandIn.Account account;
    private RouterSessionStore store;
    private RouterOsStandIn router;
    private String routerId;

    /** A signed-in trial owner; with a router, the RouterOS stand-in is saved as the current router and linked to the cloud. */
    private MainActivity main(boolean withRouter) throws Exception {
        cloud = StandIns.cloud();
        account = StandIns.account();
        store = StandIns.signIn(account);
        if (withRouter) {
            router = router();
            routerId = "r-" + UUID.randomUUID().toString().substring(0, 8);
            store.saveRouterConfig("127.0.0.1", "Oficina", "hAP ac2", router.mac, "admin", "clave123", router.apiPort, router.httpPort);
            store.rememberRouter(new SavedRouter(routerId, "Oficina", "127.0.0.1", "admin", "clave123", router.apiPort,
                    router.httpPort, "Oficina", "HX1234", "hAP ac2"));
            cloud.tunnels.put(routerId, router);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(300);
        return main;
    }

    private static RouterOsStandIn sharedRouter;

    /** A RouterOS stand-in of this class on free loopback ports (no job here uses FTP, whose port 21 other test JVMs may hold). */
    private static synchronized RouterOsStandIn router() throws Exception {
        if (sharedRouter == null) {
            sharedRouter = RouterOsStandIn.start("admin", "clave123");
        }
        return sharedRouter;
    }

    private SharedPreferences prefs() {
        return (SharedPreferences) store.prefs;
    }

    private static List<String> planNames(MainActivity main) {
        List<String> names = new ArrayList<>();
        ViewGroup list = main.planListLayout;
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(2131231632)).getText().toString());
        }
        return names;
    }

    /** Presses the confirm button of the app's own confirm dialog. */
    private static void confirm() throws Exception {
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_accept).performClick();
        StandIns.settle(100);
    }

    private static String alertTitle(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String alertMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The intent inside the last chooser started since the previous call. */
    private static Intent chosen() {
        Intent chooser = null;
        for (Intent next; (next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(next.getAction())) {
                chooser = next;
            }
        }
        assertNotNull(chooser);
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private Map<String, String> hotspotUser(String name) {
        for (Map<String, String> row : router.table("/ip/hotspot/user")) {
            if (name.equals(row.get("name"))) {
                return row;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- J34 plans

    @Test
    public void plansAreAddedEditedDeletedAndRestored() throws Exception {
        MainActivity main = main(false);
        main.findViewById(2131231103).performClick();
        assertEquals(10, planNames(main).size());

        // "Nuevo plan": the form, a time preset, save.
        main.planSyncButton.performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(2131231150)).setText("Dos Horas");
        ((TextView) form.findViewById(2131231151)).setText("8.00");
        form.findViewById(2131231039).performClick();
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.settle(100);
        assertEquals("\u2713 Plan guardado con éxito.", toast());
        List<String> names = planNames(main);
        assertEquals(11, names.size());
        assertEquals("Dos Horas", names.get(10));
        VoucherPlan added = store.getVoucherPlans().get(10);
        assertEquals("3h", added.timeLimit);
        assertEquals("3h", added.profileName);

        // Edit it: the form is filled with its values; the new price is stored.
        main.planListLayout.getChildAt(10).findViewById(2131230880).performClick();
        form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Dos Horas", ((TextView) form.findViewById(2131231150)).getText().toString());
        ((TextView) form.findViewById(2131231151)).setText("9.50");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.settle(100);
        assertEquals("$9.50 MXN", ((TextView) main.planListLayout.getChildAt(10).findViewById(2131231633)).getText().toString());

        // Delete "3 Días" after the confirmation; it stays deleted when the screen is opened again.
        main.planListLayout.getChildAt(3).findViewById(2131230869).performClick();
        StandIns.settle(100);
        assertTrue(confirmText().contains("3 Días"));
        confirm();
        assertEquals("Plan eliminado.", toast());
        main.findViewById(2131231103).performClick();
        names = planNames(main);
        assertEquals(10, names.size());
        assertFalse(names.contains("3 Días"));
        assertTrue(names.contains("Dos Horas"));

        // Restore the defaults.
        main.planDefaultsButton.performClick();
        StandIns.settle(100);
        confirm();
        assertEquals("Planes restaurados.", toast());
        names = planNames(main);
        assertEquals(10, names.size());
        assertTrue(names.contains("3 Días"));
        assertFalse(names.contains("Dos Horas"));
    }

    @Test
    public void planListRules() throws Exception {
        MainActivity main = main(false);
        main.findViewById(2131231103).performClick();
        // A one-hour plan at $5.00 from the form's own presets joins the list; the list is not reset.
        main.planListLayout.getChildAt(0).findViewById(2131230869).performClick();
        StandIns.settle(100);
        confirm();
        main.planSyncButton.performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) form.findViewById(2131231150)).setText("Una Hora");
        ((TextView) form.findViewById(2131231151)).setText("5.00");
        form.findViewById(2131231036).performClick();
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.settle(100);
        List<String> names = planNames(main);
        assertEquals(10, names.size());
        assertEquals("Una Hora", names.get(9));
        assertFalse(names.contains("12 Horas"));

        // The last plan cannot be deleted.
        List<VoucherPlan> one = new ArrayList<>();
        one.add(store.getVoucherPlans().get(9));
        store.saveVoucherPlans(one);
        main.findViewById(2131231103).performClick();
        assertEquals(1, main.planListLayout.getChildCount());
        main.planListLayout.getChildAt(0).findViewById(2131230869).performClick();
        assertEquals("Debes conservar al menos 1 plan.", toast());

        // A list kept from the old defaults (plan_1h) is replaced by the current ones.
        one.add(new VoucherPlan("plan_1h", "1 Hora", "5.00", "1h", "", "", null));
        store.saveVoucherPlans(one);
        main.findViewById(2131231103).performClick();
        assertEquals("12 Horas", planNames(main).get(0));
        assertEquals(10, planNames(main).size());
    }

    // ---------------------------------------------------------------- J35 profile sync

    @Test
    public void planProfilesAreSyncedToTheRouter() throws Exception {
        MainActivity main = main(true);
        // A plan of its own, so its profile is new on the shared router.
        String name = "Plan " + routerId;
        List<VoucherPlan> plans = store.getVoucherPlans();
        plans.add(new VoucherPlan("plan_x", name, "12.00", "2h", "", "3M/1M", 2, null));
        plans.add(new VoucherPlan("plan_y", "Libre " + routerId, "30.00", "Ilimitado", "", "Sin límite", 1, null));
        store.saveVoucherPlans(plans);
        main.findViewById(2131231103).performClick();
        main.addPlanButton.performClick();
        waitFor(() -> toast().equals("\u2713 " + plans.size() + " perfiles sincronizados en MikroTik"));
        Map<String, String> profile = router.api("/ip/hotspot/user/profile/print", "?name=" + plans.get(10).profileName).rows.get(0);
        assertEquals("3M/1M", profile.get("rate-limit"));
        assertEquals("2", profile.get("shared-users"));
        // The unlimited plan's profile has no rate-limit.
        assertFalse(router.api("/ip/hotspot/user/profile/print", "?name=" + plans.get(11).profileName).rows.get(0).containsKey("rate-limit"));
        for (VoucherPlan plan : plans) {
            assertEquals(1, router.api("/ip/hotspot/user/profile/print", "?name=" + plan.profileName).rows.size());
        }

        // The plan is edited: syncing again sets the new values on the router's profile.
        plans.get(10).rateLimit = "20M/5M";
        plans.get(10).sharedUsers = 3;
        store.saveVoucherPlans(plans);
        ShadowToast.reset();
        main.addPlanButton.performClick();
        waitFor(() -> toast().equals("\u2713 " + plans.size() + " perfiles sincronizados en MikroTik"));
        profile = router.api("/ip/hotspot/user/profile/print", "?name=" + plans.get(10).profileName).rows.get(0);
        assertEquals("3", profile.get("shared-users"));
        assertEquals(1, router.api("/ip/hotspot/user/profile/print", "?name=" + plans.get(10).profileName).rows.size());
    }

    @Test
    public void profileSyncWithoutRouterSendsToTheRoutersScreen() throws Exception {
        MainActivity main = main(false);
        main.findViewById(2131231103).performClick();
        main.addPlanButton.performClick();
        assertEquals("Conecta primero un router MikroTik para sincronizar perfiles.", toast());
        assertEquals(1, main.currentScreen);
    }

    // ---------------------------------------------------------------- J36 single PIN

    @Test
    public void singlePinIsCreatedOnTheRouterAndCounted() throws Exception {
        MainActivity main = main(true);
        VoucherPlan plan = main.selectedPlan;
        main.routerMenuButton.performClick();
        assertFalse(main.routerMenuButton.isEnabled());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && alertTitle(ShadowDialog.getLatestDialog()).startsWith("\ud83c\udf9f\ufe0f Ficha Generada: "));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String pin = alertTitle(dialog).substring("\ud83c\udf9f\ufe0f Ficha Generada: ".length());
        assertTrue(main.routerMenuButton.isEnabled());
        Map<String, String> user = hotspotUser(pin);
        assertNotNull(user);
        assertEquals(plan.timeLimit, user.get("limit-uptime"));
        assertEquals(plan.name, user.get("comment"));
        assertEquals(1, account.vouchersIssued);
        assertEquals(49, store.getRemainingTrialVouchers());
        assertTrue(alertMessage(dialog).contains("\ud83d\udd11 *PIN:* " + pin));

        // "Compartir WhatsApp" shares the voucher text.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIns.settle(50);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("login?pin=" + pin));

        // A second one, on a plan with no time or speed limit, goes to the thermal printer from its
        // dialog; its router user has neither limit.
        Paper paper = selectedPrinter(store);
        main.selectedPlan = new VoucherPlan("plan_libre", "Libre", "50.00", "Ilimitado", "", "Sin límite", null);
        main.routerMenuButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        String secondPin = alertTitle(second).substring("\ud83c\udf9f\ufe0f Ficha Generada: ".length());
        second.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> toast().equals("\u2713 Ficha impresa en térmica con éxito"));
        assertTrue(paper.text().contains("DUEÑO PRUEBA · FICHA DE ACCESO\n"));
        assertTrue(paper.text().contains(secondPin + "\n"));
        assertFalse(hotspotUser(secondPin).containsKey("limit-uptime"));
        assertFalse(hotspotUser(secondPin).containsKey("rate-limit"));
    }

    @Test
    public void singlePinGates() throws Exception {
        MainActivity main = main(true);
        // Trial used up on the phone: the limit dialog, and nothing is asked of the cloud.
        prefs().edit().putInt("trial_vouchers_issued", 50).commit();
        int requests = cloud.requests.size();
        main.routerMenuButton.performClick();
        StandIns.settle(100);
        assertTrue(confirmText().contains("Límite de Prueba Alcanzado"));
        assertFalse(cloud.requests.subList(requests, cloud.requests.size()).contains("POST /api/v1/vouchers/generate"));

        // The cloud refuses (402): its trial dialog, and the button comes back.
        prefs().edit().putInt("trial_vouchers_issued", 0).commit();
        account.vouchersIssued = CloudStandIn.TRIAL_VOUCHERS;
        main.routerMenuButton.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && alertTitle(ShadowDialog.getLatestDialog()).equals("\u26d4 Límite de Prueba / Suscripción"));
        assertTrue(main.routerMenuButton.isEnabled());
    }

    @Test
    public void prepaidStoreWithoutBalanceCannotIssue() throws Exception {
        cloud = StandIns.cloud();
        store = StandIns.signIn(StandIns.account());
        router = router();
        store.saveRouterConfig("127.0.0.1", "Tienda", "hAP", router.mac, "admin", "clave123", router.apiPort, router.httpPort);
        // 12 Horas costs $10.00; the store holds $5.00.
        store.savePosSession("p-1", "Tienda Centro", "t-1", "r-pos", "Tienda", "prepaid", 10.0, 500, 0, "dev-1", "Pixel", "1234", "qr-1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(300);
        int requests = cloud.requests.size();
        main.routerMenuButton.performClick();
        assertEquals("Saldo insuficiente en tienda ($5.00 MXN). Contacta al administrador.", toast());
        assertTrue(main.routerMenuButton.isEnabled());
        StandIns.settle(200);
        assertFalse(cloud.requests.subList(requests, cloud.requests.size()).contains("POST /api/v1/vouchers/generate"));
    }

    // ---------------------------------------------------------------- J37 batch

    /** Opens the batch screen from the drawer, picks the plan, quantity and prefix and generates. */
    private List<String> generateBatch(MainActivity main, int planIndex, String quantity, String prefix) throws Exception {
        main.findViewById(2131231098).performClick();
        assertEquals(7, main.currentScreen);
        main.planSpinner.setSelection(planIndex);
        main.batchNameInputField.setText(quantity);
        main.batchPrefixInput.setText(prefix);
        main.generateBatchButton.performClick();
        waitFor(() -> main.generateBatchButton.isEnabled());
        return new ArrayList<>((List<String>) main.generatedPins);
    }

    @Test
    public void batchIsGeneratedOnTheRouter() throws Exception {
        MainActivity main = main(true);
        main.findViewById(2131231098).performClick();
        main.batchSmallButton.performClick();
        assertEquals("20", main.batchNameInputField.getText().toString());
        main.planSpinner.setSelection(3);
        main.batchNameInputField.setText("3");
        main.batchPrefixInput.setText("ab");
        main.generateBatchButton.performClick();
        // In progress: the button is held and the bar counts the vouchers.
        assertFalse(main.generateBatchButton.isEnabled());
        assertEquals("\u23f3 Generando...", main.generateBatchButton.getText().toString());
        assertEquals(3, main.batchProgressBar.getMax());
        waitFor(() -> main.generateBatchButton.isEnabled());

        assertEquals("\u2713 3 fichas locales generadas", toast());
        List<String> pins = main.generatedPins;
        assertEquals(3, pins.size());
        assertEquals(pins.get(0), main.voucherCodeText.getText().toString());
        assertEquals(3, main.dataFilterRow.getChildCount());
        for (String pin : pins) {
            assertTrue(pin.startsWith("ab"));
            Map<String, String> user = hotspotUser(pin);
            assertEquals("3d", user.get("limit-uptime"));
            assertEquals("3 Días", user.get("comment"));
        }
        assertEquals(3, account.vouchersIssued);
        assertEquals(47, store.getRemainingTrialVouchers());
    }

    @Test
    public void batchTrialGates() throws Exception {
        MainActivity main = main(true);
        main.findViewById(2131231098).performClick();
        int requests = cloud.requests.size();
        // Fewer trial vouchers left than asked for.
        prefs().edit().putInt("trial_vouchers_issued", 48).commit();
        main.batchNameInputField.setText("3");
        main.generateBatchButton.performClick();
        assertTrue(toast().startsWith("Solo te quedan 2 fichas de prueba disponibles"));
        // None left: the blocking dialog.
        prefs().edit().putInt("trial_vouchers_issued", 50).commit();
        main.generateBatchButton.performClick();
        StandIns.settle(100);
        assertEquals("\u26d4 Límite de Prueba Alcanzado", alertTitle(ShadowDialog.getLatestDialog()));
        assertTrue(main.generateBatchButton.isEnabled());
        assertFalse(cloud.requests.subList(requests, cloud.requests.size()).contains("POST /api/v1/vouchers/generate"));
    }

    // ---------------------------------------------------------------- J38 batch output

    @Test
    public void batchOutputs() throws Exception {
        MainActivity main = main(true);
        Paper paper = selectedPrinter(store);
        prefs().edit().putString("selected_printer_name", "MTP-II").commit();
        List<String> pins = generateBatch(main, 1, "2", "");

        // The PDF sheet: one chooser to share it, with opening it offered first.
        main.batchPrintButton.performClick();
        Intent share = chosen();
        assertEquals("application/pdf", share.getType());
        android.net.Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class);
        assertEquals("app.dorbevo.provisioner.provider", uri.getAuthority());
        File pdf = new File(main.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), uri.getLastPathSegment());
        String sheet = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(sheet.startsWith("%PDF-1.4"));
        assertTrue(sheet.contains("/Count 1 "));
        assertTrue(sheet.contains("(PIN: " + pins.get(0) + ") Tj"));
        assertTrue(sheet.contains("(PIN: " + pins.get(1) + ") Tj"));
        assertEquals(1, main.pdfListLayout.getChildCount());

        // As text.
        main.batchSaveButton.performClick();
        String text = chosen().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("\ud83d\udccb *LOTE DE FICHAS - 1 DÍA ($20.00 MXN)*"));
        assertTrue(text.contains("1. PIN: *" + pins.get(0) + "*\n2. PIN: *" + pins.get(1) + "*"));

        // Copied, from the button shown with the batch's result.
        assertTrue(main.batchCancelButton.isShown());
        main.batchCancelButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("1. PIN: " + pins.get(0) + "\n2. PIN: " + pins.get(1) + "\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // On the thermal printer, one ticket per PIN under the owner's name.
        main.batchShareButton.performClick();
        waitFor(() -> toast().equals("\u2713 Lote completo impreso en t\u00e9rmica."));
        String printed = paper.text();
        assertTrue(printed.startsWith("\u001b@"));
        for (String pin : pins) {
            assertTrue(printed.contains("DUEÑO PRUEBA · FICHA DE ACCESO\n"));
            assertTrue(printed.contains(pin + "\n"));
        }
        assertEquals(2, printed.split("1 DÍA  \\$20.00 \\(1d\\)", -1).length - 1);
    }

    // ---------------------------------------------------------------- J39 custom voucher

    @Test
    public void customVoucherIsCreatedOnTheRouterAndPrinted() throws Exception {
        MainActivity main = main(true);
        Paper paper = selectedPrinter(store);
        main.findViewById(2131230949).performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = form.findViewById(2131231133);
        // A personal code: "Generar" proposes a word and three digits; the owner writes their own.
        form.findViewById(2131230928).performClick();
        form.findViewById(2131230889).performClick();
        assertTrue(code.getText().toString().matches("[a-z]+[0-9]{3}"));
        String pin = "sala" + routerId.substring(2);
        code.setText(pin);
        ((EditText) form.findViewById(2131231138)).setText("Familia");
        ((EditText) form.findViewById(2131231132)).setText("Tablet de la sala");
        form.findViewById(2131230878).performClick();
        form.findViewById(2131230968).performClick();
        form.findViewById(2131230966).performClick();
        assertEquals("2", ((TextView) form.findViewById(2131231599)).getText().toString());
        form.findViewById(2131230977).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != form);

        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("\u2b50 Ficha Creada: " + pin, alertTitle(done));
        String message = alertMessage(done);
        assertTrue(message.contains("\ud83d\udcdd *Nota:* Tablet de la sala\n\ud83c\udff7\ufe0f *Perfil:* Familia\n"));
        assertTrue(message.contains("\ud83d\udc65 *Dispositivos:* 2 simultáneos"));
        Map<String, String> user = hotspotUser(pin);
        assertEquals("7d", user.get("limit-uptime"));
        assertEquals("2M/5M", user.get("rate-limit"));
        assertEquals(1, account.vouchersIssued);

        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> toast().equals("\u2713 Ficha impresa en térmica con éxito"));
        assertTrue(paper.text().contains("FAMILIA"));
        assertTrue(paper.text().contains(pin + "\n"));
    }

    // ---------------------------------------------------------------- J42 printer

    @Test
    public void printerIsChosenAndPrintsATestTicket() throws Exception {
        MainActivity main = main(false);
        Paper paper = pairPrinter();
        main.findViewById(2131231105).performClick();
        assertEquals(6, main.currentScreen);
        View row = main.printerListLayout.getChildAt(0);
        assertEquals("MTP-II", ((TextView) row.findViewById(2131231673)).getText().toString());
        // Test print before choosing: refused.
        main.printerScanButton.performClick();
        assertEquals("Selecciona primero una impresora de la lista.", toast());

        row.findViewById(2131230865).performClick();
        assertEquals("Impresora MTP-II seleccionada.", toast());
        assertEquals(PRINTER_MAC, store.getPrinterMac());
        assertEquals("Impresora activa: MTP-II (" + PRINTER_MAC + ")", main.printerStatusText.getText().toString());
        Button connect = main.printerListLayout.getChildAt(0).findViewById(2131230865);
        assertFalse(connect.isEnabled());

        main.printerScanButton.performClick();
        waitFor(() -> toast().equals("\u2713 Ticket de prueba impreso correctamente."));
        String printed = paper.text();
        assertTrue(printed.startsWith("\u001b@\u001ba\u0001\u001bE\u0001DORBEVO POS · FICHA DE ACCESO\n"));
        assertTrue(printed.contains("1 DÍA TEST  $20.00 (1d)\n"));
        assertTrue(printed.contains("PIN: \u001d!\u0011778899\n"));
        assertTrue(printed.endsWith("\u001dVB\u0000"));
    }
}
