/*
 * Applies a finished login result to LoginActivity. It hides the progress bar and re-enables the
 * controls. On success it saves the session, merges any returned routers and opens the main
 * screen; otherwise it shows the result message in a long Toast. Mode 0 null-checks each view,
 * also re-enables the Google sign-in button and greets the user by name. Any other mode assumes
 * progressBar and submitButton exist and shows the server's message instead.
 */
package app.dorbevo.handlers;

import android.view.View;
import android.widget.Toast;

import app.dorbevo.provisioner.LoginActivity;
import app.dorbevo.provisioner.SavedRouter;

import java.util.List;
import app.dorbevo.provisioner.AuraCloudClient$AuthResult;

public final class LoginResultTask implements Runnable {
   public final int mode;
   public final LoginActivity activity;
   public final AuraCloudClient$AuthResult result;

   public LoginResultTask(LoginActivity activity, AuraCloudClient$AuthResult result, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.result = result;
   }

   @Override
   public void run() {
      AuraCloudClient$AuthResult authResult;
      LoginActivity loginActivity;
      switch (this.mode) {
         case 0:
            loginActivity = this.activity;
            authResult = this.result;
            View view = loginActivity.progressBar;
            if (view != null) {
               // 8 is View.GONE.
               view.setVisibility(8);
            }

            view = loginActivity.submitButton;
            if (view != null) {
               view.setEnabled(true);
            }

            view = loginActivity.googleSignInButton;
            if (view != null) {
               view.setEnabled(true);
            }

            if (authResult.success) {
               // saveLogin always runs first. mergeRouters is called only when the result carries
               // a non-null, non-empty router list.
               RouterSessionStore store = loginActivity.sessionStore;
               String email = authResult.email;
               String name = authResult.name;
               store.saveLogin(email, name, authResult.token);
               List<SavedRouter> routers = authResult.routers;
               if (routers != null && !routers.isEmpty()) {
                  loginActivity.sessionStore.mergeRouters(authResult.routers);
               }

               // Toast length 0 is LENGTH_SHORT. A null name would appear as the text null in the
               // greeting.
               Toast.makeText(loginActivity, "\u00a1Bienvenido, " + name + "!", 0).show();
               loginActivity.openMainActivity();
            } else {
               // Failures use length 1, LENGTH_LONG, and leave the user on the login screen.
               Toast.makeText(loginActivity, authResult.message, 1).show();
            }
            break;
         default:
            authResult = this.result;
            loginActivity = this.activity;
            // Unlike mode 0, these views are used without null checks, so this mode needs both of
            // them to exist.
            loginActivity.progressBar.setVisibility(8);
            loginActivity.submitButton.setEnabled(true);
            if (authResult.success) {
               loginActivity.sessionStore.saveLogin(authResult.email, authResult.name, authResult.token);
               List<SavedRouter> savedRouters = authResult.routers;
               if (savedRouters != null && !savedRouters.isEmpty()) {
                  loginActivity.sessionStore.mergeRouters(authResult.routers);
               }

               Toast.makeText(loginActivity, authResult.message, 0).show();
               loginActivity.openMainActivity();
            } else {
               Toast.makeText(loginActivity, authResult.message, 1).show();
            }
      }

   }
}
