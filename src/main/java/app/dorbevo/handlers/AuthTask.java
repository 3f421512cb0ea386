/*
 * Runs one authentication round trip off the main thread and hands the outcome back to the login
 * screen. run() picks a path from mode: mode 0 posts email, name and Google id to the Google auth
 * endpoint. Any other mode either posts a registration or calls the client's login, depending on
 * the screen's signUpMode flag. Each path fills a fresh AuraCloudClient$AuthResult and posts a
 * LoginResultTask to the screen's mainHandler, passing 0 from the Google path and 1 from the
 * others, so the UI reacts on that handler's thread.
 */
package app.dorbevo.handlers;

import app.dorbevo.provisioner.AuraCloudClient$AuthResult;
import app.dorbevo.provisioner.LoginActivity;

import app.cloud.client.CloudApiClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class AuthTask implements Runnable {
    public final int mode;
    public final LoginActivity activity;
    /**
     * In mode 0 this string is sent as the "name" field; in the register path it is sent as
     * "password", and in the login path it is the second argument to login.
     */
    public final String credential;
    public final String email;
    /**
     * In mode 0 this is sent as "google_id"; in the register path it is sent as "name" and is also
     * the fallback display name.
     */
    public final String googleId;

    public AuthTask(LoginActivity loginActivity, String email, String credential, String googleId, int mode) {
        this.mode = mode;
        this.activity = loginActivity;
        this.email = email;
        this.credential = credential;
        this.googleId = googleId;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String credential = this.credential;
        // Fallback for google_id, which is replaced by googleId when that is not null.
        String empty = "";
        String googleId = this.googleId;
        LoginActivity loginActivity = this.activity;
        String email = this.email;
        switch (mode) {
            case 0:
                CloudApiClient cloudApiClient = loginActivity.dialogHelper;
                // getClass() throws NullPointerException here if dialogHelper is null, before any
                // request is built.
                cloudApiClient.getClass();
                // Created before the try so that the outer catch can still fill it and a result is
                // posted on every path that reaches the end.
                AuraCloudClient$AuthResult authResult = new AuraCloudClient$AuthResult();
                try {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("email", email);
                    // A null name and a null google_id are sent as empty strings rather than being
                    // left out or sent as JSON null.
                    if (credential == null) {
                        credential = "";
                    }
                    jsonObject.addProperty("name", credential);
                    if (googleId != null) {
                        empty = googleId;
                    }
                    jsonObject.addProperty("google_id", empty);
                    String jsonElement = jsonObject.toString();
                    RequestBody requestBody = RequestBody.create(jsonElement, MediaType.get("application/json; charset=utf-8"));
                    Request.Builder requestBuilder = new Request.Builder();
                    // first is cast to the base URL string and second to the OkHttpClient; the
                    // endpoint path is appended straight onto first.
                    requestBuilder.url(((String) cloudApiClient.first) + "/api/v1/auth/google");
                    requestBuilder.post(requestBody);
                    Request request = requestBuilder.build();
                    // execute() blocks until the server answers, which is why this runs on a
                    // worker thread; IO failures jump to the outer catch.
                    Response response = ((OkHttpClient) cloudApiClient.second).newCall(request).execute();
                    try {
                        ResponseBody responseBody = response.body();
                        // A response with no body counts as failure, and message is left unset.
                        if (responseBody == null) {
                            response.close();
                            authResult.success = false;
                        } else {
                            // string() consumes the body, so the text is kept in bodyText for both
                            // the parse and the fallback message.
                            String bodyText = responseBody.string();
                            try {
                                JsonObject asJsonObject = JsonParser.parseString(bodyText).getAsJsonObject();
                                // A field sent as JSON null counts as missing.
                                asJsonObject.entrySet().removeIf(field -> field.getValue().isJsonNull());
                                if (response.isSuccessful()) {
                                    authResult.success = true;
                                    authResult.email = email;
                                    // The name comes from the server's "name" first, then the name
                                    // that was sent, then the email. Example: the server omits
                                    // "name" and "" was sent, so the name becomes the email.
                                    if (asJsonObject.has("name")) {
                                        credential = asJsonObject.get("name").getAsString();
                                    } else if (credential == null || credential.isEmpty()) {
                                        credential = email;
                                    }
                                    authResult.name = credential;
                                    // A missing token, tenant_id or message is replaced by a fixed
                                    // default string.
                                    authResult.token = asJsonObject.has("token") ? asJsonObject.get("token").getAsString() : "google_auth_ok";
                                    authResult.tenantId = asJsonObject.has("tenant_id") ? asJsonObject.get("tenant_id").getAsString() : "";
                                    authResult.message = asJsonObject.has("message") ? asJsonObject.get("message").getAsString() : "Bienvenido con Google";
                                    // parseRouters fills the result's routers collection from the
                                    // same JSON object.
                                    CloudApiClient.parseRouters(asJsonObject, authResult.routers);
                                } else {
                                    authResult.success = false;
                                    // On an error status the server's "detail" text is used in
                                    // place of the generic message.
                                    authResult.message = asJsonObject.has("detail") ? asJsonObject.get("detail").getAsString() : "Error de autenticaci\u00f3n con Google";
                                }
                            } catch (Exception unused) {
                                // When the body is not a JSON object, success follows response.isSuccessful()
                                // alone and the raw body becomes the message.
                                authResult.success = response.isSuccessful();
                                authResult.message = bodyText;
                            }
                            response.close();
                        }
                    } catch (Throwable th) {
                        try {
                            response.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                } catch (Exception e) {
                    // Network errors and rethrown parse errors end here with success false and the
                    // exception's message, which may be null.
                    authResult.success = false;
                    authResult.message = e.getMessage();
                }
                // Posting hands the result to the handler's thread; nothing touches the UI from
                // this worker thread.
                loginActivity.mainHandler.post(new LoginResultTask(loginActivity, authResult, 0));
                return;
            default:
                AuraCloudClient$AuthResult authResult2;
                // signUpMode is read when the thread runs, not when the button was clicked, so a
                // toggle in between changes which request is made.
                if (loginActivity.signUpMode) {
                    CloudApiClient cloudApiClient2 = loginActivity.dialogHelper;
                    cloudApiClient2.getClass();
                    authResult2 = new AuraCloudClient$AuthResult();
                    try {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("email", email);
                        // The register body sends credential as the password and googleId as the
                        // name.
                        jsonObject.addProperty("password", credential);
                        jsonObject.addProperty("name", googleId);
                        String jsonElement = jsonObject.toString();
                        RequestBody requestBody = RequestBody.create(jsonElement, MediaType.get("application/json; charset=utf-8"));
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url(((String) cloudApiClient2.first) + "/api/v1/auth/register");
                        requestBuilder.post(requestBody);
                        Request request = requestBuilder.build();
                        Response response = ((OkHttpClient) cloudApiClient2.second).newCall(request).execute();
                        // Stays false when the body is missing, unparsable or has no "detail"
                        boolean handled = false;
                        try {
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                String bodyText = responseBody.string();
                                try {
                                    JsonObject asJsonObject = JsonParser.parseString(bodyText).getAsJsonObject();
                                    // A field sent as JSON null counts as missing.
                                    asJsonObject.entrySet().removeIf(field -> field.getValue().isJsonNull());
                                    // The name comes from the server's "name" first, then googleId
                                    // if it is non-empty, then the email. Example: no "name" and
                                    // googleId "Tienda" gives "Tienda".
                                    if (response.isSuccessful()) {
                                        authResult2.success = true;
                                        authResult2.email = email;
                                        if (asJsonObject.has("name")) {
                                            email = asJsonObject.get("name").getAsString();
                                        } else if (googleId != null && !googleId.isEmpty()) {
                                            email = googleId;
                                        }
                                        authResult2.name = email;
                                        authResult2.token = asJsonObject.has("token") ? asJsonObject.get("token").getAsString() : "reg_ok";
                                        authResult2.tenantId = asJsonObject.has("tenant_id") ? asJsonObject.get("tenant_id").getAsString() : "";
                                        authResult2.message = asJsonObject.has("message") ? asJsonObject.get("message").getAsString() : "Cuenta creada exitosamente";
                                        CloudApiClient.parseRouters(asJsonObject, authResult2.routers);
                                        handled = true;
                                    } else if (asJsonObject.has("detail")) {
                                        authResult2.success = false;
                                        authResult2.message = asJsonObject.get("detail").getAsString();
                                        handled = true;
                                    }
                                } catch (Exception unused) {
                                }
                            }
                        } catch (Throwable th) {
                            try {
                                response.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                        response.close();
                        // A missing body, unparsable JSON and an error status without detail all
                        // get the same hint about a valid email and a 4-character password.
                        if (!handled) {
                            authResult2.success = false;
                            authResult2.message = "Ingresa un correo v\u00e1lido y contrase\u00f1a de al menos 4 caracteres";
                        }
                    } catch (Exception e) {
                        authResult2.success = false;
                        // The exception message is appended to a prefix; a null message appears as
                        // the text "null".
                        authResult2.message = "Error al conectar con el servidor: " + e.getMessage();
                    }
                } else {
                    // Plain login is delegated to the client's login method, called here on the
                    // worker thread.
                    authResult2 = loginActivity.dialogHelper.login(email, credential);
                }
                loginActivity.mainHandler.post(new LoginResultTask(loginActivity, authResult2, 1));
                return;
        }
    }
}
