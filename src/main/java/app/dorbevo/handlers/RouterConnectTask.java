/*
 * Acts on the outcome of a MikroTik login attempt held in a SignInOptionsBuilder.
 * forceCodeExchange chooses between the save path and an error dialog that quotes serverClientId.
 * The save path stores the router through activity.routerManager, both as config and as a
 * remembered SavedRouter, and refreshes the router status. After that, mode 0 opens an audit
 * progress view and starts a PortalTask thread, while mode 1 shows a Toast and syncs plans. Every
 * run first resets the progress view it was given.
 */
package app.dorbevo.handlers;

import android.widget.Toast;

import app.dorbevo.provisioner.PortalTemplateActivity;
import app.dorbevo.provisioner.SavedRouter;

public final class RouterConnectTask implements Runnable {
   public final int mode;
   public final PortalTemplateActivity activity;
   public final ProgressView progress;
   public final SignInOptionsBuilder credentials;
   public final String host;
   public final String user;
   public final String password;
   /**
    * Passed to saveRouterConfig and SavedRouter next to a second port, which both call sites fix
    * at 80.
    */
   public final int port;
   // Mode 0 keeps the MikroTik client here, mode 1 the password.
   public final Object extra;

   /**
    * Mode 0 constructor: host is the router address and also the fallback name, and user and
    * password are the login.
    */
   public RouterConnectTask(PortalTemplateActivity activity, ProgressView progress, SignInOptionsBuilder credentials, String host, String user, String password, int port, MikroTikClient client) {
      this.mode = 0;
      this.activity = activity;
      this.progress = progress;
      this.credentials = credentials;
      this.host = host;
      this.user = user;
      this.password = password;
      this.port = port;
      this.extra = client;
   }

   // In this mode host holds the router name, user the address, password the user name and extra the password.
   public RouterConnectTask(PortalTemplateActivity activity, ProgressView progress, SignInOptionsBuilder credentials, String host, String user, String password, String extra, int port) {
      this.mode = 1;
      this.activity = activity;
      this.progress = progress;
      this.credentials = credentials;
      this.host = host;
      this.user = user;
      this.password = password;
      this.extra = extra;
      this.port = port;
   }

   @Override
   public void run() {
      int flag;
      String routerName;
      switch (this.mode) {
         case 0:
            MikroTikClient client = (MikroTikClient)this.extra;
            flag = PortalTemplateActivity.FLAG_NONE;
            // getClass() only forces a NullPointerException when activity is null.
            this.activity.getClass();
            // The connecting progress view is reset before either outcome is shown.
            this.progress.reset();
            if (!this.credentials.forceCodeExchange) {
               StringBuilder message = new StringBuilder("No se pudo conectar al MikroTik en ");
               message.append(this.host);
               message.append(":\n\n");
               message.append(this.credentials.serverClientId);
               message.append("\n\nVerifica que la IP sea la correcta y que el usuario y contrase\u00f1a sean v\u00e1lidos.");
               DialogHelper.showSimpleDialog(this.activity, "\u274c", "Error de Conexi\u00f3n", "AUTENTICACI\u00d3N FALLIDA", message.toString(), "Aceptar", (Runnable)null);
            } else {
               routerName = this.host;
               if (!this.credentials.hostedDomain.isEmpty()) {
                  routerName = this.credentials.hostedDomain;
               }

               // host fills both the first and third SavedRouter arguments, and updateRouterStatus
               // runs only after both writes.
               this.activity.routerManager.saveRouterConfig(this.host, routerName, this.credentials.accountName, (String)this.credentials.account, this.user, this.password, this.port, 80);
               RouterSessionStore store = this.activity.routerManager;
               SavedRouter router = new SavedRouter(this.host, routerName, this.host, this.user, this.password, this.port, 80, routerName, (String)this.credentials.account, this.credentials.accountName);
               store.rememberRouter(router);
               this.activity.updateRouterStatus();
               StringBuilder status = new StringBuilder("Comprobando servidor HotSpot en ");
               status.append(routerName);
               status.append("...");
               ProgressView auditProgress = DialogHelper.showProgress(this.activity, "\ud83d\udd0d", "Auditando HotSpot", status.toString());
               // The PortalTask gets its own progress view, the client kept in extra, and the same
               // host, port and login that were just saved.
               new Thread(new PortalTask(this.activity, client, auditProgress, this.host, this.port, this.user, this.password)).start();
            }
            break;
         default:
            flag = PortalTemplateActivity.FLAG_NONE;
            this.activity.getClass();
            this.progress.reset();
            if (this.credentials.forceCodeExchange) {
               // Name order in this mode: hostedDomain if non-empty, then host, then the address
               // in user when host is empty too.
               if (!this.credentials.hostedDomain.isEmpty()) {
                  routerName = this.credentials.hostedDomain;
               } else {
                  routerName = this.host;
                  if (routerName.isEmpty()) {
                     routerName = this.user;
                  }
               }

               // The String cast of extra holds because the mode 1 constructor only accepts a
               // String there.
               this.activity.routerManager.saveRouterConfig(this.user, routerName, this.credentials.accountName, (String)this.credentials.account, this.password, (String)this.extra, this.port, 80);
               RouterSessionStore sessionStore = this.activity.routerManager;
               SavedRouter savedRouter = new SavedRouter(this.user, routerName, this.user, this.password, (String)this.extra, this.port, 80, routerName, (String)this.credentials.account, this.credentials.accountName);
               sessionStore.rememberRouter(savedRouter);
               this.activity.updateRouterStatus();
               Toast.makeText(this.activity, "\u2713 Conectado a " + routerName + " (" + this.user + ")", 0).show();
               this.activity.syncPlansFromRouter(false);
            } else {
               // In this mode user holds the address, so the error names the address that failed.
               DialogHelper.showSimpleDialog(this.activity, "\u274c", "Error al Conectar", "AUTENTICACI\u00d3N FALLIDA", "No se pudo conectar a " + this.user + ":\n\n" + this.credentials.serverClientId + "\n\nVerifica que la IP sea alcanzable y la contrase\u00f1a sea correcta.", "Aceptar", (Runnable)null);
            }
      }
   }
}
