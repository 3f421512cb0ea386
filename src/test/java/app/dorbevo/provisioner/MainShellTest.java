/*
 * Robolectric tests of the owner's main screen, each driving MainActivity through taps on view
 * ids, dialog buttons found by label and back presses, then checking screens, stored preferences,
 * started intents and what the CloudStandIn recorded. start() signs a fresh account in and calls
 * launch(), which builds and settles the activity and keeps its controller in a field so tearDown
 * can destroy it; calling launch() alone gives a guest or store-mode start. Dialogs, intents and
 * cloud requests appear late, so most checks poll through waitFor, waitForDialog and
 * waitForStarted instead of asserting at once.
 */
package app.dorbevo.provisioner;

import static app.dorbevo.provisioner.StandIns.editTexts;
import static app.dorbevo.provisioner.StandIns.find;
import static app.dorbevo.provisioner.StandIns.textOf;
import static app.dorbevo.provisioner.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import app.dorbevo.handlers.AppLog;

import cloud.CloudStandIn;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: the owner's main shell (J4-J6, J12-J18, J53-J55). */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    /**
     * Refreshed by start(), launch() and offerUpdate() through StandIns.cloud(); tests read its
     * requests and diagnostics lists, and asked() and the update helpers lock on it.
     */
    private CloudStandIn cloud;
    /**
     * Set only by start() and the billing test; tests that only call launch() leave it null, so
     * its email and token are read only after one of those.
     */
    private CloudStandIn.Account account;
    /**
     * Holds the controller from the latest launch(); a test that relaunches replaces it, and
     * tearDown destroys whichever is current.
     */
    private ActivityController<MainActivity> controller;

    /** Signs a new trial owner in and starts the main screen against the cloud stand-in. */
    private MainActivity start() throws Exception {
        // The order matters: the account is created and signIn stores its session before launch(),
        // so MainActivity finds that session during setup.
        cloud = StandIns.cloud();
        account = StandIns.account();
        StandIns.signIn(account);
        return launch();
    }

    private MainActivity launch() throws Exception {
        // Fetching the cloud here too means tests that call launch() without start() still have
        // the field set.
        cloud = StandIns.cloud();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // settle(200) gives start-up work a short time before the test looks at the activity;
        // longer waits are left to waitFor in each test.
        StandIns.settle(200);
        return controller.get();
    }

    @After
    public void tearDown() {
        // Ends the discovery threads of the activity the test built.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** The showing dialog whose texts contain the given text, or null. */
    private static Dialog showing(String text) {
        // Matches on everything textOf gathers from the dialog, so a title, message or button
        // label can all be the given text.
        return StandIns.showing(d -> textOf(d).contains(text));
    }

    private static Dialog waitForDialog(String text) throws Exception {
        // Polls until a matching dialog shows, then looks it up again, because the lambda only
        // reports whether one exists.
        waitFor(() -> showing(text) != null);
        return showing(text);
    }

    private static void click(Dialog dialog, String label) {
        // Searches the whole decor view, so buttons from the dialog's own layout are found as well
        // as its standard buttons.
        View button = shownButton(dialog.getWindow().getDecorView(), label);
        assertNotNull("no button " + label, button);
        button.performClick();
        // Idling the main looper runs whatever the click posted, such as dismissals or the next
        // dialog, before the test continues.
        ShadowLooper.idleMainLooper();
    }

    /** The shown button with exactly this label; a plain text with it does not count. */
    private static View shownButton(View view, String label) {
        // isShown lets a test assert that a button is absent, as with the forced update's later
        // button, even if a hidden one with that label sits in the layout; requiring a Button
        // keeps a message containing the label from matching.
        return find(view, v -> v instanceof android.widget.Button && ((TextView) v).getText().toString().equals(label) && v.isShown());
    }

    private void tap(int id) {
        controller.get().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The next intent the activity started with this action (the permission requests of the start are skipped). */
    private Intent started(String action) {
        Intent intent;
        // Each call consumes the shadow's queue of started intents: skipped ones are gone for
        // good, and an empty queue gives null.
        while ((intent = Shadows.shadowOf(controller.get()).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** The next activity of this class the activity started. */
    private Intent started(Class<?> activity) {
        Intent intent;
        while ((intent = Shadows.shadowOf(controller.get()).getNextStartedActivity()) != null) {
            // Intents that carry only an action have no component and are skipped instead of being
            // dereferenced.
            if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private Intent waitForStarted(String action) throws Exception {
        // A one-element array carries the intent out of the lambda, since waitFor only takes a
        // condition and started() removes the intent from the queue when it finds it.
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = started(action)) != null);
        return found[0];
    }

    /** Lets the drawer's slide run: Robolectric draws nothing, so its scroller is stepped here. */
    private static void slide(MainActivity main) {
        // 60 steps of 20 ms move the clock about 1.2 seconds; calling computeScroll after each
        // step advances the drawer's scroll by hand so isDrawerOpen and isDrawerVisible see the
        // finished slide.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            main.drawerLayout.computeScroll();
        }
    }

    /** How often the cloud stand-in was asked this request so far. */
    private int asked(String request) {
        // Counts exact matches of the whole request line, such as "GET /api/v1/user/routers",
        // under the same lock the tests use when editing the cloud.
        synchronized (cloud) {
            return (int) cloud.requests.stream().filter(request::equals).count();
        }
    }

    private static SharedPreferences session() {
        // Opens the preference file the tests read session flags from, such as guide_dismissed,
        // is_logged_in and sub_status, after the activity has written them.
        return RuntimeEnvironment.getApplication().getSharedPreferences("DorbeVoSession", Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- J4

    @Test
    public void pendingCrashReportIsSentAtStartAndMarkedSent() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File log = new File(dir, "last_crash.log");
        // The crash log is written before start() so it is on disk when MainActivity starts;
        // afterwards last_crash.log must be gone and last_crash.log.sent present.
        Files.write(log.toPath(), "Thread: main\njava.lang.IllegalStateException: boom\n".getBytes(StandardCharsets.UTF_8));
        cloud = StandIns.cloud();
        // The diagnostics size is taken first so the report from this start is read at that index,
        // whatever earlier reports the list already holds.
        int before = cloud.diagnostics.size();
        start();
        waitFor(() -> new File(dir, "last_crash.log.sent").exists());
        assertFalse(log.exists());
        JsonObject sent = cloud.diagnostics.get(before);
        assertTrue(sent.toString().contains("IllegalStateException: boom"));
        assertTrue(sent.toString().contains(account.email));
        // The report must carry the account's token as a bearer value in an authorization field of
        // its JSON body.
        assertEquals("Bearer " + account.token, sent.get("authorization").getAsString());
    }

    // ---------------------------------------------------------------- J5

    private void offerUpdate(boolean force) throws Exception {
        cloud = StandIns.cloud();
        synchronized (cloud) {
            // Version code 28 is one above the 27 the support message reports for the app, so it
            // is offered as newer; addProperty overwrites, so the last call's values win.
            cloud.appVersion.addProperty("latest_version_code", 28);
            cloud.appVersion.addProperty("latest_version_name", "2.8.0");
            cloud.appVersion.addProperty("changelog", "Corrige la impresión");
            cloud.appVersion.addProperty("apk_url", cloud.url + "/static/DorbeVo.apk");
            cloud.appVersion.addProperty("force_update", force);
        }
    }

    private void withdrawUpdate() {
        synchronized (cloud) {
            // Setting the code back to 1 and removing the extra fields means later tests see no
            // update; the tests call this in finally so a failed assertion cannot leave the offer
            // in place.
            cloud.appVersion.addProperty("latest_version_code", 1);
            cloud.appVersion.addProperty("latest_version_name", "1.0");
            cloud.appVersion.remove("changelog");
            cloud.appVersion.remove("apk_url");
            cloud.appVersion.remove("force_update");
        }
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        offerUpdate(false);
        try {
            start();
            Dialog prompt = waitForDialog("Actualización Disponible");
            assertTrue(textOf(prompt).contains("NUEVA VERSIÓN v2.8.0"));
            assertTrue(textOf(prompt).contains("Corrige la impresión"));
            assertNotNull(shownButton(prompt.getWindow().getDecorView(), "Más tarde"));
            // The update button starts the download from apk_url; the test then waits for the
            // ACTION_VIEW intent that hands the file to the installer.
            click(prompt, "⚡ Actualizar Ahora");
            Intent install = waitForStarted(Intent.ACTION_VIEW);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The file is handed over as a content URI under the app's provider authority with
            // read permission granted, so the installer can open it.
            assertEquals("app.dorbevo.provisioner.provider", install.getData().getAuthority());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            File apk = new File(controller.get().getExternalFilesDir("Download"), "DorbeVo_Update.apk");
            // The saved bytes must equal exactly what the cloud serves for that path, which shows
            // the whole download was written to the file in the Download directory.
            assertEquals("PK stand-in package /static/DorbeVo.apk", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        } finally {
            withdrawUpdate();
        }
    }

    @Test
    public void forcedUpdateHasNoLaterButtonAndAFailedDownloadOffersRetry() throws Exception {
        offerUpdate(true);
        synchronized (cloud) {
            // apk_url is overridden after offerUpdate with a path whose download the test expects
            // to fail.
            cloud.appVersion.addProperty("apk_url", cloud.url + "/static/missing.bin");
        }
        try {
            start();
            Dialog prompt = waitForDialog("Actualización Disponible");
            assertNull(shownButton(prompt.getWindow().getDecorView(), "Más tarde"));
            click(prompt, "⚡ Actualizar Ahora");
            Dialog failed = waitForDialog("Falla de Descarga");
            assertNotNull(shownButton(failed.getWindow().getDecorView(), "Reintentar"));
            // No installer intent may follow the failed download, so no ACTION_VIEW intent is
            // found in the queue.
            assertNull(started(Intent.ACTION_VIEW));
        } finally {
            withdrawUpdate();
        }
    }

    // ---------------------------------------------------------------- J6

    @Test
    public void newOwnerIsOfferedTheSetupWizardWhichOpensTheGuide() throws Exception {
        start();
        // 700 ms of idle time lets the welcome dialog appear; it is looked up once without
        // waiting, so a longer delay would leave welcome null.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        AlertDialog welcome = (AlertDialog) showing("Bienvenido a AuraTicket");
        assertNotNull(welcome);
        // The positive button accepts the wizard and must open step 1 of the setup guide.
        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(showing("Puesta en Marcha (Paso 1 de 4)"));
    }

    @Test
    public void advancedModeDismissesTheWizardAndTheGuideCardForGood() throws Exception {
        MainActivity main = start();
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        AlertDialog welcome = (AlertDialog) showing("Bienvenido a AuraTicket");
        // The negative button chooses advanced mode, which must store guide_dismissed and hide the
        // guide card.
        welcome.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(session().getBoolean("guide_dismissed", false));
        assertEquals(View.GONE, main.guideCard.getVisibility());
        controller.pause().stop().destroy();
        // ShadowDialog.reset clears the dialogs recorded during the first start, so after the
        // relaunch only the stored guide_dismissed flag can explain the welcome dialog's absence.
        ShadowDialog.reset();
        launch();
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertNull(showing("Bienvenido a AuraTicket"));
    }

    // ---------------------------------------------------------------- J12

    @Test
    public void bottomNavigationDrawerAndBackSwitchScreens() throws Exception {
        MainActivity main = start();
        // Each bottom-navigation tap must change currentScreen and show its scroll view; the first
        // lands on screen 1, the routers screen.
        tap(2131231336);
        assertEquals(1, main.currentScreen);
        assertEquals(View.VISIBLE, main.routersScroll.getVisibility());
        assertEquals(View.GONE, main.homeScroll.getVisibility());
        tap(2131231338);
        assertEquals(View.VISIBLE, main.cashierScroll.getVisibility());
        tap(2131231337);
        assertEquals(View.VISIBLE, main.vouchersScroll.getVisibility());
        tap(2131231335);
        assertEquals(View.VISIBLE, main.homeScroll.getVisibility());

        tap(2131230926);
        slide(main);
        assertTrue(main.drawerLayout.isDrawerOpen(GravityCompat.START));
        // With the drawer open, back must only close it, leaving currentScreen at 0 and the
        // activity running.
        main.onBackPressed();
        slide(main);
        assertFalse(main.drawerLayout.isDrawerVisible(GravityCompat.START));
        assertEquals(0, main.currentScreen);

        tap(2131230926);
        slide(main);
        // The drawer entry opens screen 5, the plan list, and closes the drawer on the way.
        tap(2131231103);
        slide(main);
        assertFalse(main.drawerLayout.isDrawerVisible(GravityCompat.START));
        assertEquals(5, main.currentScreen);
        assertEquals(View.VISIBLE, main.planListScroll.getVisibility());

        // Back: a sub-screen returns to the cashier screen, then home, then the activity ends.
        main.onBackPressed();
        assertEquals(2, main.currentScreen);
        main.onBackPressed();
        assertEquals(0, main.currentScreen);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void storeModeBackStaysAndLeavingAsksForTheAdministrator() throws Exception {
        cloud = StandIns.cloud();
        // A stored store-mode session makes the next launch open on screen 2 without any signed-in
        // account.
        new app.dorbevo.handlers.RouterSessionStore(RuntimeEnvironment.getApplication()).savePosSession("p-1", "Tienda Centro", "t-1", "r-1",
                "Oficina", "consignment", 10.0, 0L, 0L, "dt-1", "Caja 1", "1234", "qr-1");
        MainActivity main = launch();
        assertEquals(2, main.currentScreen);
        // In store mode back only shows a toast telling the owner to use the menu; the activity
        // stays.
        main.onBackPressed();
        assertEquals("Para desactivar el Modo Tienda, selecciona la opción en el menú.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Leaving store mode first asks for the administrator, so isPosMode is still true while
        // that dialog shows.
        tap(2131230915);
        assertNotNull(showing("Autorización del Administrador"));
        assertTrue(main.sessionStore.isPosMode());
    }

    // ---------------------------------------------------------------- J13

    @Test
    public void guideCardOpensTheChecklistWhoseStepButtonLeadsOn() throws Exception {
        MainActivity main = start();
        assertEquals(View.VISIBLE, main.guideCard.getVisibility());
        // A new account has none of the four steps done, so the card and the guide both report 0%.
        assertEquals("Progreso: 0 de 4 pasos completados (0%)", main.guideProgressText.getText().toString());
        tap(2131231001);
        Dialog guide = showing("Puesta en Marcha (Paso 1 de 4)");
        assertTrue(textOf(guide).contains("Progreso: 0% completado"));
        assertTrue(textOf(guide).contains("Pendiente de vincular"));
        // The step button closes the guide and moves to screen 1, the routers screen.
        click(guide, "⚡ Ir al Radar de Routers");
        assertFalse(guide.isShowing());
        assertEquals(1, main.currentScreen);
    }

    @Test
    public void guideStepFollowsTheChainOfFinishedItems() throws Exception {
        MainActivity main = start();
        // A portal configured without a router counts for the bar but leaves the step at 1.
        main.getSharedPreferences("AuraPortalConfig", 0).edit().putString("hotspot_name", "Cafe").commit();
        tap(2131230897);
        Dialog first = showing("Puesta en Marcha (Paso 1 de 4)");
        assertTrue(textOf(first).contains("Progreso: 25% completado"));
        first.dismiss();

        main.sessionStore.saveRouterConfig("127.0.0.1", "Oficina", "hAP ax2", "AA:BB:CC:00:11:22", "admin", "clave123", 1, 1);
        // updateGuideCard is called directly so the card is recomputed from the saved router
        // before its text is read; the count reaches 3 of 4, which is 75%.
        main.updateGuideCard();
        assertEquals("Progreso: 3 de 4 pasos completados (75%)", main.guideProgressText.getText().toString());
        tap(2131230897);
        Dialog fourth = showing("Puesta en Marcha (Paso 4 de 4)");
        assertTrue(textOf(fourth).contains("Conectado a Oficina"));
        // The fourth step's button moves to screen 2, where the first test voucher is issued.
        click(fourth, "🎟️ Emitir Primera Ficha de Prueba");
        assertEquals(2, main.currentScreen);

        // Setting has_issued_any_voucher finishes the last item, so the guide shows its completion
        // dialog, and confirming that stores guide_completed and hides the card.
        session().edit().putBoolean("has_issued_any_voucher", true).commit();
        tap(2131230897);
        Dialog done = showing("¡Puesta en Marcha Completada!");
        click(done, "✓ Ir al Panel de Ventas");
        assertTrue(session().getBoolean("guide_completed", false));
        assertEquals(View.GONE, main.guideCard.getVisibility());
    }

    // ---------------------------------------------------------------- J14

    @Test
    public void supportOptionOpensWhatsAppWithTheAppAndDeviceDetails() throws Exception {
        MainActivity main = start();
        tap(2131231107);
        Dialog help = ShadowDialog.getLatestDialog();
        // The help dialog's support entry starts an ACTION_VIEW intent to the WhatsApp send link
        // with a prepared text.
        help.findViewById(2131231000).performClick();
        Intent wa = started(Intent.ACTION_VIEW);
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        String uri = wa.getData().toString();
        assertTrue(uri.startsWith("https://api.whatsapp.com/send?phone=520000000000&text="));
        // getQueryParameter decodes the text, so the checks read plain lines; with no router saved
        // and a signed-in owner, they say "Sin router vinculado" and "Administrador".
        String text = wa.getData().getQueryParameter("text");
        assertTrue(text.contains("App: DorbeVo v2.7.0 (27)"));
        assertTrue(text.contains("Router: Sin router vinculado"));
        assertTrue(text.contains("Modo: Administrador"));
        assertNotNull(main);
    }

    @Test
    public void helpOptionsRestartTheGuideShowTheLogAndTheAbout() throws Exception {
        start();
        // The guide is marked dismissed first, so the restart option must remove that key and show
        // step 1 again.
        session().edit().putBoolean("guide_dismissed", true).commit();
        tap(2131231107);
        Dialog help = ShadowDialog.getLatestDialog();
        help.findViewById(2131230951).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(help.isShowing());
        assertFalse(session().contains("guide_dismissed"));
        assertNotNull(showing("Puesta en Marcha (Paso 1 de 4)"));

        tap(2131231107);
        help = ShadowDialog.getLatestDialog();
        help.findViewById(2131230958).performClick();
        // The log option is recognized by its summary view, the same one the diagnostics test
        // reads.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(2131231602));

        tap(2131231107);
        help = ShadowDialog.getLatestDialog();
        help.findViewById(2131230992).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(2131230822));
    }

    // ---------------------------------------------------------------- J15

    @Test
    public void diagnosticsLogFiltersCopiesAndSendsTheReport() throws Exception {
        start();
        AppLog.logException("Prueba", "fallo de enlace simulado", new IllegalStateException("sin enlace"));
        // One exception and one error are logged so the summary can match the pattern, which needs
        // at least one error and one alert, for example "5 eventos (1 errores, 1 alertas)".
        AppLog.logError("Prueba", "aviso de prueba");
        tap(2131231101);
        Dialog log = ShadowDialog.getLatestDialog();
        String summary = ((TextView) log.findViewById(2131231602)).getText().toString();
        assertTrue(summary, summary.matches("\\d+ eventos \\([1-9]\\d* errores, [1-9]\\d* alertas\\)"));
        TextView lines = log.findViewById(2131231601);
        assertTrue(lines.getText().toString().contains("aviso de prueba"));
        // After the filter button, the exception's message must remain and the logError message
        // must be gone.
        log.findViewById(2131230883).performClick();
        assertTrue(lines.getText().toString().contains("fallo de enlace simulado"));
        assertFalse(lines.getText().toString().contains("aviso de prueba"));

        log.findViewById(2131230872).performClick();
        assertEquals("Logs copiados al portapapeles", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) controller.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("fallo de enlace simulado"));

        // The size is taken just before sending so the report sent by this tap is read at that
        // index.
        int before = cloud.diagnostics.size();
        log.findViewById(2131230873).performClick();
        waitForDialog("Diagnóstico Enviado");
        JsonObject sent = cloud.diagnostics.get(before);
        assertTrue(sent.toString().contains("fallo de enlace simulado"));
        assertEquals("Bearer " + account.token, sent.get("authorization").getAsString());
    }

    @Test
    public void diagnosticsThatCannotReachTheServerArePending() throws Exception {
        MainActivity main = start();
        // Pointing taskExecutor.first at port 1 on localhost makes the send fail to connect, so
        // the report must be kept as pending.
        main.taskExecutor.first = "http://127.0.0.1:1";
        tap(2131231101);
        Dialog log = ShadowDialog.getLatestDialog();
        log.findViewById(2131230873).performClick();
        waitForDialog("Envío Pendiente");
        // After the failure the send button must show its normal label and be enabled again, so
        // sending can be retried.
        assertEquals("🚀 Enviar a Soporte", ((TextView) log.findViewById(2131230873)).getText().toString());
        assertTrue(log.findViewById(2131230873).isEnabled());
    }

    // ---------------------------------------------------------------- J16

    @Test
    public void voiceSwitchIsSavedAndAnnouncedInSpanish() throws Exception {
        MainActivity main = start();
        ShadowTextToSpeech tts = Shadows.shadowOf(main.voiceEngine);
        // The engine reports ready: Spanish is there, so the Mexican Spanish the app asks for stays.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
        // The init callback is invoked directly so the app's language choice runs before the
        // locale is checked.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(new Locale("es", "MX"), tts.getCurrentLanguage());
        android.widget.CompoundButton voice = main.findViewById(2131231492);
        assertTrue(voice.isChecked());
        // Turning voice off must store false and make speak() say nothing, so no spoken text is
        // recorded.
        voice.performClick();
        assertFalse(main.getSharedPreferences("AuraPrefs", 0).getBoolean("voice_assistant_enabled", true));
        main.speak("no se dice");
        assertNull(tts.getLastSpokenText());
        voice.performClick();
        assertTrue(main.getSharedPreferences("AuraPrefs", 0).getBoolean("voice_assistant_enabled", false));
        // Turning voice on again announces it with QUEUE_FLUSH, which drops anything still queued.
        assertEquals("Asistente de voz activado", tts.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
    }

    // ---------------------------------------------------------------- J17

    @Test
    public void consoleCollectsMessagesAndItsClearButtonResetsIt() throws Exception {
        MainActivity main = start();
        main.appendLog("Ficha emitida: 123456");
        main.appendLog("Segunda línea");
        String shown = main.consoleText.getText().toString();
        // Each appended message goes on a new line with a "> " prefix, after the text already in
        // the console.
        assertTrue(shown.endsWith("\n> Ficha emitida: 123456\n> Segunda línea"));
        tap(2131230845);
        // The clear button leaves only the ready line, with none of the earlier messages.
        assertEquals("> Zentro listo para generar fichas.", main.consoleText.getText().toString());
    }

    // ---------------------------------------------------------------- J18

    @Test
    public void logoutConfirmedEndsTheSessionAndShowsLogin() throws Exception {
        MainActivity main = start();
        // The drawer's last entry presses the account's logout button.
        tap(2131231102);
        Dialog confirm = waitForDialog("¿Deseas salir de tu cuenta de FichaPlus?");
        click(confirm, "Cerrar Sesión");
        // Confirming must clear is_logged_in, remove auth_token, start LoginActivity and finish
        // the main screen.
        assertFalse(session().getBoolean("is_logged_in", false));
        assertFalse(session().contains("auth_token"));
        assertNotNull(started(LoginActivity.class));
        assertTrue(main.isFinishing());
    }

    @Test
    public void guestCanLinkAnAccountOrLeaveGuestMode() throws Exception {
        // Launching with no signed-in account gives guest mode, shown by the exit button's guest
        // label.
        MainActivity main = launch();
        assertEquals("Salir del Modo Invitado", ((TextView) main.findViewById(2131230915)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(2131231002).getVisibility());
        // Linking an account opens LoginActivity but keeps the main screen running; only leaving
        // guest mode after confirming finishes it.
        tap(2131230912);
        assertNotNull(started(LoginActivity.class));
        assertFalse(main.isFinishing());
        tap(2131230915);
        Dialog confirm = waitForDialog("¿Deseas salir e iniciar sesión o registrarte con tu correo?");
        click(confirm, "Iniciar Sesión");
        assertNotNull(started(LoginActivity.class));
        assertTrue(main.isFinishing());
    }

    // ---------------------------------------------------------------- J53

    @Test
    public void subscriptionCardShowsTheTrialAsTheCloudCountsIt() throws Exception {
        MainActivity main = start();
        // The subscription answer arrives after start-up, so the test waits until sub_trial_days
        // is stored before reading the card.
        waitFor(() -> session().contains("sub_trial_days"));
        // A new account is on a 14-day trial limited to 1 router and 50 vouchers, with none used,
        // so the banner and manage button stay hidden.
        assertEquals("14 días restantes", main.subStateText.getText().toString());
        assertEquals("Routers: 0/1 • Fichas: 0/50", main.subLimitsText.getText().toString());
        assertEquals("14 DÍAS DE PRUEBA", main.subBadgeStatus.getText().toString());
        assertEquals(View.GONE, main.trialBanner.getVisibility());
        assertEquals(View.GONE, main.subManageButton.getVisibility());
    }

    @Test
    public void resumeSyncShowsTheWarningTheEndAndTheActivePlan() throws Exception {
        MainActivity main = start();
        waitFor(() -> session().contains("sub_trial_days"));
        // createdAt moves back TRIAL_DAYS - 1 days at 86,400,000 ms each, leaving one day, which
        // must show the one-day warning; pause and resume start a new sync.
        account.createdAt = System.currentTimeMillis() - (CloudStandIn.TRIAL_DAYS - 1) * 86_400_000L;
        controller.pause().resume();
        waitFor(() -> main.trialBanner.getVisibility() == View.VISIBLE);
        assertEquals("⚠️ Tu prueba vence en 1 día. Activa tu plan para no perder acceso.", main.trialBannerText.getText().toString());

        // TRIAL_DAYS + 1 days back puts the trial past its end, so the sync must store is_expired
        // and the card shows the expired badge.
        account.createdAt = System.currentTimeMillis() - (CloudStandIn.TRIAL_DAYS + 1) * 86_400_000L;
        controller.pause().resume();
        waitFor(() -> session().getBoolean("is_expired", false));
        assertEquals("SUSCRIPCIÓN VENCIDA", main.subBadgeStatus.getText().toString());
        assertTrue(main.trialBannerText.getText().toString().startsWith("⛔ Tu periodo de prueba ha finalizado."));

        // Activating the subscription must switch to the active badge, hide the banner and show
        // the manage button after the next sync.
        cloud.activateSubscription(account.email);
        controller.pause().resume();
        waitFor(() -> "active".equals(session().getString("sub_status", "")));
        assertEquals("WISP ACTIVO", main.subBadgeStatus.getText().toString());
        assertEquals(View.GONE, main.trialBanner.getVisibility());
        assertEquals(View.VISIBLE, main.subManageButton.getVisibility());
    }

    // ---------------------------------------------------------------- J54

    @Test
    public void choosingAPlanOpensTheCheckoutAndLeavesTheTrialUnpaid() throws Exception {
        start();
        tap(2131230824);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the plan chooser must open the pro checkout URL with the owner's email.
        clickItem(chooser, 1);
        Intent checkout = waitForStarted(Intent.ACTION_VIEW);
        assertEquals(Intent.ACTION_VIEW, checkout.getAction());
        assertEquals(cloud.url + "/checkout/pro?email=" + account.email, checkout.getData().toString());
        // Back from the browser the sync asks again, and the billing stand-in still answers unpaid.
        int asked = asked("GET /api/v1/stripe/subscription-status");
        controller.pause().resume();
        // The test waits for the request count to rise rather than for sub_status, since the
        // status already read "trialing"; settle(300) then lets the answer be stored before it is
        // read.
        waitFor(() -> asked("GET /api/v1/stripe/subscription-status") > asked);
        StandIns.settle(300);
        assertEquals("trialing", session().getString("sub_status", ""));
    }

    @Test
    public void guestGivesAnEmailBeforeCheckoutAndABadOneIsRefused() throws Exception {
        cloud = StandIns.cloud();
        CloudStandIn.Account owner = StandIns.account();
        MainActivity main = launch();
        // A guest who picks a plan is first asked for an email.
        tap(2131230989);
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        clickItem(chooser, 0);
        ShadowLooper.idleMainLooper();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        List<android.widget.EditText> inputs = editTexts(ask.getWindow().getDecorView());
        // An address like "sin-arroba" must be refused with a toast, leaving the guest still
        // needing login.
        inputs.get(0).setText("sin-arroba");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Por favor ingresa un correo electrónico válido", ShadowToast.getTextOfLatestToast());
        assertTrue(main.sessionStore.needsLogin());

        // The same input is reused with the owner's email in upper case; the checkout URL must
        // carry it as the account stores it, and the guest no longer needs login.
        inputs.get(0).setText(owner.email.toUpperCase());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(main.sessionStore.needsLogin());
        assertEquals(cloud.url + "/checkout/starter?email=" + owner.email, waitForStarted(Intent.ACTION_VIEW).getData().toString());
    }

    private static void clickItem(AlertDialog dialog, int position) {
        android.widget.ListView list = dialog.getListView();
        // performItemClick needs a row view, so one is built from the adapter for that position,
        // and the position also serves as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    // ---------------------------------------------------------------- J55

    @Test
    public void manageBillingOpensTheCustomerPortal() throws Exception {
        cloud = StandIns.cloud();
        account = StandIns.account();
        // The subscription is active before sign-in and launch, so the first sync already reports
        // it and the manage button appears.
        cloud.activateSubscription(account.email);
        StandIns.signIn(account);
        MainActivity main = launch();
        waitFor(() -> main.subManageButton.getVisibility() == View.VISIBLE);
        tap(2131230916);
        Intent portal = waitForStarted(Intent.ACTION_VIEW);
        assertEquals(cloud.url + "/billing?email=" + account.email, portal.getData().toString());
        // The web panel is an outgoing link only.
        tap(2131230923);
        // The panel link must open this fixed URL, not one taken from the cloud.
        assertEquals("https://voucher-portal.example/panel", started(Intent.ACTION_VIEW).getData().toString());
    }
}
