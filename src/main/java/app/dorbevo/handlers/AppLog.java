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

/**
 * Sistema de logging persistente.
 * Mantiene un buffer circular en memoria y lo persiste en "aura_events.log" en disco.
 */
public final class AppLog implements g.a_2, E.a_2 {
    /**
     * Read by the static logging methods. While it is null, messages reach Logcat only and are
     * neither buffered nor written to disk.
     */
    public static AppLog instance;

    /**
     * These fields are typed Object because each constructor gives them a different role. A method
     * only works on an instance whose constructor set the types it casts to; otherwise it throws
     * ClassCastException.
     */
    public Object contextOrCallback;
    public Object logFileOrMapping;
    public Object entries;
    public Object executorOrMenus;
    public static AppLog secondaryInstance;

    // Cada variante inicializa los campos para un uso distinto de esta clase.
    public AppLog(int variant) {
        if (variant != 3) {
            if (variant != 6) {
                if (variant != 7) {
                    contextOrCallback = new p.e_2(256, 0);
                    logFileOrMapping = new p.e_2(256, 0);
                    entries = new p.e_2(256, 0);
                    executorOrMenus = new p.i_2[32];
                } else {
                    contextOrCallback = new Object();
                    logFileOrMapping = new Handler(Looper.getMainLooper(), new Z0.e_2(this));
                }
            } else {
                contextOrCallback = new n.b_2();
                logFileOrMapping = new SparseArray<>();
                entries = new n.e_2();
                executorOrMenus = new n.b_2();
            }
        } else {
            contextOrCallback = new p.e_2(10, 1);
            logFileOrMapping = new n.k_2();
            entries = new ArrayList<>();
            executorOrMenus = new HashSet<>();
        }
    }

