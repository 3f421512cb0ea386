/*
 * Drives MainActivity under Robolectric against a CloudStandIn cloud, covering binding a phone to
 * a store by its QR, the PIN lock screen and its idle relock, leaving store mode by password,
 * naming the cashier, scanning and paying orders, and the cash cut and shift reports. setUp gets
 * the cloud and account from StandIns and fixes the phone's ANDROID_ID, which binding records as
 * the store's device. The helpers build on each other: createStore creates the store on the cloud,
 * posMain scans its QR, and unlockedPosMain types its PIN. scan answers the scanner that the
 * preceding click started, so every scan must follow a click that launched one.
 */
package app.dorbevo.provisioner;

import static app.dorbevo.provisioner.StandIns.dialogText;
import static app.dorbevo.provisioner.StandIns.find;
import static app.dorbevo.provisioner.StandIns.post;
import static app.dorbevo.provisioner.StandIns.selectedPrinter;
import static app.dorbevo.provisioner.StandIns.sharedText;
import static app.dorbevo.provisioner.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dorbevo.handlers.RouterSessionStore;
import app.dorbevo.provisioner.StandIns.Paper;

import cloud.CloudStandIn;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J43-J48: the store terminal (cashier / POS mode). */
@RunWith(RobolectricTestRunner.class)
public class CashierTest {

    /**
     * Installed as ANDROID_ID in setUp, so binding tests can compare store.deviceId with it.
     */
    private static final String PHONE = "tel-caja-1";

    private CloudStandIn cloud;
    private CloudStandIn.Account account;
    /**
     * Set by createStore to the cloud's record of the store, so tests can read its id, pin,
     * qrToken, deviceToken and sales.
     */
    private CloudStandIn.Store store;

    @Before
    public void setUp() throws Exception {
        cloud = StandIns.cloud();
        account = StandIns.account();
        // This is set before any activity is built, so the id the app reports when it activates a
        // store is PHONE.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, PHONE);
    }

    // ---- J43 ----

    @Test
    public void scanningTheStoreQrTurnsThePhoneIntoItsTerminal() throws Exception {
        String qr = createStore("Abarrotes Lupita");
        MainActivity main = ownerMain();
        // "Activar aquí" in the owner's stores dialog.
        main.findViewById(2131230925).performClick();
        Dialog stores = ShadowDialog.getLatestDialog();
        // The dialog is expected to close on this click, before the scan result arrives.
        stores.findViewById(2131230823).performClick();
        assertFalse(stores.isShowing());
        scan(main, qr);
        RouterSessionStore session = main.sessionStore;
        // The test does not assert the session's store fields until waitFor sees POS mode.
        waitFor(() -> session.isPosMode());
        assertEquals(store.id, session.getPosId());
        assertEquals("Abarrotes Lupita", session.getStoreName());
        // The cloud side also records the binding, holding this phone's ANDROID_ID as the store's
        // device.
        assertEquals(PHONE, store.deviceId);
        assertEquals("✓ Celular vinculado a la tienda", ShadowToast.getTextOfLatestToast());
        assertEquals("🏪 Abarrotes Lupita", main.cashierStoreText.getText().toString());
        assertEquals(View.VISIBLE, main.cashierPanel.getVisibility());
        // The terminal starts locked.
        assertTrue(main.posDialog.isShowing());
    }

