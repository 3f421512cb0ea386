/*
 * Application entry point that sets up process-wide logging and crash handling at start and pins
 * the font scale for every context derived from its base.
 */
package app.dorbevo.provisioner;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import app.dorbevo.handlers.CrashReportHandler;
import app.dorbevo.handlers.AppLog;

public class DorbeVoApp extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        // Create the shared logger once
        synchronized (AppLog.class) {
            // The null check inside the lock keeps a single AppLog even if another thread gets
            // here first.
            if (AppLog.instance == null) {
                AppLog.instance = new AppLog(this);
            }
        }
        // Installed after the logger exists; it replaces any default handler already set for the
        // process.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this));
        AppLog.logWarning("AppLifecycle", "VoucherApp iniciado correctamente.");
    }

    @Override
    public final void attachBaseContext(Context base) {
        // A copy is edited so the base configuration object is left unchanged; fontScale 1.0 stops
        // the system font-size setting from scaling text.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.fontScale = 1.0f;
        super.attachBaseContext(base.createConfigurationContext(config));
    }
}
