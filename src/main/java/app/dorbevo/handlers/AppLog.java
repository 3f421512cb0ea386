/*
 * Keeps an app-wide log. Each entry goes to logcat, into an in-memory list capped at 300 entries,
 * and onto a single-thread executor. A log file in the app's files directory receives a session
 * header at construction and any text passed to appendToFile. The static helpers read the shared
 * instance field and, while it is null, write only to logcat. buildDiagnosticReport prefers the
 * file and falls back to the list. The four untyped fields hold the application context, the log
 * file, the entry list and the executor, and are cast at each use.
 */
package app.dorbevo.handlers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import util.StringFormatter;

/**
 * Sistema de logging persistente.
 * Mantiene un buffer circular en memoria y lo persiste en "aura_events.log" en disco.
 */
public final class AppLog {
    /**
     * Shared instance read by every static helper; while it is null, entries reach only logcat and
     * reports say no logs are available.
     */
    public static AppLog instance;

    public Object contextOrCallback;
    public Object logFileOrMapping;
    public Object entries;
    public Object executorOrMenus;
    public static AppLog secondaryInstance;

    /**
     * Renders the exception's full stack trace to text and logs it at level 4, which appendLog
     * sends to Log.e with the trace appended.
     */
    public static void logException(String tag, String message, Exception exception) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        pw.flush();
        String stackTrace = sw.toString();
        appendLog(4, tag, message, stackTrace);
    }

    public static String buildDiagnosticReport() {
        AppLog mainInstance = instance;
        if (mainInstance == null) {
            return "No logs available";
        }

        StringBuilder builder = new StringBuilder();
        builder.append("VoucherNet Diagnostic Log\n");
        builder.append("Generated: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append("\n");
        builder.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
        builder.append("OS: Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        builder.append("------------------------------------------------------\n\n");

        // The file is read in full when it exists, so a report holds everything written since the
        // last rotation, not just the last 300 entries.
        if (((File) mainInstance.logFileOrMapping).exists()) {
            try (BufferedReader br = new BufferedReader(new FileReader((File) mainInstance.logFileOrMapping))) {
                String line;
                while ((line = br.readLine()) != null) {
                    builder.append(line).append("\n");
                }
            } catch (Exception e) {
                builder.append("Error leyendo archivo de logs: ").append(e.getMessage()).append("\n");
            }
        } else {
            // The list is locked while it is read so appendLog cannot change it mid-iteration.
            synchronized ((LinkedList) mainInstance.entries) {
                for (LogEntry entry : (LinkedList<LogEntry>) mainInstance.entries) {
                    builder.append(entry.format()).append("\n");
                }
            }
        }

        return builder.toString();
    }

    public static void logWarning(String tag, String message) {
        appendLog(2, tag, message, null);
    }

    public static void appendLog(int level, String tag, String message, String details) {
        // Level 1 goes to Log.d, 2 to Log.i, 3 to Log.w, and 4 or 5 to Log.e with details; any
        // other level skips logcat but is still buffered.
        int priority = level - 1;
        switch (priority) {
            case 0:
                Log.d(tag, message);
                break;
            case 1:
                Log.i(tag, message);
                break;
            case 2:
                Log.w(tag, message);
                break;

            case 3:
            case 4:
                Log.e(tag, message + (details != null ? "\n" + details : ""));
                break;
        }

        AppLog mainInstance = instance;
        if (mainInstance == null) {
            return;
        }

        LogEntry entry = new LogEntry(level, tag, message, details);
        synchronized ((LinkedList) mainInstance.entries) {
            // At 300 entries the oldest is dropped before the new one is added, so the list never
            // grows past 300.
            if (((LinkedList) mainInstance.entries).size() >= 300) {
                ((LinkedList) mainInstance.entries).removeFirst();
            }
            ((LinkedList) mainInstance.entries).addLast(entry);
        }


        ((ExecutorService) mainInstance.executorOrMenus).execute(new dialog.DispatchRunnable(mainInstance, 5, entry));
    }

    public static void logError(String tag, String message) {
        appendLog(3, tag, message, null);
    }

    /**
     * Synchronized so concurrent writers neither interleave text nor race the size check; any I/O
     * failure is swallowed and that text is lost.
     */
    public final synchronized void appendToFile(String text) {
        try {
            // Rotation runs before the write once the file exceeds 2 MiB (2,097,152 bytes), so the
            // current file can end up slightly larger than that.
            if (((File) logFileOrMapping).exists() && ((File) logFileOrMapping).length() > 2 * 1024 * 1024) {
                rotateLogFile();
            }

            // Append mode keeps earlier sessions; right after a rotation this creates a fresh
            // file.
            try (FileOutputStream fos = new FileOutputStream((File) logFileOrMapping, true);
                 OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                writer.write(text);
                writer.flush();
            }
        } catch (Exception e) {
            // Ignorado
        }
    }

    /**
     * Keeps one previous generation: an existing .old file is deleted, then the current file is
     * renamed onto it.
     */
    public final void rotateLogFile() {
        try {
            File oldFile = new File(((File) logFileOrMapping).getParent(), "aura_events.log.old");
            if (oldFile.exists()) {
                oldFile.delete();
            }
            ((File) logFileOrMapping).renameTo(oldFile);
        } catch (Exception e) {
            // Ignorado
        }
    }

    public AppLog(Context context) {
        this.entries = new LinkedList();
        this.executorOrMenus = Executors.newSingleThreadExecutor();
        this.contextOrCallback = context.getApplicationContext();
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files directory is used instead.
        File dir = ((Context) this.contextOrCallback).getExternalFilesDir(null);
        if (dir == null) {
            dir = ((Context) this.contextOrCallback).getFilesDir();
        }
        this.logFileOrMapping = new File(dir, "aura_events.log");

        StringBuilder header = StringFormatter.builderOf(
                "\n======================================================\n🚀 VOUCHERNET SESSION STARTED: ",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
                "\n📱 Device: ");
        header.append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(" (Android ").append(Build.VERSION.RELEASE).append(", SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        header.append("======================================================\n");
        // The header is written synchronously on the constructing thread.
        appendToFile(header.toString());
    }

    public AppLog() {}

}
