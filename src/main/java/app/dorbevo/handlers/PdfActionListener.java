/*
 * Opens or shares one PDF file from a list entry: kind 0 starts a view chooser and any other kind
 * starts a send chooser. Both build a FileProvider content URI under the "<package>.provider"
 * authority and grant read permission on it. Any exception, including a file outside the
 * provider's configured paths, ends in a short toast with the exception message.
 */
package app.dorbevo.handlers;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.dorbevo.provisioner.MainActivity;

import java.io.File;

public final class PdfActionListener implements View.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final File pdfFile;

    public PdfActionListener(MainActivity activity, File pdfFile, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.pdfFile = pdfFile;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                MainActivity act = this.activity;
                try {
                    Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".provider", pdfFile);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(uri, "application/pdf");
                    // Only the view intent adds FLAG_ACTIVITY_NEW_TASK; the send intent carries
                    // just the read grant.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    act.startActivity(Intent.createChooser(i, "Abrir Hoja PDF"));
                } catch (Exception e) {
                    Toast.makeText(act, "Error al abrir PDF: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            default: {
                MainActivity act = this.activity;
                try {
                    Uri uri = FileProvider.getUriForFile(act, act.getPackageName() + ".provider", pdfFile);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("application/pdf");
                    i.putExtra(Intent.EXTRA_STREAM, uri);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    act.startActivity(Intent.createChooser(i, "Compartir Hoja de Fichas"));
                } catch (Exception e) {
                    Toast.makeText(act, "Error al compartir: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
