/*
 * Runs one account request and hands the outcome back to LoginActivity by posting a task to
 * activity.mainHandler. Mode 0 calls activatePosQr on the activity's CloudApiClient and posts a
 * LoginPostResultTask. Any other mode sends a password-reset POST itself, fills an
 * AuraCloudClient$AuthResult and posts it in a MultiTaskRunnable with mode 3. The result message
 * comes from the JSON reply, a fixed default or the caught exception.
 */
package app.dorbevo.handlers;

import android.app.ProgressDialog;

import app.dorbevo.provisioner.LoginActivity;
import app.cloud.client.CloudApiClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;


import app.dorbevo.provisioner.AuraCloudClient$AuthResult;
import app.dorbevo.provisioner.AuraCloudClient$PosLoginResult;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class AuthWorker implements Runnable {
   /**
    * Selects the branch in run(). 0 means the QR activation call; any other value means the
    * password reset.
    */
   public final int mode;
   public final LoginActivity activity;
   public final String email;
   public final String otp;
   public final String newPassword;
   /**
    * Only passed on to the posted result task; run() never touches the dialog itself.
    */
   public final ProgressDialog dialog;

   public AuthWorker(LoginActivity activity, String email, String otp, String newPassword, ProgressDialog dialog, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.email = email;
      this.otp = otp;
      this.newPassword = newPassword;
      this.dialog = dialog;
   }

   @Override
   public void run() {
      switch (this.mode) {
         case 0:
            CloudApiClient posClient = this.activity.dialogHelper;
            // activatePosQr receives the same email, otp and newPassword that the reset branch
            // sends, and its result is posted unchanged.
            AuraCloudClient$PosLoginResult loginResult = posClient.activatePosQr(this.email, this.otp, this.newPassword);
            this.activity.mainHandler.post(new LoginPostResultTask(this.activity, this.dialog, loginResult, this.email, 0));
            break;
         default:
            CloudApiClient client = this.activity.dialogHelper;
            // getClass() only forces a NullPointerException when dialogHelper is null, before any
            // request is built.
            client.getClass();
            AuraCloudClient$AuthResult result = new AuraCloudClient$AuthResult();

            // Labelled blocks steer the outcome. Leaving done skips the generic failure text.
            // Leaving failed records the connection error. Leaving unparsed (no body, or an error
            // reply without detail) falls through to the generic reset failure.
            done: {
               String failure;
               failed: {
                  try {
                     JsonObject payload = new JsonObject();
                     // The request gets a trimmed, lower-cased email and a trimmed otp, while
                     // newPassword is sent exactly as typed. result.email later keeps the email as
                     // it was passed in.
                     payload.addProperty("email", this.email.trim().toLowerCase());
                     payload.addProperty("otp", this.otp.trim());
                     payload.addProperty("new_password", this.newPassword);
                     String json = payload.toString();
                     RequestBody requestBody = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
                     Request.Builder builder = new Request.Builder();
                     // client.first is cast to a String and prefixed to the path, and
                     // client.second is the OkHttpClient that sends the request.
                     builder.url((String)client.first + "/api/v1/auth/reset-password");
                     builder.post(requestBody);
                     Request request = builder.build();
                     // execute() blocks until the reply arrives. I/O failures throw and are caught
                     // below as a connection error.
                     Response response = ((OkHttpClient) client.second).newCall(request).execute();
                     unparsed: {
                        try {
                           ResponseBody responseBody = response.body();
                           if (responseBody == null) {
                              break unparsed;
                           }

                           // The body is parsed before the status is checked. A non-JSON reply,
                           // even with a success status, therefore throws and ends as the
                           // connection-error message.
                           JsonObject reply = JsonParser.parseString(responseBody.string()).getAsJsonObject();
                           if (response.isSuccessful()) {
                              result.success = true;
                              result.email = this.email;
                              String value;
                              // On success each missing field gets a fallback: name becomes the
                              // email, token the fixed text session_ok, and message a fixed
                              // confirmation.
                              if (reply.has("name")) {
                                 value = reply.get("name").getAsString();
                              } else {
                                 value = this.email;
                              }

                              result.name = value;
                              if (reply.has("token")) {
                                 value = reply.get("token").getAsString();
                              } else {
                                 value = "session_ok";
                              }

                              result.token = value;
                              if (reply.has("message")) {
                                 value = reply.get("message").getAsString();
                              } else {
                                 value = "Contrase\u00f1a actualizada exitosamente";
                              }

                              result.message = value;
                           } else {
                              // An error status without a detail field is handled like an empty
                              // body and gets the generic failure text.
                              if (!reply.has("detail")) {
                                 break unparsed;
                              }

                              result.success = false;
                              result.message = reply.get("detail").getAsString();
                           }
                        } catch (Throwable error) {
                           // The response is closed before rethrowing. A failure while closing is
                           // attached as suppressed, so the original error still reaches the outer
                           // catch.
                           try {
                              response.close();
                           } catch (Throwable closeError) {
                              error.addSuppressed(closeError);
                           }
                           throw error;
                        }

                        // Both parsed outcomes close the response and skip the failure assignment,
                        // so result.message keeps what was set above.
                        response.close();
                        break done;
                     }

                     // Reached only through break unparsed. The response is still closed before
                     // the generic failure is recorded.
                     response.close();
                  } catch (Exception error) {
                     result.success = false;
                     // The exception message is appended as is; string concatenation turns a
                     // missing message into the text null.
                     failure = "Error al conectar: " + error.getMessage();
                     break failed;
                  }

                  result.success = false;
                  failure = "No se pudo restablecer la contrase\u00f1a";
               }

               result.message = failure;
            }

            // The same hand-off with mode 3 follows every outcome of the reset branch.
            this.activity.mainHandler.post(new MultiTaskRunnable(this.activity, this.dialog, result, 3));
      }

   }
}
