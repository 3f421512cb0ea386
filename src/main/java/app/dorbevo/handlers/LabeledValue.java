/*
 * Pairs a label with a detail and prints them as "label (detail)".
 */
package app.dorbevo.handlers;

public final class LabeledValue {
    public String label;
    public String detail;

    public final String toString() {
        return this.label + " (" + this.detail + ")";
    }
}
