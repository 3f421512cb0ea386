/*
 * Dispatches a set of MainActivity actions by the integer given to the constructor, so one
 * Runnable type can be posted or submitted for each. Cases 1 and 4 make blocking HTTP calls
 * through the activity's CloudApiClient, and cases 0 and 7 call its other helpers. These four hand
 * their results to the UI only by posting to uiHandler, so they belong on a background thread. The
 * remaining cases change views, dialogs or the session directly and must run on the UI thread.
 */
package app.dorbevo.handlers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import app.dorbevo.provisioner.LoginActivity;
import app.dorbevo.provisioner.MainActivity;
import app.cloud.client.CloudApiClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import app.dorbevo.provisioner.AuraCloudClient$AdminSalesSummary;
import app.dorbevo.provisioner.AuraCloudClient$AppUpdateInfo;
import app.dorbevo.provisioner.AuraCloudClient$PosTodaySales;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import androidx.appcompat.app.AlertDialog;
import dialog.DispatchRunnable;

/**
 * Runs one of several MainActivity tasks, chosen by {@code action}; some run on a
 * background thread and post their result to the UI handler.
 */
public final class MainTask implements Runnable {
public final MainActivity activity;
    /**
     * Selects the switch case in run(); values outside 0 to 12 fall to the default local-mode
     * start.
     */
    public final int action;

    public MainTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int dialogId = this.action;
        MainActivity activity = this.activity;
        switch (dialogId) {
            case 0:
                // The second argument is passed as 0L, and the result is always posted as
                // DispatchRunnable code 6, whatever its state.
                AuraCloudClient$PosTodaySales todaySales = activity.taskExecutor.fetchTodaySales(activity.sessionStore.getPosId(), 0L);
                activity.uiHandler.post(new DispatchRunnable(activity, 6, todaySales));

                break;
            case 1:
                CloudApiClient cloudClient = activity.taskExecutor;
                String email = activity.sessionStore.getUserEmail();
                AuraCloudClient$AdminSalesSummary adminSales = new AuraCloudClient$AdminSalesSummary();
                try {
                    // The tenant is fixed to default here and in the POS list call below; the
                    // email filter is appended, URL-encoded, only when an email is stored.
                    String tenantId = "default";
                    String endpoint = (String) cloudClient.first + "/api/v1/admin/sales/summary?tenant_id=" + tenantId;
                    if (email != null && !email.isEmpty()) {
                        endpoint = endpoint + "&email=" + URLEncoder.encode(email, "UTF-8");
                    }
                    Request.Builder builder = new Request.Builder();
                    builder.url(endpoint);
                    builder.get();
                    Request request = builder.build();
                    Response response = ((OkHttpClient) cloudClient.second).newCall(request).execute();
                    try {
                        // success is set only on a 2xx with a body; absent fields default to an
                        // empty date and to zero counts and totals.
                        if (response.isSuccessful() && response.body() != null) {
                            JsonObject json = JsonParser.parseString(response.body().string()).getAsJsonObject();
                            adminSales.success = true;
                            adminSales.date = json.has("date") ? json.get("date").getAsString() : "";
                            adminSales.todayVouchers = json.has("today_vouchers") ? json.get("today_vouchers").getAsInt() : 0;
                            adminSales.todayTotalSalesCents = json.has("today_total_sales_cents") ? json.get("today_total_sales_cents").getAsInt() : 0;
                            adminSales.totalUnsettledDebtCents = json.has("total_unsettled_debt_cents") ? json.get("total_unsettled_debt_cents").getAsLong() : 0L;
                        }
                    } catch (Throwable throwable) {
                        try {
                            response.close();
                        } catch (Throwable throwable2) {
                            throwable.addSuppressed(throwable2);
                        }

                        throw throwable;
                    }
                    response.close();
                } catch (Exception exception) {
                    // A failed request keeps success false and records the exception text for the
                    // UI.
                    adminSales.message = exception.getMessage();
                }
                // The POS terminal list is fetched even when the summary failed, so both results
                // arrive together in one MultiTaskRunnable with code 7.
                JsonArray posArr = activity.taskExecutor.listPosTerminals("default", activity.sessionStore.getUserEmail());
                activity.uiHandler.post(new MultiTaskRunnable(activity, adminSales, posArr, 7));
                break;
            case 2:
                activity.showPosPinPad();
                break;
            case 3:
                if (!activity.sessionStore.isPosMode()) {
                    // The welcome prompt appears only outside POS mode, and only while the guide
                    // is neither completed nor dismissed and setup is unfinished; otherwise the
                    // guide card is just refreshed.
                    if (!((SharedPreferences) activity.sessionStore.prefs).getBoolean("guide_completed", false)
                            && !((SharedPreferences) activity.sessionStore.prefs).getBoolean("guide_dismissed", false)
                            && !activity.sessionStore.isSetupComplete()) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                        dialogBuilder.setTitle("\uD83D\uDE80 Bienvenido a AuraTicket");
                        dialogBuilder.setMessage("\u00BFDeseas configurar tu equipo paso a paso con el Asistente Guiado?\n\n\u2022 Te guiar\u00E1 mientras tu MikroTik queda 100% configurado.\n\u2022 Cada paso aplica sus cambios en caliente.\n\u2022 Si ya eres experto en redes, puedes omitir la gu\u00EDa e ir directo al panel.");
                        // The positive and negative choices are told apart by DialogActionListener
                        // codes 1 and 2.
                        dialogBuilder.setPositiveButton("\uD83D\uDE80 Iniciar Asistente (Recomendado)", new DialogActionListener(activity, 1));
                        dialogBuilder.setNegativeButton("\u26A1 Modo Avanzado (Omitir)", new DialogActionListener(activity, 2));
                        dialogBuilder.setCancelable(true);
                        dialogBuilder.show();
                    } else {
                        activity.updateGuideCard();
                    }
                }
                break;
            case 4:
                CloudApiClient cloudApi = activity.taskExecutor;
                String ownerEmail = activity.sessionStore.getUserEmail();
                ArrayList routerList = new ArrayList<>();
                // A blank or missing email skips the request and leaves the list empty.
                if (ownerEmail != null && !ownerEmail.trim().isEmpty()) {
                    try {
                        Request.Builder builder = new Request.Builder();
                        builder.url((String) cloudApi.first + "/api/v1/user/routers?email=" + URLEncoder.encode(ownerEmail.trim().toLowerCase(), "UTF-8"));
                        builder.get();
                        Request request = builder.build();
                        Response response = ((OkHttpClient) cloudApi.second).newCall(request).execute();
                        try {
                            if (response.isSuccessful() && response.body() != null) {
                                JsonObject resp = JsonParser.parseString(response.body().string()).getAsJsonObject();
                                CloudApiClient.parseRouters(resp, routerList);
                            }
                        } catch (Throwable throwable) {
                            try {
                                response.close();
                            } catch (Throwable throwable2) {
                                throwable.addSuppressed(throwable2);
                            }

                            throw throwable;
                        }
                        response.close();
                    } catch (Exception exception2) {
                    }
                }

