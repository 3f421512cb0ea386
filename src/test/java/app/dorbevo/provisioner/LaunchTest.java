/*
 * Robolectric tests of the launch path: LoginActivity stays on its form when no session is stored,
 * or finishes and starts MainActivity once StandIns.signIn has stored one. The started intent is
 * then used to build MainActivity, and its start-up requests are checked against the request log
 * of the CloudStandIn returned by StandIns.cloud().
 */
package app.dorbevo.provisioner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import cloud.CloudStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** J2 launch routing and J3 the main start-up sequence. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void withoutSessionTheLoginFormShows() throws Exception {
        // The cloud is set up even without signing in, so LoginActivity starts with it in place;
        // with no stored session the activity must not finish.
        StandIns.cloud();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(2131230975).getVisibility());
        assertNotNull(login.emailInput);
    }

    @Test
    public void storedSessionOpensMainActivityWhichStartsAgainstTheStandIns() throws Exception {
        CloudStandIn cloud = StandIns.cloud();
        StandIns.signIn(StandIns.account());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        // getNextStartedActivity removes the intent LoginActivity queued, and that same intent
        // builds MainActivity below, so the main screen starts with whatever the login screen put
        // in it.
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The requests are checked only after StandIns.settle(1500), so start-up work that ends
        // after setup() has had its turn; checking right after setup() could miss them.
        StandIns.settle(1500);
        MainActivity main = controller.get();
        assertFalse(main.isFinishing());
        // The start-up sequence asked the cloud for the app version, the account's routers and the
        // subscription.
        assertTrue(cloud.requests.contains("GET /api/v1/app/version"));
        assertTrue(cloud.requests.contains("GET /api/v1/user/routers"));
        assertTrue(cloud.requests.contains("GET /api/v1/stripe/subscription-status"));
        // The controller is torn down at the end so what MainActivity started during setup does
        // not keep running into later tests.
        controller.pause().stop().destroy();
    }
}
