/*
 * Turns a sign-in request into a Google sign-in Intent and starts it from the LoginActivity when
 * the callback fires. All three branches build the Intent the same way, from the request's context
 * and its GoogleSignInOptions. Only the action set on the Intent differs by request type.
 */
package app.dorbevo.handlers;

import android.content.Intent;

import app.dorbevo.provisioner.LoginActivity;

import auth.GoogleSignInHelper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import signin.SignInRequest;

import tasks.SignInResult;
import tasks.SignInResultCallback;

/**
 * Abre la pantalla de inicio de sesión de Google desde LoginActivity
 * según el tipo de implementación de la solicitud.
 */
public final class SignInLauncher implements SignInResultCallback {
    public final LoginActivity activity;
    public final SignInRequest authRequest;

    public SignInLauncher(LoginActivity activity, SignInRequest authRequest) {
        this.activity = activity;
        this.authRequest = authRequest;
    }

    @Override
    public final void onSignInRequested(SignInResult result) {
        Intent nativeIntent;
        // getType() is shifted down by one, so case 2 is type 3 and case 3 is type 4. Type 3 gets
        // the APPAUTH_SIGN_IN action, type 4 keeps the Intent as built, and every other type gets
        // the NO_IMPL action.
        switch (authRequest.getType() - 1) {
            case 2:
                GoogleSignInHelper.logger.debug("getFallbackSignInIntent()", new Object[0]);
                nativeIntent = GoogleSignInHelper.createSignInIntent(authRequest.context, (GoogleSignInOptions) authRequest.options);
                nativeIntent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
                break;
            case 3:
                nativeIntent = GoogleSignInHelper.createSignInIntent(authRequest.context, (GoogleSignInOptions) authRequest.options);
                break;
            default:
                GoogleSignInHelper.logger.debug("getNoImplementationSignInIntent()", new Object[0]);
                nativeIntent = GoogleSignInHelper.createSignInIntent(authRequest.context, (GoogleSignInOptions) authRequest.options);
                nativeIntent.setAction("com.google.android.gms.auth.NO_IMPL");
                break;
        }
        // The outcome comes back to the activity's onActivityResult under request code 9001.
        activity.startActivityForResult(nativeIntent, 9001);
    }
}
