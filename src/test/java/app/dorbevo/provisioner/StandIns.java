/*
 * Lazily starts one CloudStandIn and one RouterOsStandIn per JVM and sets the system properties
 * that point the app at them. A test must call cloud() before post() or anything else that talks
 * to the cloud, because post() and the timeout report of waitFor read the instance cloud() stored.
 * settle and waitFor drive the main looper so that callbacks posted by background work get to run.
 * The find, text and dialog helpers are all built on one root-first, depth-first walk of a view
 * tree. pairPrinter makes a Paper the socket every bonded device hands out, so the ESC/POS bytes
 * the app prints can be read back.
 */
package app.dorbevo.provisioner;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.dorbevo.handlers.RouterSessionStore;

import cloud.CloudStandIn;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import routeros.RouterOsStandIn;

/**
 * Starts the stand-ins once per test JVM, on loopback, and points the app at them; also the small
 * helpers the tests share to wait for the app, read its screens and catch what it prints.
 */
public final class StandIns {

    /** The address of the thermal printer {@link #pairPrinter()} pairs. */
    public static final String PRINTER_MAC = "66:55:44:33:22:11";

    /**
     * Created on the first cloud() call and kept for the rest of the JVM, so data left by earlier
     * tests stays in it.
     */
    private static CloudStandIn cloud;
    /**
     * Created on the first router() call and shared the same way.
     */
    private static RouterOsStandIn router;

    private StandIns() {
    }

    /**
     * The property and cache steps below run on every call, not only the first, so each test's
     * setUp leaves the app configured the same way.
     */
    public static synchronized CloudStandIn cloud() throws Exception {
        if (cloud == null) {
            cloud = CloudStandIn.start();
        }
        // This must be set before the caller builds an activity, so that the app reads the
        // loopback url of the running cloud.
        System.setProperty("dorbevo.cloud.url", cloud.url);
        // FileProvider keeps the roots of the first test's directories, and each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Sets the property named for the mndp target to loopback.
        System.setProperty("dorbevo.mndp.target", "127.0.0.1");
        return cloud;
    }

    public static synchronized RouterOsStandIn router() throws Exception {
        if (router == null) {
            // FtpClient always dials port 21.
            router = RouterOsStandIn.start("admin", "clave123", 0, 0, 21);
        }
        return router;
    }

    /** A new trial account on the cloud stand-in. */
    public static CloudStandIn.Account account() throws Exception {
        // The first eight characters of a random UUID are hex digits, so each call gets a new
        // email and its own tenant even though the cloud is shared.
        String email = "dueno-" + UUID.randomUUID().toString().substring(0, 8) + "@correo.test";
        // This goes through cloud(), so it also starts the cloud and sets its properties when
        // needed.
        return cloud().createAccount(email, "secreta1", "Dueño Prueba");
    }

    /** Stores the account's session as a successful login does. */
    public static RouterSessionStore signIn(CloudStandIn.Account account) {
        Context context = RuntimeEnvironment.getApplication();
        RouterSessionStore store = new RouterSessionStore(context);
        // Activities built after this call find the stored login and start signed in.
        store.saveLogin(account.email, account.name, account.token);
        return store;
    }

