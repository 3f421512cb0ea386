/*
 * Applies the outcome of two cloud operations to MainActivity. Mode 0 takes an
 * AuraCloudClient$VoucherGenerationResult and a VoucherPlan. On success it replaces generatedPins,
 * updates the trial counter, rebuilds the list of PIN rows with copy buttons and logs the batch.
 * On failure it shows a subscription dialog for status 402 or 403, or else an error Toast and
 * warning. Any other mode takes a ProgressView and a WireGuard bootstrap result, using roaming as
 * the success flag and siteName as the serial.
 */
package app.dorbevo.handlers;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.dorbevo.provisioner.MainActivity;
import app.dorbevo.provisioner.VoucherPlan;

import com.google.android.material.button.MaterialButton;

import app.dorbevo.provisioner.AuraCloudClient$VoucherGenerationResult;
import app.dorbevo.provisioner.AuraCloudClient$WireGuardBootstrapResult;
import androidx.appcompat.app.AlertDialog;

public final class VoucherResultTask implements Runnable {
   public final int mode;
   public final MainActivity activity;
   /**
    * Typed by mode: the generation result in mode 0, the ProgressView otherwise. extra likewise
    * holds the plan or the bootstrap result.
    */
   public final Object payload;
   /**
    * In mode 0 this picks fleet-wide Roaming or single-site wording. In the other mode it selects
    * the success or failure dialog.
    */
   public final boolean roaming;
   public final String siteName;
   public final Object extra;

   public VoucherResultTask(MainActivity activity, Object payload, boolean roaming, String siteName, Object extra, int mode) {
      this.mode = mode;
      this.activity = activity;
      this.payload = payload;
      this.roaming = roaming;
      this.siteName = siteName;
      this.extra = extra;
   }

