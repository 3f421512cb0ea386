/*
 * Renders the login screen with no session and saves it as a PNG. It then stores a new account's
 * session, lets login forward to the main screen, and saves that screen as well.
 */
package app.dorbevo.provisioner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stand-ins on loopback, points the app at them, launches the manifest's
 * launcher activity and saves what the screen shows under target/screens/; then, from a stored session, the main
 * screen. Not part of the test run (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h840dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns.cloud();
        StandIns.router();
        // setup() runs the lifecycle through resume and makes the window visible, so the decor
        // view has a measured size when save draws it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        StandIns.settle(500);
        save(login, "login.png");

        StandIns.signIn(StandIns.account());
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a session stored, login starts its next activity, and that same intent builds
        // MainActivity, so any extras it carries arrive too.
        Intent next = Shadows.shadowOf(again).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        StandIns.settle(2000);
        save(main, "main.png");
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view, whose size follows the qualifiers
        // above. NATIVE graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screens.dir property can redirect output; mkdirs does nothing when the directory
        // already exists.
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + new File(dir, name).getAbsolutePath());
    }
}
