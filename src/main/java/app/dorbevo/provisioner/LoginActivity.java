/*
 * Drives the login and sign-up screen. onCreate jumps straight to MainActivity when the session
 * store reports a login or POS mode; otherwise it inflates the layout, binds the views and gives
 * each control a LoginClickListener with its own index. setSignUpMode switches the shared form
 * between the two modes by restyling the tabs and the submit button. onActivityResult turns a
 * Google sign-in result into a background AuthTask run with the account's values, or into an error
 * dialog or toast. The view fields are public and are assigned only after the early-exit check in
 * onCreate.
 */
package app.dorbevo.provisioner;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;



import app.cloud.client.CloudApiClient;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.journeyapps.barcodescanner.ScanContract;



import app.dorbevo.handlers.AuthTask;
import app.dorbevo.handlers.LoginClickListener;
import app.dorbevo.handlers.MultiTaskRunnable;
import app.dorbevo.handlers.RouterSessionStore;


import scan.ScanResultCallback;



import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.journeyapps.barcodescanner.ScanOptions;
import app.dorbevo.handlers.DialogHelper;
import com.google.android.gms.tasks.TaskCompletionSource;
import util.StringFormatter;

public class LoginActivity extends AppCompatActivity {
	public static final int MODE_LOGIN = 0;
	/**
	 * onActivityResult handles only results returned with this request code; it passes all others
	 * to the superclass alone.
	 */
	private static final int RC_SIGN_IN = 9001;
	public TextInputLayout nameLayout, emailLayout, passwordLayout;
	public TextInputEditText nameInput, emailInput, passwordInput;
	/**
	 * Registered in a field initializer, so registration happens before the activity starts, as
	 * the activity result API requires. Scan results go to a ScanResultCallback that holds this
	 * activity.
	 */
	public final ActivityResultLauncher<ScanOptions> storeQrLauncher = registerForActivityResult(new ScanContract(), new ScanResultCallback(this));
	/**
	 * Holds the last mode passed to setSignUpMode; it stays false, the login mode, until that
	 * method is first called.
	 */
	public boolean signUpMode = false;
	public MaterialButton googleSignInButton,helpButton;
	public MaterialButton loginTab, signUpTab;
	public MaterialButton submitButton;
	public ProgressBar progressBar;
	public TextView switchModeText, forgotPasswordView;
	public RouterSessionStore sessionStore;
	public CloudApiClient dialogHelper;
	/**
	 * Bound to the main looper, so anything posted to it runs on the UI thread, even when posted
	 * from a background thread.
	 */
	public final Handler mainHandler =new Handler(Looper.getMainLooper());

