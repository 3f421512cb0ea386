/*
 * Runs MainActivity's store administration end to end against the shared CloudStandIn. Each test
 * builds its data by posting straight to the cloud through store, bind and sell, then clicks
 * through the app and checks both the screens and the cloud's own records. setUp signs a fresh
 * account in before the activity is built, so every test starts on the main screen with its own
 * tenant. Cloud replies reach the UI through the main looper, so every check after a cloud-bound
 * click waits with waitFor. Dialogs are taken as the latest one ShadowDialog recorded, and card
 * buttons are found by the leading text of their label.
 */
package app.dorbevo.provisioner;

import static app.dorbevo.provisioner.StandIns.dialogText;
import static app.dorbevo.provisioner.StandIns.find;
import static app.dorbevo.provisioner.StandIns.post;
import static app.dorbevo.provisioner.StandIns.selectedPrinter;
import static app.dorbevo.provisioner.StandIns.textOf;
import static app.dorbevo.provisioner.StandIns.toast;
import static app.dorbevo.provisioner.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.dorbevo.provisioner.StandIns.Paper;

import cloud.CloudStandIn;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue 14: the owner's stores administration (J49-J52). */
@RunWith(RobolectricTestRunner.class)
public class StoresAdminTest {

    /**
     * Shared by every test, so stores from earlier tests remain and lookups filter by this test's
     * tenantId.
     */
    private CloudStandIn cloud;
    /**
     * A new account for each test, giving each test its own tenant.
     */
    private CloudStandIn.Account account;
    /**
     * Kept so that tearDown can take the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Must run before the activity is built, because it sets the url property the app reads.
        cloud = StandIns.cloud();
        account = StandIns.account();
        // Signed in before building, so MainActivity finds the session.
        StandIns.signIn(account);
        // The printers screen and the receipts need these (a pending request would recurse).
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Gives the first background loads time to post their results.
        StandIns.settle(200);
        main = controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    // ---- J49 ----

    @Test
    public void theNetworkReportTotalsTodaysSalesOfAllStoresAndSettlesTopsUpPrintsAndShares() throws Exception {
        // Both stores take 10%. Lupita sells 1500 + 2000 cents and Pepe sells 1000, so the
        // expected total is 4500 cents ($45.00) over 3 sales.
        CloudStandIn.Store lupita = store("Abarrotes Lupita", "consignment", 10);
        CloudStandIn.Store pepe = store("Papelería Pepe", "prepaid", 10);
        bind(lupita, "tel-1", "Moto G");
        bind(pepe, "tel-2", "Redmi");
        // The prepaid balance is set directly on the cloud's record. The 1000-cent sale then
        // leaves 9100 cents ($91.00), which is 10000 less the sale net of its 10% (1000 − 100).
        pepe.balanceCents = 10000;
        sell(lupita, 1500);
        sell(lupita, 2000);
        sell(pepe, 1000);
        // The click must leave currentScreen at 4, the screen whose title is checked next.
        main.findViewById(2131231011).performClick();
        assertEquals(4, main.currentScreen);
        assertEquals("👑 Contabilidad General de la Red", main.cashReportTitle.getText().toString());
        // The figures come from a background load, so this waits for them before reading the other
        // fields.
        waitFor(() -> main.cashTotalText.getText().toString().equals("$45.00 MXN"));
        assertEquals("3 fichas", main.cashCountText.getText().toString());
        // cashCommissionText shows the pending debt: Lupita's 3500 cents less 10% is 3150. Pepe,
        // being prepaid, owes nothing.
        assertEquals("$31.50 MXN", main.cashCommissionText.getText().toString());
        assertEquals("2", main.cashVouchersText.getText().toString());
        String rows = rows();
        assertTrue(rows.contains("🏪 Abarrotes Lupita\n📦 Por cobrar: $31.50 MXN"));
        assertTrue(rows.contains("🏪 Papelería Pepe\n💳 Saldo: $91.00 MXN"));

        main.cashCutShareButton.performClick();
        String shared = sharedText();
        assertTrue(shared.contains("Total Ventas Hoy: $45.00 MXN"));
        assertTrue(shared.contains("Deuda Pendiente de Sucursales: $31.50 MXN"));
        assertTrue(shared.contains("Sucursales activas: 2"));

        // With no printer chosen yet, the click raises a toast and moves to screen 6 instead of
        // printing.
        main.cashCutPrintButton.performClick();
        assertEquals("Selecciona primero tu impresora Bluetooth.", toast());
        assertEquals(6, main.currentScreen);
        // After choosing the printer, a second click reaches Paper.
        Paper printed = selectedPrinter(main.sessionStore);
        main.cashCutPrintButton.performClick();
        waitFor(() -> "✓ Resumen impreso.".equals(ShadowToast.getTextOfLatestToast()));
        String receipt = printed.text();
        assertTrue(receipt.contains("REPORTE GENERAL DE RED"));
        assertTrue(receipt.contains("$45.00 MXN"));

        // Settling asks the owner to confirm Lupita's 3150 cents in cash before anything is sent.
        rowButton("Liquidar").performClick();
        AlertDialog settle = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains("recibiste el efectivo de $31.50 MXN?"));
        settle.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "✓ Deuda liquidada con éxito.".equals(ShadowToast.getTextOfLatestToast()));
        // Checked after the toast, so the cloud has already recorded it; the header then reloads
        // to zero.
        assertEquals(0, lupita.debtCents);
        waitFor(() -> main.cashCommissionText.getText().toString().equals("$0.00 MXN"));

        rowButton("Recargar").performClick();
        AlertDialog topUp = (AlertDialog) ShadowDialog.getLatestDialog();
        // 250 pesos are sent as 25000 cents.
        editText(topUp).setText("250");
        topUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "✓ Saldo recargado exitosamente.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(9100 + 25000, pepe.balanceCents);
        // The row reloads with 9100 + 25000 = 34100 cents, shown as $341.00.
        waitFor(() -> rows().contains("💳 Saldo: $341.00 MXN"));
    }

    // ---- J50 ----

    @Test
    public void theStoresManagerListsTheStoresAndTheSecurityAlerts() throws Exception {
        // Pepe is never bound, so it shows as pending activation.
        CloudStandIn.Store lupita = store("Abarrotes Lupita", "consignment", 10);
        store("Papelería Pepe", "prepaid", 15);
        bind(lupita, "tel-1", "Moto G");
        // Lupita stays bound to tel-1; the two later phones are refused, and each leaves an alert.
        bind(lupita, "tel-intruso", "Galaxy A10");
        bind(lupita, "tel-intruso-2", "iPhone");
        // The drawer entry opens the manager.
        TextView entry = main.findViewById(2131231604);
        // The text view sits inside the clickable drawer row, so the click on the next line goes
        // to its parent.
        assertEquals("🏪 Tiendas y Cajeros (POS)", entry.getText().toString());
        ((View) entry.getParent()).performClick();
        // The manager dialog fills in from the cloud after it opens, so its text is waited for.
        Dialog stores = ShadowDialog.getLatestDialog();
        waitFor(() -> textOf(stores).contains("Papelería Pepe"));
        String shown = textOf(stores);
        // Every alert is counted; the first one is described.
        assertTrue(shown.contains("🚨 2 Alerta(s) de Seguridad Detectadas"));
        assertTrue(shown.contains("Último intento no autorizado en \"Abarrotes Lupita\" desde Galaxy A10 (IP: 127.0.0.1). El acceso fue bloqueado."));
        assertTrue(shown.contains("🏪 Abarrotes Lupita\n🟢 ACTIVA\n📦 Modalidad Consignación (10% comisión)"));
        assertTrue(shown.contains("Vinculado a: Moto G"));
        assertTrue(shown.contains("✓ Sin deuda pendiente ($0.00)"));
        assertTrue(shown.contains("🏪 Papelería Pepe"));
        assertTrue(shown.contains("Pendiente de activación (Escaneo inicial requerido)"));
        assertTrue(shown.contains("💳 Saldo disponible: $0.00 MXN"));
        // View 2131231607 is gone here because stores exist; the next test sees it visible with
        // none.
        assertEquals(View.GONE, stores.findViewById(2131231607).getVisibility());
    }

    // ---- J51 ----

    @Test
    public void aNewStoreIsCreatedOnTheCloudAndItsQrShownAndShared() throws Exception {
        Dialog stores = openStores();
        // Without stores nor alerts: the empty line, no alert card.
        waitFor(() -> stores.findViewById(2131231391).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, stores.findViewById(2131231607).getVisibility());
        assertEquals(View.GONE, stores.findViewById(2131231008).getVisibility());
        stores.findViewById(2131230867).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // Saving with an empty name sets an error on the name field and sends nothing, as the
        // cloud check two lines down confirms.
        form.findViewById(2131230976).performClick();
        assertEquals("Ingresa el nombre de la tienda", String.valueOf(((EditText) form.findViewById(2131231146)).getError()));
        assertTrue(cloud.stores.values().stream().noneMatch(s -> s.tenantId.equals(account.tenantId)));
        ((EditText) form.findViewById(2131231146)).setText(" Tienda Centro ");
        ((android.widget.RadioButton) form.findViewById(2131231407)).setChecked(true);
        // The cloud's validation error lists its problems; the first one is shown.
        ((EditText) form.findViewById(2131231145)).setText("150");
        // With commission 150 the cloud refuses, and the form stays open with the cloud's first
        // message shown as a toast.
        form.findViewById(2131230976).performClick();
        waitFor(() -> "La comisión debe estar entre 0 y 100".equals(toast()));
        assertTrue(form.isShowing());
        ((EditText) form.findViewById(2131231145)).setText("12.5");
        ((EditText) form.findViewById(2131231147)).setText("5551234567");
        // With 12.5 and a phone number the save succeeds and the form closes.
        form.findViewById(2131230976).performClick();
        waitFor(() -> !form.isShowing());
        CloudStandIn.Store created = cloud.stores.values().stream().filter(s -> s.tenantId.equals(account.tenantId)).findFirst().get();
        // The name was typed with spaces around it and arrives trimmed.
        assertEquals("Tienda Centro", created.name);
        // consignment comes from radio button 2131231407, which was checked above.
        assertEquals("consignment", created.businessMode);
        assertEquals(12.5, created.commissionPct, 0.001);
        assertEquals("5551234567", created.whatsapp);
        // The QR dialog opens once the form closes.
        Dialog qr = ShadowDialog.getLatestDialog();
        assertEquals("🏪 Tienda Centro", ((TextView) qr.findViewById(2131231663)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) qr.findViewById(2131231221)).getDrawable()).getBitmap());
        qr.findViewById(2131230963).performClick();
        String shared = sharedText();
        assertTrue(shared.endsWith("Código seguro:\ndorbevo://pos-bind/" + created.qrToken));
        // The stores list behind was refreshed.
        waitFor(() -> textOf(stores).contains("Tienda Centro"));
    }

    @Test
    public void theStoreFormDefaultsToPrepaidAtTwentyPercentOnTheChosenSavedRouter() throws Exception {
        // The first router's id equals its address and it has serial HX1234; the second has a
        // non-address id and no serial.
        java.util.ArrayList<SavedRouter> routers = new java.util.ArrayList<>();
        routers.add(new SavedRouter("10.0.0.1", "Matriz", "10.0.0.1", "admin", "x", 8728, 80, "MatrizId", "HX1234", "hAP"));
        routers.add(new SavedRouter("mk-r2", "Sucursal", "10.0.0.2", "admin", "x", 8728, 80, "", "", "hAP"));
        // Saved before the manager opens, so the form's spinner lists both routers.
        main.sessionStore.saveRouters(routers);
        Dialog stores = openStores();
        stores.findViewById(2131230867).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        android.widget.Spinner spinner = form.findViewById(2131231462);
        // Spinner entries read as name followed by the address in parentheses.
        assertEquals("Matriz (10.0.0.1)", spinner.getItemAtPosition(0));
        ((EditText) form.findViewById(2131231146)).setText("Tienda Norte");
        ((EditText) form.findViewById(2131231145)).setText("diez");
        // Commission "diez" is not a number, yet the store still saves at 20%, and leaving the
        // mode unchosen gives prepaid.
        form.findViewById(2131230976).performClick();
        // The save button is already disabled right after the click, before any reply arrives.
        assertFalse(form.findViewById(2131230976).isEnabled());
        waitFor(() -> !form.isShowing());
        CloudStandIn.Store created = cloud.stores.values().stream().filter(s -> s.tenantId.equals(account.tenantId)).findFirst().get();
        // A router whose id is its address is named by its serial.
        assertEquals("HX1234", created.routerId);
        assertEquals("prepaid", created.businessMode);
        assertEquals(20.0, created.commissionPct, 0.001);

        // The QR dialog left on top is dismissed before the manager is opened again.
        ShadowDialog.getLatestDialog().dismiss();
        openStores().findViewById(2131230867).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        ((android.widget.Spinner) second.findViewById(2131231462)).setSelection(1);
        ((EditText) second.findViewById(2131231146)).setText("Tienda Sur");
        second.findViewById(2131230976).performClick();
        waitFor(() -> !second.isShowing());
        // The second router's id, mk-r2, is sent unchanged because it is not an address.
        assertTrue(cloud.stores.values().stream().anyMatch(s -> "Tienda Sur".equals(s.name) && "mk-r2".equals(s.routerId)));
    }

    // ---- J52 ----

    @Test
    public void aPrepaidStoreIsToppedUpFromItsCard() throws Exception {
        // A new prepaid store with a zero balance.
        CloudStandIn.Store pepe = store("Papelería Pepe", "prepaid", 10);
        Dialog stores = openStores();
        waitFor(() -> textOf(stores).contains("💳 Saldo disponible: $0.00 MXN"));
        cardButton(stores, "Papelería Pepe", "➕ Recargar").performClick();
        AlertDialog tooBig = (AlertDialog) ShadowDialog.getLatestDialog();
        // Eight digits of pesos do not fit an int of cents: refused, nothing is sent.
        editText(tooBig).setText("99999999");
        // 99999999 pesos is 9999999900 cents, which is above int's maximum of 2147483647.
        tooBig.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Ingresa un monto válido.".equals(toast()));
        // A balance still at 0 shows that no request changed it.
        assertEquals(0, pepe.balanceCents);
        cardButton(stores, "Papelería Pepe", "➕ Recargar").performClick();
        AlertDialog topUp = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains("➕ Recargar Saldo a Papelería Pepe"));
        editText(topUp).setText("500");
        topUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast echoes the 500 pesos as typed, not the cents.
        waitFor(() -> "✓ Saldo de $500 MXN recargado exitosamente.".equals(ShadowToast.getTextOfLatestToast()));
        // 500 pesos arrive as 50000 cents.
        assertEquals(50000, pepe.balanceCents);
        // The card is redrawn from the cloud.
        assertFalse(stores.isShowing());
        // The redrawn manager is a new dialog, so it is read through dialogText rather than the
        // old stores reference.
        waitFor(() -> dialogText().contains("💳 Saldo disponible: $500.00 MXN"));
    }

    @Test
    public void aStoresDebtIsSettledAndItsReceiptPrintedAndShared() throws Exception {
        CloudStandIn.Store lupita = store("Abarrotes Lupita", "consignment", 10);
        bind(lupita, "tel-1", "Moto G");
        // 8.10 at 10 %: the net 7.29 times 100 falls just below 729 in binary.
        sell(lupita, 900);
        // The printer is chosen before the manager opens, so the receipt prints without the
        // redirect to screen 6 seen in the network report.
        Paper printed = selectedPrinter(main.sessionStore);
        Dialog stores = openStores();
        // $8.10 is the 900-cent sale less its 10%.
        waitFor(() -> textOf(stores).contains("💵 Por cobrar: $8.10 MXN"));
        cardButton(stores, "Abarrotes Lupita", "🤝 Cobrar / Liquidar").performClick();
        // One idle is enough to show the settlement dialog; there is no cloud round trip before
        // it.
        ShadowLooper.idleMainLooper();
        // 7.29 is 8.10 less the store's 0.81 commission, as the shared receipt lists.
        assertTrue(dialogText().contains("EFECTIVO NETO A COBRAR: $7.29 MXN"));
        button(ShadowDialog.getLatestDialog(), "✓ Confirmar Cobro").performClick();
        waitFor(() -> dialogText().contains("¿Deseas emitir comprobante de pago para Abarrotes Lupita?"));
        // The debt is already zero on the cloud by the time the receipt question appears.
        assertEquals(0, lupita.debtCents);
        AlertDialog receipt = (AlertDialog) ShadowDialog.getLatestDialog();
        // NEUTRAL shares the receipt text; POSITIVE, clicked below, prints it.
        receipt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        String shared = sharedText();
        assertTrue(shared.contains("🏪 Tienda: Abarrotes Lupita"));
        assertTrue(shared.contains("💵 Total Vendido: $8.10 MXN"));
        assertTrue(shared.contains("🪙 Comisión Tienda: $0.81 MXN"));
        assertTrue(shared.contains("Neto Pagado al Administrador: $7.29 MXN"));
        assertTrue(shared.contains("👤 Liquidador: Dueño Prueba"));
        receipt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "✓ Recibo impreso correctamente.".equals(ShadowToast.getTextOfLatestToast()));
        String paper = printed.text();
        assertTrue(paper.contains("RECIBO DE LIQUIDACION"));
        assertTrue(paper.contains("Abarrotes Lupita"));
        // Expects ñ as the single byte 0xF1, which text() decodes one byte per character.
        assertTrue(paper.contains("Liquidador: Due\u00f1o Prueba"));
        assertTrue(paper.contains("Neto Recibido:   $7.29 MXN"));
    }

    @Test
    public void aStoreIsPausedAndResumedAndItsQrShown() throws Exception {
        CloudStandIn.Store lupita = store("Abarrotes Lupita", "consignment", 10);
        Dialog stores = openStores();
        waitFor(() -> textOf(stores).contains("🟢 ACTIVA"));
        // The QR dialog is titled with the store's name.
        cardButton(stores, "Abarrotes Lupita", "📷 Ver QR").performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertEquals("🏪 Abarrotes Lupita", ((TextView) qr.findViewById(2131231663)).getText().toString());
        // The card is then used again from the same stores dialog reference.
        qr.findViewById(2131230854).performClick();
        cardButton(stores, "Abarrotes Lupita", "⏸️ Pausar Tienda").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "✓ Tienda pausada. Sus ventas quedaron bloqueadas.".equals(ShadowToast.getTextOfLatestToast()));
        // Pausing sets active to false on the cloud's record.
        assertFalse(lupita.active);
        waitFor(() -> dialogText().contains("Ventas pausadas por el administrador"));
        // A paused store's title begins with ⏸️, which cardButton also accepts.
        Dialog paused = ShadowDialog.getLatestDialog();
        assertTrue(textOf(paused).contains("⛔ INACTIVA"));
        cardButton(paused, "Abarrotes Lupita", "▶️ Reactivar Tienda").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "✓ Tienda reactivada con éxito.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lupita.active);
        waitFor(() -> dialogText().contains("🟢 ACTIVA"));
    }

    @Test
    public void theBoundPhoneIsResetSoTheQrBindsANewOne() throws Exception {
        CloudStandIn.Store lupita = store("Abarrotes Lupita", "consignment", 10);
        bind(lupita, "tel-1", "Moto G");
        Dialog stores = openStores();
        waitFor(() -> textOf(stores).contains("Vinculado a: Moto G"));
        cardButton(stores, "Abarrotes Lupita", "🔄 Desvincular Celular").performClick();
        assertTrue(dialogText().contains("desvincular el dispositivo físico de \"Abarrotes Lupita\""));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> toast().startsWith("✓ Vinculación restablecida."));
        // Reset clears deviceId on the cloud, so the next bind succeeds where a second phone was
        // refused in the alerts test.
        assertNull(lupita.deviceId);
        waitFor(() -> dialogText().contains("Pendiente de activación"));
        bind(lupita, "tel-2", "Redmi");
        assertEquals("tel-2", lupita.deviceId);
    }

    @Test
    public void aStoreWithoutSalesIsDeletedAndOneWithSalesIsDisabledOrForced() throws Exception {
        // Tienda Vacía has no sales, while Lupita has a 1000-cent sale; only the store with no
        // sales is deleted outright.
        CloudStandIn.Store empty = store("Tienda Vacía", "consignment", 10);
        CloudStandIn.Store lupita = store("Abarrotes Lupita", "consignment", 10);
        bind(lupita, "tel-1", "Moto G");
        sell(lupita, 1000);
        Dialog stores = openStores();
        waitFor(() -> textOf(stores).contains("Tienda Vacía"));
        cardButton(stores, "Tienda Vacía", "🗑️ Eliminar Tienda").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "✓ Tienda eliminada correctamente.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cloud.stores.containsKey(empty.id));
        // Each action redraws the manager as a new dialog, so later clicks go through
        // getLatestDialog rather than the old reference.
        waitFor(() -> dialogText().contains("Abarrotes Lupita") && !dialogText().contains("Tienda Vacía"));

        // With sales the cloud refuses; the owner disables the store instead.
        cardButton(ShadowDialog.getLatestDialog(), "Abarrotes Lupita", "🗑️ Eliminar Tienda").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // When the cloud refuses, the app offers two ways out: POSITIVE disables the store and
        // NEUTRAL forces deletion.
        waitFor(() -> dialogText().contains("🛡️ Protección Contable Activa"));
        assertTrue(dialogText().contains("La tienda tiene ventas registradas"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> toast().startsWith("✓ Tienda inhabilitada."));
        assertFalse(lupita.active);
        // The store is disabled but its record is kept.
        assertTrue(cloud.stores.containsKey(lupita.id));

        // Or forces the deletion after a second confirmation.
        waitFor(() -> dialogText().contains("⛔ INACTIVA"));
        cardButton(ShadowDialog.getLatestDialog(), "Abarrotes Lupita", "🗑️ Eliminar Tienda").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogText().contains("🛡️ Protección Contable Activa"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The second confirmation opens without a cloud call, so one idle shows it.
        ShadowLooper.idleMainLooper();
        assertTrue(dialogText().contains("¿Seguro que deseas eliminar definitivamente?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Tienda eliminada permanentemente.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cloud.stores.containsKey(lupita.id));
        // The redrawn list keeps its header but no longer lists Lupita.
        waitFor(() -> dialogText().contains("Tiendas y cajeros") && !dialogText().contains("Abarrotes Lupita"));
    }

    @Test
    public void actionsOnAStoreDeletedElsewhereReportTheirFailure() throws Exception {
        CloudStandIn.Store pepe = store("Papelería Pepe", "prepaid", 10);
        CloudStandIn.Store lupita = store("Abarrotes Lupita", "consignment", 10);
        bind(lupita, "tel-1", "Moto G");
        // $9.00 is 1000 cents less 10%.
        sell(lupita, 1000);
        Dialog stores = openStores();
        waitFor(() -> textOf(stores).contains("💵 Por cobrar: $9.00 MXN"));
        // Both stores are removed straight from the cloud's map while the dialog still shows them,
        // so each action below asks the cloud about a store it no longer has.
        cloud.stores.remove(pepe.id);
        cloud.stores.remove(lupita.id);

        cardButton(stores, "Papelería Pepe", "➕ Recargar").performClick();
        AlertDialog topUp = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(topUp).setText("100");
        topUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each kind of failed action reports with its own toast.
        waitFor(() -> "Error al recargar saldo.".equals(toast()));

        cardButton(stores, "Papelería Pepe", "⏸️ Pausar Tienda").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Error al cambiar estado de la tienda.".equals(toast()));

        cardButton(stores, "Abarrotes Lupita", "🔄 Desvincular Celular").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Error al actualizar la tienda en la nube.".equals(toast()));

        cardButton(stores, "Papelería Pepe", "🗑️ Eliminar Tienda").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Tienda no encontrada".equals(toast()));

        cardButton(stores, "Abarrotes Lupita", "🤝 Cobrar / Liquidar").performClick();
        ShadowLooper.idleMainLooper();
        button(ShadowDialog.getLatestDialog(), "✓ Confirmar Cobro").performClick();
        // A failed settlement is reported in a dialog, not in a toast.
        waitFor(() -> dialogText().contains("No se pudo registrar la liquidación contable en el servidor."));
        // Nothing was redrawn.
        assertTrue(stores.isShowing());
    }

    // ---- helpers ----

    /** The button with the label on the card of the named store. */
    private static View cardButton(Dialog dialog, String store, String label) {
        // Tries an active store's title first, then a paused one's. Each call gets a new counter
        // array because startingWith uses it up.
        View title = startingWith(dialog.getWindow().getDecorView(), "🏪 " + store, new int[] {0});
        if (title == null) {
            title = startingWith(dialog.getWindow().getDecorView(), "⏸️ " + store, new int[] {0});
        }
        assertNotNull(store, title);
        View card = title;
        // Climbs from the title to the enclosing MaterialCardView, so the title must sit inside
        // one.
        while (!(card instanceof com.google.android.material.card.MaterialCardView)) {
            card = (View) card.getParent();
        }
        // Searches only within that card, so the same label on another store's card is never
        // taken.
        View found = startingWith(card, label, new int[] {0});
        assertNotNull(label, found);
        return found;
    }

