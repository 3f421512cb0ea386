package app.dorbevo.provisioner;

import android.content.Context;

import androidx.core.content.FileProvider;

import app.dorbevo.handlers.RouterSessionStore;

import cloud.CloudStandIn;

import java.util.Map;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import routeros.RouterOsStandIn;

/** Starts the stand-ins once per test JVM, on loopback, and points the app at them. */
public final class StandIns {

    private static CloudStandIn cloud;
    private static RouterOsStandIn router;

    private StandIns() {
    }

    public static synchronized CloudStandIn cloud() throws Exception {
        if (cloud == null) {
            cloud = CloudStandIn.start();
        }
        System.setProperty("dorbevo.cloud.url", cloud.url);
        // FileProvider keeps the roots of the first test's directories, and each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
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
        String email = "dueno-" + UUID.randomUUID().toString().substring(0, 8) + "@correo.test";
        return cloud().createAccount(email, "secreta1", "Dueño Prueba");
    }

    /** Stores the account's session as a successful login does. */
    public static RouterSessionStore signIn(CloudStandIn.Account account) {
        Context context = RuntimeEnvironment.getApplication();
        RouterSessionStore store = new RouterSessionStore(context);
        store.saveLogin(account.email, account.name, account.token);
        return store;
    }

    /** Runs the main looper until background work posted to it has settled, or the time runs out. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
