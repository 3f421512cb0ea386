package app.dorbevo.handlers;

import android.accounts.Account;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.dorbevo.provisioner.LoginActivity;
import app.dorbevo.provisioner.PortraitCaptureActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * One listener for several login-screen controls. Modes 0 and 1 force login or sign-up mode, 2
 * toggles it, 3 opens password recovery, 4 starts Google sign-in, 5 opens the QR scanner, and any
 * other value submits the form.
 */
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
                // The recovery field is prefilled with the trimmed contents of the email box, or
                // left empty when that text is null.
                String emailText = loginActivity.emailInput.getText() != null ? loginActivity.emailInput.getText().toString().trim() : "";
                d.i_2 builder = new d.i_2(loginActivity);
                builder.j("\ud83d\udd11 Recuperar Contrase\u00f1a");
                builder.e("Ingresa tu correo registrado para enviarte un c\u00f3digo de seguridad de 6 d\u00edgitos:");
                EditText editText = new EditText(loginActivity);
                editText.setHint("tu-correo@ejemplo.com");
                editText.setText(emailText);
                // 32 is InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS.
                editText.setInputType(32);
                editText.setTextColor(-15195857);
                editText.setHintTextColor(-11378575);
                FrameLayout frameLayout = new FrameLayout(loginActivity);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -2);
                // Converts 20 dp to pixels for the side margins. At density 3.0 that gives 60 px;
                // the cast truncates, so 2.625 gives 52.
                int layoutInflater = (int) (20 * loginActivity.getResources().getDisplayMetrics().density);
                layoutParams.leftMargin = layoutInflater;
                layoutParams.rightMargin = layoutInflater;
                editText.setLayoutParams(layoutParams);
                frameLayout.addView(editText);
                builder.k(frameLayout);
                // The EditText itself is passed rather than its current text, so the listener
                // works with whatever is in the field later.
                builder.i("Enviar C\u00f3digo", new DialogClickListener2(loginActivity, editText, 0));
                builder.f("Cancelar", null);
                builder.l();
                return;
            case 4:
                LoginActivity loginActivity2 = loginActivity;
                int loginMode3 = LoginActivity.MODE_LOGIN;
                loginActivity2.getClass();
                // Any exception while building the sign-in client or its task becomes a short
                // toast with the exception message. The click still returns normally.
                try {
                    GoogleSignInOptions googleSignInOptions = GoogleSignInOptions.k;
                    new HashSet<>();
                    new HashMap<>();
                    g0.a_2.f(googleSignInOptions);
                    ArrayList scopeList = googleSignInOptions.b;
                    Set hashSet = new HashSet(scopeList);
                    boolean optionEnabled = googleSignInOptions.e;
                    boolean otherOptionEnabled = googleSignInOptions.f;
                    boolean idTokenOption = googleSignInOptions.d;
                    String firstText = googleSignInOptions.g;
                    Account account = googleSignInOptions.c;
                    String secondText = googleSignInOptions.h;
                    HashMap map = GoogleSignInOptions.c(googleSignInOptions.i);
                    String thirdText = googleSignInOptions.j;
                    // The scopes are edited in a copied set, so the shared static options are
                    // never modified. GoogleSignInOptions.l is always added, .n is dropped when .o
                    // is present, and .m is added under the idTokenOption condition.
                    hashSet.add(GoogleSignInOptions.l);
                    if (hashSet.contains(GoogleSignInOptions.o)) {
                        Scope scope = GoogleSignInOptions.n;
                        if (hashSet.contains(scope)) {
                            hashSet.remove(scope);
                        }
                    }
                    if (idTokenOption && (account == null || !hashSet.isEmpty())) {
                        hashSet.add(GoogleSignInOptions.m);
                    }
                    ArrayList scopes = new ArrayList(hashSet);
                    GoogleSignInOptions googleSignInOptions3 = new GoogleSignInOptions(3, scopes, account, idTokenOption, optionEnabled, otherOptionEnabled, firstText, secondText, map, thirdText);
                    d.c_2 api = j0.b_2.a;
                    X0.e_2 exceptionMapper = new X0.e_2(4);
                    Looper mainLooper = loginActivity2.getMainLooper();
                    g0.a_2.g(mainLooper, "Looper must not be null.");
                    n0.d_2 settings = new n0.d_2(exceptionMapper, mainLooper);
                    k0.a_2 signInClient = new k0.a_2(loginActivity2, loginActivity2, api, googleSignInOptions3, settings);
                    E0.h_2 task = signInClient.b();
                    SignInLauncher signInLauncher = new SignInLauncher(loginActivity2, signInClient);
                    task.getClass();
                    E0.g_2 executor = E0.d_2.a;
                    E0.e_2 listener = new E0.e_2(executor, signInLauncher);
                    task.b.b(listener);
                    // The listener is always registered first. The flag checked under the task's
                    // lock only decides whether task.b.c runs right away; when the flag is unset
                    // the click ends here.
                    synchronized (task.a) {
                        if (!task.c) {
                            return;
                        }
                    }
                    task.b.c(task);
                } catch (Exception e) {
                    Toast.makeText(loginActivity2, "Error al iniciar Google: " + e.getMessage(), 0).show();
                }
                return;
            case 5:
                LoginActivity loginActivity3 = loginActivity;
                int loginMode4 = LoginActivity.MODE_LOGIN;
                loginActivity3.getClass();
                // The scanner uses PortraitCaptureActivity with orientation locked and the beep
                // on, and no barcode image is kept.
                ScanOptions scanOptions = new ScanOptions();
                scanOptions.setCaptureActivity(PortraitCaptureActivity.class);
                scanOptions.setPrompt("Apunta la c\u00e1mara al c\u00f3digo QR de la Tienda");
                scanOptions.setBeepEnabled(true);
                scanOptions.setOrientationLocked(true);
                scanOptions.setBarcodeImageEnabled(false);
                loginActivity3.signInLauncher.q0(scanOptions);
                return;
            default:
                LoginActivity loginActivity4 = loginActivity;
                String email = loginActivity4.emailInput.getText() != null ? loginActivity4.emailInput.getText().toString().trim() : "";
                String password = loginActivity4.passwordInput.getText() != null ? loginActivity4.passwordInput.getText().toString().trim() : "";
                if (loginActivity4.nameInput.getText() != null) {
                    name = loginActivity4.nameInput.getText().toString().trim();
                }
                // Validation stops at the first failing field and clears each earlier error as
                // that field passes. Any text with "@" passes, e.g. "a@". The password needs at
                // least 4 characters after trimming, and a name is required only in sign-up mode.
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
                if (loginActivity4.signUpMode && name.isEmpty()) {
                    loginActivity4.nameLayout.setError("Ingresa tu nombre o negocio");
                    return;
                }
                loginActivity4.nameLayout.setError(null);
                // The progress bar shows and submit is disabled before the thread starts, so a
                // second tap cannot launch another AuthTask. Whether to register or log in is
                // decided later, from signUpMode inside AuthTask mode 1.
                loginActivity4.progressBar.setVisibility(0);
                loginActivity4.submitButton.setEnabled(false);
                AuthTask authTask = new AuthTask(loginActivity4, email, password, name, 1);
                new Thread(authTask).start();
                return;
        }
    }
}