    private String rows() {
        // The network report's store rows, as text.
        return textOf(main.cashReportList);
    }

    private View rowButton(String label) {
        // The first button in the report rows whose text starts with the label.
        View found = startingWith(main.cashReportList, label, new int[] {0});
        assertNotNull(label, found);
        return found;
    }

    private static EditText editText(Dialog dialog) {
        // The dialog's first EditText; in the top-up dialog that is the amount field.
        return find(dialog.getWindow().getDecorView(), EditText.class);
    }

    private Dialog openStores() {
        // Each click opens a new manager dialog, and the latest recorded dialog is returned.
        main.findViewById(2131230925).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Creates the store with no router by posting to create-secure, then returns the cloud's own
     * record, so tests can read and change its fields directly.
     */
    private CloudStandIn.Store store(String name, String mode, double commission) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("tenant_id", account.tenantId);
        body.addProperty("name", name);
        body.addProperty("router_id", "");
        body.addProperty("business_mode", mode);
        body.addProperty("commission_pct", commission);
        JsonObject reply = post("/api/v1/admin/pos/create-secure", body);
        // pos_id from the reply is the key of cloud.stores.
        return cloud.stores.get(reply.get("pos_id").getAsString());
    }

    /** A phone scanning the store's QR (a second phone is refused and leaves an alert). */
    private void bind(CloudStandIn.Store store, String phone, String model) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("qr_token", "dorbevo://pos-bind/" + store.qrToken);
        body.addProperty("device_id", phone);
        body.addProperty("device_model", model);
        post("/api/v1/pos/activate-qr", body);
    }

    /** A counter sale of the store recorded on the cloud. */
    private void sell(CloudStandIn.Store store, long cents) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("pos_id", store.id);
        // Uses the device token the cloud holds after a bind, so every test that sells binds the
        // store first.
        body.addProperty("device_token", store.deviceToken);
        body.addProperty("cashier_name", "Marta");
        body.addProperty("price_cents", cents);
        body.addProperty("plan_name", "Plan");
        body.addProperty("pin", "123456");
        post("/api/v1/pos/sales/record", body);
    }

    private String sharedText() {
        // One idle lets the share click start its chooser before it is read.
        ShadowLooper.idleMainLooper();
        return StandIns.sharedText(main);
    }

    /** The n-th view (from 0) whose text starts with the label. */
    private static View startingWith(View view, String label, int[] n) {
        // Short-circuit evaluation decrements n[0] only for text views that match. The view
        // returned is the one met when the count reaches 0, and an array that was already used
        // would be negative and match nothing.
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(label) && n[0]-- == 0);
    }

    private static View button(Dialog dialog, String label) {
        // Searches the whole dialog, taking the first text view that starts with the label.
        View found = startingWith(dialog.getWindow().getDecorView(), label, new int[] {0});
        assertNotNull(label, found);
        return found;
    }
}
