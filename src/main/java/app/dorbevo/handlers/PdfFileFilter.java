package app.dorbevo.handlers;

import java.io.File;
import java.io.FilenameFilter;

public final class PdfFileFilter implements FilenameFilter {

    // Mode 0 accepts only voucher sheet PDFs ("fichas" or "dorbevo" in the name); other modes accept any PDF.
    public final int mode;

    public PdfFileFilter(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean accept(File file, String s) {
        switch (mode) {
            case 0: {
                // The extension test ignores case, but the keywords match only in lowercase, so
                // "Fichas.pdf" is rejected in mode 0.
                return s.toLowerCase().endsWith(".pdf") && (s.contains("fichas") || s.contains("dorbevo"));
            }
            case 1: {
                return s.toLowerCase().endsWith(".pdf");
            }
            default: {
                return s.toLowerCase().endsWith(".pdf");
            }
        }
    }
}
