/*
 * Compares two files by last-modified time with the arguments swapped, so larger timestamps sort
 * first.
 */
package sorting;

import java.io.File;
import java.util.Comparator;

/** Orders files by modification time, newest first (the PDF history list). */
public final class FileComparator implements Comparator<File> {
    public final int mode;

    public FileComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(File a, File b) {
        // b before a reverses the order, and equal times compare as 0; Long.compare also avoids
        // the overflow that subtracting two timestamps could cause.
        return Long.compare(b.lastModified(), a.lastModified());
    }
}