    /** Posts JSON to the started cloud stand-in, as a phone or the web panel does; returns its reply, an error's too. */
    public static JsonObject post(String path, JsonObject body) throws Exception {
        // Uses started() rather than cloud(), so posting never starts the cloud or clears the
        // FileProvider cache; it throws when no cloud has been started.
        HttpURLConnection c = (HttpURLConnection) new URL(started().url + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request. For a status of 400 or above the body comes from the
        // error stream, because getInputStream would throw there, so a refusal comes back parsed
        // like a success.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (InputStream stream = in) {
            // The reply body must be a JSON object; any other body throws.
            return JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static synchronized CloudStandIn started() {
        if (cloud == null) {
            throw new IllegalStateException("the cloud stand-in is not started");
        }
        return cloud;
    }

    /** Runs the main looper until background work posted to it has settled, or the time runs out. */
    public static void settle(long millis) throws InterruptedException {
        // This always runs for the whole of millis, even when nothing is pending, and idles about
        // every 20 ms so callbacks posted from other threads run soon after they arrive. With 0
        // only the final idle runs.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // A final idle picks up anything posted during the last sleep.
        ShadowLooper.idleMainLooper();
    }

    /** Settles the main looper until the condition holds; fails after eight seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 8000);
    }

    /** Settles the main looper until the condition holds; fails after the given time, saying what the screen showed. */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before any settling, so one that already holds returns at once.
        // Each miss settles for 50 ms, so the timeout is only noticed between rounds and can run
        // over by about that much.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The field is read once, so the null check and the request list refer to the same
                // instance.
                CloudStandIn seen = cloud;
                throw new AssertionError("timed out; latest dialog: " + dialogText() + "; latest toast: " + toast()
                        + (seen == null ? "" : "; cloud's last requests: " + last(seen.requests, 10)));
            }
            settle(50);
        }
    }

    private static List<String> last(List<String> all, int n) {
        // The copy is made under the list's own lock, so an append cannot interleave with it. With
        // fewer than n entries, Math.max gives 0 and every entry is returned.
        synchronized (all) {
            return new ArrayList<>(all.subList(Math.max(0, all.size() - n), all.size()));
        }
    }

    /** The text of the latest toast, "" when there is none. */
    public static String toast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? "" : text.toString();
    }

    /** Every view of the tree under root, root first, depth first. */
    public static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        addViews(root, out);
        return out;
    }

    private static void addViews(View view, List<View> out) {
        // The view is added before its children, so root is always element 0 and the list is in
        // pre-order.
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addViews(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first view of the tree, depth first, that matches; null when none does. */
    public static View find(View root, Predicate<View> match) {
        for (View view : views(root)) {
            if (match.test(view)) {
                return view;
            }
        }
        return null;
    }

    /** The first view of the tree whose text is the label; null when none is. */
    public static View find(View root, String label) {
        // contentEquals compares characters exactly, so a label that is only a prefix or a
        // substring does not match.
        return find(root, view -> view instanceof TextView && label.contentEquals(((TextView) view).getText()));
    }

    /** The first view of the tree of the type; null when there is none. */
    public static <T extends View> T find(View root, Class<T> type) {
        // type.cast(null) returns null, so when nothing matches the result is null rather than an
        // exception.
        return type.cast(find(root, type::isInstance));
    }

    /** The tree's text fields, in order. */
    public static List<EditText> editTexts(View root) {
        List<EditText> out = new ArrayList<>();
        for (View view : views(root)) {
            if (view instanceof EditText) {
                out.add((EditText) view);
            }
        }
        return out;
    }

    /** Every text the tree's text views (text fields too) hold, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View view : views(root)) {
            if (view instanceof TextView) {
                // An EditText is a TextView, so the contents of text fields show up here among the
                // labels.
                out.add(((TextView) view).getText().toString());
            }
        }
        return out;
    }

    /** Every text of the tree, each followed by a line break. */
    public static String textOf(View root) {
        StringBuilder sb = new StringBuilder();
        for (String text : texts(root)) {
            sb.append(text).append('\n');
        }
        return sb.toString();
    }

    /** Every text the dialog shows, each followed by a line break; "" for no dialog or one no longer showing. */
    public static String textOf(Dialog dialog) {
        // A dialog that is still the latest one recorded but has been dismissed gives "", so
        // waitFor conditions only pass once its replacement is showing.
        return dialog == null || !dialog.isShowing() ? "" : textOf(dialog.getWindow().getDecorView());
    }

    /** Every text the latest dialog shows (see {@link #textOf(Dialog)}). */
    public static String dialogText() {
        return textOf(ShadowDialog.getLatestDialog());
    }

    /** The showing dialog, the latest first, that matches; null when none does. */
    public static Dialog showing(Predicate<Dialog> match) {
        // The list is copied and walked from the end, so the most recently shown dialog is tried
        // first and dismissed ones are skipped.
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && match.test(d)) {
                return d;
            }
        }
        return null;
    }

    /** All texts of the app's own confirm dialog (DialogHelper), when it is the latest dialog and showing; else "". */
    public static String confirmText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The confirm_title view identifies the app's confirm dialog; any other dialog returns ""
        // before the casts below can fail.
        if (d == null || d.findViewById(R.id.confirm_title) == null || !d.isShowing()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Once confirm_title exists, all four views are assumed to exist, because each
        // findViewById result is cast and read without a null check.
        for (int id : new int[] {R.id.confirm_title, R.id.confirm_message, R.id.confirm_details, R.id.confirm_vendor}) {
            sb.append(((TextView) d.findViewById(id)).getText()).append('\n');
        }
        return sb.toString();
    }

    /** The text of the ACTION_SEND the activity last started in a chooser. */
    public static String sharedText(Activity activity) {
        // This takes the next started intent, so two calls read two different starts. The
        // assertion fails the test when that start is not a chooser.
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        Assert.assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and the shared message is
        // that intent's EXTRA_TEXT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The paper of the paired thermal printer: collects the ESC/POS bytes the app writes. Robolectric
     * hands out one shared socket, closed after each print, so a flush puts a fresh one in place,
     * as a real printer accepts one connection after another.
     */
    public static final class Paper extends OutputStream {
        /**
         * Bytes collect across every socket installed, so text() returns everything printed since
         * pairPrinter, not only the latest job.
         */
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        void install() {
            // Shadow.newInstanceOf builds the socket without running its constructor. Setting its
            // shadow's outputStream to this Paper sends the socket's writes into bytes.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ReflectionHelpers.setField(Shadow.extract(socket), "outputStream", this);
            // This static field is the socket ShadowBluetoothDevice hands out, so whichever device
            // the app connects to writes here.
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
        }

        @Override
        public synchronized void write(int b) {
            bytes.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            bytes.write(b, off, len);
        }

        @Override
        public void flush() {
            // Only the socket is replaced; bytes already written are kept.
            install();
        }

        /** What was printed so far, a byte a character. */
        public synchronized String text() {
            // ISO-8859-1 maps each byte to the char of the same value, so control bytes and
            // single-byte accented letters survive and can be found with contains.
            return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    /** A paired, switched-on thermal printer (MTP-II at {@link #PRINTER_MAC}) with the Bluetooth permissions granted. */
    public static Paper pairPrinter() {
        // These are granted up front, so the app never has to request them while printing.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(PRINTER_MAC);
        Shadows.shadowOf(device).setName("MTP-II");
        // The bonded set holds only this device, so the app sees exactly one printer.
        Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Paper paper = new Paper();
        // Installed after the device exists; the returned Paper reads whatever the app prints.
        paper.install();
        return paper;
    }

    /** {@link #pairPrinter()}, already chosen as the printer in the session, as the printers screen chooses it. */
    public static Paper selectedPrinter(RouterSessionStore session) {
        // Pairs first, then stores selected_printer_mac with commit, which writes synchronously,
        // so the app sees the choice without waiting for the looper.
        Paper paper = pairPrinter();
        ((SharedPreferences) session.prefs).edit().putString("selected_printer_mac", PRINTER_MAC).commit();
        return paper;
    }
}
