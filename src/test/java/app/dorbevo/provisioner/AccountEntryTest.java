/*
 * Drives LoginActivity through its own views under Robolectric, with StandIns.cloud() answering
 * the account, reset and store requests. Each outcome is checked in three places: the activity
 * itself (finishing, next started activity, field errors), the DorbeVoSession preferences, and the
 * cloud's own records. Cloud calls finish on other threads, so each step that depends on one polls
 * with waitFor until a visible effect appears; local field checks are asserted right after the
 * click. UUID-based emails and store ids keep tests from colliding in the shared cloud records.
 */
package app.dorbevo.provisioner;

import static app.dorbevo.provisioner.StandIns.editTexts;
import static app.dorbevo.provisioner.StandIns.find;
import static app.dorbevo.provisioner.StandIns.texts;
import static app.dorbevo.provisioner.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import cloud.CloudStandIn;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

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

/** J7-J11: the login screen's ways in, from its controls to the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountEntryTest {

    // ------------------------------------------------------------------ J7 e-mail and password

    @Test
    public void loginWithPasswordStoresSessionAndOpensMain() throws Exception {
        // StandIns.account() supplies an account whose email, password and token the cloud already
        // holds.
        CloudStandIn.Account account = StandIns.account();
        LoginActivity login = openLogin();
        submit(login, account.email, account.password);
        // Login completes off the UI thread, so the test waits for the screen to finish before
        // reading preferences.
        waitFor(login::isFinishing);
        SharedPreferences prefs = prefs();
        assertTrue(prefs.getBoolean("is_logged_in", false));
        assertEquals(account.email, prefs.getString("user_email", null));
        assertEquals(account.token, prefs.getString("auth_token", null));
        assertEquals("Bienvenido de nuevo", ShadowToast.getTextOfLatestToast());
        // The next started activity is MainActivity, so a successful login both closes this screen
        // and opens the main one.
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginFormChecksItsFieldsAndTheCloudRefusesAWrongPassword() throws Exception {
        CloudStandIn.Account account = StandIns.account();
        LoginActivity login = openLogin();
        // An address without an @ is rejected with the email error alone.
        submit(login, "sin-arroba", "secreta1");
        assertEquals("Ingresa un correo electrónico válido", String.valueOf(login.emailLayout.getError()));
        // A valid email with a 3-character password clears the email error and sets the password
        // error, so the errors are recomputed on every submit.
        submit(login, account.email, "abc");
        assertNull(login.emailLayout.getError());
        assertEquals("La contraseña debe tener al menos 4 caracteres", String.valueOf(login.passwordLayout.getError()));

        // This passes both local checks and reaches the cloud; the submit button being enabled
        // again is the sign that the reply has arrived.
        submit(login, account.email, "otra-clave");
        waitFor(() -> login.submitButton.isEnabled());
        assertEquals("Correo o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // is_logged_in stays false, so a refused login stores no session.
        assertFalse(prefs().getBoolean("is_logged_in", false));
    }

    // ------------------------------------------------------------------ J8 sign up

    @Test
    public void signUpCreatesTheAccountOnTheCloudAndLogsIn() throws Exception {
        CloudStandIn cloud = StandIns.cloud();
        LoginActivity login = openLogin();
        // The sign-up tab reveals the name field, which then becomes required.
        login.signUpTab.performClick();
        assertEquals(View.VISIBLE, login.nameLayout.getVisibility());
        String email = "nuevo-" + UUID.randomUUID().toString().substring(0, 8) + "@correo.test";
        submit(login, email, "clave9");
        assertEquals("Ingresa tu nombre o negocio", String.valueOf(login.nameLayout.getError()));

        // Only the name is set before clicking again; the email and password are still in their
        // fields from the previous submit.
        login.nameInput.setText("Cibercafé Luna");
        login.submitButton.performClick();
        waitFor(login::isFinishing);
        // The account is looked up by email in the cloud's records, to confirm the name and
        // password arrived as typed.
        CloudStandIn.Account created = cloud.accounts.get(email);
        assertEquals("Cibercafé Luna", created.name);
        assertEquals("clave9", created.password);
        assertEquals(created.token, prefs().getString("auth_token", null));
        assertEquals("Cuenta creada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signUpWithATakenEmailShowsTheCloudsRefusal() throws Exception {
        CloudStandIn.Account account = StandIns.account();
        LoginActivity login = openLogin();
        // switchModeText is a second way into sign-up mode, confirmed through the signUpMode flag.
        login.switchModeText.performClick();
        assertTrue(login.signUpMode);
        login.nameInput.setText("Otro");
        submit(login, account.email, "clave9");
        waitFor(() -> login.submitButton.isEnabled());
        assertEquals("Ya existe una cuenta con ese correo", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    // ------------------------------------------------------------------ J9 Google

    @Test
    public void googleSignInReachesTheCloudsGoogleLogin() throws Exception {
        CloudStandIn cloud = StandIns.cloud();
        String email = "google-" + UUID.randomUUID().toString().substring(0, 8) + "@gmail.test";
        LoginActivity login = openLogin();
        Intent data = new Intent();
        // The result intent carries the account under the googleSignInAccount extra, where the
        // sign-in result is read from.
        data.putExtra("googleSignInAccount", GoogleSignInAccount.zaa("1234567890", null, email, "Ana Google",
                null, null, null, Long.MAX_VALUE / 1000, "obf", new HashSet<>()));
        answerGoogle(login, Activity.RESULT_OK, data);
        // The button is disabled as soon as the result arrives and stays so while the cloud call
        // is in flight.
        assertFalse(login.googleSignInButton.isEnabled());
        waitFor(login::isFinishing);
        // The cloud creates the account on first Google login, keyed by the Google email.
        CloudStandIn.Account created = cloud.accounts.get(email);
        assertEquals("Ana Google", created.name);
        assertEquals(created.token, prefs().getString("auth_token", null));
        assertEquals("¡Bienvenido, Ana Google!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleStatusCodesAreHandledAsTheCodeSays() throws Exception {
        StandIns.cloud();
        LoginActivity login = openLogin();

        // 10: the OAuth setup dialog; its confirm copies package and SHA-1.
        answerGoogle(login, Activity.RESULT_CANCELED, statusIntent(10));
        // settle gives the dialog time to appear before it is read.
        StandIns.settle(100);
        Dialog setup = ShadowDialog.getLatestDialog();
        assertTrue(setup.isShowing());
        assertTrue(texts(setup.getWindow().getDecorView()).contains("Copiar Datos"));
        // click idles the main looper, so the clipboard has been written before it is read.
        click(setup, "Copiar Datos");
        ClipboardManager clipboard = (ClipboardManager) login.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("Paquete: app.dorbevo.provisioner\nSHA-1: 9E:CF"));
        assertTrue(String.join("\n", texts(setup.getWindow().getDecorView())).contains("• Paquete: app.dorbevo.provisioner"));

        // 12501 (cancelled by the user): nothing is shown.
        ShadowToast.reset();
        answerGoogle(login, Activity.RESULT_CANCELED, statusIntent(12501));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Another code, and no intent at all (internal error 8): a toast with the code.
        answerGoogle(login, Activity.RESULT_CANCELED, statusIntent(7));
        assertEquals("No se completó el acceso con Google (7)", ShadowToast.getTextOfLatestToast());
        answerGoogle(login, Activity.RESULT_CANCELED, null);
        assertEquals("No se completó el acceso con Google (8)", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    // ------------------------------------------------------------------ J10 forgot / reset password

    @Test
    public void forgottenPasswordIsResetWithTheEmailedCode() throws Exception {
        CloudStandIn.Account account = StandIns.account();
        LoginActivity login = openLogin();
        // The email typed in the login form is carried into the first field of the reset dialog.
        login.emailInput.setText(account.email);
        login.forgotPasswordView.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(account.email, editTexts(ask.getWindow().getDecorView()).get(0).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for two things: the cloud issuing a code and a second AlertDialog replacing the
        // request dialog.
        waitFor(() -> account.resetCode != null && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog() != ask);

        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = editTexts(reset.getWindow().getDecorView());
        // The test reads the issued code straight from the account record.
        fields.get(0).setText(account.resetCode);
        fields.get(1).setText("nueva-clave");
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(login::isFinishing);
        // After the reset the account holds the new password, its code is cleared, and the session
        // uses the account's token.
        assertEquals("nueva-clave", account.password);
        assertNull(account.resetCode);
        assertEquals(account.token, prefs().getString("auth_token", null));
        assertEquals("Contraseña actualizada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetChecksTheCodeLocallyAndTheCloudRefusesAWrongOne() throws Exception {
        CloudStandIn.Account account = StandIns.account();
        LoginActivity login = openLogin();

        // An unknown address is refused by the cloud.
        requestCode(login, "nadie-" + UUID.randomUUID() + "@correo.test");
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Cuenta no encontrada", ShadowToast.getTextOfLatestToast());

        AlertDialog ask = requestCode(login, account.email);
        waitFor(() -> account.resetCode != null && ShadowDialog.getLatestDialog() != ask);
        AlertDialog codeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = editTexts(codeDialog.getWindow().getDecorView());
        // Three digits fail the local six-digit rule, and the toast is checked after only idling
        // the main looper.
        fields.get(0).setText("123");
        fields.get(1).setText("nueva-clave");
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("El código debe tener 6 dígitos", ShadowToast.getTextOfLatestToast());

        // Picks a six-digit code that always differs from the one the cloud issued.
        String wrong = account.resetCode.equals("000000") ? "111111" : "000000";
        fields.get(0).setText(wrong);
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Código inválido o vencido".equals(ShadowToast.getTextOfLatestToast()));
        // The password is still the one StandIns.account() set, so a wrong code changes nothing.
        assertEquals("secreta1", account.password);
        assertFalse(login.isFinishing());
    }

    // ------------------------------------------------------------------ J11 store terminal by QR

    @Test
    public void scanningTheStoreQrActivatesThisPhoneAsTerminal() throws Exception {
        CloudStandIn cloud = StandIns.cloud();
        CloudStandIn.Store store = store(cloud, null);
        LoginActivity login = openLogin();
        scan(login, "dorbevo://pos-bind/" + store.qrToken);
        // Waits for the cloud to record this device and for the PIN dialog to appear.
        waitFor(() -> store.deviceId != null && ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(pin.getWindow().getDecorView()).contains(store.pin));
        // Confirming the PIN dialog finishes login and puts the session into store-terminal mode
        // for that store's id.
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(login.isFinishing());
        assertTrue(login.sessionStore.isPosMode());
        assertEquals(store.id, login.sessionStore.getPosId());
        // The device name sent is manufacturer and model joined by a space, as ScanResultCallback
        // builds it.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, store.deviceName);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoreQrBoundToAnotherPhoneIsRefusedAndOnItsOwnPhoneReopens() throws Exception {
        CloudStandIn cloud = StandIns.cloud();
        CloudStandIn.Store store = store(cloud, "otro-telefono");
        // The alert count before the scan, so the new alert raised by the refusal can be detected.
        int alerts = cloud.alerts.size();
        LoginActivity login = openLogin();
        scan(login, store.qrToken);
        // Waits until the cloud has recorded an alert and a dialog showing "Acceso Denegado" is on
        // screen.
        waitFor(() -> cloud.alerts.size() > alerts && ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Acceso Denegado"));
        String all = String.join("\n", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertTrue(all, all.contains("Este QR ya está vinculado a otro celular"));
        assertFalse(login.sessionStore.isPosMode());
        assertFalse(login.isFinishing());
        // The refused scan leaves the existing binding untouched.
        assertEquals("otro-telefono", store.deviceId);

        // The same store bound to this phone: no PIN dialog, straight into the terminal.
        String thisPhone = Settings.Secure.getString(login.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Binding the store to this device's Android ID turns the same scan into a reactivation.
        store.deviceId = thisPhone == null ? "" : thisPhone;
        scan(login, store.qrToken);
        waitFor(login::isFinishing);
        assertEquals("✓ Tienda reactivada en este celular", ShadowToast.getTextOfLatestToast());
        assertTrue(login.sessionStore.isPosMode());
    }

    // ------------------------------------------------------------------ helpers

    private static LoginActivity openLogin() throws Exception {
        StandIns.cloud();
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test touches them.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static SharedPreferences prefs() {
        // The same preferences file in which the login flow stores is_logged_in, user_email and
        // auth_token.
        return RuntimeEnvironment.getApplication().getSharedPreferences("DorbeVoSession", Context.MODE_PRIVATE);
    }

    private static void submit(LoginActivity login, String email, String password) {
        login.emailInput.setText(email);
        login.passwordInput.setText(password);
        // Both fields are set before the click, so the submit reads the new values.
        login.submitButton.performClick();
    }

    private static AlertDialog requestCode(LoginActivity login, String email) {
        login.forgotPasswordView.performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The email goes into the dialog's first EditText and replaces anything carried over from
        // the form.
        editTexts(ask.getWindow().getDecorView()).get(0).setText(email);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return ask;
    }

    /** Taps the Google button and answers the sign-in intent it started. */
    private static void answerGoogle(LoginActivity login, int resultCode, Intent data) {
        login.googleSignInButton.performClick();
        ShadowActivity shadow = Shadows.shadowOf(login);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // When no intent was started, the latest toast text becomes the failure message and shows
        // why sign-in did not launch.
        assertNotNull(ShadowToast.getTextOfLatestToast(), started);
        // 9001 is the request code the activity uses to match the Google result.
        assertEquals(9001, started.requestCode);
        // receiveResult delivers the answer to the activity as if the sign-in screen had returned.
        shadow.receiveResult(started.intent, resultCode, data);
    }

    private static Intent statusIntent(int code) {
        return new Intent().putExtra("googleSignInStatus", new Status(code));
    }

    /** Taps the store-QR button and answers the scanner with the QR's text. */
    private static void scan(LoginActivity login, String contents) {
        // helpButton opens the store-QR scanner, which the class of the started activity confirms.
        login.helpButton.performClick();
        ShadowActivity shadow = Shadows.shadowOf(login);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(PortraitCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        // SCAN_RESULT is the extra the scanner library reads its contents from.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    private static CloudStandIn.Store store(CloudStandIn cloud, String boundDevice) throws Exception {
        // Each store belongs to the tenant of a freshly supplied account.
        CloudStandIn.Account owner = StandIns.account();
        CloudStandIn.Store store = new CloudStandIn.Store();
        store.id = "pos-" + UUID.randomUUID().toString().substring(0, 6);
        store.tenantId = owner.tenantId;
        store.name = "Tienda Centro";
        store.routerId = "";
        store.businessMode = "consignment";
        store.commissionPct = 10;
        store.qrToken = UUID.randomUUID().toString();
        // A null boundDevice leaves the store unbound so that scanning binds it; otherwise the
        // store starts out bound, with its name, token and PIN already set.
        store.deviceId = boundDevice;
        if (boundDevice != null) {
            store.deviceName = "Otro Teléfono";
            store.deviceToken = "dev-otro";
            store.pin = "4321";
        }
        // The put is done inside synchronized on cloud, so it cannot interleave with other code
        // holding that same lock.
        synchronized (cloud) {
            cloud.stores.put(store.id, store);
        }
        return store;
    }

    private static void click(Dialog dialog, String label) {
        // Finds the view showing the label anywhere in the dialog; if it is missing, the test
        // fails with the label as the message.
        View button = find(dialog.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }
}
