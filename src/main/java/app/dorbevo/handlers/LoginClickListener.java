/*
 * Handles clicks on the login screen's controls, with a mode fixed at construction choosing the
 * action. Modes 0 to 2 set or toggle the screen's sign-up state, 3 opens a password-recovery
 * dialog prefilled with the typed email, 4 starts Google sign-in, and 5 launches a QR scan through
 * the screen's storeQrLauncher. Any other mode validates the form, then shows the progress bar and
 * disables the submit button before starting an AuthTask on a new thread; neither is reset in this
 * file.
 */
package app.dorbevo.handlers;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.dorbevo.provisioner.LoginActivity;
import app.dorbevo.provisioner.PortraitCaptureActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.journeyapps.barcodescanner.ScanOptions;

import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import android.accounts.Account;
import android.os.Looper;
import com.google.android.gms.common.api.Scope;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class LoginClickListener implements View.OnClickListener {
    public final int mode;
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity loginActivity, int mode) {
        this.mode = mode;
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        LoginActivity loginActivity = this.activity;
        String name = "";
        switch (mode) {
            case 0:
                int loginMode = LoginActivity.MODE_LOGIN;
                loginActivity.setSignUpMode(false);
                return;
            case 1:
                int loginMode2 = LoginActivity.MODE_LOGIN;
                loginActivity.setSignUpMode(true);
                return;
            case 2:
                loginActivity.setSignUpMode(!loginActivity.signUpMode);
                return;
            case 3:
                // A null getText() is treated as an empty email.
                String emailText = loginActivity.emailInput.getText() != null ? loginActivity.emailInput.getText().toString().trim() : "";
                AlertDialog.Builder builder = new AlertDialog.Builder(loginActivity);
                builder.setTitle("\ud83d\udd11 Recuperar Contrase\u00f1a");
                builder.setMessage("Ingresa tu correo registrado para enviarte un c\u00f3digo de seguridad de 6 d\u00edgitos:");
                EditText editText = new EditText(loginActivity);
                editText.setHint("tu-correo@ejemplo.com");
                editText.setText(emailText);
                editText.setInputType(32);
                editText.setTextColor(-15195857);
                editText.setHintTextColor(-11378575);
                FrameLayout frameLayout = new FrameLayout(loginActivity);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
                // 20 is scaled by screen density to get pixels for the side margins; for example,
                // density 2.0 gives 40 px.
                int layoutInflater = (int) (20 * loginActivity.getResources().getDisplayMetrics().density);
                layoutParams.leftMargin = layoutInflater;
                layoutParams.rightMargin = layoutInflater;
                editText.setLayoutParams(layoutParams);
                frameLayout.addView(editText);
                builder.setView(frameLayout);
                // Pressing the positive button hands the input field to DialogClickListener2 with
                // mode 0, while the null negative listener only dismisses the dialog.
                builder.setPositiveButton("Enviar C\u00f3digo", new DialogClickListener2(loginActivity, editText, 0));
                builder.setNegativeButton("Cancelar", null);
                builder.show();
                return;
            case 4:
                LoginActivity loginActivity2 = loginActivity;
                int loginMode3 = LoginActivity.MODE_LOGIN;
                loginActivity2.getClass();
                // Any exception while building the sign-in client or starting its intent becomes a short
                // toast with the exception message. The click still returns normally.
                try {
                    // The result returns to the activity's onActivityResult with request code 9001.
                    loginActivity2.startActivityForResult(GoogleSignIn.getClient(loginActivity2, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()).getSignInIntent(), 9001);
                } catch (Exception e) {
                    Toast.makeText(loginActivity2, "Error al iniciar Google: " + e.getMessage(), 0).show();
                }
                return;
            case 5:
                LoginActivity loginActivity3 = loginActivity;
                int loginMode4 = LoginActivity.MODE_LOGIN;
                loginActivity3.getClass();
                ScanOptions scanOptions = new ScanOptions();
                // The scan runs in PortraitCaptureActivity with orientation locked and no barcode
                // image kept; the result arrives through storeQrLauncher's callback.
                scanOptions.setCaptureActivity(PortraitCaptureActivity.class);
                scanOptions.setPrompt("Apunta la c\u00e1mara al c\u00f3digo QR de la Tienda");
                scanOptions.setBeepEnabled(true);
                scanOptions.setOrientationLocked(true);
                scanOptions.setBarcodeImageEnabled(false);
                loginActivity3.storeQrLauncher.launch(scanOptions);
                return;
            default:
                LoginActivity loginActivity4 = loginActivity;
                // Email and password are trimmed, so spaces around a password are dropped before
                // the length check and before sending.
                String email = loginActivity4.emailInput.getText() != null ? loginActivity4.emailInput.getText().toString().trim() : "";
                String password = loginActivity4.passwordInput.getText() != null ? loginActivity4.passwordInput.getText().toString().trim() : "";
                if (loginActivity4.nameInput.getText() != null) {
                    name = loginActivity4.nameInput.getText().toString().trim();
                }
                // Validation stops at the first failing field and clears the error of each field
                // that passes. Example: "a@b" with password "abc" clears the email error, then
                // fails on the 4-character rule.
                if (email.isEmpty() || !email.contains("@")) {
                    loginActivity4.emailLayout.setError("Ingresa un correo electr\u00f3nico v\u00e1lido");
                    return;
                }
                loginActivity4.emailLayout.setError(null);
                if (password.length() < 4) {
                    loginActivity4.passwordLayout.setError("La contrase\u00f1a debe tener al menos 4 caracteres");
                    return;
                }
                loginActivity4.passwordLayout.setError(null);
                // The name is required only in sign-up mode; in login mode an empty name still
                // passes and is handed on.
                if (loginActivity4.signUpMode && name.isEmpty()) {
                    loginActivity4.nameLayout.setError("Ingresa tu nombre o negocio");
                    return;
                }
                loginActivity4.nameLayout.setError(null);
                // 0 is View.VISIBLE; disabling the button blocks a second submit while the thread
                // runs.
                loginActivity4.progressBar.setVisibility(0);
                loginActivity4.submitButton.setEnabled(false);
                // Mode 1 sends AuthTask down its register-or-login path, and the name goes into
                // AuthTask's googleId slot.
                AuthTask authTask = new AuthTask(loginActivity4, email, password, name, 1);
                new Thread(authTask).start();
                return;
        }
    }
}