    /**
     * The full stack trace is stored as details at level 4.
     */
    public static void logException(String tag, String message, Exception exception) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        pw.flush();
        String stackTrace = sw.toString();
        appendLog(4, tag, message, stackTrace);
    }

    /**
     * The file is preferred, since it holds every session since the last rotation. The in-memory
     * buffer is used only when the file is missing. The ".old" file is never included.
     */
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
            // Locks the same list appendLog mutates, so iteration cannot hit a concurrent
            // modification.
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
        // Only levels mapping to 3 or 4 send details to Logcat. Levels mapping outside 0–4 print
        // nothing but are still buffered.
        int priority = p.h_2.a(level);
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

        // The oldest entry is dropped before the new one is added, so the buffer never holds more
        // than 300. The entry goes to the single-thread executor, which keeps submission order,
        // after the lock is released.
        LogEntry entry = new LogEntry(level, tag, message, details);
        synchronized ((LinkedList) mainInstance.entries) {
            if (((LinkedList) mainInstance.entries).size() >= 300) {
                ((LinkedList) mainInstance.entries).removeFirst();
            }
            ((LinkedList) mainInstance.entries).addLast(entry);
        }


        ((ExecutorService) mainInstance.executorOrMenus).execute(new dialog.L_2(mainInstance, 5, entry));
    }

    public static void logError(String tag, String message) {
        appendLog(3, tag, message, null);
    }

    @Override
    public final boolean a(g.b_2 mode, h.o_2 menu) {
        return ((ActionMode.Callback) logFileOrMapping).onPrepareActionMode(getActionModeWrapper(mode), getMenuWrapper(menu));
    }

    @Override
    public final void b(g.b_2 mode) {
        ((ActionMode.Callback) logFileOrMapping).onDestroyActionMode(getActionModeWrapper(mode));
    }

    @Override
    public final boolean c(g.b_2 mode, h.o_2 menu) {
        return ((ActionMode.Callback) logFileOrMapping).onCreateActionMode(getActionModeWrapper(mode), getMenuWrapper(menu));
    }

    @Override
    public final void d() {
        ((View) contextOrCallback).clearAnimation();
        ((ViewGroup) logFileOrMapping).endViewTransition((View) contextOrCallback);
        ((androidx.fragment.app.f_2) entries).b();
    }

    @Override
    public final boolean e(g.b_2 mode, MenuItem item) {
        return ((ActionMode.Callback) logFileOrMapping).onActionItemClicked(getActionModeWrapper(mode), new h.w_2((Context) contextOrCallback, (D.b_2) item));
    }

    /**
     * synchronized so a rotation and an append never interleave. Size is checked before writing,
     * so the file can pass 2 MiB (2,097,152 bytes) by one write. Failures are swallowed, so
     * logging never throws.
     */
    public final synchronized void appendToFile(String text) {
        try {
            if (((File) logFileOrMapping).exists() && ((File) logFileOrMapping).length() > 2 * 1024 * 1024) {
                rotateLogFile();
            }

            // Appends in UTF-8 so the emoji in the session header is kept intact.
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
     * Depth-first ordering: a key's dependencies are added before the key. visited holds only the
     * current path, so meeting a key already on it means a cycle. Example: A→B, B→C gives [C, B,
     * A].
     */
    public final void collectDependencies(Object key, ArrayList result, HashSet visited) {
        if (result.contains(key)) {
            return;
        }
        if (visited.contains(key)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        }
        visited.add(key);
        ArrayList dependencies = (ArrayList) ((n.k_2) logFileOrMapping).getOrDefault(key, null);
        if (dependencies != null) {
            int size = dependencies.size();
            for (int i = 0; i < size; i++) {
                collectDependencies(dependencies.get(i), result, visited);
            }
        }
        visited.remove(key);
        result.add(key);
    }

    /**
     * The same mode always gets the same wrapper. The list only grows here.
     */
    public final g.g_2 getActionModeWrapper(g.b_2 mode) {
        int size = ((ArrayList) entries).size();
        for (int i = 0; i < size; i++) {
            g.g_2 wrapper = (g.g_2) ((ArrayList) entries).get(i);
            if (wrapper != null && wrapper.b == mode) {
                return wrapper;
            }
        }
        g.g_2 newWrapper = new g.g_2((Context) contextOrCallback, mode);
        ((ArrayList) entries).add(newWrapper);
        return newWrapper;
    }

    /**
     * Each menu is wrapped once and the wrapper is cached for later calls.
     */
    public final Menu getMenuWrapper(h.o_2 menu) {
        Menu wrapper = (Menu) ((n.k_2) executorOrMenus).getOrDefault(menu, null);
        if (wrapper == null) {
            wrapper = new h.F_2((Context) contextOrCallback, menu);
            ((n.k_2) executorOrMenus).put(menu, wrapper);
        }
        return wrapper;
    }

    /**
     * Only one previous file is kept: any existing ".old" is deleted before the rename.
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

    /**
     * The application context is stored so the logger never holds an Activity. getExternalFilesDir
     * returns null when external storage is unavailable, hence the internal fallback.
     */
    public AppLog(Context context) {
        this.entries = new LinkedList();
        this.executorOrMenus = Executors.newSingleThreadExecutor();
        this.contextOrCallback = context.getApplicationContext();
        File dir = ((Context) this.contextOrCallback).getExternalFilesDir(null);
        if (dir == null) {
            dir = ((Context) this.contextOrCallback).getFilesDir();
        }
        this.logFileOrMapping = new File(dir, "aura_events.log");

        StringBuilder header = TextHelper.StringFormatter.builderOf(
                "\n======================================================\n🚀 VOUCHERNET SESSION STARTED: ",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
                "\n📱 Device: ");
        header.append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(" (Android ").append(Build.VERSION.RELEASE).append(", SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        header.append("======================================================\n");
        // The session header is written synchronously on the constructing thread.
        appendToFile(header.toString());
    }

    // Construye el índice de emojis a partir de la tabla de metadatos.
    public AppLog(Typeface typeface, S.b_2 table) {
        executorOrMenus = typeface;
        contextOrCallback = table;
        entries = new androidx.emoji2.text.u_2(1024);
        S.c_2 emojiChars = (S.b_2) contextOrCallback;
        int assetPos = emojiChars.a(6);
        int emojiCount;
        if (assetPos != 0) {
            int vectorPos = assetPos + emojiChars.a;
            int lengthPos = ((ByteBuffer) emojiChars.d).getInt(vectorPos) + vectorPos;
            emojiCount = ((ByteBuffer) emojiChars.d).getInt(lengthPos);
        } else {
            emojiCount = 0;
        }
        // Two chars per entry, so any code point fits its slot; entry j starts at j*2. A
        // supplementary code point such as U+1F600 fills both chars.
        logFileOrMapping = new char[emojiCount * 2];
        emojiChars = (S.b_2) contextOrCallback;
        assetPos = emojiChars.a(6);
        int emojiCount_;
        if (assetPos != 0) {
            int vectorPos = assetPos + emojiChars.a;
            int lengthPos = ((ByteBuffer) emojiChars.d).getInt(vectorPos) + vectorPos;
            emojiCount_ = ((ByteBuffer) emojiChars.d).getInt(lengthPos);
        } else {
            emojiCount_ = 0;
        }
        for (int j = 0; j < emojiCount_; j += 1) {
            androidx.emoji2.text.p_2 metadata = new androidx.emoji2.text.p_2(this, j);
            S.c_2 tableReader = metadata.c();
            assetPos = tableReader.a(4);
            int emojiCh = assetPos != 0 ? ((ByteBuffer) tableReader.d).getInt(assetPos + tableReader.a) : 0;
            Character.toChars(emojiCh, (char[]) logFileOrMapping, j * 2);
            // Each metadata entry must have a positive length, because its end index is length -
            // 1.
            A.b_2.c("invalid metadata codepoint length", metadata.b() > 0);
            ((androidx.emoji2.text.u_2) entries).a(metadata, 0, metadata.b() - 1);
        }
    }

    public AppLog() {}

}
