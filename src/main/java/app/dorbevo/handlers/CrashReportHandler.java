/*
 * Records an uncaught exception, then hands it on so the process still ends the usual way.
 * uncaughtException calls writeCrashReport, which overwrites one text file with device details,
 * session details and the stack trace. It then adds a log entry through AppLog. Last, it forwards
 * the throwable to the handler that was the default when this object was constructed. That
 * previous handler is read in the constructor, so it reflects what was installed at construction
 * time, not at crash time.
 */
package app.dorbevo.handlers;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import util.StringFormatter;

public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Application context, so the report directory and the session store lookup are not bound to
     * any single Activity.
     */
    public final Context appContext;
    /**
     * Handler the crash is chained to after recording. If it is null, because no default existed
     * at construction, the process exits with status 1 instead.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashReportHandler(Context context) {
        this.appContext = context.getApplicationContext();
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Thread.UncaughtExceptionHandler savedDefaultHandler = this.defaultHandler;
        // The file is written before the log entry. Whichever step throws, a catch block below
        // still forwards the crash, so recording can never stop the chain.
        try {
            writeCrashReport(thread, throwable);
            String errorMsg = "FATAL CRASH in thread '" + thread.getName() + "': " + throwable.getMessage();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            pw.flush();
            AppLog.appendLog(5, "CrashHandler", errorMsg, sw.toString());
        } catch (Exception ignored) {
            if (savedDefaultHandler != null) {
                savedDefaultHandler.uncaughtException(thread, throwable);
            } else {
                System.exit(1);
            }
            return;
        } catch (Throwable fatal) {
            if (savedDefaultHandler != null) {
                savedDefaultHandler.uncaughtException(thread, throwable);
            } else {
                System.exit(1);
            }
            throw fatal;
        }
        // Normal path: both records are done, so the crash goes to the previous handler, or the
        // process exits with status 1.
        if (savedDefaultHandler != null) {
            savedDefaultHandler.uncaughtException(thread, throwable);
        } else {
            System.exit(1);
        }
    }

    /**
     * Builds the full report in memory, then writes it as UTF-8 to last_crash.log. The stream is
     * opened without append, so each crash replaces the previous report and only the latest one is
     * kept.
     */
    public final void writeCrashReport(Thread thread, Throwable throwable) {
        File logDir;
        File crashFile;
        // getExternalFilesDir(null) returns null when shared storage is unavailable. In that case
        // the report falls back to internal app storage.
        logDir = this.appContext.getExternalFilesDir(null);
        if (logDir == null) {
            logDir = this.appContext.getFilesDir();
        }
        crashFile = new File(logDir, "last_crash.log");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        pw.flush();
        // Locale.US keeps the timestamp's digits and separators the same whatever the device
        // language is.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        StringBuilder crashText = StringFormatter.startBuilder(
            "======================================================" + '\n' + "\ud83d\udca5 VOLTIX FATAL CRASH REPORT" + '\n' + "Timestamp: ",
            timestamp,
            "\nThread: "
        );
        crashText.append(thread.getName());
        crashText.append(" (ID: ");
        crashText.append(thread.getId());
        crashText.append(")\nDevice: ");
        crashText.append(Build.MANUFACTURER);
        crashText.append(" ");
        crashText.append(Build.MODEL);
        crashText.append("\nHardware: ");
        crashText.append(Build.HARDWARE);
        crashText.append(" / Board: ");
        crashText.append(Build.BOARD);
        crashText.append("\nAndroid: ");
        crashText.append(Build.VERSION.RELEASE);
        crashText.append(" (SDK ");
        crashText.append(Build.VERSION.SDK_INT);
        crashText.append(")\n");
        // Session details are read in their own try block. If the session store fails, one
        // "Session Context Error" line replaces them and the rest of the report is still written.
        try {
            RouterSessionStore sessionStore = new RouterSessionStore(this.appContext);
            crashText.append("Active Router: ");
            crashText.append(sessionStore.getRouterId());
            crashText.append(" (");
            crashText.append(sessionStore.getRouterIp());
            crashText.append(")\n");
            crashText.append("POS Mode: ");
            crashText.append(sessionStore.isPosMode());
            crashText.append(" (Store: ");
            crashText.append(sessionStore.getStoreName());
            crashText.append(")\n");
            crashText.append("User: ");
            crashText.append(sessionStore.getUserEmail());
            crashText.append("\n");
        } catch (Exception e) {
            crashText.append("Session Context Error: ");
            crashText.append(e.getMessage());
            crashText.append("\n");
        }
        crashText.append("------------------------------------------------------");
        crashText.append('\n');
        crashText.append("EXCEPTION: ");
        crashText.append(throwable.getClass().getName());
        crashText.append(": ");
        // getMessage may be null. StringBuilder then appends the text "null" rather than failing.
        crashText.append(throwable.getMessage());
        crashText.append('\n');
        crashText.append("STACK TRACE:");
        crashText.append('\n');
        crashText.append(sw.toString());
        crashText.append("======================================================");
        crashText.append('\n');
        // Write failures are ignored; the crash is still passed on to the default handler
        try {
            FileOutputStream fos = new FileOutputStream(crashFile, false);
            try {
                OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                try {
                    writer.write(crashText.toString());
                    writer.flush();
                } catch (Throwable throwable2) {
                    try {
                        writer.close();
                    } catch (Throwable th) {
                        throwable2.addSuppressed(th);
                    }
                    throw throwable2;
                }
                writer.close();
            } catch (Throwable throwable3) {
                try {
                    fos.close();
                } catch (Throwable th) {
                    throwable3.addSuppressed(th);
                }
                throw throwable3;
            }
            fos.close();
        } catch (Exception ignored) {
        }
    }
}
