/*
 * Lays out the voucher PINs in order, left to right and top to bottom, in a fixed grid of cells.
 * It starts a new page every 42 PINs. One header string and one detail string come from the plan
 * and are drawn in every cell, so only the PIN line differs between cards. The document is written
 * in full before the file is returned, and it is closed even when a write fails.
 */
package pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;

import app.dorbevo.provisioner.VoucherPlan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds the printable voucher sheet: 42 cut-out cards per letter page (3 columns x 14 rows), each
 * with the plan, its price and limits, and the PIN. The file goes to the app's external Downloads
 * directory, where renderPdfList finds it and the FileProvider can share it.
 */
public final class PdfSheetBuilder {
    /**
     * Page size in PDF points, which are 1/72 inch.
     */
    private static final int PAGE_WIDTH = 612;
    private static final int PAGE_HEIGHT = 792;
    private static final int COLUMNS = 3;
    private static final int ROWS = 14;
    private static final int MARGIN = 18;

    public static File buildPdf(Context context, List<String> pins, VoucherPlan plan) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // With no external files directory nothing is written, and callers must handle the null
        // return.
        if (dir == null) return null;
        dir.mkdirs();
        // Locale.US keeps the timestamp digits ASCII whatever the device language is, and each
        // file name is unique down to the second.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, "fichas_dorbevo_" + stamp + ".pdf");

        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(0.8f);
        border.setColor(0xFF9AA5B1);
        border.setPathEffect(new DashPathEffect(new float[]{4f, 3f}, 0f));
        Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerPaint.setTextAlign(Paint.Align.CENTER);
        headerPaint.setTextSize(8f);
        headerPaint.setColor(0xFF2457C5);
        headerPaint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pinPaint.setTextAlign(Paint.Align.CENTER);
        pinPaint.setTextSize(14f);
        pinPaint.setColor(0xFF0F172A);
        pinPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        Paint detailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        detailPaint.setTextAlign(Paint.Align.CENTER);
        detailPaint.setTextSize(7f);
        detailPaint.setColor(0xFF526071);

        // Example: plan name "Basico" with price 10 gives "BASICO · $10 MXN". A null name falls
        // back to "FICHA WIFI".
        String header = (plan.name != null ? plan.name.toUpperCase() : "FICHA WIFI") + " \u00b7 $" + plan.price + " MXN";
        StringBuilder detail = new StringBuilder("Tiempo: ");
        detail.append(plan.timeLimit == null || plan.timeLimit.isEmpty() ? "Ilimitado" : plan.timeLimit);
        if (plan.dataLimit != null && !plan.dataLimit.isEmpty()) detail.append(" \u00b7 Datos: ").append(plan.dataLimit);
        if (plan.rateLimit != null && !plan.rateLimit.isEmpty()) detail.append(" \u00b7 ").append(plan.rateLimit);

        // With the margins above: width (612 - 36) / 3 = 192 points, height (792 - 36) / 14 = 54
        // points.
        float cellWidth = (PAGE_WIDTH - 2 * MARGIN) / (float) COLUMNS;
        float cellHeight = (PAGE_HEIGHT - 2 * MARGIN) / (float) ROWS;
        int perPage = COLUMNS * ROWS;
        PdfDocument document = new PdfDocument();
        try {
            // Example: 100 PINs start pages at 0, 42 and 84, so there are 3 pages and the last one
            // holds 16 cards. Page numbers start at 1.
            for (int start = 0; start < pins.size(); start += perPage) {
                PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, start / perPage + 1).create());
                Canvas canvas = page.getCanvas();
                for (int i = start; i < pins.size() && i < start + perPage; i++) {
                    int cell = i - start;
                    // Example: cell 5 is column 2, row 1, so left = 18 + 2*192 = 402 and top = 18
                    // + 54 = 72.
                    float left = MARGIN + (cell % COLUMNS) * cellWidth;
                    float top = MARGIN + (cell / COLUMNS) * cellHeight;
                    float centerX = left + cellWidth / 2f;
                    // The 2-point inset keeps the dashed borders of neighbouring cards from
                    // overlapping.
                    canvas.drawRect(left + 2f, top + 2f, left + cellWidth - 2f, top + cellHeight - 2f, border);
                    canvas.drawText(header, centerX, top + 14f, headerPaint);
                    canvas.drawText("PIN: " + pins.get(i), centerX, top + 32f, pinPaint);
                    // The baselines at 14, 32 and 45 points all fit inside the 54-point cell
                    // height.
                    canvas.drawText(detail.toString(), centerX, top + 45f, detailPaint);
                }
                document.finishPage(page);
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                document.writeTo(out);
            } finally {
                out.close();
            }
        } finally {
            // Runs even when drawing or writing throws, so the native document is always released.
            document.close();
        }
        return file;
    }
}
