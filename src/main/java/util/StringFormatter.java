/*
 * Builds message strings. The formatting methods append to a StringBuilder the caller passes in
 * and return its whole content, so the builder keeps the added text and anything it held before.
 * The others are plain concatenations, trimmed TextView reads and log-level names.
 */
package util;

import android.widget.TextView;

import java.util.Locale;

/**
 * String building helpers shared by the handlers. Several names do the same work, as the callers
 * name them.
 */
public final class StringFormatter {

    private StringFormatter() {
    }

    /**
     * A null message appends the text "null"; the returned string also contains whatever sb held
     * beforehand.
     */
    public static String appendMessage(Throwable e, StringBuilder sb) {
        sb.append(e.getMessage());
        return sb.toString();
    }

    public static String formatInto(Locale locale, String format, Object[] args, StringBuilder sb, String tail) {
        // The locale sets the decimal separator: %.2f of 1.5 gives "1,50" under a Spanish locale
        // and "1.50" under Locale.US. A null tail appends "null".
        sb.append(String.format(locale, format, args));
        sb.append(tail);
        return sb.toString();
    }

    public static String appendFormatted(Locale locale, String format, Object[] args, StringBuilder sb, String tail) {
        // Delegates to formatInto, so all the formatting names behave the same.
        return formatInto(locale, format, args, sb, tail);
    }

    public static String formatMessage(Locale locale, String format, Object[] args, StringBuilder sb, String tail) {
        return formatInto(locale, format, args, sb, tail);
    }

    public static String formatAppend(Locale locale, String format, Object[] args, StringBuilder sb, String tail) {
        return formatInto(locale, format, args, sb, tail);
    }

    public static String concat(String a, String b, String c) {
        // Concatenation turns a null argument into "null", so concat("a", null, "c") gives
        // "anullc".
        return a + b + c;
    }

    public static String surround(String a, String b, String c) {
        return a + b + c;
    }

    public static String joinParts(String a, String b, String c) {
        return a + b + c;
    }

    public static String join(String a, String b) {
        return a + b;
    }

    public static String appendLine(String a, String b) {
        return a + b;
    }

    public static String appendTail(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    public static String buildMessage(StringBuilder sb, String a, String b) {
        return appendTail(sb, a, b);
    }

    public static String appendAndBuild(StringBuilder sb, String a, String b) {
        return appendTail(sb, a, b);
    }

    public static StringBuilder newBuilder(String a, String b, String c) {
        // Returns the builder so callers can keep appending. new StringBuilder(a) throws
        // NullPointerException when a is null, unlike the concatenating helpers.
        StringBuilder sb = new StringBuilder(a);
        sb.append(b);
        sb.append(c);
        return sb;
    }

    public static StringBuilder startBuilder(String a, String b, String c) {
        return newBuilder(a, b, c);
    }

    public static StringBuilder builderOf(String a, String b, String c) {
        return newBuilder(a, b, c);
    }

    public static String joinWithCount(String a, int n, String b) {
        // joinWithCount("Total ", 3, " fichas") gives "Total 3 fichas".
        return a + n + b;
    }

    public static String prefixNumber(String prefix, int n) {
        return prefix + n;
    }

    /** The view's text, trimmed; "" when the view holds no text. */
    public static String textOf(TextView view) {
        CharSequence text = view.getText();
        // Trimming removes leading and trailing whitespace, so a field holding only spaces reads
        // as "".
        return text == null ? "" : text.toString().trim();
    }

    public static String trimmedText(TextView view) {
        return textOf(view);
    }

    /** Log levels 1..5, as AppLog stores them. */
    public static String levelName(int level) {
        // Any value outside 1 to 4, such as 0, 5 or 9, maps to CRASH.
        switch (level) {
            case 1:
                return "DEBUG";
            case 2:
                return "INFO";
            case 3:
                return "WARN";
            case 4:
                return "ERROR";
            default:
                return "CRASH";
        }
    }
}