   @Override
   public void run() {
      MainActivity mainActivity;
      switch (this.mode) {
         case 0:
               AuraCloudClient$VoucherGenerationResult result = (AuraCloudClient$VoucherGenerationResult)this.payload;
               mainActivity = this.activity;
               VoucherPlan plan = (VoucherPlan)this.extra;
               View generateButton = mainActivity.generateBatchButton;
               // The generate button is restored and relabelled before the result is examined, so
               // it is usable again on both success and failure.
               generateButton.setEnabled(true);
               mainActivity.generateBatchButton.setText("\u26a1 Generar Lote en MikroTik");
               // 8 is View.GONE; the router info row is hidden whatever the outcome.
               if (mainActivity.routerInfoRow != null) {
                  mainActivity.routerInfoRow.setVisibility(8);
               }

               // Success needs the flag and at least one PIN. A success flag with a null or empty
               // list goes to the failure branch.
               if (result.success && result.pins != null && !result.pins.isEmpty()) {
                  // clear then addAll replaces the previous batch instead of appending to it.
                  mainActivity.generatedPins.clear();
                  mainActivity.generatedPins.addAll(result.pins);
                  if (result.isTrial) {
                     RouterSessionStore store = mainActivity.sessionStore;
                     int remaining = result.remainingTrialVouchers;
                     // getClass() forces a NullPointerException for a missing store. For example,
                     // 12 remaining stores 38 issued, and a remaining count above 50 is clamped to
                     // 0 rather than going negative.
                     store.getClass();
                     // The trial allows 50 vouchers; store how many are used up.
                     int issued = Math.max(0, 50 - remaining);
                     ((SharedPreferences)store.prefs).edit().putInt("trial_vouchers_issued", issued).apply();
                  }

                  if (mainActivity.batchCountText != null) {
                     // 0 is View.VISIBLE. The summary shows the PIN count with either the
                     // fleet-wide wording or the siteName.
                     mainActivity.batchCountText.setVisibility(0);
                     StringBuilder summary;
                     if (this.roaming) {
                        summary = new StringBuilder("\u2713 ");
                        summary.append(result.pins.size());
                        summary.append(" fichas Roaming (Multi-Sitio) creadas exitosamente para toda la flota.");
                     } else {
                        summary = new StringBuilder("\u2713 ");
                        summary.append(result.pins.size());
                        summary.append(" fichas creadas exitosamente para ");
                        summary.append(this.siteName);
                        summary.append(".");
                     }

                     mainActivity.batchCountText.setText(summary.toString());
                  }

                  if (mainActivity.batchOptionsLayout != null) {
                     mainActivity.batchOptionsLayout.setVisibility(View.VISIBLE);
                  }

                  // The first PIN of the batch goes into voucherCodeText.
                  if (!result.pins.isEmpty() && mainActivity.voucherCodeText != null) {
                     mainActivity.voucherCodeText.setText((CharSequence)result.pins.get(0));
                  }

                  if (mainActivity.dataFilterRow != null && mainActivity.batchResultLayout != null) {
                     // Clearing first keeps rows from an earlier batch from staying on screen.
                     mainActivity.dataFilterRow.removeAllViews();
                     if (mainActivity.generatedPins.isEmpty()) {
                        mainActivity.batchResultLayout.setVisibility(View.GONE);
                     } else {
                        mainActivity.batchResultLayout.setVisibility(View.VISIBLE);

                        // One row per PIN, numbered from 1. Each row has a number label, a PIN
                        // label with width 0 and weight 1 so it fills the space between, and a
                        // borderless Copiar button.
                        for(int index = 0; index < mainActivity.generatedPins.size(); ++index) {
                           String pin = (String)mainActivity.generatedPins.get(index);
                           LinearLayout row = new LinearLayout(mainActivity);
                           // 0 is LinearLayout.HORIZONTAL and 16 is Gravity.CENTER_VERTICAL.
                           // setPadding values are in pixels.
                           row.setOrientation(0);
                           row.setGravity(16);
                           row.setPadding(0, 8, 0, 8);
                           TextView numberView = new TextView(mainActivity);
                           StringBuilder number = new StringBuilder();
                           number.append(index + 1);
                           number.append(". ");
                           numberView.setText(number.toString());
                           numberView.setTextColor(-10193781);
                           numberView.setTextSize(12.0F);
                           row.addView(numberView);
                           TextView pinView = new TextView(mainActivity);
                           StringBuilder pinText = new StringBuilder("PIN: ");
                           pinText.append(pin);
                           pinView.setText(pinText.toString());
                           pinView.setTextColor(-15788246);
                           pinView.setTextSize(14.0F);
                           // Style 1 is Typeface.BOLD.
                           pinView.setTypeface(null, 1);
                           // -2 is WRAP_CONTENT for the height.
                           pinView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
                           row.addView(pinView);
                           MaterialButton copyButton = new MaterialButton(mainActivity, null, androidx.appcompat.R.attr.borderlessButtonStyle);
                           copyButton.setText("Copiar");
                           copyButton.setTextSize(11.0F);
                           copyButton.setTextColor(-14395451);
                           copyButton.setPadding(16, 0, 16, 0);
                           // Each button gets its own PinPadClickListener bound to this row's pin,
                           // with mode 1.
                           copyButton.setOnClickListener(new PinPadClickListener(mainActivity, pin, 1));
                           row.addView(copyButton);
                           mainActivity.dataFilterRow.addView(row);
                        }
                     }
                  }

                  // For example, 20 PINs of a plan named Basico in local mode log the icon
                  // followed by Lote Cloud de 20 fichas (Basico · Local) generado con éxito.
                  StringBuilder log = new StringBuilder("\ud83d\udcc4 Lote Cloud de ");
                  log.append(result.pins.size());
                  log.append(" fichas (");
                  log.append(plan.name);
                  String scope;
                  if (this.roaming) {
                     scope = " \u00b7 Roaming";
                  } else {
                     scope = " \u00b7 Local";
                  }

                  log.append(scope);
                  log.append(") generado con \u00e9xito.");
                  mainActivity.appendLog(log.toString());
                  StringBuilder toast = new StringBuilder("\u2713 ");
                  toast.append(result.pins.size());
                  toast.append(" fichas ");
                  if (this.roaming) {
                     scope = "Roaming";
                  } else {
                     scope = "locales";
                  }

                  toast.append(scope);
                  toast.append(" generadas");
                  Toast.makeText(mainActivity, toast.toString(), 0).show();
               } else {
                  // Statuses 402 and 403 both count as a trial or subscription limit. Any other
                  // status takes the Toast path.
                  boolean limitReached = result.statusCode == 402 || result.statusCode == 403;

                  String message;
                  if (limitReached) {
                     AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                     builder.setTitle("\u26d4 L\u00edmite de Prueba / Suscripci\u00f3n");
                     if (result.message != null) {
                        message = result.message;
                     } else {
                        message = "Has alcanzado el l\u00edmite de tu per\u00edodo de prueba (50 fichas o 14 d\u00edas).\n\nActiva un Plan Voucherly (desde $199 MXN/mes) para continuar emitiendo fichas sin l\u00edmites.";
                     }

                     builder.setMessage(message);
                     // The positive button is handled by DialogActionListener with mode 4. The
                     // negative one has no listener, so it only dismisses the dialog.
                     builder.setPositiveButton("Ver Planes (desde $199 MXN)", new DialogActionListener(mainActivity, 4));
                     builder.setNegativeButton("Entendido", (android.content.DialogInterface.OnClickListener)null);
                     builder.show();
                  } else {
                     // The Toast falls back to a generic text for a null or empty message. The
                     // warning line below falls back only for null, so an empty message shows just
                     // the warning sign.
                     Toast.makeText(mainActivity, result.message != null && !result.message.isEmpty() ? result.message : "Error al generar fichas", 1).show();
                     if (mainActivity.batchCountText != null) {
                        mainActivity.batchCountText.setVisibility(0);
                        TextView statusText = mainActivity.batchCountText;
                        StringBuilder warning = new StringBuilder("\u26a0\ufe0f ");
                        if (result.message != null) {
                           message = result.message;
                        } else {
                           message = "Error al comunicar con la nube";
                        }

                        warning.append(message);
                        statusText.setText(warning.toString());
                     }
                  }
               }
            break;
         default:
               mainActivity = this.activity;
               // In this mode payload holds the progress view of the bootstrap step and extra its
               // result.
               ProgressView progress = (ProgressView)this.payload;
               AuraCloudClient$WireGuardBootstrapResult bootstrap = (AuraCloudClient$WireGuardBootstrapResult)this.extra;
               int flag = MainActivity.FLAG_NONE;
               mainActivity.getClass();
               // The bootstrap progress view is reset before the outcome dialog appears.
               progress.reset();
               String body;
               String badge;
               String icon;
               String title;
               String button;
               // The bootstrap result is read only on this success path, for its enrollmentId.
               // siteName appears as the serial.
               if (this.roaming) {
                  icon = "\u26a1";
                  title = "\u00a1WireGuard Conectado!";
                  StringBuilder details = new StringBuilder("El t\u00fanel WireGuard fue configurado con \u00e9xito en tu MikroTik.\n\n\u2022 Serial: ");
                  details.append(this.siteName);
                  details.append("\n\u2022 Token: ");
                  details.append(bootstrap.enrollmentId);
                  details.append("\n\nEl router se ha enlazado autom\u00e1ticamente a tu panel en la nube.");
                  badge = "T\u00daNEL ACTIVO";
                  body = details.toString();
                  button = "Entendido";
               } else {
                  icon = "\u274c";
                  title = "Falla al Inyectar";
                  badge = "ERROR DE SCRIPT";
                  body = "No se pudo inyectar el script en el router. Verifica credenciales y permisos de usuario admin en MikroTik.";
                  button = "Aceptar";
               }

               // Both outcomes use the same dialog helper, with no callback when it is dismissed.
               DialogHelper.showSimpleDialog(mainActivity, icon, title, badge, body, button, (Runnable)null);
      }

   }
}
