/*
 * Holds one log record stamped with the wall-clock time at construction, and renders it as a text
 * block for diagnostic reports.
 */
package app.dorbevo.handlers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import util.StringFormatter;

public final class LogEntry {
    public final String details;
    public final String message;
    public final int level;
    public final String tag;
    public final long timestampMillis;

    public LogEntry(int level, String tag, String message, String details) {
        this.timestampMillis = System.currentTimeMillis();
        this.level = level;
        this.tag = tag;
        this.message = message;
        // Null details become empty so format can test isEmpty without a null check.
        this.details = details == null ? "" : details;
    }

    public final String format() {
        String formattedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(this.timestampMillis));
        String formatted = "[" + formattedTime + "] [" + StringFormatter.levelName(this.level) + "] [" + this.tag + "] " + this.message;
        String details = this.details;
        if (!details.isEmpty()) {
            // Each detail line is indented four spaces, so details "a\nb" append "\n    a\n    b".
            formatted = formatted + "\n    " + details.replace("\n", "\n    ");
        }
        return formatted;
    }
}
