/*
 * Runs one of two background jobs for the portal template screen, chosen by which constructor
 * built the task. The plans constructor (mode 0) first seeds test plans through the cloud API when
 * a router id is set. If the router then answers on the LAN, it creates one user profile per plan
 * directly on the router, reporting progress and log lines to a ProgressView. It finally hands its
 * counts to PlanSyncTask on the UI thread. The other constructor (mode 1) only forwards an index,
 * the router id, a title and helper text to installTemplate.
 */
package app.dorbevo.handlers;

import app.dorbevo.provisioner.AuraCloudClient$PortalActionResult;
import app.dorbevo.provisioner.PortalTemplateActivity;
import app.dorbevo.provisioner.VoucherPlan;

import app.cloud.client.CloudApiClient;


import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import util.StringFormatter;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class PortalSyncTask implements Runnable {
    /**
     * 0 selects the plan sync and 1 the template install; run() treats every value other than 0 as
     * the install.
     */
    public final int mode;
    public final PortalTemplateActivity activity;
    public final String routerId;
    /**
     * Holds totalSteps in mode 0 and the template index in mode 1.
     */
    public final int progress;
    /**
     * first is the ProgressView in mode 0 and the title in mode 1; payload is the plan list in
     * mode 0 and the helper text in mode 1.
     */
    public final Object first;
    public final Object payload;

    public PortalSyncTask(PortalTemplateActivity activity, String routerId, int payloadIndex, String title, String helper) {
        this.mode = 1;
        this.activity = activity;
        this.routerId = routerId;
        this.progress = payloadIndex;
        this.first = title;
        this.payload = helper;
    }

    public PortalSyncTask(PortalTemplateActivity activity, ProgressView callback, int totalSteps, String routerId, ArrayList plans) {
        this.mode = 0;
        this.activity = activity;
        this.first = callback;
        this.progress = totalSteps;
        this.routerId = routerId;
        this.payload = plans;
    }

    @Override
    public final void run() {
        PortalTemplateActivity activity = this.activity;
        String cloudId = this.routerId;
        int totalSteps = this.progress;
        int mode = this.mode;
        Object payload = this.payload;
        Object first = this.first;

        switch (mode) {
            case 0: {
                ProgressView callback = (ProgressView) first;
                List plans = (List) payload;
                int createdCount = 0;
                boolean cloudInjected = false;

                // This is step 1 of totalSteps; the LAN check reports step 2, and the plan syncs
                // start at step 3.
                callback.updateProgress(1, totalSteps, "Conectando con Velora Cloud...");
                callback.postLog("Iniciando inyección de perfiles...");

                // 1. Inyección vía túnel Cloud VPN
                if (cloudId != null && !cloudId.isEmpty()) {
                    callback.postLog("Enviando 10 perfiles vía túnel Cloud VPN (" + cloudId + ")...");
                    // The cloud step runs only for a non-empty router id; otherwise cloudInjected
                    // stays false. The id is trimmed for the URL path, while the log line above
                    // shows it untrimmed.
                    CloudApiClient cloudClient = activity.apiClient;
                    AuraCloudClient$PortalActionResult result = new AuraCloudClient$PortalActionResult();
                    try {
                        // The request carries an empty JSON object; the router is identified only
                        // by the id in the path.
                        RequestBody body = RequestBody.create("{}", MediaType.parse("application/json; charset=utf-8"));
                        Request.Builder rb = new Request.Builder();
                        rb.url(cloudClient.first + "/api/v1/admin/router/" + cloudId.trim() + "/seed-test-plans");
                        rb.post(body);
                        Request buildHttpRequest = rb.build();
                        // This is a blocking call; the finally below closes the response on every
                        // path.
                        Response response = ((OkHttpClient) cloudClient.second).newCall(buildHttpRequest).execute();
                        try {
                            ResponseBody rspBody = response.body();
                            if (rspBody != null) {
                                JsonObject rObj = JsonParser.parseString(rspBody.string()).getAsJsonObject();
                                // Only a 2xx status with success true counts as success. Otherwise
                                // the detail text or a fixed message describes the failure, and
                                // any exception yields "Error: " followed by its message.
                                if (response.isSuccessful() && rObj.has("success") && rObj.get("success").getAsBoolean()) {
                                    result.success = true;
                                    result.message = rObj.has("message") ? rObj.get("message").getAsString() : "Planes de prueba cargados";
                                } else if (rObj.has("detail")) {
                                    result.message = rObj.get("detail").getAsString();
                                } else {
                                    result.message = "No se pudieron cargar los planes de prueba";
                                }
                            } else {
                                result.message = "No se pudieron cargar los planes de prueba";
                            }
                        } finally {
                            response.close();
                        }
                    } catch (Exception e) {
                        result.message = StringFormatter.appendMessage(e, new StringBuilder("Error: "));
                    }
                    // cloudInjected chooses the wording later if the LAN is unreachable, and it is
                    // also handed to PlanSyncTask.
                    cloudInjected = result.success;
                    String feedback = result.message;
                    if (cloudInjected) {
                        callback.postLog("✓ Nube Velora: " + (feedback != null ? feedback : "10 perfiles aplicados"));
                    } else {
                        callback.postLog("\u26a0\ufe0f Respuesta Nube: " + (feedback != null ? feedback : "No confirmado"));
                    }
                }

                // 2. Inyección local LAN directa
                callback.updateProgress(2, totalSteps, "Comprobando conexión local LAN...");
                // Connects with the router settings kept by routerManager, whatever the cloud
                // result was, so the cloud step and the LAN step can both run in one sync.
                MikroTikClient client = new MikroTikClient(
                        activity.routerManager.getRouterIp(), activity.routerManager.getRouterUser(),
                        activity.routerManager.getRouterPass(), activity.routerManager.getRouterApiPort(),
                        activity.routerManager.getRouterHttpPort());

                if (client.isReachable()) {
                    callback.postLog("✓ Conexión local a " + activity.routerManager.getRouterIp() + " confirmada.");
                    int step = 3;
                    // Each plan gets its own progress step. With 4 plans they report steps 3, 4, 5
                    // and 6, so a totalSteps of 6 covers them exactly.
                    for (VoucherPlan plan : (List<VoucherPlan>) plans) {
                        // Without a profile name, the name is derived from timeLimit: "1H" gives
                        // "aura-1h". toLowerCase here uses the default locale.
                        String profileName = plan.profileName != null ? plan.profileName : "aura-" + plan.timeLimit.toLowerCase();
                        // Shared user counts of zero or less are sent as 1.
                        int sharedUsers = plan.sharedUsers > 0 ? plan.sharedUsers : 1;
                        callback.updateProgress(step, totalSteps, "Sincronizando: " + profileName);
                        // A false return is logged as an existing or kept profile and is not
                        // counted in createdCount.
                        boolean ok = client.createUserProfile(profileName, sharedUsers, plan.rateLimit);
                        if (ok) {
                            createdCount++;
                            callback.postLog(StringFormatter.newBuilder("✓ Perfil ", profileName, " (").append(plan.rateLimit)
                                    .append(") sincronizado").toString());
                        } else {
                            callback.postLog("• Perfil " + profileName + " ya existe o se mantuvo");
                        }
                        step++;
                    }
                } else {
                    if (cloudInjected) {
                        callback.postLog("\u2139\ufe0f MikroTik fuera de alcance LAN directo (" + activity.routerManager.getRouterIp() + ").");
                        callback.postLog("✓ Inyección confirmada de forma segura a través del túnel Cloud.");
                    } else {
                        callback.postLog("\u26a0\ufe0f No se pudo alcanzar " + activity.routerManager.getRouterIp() + " en red local.");
                    }
                    // Without LAN access no plan steps run, so the progress bar jumps straight to
                    // the final step.
                    callback.updateProgress(totalSteps, totalSteps, "Finalizando catálogo...");
                }

                try {
                    // Pauses briefly before the handoff. An interruption is swallowed, and
                    // PlanSyncTask is still scheduled.
                    Thread.sleep(400L);
                } catch (Exception ignored) {
                }
                // PlanSyncTask runs on the UI thread with the number of profiles created locally
                // and whether the cloud confirmed the seeding.
                activity.runOnUiThread(new PlanSyncTask(activity, callback, plans, createdCount, cloudInjected));
                return;
            }
            default: {
                String title = (String) first;
                String helper = (String) payload;
                // Template installation is delegated entirely to the activity and still runs on
                // this worker thread.
                activity.installTemplate(totalSteps, cloudId, title, helper);
                return;
            }
        }
    }
}