    @Test
    public void aStoreQrBoundToAnotherPhoneOrUnknownIsRefused() throws Exception {
        String qr = createStore("Abarrotes Lupita");
        // Another device activates the same QR token directly on the cloud first, so when this
        // phone scans it the store is already bound elsewhere.
        JsonObject other = new JsonObject();
        other.addProperty("qr_token", qr);
        other.addProperty("device_id", "otro-celular");
        other.addProperty("device_model", "Otro");
        post("/api/v1/pos/activate-qr", other);
        MainActivity main = ownerMain();
        main.scanRouterQrButton.performClick();
        scan(main, qr);
        waitFor(() -> dialogText().contains("ACCESO DENEGADO"));
        assertTrue(dialogText().contains("Este QR ya está vinculado a otro celular"));
        assertFalse(main.sessionStore.isPosMode());
        // The refused scan leaves the cloud binding with the other device.
        assertEquals("otro-celular", store.deviceId);
        ShadowDialog.getLatestDialog().dismiss();
        main.scanRouterQrButton.performClick();
        // A token with the right scheme that matches no store gives only a toast, not the denial
        // dialog.
        scan(main, "dorbevo://pos-bind/no-existe");
        waitFor(() -> "Código QR no válido".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.sessionStore.isPosMode());
    }

    // ---- J44 ----

    @Test
    public void theLocalPinUnlocksAndAMinuteIdleLocksAgain() throws Exception {
        MainActivity main = posMain();
        Dialog pad = main.posDialog;
        press(main, "7");
        // One digit followed by this key must leave the PIN buffer empty.
        pad.findViewById(2131230910).performClick();
        assertEquals(0, main.pinBuffer.length());
        // The correct PIN is checked at once with no wait, because the PIN is kept on the phone
        // after binding.
        press(main, store.pin);
        assertFalse(pad.isShowing());
        assertEquals("✓ Terminal desbloqueada", ShadowToast.getTextOfLatestToast());
        // Idle time is counted on the main looper: after 59 seconds the terminal is still
        // unlocked, and the next second relocks it, so the threshold is 60 seconds.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertNull(main.posDialog);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(main.posDialog.isShowing());
    }

    @Test
    public void aWrongPinShowsTheCloudsMessageAndClearsThePad() throws Exception {
        MainActivity main = posMain();
        // Picks "2222" only when the store PIN is "1111", so the typed PIN always differs from the
        // real one.
        String wrong = store.pin.equals("1111") ? "2222" : "1111";
        press(main, wrong);
        waitFor(() -> "PIN incorrecto".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, main.pinBuffer.length());
        assertTrue(main.posDialog.isShowing());
    }

    @Test
    public void aPinNotKeptOnThePhoneIsCheckedByTheCloudAndThenKept() throws Exception {
        MainActivity main = posMain();
        // With the kept PIN removed, unlocking has to go through the cloud's login-pin call, and
        // the PIN is stored again afterward.
        prefs(main).edit().remove("pos_pin_code").apply();
        Dialog pad = main.posDialog;
        press(main, store.pin);
        waitFor(() -> !pad.isShowing());
        assertEquals("✓ Terminal desbloqueada", ShadowToast.getTextOfLatestToast());
        assertEquals(store.pin, prefs(main).getString("pos_pin_code", ""));
        assertTrue(cloud.requests.contains("POST /api/v1/pos/login-pin"));
    }

    @Test
    public void theStoreQrUnlocksTheLockScreen() throws Exception {
        MainActivity main = posMain();
        Dialog pad = main.posDialog;
        // This lock-screen button starts the scanner, and scanning the store's own bind URL
        // unlocks.
        pad.findViewById(2131230914).performClick();
        scan(main, "dorbevo://pos-bind/" + store.qrToken);
        waitFor(() -> !pad.isShowing());
        assertEquals("✓ Terminal desbloqueada", ShadowToast.getTextOfLatestToast());
    }

    // ---- J45 ----

