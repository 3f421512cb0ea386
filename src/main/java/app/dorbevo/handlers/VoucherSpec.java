/*
 * Holds the parts of a voucher description line, each trimmed and never null, and parses them from
 * a single delimited string. parse first splits off the note. It then splits the rest into a name,
 * a subtitle and any further parts, which it rejoins as extras.
 */
package app.dorbevo.handlers;

public final class VoucherSpec {

    public String noteText = "";
    public String extras   = "";
    public String name     = "";
    public String subtitle = "";

    public VoucherSpec(String name, String subtitle, String extras, String noteText) {
        this.name     = name     != null ? name.trim()     : "";
        this.subtitle = subtitle != null ? subtitle.trim() : "";
        this.extras   = extras   != null ? extras.trim()   : "";
        this.noteText = noteText != null ? noteText.trim() : "";
    }

    /**
     * Parses {@code "name·subtitle·extras…|note"}; a "-" separates name and
     * subtitle when no "·" does. A null or blank spec gives null.
     */
    public static VoucherSpec parse(String spec) {
        if (spec == null || spec.trim().isEmpty()) {
            return null;
        }
        String middle = spec.trim();
        final String noteText;
        // Only the first "|" splits, so "A|b|c" gives the note "b|c".
        if (middle.contains("|")) {
            final String[] noteSplit = middle.split("\\|", 2);
            middle   = noteSplit[0].trim();
            noteText = noteSplit[1].trim();
        } else {
            noteText = "";
        }
        String name = middle;
        String subtitle = "";
        String[] middleSplit = middle.split("\u00b7"); // ·
        // The dash fallback applies only when "·" produced fewer than two parts, and it splits
        // just once: "Daily-10 Mbps-x" gives "Daily" and "10 Mbps-x".
        if (middleSplit.length < 2 && middle.contains("-")) {
            middleSplit = middle.split("-", 2);
        }
        if (middleSplit.length > 0) {
            name = middleSplit[0].trim();
        }
        if (middleSplit.length > 1) {
            subtitle = middleSplit[1].trim();
        }
        final StringBuilder extra = new StringBuilder();
        // Parts after the second are rejoined with " · ", so "Plan·5 Mbps·2 users·VIP" gives the
        // extras "2 users · VIP".
        if (middleSplit.length > 2) {
            for (int i = 2; i < middleSplit.length; i++) {
                if (extra.length() > 0) {
                    extra.append(" \u00b7 "); // ·
                }
                extra.append(middleSplit[i]
                    .trim());
            }
        }
        return new VoucherSpec(name, subtitle, extra.toString(), noteText);
    }
}
