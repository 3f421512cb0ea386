/*
 * A single static helper. Each call installs a new MainActionListener on the view and replaces any
 * click listener it already had.
 */
package binding;

import android.view.View;

import app.dorbevo.handlers.MainActionListener;
import app.dorbevo.provisioner.MainActivity;

/**
 * Binds a MainActivity control to MainActionListener with the given action id.
 */
public final class ClickBinder {

    public static void bind(MainActivity activity, int actionId, View view) {
        view.setOnClickListener(new MainActionListener(activity, actionId));
    }
}
