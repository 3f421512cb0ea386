/*
 * Checks that starting the Application creates the shared AppLog and installs CrashReportHandler
 * as the default handler, and that a crash on another thread then leaves both a crash file and a
 * log entry. The test replaces Robolectric's default handler with a no-op and runs onCreate again,
 * so the crash handler has a harmless handler to forward to.
 */
package app.dorbevo.provisioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import app.dorbevo.handlers.AppLog;
import app.dorbevo.handlers.CrashReportHandler;
import app.dorbevo.handlers.LogEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the Application creates the shared logger and installs the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void uncaughtExceptionLeavesCrashReportAndLogEntry() throws Exception {
        // Robolectric has already created this Application and run its onCreate, which is why
        // AppLog.instance is expected to be set before the second start.
        DorbeVoApp app = (DorbeVoApp) RuntimeEnvironment.getApplication();
        assertTrue(AppLog.instance != null);
        // The crash handler forwards to the handler that was default before it; without one it
        // would end the test JVM. Robolectric installs its own after the start, so start again.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        app.onCreate();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler);

        // The thread's uncaught exception goes to the default handler on that thread before it
        // ends, so join returns only after the report has been written.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("fallo de prueba");
        }, "worker-1");
        worker.start();
        worker.join();

        File report = new File(app.getExternalFilesDir(null), "last_crash.log");
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Thread: worker-1"));
        assertTrue(text.contains("java.lang.IllegalStateException: fallo de prueba"));
        // The crash is the most recent entry in the shared log, and the test expects it to have
        // level 5.
        LogEntry last = (LogEntry) ((LinkedList) AppLog.instance.entries).getLast();
        assertEquals(5, last.level);
        assertTrue(last.format().contains("[CRASH] [CrashHandler] FATAL CRASH in thread 'worker-1'"));
    }
}