	/**
	 * Must run after onCreate has bound the views: the name layout, both tabs, the submit button
	 * and the mode text are used without null checks, and only the forgot-password view is
	 * optional. The selected tab takes the same filled tint as the submit button, and the other
	 * tab turns transparent. The submit button keeps the same colors in both modes; only its label
	 * changes.
	 */
	public final void setSignUpMode(boolean signUp) {
		signUpMode = signUp;
		if (signUp) {
			nameLayout.setVisibility(View.VISIBLE);
			signUpTab.setBackgroundTintList(ColorStateList.valueOf(0xFF2457C5));
			signUpTab.setTextColor(Color.WHITE);
			loginTab.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
			loginTab.setTextColor(0xFF526071);
			submitButton.setText("Crear Cuenta y Comenzar");
			submitButton.setBackgroundTintList(ColorStateList.valueOf(0xFF2457C5));
			submitButton.setTextColor(Color.WHITE);
			switchModeText.setText("¿Ya tienes cuenta? Inicia sesión aquí");
			if (forgotPasswordView != null) forgotPasswordView.setVisibility(View.GONE);
		} else {
			nameLayout.setVisibility(View.GONE);
			loginTab.setBackgroundTintList(ColorStateList.valueOf(0xFF2457C5));
			loginTab.setTextColor(Color.WHITE);
			signUpTab.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
			signUpTab.setTextColor(0xFF526071);
			submitButton.setText("Entrar a DorbeVo");
			submitButton.setBackgroundTintList(ColorStateList.valueOf(0xFF2457C5));
			submitButton.setTextColor(Color.WHITE);
			switchModeText.setText("¿No tienes cuenta? Regístrate aquí");
			if (forgotPasswordView != null) forgotPasswordView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RC_SIGN_IN) {
			Status internalError = Status.RESULT_INTERNAL_ERROR;
			// Build the Google sign-in result carried by the returned intent
			GoogleSignInResult signInResult;
			// A null intent yields an internal-error result. An intent with an account counts as
			// success whatever status it carries. One without an account uses its stored status,
			// or the internal error when that is missing.
			if (data == null) {
				signInResult = new GoogleSignInResult(null, internalError);
			} else {
				Status extraStatus = (Status) data.getParcelableExtra("googleSignInStatus");
				GoogleSignInAccount extraAccount = (GoogleSignInAccount) data.getParcelableExtra("googleSignInAccount");
				if (extraAccount == null) {
					signInResult = new GoogleSignInResult(null, extraStatus != null ? extraStatus : internalError);
				} else {
					signInResult = new GoogleSignInResult(extraAccount, Status.RESULT_SUCCESS);
				}
			}
			Status status = signInResult.getStatus();
			GoogleSignInAccount signedInAccount;
			TaskCompletionSource<GoogleSignInAccount> result;
			// Success needs both a status code <= 0 and a non-null account. Anything else becomes an
			// exception, resolvable only when the status has a resolution.
			if (status.getStatusCode() <= 0 && (signedInAccount = signInResult.getSignInAccount()) != null) {
				result = new TaskCompletionSource<>();
				result.setResult(signedInAccount);
			} else {
				ApiException failure = status.hasResolution() ? new ResolvableApiException(status) : new ApiException(status);
				result = new TaskCompletionSource<>();
				result.setException(failure);
			}
			String email = null;
			String idToken = null;
			String name = null;
			try {
				// An ApiException thrown here is handled in the catch below.
				GoogleSignInAccount account = result.getTask().getResult(ApiException.class);
				if (account != null) {
					email = account.getEmail();
					idToken = account.getDisplayName();
					name = account.getId();
					// Authentication starts only when the email is non-null. The progress bar is
					// shown and the submit and Google buttons are disabled first, so neither can
					// be pressed again while AuthTask runs on its own thread.
					if (email != null) {
						if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
						if (submitButton != null) submitButton.setEnabled(false);
						if (googleSignInButton != null) googleSignInButton.setEnabled(false);
						final String finalEmail = email;
						final String finalName = name;
						final String finalIdToken = idToken;
						new Thread(new AuthTask(this, finalEmail, finalIdToken, finalName, 0)).start();
					}
				}
			} catch (ApiException e) {
				int code = e.getStatusCode();
				// Code 10 opens a dialog that shows this package name and the hard-coded SHA-1
				// string and passes both to a MultiTaskRunnable. Codes 12501 and 4 end silently,
				// and any other code shows a short toast with the code.
				if (code == 10) {
					String pkg = getPackageName();
					String sha1 = "9E:CF:6C:E7:41:BE:EE:62:60:9A:D2:B4:4E:CC:37:9A:20:64:91:9C";
					String fullMsg = StringFormatter.concat("Google Play Services requiere registrar la app en tu Google Cloud Console (ID de cliente de OAuth 2.0 para Android):\n\n• Paquete: ", pkg, "\n• SHA-1: " + sha1);

					DialogHelper.postDialog(this, new MultiTaskRunnable(this, pkg, sha1, 1),
							null, "⚙️", "Configuración Google", "GOOGLE CLOUD OAUTH", fullMsg, "Copiar Datos", "Entendido");
				} else if (code != 12501 && code != 4) {
					String errMsg = "No se completó el acceso con Google (" + e.getStatusCode() + ")";
					Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.sessionStore = new RouterSessionStore(this);
		// Returns before setContentView when the user is already logged in or in POS mode. None of
		// the view fields are assigned on that path, so setSignUpMode must not be called
		// afterwards.
		if (((SharedPreferences) sessionStore.prefs).getBoolean("is_logged_in", false) || sessionStore.isPosMode()) {
			openMainActivity();
			return;
		}
		setContentView(2131427356);
		dialogHelper = new CloudApiClient(8);
		loginTab = findViewById(2131230983);
		signUpTab = findViewById(2131230985);
		nameLayout = findViewById(2131231538);
		nameInput = findViewById(2131231142);
		emailLayout = findViewById(2131231537);
		emailInput = findViewById(2131231140);
		passwordLayout = findViewById(2131231539);
		passwordInput = findViewById(2131231148);
		progressBar = findViewById(2131231386);
		submitButton = findViewById(2131230975);
		switchModeText = findViewById(2131231696);
		forgotPasswordView = findViewById(2131231608);
		googleSignInButton = findViewById(2131230891);
		helpButton = findViewById(2131230956);
		// Tab listeners
		loginTab.setOnClickListener(new LoginClickListener(this, 0));
		signUpTab.setOnClickListener(new LoginClickListener(this,1));
		  switchModeText.setOnClickListener(new LoginClickListener(this,2));
      // The forgot-password, Google and help views may be missing from the layout, so their
      // listeners are attached only when the view is found. All listeners share this activity and
      // differ only by index.
      if (forgotPasswordView != null) {
		forgotPasswordView.setOnClickListener(new LoginClickListener(this,3));
        }
		if (googleSignInButton != null) {
		googleSignInButton.setOnClickListener(new LoginClickListener(this,4));
			}
		if (helpButton != null) {
		helpButton.setOnClickListener(new LoginClickListener(this,5));
        }
        // Submit Action
		submitButton.setOnClickListener(new LoginClickListener(this,6));
	}


	/**
	 * finish removes the login screen from the back stack, so pressing back in MainActivity does
	 * not return here.
	 */
	public final void openMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