    @Test
    public void theAccountPasswordLeavesStoreModeAndAWrongOneIsRefused() throws Exception {
        MainActivity main = posMain();
        main.posDialog.findViewById(2131230913).performClick();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText password = find(exit.getWindow().getDecorView(), EditText.class);
        // Confirming with an empty field sets a local error without leaving store mode.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Ingresa la contraseña", String.valueOf(password.getError()));
        password.setText("equivocada");
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wrong-password error may carry more text after the prefix, so only the start of it
        // is matched.
        waitFor(() -> password.getError() != null && password.getError().toString().startsWith("Contraseña incorrecta"));
        assertTrue(main.sessionStore.isPosMode());
        password.setText("secreta1");
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !main.sessionStore.isPosMode());
        assertFalse(exit.isShowing());
        assertEquals("✓ Has regresado al Modo Administrador.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.cashierPanel.getVisibility());
        // Leaving store mode returns to screen 0.
        assertEquals(0, main.currentScreen);
        // Outside store mode the order scanner is refused, and the idle lock no longer fires.
        main.scanQrButton.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Para cobrar fichas autoservicio activa el Modo Tienda"));
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(main.posDialog == null || !main.posDialog.isShowing());
    }

    @Test
    public void theRouterPasswordAlsoLeavesStoreMode() throws Exception {
        MainActivity main = posMain();
        // Saving a router config with password clave123 gives the exit dialog a second password to
        // accept; in POS mode showRouterMenu opens that dialog.
        main.sessionStore.saveRouterConfig("127.0.0.1", "Router Tienda", "hAP", "", "admin", "clave123", 8728, 80);
        main.showRouterMenu();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        find(exit.getWindow().getDecorView(), EditText.class).setText("clave123");
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !main.sessionStore.isPosMode());
        assertEquals("✓ Has regresado al Modo Administrador.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoAccountNorRouterPasswordNoPasswordLeaves() throws Exception {
        MainActivity main = posMain();
        // After logout there is no account password, and no router config has been saved, so the
        // dialog has nothing to accept.
        main.sessionStore.logout();
        main.requestExitCashier();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains("ingresa la contraseña de administrador de tu router"));
        EditText password = find(exit.getWindow().getDecorView(), EditText.class);
        password.setText("cualquiera");
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> password.getError() != null);
        assertTrue(main.sessionStore.isPosMode());
    }

    @Test
    public void unlockNowLeavesStoreModeAsCoded() throws Exception {
        MainActivity main = posMain();
        main.requestExitCashier();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button leaves store mode with no password check, and the test pins that
        // behaviour as it is.
        exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(main.sessionStore.isPosMode());
        assertEquals("✓ Modo Administrador restablecido.", ShadowToast.getTextOfLatestToast());
    }

    // ---- J46 ----

    @Test
    public void theCashierNameIsSetFromTheCashierScreen() throws Exception {
        MainActivity main = unlockedPosMain();
        assertEquals("👤 Cajero: Cajero 1 ✏️", main.cashierNameText.getText().toString());
        main.cashierNameText.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name is typed with surrounding spaces and expected to be stored trimmed.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("  Marta ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Marta", main.sessionStore.getCashierName());
        assertEquals("👤 Cajero: Marta ✏️", main.cashierNameText.getText().toString());
        assertEquals("✓ Cajero actualizado: Marta", ShadowToast.getTextOfLatestToast());
    }

    // ---- J47 ----

    @Test
    public void aScannedOrderIsShownAndItsPaymentConfirmedOnTheCloud() throws Exception {
        MainActivity main = unlockedPosMain();
        // Set straight in prefs, so the confirmed sale should carry this name to the cloud's sales
        // record.
        prefs(main).edit().putString("pos_cashier_name", "Marta").apply();
        // 1000 cents is expected to show as "$10.00", and the MAC and IP as "MAC (IP)".
        CloudStandIn.Order order = cloud.createOrder("r-1", "1 Hora", 1000, 3600, "AA:BB:CC:DD:EE:01", "10.5.50.20");
        main.scanTicketButton.performClick();
        scan(main, order.token);
        waitFor(() -> dialogText().contains("Orden de Autoservicio"));
        String shown = dialogText();
        assertTrue(shown.contains("1 Hora"));
        assertTrue(shown.contains("$10.00"));
        assertTrue(shown.contains("PIN: " + order.pin));
        assertTrue(shown.contains("AA:BB:CC:DD:EE:01 (10.5.50.20)"));
        Dialog orderDialog = ShadowDialog.getLatestDialog();
        find(orderDialog.getWindow().getDecorView(), "Confirmar Pago").performClick();
        waitFor(() -> dialogText().contains("¡FICHA ACTIVADA!"));
        assertTrue(dialogText().contains("PIN: " + order.pin));
        // $1 is the store's 10% commission, set by createStore, on the $10.00 order.
        assertTrue(dialogText().contains("Tu ganancia: $1 pesos"));
        assertNotNull(order.paidAt);
        assertEquals(1, store.sales.size());
        assertEquals("Marta", store.sales.get(0).get("cashier_name").getAsString());
        // The spoken confirmation is read from Robolectric's shadow of the activity's voiceEngine.
        assertEquals("Pago recibido. Ficha activada.", Shadows.shadowOf(main.voiceEngine).getLastSpokenText());
    }

    @Test
    public void orderPinsTypedByHandFindPaidAndUnknownOrders() throws Exception {
        MainActivity main = unlockedPosMain();
        // Submitting with the PIN field empty gives only the six-digit hint.
        main.pinSubmitButton.performClick();
        assertEquals("Escribe los 6 dígitos del PIN", ShadowToast.getTextOfLatestToast());
        // A paid order whose client MAC the cloud sends as null.
        CloudStandIn.Order order = cloud.createOrder("r-1", "1 Día", 2000, 86400, null, "10.5.50.21");
        // Any non-null paidAt marks the order as paid, so its dialog shows the already-paid notice
        // with Confirmar Pago disabled.
        order.paidAt = "ayer";
        main.pinCodeInput.setText(order.pin);
        main.pinSubmitButton.performClick();
        waitFor(() -> dialogText().contains("Esta orden ya fue pagada"));
        Dialog orderDialog = ShadowDialog.getLatestDialog();
        assertFalse(find(orderDialog.getWindow().getDecorView(), "Confirmar Pago").isEnabled());
        orderDialog.dismiss();
        // Long-pressing the scan button asks for the PIN in a dialog.
        main.scanQrButton.performLongClick();
        AlertDialog manual = (AlertDialog) ShadowDialog.getLatestDialog();
        // "000000" matches no order, so the dialog reports the order as not found.
        find(manual.getWindow().getDecorView(), EditText.class).setText("000000");
        manual.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogText().contains("Orden no encontrada") && dialogText().contains("AUTOSERVICIO QR"));
    }

    // ---- J48 ----

    @Test
    public void theCashCutShowsTodaysSalesFromTheCloudAndPrintsAndSharesThem() throws Exception {
        MainActivity main = unlockedPosMain();
        // The printers screen asks for these before it lists paired printers.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        // 1500 + 2000 = 3500 cents gives $35.00; the 10% commission is $3.50, and the rest,
        // $31.50, is both the vouchers figure and the consignment debt; one sale per source gives
        // "1 mostrador / 1 QR".
        sell(1500, "qr");
        sell(2000, "manual");
        // As a cashier reaches it: the menu's "Corte de caja" (the owner panel is hidden in POS mode).
        main.menuButton.performClick();
        assertEquals(View.VISIBLE, main.navRoutersView.getVisibility());
        assertEquals("Corte de caja", ((TextView) main.navRoutersView).getText().toString());
        main.navRoutersView.performClick();
        // In POS mode the routers nav entry opens screen 4, the cash cut, instead of routers.
        assertEquals(4, main.currentScreen);
        waitFor(() -> main.cashTotalText.getText().toString().equals("$35.00 MXN"));
        assertEquals("2 fichas (1 mostrador / 1 QR)", main.cashCountText.getText().toString());
        assertEquals("$3.50 MXN", main.cashCommissionText.getText().toString());
        assertEquals("$31.50 MXN", main.cashVouchersText.getText().toString());
        assertEquals("📦 Modo Consignación · Deuda por liquidar: $31.50 MXN", main.cashReportExtraText.getText().toString());

        main.cashCutShareButton.performClick();
        // sharedText reads back the text of the share intent the button started.
        String shared = sharedText(main);
        assertTrue(shared.contains("CORTE DE CAJA - ABARROTES LUPITA"));
        assertTrue(shared.contains("Autoservicio QR: 1 órdenes ($15.00 MXN)"));
        assertTrue(shared.contains("A Entregar al Patrón: $31.50 MXN"));

        main.cashCutPrintButton.performClick();
        // With no printer selected, printing only points the user to screen 6.
        assertEquals("Selecciona primero tu impresora Bluetooth.", ShadowToast.getTextOfLatestToast());
        assertEquals(6, main.currentScreen);

        // selectedPrinter selects a printer in the session and returns the Paper that collects
        // what is printed to it.
        Paper printed = selectedPrinter(main.sessionStore);
        main.cashCutPrintButton.performClick();
        waitFor(() -> "✓ Ticket de corte de caja impreso.".equals(ShadowToast.getTextOfLatestToast()));
        String receipt = printed.text();
        assertTrue(receipt.contains("Abarrotes Lupita"));
        assertTrue(receipt.contains("Total Cobrado:   $35.00 MXN"));
        assertTrue(receipt.contains("Deuda Pendiente: $31.50 MXN"));
    }

    @Test
    public void theShiftReportCountsFromTheShiftStartAndClosingTheShiftStartsANewOne() throws Exception {
        MainActivity main = unlockedPosMain();
        // This sale comes before the shift starts, so it must not appear in the first report.
        sell(900, "manual");
        // The sleeps put a few milliseconds between the sale and the shift start, so they do not
        // share a timestamp.
        Thread.sleep(5);
        prefs(main).edit().putString("pos_cashier_name", "Marta").apply();
        // The first report starts the shift: earlier sales are not in it.
        main.cashierMenuButton.performClick();
        waitFor(() -> dialogText().contains("CORTE DE TURNO"));
        assertTrue(dialogText().contains("Fichas Vendidas: 0"));
        // Opening the first report stores the shift start in prefs.
        long start = prefs(main).getLong("pos_shift_start_ms", 0);
        assertTrue(start > 0);
        ShadowDialog.getLatestDialog().dismiss();
        Thread.sleep(5);
        sell(1500, "qr");
        main.cashierMenuButton.performClick();
        waitFor(() -> dialogText().contains("Fichas Vendidas: 1"));
        Dialog report = ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains("👤 MARTA"));
        assertTrue(dialogText().contains("Total en Caja: $15.00 MXN"));
        // One QR sale of 1500 cents gives $15.00 in the till; less the 10% commission of $1.50,
        // $13.50 is due.
        assertTrue(dialogText().contains("Neto a Entregar al Patrón:\n$13.50 MXN"));

        find(report.getWindow().getDecorView(), "📲 Compartir por WhatsApp").performClick();
        String shared = sharedText(main);
        assertTrue(shared.contains("👤 Cajero: Marta"));
        assertTrue(shared.contains("Fichas vendidas: 1"));

        Paper printed = selectedPrinter(main.sessionStore);
        find(report.getWindow().getDecorView(), "🖨️ Imprimir Ticket de Turno").performClick();
        waitFor(() -> "✓ Ticket de corte impreso.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(printed.text().contains("Cajero: Marta"));

        // Closing asks for confirmation showing the cash to hand over; confirming closes the
        // report, renames the cashier to "Siguiente Cajero" and stores a later shift start.
        find(report.getWindow().getDecorView(), "🔒 Cerrar Turno y Entregar Caja").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains("entregas el efectivo de $13.50 MXN"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(report.isShowing());
        assertEquals("✓ Turno cerrado exitosamente.", ShadowToast.getTextOfLatestToast());
        assertEquals("Siguiente Cajero", main.sessionStore.getCashierName());
        assertTrue(prefs(main).getLong("pos_shift_start_ms", 0) > start);
        // The next cashier is asked for a name.
        assertTrue(dialogText().contains("Nombre del Cajero o Turno"));
        ShadowDialog.getLatestDialog().dismiss();
        main.cashierMenuButton.performClick();
        // The new shift's report shows the next cashier's name in upper case and no sales yet.
        waitFor(() -> dialogText().contains("SIGUIENTE CAJERO"));
        assertTrue(dialogText().contains("Fichas Vendidas: 0"));
    }

    // ---- helpers ----

    private MainActivity ownerMain() throws Exception {
        // Signing in before the activity is built means it starts in the owner's session; settle
        // then lets its startup work run.
        StandIns.signIn(account);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.settle(300);
        return main;
    }

    /** The owner's phone activated as the terminal of a new store by the routers screen's store-QR button. */
    private MainActivity posMain() throws Exception {
        String qr = createStore("Abarrotes Lupita");
        MainActivity main = ownerMain();
        main.scanRouterQrButton.performClick();
        scan(main, qr);
        // The phone counts as ready only when POS mode is set and the lock pad is showing, because
        // tests press keys on posDialog.
        waitFor(() -> main.sessionStore.isPosMode() && main.posDialog != null && main.posDialog.isShowing());
        return main;
    }

    private MainActivity unlockedPosMain() throws Exception {
        MainActivity main = posMain();
        press(main, store.pin);
        // posDialog becoming null is how the tests see that the terminal is unlocked.
        assertNull(main.posDialog);
        return main;
    }

    /**
     * Creates the store through the admin endpoint in consignment mode with a 10% commission and
     * an empty router_id, stores the cloud's record under the returned pos_id, and returns the QR
     * payload that scanning binds with.
     */
    private String createStore(String name) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("tenant_id", account.tenantId);
        body.addProperty("name", name);
        body.addProperty("router_id", "");
        body.addProperty("business_mode", "consignment");
        body.addProperty("commission_pct", 10);
        JsonObject reply = post("/api/v1/admin/pos/create-secure", body);
        store = cloud.stores.get(reply.get("pos_id").getAsString());
        return reply.get("qr_payload").getAsString();
    }

    /** A sale of the store made on the cloud: a paid QR order or a counter sale. */
    private void sell(long cents, String source) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("pos_id", store.id);
        body.addProperty("device_token", store.deviceToken);
        body.addProperty("cashier_name", "Marta");
        if ("qr".equals(source)) {
            body.addProperty("order_id", cloud.createOrder("r-1", "Plan", cents, 3600, "", "").id);
            post("/api/v1/pos/orders/confirm", body);
        } else {
            body.addProperty("price_cents", cents);
            body.addProperty("plan_name", "Plan");
            body.addProperty("pin", "123456");
            post("/api/v1/pos/sales/record", body);
        }
    }

    private static SharedPreferences prefs(MainActivity main) {
        // The session's prefs field is cast here so tests can read and edit the stored keys
        // directly.
        return (SharedPreferences) main.sessionStore.prefs;
    }

    private static void press(MainActivity main, String digits) {
        for (char d : digits.toCharArray()) {
            // The digit keys are looked up at consecutive ids from a base, so '7' clicks the view
            // with id 2131230907; characters other than digits would give ids outside that range.
            main.posDialog.findViewById(2131230900 + (d - '0')).performClick();
        }
    }

    /** Answers the scanner the last click started with the given contents. */
    private static void scan(Activity activity, String contents) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        // This takes the next pending start-for-result, and the assertion fails if the click
        // launched none.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull(started);
        Intent data = new Intent();
        data.putExtra("SCAN_RESULT", contents);
        // The result comes back as RESULT_OK with the contents in the SCAN_RESULT extra, against
        // the same intent the activity started.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data);
    }
}