                // The refresher is posted only for a non-empty list, so a failed request, an error
                // response or no routers all leave the current UI untouched.
                if (!routerList.isEmpty()) {
                    activity.uiHandler.post(new TicketListRefresher(activity, routerList, 1));
                }
                break;
            case 5:
                ((SharedPreferences) activity.sessionStore.prefs).edit().remove("custom_voucher_plans").apply();
                activity.renderPlanCards();
                activity.renderPlanGrid();
                Toast.makeText(activity, "Planes restaurados.", Toast.LENGTH_SHORT).show();
                break;
            case 6:
                activity.isSyncing = false;
                break;
            case 7:
                // The value 1 is kept when the package lookup fails, so the update check still
                // runs.
                int localVersion = 1;
                try {
                    localVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                } catch (Exception exception2) {
                }

                try {
                    AuraCloudClient$AppUpdateInfo updateInfo = activity.taskExecutor.checkAppUpdate(localVersion);
                    // The prompt is posted only when an update exists and the activity is neither
                    // finishing nor destroyed; any failure of the check is dropped without a
                    // message.
                    if (updateInfo.hasUpdate && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.uiHandler.post(new UpdatePromptRunnable(activity, updateInfo, 0));
                    }
                } catch (Exception exception2) {
                }
                break;
            case 8:
                Toast.makeText(activity, "\u2713 Lote completo impreso en t\u00E9rmica.", Toast.LENGTH_SHORT).show();
                break;
            case 9:
                // Ends a discovery scan in the UI: the spinner hides and the button gets its
                // force-scan label back.
                activity.discoveryProgress.setVisibility(View.GONE);
                activity.discoveryScanButton.setText("\uD83D\uDD0D Forzar Sondeo MNDP");
                break;
            case 10:
                // The session is cleared before LoginActivity starts, and finish() removes this
                // activity so Back does not return to it.
                activity.sessionStore.logout();
                activity.startActivity(new Intent(activity, LoginActivity.class));
                activity.finish();
                break;
            case 11:
                // Screen 3 is shown first so the plan chooser opens over it.
                activity.showScreen(3);
                activity.showPlanChooser();
                break;
            case 12:
                activity.consoleScroll.fullScroll(View.FOCUS_DOWN);
                break;
            default:
                // Any other action value lands here: a local-mode toast, screen 2, then the router
                // session is started.
                Toast.makeText(activity, "Conectado en modo local.", Toast.LENGTH_SHORT).show();
                activity.showScreen(2);
                activity.startRouterSession();
                break;
        }
    }
}
