/*
 * On click, builds an ACTION_SEND intent of type text/plain carrying the stored text as
 * EXTRA_TEXT. It wraps the intent in a chooser titled "Compartir Ficha" and starts it from the
 * activity. The user therefore picks the target app every time, and the same code serves every
 * dialog kind.
 */
package app.dorbevo.handlers;

import android.content.DialogInterface;
import android.content.Intent;

import app.dorbevo.provisioner.MainActivity;

/**
 * Dialog button that shares a voucher text as plain text through the system chooser (WhatsApp or
 * any other app). Kind 1 is the single-PIN dialog, kind 2 the custom-voucher dialog; both share
 * the same way.
 */
public final class ShareClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final String text;

    public ShareClickListener(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, this.text);
        this.activity.startActivity(Intent.createChooser(intent, "Compartir Ficha"));
    }
}
