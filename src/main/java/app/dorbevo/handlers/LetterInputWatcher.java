/*
 * Runs a callback once, the first time the watched text contains an ASCII letter.
 */
package app.dorbevo.handlers;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Detecta la primera letra escrita en el input y llama una única vez al callback.
 */
public final class LetterInputWatcher implements TextWatcher {

    /**
     * Shared one-slot array: slot 0 records that the callback has fired, and a caller holding the
     * same array can read or reset it.
     */
    public final boolean[] flags;
    public final Runnable callback;

    public LetterInputWatcher(boolean[] flags, Runnable callback) {
        this.flags = flags;
        this.callback = callback;
    }

    // ── TextWatcher ───────────────────────────────────────────────────────────

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        if (s == null) return;
        String text = s.toString();
        // The whole text is tested on each edit, so "123" does nothing and "123a" fires; accented
        // letters such as ñ don't match.
        if (!flags[0] && text.matches(".*[a-zA-Z].*")) {
            flags[0] = true;
            callback.run();
        }
    }
}
