/*
 * Handles the confirm button of the HotSpot setup dialog. It reads the chosen interface, IP and
 * DNS name, replaces each blank entry with a default, opens a progress view and starts a
 * RouterSetupTask on a new thread. A non-empty existingName selects the RouterSetupTask
 * constructor that takes that name; otherwise the one taking the stored MikroTikClient config is
 * used. Both variants receive onDone unchanged.
 */
package app.dorbevo.handlers;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import app.dorbevo.provisioner.PortalTemplateActivity;

public final class MikrotikConfigClickListener implements DialogInterface.OnClickListener {
   public final PortalTemplateActivity activity;
   public final Spinner spinner;
   public final EditText ipField;
   public final EditText dnsField;
   public final String existingName;
   public final Runnable onDone;
   public final MikroTikClient config;

   public MikrotikConfigClickListener(PortalTemplateActivity activity, Spinner spinner, EditText ipField, EditText dnsField, String existingName, Runnable onDone, MikroTikClient config) {
      this.activity = activity;
      this.spinner = spinner;
      this.ipField = ipField;
      this.dnsField = dnsField;
      this.existingName = existingName;
      this.onDone = onDone;
      this.config = config;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      int flag = PortalTemplateActivity.FLAG_NONE;
      PortalTemplateActivity portalActivity = this.activity;
      
      // With nothing selected in the spinner, the interface falls back to ether5.
      String interfaceName =  spinner.getSelectedItem() != null ? spinner.getSelectedItem().toString() : "ether5";
      
      // Input is trimmed first, so a field holding only spaces also gets the default 10.50.0.1.
      // The DNS field below works the same way.
      String ipAddress = ipField.getText().toString().trim();
      if (ipAddress.isEmpty()) {
         ipAddress = "10.50.0.1";
      }

      String dnsName = dnsField.getText().toString().trim();
      if (dnsName.isEmpty()) {
         dnsName = "login.hotspot.example";
      }

      // Null and empty names both take the else branch.
      if (this.existingName != null && !this.existingName.isEmpty()) {
         // Each branch sets step 1 of 2 and posts one log line with the chosen interface, IP and
         // DNS before the thread starts.
         ProgressView progress = DialogHelper.showProgress(portalActivity, "\u26a1", "Preparando MikroTik...", "Configurando reglas HotSpot y perfiles...");
         progress.updateProgress(1, 2, "Aplicando reglas...");
         StringBuilder log = new StringBuilder("Configurando interfaz ");
         log.append(interfaceName);
         log.append(", IP ");
         log.append(ipAddress);
         log.append(" y DNS ");
         log.append(dnsName);
         log.append("...");
         progress.postLog(log.toString());
         // The work runs on a plain new Thread, so onClick returns at once without waiting for the
         // router.
         new Thread(new RouterSetupTask(portalActivity, this.existingName, interfaceName, ipAddress, dnsName, progress, this.onDone)).start();
      } else {
         ProgressView progress = DialogHelper.showProgress(portalActivity, "\u26a1", "Creando HotSpot...", "Configurando IP, DHCP, DNS y Walled Garden...");
         progress.updateProgress(1, 2, "Aplicando configuraci\u00f3n en MikroTik...");
         StringBuilder log = new StringBuilder("Interfaz: ");
         log.append(interfaceName);
         log.append(" | IP: ");
         log.append(ipAddress);
         log.append(" | DNS: ");
         log.append(dnsName);
         progress.postLog(log.toString());
         new Thread(new RouterSetupTask(portalActivity, this.config, interfaceName, ipAddress, dnsName, progress, this.onDone)).start();
      }
   }
}
