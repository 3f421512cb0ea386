/*
 * Runs the main screen of a router provisioning and voucher-selling app. onCreate binds dozens of
 * view fields, wires listeners by mode number, and then hands control to applyModeUi,
 * updateRouterHeader and router discovery. showScreen switches between scroll panes and starts
 * each pane's loader. Slow work such as router queries, cloud calls, provisioning and discovery
 * runs in handler classes on new threads, and each of them receives this activity.
 * RouterSessionStore holds router credentials, the store-versus-owner mode and the preferences,
 * and most methods read it again at call time. Store mode locks the UI to the cashier screen
 * behind a PIN pad and an idle timer, while owner mode exposes all navigation.
 */
package app.dorbevo.provisioner;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import binding.ClickBinder;


import dialog.DispatchRunnable;

import app.dorbevo.handlers.ActivityTextWatcher;
import app.dorbevo.handlers.AntiTetheringTask;
import app.dorbevo.handlers.ButtonClickListener;
import app.dorbevo.handlers.CheckedChangeDispatcher;
import app.dorbevo.handlers.ClickHandler;
import app.dorbevo.handlers.DeviceBindingState;
import app.dorbevo.handlers.DialogActionListener;
import app.dorbevo.handlers.DialogClickHandler;
import app.dorbevo.handlers.DialogClickListener2;
import app.dorbevo.handlers.DialogDismissListener;
import app.dorbevo.handlers.DialogDismissListener2;
import app.dorbevo.handlers.FormActionListener;
import app.dorbevo.handlers.LetterInputWatcher;
import app.dorbevo.handlers.LogEntry;
import app.dorbevo.handlers.MainActionClickListener;
import app.dorbevo.handlers.DialogOptionClickListener;
import app.dorbevo.handlers.MainTask;
import app.dorbevo.handlers.MenuClickListener;
import app.dorbevo.handlers.MndpWorker;
import app.dorbevo.handlers.MultiTaskRunnable;
import app.dorbevo.handlers.PdfActionListener;
import app.dorbevo.handlers.PdfFileFilter;
import app.dorbevo.handlers.PinPadClickListener;
import app.dorbevo.handlers.PinSubmitEditorListener;
import app.dorbevo.handlers.PlanModeSelectListener;
import app.dorbevo.handlers.PlanSaveListener;
import app.dorbevo.handlers.PosState;
import app.dorbevo.handlers.PresetTextClickListener;
import app.dorbevo.handlers.ProgressView;
import app.dorbevo.handlers.ProvisionTask;
import app.dorbevo.handlers.RouterClickListener;
import app.dorbevo.handlers.RouterLinkConfirmListener;
import app.dorbevo.handlers.RouterLongClickListener;
import app.dorbevo.handlers.RouterProvisionRunnable;
import app.dorbevo.handlers.RouterSessionStore;
import app.dorbevo.handlers.SaveRouterListener;
import app.dorbevo.handlers.ScanOrderTask;
import app.dorbevo.handlers.ScanResultCallback;
import app.dorbevo.handlers.SegmentSelectClickListener;
import app.dorbevo.handlers.SpinnerSelectionListener;
import app.dorbevo.handlers.StepperClickListener;
import app.dorbevo.handlers.ThermalPrinter;
import app.dorbevo.handlers.TtsInitListener;
import app.dorbevo.handlers.VoucherActionClickListener;
import app.dorbevo.handlers.VoucherPlanClickListener;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import sorting.FileComparator;
import android.content.DialogInterface;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import app.cloud.client.CloudApiClient;
import app.dorbevo.handlers.DialogClickListener;
import app.dorbevo.handlers.AppLog;
import app.dorbevo.handlers.DialogTask;
import app.dorbevo.handlers.SalesActionListener;
import app.dorbevo.handlers.DialogHelper;
import app.dorbevo.handlers.RouterHolder;
import app.dorbevo.handlers.RouterConfig;
import app.dorbevo.handlers.PosInputDialogListener;
import app.dorbevo.handlers.CodeTypeToggleListener;
import app.dorbevo.handlers.MainShortcutClickListener;
import app.dorbevo.handlers.PinEntryLongClickListener;
import app.dorbevo.handlers.MndpDiscovery;
import app.dorbevo.handlers.LabeledValue;
import app.dorbevo.handlers.CloudRequestRunnable;
import app.dorbevo.handlers.PresetClickListener;
import app.dorbevo.handlers.RouterQueryTask;
import app.dorbevo.handlers.RouterActionClickListener;
import app.dorbevo.handlers.CloudTunnelSelectListener;
import app.dorbevo.handlers.ConfirmDialogTask;
import app.dorbevo.handlers.StoreActionTask;
import app.dorbevo.handlers.LoginPostResultTask;

public class MainActivity extends AppCompatActivity {

    /**
     * Screen ids are passed to showScreen and kept in currentScreen. onBackPressed compares them
     * as numbers, so every id from CASH_CUT_SCREEN upward is handled as a sub-screen.
     */
    private static final int HOME_SCREEN = 0;
    private static final int ROUTERS_SCREEN = 1;
    private static final int CASHIER_SCREEN = 2;
    private static final int VOUCHERS_SCREEN = 3;
    private static final int CASH_CUT_SCREEN = 4;
    /**
     * showScreen pairs this id with planListScroll and renderPlanCards, and the bottom navigation
     * lights the POS item for it.
     */
    private static final int ROUTER_DETECTED_LIST_SCREEN = 5;
    private static final int PRINTER_SCREEN = 6;
    private static final int BATCH_SCREEN = 7;
    /**
     * showScreen pairs this id with routerListScroll and renderSavedRouters and lights the router
     * item for it. onBackPressed returns from it to ROUTERS_SCREEN rather than to the cashier
     * screen.
     */
    private static final int PLANS_LIST_SCREEN = 8;
    private static final int TICKETS_SCREEN = 9;

    /**
     * None of these has an initializer here. The static block gives all four the value 0, so they
     * compare equal to one another.
     */
    public static final int DEFAULT_FLAGS, DEFAULT_SCREEN, STATE_FLAG, FLAG_NONE;
    public TextView logoutText;
    public TextView cashReportExtraText;
    public MaterialButton addPlanButton;
    public ProgressBar discoveryProgress;
    /**
     * Constructed in onCreate with the argument 8, then passed to DispatchRunnable mode 3 on its
     * own thread at the end of onCreate.
     */
    public CloudApiClient taskExecutor;
    public View navRoutersView;
    public LinearLayout branchSummaryLayout;
    public MaterialButton savedRoutersActionButton;
    public TextView discoveryHintText;
    /**
     * Created in onCreate and started by startRouterDiscovery. It is rescanned when the routers
     * screen is shown or resumed and stopped in onDestroy.
     */
    public MndpDiscovery mndpDiscovery;
    public View navPlansView;
    public LinearLayout cashReportList;
    public LinearLayout savedRoutersLayout;
    public LinearLayout discoveredRoutersLayout;
    public View navVouchersView;
    public MaterialButton cashCutPrintButton;
    public MaterialButton addRouterButton;
    public TextInputEditText manualIpInput;
    public View navPortalView;
    public MaterialButton cashCutShareButton;
    public MaterialButton refreshSessionsButton;
    public MaterialButton manualConnectButton;
    public View navSessionsView;
    public MaterialButton plansShortcutButton;
    public MaterialButton vouchersTabButton;
    public TextView activeRouterNameText;
    public View navReportsView;
    public MaterialButton printersShortcutButton;
    public MaterialButton sessionsTabButton;
    public TextView activeRouterIpText;
    public TextView routerCountLabel;
    public View navSettingsView;
    public MaterialButton planSyncButton;
    public LinearLayout voucherFiltersLayout;
    public MaterialButton routerToolsButton;
    public View navPrintersView;
    public LinearLayout planListLayout;
    public LinearLayout sessionListContainer;
    public MaterialButton refreshRouterButton;
    public View navHistoryView;
    public MaterialButton planDefaultsButton;
    public TextInputLayout searchInputLayout;
    public TextView antiShareLabel;
    public View navAccountView;
    public MaterialButton batchShortcutButton;
    public TextInputEditText searchInput;
    public LinearLayout antiShareRow;
    public View navSupportView;
    public TextView printerStatusText;
    public MaterialButton filterAllButton;
    public TextView antiShareStatusText;
    public View navLogsView;
    public LinearLayout printerListLayout;
    public MaterialButton filterAvailableButton;
    public MaterialButton antiShareToggleButton;
    public MaterialCardView guideCard;
    public MaterialButton printerScanButton;
    public MaterialButton filterOnlineButton;
    public TextView guideProgressText;
    public MaterialButton printerTestButton;
    public MaterialButton filterUsedButton;
    public LinearLayout ispDiagnosticsRow;
    public ProgressBar guideProgressBar;
    public Spinner planSpinner;
    public TextView ispNameText;
    public MaterialButton primaryActionButton;
    public SwitchMaterial autoPrintSwitch;
    public TextView voucherCountSummary;
    public TextView ispLatencyText;
    public MaterialButton secondaryActionButton;
    public View routerSelectRow;
    public LinearLayout voucherListLayout;
    public TextView ispLossText;
    public MaterialButton tertiaryActionButton;
    public Spinner routerSpinner;
    public TextView sessionsSummaryText;
    public LinearLayout pdfListLayout;
    public TextView batchTotalText;
    public LinearLayout sessionListLayout;
    public LinearLayout trafficCard;
    public TextView avatarInitialsText;
    public TextView modeBadgeText;
    public MaterialButton helpButton;
    public TextView trafficTotal;
    public TextView welcomeText;
    public TextView batchProfitText;
    public TextView statWeekText;
    public TextView routerStatusText;
    public TextView statMonthText;
    public View routerStatusBar;
    public MaterialButton batchSmallButton;
    public TextToSpeech voiceEngine;
    public TextView voucherTotal;
    public MaterialButton disconnectButton;
    public MaterialButton batchMediumButton;
    public LinearLayout cashierPanel;
    public MaterialButton batchLargeButton;
    public LinearLayout ownerPanel;
    public LinearLayout planGridLayout;
    public MaterialButton batchCustomButton;
    public TextView cashierStoreText;
    public EditText batchNameInputField;
    public TextView cashierTerminalText;
    public EditText batchPrefixInput;
    public MaterialButton scanTicketButton;
    public TextView batchCountText;
    public EditText pinCodeInput;
    public MaterialButton routerMenuButton;
    public MaterialButton generateBatchButton;
    public MaterialButton pinSubmitButton;
    public MaterialButton scanQrButton;
    public LinearLayout batchOptionsLayout;
    public TextView cashierNameText;
    public SwitchMaterial voiceAssistantSwitch;
    public MaterialButton batchPrintButton;
    public MaterialButton cashierMenuButton;
    public TextView consoleText;
    public MaterialButton batchShareButton;
    public LinearLayout navHomeItem;
    public NestedScrollView consoleScroll;
    public ScrollView homeScroll;
    public MaterialButton batchSaveButton;
    public LinearLayout navRouterItem;
    public View upgradeBannerView;
    public ScrollView routersScroll;
    public LinearLayout navPosItem;
    public LinearLayout trialBanner;
    public ScrollView cashierScroll;
    public LinearLayout batchResultLayout;
    public LinearLayout dataFilterRow;
    public TextView voucherCodeText;
    public LinearLayout navInventoryItem;
    public TextView trialBannerText;
    public ScrollView vouchersScroll;
    public LinearLayout routerInfoRow;
    public ImageView navHomeIcon;
    public MaterialButton trialBannerButton;
    public ScrollView cashCutScroll;
    public MaterialButton batchCancelButton;
    public TextView navHomeLabel;
    public TextView accountSubtitleText;
    public ScrollView planListScroll;
    public View batchPreviewCard;
    public ImageView navRouterIcon;
    public TextView accountSubscriptionText;
    public ScrollView printerScroll;
    public TextView batchProgressText;
    public TextView navRouterLabel;
    public MaterialCardView guestModeCard;
    public ScrollView batchScroll;
    public TextView batchProgressDetail;
    public ImageView navPosIcon;
    public MaterialButton linkAccountButton;
    public ScrollView routerListScroll;
    public ProgressBar batchProgressBar;
    public TextView navPosLabel;
    public TextView subBadgeStatus;
    public ScrollView ticketsScroll;
    public TextView batchStatusText;
    public ImageView navInventoryIcon;
    public TextView subTitleText;
    public TextView cashReportTitle;
    public TextView previewBrandText;
    public TextView navInventoryLabel;
    public TextView subDetailsText;
    public TextView cashReportSubtitle;
    public TextView previewPlanName;
    public TextView discoveredCountBadge;
    public TextView subLimitsText;
    public TextView cashTotalText;
    public TextView previewPriceText;
    public TextView discoveryStatusText;
    public TextView subStateText;
    public TextView cashCountText;
    public LinearLayout previewCardLayout;
    public MaterialButton scanRouterQrButton;
    public MaterialButton subUpgradeBtn;
    public DrawerLayout drawerLayout;
    public TextView cashCommissionText;
    public TextView previewCodeText;
    public MaterialButton discoveryRefreshButton;
    public MaterialButton subManageButton;
    public ImageButton menuButton;
    public TextView cashAverageText;
    public TextView previewDetailsText;
    public MaterialButton manualAddButton;
    public MaterialButton subHistoryButton;
    public TextView drawerAccountText;
    public TextView cashPeriodText;
    public TextView previewDomainText;
    public TextView discoveredCountText;
    public MaterialButton accountLogoutButton;
    public TextView drawerStoreLabel;
    public TextView cashVouchersText;
    public ImageView previewQrImage;
    public MaterialButton discoveryScanButton;
    /**
     * Created first in onCreate. Nearly every method reads router credentials, mode flags and
     * preferences through it, so it must exist before any view callback can run.
     */
    public RouterSessionStore sessionStore;
    /**
     * The id last passed to showScreen. onBackPressed, onResume and onRequestPermissionsResult
     * branch on it.
     */
    public int currentScreen = HOME_SCREEN;
    /**
     * Main-looper handler that carries the idle task. removeCallbacks matches a Runnable by
     * identity, so the task must be the same object every time it is posted.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single MainTask in mode 2. scheduleIdleLock posts it 60 seconds out in store mode, and
     * onPause and the owner branch of applyModeUi remove it. Keeping one final instance is what
     * lets those removals find it.
     */
    public final MainTask refreshTask = new MainTask(this, 2);
    /**
     * The PIN pad dialog; null when none has been created or after dismissPinDialog.
     */
    public Dialog posDialog = null;
    /**
     * Digits typed on the PIN pad. showPosPinPad empties it for each new pad, and updatePinDisplay
     * draws one filled dot per character, showing at most four.
     */
    public final StringBuilder pinBuffer = new StringBuilder();
    /**
     * Dot row inside the current PIN pad view. It stays null until showPosPinPad inflates a pad,
     * and updatePinDisplay does nothing while it is null.
     */
    public TextView pinDisplay = null;
    /**
     * Scan launchers created in the constructor, one for each ScanResultCallback mode.
     * launchTicketScanner launches ticketScanLauncher.
     */
    public final ActivityResultLauncher<ScanOptions> unlockQrLauncher;
    public final ActivityResultLauncher<ScanOptions> storeActivationLauncher;
    public final ActivityResultLauncher<ScanOptions> ticketScanLauncher;
    /**
     * Routers offered in the batch screen's router spinner. showScreen reloads it each time the
     * batch screen opens and falls back to a single entry built from the active session.
     */
    public ArrayList savedRouters;
    public final ArrayList generatedPins;
    /**
     * Holds ALL, AVAILABLE, ONLINE or USED, as set by setVoucherFilter. filterVouchers treats any
     * other value the same as ALL.
     */
    public String voucherFilter;
    /**
     * Full voucher set that filterVouchers narrows. Matches are collected into a new list on every
     * call, so this list keeps every voucher.
     */
    public final ArrayList allVouchers;
    /**
     * Records which tab the tickets screen reopens on. Each tab selector sets it before loading
     * its data.
     */
    public boolean showingVouchersTab;
    /**
     * Last known anti-tethering state. toggleAntiTethering asks to enable the rule when this is
     * null or inactive, and to disable it when it is active.
     */
    public DeviceBindingState antiShareState;
    /**
     * Fallback for showIspDiagnosticsDialog when a new result is null or unsuccessful.
     */
    public AuraCloudClient$IspStatusResult lastIspStatus;
    /**
     * Guards startRouterSession. It is set true before that method's query thread starts, so later
     * calls do nothing until the flag is cleared.
     */
    public boolean isSyncing;
    /**
     * Plans shown in the grid and the batch spinner. renderPlanGrid reloads it from the store and
     * seeds defaults when the store has none, and spinner positions index straight into it.
     */
    public ArrayList voucherPlans;
    /**
     * Plan highlighted in the grid. renderPlanGrid keeps this object while any loaded plan has the
     * same id, and otherwise switches to the first plan.
     */
    public VoucherPlan selectedPlan;
    /**
     * Maps a plan id to its card view. renderPlanGrid clears and refills it, and
     * highlightSelectedPlan walks it. Two plans sharing an id would leave only the later card in
     * the map.
     */
    public final HashMap planCardViews;
    /**
     * Second main-looper handler. onCreate uses it to post MainTask mode 3 after 600 ms.
     */
    public final Handler uiHandler;
    /**
     * Routers found by discovery. updateRouterHeader refreshes each one's card after the
     * connection state changes.
     */
    public final ArrayList discoveredRouters;
    /**
     * Card views keyed by the router's mac and ip joined with an underscore.
     * updateDiscoveredRouterCard rebuilds the same key to find a card.
     */
    public final HashMap discoveredRouterViews;

    static {
        // The chained assignment gives all four constants the same value, 0.
        DEFAULT_FLAGS = DEFAULT_SCREEN = STATE_FLAG = FLAG_NONE = 0;
    }

    /**
     * Starts RouterQueryTask mode 2 for the stored router, but only when a router IP is saved and
     * isSyncing is false. Host, user, password and both ports are read from the store at call
     * time, so credentials saved beforehand apply to the next call. showScreen calls it for the
     * cashier screen, and onResume and updateRouterHeader call it as well.
     */
    public final void startRouterSession() {
        if (sessionStore.hasRouterIp() && !isSyncing) {
            String host = sessionStore.getRouterIp();
            String user = sessionStore.getRouterUser();
            String password = sessionStore.getRouterPass();
            int apiPort = sessionStore.getRouterApiPort();
            int httpPort = sessionStore.getRouterHttpPort();
            // The flag is raised on the calling thread before start(). A second call made straight
            // after therefore sees it, even if the worker thread has not run yet.
            isSyncing = true;
            new Thread(new RouterQueryTask(this, host, user, password, apiPort, httpPort, 2)).start();
        }
    }

    /**
     * Looks up a self-service order from a scanned code. A null or blank code is ignored, and when
     * no store id is stored the method only shows a toast. Otherwise it shows a non-cancelable
     * progress dialog and starts ScanOrderTask mode 2 on a new thread, passing the trimmed code,
     * the store id, the device id and the dialog.
     */
    public final void queryOnlineOrder(String qrCode) {
        if (qrCode != null && !qrCode.trim().isEmpty()) {
            String cleanCode = qrCode.trim();
            String storeId = sessionStore.getPosId();
            if (storeId != null && !storeId.isEmpty()) {
                // ANDROID_ID from Settings.Secure identifies this device install to the order
                // lookup.
                String deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Consultando orden autoservicio...");
                // The dialog cannot be cancelled, so the user stays on this screen while the
                // lookup runs. The same dialog object is passed to the task.
                progressDialog.setCancelable(false);
                progressDialog.show();
                new Thread(new ScanOrderTask(this, cleanCode, storeId, deviceId, progressDialog, 2)).start();
                return;
            }
            // Reached only when the code is usable but no store id is stored; toast length 0 is
            // LENGTH_SHORT.
            Toast.makeText(this, "Modo tienda requerido para validar \u00f3rdenes", 0).show();
        }
    }

    /**
     * Shows a progress view at step 1 of 3, logs the start, and runs RouterProvisionRunnable on a
     * new thread with the credentials, router id and that view. This method takes host first and
     * the ports after the password, while confirmRouterUnlink takes the two ports first.
     */
    public final void enableWireGuardTunnel(String host, String user, String password, int apiPort, int httpPort,
            String routerId) {
        ProgressView progressView = DialogHelper.showProgress(this, "\u26a1", "Enlace WireGuard Cloud",
                "Configurando t\u00fanel seguro...");
        progressView.updateProgress(1, 3, "Consultando hardware MikroTik...");
        progressView.postLog("Iniciando enlace WireGuard...");
        new Thread(new RouterProvisionRunnable(this, host, user, password, apiPort, httpPort, routerId, progressView))
                .start();
    }

    /**
     * Opens the portrait QR scanner for customer tickets, but only in store mode with a non-empty
     * store id. Otherwise it shows a long toast (length 1). The decoded text arrives through the
     * ScanResultCallback in mode 2 that the constructor registered for ticketScanLauncher.
     */
    public final void launchTicketScanner() {
        if (sessionStore.isPosMode() && sessionStore.getPosId() != null && !sessionStore.getPosId().isEmpty()) {
            ScanOptions options = new ScanOptions();
            options.setCaptureActivity(PortraitCaptureActivity.class);
            options.setPrompt("\ud83d\udcf7 Enfoca el c\u00f3digo QR en la pantalla del cliente\n(Mant\u00e9n presionado el bot\u00f3n para ingresar PIN manualmente)");
            options.setBeepEnabled(true);
            options.setOrientationLocked(true);
            // No barcode image is requested, only the decoded content.
            options.setBarcodeImageEnabled(false);
            ticketScanLauncher.launch(options);
            return;
        }
        Toast.makeText(this, "Para cobrar fichas autoservicio activa el Modo Tienda o selecciona tu tienda.", 1).show();
    }

    /**
     * Loads the router's active sessions. Without a stored router it shows a toast and switches to
     * the routers screen. Otherwise it shows a loading message, empties the list and starts
     * RouterQueryTask mode 1 with the stored credentials. The refresh button is rebound through
     * ClickBinder id 10 on every call.
     */
    public final void loadActiveSessions() {
        if (!sessionStore.hasRouterIp()) {
            Toast.makeText(this, "Conecta primero un router para ver sesiones activas.", 0).show();
            showScreen(ROUTERS_SCREEN);
            return;
        }
        TextView summaryText = sessionsSummaryText;
        if (summaryText != null) {
            summaryText.setText("Consultando sesiones activas de MikroTik...");
        }
        ViewGroup listLayout = sessionListLayout;
        if (listLayout != null) {
            // The old rows are removed before the query starts, so stale sessions do not stay
            // visible while it runs.
            listLayout.removeAllViews();
        }
        MaterialButton refreshButton = refreshSessionsButton;
        if (refreshButton != null) {
            ClickBinder.bind(this, 10, refreshButton);
        }
        String host = sessionStore.getRouterIp();
        String user = sessionStore.getRouterUser();
        String password = sessionStore.getRouterPass();
        int apiPort = sessionStore.getRouterApiPort();
        int httpPort = sessionStore.getRouterHttpPort();
        new Thread(new RouterQueryTask(this, host, user, password, apiPort, httpPort, 1)).start();
    }

    /**
     * Prepares the cash report for the current mode. Store mode titles it with the store name and
     * today's date, hides the branch summary and runs MainTask mode 0. Owner mode shows the
     * network-wide titles, reveals the branch summary and runs MainTask mode 1. Either task runs
     * on a new thread.
     */
    public final void loadCashReport() {
        Thread thread;
        if (sessionStore.isPosMode()) {
            TextView title = cashReportTitle;
            if (title != null) {
                title.setText("\ud83d\udcb0 Corte de Caja: " + sessionStore.getStoreName());
            }
            TextView subtitle = cashReportSubtitle;
            if (subtitle != null) {
                subtitle.setText("Turno del cajero \u00b7 "
                        + new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()));
            }
            View summary = branchSummaryLayout;
            if (summary != null) {
                // Visibility 8 is View.GONE and 0 is View.VISIBLE. Only the owner report shows the
                // branch summary.
                summary.setVisibility(8);
            }
            thread = new Thread(new MainTask(this, 0));
        } else {
            TextView title = cashReportTitle;
            if (title != null) {
                title.setText("\ud83d\udc51 Contabilidad General de la Red");
            }
            TextView subtitle = cashReportSubtitle;
            if (subtitle != null) {
                subtitle.setText("Consolidado de todas las sucursales y puntos de venta");
            }
            View summary = branchSummaryLayout;
            if (summary != null) {
                summary.setVisibility(0);
            }
            thread = new Thread(new MainTask(this, 1));
        }
        thread.start();
    }

    /**
     * Same pattern as loadActiveSessions, but for vouchers. It redirects to the routers screen
     * without a router, and otherwise clears voucherListLayout and starts RouterQueryTask mode 0.
     */
    public final void loadVouchers() {
        if (!sessionStore.hasRouterIp()) {
            Toast.makeText(this, "Conecta primero un router para consultar fichas creadas.", 0).show();
            showScreen(ROUTERS_SCREEN);
            return;
        }
        TextView summaryText = voucherCountSummary;
        if (summaryText != null) {
            summaryText.setText("Consultando fichas en MikroTik...");
        }
        ViewGroup listLayout = voucherListLayout;
        if (listLayout != null) {
            listLayout.removeAllViews();
        }
        String host = sessionStore.getRouterIp();
        String user = sessionStore.getRouterUser();
        String password = sessionStore.getRouterPass();
        int apiPort = sessionStore.getRouterApiPort();
        int httpPort = sessionStore.getRouterHttpPort();
        new Thread(new RouterQueryTask(this, host, user, password, apiPort, httpPort, 0)).start();
    }

    /**
     * Rebuilds the editable plan list from the store. Each plan gets an inflated row with its
     * name, price, subtitle, an edit button (VoucherPlanClickListener mode 0) and a delete button
     * (SalesActionListener mode 1, given the whole list). An empty store list leaves the layout
     * empty. The three footer buttons are rebound through ClickBinder ids 11, 12 and 13 on every
     * call.
     */
    public final void renderPlanCards() {
        ViewGroup listLayout = planListLayout;
        if (listLayout == null) {
            return;
        }
        listLayout.removeAllViews();
        ArrayList plans = sessionStore.getVoucherPlans();
        for (VoucherPlan plan : (ArrayList<VoucherPlan>) plans) {
            // Each row is inflated against the list so it gets proper layout params, but
            // attachToRoot is false, so addView at the end attaches it.
            View row = LayoutInflater.from(this).inflate(2131427403, planListLayout, false);
            TextView nameText = row.findViewById(2131231632);
            TextView priceText = row.findViewById(2131231633);
            TextView subtitleText = row.findViewById(2131231634);
            MaterialButton editButton = row.findViewById(2131230880);
            MaterialButton deleteButton = row.findViewById(2131230869);
            nameText.setText(plan.name);
            // The stored price text is concatenated as is, so a price of "15.00" shows as "$15.00
            // MXN".
            priceText.setText("$" + plan.price + " MXN");
            subtitleText.setText(plan.getDisplaySubtitle());
            editButton.setOnClickListener(new VoucherPlanClickListener(this, plan, 0));
            // The delete listener gets the list the rows were built from together with the plan.
            deleteButton.setOnClickListener(new SalesActionListener(this, plans, plan, 1));
            planListLayout.addView(row);
        }
        MaterialButton syncButton = planSyncButton;
        if (syncButton != null) {
            ClickBinder.bind(this, 11, syncButton);
        }
        MaterialButton defaultsButton = planDefaultsButton;
        if (defaultsButton != null) {
            ClickBinder.bind(this, 12, defaultsButton);
        }
        MaterialButton addButton = addPlanButton;
        if (addButton != null) {
            ClickBinder.bind(this, 13, addButton);
        }
    }

    /**
     * Lists paired Bluetooth devices as printer candidates. It stops at once when a permission is
     * still missing, because checkBluetoothPermissions has just requested it;
     * onRequestPermissionsResult re-renders once all are granted while this screen is showing. The
     * selected printer's MAC and name come from the store. The matching row shows a disabled
     * connected button, and every other row gets ClickHandler mode 0 with its own LabeledValue.
     */
    public final void renderPrinterList() {
        if (!checkBluetoothPermissions()) {
            return;
        }
        if (printerStatusText != null && printerListLayout != null) {
            String printerMac = sessionStore.getPrinterMac();
            // The printer name is read straight from its preferences key, with a placeholder when
            // unset.
            String printerName = ((SharedPreferences) sessionStore.prefs).getString("selected_printer_name",
                    "Ninguna impresora");
            if (printerMac != null && !printerMac.isEmpty()) {
                printerStatusText.setText("Impresora activa: " + printerName + " (" + printerMac + ")");
            } else {
                printerStatusText.setText("No hay impresora seleccionada. Elige una de la lista:");
            }
            UUID sppUuid = ThermalPrinter.SPP_UUID;
            ArrayList printers = new ArrayList<>();
            // A missing or disabled adapter, a null bonded set, or any exception leaves the list
            // empty, so the pairing hint is shown instead of rows.
            try {
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultAdapter != null && defaultAdapter.isEnabled()) {
                    Set<BluetoothDevice> bondedDevices = defaultAdapter.getBondedDevices();
                    if (bondedDevices != null) {
                        for (BluetoothDevice device : bondedDevices) {
                            String name = device.getName();
                            String address = device.getAddress();
                            LabeledValue printer = new LabeledValue();
                            // Devices that report no name get a fixed label so their row still has
                            // text.
                            if (name == null) {
                                name = "Impresora Desconocida";
                            }
                            printer.label = name;
                            printer.detail = address;
                            printers.add(printer);
                        }
                    }
                }
            } catch (Exception e) {}
            // The layout is cleared only after the scan has finished, so the list is replaced in
            // one pass.
            printerListLayout.removeAllViews();
            if (printers.isEmpty()) {
                TextView emptyText = new TextView(this);
                emptyText.setText("No se encontraron impresoras Bluetooth emparejadas.\n\nEmpareja tu mini impresora t\u00e9rmica en Ajustes > Bluetooth de tu tel\u00e9fono y regresa aqu\u00ed.");
                emptyText.setTextColor(-11378575);
                emptyText.setPadding(0, 20, 0, 20);
                printerListLayout.addView(emptyText);
            } else {
                for (LabeledValue printer : (ArrayList<LabeledValue>) printers) {
                    View row = LayoutInflater.from(this).inflate(2131427405, printerListLayout, false);
                    TextView nameText = row.findViewById(2131231673);
                    TextView addressText = row.findViewById(2131231672);
                    Button connectButton = row.findViewById(2131230865);
                    nameText.setText(printer.label);
                    String address = printer.detail;
                    addressText.setText(address);
                    // equalsIgnoreCase returns false for a null printerMac, so with no printer
                    // selected every row stays connectable.
                    if (address.equalsIgnoreCase(printerMac)) {
                        connectButton.setText("\u2713 Conectada");
                        connectButton.setEnabled(false);
                    } else {
                        // Each connectable row carries its own LabeledValue, which tells the click
                        // handler which device was chosen.
                        connectButton.setOnClickListener(new ClickHandler(this, 0, printer));
                    }
                    printerListLayout.addView(row);
                }
            }
            MaterialButton scanButton = printerScanButton;
            if (scanButton != null) {
                ClickBinder.bind(this, 1, scanButton);
            }
        }
    }

    /**
     * Collects PDFs from three places in order: public Downloads, the app's external Downloads
     * folder, then the external cache. Files are keyed by name, so a name found earlier wins over
     * later duplicates. Each directory scan swallows its own exception, so one unreadable folder
     * does not hide the others. The merged files are sorted with FileComparator mode 1 and shown
     * as cards with open (PdfActionListener mode 0) and share (mode 1) buttons.
     */
    public final void renderPdfList() {
        ViewGroup listLayout = pdfListLayout;
        if (listLayout == null) {
            return;
        }
        listLayout.removeAllViews();
        LinkedHashMap filesByName = new LinkedHashMap<>();
        try {
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (downloadsDir != null && downloadsDir.exists()) {
                // Each of the three scans passes its own PdfFileFilter mode.
                File[] files = downloadsDir.listFiles(new PdfFileFilter(0));
                if (files != null) {
                    for (File file : files) {
                        filesByName.put(file.getName(), file);
                    }
                }
            }
        } catch (Exception e) {}
        try {
            File externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (externalFilesDir != null && externalFilesDir.exists()) {
                File[] files = externalFilesDir.listFiles(new PdfFileFilter(1));
                if (files != null) {
                    for (File file : files) {
                        // A name already taken by an earlier directory keeps the earlier file.
                        if (!filesByName.containsKey(file.getName())) {
                            filesByName.put(file.getName(), file);
                        }
                    }
                }
            }
        } catch (Exception e) {}
        try {
            File externalCacheDir = getExternalCacheDir();
            if (externalCacheDir != null && externalCacheDir.exists()) {
                File[] files = externalCacheDir.listFiles(new PdfFileFilter(2));
                if (files != null) {
                    for (File file : files) {
                        if (!filesByName.containsKey(file.getName())) {
                            filesByName.put(file.getName(), file);
                        }
                    }
                }
            }
        } catch (Exception e) {}
        // When no directory yields a file, a hint is shown and no cards are built.
        if (filesByName.isEmpty()) {
            TextView emptyText = new TextView(this);
            emptyText.setText("A\u00fan no tienes hojas PDF generadas. Al generar tu primer lote aparecer\u00e1 aqu\u00ed autom\u00e1ticamente.");
            emptyText.setTextColor(-10193781);
            emptyText.setTextSize(12.0F);
            emptyText.setPadding(8, 12, 8, 12);
            pdfListLayout.addView(emptyText);
            return;
        }
        // The LinkedHashMap preserves discovery order, but the sort that follows decides the order
        // on screen.
        ArrayList files = new ArrayList<>(filesByName.values());
        files.sort(new FileComparator(1));
        DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        for (File file : (ArrayList<File>) files) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(1);
            card.setBackgroundResource(2131165309);
            card.setPadding(24, 20, 24, 20);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
            cardParams.bottomMargin = 16;
            card.setLayoutParams(cardParams);
            TextView nameText = new TextView(this);
            nameText.setText("\ud83d\udcc4 " + file.getName());
            nameText.setTextColor(-15788246);
            nameText.setTextSize(13.0F);
            nameText.setTypeface(null, 1);
            card.addView(nameText);
            // Integer division rounds the size down: 1500 bytes shows as 1 KB, and anything under
            // 1024 bytes shows as 0 KB.
            long sizeKb = file.length() / 1024L;
            String modified = format.format(new Date(file.lastModified()));
            TextView detailText = new TextView(this);
            detailText.setText("Generado: " + modified + " \u2022 " + sizeKb + " KB");
            detailText.setTextColor(-10193781);
            detailText.setTextSize(11.0F);
            detailText.setPadding(0, 4, 0, 10);
            card.addView(detailText);
            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(0);
            MaterialButton openButton = new MaterialButton(this, null);
            openButton.setText("\ud83d\udc41\ufe0f Abrir / Imprimir");
            openButton.setTextSize(11.0F);
            openButton.setTypeface(null, 1);
            openButton.setTextColor(-1);
            openButton.setBackgroundTintList(ColorStateList.valueOf(-14395451));
            // Corner radius and button height are dp values multiplied by display density. At
            // density 2.0, the 8 dp radius becomes 16 px and the 38 dp height becomes 76 px.
            openButton.setCornerRadius((int) (getResources().getDisplayMetrics().density * 8.0F));
            // Width 0 with weights 1.2 and 1.0 splits the remaining row width about 55 to 45
            // percent between the open and share buttons.
            LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(0,
                    (int) (getResources().getDisplayMetrics().density * 38.0F), 1.2F);
            openParams.rightMargin = 8;
            openButton.setLayoutParams(openParams);
            openButton.setOnClickListener(new PdfActionListener(this, file, 0));
            actions.addView(openButton);
            // Passing the outlined-button style attribute as the default style gives this button a
            // border instead of a fill.
            MaterialButton shareButton = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
            shareButton.setText("\ud83d\udce4 WhatsApp");
            shareButton.setTextSize(11.0F);
            shareButton.setTypeface(null, 1);
            shareButton.setTextColor(-15309516);
            shareButton.setStrokeColor(ColorStateList.valueOf(-15309516));
            shareButton.setStrokeWidth(1);
            shareButton.setCornerRadius((int) (getResources().getDisplayMetrics().density * 8.0F));
            shareButton.setLayoutParams(new LinearLayout.LayoutParams(0,
                    (int) (getResources().getDisplayMetrics().density * 38.0F), 1.0F));
            shareButton.setOnClickListener(new PdfActionListener(this, file, 1));
            actions.addView(shareButton);
            card.addView(actions);
            pdfListLayout.addView(card);
        }
    }

    /**
     * Rebuilds the saved-router list from the store, or shows a hint when it is empty. The row
     * whose host matches the stored IP, ignoring case, gets a connected label and
     * MainShortcutClickListener mode 0. Every other row connects through RouterClickListener mode
     * 0. Each row also wires tap (RouterClickListener mode 1), long press (RouterLongClickListener
     * mode 0) and delete (SalesActionListener mode 0, given the row view).
     */
    public final void renderSavedRouters() {
        ViewGroup listLayout = savedRoutersLayout;
        if (listLayout == null) {
            return;
        }
        listLayout.removeAllViews();
        ArrayList routers = sessionStore.loadRouters();
        if (routers.isEmpty()) {
            TextView emptyText = new TextView(this);
            emptyText.setText("No hay routers guardados todav\u00eda.\nAl conectarte a cualquier MikroTik se guardar\u00e1 aqu\u00ed autom\u00e1ticamente para acceso r\u00e1pido con 1 toque.");
            emptyText.setTextColor(-11378575);
            emptyText.setPadding(0, 20, 0, 20);
            savedRoutersLayout.addView(emptyText);
            return;
        }
        for (SavedRouter router : (ArrayList<SavedRouter>) routers) {
            View row = LayoutInflater.from(this).inflate(2131427406, savedRoutersLayout, false);
            TextView nameText = row.findViewById(2131231679);
            TextView detailText = row.findViewById(2131231678);
            Button connectButton = row.findViewById(2131230979);
            View deleteButton = row.findViewById(2131230868);
            nameText.setText(router.name);
            // The detail line is host, a dot, the username, then the model in brackets when it is
            // non-empty. model must be non-null because isEmpty is called on it.
            detailText.setText(new StringBuilder().append(router.host).append(" \u00b7 ").append(router.username)
                    .append(router.model.isEmpty() ? "" : " (" + router.model + ")")
                    .toString());
            View.OnClickListener listener;
            // Only a stored router whose host equals the active IP, ignoring case, counts as
            // connected.
            if (sessionStore.hasRouterIp() && router.host.equalsIgnoreCase(sessionStore.getRouterIp())) {
                connectButton.setText("\u2713 Conectado");
                // Both branches leave the button enabled; the connected row simply routes to a
                // different action.
                connectButton.setEnabled(true);
                listener = new MainShortcutClickListener(this, 0);
            } else {
                connectButton.setText("Conectar");
                connectButton.setEnabled(true);
                listener = new RouterClickListener(this, router, 0);
            }
            connectButton.setOnClickListener(listener);
            row.setOnClickListener(new RouterClickListener(this, router, 1));
            row.setOnLongClickListener(new RouterLongClickListener(this, router, 0));
            // The delete listener also receives the row view, along with the router.
            deleteButton.setOnClickListener(new SalesActionListener(this, router, row, 0));
            savedRoutersLayout.addView(row);
        }
    }

    /**
     * Reconfigures the screen for the current mode. Store mode relabels the account texts, hides
     * the owner-only drawer entries, the owner panel and the bottom bar, and fills the cashier
     * panel. It then switches to the cashier screen, arms the idle timer, shows the PIN pad and
     * returns before the subscription step. Owner mode reverses those visibilities, cancels the
     * idle timer and fills either guest or signed-in account text. It ends by passing cached
     * subscription values from preferences to updateSubscriptionUi.
     */
    public final void applyModeUi() {
        if (sessionStore.isPosMode()) {
            welcomeText.setText("\ud83c\udfea " + sessionStore.getStoreName());
            avatarInitialsText.setText("POS");
            TextView subtitleText = accountSubtitleText;
            StringBuilder builder = new StringBuilder("Modo Cajero: ").append(sessionStore.getStoreName()).append(" (");
            // Business mode is compared ignoring case, and any value other than prepaid is
            // labelled as consignment.
            boolean prepaid = "prepaid".equalsIgnoreCase(sessionStore.getBusinessMode());
            String consignmentLabel = "Consignaci\u00f3n";
            subtitleText.setText(builder.append(prepaid ? "Prepago" : "Consignaci\u00f3n").append(")").toString());
            TextView storeLabel = drawerStoreLabel;
            if (storeLabel != null) {
                storeLabel.setText("\ud83d\udc51 Salir de Tienda");
            }
            TextView accountText = drawerAccountText;
            if (accountText != null) {
                accountText.setText("Modo Cajero: " + sessionStore.getStoreName());
            }
            TextView logout = logoutText;
            if (logout != null) {
                logout.setText("Salir de Modo Tienda");
            }
            View guestCard = guestModeCard;
            if (guestCard != null) {
                guestCard.setVisibility(8);
            }
            TextView logoutButton = accountLogoutButton;
            if (logoutButton != null) {
                logoutButton.setText("Salir de Modo Tienda");
            }
            View plansItem = navPlansView;
            if (plansItem != null) {
                plansItem.setVisibility(8);
            }
            View sessionsItem = navSessionsView;
            if (sessionsItem != null) {
                sessionsItem.setVisibility(8);
            }
            View reportsItem = navReportsView;
            if (reportsItem != null) {
                reportsItem.setVisibility(8);
            }
            View printersItem = navPrintersView;
            if (printersItem != null) {
                printersItem.setVisibility(8);
            }
            View posPanel = cashierPanel;
            if (posPanel != null) {
                posPanel.setVisibility(0);
                TextView storeText = cashierStoreText;
                if (storeText != null) {
                    storeText.setText("\ud83c\udfea " + sessionStore.getStoreName());
                }
                TextView terminalText = cashierTerminalText;
                if (terminalText != null) {
                    terminalText.setText("Terminal de Cobro R\u00e1pido \u00b7 "
                            .concat("prepaid".equalsIgnoreCase(sessionStore.getBusinessMode()) ? "Prepago"
                                    : consignmentLabel));
                }
                TextView nameText = cashierNameText;
                if (nameText != null) {
                    nameText.setTextColor(-15788246);
                    cashierNameText.setText("\ud83d\udc64 Cajero: " + sessionStore.getCashierName() + " \u270f\ufe0f");
                    // Tapping the cashier name opens the rename flow through
                    // MainShortcutClickListener mode 20.
                    cashierNameText.setOnClickListener(new MainShortcutClickListener(this, 20));
                }
                MaterialButton menuButtonRef = cashierMenuButton;
                if (menuButtonRef != null) {
                    ClickBinder.bind(this, 21, menuButtonRef);
                }
            }
            View mainPanel = ownerPanel;
            if (mainPanel != null) {
                mainPanel.setVisibility(8);
            }
            // The bottom bar is looked up by id on each call instead of being kept in a field, and
            // a null result is skipped.
            View bottomNavigation = findViewById(2131230817);
            if (bottomNavigation != null) {
                bottomNavigation.setVisibility(8);
            }
            // Order matters: the cashier screen is shown and the idle timer armed before the
            // full-screen PIN pad covers them.
            showScreen(CASHIER_SCREEN);
            scheduleIdleLock();
            showPosPinPad();
            return;
        }
        View posPanel = cashierPanel;
        if (posPanel != null) {
            posPanel.setVisibility(8);
        }
        View mainPanel = ownerPanel;
        if (mainPanel != null) {
            mainPanel.setVisibility(0);
        }
        View bottomNavigation = findViewById(2131230817);
        if (bottomNavigation != null) {
            bottomNavigation.setVisibility(0);
        }
        TextView storeLabel = drawerStoreLabel;
        if (storeLabel != null) {
            storeLabel.setText("\ud83c\udfea Tiendas y Cajeros (POS)");
        }
        View plansItem = navPlansView;
        if (plansItem != null) {
            plansItem.setVisibility(0);
        }
        View sessionsItem = navSessionsView;
        if (sessionsItem != null) {
            sessionsItem.setVisibility(0);
        }
        View reportsItem = navReportsView;
        if (reportsItem != null) {
            reportsItem.setVisibility(0);
        }
        View printersItem = navPrintersView;
        if (printersItem != null) {
            printersItem.setVisibility(0);
        }
        // Owner mode has no idle lock, so any timer left over from store mode is cancelled here.
        mainHandler.removeCallbacks(refreshTask);
        if (sessionStore.needsLogin()) {
            welcomeText.setText("Bienvenido, Invitado");
            avatarInitialsText.setText("IN");
            accountSubtitleText.setText("Modo Invitado (Sin cuenta vinculada)");
            TextView accountText = drawerAccountText;
            if (accountText != null) {
                accountText.setText("Modo Invitado");
            }
            TextView logout = logoutText;
            if (logout != null) {
                logout.setText("Salir del Modo Invitado");
            }
            View guestCard = guestModeCard;
            if (guestCard != null) {
                guestCard.setVisibility(0);
            }
            TextView logoutButton = accountLogoutButton;
            if (logoutButton != null) {
                logoutButton.setText("Salir del Modo Invitado");
            }
        } else {
            String userName = sessionStore.getUserName();
            welcomeText.setText("Bienvenido, ".concat(userName));
            // Initials are the first letters of the first two whitespace-separated words,
            // upper-cased. "alpha beta gamma" gives "AB", and a single word gives one letter. A
            // blank name splits into one empty part, which leaves the fallback "AT".
            String[] nameParts = userName.trim().split("\\s+");
            StringBuilder initials = new StringBuilder();
            if (nameParts.length > 0 && !nameParts[0].isEmpty()) {
                initials.append(Character.toUpperCase(nameParts[0].charAt(0)));
            }
            if (nameParts.length > 1 && !nameParts[1].isEmpty()) {
                initials.append(Character.toUpperCase(nameParts[1].charAt(0)));
            }
            String initialsText = initials.length() > 0 ? initials.toString() : "AT";
            avatarInitialsText.setText(initialsText);
            accountSubtitleText.setText(sessionStore.getUserEmail());
            TextView accountText = drawerAccountText;
            if (accountText != null) {
                accountText.setText(sessionStore.getUserEmail());
            }
            TextView logout = logoutText;
            if (logout != null) {
                logout.setText("Cerrar Sesi\u00f3n");
            }
            View guestCard = guestModeCard;
            if (guestCard != null) {
                guestCard.setVisibility(8);
            }
            TextView logoutButton = accountLogoutButton;
            if (logoutButton != null) {
                logoutButton.setText("Cerrar Sesi\u00f3n");
            }
            // Only signed-in owners start MainTask mode 4; guests skip it.
            new Thread(new MainTask(this, 4)).start();
        }
        // Cached subscription values, with defaults for a fresh install: trialing, starter plan, 1
        // of 1 routers, 400 vouchers and 14 trial days. The active flag is derived from the same
        // status key.
        updateSubscriptionUi(((SharedPreferences) sessionStore.prefs).getString("sub_status", "trialing"),
                ((SharedPreferences) sessionStore.prefs).getString("sub_plan", "starter"),
                ((SharedPreferences) sessionStore.prefs).getString("sub_tier_name", null),
                ((SharedPreferences) sessionStore.prefs).getInt("sub_router_count", 0),
                ((SharedPreferences) sessionStore.prefs).getInt("sub_max_routers", 1),
                ((SharedPreferences) sessionStore.prefs).getInt("sub_current_vouchers", 0),
                ((SharedPreferences) sessionStore.prefs).getInt("sub_max_vouchers", 400),
                ((SharedPreferences) sessionStore.prefs).getInt("sub_trial_days", 14),
                "active".equalsIgnoreCase(((SharedPreferences) sessionStore.prefs).getString("sub_status", "trialing")),
                ((SharedPreferences) sessionStore.prefs).getBoolean("is_warning_2days", false),
                ((SharedPreferences) sessionStore.prefs).getBoolean("is_expired", false));
    }

    /**
     * Opens the portal template designer. If the activity cannot be started, the exception message
     * is shown in a short toast instead of crashing.
     */
    public final void openPortalDesigner() {
        try {
            startActivity(new Intent(this, PortalTemplateActivity.class));
        } catch (Exception e) {
            Toast.makeText(this, "Error al abrir dise\u00f1ador de plantillas: " + e.getMessage(), 0).show();
        }
    }

    /**
     * Posts the confirmation dialog for unlinking a router from the cloud and cleaning it. The
     * name shown falls back to the host when routerName is null or blank. The cloud id falls back
     * to the host when the hardware id is null, blank or "UNKNOWN" in any letter case. Confirming
     * runs a RouterProvisionRunnable built with the cloud id, credentials, ports and display name;
     * cancelling passes null, so nothing runs.
     */
    public final void confirmRouterUnlink(int apiPort, int httpPort, String host, String user, String password,
            String hardwareId, String routerName) {
        String cloudId = hardwareId;
        String displayName;
        if (routerName != null && !routerName.trim().isEmpty()) {
            displayName = routerName;
        } else {
            displayName = host;
        }
        if (hardwareId == null || hardwareId.trim().isEmpty() || "UNKNOWN".equalsIgnoreCase(hardwareId)) {
            cloudId = host;
        }
        String dialogMsg = "Esta acci\u00f3n desvincular\u00e1 por completo el router '" + displayName
                + "' de DorbeVo:\n\n1. Se liberar\u00e1 el hardware en la nube DorbeVo (" + cloudId
                + ") para que pueda registrarse en cualquier cuenta o plan.\n2. Se limpiar\u00e1n autom\u00e1ticamente del MikroTik las interfaces WireGuard, reglas de firewall, rutas y usuarios de DorbeVo.\n\n\u00bfDeseas proceder con la desvinculaci\u00f3n?";
        DialogHelper.postDialog(
                this,
                new RouterProvisionRunnable(this, cloudId, host, user, password, apiPort, httpPort, displayName),
                null,
                "\ud83d\uddd1\ufe0f",
                "Desvincular Router",
                "GESTI\u00d3N DE HARDWARE",
                dialogMsg,
                "\ud83d\uddd1\ufe0f Desvincular",
                "Cancelar"
        );
    }

    /**
     * Redraws the voucher list from allVouchers, using the status filter and a case-insensitive
     * search over name, profile and comment. A voucher counts as unused when its uptime is null,
     * empty or "0s". AVAILABLE keeps unused vouchers that are neither online nor disabled, ONLINE
     * keeps online ones, and USED keeps vouchers with uptime or disabled ones. Any other filter
     * keeps all of them. Each match gets a status, a colour, a details line, and print, disable
     * and delete actions (VoucherActionClickListener modes 0, 1 and 2).
     */
    public final void filterVouchers(String query) {
        ViewGroup listLayout = voucherListLayout;
        if (listLayout == null) {
            return;
        }
        listLayout.removeAllViews();
        String needle;
        if (query != null) {
            // The search text is trimmed and lower-cased once, and each field is lower-cased when
            // compared, so "ABC" typed matches "abc" stored.
            needle = query.trim().toLowerCase();
        } else {
            needle = "";
        }
        ArrayList matches = new ArrayList<>();
        ArrayList vouchers = allVouchers;
        for (RouterConfig user : (ArrayList<RouterConfig>) vouchers) {
            if ("AVAILABLE".equals(voucherFilter)) {
                if (user.online || user.disabled) {
                    continue;
                }
                String uptime = user.uptime;
                if (uptime != null && !uptime.isEmpty() && !user.uptime.equals("0s")) {
                    continue;
                }
            } else if ("ONLINE".equals(voucherFilter)) {
                if (!user.online) {
                    continue;
                }
            } else if ("USED".equals(voucherFilter)) {
                String uptime = user.uptime;
                if ((uptime == null || uptime.isEmpty() || user.uptime.equals("0s")) && !user.disabled) {
                    continue;
                }
            }
            if (!needle.isEmpty()) {
                String name = user.name;
                if (name == null || !name.toLowerCase().contains(needle)) {
                    String profile = user.profile;
                    if (profile == null || !profile.toLowerCase().contains(needle)) {
                        String comment = user.comment;
                        if (comment == null || !comment.toLowerCase().contains(needle)) {
                            continue;
                        }
                    }
                }
            }
            matches.add(user);
        }
        if (voucherCountSummary != null) {
            TextView summaryText;
            StringBuilder builder;
            String suffix;
            // With no search text, the summary counts every voucher and ignores the status filter.
            // With text, it reports matches out of the total, such as "3 coincidencia(s) de 40
            // fichas".
            if (needle.isEmpty()) {
                summaryText = voucherCountSummary;
                builder = new StringBuilder();
                builder.append(vouchers.size());
                suffix = " fichas registradas en MikroTik";
            } else {
                summaryText = voucherCountSummary;
                builder = new StringBuilder();
                builder.append(matches.size());
                builder.append(" coincidencia(s) de ");
                builder.append(vouchers.size());
                suffix = " fichas";
            }
            summaryText.setText(builder.append(suffix).toString());
        }
        if (matches.isEmpty()) {
            TextView emptyText = new TextView(this);
            // The empty-state message distinguishes a router with no vouchers at all from a filter
            // or search that matched nothing.
            emptyText.setText(vouchers.isEmpty() ? "No hay fichas registradas en /ip/hotspot/user en este router."
                    : "No se encontraron fichas con el criterio \"" + needle + "\".");
            emptyText.setTextColor(-11378575);
            emptyText.setPadding(0, 20, 0, 20);
            voucherListLayout.addView(emptyText);
            return;
        }
        for (RouterConfig user : (ArrayList<RouterConfig>) matches) {
            View row = LayoutInflater.from(this).inflate(2131427401, voucherListLayout, false);
            TextView pinText = row.findViewById(2131231701);
            TextView profileText = row.findViewById(2131231702);
            TextView statusText = row.findViewById(2131231705);
            TextView detailText = row.findViewById(2131231699);
            View printButton = row.findViewById(2131230964);
            View disableButton = row.findViewById(2131230940);
            View deleteButton = row.findViewById(2131230870);
            pinText.setText("PIN: " + user.name);
            // profile and limitUptime are read without null checks in this loop, so every
            // RouterConfig that reaches here needs them non-null, even though the search above
            // tolerates a null profile.
            profileText.setText(user.profile.isEmpty() ? "default" : user.profile);
            String status;
            // Status is checked in the order disabled, online, then uptime, so an online voucher
            // reads as connected even when it has uptime.
            if (user.disabled) {
                status = "Desactivada";
            } else if (user.online) {
                status = "Conectada ahora";
            } else {
                String uptime = user.uptime;
                status = uptime != null && !uptime.isEmpty() && !user.uptime.equals("0s")
                        ? "En uso (" + user.uptime + ")"
                        : "Disponible";
            }
            statusText.setText(status);
            // Online and unused vouchers share one colour, while disabled and in-use vouchers each
            // get their own.
            if (!user.online) {
                int statusColor;
                if (user.disabled) {
                    statusColor = -2349530;
                    statusText.setTextColor(statusColor);
                } else {
                    String uptime = user.uptime;
                    if (uptime == null || uptime.isEmpty() || user.uptime.equals("0s")) {
                        statusText.setTextColor(-15309516);
                    } else {
                        statusColor = -14326805;
                        statusText.setTextColor(statusColor);
                    }
                }
            } else {
                statusText.setTextColor(-15309516);
            }
            StringBuilder details = new StringBuilder();
            if (!user.limitUptime.isEmpty()) {
                details.append("\u23f1\ufe0f L\u00edmite: ");
                details.append(user.limitUptime);
                details.append(" \u00b7 ");
            }
            details.append("Uptime: ");
            String uptime = user.uptime;
            // A null uptime prints as "0s", the same value the filters above treat as unused.
            if (uptime == null) {
                uptime = "0s";
            }
            details.append(uptime);
            details.append(" \u00b7 Tr\u00e1fico: ");
            // Traffic is bytes in plus bytes out, shown in binary units with the device locale's
            // decimal separator. 900 gives "900 B", 1536 gives "1.5 KB", 5,000,000 gives "4.8 MB",
            // and 2,147,483,648 gives "2.00 GB".
            long totalBytes = user.bytesIn + user.bytesOut;
            details.append(totalBytes < 1024L ? totalBytes + " B"
                    : totalBytes < 1048576L ? String.format(Locale.getDefault(), "%.1f KB", Double.valueOf(totalBytes / 1024.0))
                    : totalBytes < 1073741824L ? String.format(Locale.getDefault(), "%.1f MB", Double.valueOf(totalBytes / 1.048576E06))
                    : String.format(Locale.getDefault(), "%.2f GB", Double.valueOf(totalBytes / 1.073741824E09)));
            String comment = user.comment;
            // The comment goes last and is added only when it is non-empty.
            if (comment != null && !comment.isEmpty()) {
                details.append(" \u00b7 ");
                details.append(user.comment);
            }
            detailText.setText(details.toString());
            printButton.setOnClickListener(new VoucherActionClickListener(this, user, 0));
            disableButton.setOnClickListener(new VoucherActionClickListener(this, user, 1));
            deleteButton.setOnClickListener(new VoucherActionClickListener(this, user, 2));
            voucherListLayout.addView(row);
        }
    }

    /**
     * Rebuilds the two-column plan grid. It reloads voucherPlans from the store, seeds and saves
     * the default set when the store is empty, and resolves selectedPlan. It then lays out rows of
     * two cards, records each card in planCardViews by plan id, and finally applies the highlight.
     */
    public final void renderPlanGrid() {
        ViewGroup gridLayout = planGridLayout;
        if (gridLayout == null) {
            return;
        }
        gridLayout.removeAllViews();
        HashMap cardViews = planCardViews;
        cardViews.clear();
        // The assignment inside the condition reloads voucherPlans on every call. The defaults are
        // written back to the store, so later loads find them.
        if ((voucherPlans = sessionStore.getVoucherPlans()).isEmpty()) {
            ArrayList defaults = voucherPlans = RouterSessionStore.defaultVoucherPlans();
            sessionStore.saveVoucherPlans(defaults);
        }
        VoucherPlan current = selectedPlan;
        // Keep the current selection if it still exists, otherwise fall back to the first plan
        planFound: {
            planMissing: {
                if (current != null) {
                    ArrayList plans = voucherPlans;
                    String id = current.id;
                    if (id != null) {
                        Iterator iterator = plans.iterator();
                        do {
                            if (!iterator.hasNext()) {
                                break planMissing;
                            }
                        } while (!id.equals(((VoucherPlan) iterator.next()).id));
                        // The id was found, so the assignment below is skipped and the existing
                        // selectedPlan object is kept, not the freshly loaded plan with that id.
                        break planFound;
                    }
                }
            }
            // Reached when there is no selection, the selected id is null, or no loaded plan has
            // that id. It relies on voucherPlans being non-empty at this point.
            selectedPlan = (VoucherPlan) voucherPlans.get(0);
        }
        // Rows are 8 dp apart, and each card of a pair gets 4 dp on its inner side, which leaves
        // an 8 dp gap between the two cards.
        int rowSpacing = (int) (getResources().getDisplayMetrics().density * 8.0F);
        int halfGap = (int) (getResources().getDisplayMetrics().density * 4.0F);
        // The index steps by two, so five plans give the rows (0,1), (2,3) and (4). A lone last
        // card gets no margin and fills its row through its weight.
        for (int index = 0; index < voucherPlans.size(); index += 2) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(0);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            if (index > 0) {
                rowParams.topMargin = rowSpacing;
            }
            row.setLayoutParams(rowParams);
            VoucherPlan plan = (VoucherPlan) voucherPlans.get(index);
            int nextIndex = index + 1;
            // The first card of a row gets an end margin only when a second card follows it.
            View card = createPlanCard(plan, row, nextIndex < voucherPlans.size() ? halfGap : 0, 0);
            row.addView(card);
            cardViews.put(plan.id, card);
            if (nextIndex < voucherPlans.size()) {
                VoucherPlan nextPlan = (VoucherPlan) voucherPlans.get(nextIndex);
                View nextCard = createPlanCard(nextPlan, row, 0, halfGap);
                row.addView(nextCard);
                cardViews.put(nextPlan.id, nextCard);
            }
            planGridLayout.addView(row);
        }
        // The highlight runs after the map is filled, because it walks planCardViews.
        highlightSelectedPlan();
    }

    /**
     * In store mode only, restarts the 60-second (60000 ms) countdown for refreshTask. Removing
     * before posting keeps at most one copy pending, so each call pushes the deadline back.
     * onResume and every onUserInteraction call it, and onPause cancels it. It does nothing
     * outside store mode or before sessionStore exists.
     */
    public final void scheduleIdleLock() {
        RouterSessionStore store = sessionStore;
        if (store != null && store.isPosMode()) {
            Handler handler = mainHandler;
            MainTask task = refreshTask;
            handler.removeCallbacks(task);
            handler.postDelayed(task, 60000L);
        }
    }

    /**
     * Makes the sessions tab active by swapping the tint and text colours of the two tab buttons.
     * It hides the voucher search and filters, shows the session container and loads sessions.
     * showingVouchersTab is cleared first, so the tickets screen later reopens on this tab.
     */
    public final void selectSessionsTab() {
        showingVouchersTab = false;
        MaterialButton vouchersButton = vouchersTabButton;
        if (vouchersButton != null) {
            vouchersButton.setBackgroundTintList(ColorStateList.valueOf(-1906448));
            vouchersTabButton.setTextColor(-12102295);
        }
        MaterialButton sessionsButton = sessionsTabButton;
        if (sessionsButton != null) {
            sessionsButton.setBackgroundTintList(ColorStateList.valueOf(-14395451));
            sessionsTabButton.setTextColor(-1);
        }
        View searchLayout = searchInputLayout;
        if (searchLayout != null) {
            searchLayout.setVisibility(8);
        }
        View filters = voucherFiltersLayout;
        if (filters != null) {
            filters.setVisibility(8);
        }
        View sessions = sessionListContainer;
        if (sessions != null) {
            sessions.setVisibility(0);
        }
        loadActiveSessions();
    }

    /**
     * Mirror of selectSessionsTab for the vouchers tab. It sets showingVouchersTab, shows search
     * and filters, hides the session container and ends with loadVouchers.
     */
    public final void selectVouchersTab() {
        showingVouchersTab = true;
        MaterialButton vouchersButton = vouchersTabButton;
        if (vouchersButton != null) {
            vouchersButton.setBackgroundTintList(ColorStateList.valueOf(-14395451));
            vouchersTabButton.setTextColor(-1);
        }
        MaterialButton sessionsButton = sessionsTabButton;
        if (sessionsButton != null) {
            sessionsButton.setBackgroundTintList(ColorStateList.valueOf(-1906448));
            sessionsTabButton.setTextColor(-12102295);
        }
        View searchLayout = searchInputLayout;
        if (searchLayout != null) {
            searchLayout.setVisibility(0);
        }
        View filters = voucherFiltersLayout;
        if (filters != null) {
            filters.setVisibility(0);
        }
        View sessions = sessionListContainer;
        if (sessions != null) {
            sessions.setVisibility(8);
        }
        loadVouchers();
    }

    /**
     * Stores the filter, paints its button as active and the other three as inactive, then
     * reapplies the list with the current search text. The text is empty when the field or its
     * content is null. An unknown filter string leaves all four buttons inactive and shows every
     * voucher.
     */
    public final void setVoucherFilter(String filter) {
        voucherFilter = filter;
        MaterialButton allButton = filterAllButton;
        int activeColor = -14395451;
        int activeTextColor = -1;
        if (allButton != null) {
            allButton.setBackgroundTintList(ColorStateList.valueOf("ALL".equals(filter) ? -14395451 : -1));
            filterAllButton.setTextColor("ALL".equals(filter) ? -1 : -15788246);
        }
        MaterialButton availableButton = filterAvailableButton;
        if (availableButton != null) {
            availableButton.setBackgroundTintList(ColorStateList.valueOf("AVAILABLE".equals(filter) ? -14395451 : -1));
            filterAvailableButton.setTextColor("AVAILABLE".equals(filter) ? -1 : -15788246);
        }
        MaterialButton onlineButton = filterOnlineButton;
        if (onlineButton != null) {
            onlineButton.setBackgroundTintList(ColorStateList.valueOf("ONLINE".equals(filter) ? -14395451 : -1));
            filterOnlineButton.setTextColor("ONLINE".equals(filter) ? -1 : -15788246);
        }
        MaterialButton usedButton = filterUsedButton;
        if (usedButton != null) {
            usedButton.setBackgroundTintList(ColorStateList.valueOf(!"USED".equals(filter) ? -1 : activeColor));
            filterUsedButton.setTextColor(!"USED".equals(filter) ? -15788246 : activeTextColor);
        }
        TextInputEditText searchField = searchInput;
        filterVouchers(searchField != null && searchField.getText() != null ? searchInput.getText().toString() : "");
    }

    /**
     * Shows a full-screen connection-check dialog driven by one ConfirmDialogTask, which receives
     * the dialog's progress, step, result and close views. The task runs once before the dialog
     * appears and again through ClickHandler mode 1 on retry. The continue button gets
     * ClickHandler mode 2 with the dialog.
     */
    public final void showConnectionCheckDialog() {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        dialog.setContentView(2131427378);
        ImageButton closeButton = dialog.findViewById(2131230847);
        MaterialButton retryButton = dialog.findViewById(2131230867);
        MaterialButton continueButton = dialog.findViewById(2131230823);
        MaterialCardView resultCard = dialog.findViewById(2131231008);
        TextView resultTitle = dialog.findViewById(2131231680);
        TextView resultDetail = dialog.findViewById(2131231681);
        ProgressBar progressBar = dialog.findViewById(2131231391);
        TextView progressText = dialog.findViewById(2131231607);
        LinearLayout stepsLayout = dialog.findViewById(2131231272);
        // The close button uses DialogDismissListener mode 1.
        closeButton.setOnClickListener(new DialogDismissListener(dialog, 1));
        ConfirmDialogTask refreshStatus = new ConfirmDialogTask(this, progressBar, stepsLayout, progressText, dialog,
                resultCard, resultTitle, resultDetail, closeButton);
        retryButton.setOnClickListener(new ClickHandler(this, 1, refreshStatus));
        continueButton.setOnClickListener(new ClickHandler(this, 2, dialog));
        refreshStatus.run();
        dialog.show();
    }

    /**
     * Builds the custom-voucher form. Every view lookup is checked for null before wiring, so a
     * layout without a given control just loses that feature. State shared between listeners lives
     * in one-element arrays: customCode[0] chooses between a typed and a random code and starts
     * false, and quantity[0] starts at 1. The create button's FormActionListener reads those
     * arrays and all the inputs at click time and also receives the dialog.
     */
    public final void showCustomVoucherDialog() {
        View dialogView = LayoutInflater.from(this).inflate(2131427384, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        if (alertDialog.getWindow() != null) {
            // A transparent window background (colour 0) lets the inflated layout's own background
            // show at the dialog edges.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        ImageButton closeButton = dialogView.findViewById(2131230850);
        MaterialButton randomCodeButton = dialogView.findViewById(2131230929);
        MaterialButton customCodeButton = dialogView.findViewById(2131230928);
        TextView codeHintText = dialogView.findViewById(2131231655);
        EditText codeInput = dialogView.findViewById(2131231133);
        MaterialButton generateCodeButton = dialogView.findViewById(2131230889);
        EditText profileInput = dialogView.findViewById(2131231132);
        EditText commentInput = dialogView.findViewById(2131231138);
        MaterialButton timePresetButton1 = dialogView.findViewById(2131230876);
        MaterialButton timePresetButton2 = dialogView.findViewById(2131230878);
        MaterialButton timePresetButton3 = dialogView.findViewById(2131230877);
        MaterialButton timePresetButton4 = dialogView.findViewById(2131230879);
        EditText timeLimitInput = dialogView.findViewById(2131231131);
        MaterialButton ratePresetButton1 = dialogView.findViewById(2131230968);
        MaterialButton ratePresetButton2 = dialogView.findViewById(2131230969);
        MaterialButton ratePresetButton3 = dialogView.findViewById(2131230967);
        MaterialButton ratePresetButton4 = dialogView.findViewById(2131230970);
        EditText rateLimitInput = dialogView.findViewById(2131231139);
        MaterialButton decreaseButton = dialogView.findViewById(2131230965);
        MaterialButton increaseButton = dialogView.findViewById(2131230966);
        TextView quantityText = dialogView.findViewById(2131231599);
        TextView quantityDetailText = dialogView.findViewById(2131231600);
        RadioGroup typeGroup = dialogView.findViewById(2131231413);
        RadioButton firstTypeButton = dialogView.findViewById(2131231404);
        RadioButton secondTypeButton = dialogView.findViewById(2131231405);
        MaterialButton createButton = dialogView.findViewById(2131230977);
        if (closeButton != null) {
            closeButton.setOnClickListener(new DialogDismissListener2(alertDialog, 4));
        }
        // A one-element array is passed so the two toggle listeners, the text watcher, the
        // generator and the create listener all see the same flag. A plain boolean would be copied
        // into each of them.
        boolean[] customCode = {false};
        // StoreActionTask mode 1 holds the flag and the toggle's views, and one instance is shared
        // by both code-type buttons and the text watcher.
        StoreActionTask toggleState = new StoreActionTask(customCode, customCodeButton, randomCodeButton,
                codeInput, codeHintText, 1);
        if (randomCodeButton != null) {
            randomCodeButton.setOnClickListener(new CodeTypeToggleListener(customCode, codeInput, toggleState, 0));
        }
        if (customCodeButton != null) {
            customCodeButton.setOnClickListener(new CodeTypeToggleListener(customCode, codeInput, toggleState, 1));
        }
        if (codeInput != null) {
            codeInput.addTextChangedListener(new LetterInputWatcher(customCode, toggleState));
        }
        if (generateCodeButton != null && codeInput != null) {
            // ClickHandler mode 5 takes the flag array and the code field instead of the activity.
            generateCodeButton.setOnClickListener(new ClickHandler(customCode, 5, codeInput));
        }
        if (timePresetButton1 != null && timeLimitInput != null) {
            // Each preset listener writes a fixed value into the time or rate field, and the mode
            // number chooses the value. Swapping two numbers swaps what those buttons insert.
            timePresetButton1.setOnClickListener(new PresetClickListener(timeLimitInput, 3));
        }
        if (timePresetButton2 != null && timeLimitInput != null) {
            timePresetButton2.setOnClickListener(new PresetClickListener(timeLimitInput, 4));
        }
        if (timePresetButton3 != null && timeLimitInput != null) {
            timePresetButton3.setOnClickListener(new PresetClickListener(timeLimitInput, 5));
        }
        if (timePresetButton4 != null && timeLimitInput != null) {
            timePresetButton4.setOnClickListener(new PresetClickListener(timeLimitInput, 6));
        }
        if (ratePresetButton1 != null && rateLimitInput != null) {
            ratePresetButton1.setOnClickListener(new PresetClickListener(rateLimitInput, 7));
        }
        if (ratePresetButton2 != null && rateLimitInput != null) {
            ratePresetButton2.setOnClickListener(new PresetClickListener(rateLimitInput, 0));
        }
        if (ratePresetButton3 != null && rateLimitInput != null) {
            ratePresetButton3.setOnClickListener(new PresetClickListener(rateLimitInput, 1));
        }
        if (ratePresetButton4 != null && rateLimitInput != null) {
            ratePresetButton4.setOnClickListener(new PresetClickListener(rateLimitInput, 2));
        }
        // quantity starts at 1. The minus and plus listeners change quantity[0] and run
        // quantityUpdater (MultiTaskRunnable mode 10) to refresh the two count texts.
        int[] quantity = {1};
        MultiTaskRunnable quantityUpdater = new MultiTaskRunnable(quantityText, quantity,
                quantityDetailText, 10);
        if (decreaseButton != null) {
            decreaseButton.setOnClickListener(new StepperClickListener(quantity, quantityUpdater, 0));
        }
        if (increaseButton != null) {
            increaseButton.setOnClickListener(new StepperClickListener(quantity, quantityUpdater, 1));
        }
        if (createButton != null) {
            createButton.setOnClickListener(new FormActionListener(this, codeInput, commentInput, profileInput,
                    timeLimitInput, rateLimitInput, secondTypeButton, createButton, quantity, alertDialog));
        }
        alertDialog.show();
    }

    /**
     * Opens the log viewer unless the activity is finishing or destroyed. It copies every AppLog
     * entry as formatted text, counts errors and warnings, and renders through MultiTaskRunnable
     * mode 9 with a shared filter cell starting at 0. The three filter buttons use
     * SegmentSelectClickListener modes 0, 1 and 2 with that cell and renderer.
     */
    public final void showDiagnosticsLog() {
        if (!isFinishing() && !isDestroyed()) {
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(1);
            dialog.setContentView(2131427385);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                dialog.getWindow().setLayout(-1, -2);
            }
            TextView summaryText = dialog.findViewById(2131231602);
            TextView logText = dialog.findViewById(2131231601);
            View closeView = dialog.findViewById(2131230871);
            MaterialButton allButton = dialog.findViewById(2131230881);
            MaterialButton errorsButton = dialog.findViewById(2131230883);
            MaterialButton warningsButton = dialog.findViewById(2131230886);
            MaterialButton copyButton = dialog.findViewById(2131230872);
            MaterialButton exportButton = dialog.findViewById(2131230873);
            if (closeView != null) {
                closeView.setOnClickListener(new DialogDismissListener(dialog, 2));
            }
            ArrayList lines = new ArrayList<>();
            // When AppLog.instance is null, the viewer opens with no lines and a summary of zero
            // events.
            AppLog logger = AppLog.instance;
            if (logger != null) {
                // The copy is made while holding the entries list's lock, which gives a stable
                // snapshot. Entries logged after this point do not appear in the open dialog.
                synchronized ((LinkedList) logger.entries) {
                    Iterator iterator = ((LinkedList) AppLog.instance.entries).iterator();
                    while (iterator.hasNext()) {
                        lines.add(((LogEntry) iterator.next()).format());
                    }
                }
            }
            int errorCount = 0;
            int warningCount = 0;
            for (String line : (ArrayList<String>) lines) {
                // A line containing [ERROR] or [CRASH] counts only as an error. [WARN] is counted
                // only when neither of those is present, so a line carrying both kinds of tag adds
                // one error and no warning.
                if (!line.contains("[ERROR]") && !line.contains("[CRASH]")) {
                    if (line.contains("[WARN]")) {
                        warningCount++;
                    }
                    continue;
                }
                errorCount++;
            }
            if (summaryText != null) {
                // The summary reads, for example, "12 eventos (2 errores, 3 alertas)".
                summaryText.setText(lines.size() + " eventos (" + errorCount + " errores, " + warningCount + " alertas)");
            }
            int[] activeFilter = {0};
            MultiTaskRunnable logRenderer = new MultiTaskRunnable(lines, activeFilter, logText, 9);
            // The renderer runs once so the text is filled before the dialog appears.
            logRenderer.run();
            if (allButton != null) {
                allButton.setOnClickListener(new SegmentSelectClickListener(activeFilter, allButton, errorsButton,
                        warningsButton, logRenderer, 0));
            }
            if (errorsButton != null) {
                errorsButton.setOnClickListener(new SegmentSelectClickListener(activeFilter, allButton, errorsButton,
                        warningsButton, logRenderer, 1));
            }
            if (warningsButton != null) {
                warningsButton.setOnClickListener(new SegmentSelectClickListener(activeFilter, allButton, errorsButton,
                        warningsButton, logRenderer, 2));
            }
            if (copyButton != null) {
                // Copy goes through MenuClickListener mode 3. Export passes its own button to
                // ClickHandler mode 3.
                copyButton.setOnClickListener(new MenuClickListener(this, 3));
            }
            if (exportButton != null) {
                exportButton.setOnClickListener(new ClickHandler(this, 3, exportButton));
            }
            // show() can still throw if the window is gone, and that failure is logged instead of
            // crashing.
            try {
                dialog.show();
            } catch (Exception e) {
                AppLog.logException("MainActivity", "Error mostrando di\u00e1logo de diagn\u00f3stico: " + e.getMessage(), e);
            }
        }
    }

    /**
     * In store mode this menu is replaced by the admin-exit prompt. Otherwise, with a router
     * stored, it lists eight actions under a title with the router name, using a fixed fallback
     * when the name is blank. DialogClickHandler receives host, name and MAC and acts on the
     * tapped index, so the option order must match it. The last option reads as leaving the app
     * for guests and as signing out, with the email, when signed in.
     */
    public final void showRouterMenu() {
        if (sessionStore.isPosMode()) {
            requestExitCashier();
            return;
        }
        if (!sessionStore.hasRouterIp()) {
            Toast.makeText(this, "No hay ning\u00fan router conectado actualmente.", 0).show();
            return;
        }
        String name = sessionStore.getRouterName();
        String host = sessionStore.getRouterIp();
        if (name == null || name.trim().isEmpty()) {
            name = "MikroTik";
        }
        String mac = sessionStore.getRouterMac();
        CharSequence[] options = {"\ud83d\udcca Abrir Panel de Informaci\u00f3n y Fichas",
                "\ud83d\udcf4 Desconectar Router Activo (Mantener en Nube)", "\u270f\ufe0f Editar IP o Credenciales",
                "\u26a1 Inyectar / Actualizar WireGuard Cloud (1-clic)",
                "\ud83d\udee1\ufe0f Anti-Compartir / Anti-Tethering (TTL=1)",
                "\ud83d\uddd1\ufe0f Desvincular Router de AuraTicket (Liberar)",
                "\ud83d\udd27 Reparar / Reinstalar Script Hotspot",
                sessionStore.needsLogin() ? "\ud83d\udeaa Salir de la App"
                        : "\ud83d\udeaa Cerrar Sesi\u00f3n (" + sessionStore.getUserEmail() + ")"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Gesti\u00f3n de ".concat(name));
        builder.setItems(options, new DialogClickHandler(this, host, name, mac));
        builder.setNegativeButton("Cerrar", null);
        builder.show();
    }

    /**
     * Prompts for the cashier's name, prefilled with the current name and with the cursor placed
     * at the end. Side margins of 20 dp are applied through a FrameLayout wrapper. Save passes the
     * field to PosInputDialogListener mode 1, and Cancel only closes the dialog.
     */
    public final void showCashierNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("\ud83d\udc64 Nombre del Cajero o Turno");
        builder.setMessage("Ingresa el nombre o identificador del cajero en mostrador:");
        EditText nameInput = new EditText(this);
        nameInput.setText(sessionStore.getCashierName());
        nameInput.setSelection(nameInput.getText().length());
        nameInput.setTextColor(-15788246);
        ViewGroup container = new FrameLayout(this);
        int margin = (int) (getResources().getDisplayMetrics().density * 20.0F);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
        params.leftMargin = margin;
        params.rightMargin = margin;
        nameInput.setLayoutParams(params);
        container.addView(nameInput);
        builder.setView(container);
        builder.setPositiveButton("Guardar", new PosInputDialogListener(this, nameInput, 1));
        builder.setNegativeButton("Cancelar", null);
        builder.show();
    }

    /**
     * One form handles both creating a plan (plan null) and editing one. A new plan starts from
     * fixed sample values, while an edit copies the plan's fields and shows a word in place of any
     * empty limit. Every preset chip writes into its field through PresetTextClickListener with
     * its own mode number. PlanSaveListener receives the five fields, the isNew flag and the
     * original plan, which is null when new.
     */
    public final void showPlanFormDialog(VoucherPlan plan) {
        View formView = LayoutInflater.from(this).inflate(2131427386, null);
        TextView titleText = formView.findViewById(2131231606);
        TextInputEditText nameInput = formView.findViewById(2131231150);
        TextInputEditText priceInput = formView.findViewById(2131231151);
        TextInputEditText timeInput = formView.findViewById(2131231153);
        TextInputEditText dataInput = formView.findViewById(2131231149);
        TextInputEditText rateInput = formView.findViewById(2131231152);
        formView.findViewById(2131231036).setOnClickListener(new PresetTextClickListener(timeInput, 0));
        formView.findViewById(2131231039).setOnClickListener(new PresetTextClickListener(timeInput, 8));
        formView.findViewById(2131231035).setOnClickListener(new PresetTextClickListener(timeInput, 9));
        formView.findViewById(2131231038).setOnClickListener(new PresetTextClickListener(timeInput, 10));
        formView.findViewById(2131231040).setOnClickListener(new PresetTextClickListener(timeInput, 11));
        formView.findViewById(2131231037).setOnClickListener(new PresetTextClickListener(timeInput, 12));
        formView.findViewById(2131231041).setOnClickListener(new PresetTextClickListener(timeInput, 13));
        formView.findViewById(2131231029).setOnClickListener(new PresetTextClickListener(dataInput, 14));
        formView.findViewById(2131231027).setOnClickListener(new PresetTextClickListener(dataInput, 15));
        formView.findViewById(2131231025).setOnClickListener(new PresetTextClickListener(dataInput, 16));
        View dataPreset = formView.findViewById(2131231026);
        // isNew starts true and becomes false only when a plan is passed in.
        boolean isNew = true;
        dataPreset.setOnClickListener(new PresetTextClickListener(dataInput, 1));
        formView.findViewById(2131231028).setOnClickListener(new PresetTextClickListener(dataInput, 2));
        formView.findViewById(2131231034).setOnClickListener(new PresetTextClickListener(rateInput, 3));
        formView.findViewById(2131231031).setOnClickListener(new PresetTextClickListener(rateInput, 4));
        formView.findViewById(2131231032).setOnClickListener(new PresetTextClickListener(rateInput, 5));
        formView.findViewById(2131231033).setOnClickListener(new PresetTextClickListener(rateInput, 6));
        formView.findViewById(2131231030).setOnClickListener(new PresetTextClickListener(rateInput, 7));
        if (plan != null) {
            isNew = false;
        }
        String unlimited = "Ilimitado";
        String rateText;
        if (isNew) {
            titleText.setText("Nuevo Plan de Fichas");
            nameInput.setText("");
            priceInput.setText("15.00");
            timeInput.setText("1d");
            dataInput.setText("Ilimitado");
            rateText = "5M/2M";
        } else {
            titleText.setText("Editar Plan: " + plan.name);
            nameInput.setText(plan.name);
            priceInput.setText(plan.price);
            // Edit mode calls isEmpty on timeLimit, dataLimit and rateLimit, so a plan passed here
            // needs all three non-null.
            timeInput.setText(plan.timeLimit.isEmpty() ? "Ilimitado" : plan.timeLimit);
            dataInput.setText(!plan.dataLimit.isEmpty() ? plan.dataLimit : unlimited);
            rateText = plan.rateLimit.isEmpty() ? "Sin l\u00edmite" : plan.rateLimit;
        }
        rateInput.setText(rateText);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(formView);
        builder.setPositiveButton("Guardar Plan",
                new PlanSaveListener(this, nameInput, priceInput, timeInput, dataInput, rateInput, isNew, plan));
        builder.setNegativeButton("Cancelar", null);
        builder.show();
    }

    /**
     * Edit form for a saved router, prefilled with the username, the password and both ports as
     * text. The subtitle adds the model only when it is non-null and non-empty. SaveRouterListener
     * receives the four inputs, the router and the dialog. Cancel dismisses through
     * DialogDismissListener2 mode 5.
     */
    public final void showEditRouterDialog(SavedRouter router) {
        View dialogView = LayoutInflater.from(this).inflate(2131427395, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        TextView titleText = dialogView.findViewById(2131231595);
        TextView subtitleText = dialogView.findViewById(2131231594);
        TextInputEditText userInput = dialogView.findViewById(2131231130);
        TextInputEditText passwordInput = dialogView.findViewById(2131231127);
        TextInputEditText apiPortInput = dialogView.findViewById(2131231128);
        TextInputEditText httpPortInput = dialogView.findViewById(2131231129);
        MaterialButton cancelButton = dialogView.findViewById(2131230840);
        MaterialButton saveButton = dialogView.findViewById(2131230863);
        titleText.setText("Editar " + router.name);
        StringBuilder subtitle = new StringBuilder("IP: ").append(router.host);
        String model = router.model;
        subtitleText.setText(subtitle.append(model != null && !model.isEmpty() ? " \u00b7 " + router.model : "").toString());
        userInput.setText(router.username);
        passwordInput.setText(router.password);
        apiPortInput.setText(String.valueOf(router.portApi));
        httpPortInput.setText(String.valueOf(router.portHttp));
        saveButton.setText("Guardar");
        cancelButton.setOnClickListener(new DialogDismissListener2(alertDialog, 5));
        saveButton.setOnClickListener(new SaveRouterListener(this, userInput, passwordInput, apiPortInput,
                httpPortInput, router, alertDialog));
        alertDialog.show();
    }

    /**
     * Asks for admin authorization before leaving store mode. The prompt names the account email
     * when one is stored; otherwise it asks only for the router password. The neutral button runs
     * DialogActionListener mode 3. The positive button starts with no listener and is given a
     * DialogClickListener after show(), which receives the field, the account label and the
     * dialog.
     */
    public final void requestExitCashier() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("\ud83d\udd10 Autorizaci\u00f3n del Administrador");
        String account = sessionStore.getUserEmail();
        if (account == null || account.trim().isEmpty()) {
            account = "tu cuenta";
        }
        builder.setMessage(!account.equals("tu cuenta")
                ? "Para desactivar el Modo Tienda y regresar al control total, ingresa la contrase\u00f1a de tu cuenta ("
                + account + ") o la contrase\u00f1a de tu router:"
                : "Para desactivar el Modo Tienda y regresar al control total, ingresa la contrase\u00f1a de administrador de tu router:");
        EditText passwordInput = new EditText(this);
        passwordInput.setHint("Contrase\u00f1a de cuenta o router");
        // Input type 129 is TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_PASSWORD, so the
        // typed characters are masked.
        passwordInput.setInputType(129);
        passwordInput.setTextColor(-15195857);
        passwordInput.setHintTextColor(-11378575);
        ViewGroup container = new FrameLayout(this);
        int margin = (int) (getResources().getDisplayMetrics().density * 20.0F);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
        params.leftMargin = margin;
        params.rightMargin = margin;
        passwordInput.setLayoutParams(params);
        container.addView(passwordInput);
        builder.setView(container);
        builder.setPositiveButton("Desactivar Modo Tienda", null);
        builder.setNegativeButton("Cancelar", null);
        builder.setNeutralButton("Desbloquear Ahora", new DialogActionListener(this, 3));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The positive button is rebound after show() so the dialog stays open until the password is checked
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new DialogClickListener(this, passwordInput, account, alertDialog, 0));
    }

    /**
     * Help sheet with four options, shown only while the activity is neither finishing nor
     * destroyed. The first option uses MenuClickListener mode 2 without a dialog reference. The
     * other three use DialogOptionClickListener modes 2, 3 and 4, which also receive the dialog.
     * Any view the layout lacks is skipped.
     */
    public final void showHelpDialog() {
        if (!isFinishing() && !isDestroyed()) {
            View dialogView = LayoutInflater.from(this).inflate(2131427387, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(true);
            AlertDialog alertDialog = builder.create();
            View firstOption = dialogView.findViewById(2131231000);
            View secondOption = dialogView.findViewById(2131230951);
            View thirdOption = dialogView.findViewById(2131230958);
            View closeView = dialogView.findViewById(2131230851);
            if (firstOption != null) {
                firstOption.setOnClickListener(new MenuClickListener(this, 2));
            }
            if (secondOption != null) {
                secondOption.setOnClickListener(new DialogOptionClickListener(this, alertDialog, 2));
            }
            if (thirdOption != null) {
                thirdOption.setOnClickListener(new DialogOptionClickListener(this, alertDialog, 3));
            }
            View fourthOption = dialogView.findViewById(2131230992);
            if (fourthOption != null) {
                fourthOption.setOnClickListener(new DialogOptionClickListener(this, alertDialog, 4));
            }
            if (closeView != null) {
                closeView.setOnClickListener(new DialogDismissListener2(alertDialog, 1));
            }
            alertDialog.show();
        }
    }

    /**
     * Shows the setup wizard focused on the first unfinished step. The conditions form a chain:
     * router stored, plans stored with a router, portal configured, and any voucher issued. step
     * is the position of the first failing condition, or 5 when all hold. The percentage comes
     * from countCompletedSteps, which counts portal and voucher regardless of earlier steps. So
     * with no router but a configured portal, the guide shows step 1 at 25%. The action button
     * uses DialogOptionClickListener modes 5 to 9, matched to the step.
     */
    public final void showSetupGuide() {
        if (!isFinishing() && !isDestroyed()) {
            View dialogView = LayoutInflater.from(this).inflate(2131427388, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(true);
            AlertDialog alertDialog = builder.create();
            TextView titleText = dialogView.findViewById(2131231615);
            TextView progressText = dialogView.findViewById(2131231609);
            ProgressBar progressBar = dialogView.findViewById(2131231390);
            TextView stepTitle = dialogView.findViewById(2131231614);
            TextView stepDescription = dialogView.findViewById(2131231612);
            TextView stepIcon = dialogView.findViewById(2131231610);
            TextView stepStatus = dialogView.findViewById(2131231611);
            LinearLayout checklistLayout = dialogView.findViewById(2131231260);
            MaterialButton actionButton = dialogView.findViewById(2131230894);
            MaterialButton dismissButton = dialogView.findViewById(2131230893);
            MaterialButton closeButton = dialogView.findViewById(2131230892);
            boolean routerConnected = sessionStore.hasRouterIp();
            boolean plansReady;
            // Plans count only while a router is stored; a plan list without a router leaves this
            // false.
            if (routerConnected && sessionStore.getVoucherPlans().size() > 0) {
                plansReady = true;
            } else {
                plansReady = false;
            }
            // The portal counts as ready when its installed flag is set or a hotspot name has been
            // saved in that private preferences file.
            SharedPreferences portalPrefs = getSharedPreferences("AuraPortalConfig", 0);
            boolean portalReady;
            if (!portalPrefs.getBoolean("portal_installed_in_router", false)
                    && !portalPrefs.contains("hotspot_name")) {
                portalReady = false;
            } else {
                portalReady = true;
            }
            boolean voucherIssued = getSharedPreferences("DorbeVoSession", 0).getBoolean("has_issued_any_voucher", false);
            // Example: with a router and plans but no portal configured, step is 3 and the title
            // reads "Paso 3 de 4".
            int step;
            if (routerConnected) {
                step = 2;
            } else {
                step = 1;
            }
            if (plansReady && routerConnected) {
                step = 3;
            }
            if (portalReady && plansReady && routerConnected) {
                step = 4;
            }
            if (voucherIssued && portalReady && plansReady && routerConnected) {
                step = 5;
            }
            int percent = countCompletedSteps() * 25;
            String title;
            // step exceeds 4 only when all four conditions hold, and then the completion title is
            // shown.
            if (step <= 4) {
                title = "Puesta en Marcha (Paso " + step + " de 4)";
            } else {
                title = "\ud83c\udf89 \u00a1Puesta en Marcha Completada!";
            }
            titleText.setText(title);
            progressText.setText("Progreso: " + percent + "% completado");
            progressBar.setProgress(percent);
            DialogOptionClickListener actionListener;
            if (step == 1) {
                stepTitle.setText("Paso 1: Conecta tu Router MikroTik");
                stepDescription.setText("La app buscar\u00e1 tu MikroTik en la red local mediante el radar MNDP o puedes ingresar la IP directamente. Se auditar\u00e1 el equipo para verificar compatibilidad sin alterar nada.");
                stepIcon.setText("\ud83d\udd0d");
                stepStatus.setText("Sin MikroTik vinculado a\u00fan.");
                actionButton.setText("\u26a1 Ir al Radar de Routers");
                actionListener = new DialogOptionClickListener(this, alertDialog, 5);
            } else if (step == 2) {
                stepTitle.setText("Paso 2: Planes y L\u00edmites de Velocidad");
                stepDescription.setText("Define tus precios y l\u00edmites de velocidad. Al presionar sincronizar, la app crear\u00e1 los perfiles correspondientes en el MikroTik en tiempo real.");
                stepIcon.setText("\u2705");
                stepStatus.setText("Router conectado: " + sessionStore.getRouterName() + " (" + sessionStore.getRouterIp() + ")");
                actionButton.setText("\u26a1 Administrar y Sincronizar Planes");
                actionListener = new DialogOptionClickListener(this, alertDialog, 6);
            } else if (step == 3) {
                stepTitle.setText("Paso 3: Portal Cautivo y Pantalla de Acceso");
                stepDescription.setText("Elige el dise\u00f1o visual que ver\u00e1n tus clientes al conectarse a tu red Wi-Fi y c\u00e1rgalo directamente en el MikroTik.");
                stepIcon.setText("\u2705");
                stepStatus.setText("Planes listos (" + sessionStore.getVoucherPlans().size() + " planes configurados)");
                actionButton.setText("\ud83c\udfa8 Dise\u00f1ar e Instalar Portal Cautivo");
                actionListener = new DialogOptionClickListener(this, alertDialog, 7);
            } else if (step == 4) {
                stepTitle.setText("Paso 4: Tu Primera Ficha de Prueba");
                stepDescription.setText("Emite un PIN de prueba para verificar c\u00f3mo se crea en el MikroTik en tiempo real y probar la impresi\u00f3n t\u00e9rmica o c\u00f3digo QR.");
                stepIcon.setText("\u2705");
                stepStatus.setText("Portal cautivo listo.");
                actionButton.setText("\ud83c\udf9f\ufe0f Emitir Primera Ficha de Prueba");
                actionListener = new DialogOptionClickListener(this, alertDialog, 8);
            } else {
                stepTitle.setText("\ud83c\udf89 \u00a1Todo Listo para Vender!");
                stepDescription.setText("Has completado con \u00e9xito todos los pasos de configuraci\u00f3n. Tu router y la app est\u00e1n 100% operativos para atender clientes.");
                stepIcon.setText("\u2728");
                stepStatus.setText("MikroTik, planes, portal y fichas funcionando.");
                actionButton.setText("\u2713 Ir al Panel de Ventas");
                actionListener = new DialogOptionClickListener(this, alertDialog, 9);
            }
            actionButton.setOnClickListener(actionListener);
            // The checklist is rebuilt from scratch with one row per condition, each marked done
            // or pending.
            checklistLayout.removeAllViews();
            String routerIcon = routerConnected ? "\ud83d\udfe2" : "\u23f3";
            addStepRow(checklistLayout, routerIcon, "1. Conexi\u00f3n de MikroTik y Diagn\u00f3stico",
                    routerConnected ? "Conectado a " + sessionStore.getRouterName() : "Pendiente de vincular");
            addStepRow(checklistLayout, plansReady ? "\ud83d\udfe2" : "\u23f3", "2. Planes y L\u00edmites de Velocidad",
                    plansReady ? sessionStore.getVoucherPlans().size() + " planes definidos" : "Pendiente de sincronizar");
            addStepRow(checklistLayout, portalReady ? "\ud83d\udfe2" : "\u23f3", "3. Portal Cautivo e Imagen del Negocio",
                    portalReady ? "Plantilla configurada" : "Pendiente de cargar al router");
            addStepRow(checklistLayout, voucherIssued ? "\ud83d\udfe2" : "\u23f3", "4. Emisi\u00f3n y Prueba de Fichas",
                    voucherIssued ? "Ficha de prueba emitida" : "Pendiente de emitir primera ficha");
            dismissButton.setOnClickListener(new DialogOptionClickListener(this, alertDialog, 10));
            closeButton.setOnClickListener(new DialogDismissListener2(alertDialog, 2));
            alertDialog.show();
        }
    }

    /**
     * Simple information sheet. Its close view and accept view both dismiss it, through
     * DialogDismissListener2 modes 6 and 7.
     */
    public final void showInfoDialog() {
        if (!isFinishing() && !isDestroyed()) {
            View dialogView = LayoutInflater.from(this).inflate(2131427389, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(true);
            AlertDialog alertDialog = builder.create();
            View closeView = dialogView.findViewById(2131230852);
            View acceptView = dialogView.findViewById(2131230822);
            if (closeView != null) {
                closeView.setOnClickListener(new DialogDismissListener2(alertDialog, 6));
            }
            if (acceptView != null) {
                acceptView.setOnClickListener(new DialogDismissListener2(alertDialog, 7));
            }
            alertDialog.show();
        }
    }

    /**
     * Shows the full-screen, non-cancelable PIN pad, only in store mode and only when no pad is
     * currently showing, so repeated calls do not stack dialogs. Each pad gets a fresh view,
     * pinDisplay is pointed at its dot row, and pinBuffer is emptied. Digit keys use
     * PinPadClickListener with their digit as text. Delete, scan and menu use
     * MainActionClickListener modes 23, 24 and 25.
     */
    public final void showPosPinPad() {
        if (sessionStore.isPosMode()) {
            Dialog currentDialog = posDialog;
            if (currentDialog == null || !currentDialog.isShowing()) {
                View padView = LayoutInflater.from(this).inflate(2131427391, null);
                TextView storeText = padView.findViewById(2131231631);
                pinDisplay = padView.findViewById(2131231630);
                MaterialButton scanButton = padView.findViewById(2131230914);
                MaterialButton menuButtonRef = padView.findViewById(2131230913);
                storeText.setText("\ud83c\udfea " + sessionStore.getStoreName());
                pinBuffer.setLength(0);
                // Called right after emptying the buffer, so a new pad starts with four hollow
                // dots.
                updatePinDisplay();
                // Key ids are listed in digit order: entry i is the key for digit i, and the loop
                // depends on that pairing.
                int[] digitIds = {2131230900, 2131230901, 2131230902, 2131230903, 2131230904, 2131230905, 2131230906,
                        2131230907, 2131230908, 2131230909};
                for (int digit = 0; digit <= 9; digit++) {
                    String digitText = String.valueOf(digit);
                    View digitKey = padView.findViewById(digitIds[digit]);
                    if (digitKey != null) {
                        digitKey.setOnClickListener(new PinPadClickListener(this, digitText, 0));
                    }
                }
                View deleteKey = padView.findViewById(2131230910);
                if (deleteKey != null) {
                    deleteKey.setOnClickListener(new MainActionClickListener(this, 23));
                }
                scanButton.setOnClickListener(new MainActionClickListener(this, 24));
                menuButtonRef.setOnClickListener(new MainActionClickListener(this, 25));
                // A new Dialog replaces any earlier reference that was no longer showing.
                posDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                posDialog.setContentView(padView);
                // Because the dialog is non-cancelable, the back key and outside taps do not close
                // it.
                posDialog.setCancelable(false);
                posDialog.show();
            }
        }
    }

    /**
     * Shows the store name and qrContent drawn as a 600 by 600 px QR bitmap. If encoding throws, a
     * toast reports it and the dialog still opens without an image. Share uses
     * RouterActionClickListener mode 1 with the name and content, and close uses
     * DialogDismissListener mode 4.
     */
    public final void showStoreQrDialog(String storeName, String qrContent) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(2131427393);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(-1, -2);
        }
        TextView titleText = dialog.findViewById(2131231663);
        ImageView qrImage = dialog.findViewById(2131231221);
        MaterialButton shareButton = dialog.findViewById(2131230963);
        MaterialButton closeButton = dialog.findViewById(2131230854);
        titleText.setText("\ud83c\udfea " + storeName);
        try {
            qrImage.setImageBitmap(new BarcodeEncoder().encodeBitmap(qrContent, BarcodeFormat.QR_CODE, 600, 600));
        } catch (Exception e) {
            Toast.makeText(this, "Error generando imagen QR: " + e.getMessage(), 0).show();
        }
        shareButton.setOnClickListener(new RouterActionClickListener(this, storeName, qrContent, 1));
        closeButton.setOnClickListener(new DialogDismissListener(dialog, 4));
        dialog.show();
    }

    /**
     * Shows the action menu for a saved router. For any router other than the one connected, it
     * offers five actions and passes the tapped index to DialogClickListener2 mode 1, so the order
     * of the options matters.
     */
    public final void showRouterActionsMenu(SavedRouter router) {
        if (sessionStore.hasRouterIp() && router.host.equalsIgnoreCase(sessionStore.getRouterIp())) {
            // Si es el router conectado actualmente, abrir el menú principal de acciones
            showRouterMenu();
            return;
        }

        CharSequence[] options = {"\ud83d\udd0c Conectar como router activo", "\u270f\ufe0f Editar IP o Credenciales",
                "\u26a1 Inyectar / Vincular a WireGuard Cloud (1-clic)",
                "\ud83d\uddd1\ufe0f Eliminar solo de la app local",
                "\u26a0\ufe0f Desvincular de la nube y limpiar router"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(router.name + " (" + router.host + ")");
        builder.setItems(options, new DialogClickListener2(this, router, 1));
        builder.setNegativeButton("Cerrar", null);
        builder.show();
    }

    /**
     * Shows a router's audit result before linking it. The name falls back from the discovered
     * identity, to the audited identity, to a fixed prefix plus the audited model. Passed checks,
     * warnings and failures become coloured bullet rows. Both mode cards share selectedMode, a
     * one-element array seeded with the recommended mode, which the card listeners change and
     * RouterLinkConfirmListener receives. The dialog is not cancelable, and Cancel dismisses it
     * through DialogDismissListener2 mode 10.
     */
    public final void showRouterProfileDialog(RouterHolder router, String user, String password, int apiPort,
            int httpPort, PosState audit) {
        View dialogView = LayoutInflater.from(this).inflate(2131427398, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        AlertDialog alertDialog = dialogBuilder.create();

        TextView identityNameText = dialogView.findViewById(2131231569);
        TextView identityModelText = dialogView.findViewById(2131231568);
        LinearLayout capabilityList = dialogView.findViewById(2131231253);
        MaterialCardView vouchersCard = dialogView.findViewById(2131231004);
        MaterialCardView standardCard = dialogView.findViewById(2131231003);
        RadioButton vouchersMode = dialogView.findViewById(2131231408);
        RadioButton standardMode = dialogView.findViewById(2131231406);
        TextInputEditText routerNameInput = dialogView.findViewById(2131231123);
        TextInputEditText routerDescriptionInput = dialogView.findViewById(2131231124);
        MaterialButton cancelButton = dialogView.findViewById(2131230829);
        MaterialButton saveConnectButton = dialogView.findViewById(2131230830);

        String discoveredIdentity;
        // Both router.identity and the audit's identity are tested with isEmpty, so neither may be
        // null.
        if (router.identity.isEmpty()) {
            if (((String) audit.routerInfo.identity).isEmpty()) {
                discoveredIdentity = "MikroTik " + (String) audit.routerInfo.model;
            } else {
                discoveredIdentity = (String) audit.routerInfo.identity;
            }
        } else {
            discoveredIdentity = router.identity;
        }
        identityNameText.setText(discoveredIdentity);
        // The second line reads ip, model and the RouterOS version, separated by dots.
        identityModelText.setText(router.ip + " \u00b7 " + (String) audit.routerInfo.model + " \u00b7 RouterOS "
                + (String) audit.routerInfo.version);

        routerNameInput.setText(discoveredIdentity);

        capabilityList.removeAllViews();
        // Rows are grouped as passes, then warnings, then failures, and each group keeps its list
        // order.
        for (String item : (ArrayList<String>) audit.passedChecks) {
            addBulletRow(capabilityList, "\ud83d\udfe2", item, -15309516);
        }
        for (String item : (ArrayList<String>) audit.warnings) {
            addBulletRow(capabilityList, "\ud83d\udfe1", item, -8041202);
        }
        for (String item : (ArrayList<String>) audit.failures) {
            addBulletRow(capabilityList, "\ud83d\udd34", item, -6743269);
        }

        // Holds the chosen mode string. "fichas_only" preselects the vouchers card, and any other
        // value preselects the standard card.
        final String[] selectedMode = {audit.recommendedMode};
        float density = getResources().getDisplayMetrics().density;
        // The selected card gets a 2 dp stroke and the other card 1 dp, which is 4 px and 2 px at
        // density 2.
        int strokeSelected = (int) (2.0F * density);
        int strokeNormal = (int) (density * 1.0F);

        // Initialize selections based on recommended type
        if ("fichas_only".equals(audit.recommendedMode)) {
            vouchersMode.setChecked(true);
            standardMode.setChecked(false);
            vouchersCard.setStrokeColor(-15681151);
            vouchersCard.setStrokeWidth(strokeSelected);
            standardCard.setStrokeColor(-1906448);
            standardCard.setStrokeWidth(strokeNormal);
        } else {
            vouchersMode.setChecked(false);
            standardMode.setChecked(true);
            standardCard.setStrokeColor(-14326805);
            standardCard.setStrokeWidth(strokeSelected);
            vouchersCard.setStrokeColor(-1906448);
            vouchersCard.setStrokeWidth(strokeNormal);
        }

        // The two card listeners receive the same radio buttons and cards in swapped roles, so
        // each can mark itself selected and the other normal. The standard card's listener also
        // gets the activity and the audit.
        vouchersCard.setOnClickListener(new PlanModeSelectListener(selectedMode, vouchersMode, standardMode, vouchersCard, strokeSelected, standardCard, strokeNormal));

        standardCard.setOnClickListener(new CloudTunnelSelectListener(this, audit, selectedMode, vouchersMode, standardMode, standardCard, strokeSelected, vouchersCard, strokeNormal));

        cancelButton.setOnClickListener(new DialogDismissListener2(alertDialog, 10));

        saveConnectButton.setOnClickListener(new RouterLinkConfirmListener(this, routerNameInput, routerDescriptionInput, alertDialog, router, user, password, apiPort, httpPort, selectedMode, audit));

        alertDialog.show();
    }

    /**
     * Shows WAN telemetry for the connected router, or a toast when no router is stored. A null or
     * unsuccessful result is replaced by lastIspStatus. With neither, fixed defaults apply: zero
     * latency and loss, a measuring placeholder for the WAN IP, and a stable label. Satellite
     * links show an extra section and a different optimize label; others hide that section and
     * fill the three tips. Optimize and refresh use DialogOptionClickListener modes 0 and 1.
     */
    public final void showIspDiagnosticsDialog(AuraCloudClient$IspStatusResult result) {
        AuraCloudClient$IspStatusResult status = result;
        if (!sessionStore.hasRouterIp()) {
            Toast.makeText(this, "Conecta primero un router MikroTik.", 0).show();
            return;
        }
        if (result == null || !result.success) {
            status = lastIspStatus;
        }
        boolean starlink;
        if (status != null && status.isStarlink) {
            starlink = true;
        } else {
            starlink = false;
        }
        // The status's own ISP name is used only when that status reports success. Otherwise the
        // satellite flag picks one of two fixed labels.
        String ispName = status != null && status.success ? status.ispName
                : starlink ? "Starlink Satelital (SpaceX)" : "Banda Ancha Terrestre";
        double latencyMs;
        if (status != null) {
            latencyMs = status.latencyMs;
        } else {
            latencyMs = 0.0;
        }
        int packetLossPercent;
        if (status != null) {
            packetLossPercent = status.packetLossPercent;
        } else {
            packetLossPercent = 0;
        }
        String wanIp;
        String wanIpText;
        // The WAN IP is shown only when the status has a non-empty one.
        if (status != null && (wanIp = status.wanIp) != null && !wanIp.isEmpty()) {
            wanIpText = status.wanIp;
        } else {
            wanIpText = "En medici\u00f3n...";
        }
        // The label comes from the status whenever one exists, even when that status reports
        // failure.
        String statusLabel = status != null ? status.statusLabel : "Conexi\u00f3n Estable";
        View dialogView = LayoutInflater.from(this).inflate(2131427399, null);
        TextView iconText = dialogView.findViewById(2131231636);
        TextView titleText = dialogView.findViewById(2131231643);
        TextView ispText = dialogView.findViewById(2131231637);
        TextView badgeText = dialogView.findViewById(2131231642);
        TextView latencyText = dialogView.findViewById(2131231638);
        TextView latencyLabel = dialogView.findViewById(2131231639);
        TextView lossText = dialogView.findViewById(2131231640);
        TextView lossLabel = dialogView.findViewById(2131231641);
        TextView wanIpView = dialogView.findViewById(2131231644);
        View starlinkDivider = dialogView.findViewById(2131231713);
        LinearLayout starlinkSection = dialogView.findViewById(2131231232);
        TextView tipsTitle = dialogView.findViewById(2131231635);
        TextView tipOne = dialogView.findViewById(2131231627);
        TextView tipTwo = dialogView.findViewById(2131231628);
        TextView tipThree = dialogView.findViewById(2131231629);
        MaterialButton optimizeButton = dialogView.findViewById(2131230919);
        MaterialButton refreshButton = dialogView.findViewById(2131230920);
        MaterialButton closeButton = dialogView.findViewById(2131230918);
        if (iconText != null) {
            iconText.setText(starlink ? "\ud83d\udef0\ufe0f" : "\u26a1");
        }
        if (titleText != null) {
            titleText.setText(starlink ? "Modo Starlink Satelital" : "Telemetr\u00eda de Enlace WAN");
        }
        if (ispText != null) {
            ispText.setText(ispName);
        }
        if (badgeText != null) {
            badgeText.setText("\u25cf " + statusLabel);
            if (status != null) {
                String badgeColor = status.badgeColor;
                if (badgeColor != null) {
                    try {
                        // Color.parseColor throws on a malformed string. The error is ignored and
                        // the layout's colour stays.
                        badgeText.setTextColor(Color.parseColor(badgeColor));
                    } catch (Exception e) {}
                }
            }
        }
        if (latencyText != null) {
            // Locale.US keeps a dot as the decimal separator, so 42.26 ms shows as "42.3 ms".
            latencyText.setText(String.format(Locale.US, "%.1f ms", Double.valueOf(latencyMs)));
        }
        if (latencyLabel != null) {
            // Latency bands are under 35 ms, then 35 up to but not including 85, then 85 and
            // above. 42.3 ms falls in the middle band.
            if (latencyMs < 35.0) {
                latencyLabel.setText("Excelente");
                latencyLabel.setTextColor(-15681151);
            } else if (latencyMs < 85.0) {
                latencyLabel.setText("Estable");
                latencyLabel.setTextColor(-13058568);
            } else {
                latencyLabel.setText("Alta");
                latencyLabel.setTextColor(-680437);
            }
        }
        if (lossText != null) {
            lossText.setText(packetLossPercent + " %");
        }
        if (lossLabel != null) {
            // Loss bands are exactly 0, then 1 to 10, then above 10. A loss of 10 percent still
            // falls in the middle band.
            if (packetLossPercent == 0) {
                lossLabel.setText("Sin micro-cortes");
                lossLabel.setTextColor(-15681151);
            } else if (packetLossPercent <= 10) {
                lossLabel.setText("Handoff leve");
                lossLabel.setTextColor(-680437);
            } else {
                lossLabel.setText("Intermitente");
                lossLabel.setTextColor(-1096636);
            }
        }
        if (wanIpView != null) {
            wanIpView.setText(wanIpText);
        }
        String buttonText;
        // The non-satellite path overwrites the tip texts, while the satellite path leaves
        // whatever the layout defines.
        if (!starlink) {
            if (starlinkSection != null) {
                starlinkSection.setVisibility(8);
            }
            if (starlinkDivider != null) {
                starlinkDivider.setVisibility(8);
            }
            if (tipOne != null) {
                tipOne.setText("Keepalive Timeout a 3 min (Protecci\u00f3n de sesiones)");
            }
            if (tipTwo != null) {
                tipTwo.setText("MAC Cookie a 3 d\u00edas (Reconexi\u00f3n autom\u00e1tica activa)");
            }
            if (tipThree != null) {
                tipThree.setText("Enlace terrestre sin micro-cortes orbitales");
            }
            if (optimizeButton != null) {
                buttonText = "\u26a1 Aplicar Resiliencia Hotspot";
                optimizeButton.setText(buttonText);
            }
        } else {
            if (starlinkSection != null) {
                starlinkSection.setVisibility(0);
            }
            if (starlinkDivider != null) {
                starlinkDivider.setVisibility(0);
            }
            if (optimizeButton != null) {
                buttonText = "\ud83d\udef0\ufe0f Optimizar Hotspot para Starlink";
                optimizeButton.setText(buttonText);
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        if (optimizeButton != null) {
            optimizeButton.setOnClickListener(new DialogOptionClickListener(this, alertDialog, 0));
        }
        if (refreshButton != null) {
            refreshButton.setOnClickListener(new DialogOptionClickListener(this, alertDialog, 1));
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(new DialogDismissListener2(alertDialog, 0));
        }
        alertDialog.show();
    }

    /**
     * Speaks the text through TextToSpeech unless it is null or blank, or voice is turned off in
     * preferences (on by default). Queue mode 0 is QUEUE_FLUSH, which cuts off anything still
     * being spoken. The utterance id is made unique with the current time. A null engine or any
     * engine exception is skipped silently.
     */
    public final void speak(String text) {
        if (text != null && !text.trim().isEmpty()) {
            if (!getSharedPreferences("AuraPrefs", 0).getBoolean("voice_assistant_enabled", true)) {
                return;
            }
            try {
                TextToSpeech engine = voiceEngine;
                if (engine != null) {
                    engine.speak(text, 0, null, "aura_voice_" + System.currentTimeMillis());
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Reuses the edit-router layout as a login form for a discovered router. The title falls back
     * to a fixed label when the identity is empty. The password is prefilled only when the
     * router's IP equals the stored IP exactly. Connect passes the four inputs, the progress bar,
     * both buttons, the router and the dialog to FormActionListener.
     */
    public final void showRouterLoginDialog(RouterHolder router) {
        View dialogView = LayoutInflater.from(this).inflate(2131427395, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        TextView titleText = dialogView.findViewById(2131231595);
        TextView subtitleText = dialogView.findViewById(2131231594);
        TextInputEditText userInput = dialogView.findViewById(2131231130);
        TextInputEditText passwordInput = dialogView.findViewById(2131231127);
        TextInputEditText apiPortInput = dialogView.findViewById(2131231128);
        TextInputEditText httpPortInput = dialogView.findViewById(2131231129);
        ProgressBar progressBar = dialogView.findViewById(2131231389);
        MaterialButton cancelButton = dialogView.findViewById(2131230840);
        MaterialButton connectButton = dialogView.findViewById(2131230863);
        titleText.setText(router.identity.isEmpty() ? "MikroTik Router" : router.identity);
        subtitleText.setText(new StringBuilder("IP: ").append(router.ip)
                .append(!router.model.isEmpty() ? " \u00b7 " + router.model : "").toString());
        // The IP comparison is exact and case-sensitive, so the stored IP must be written the same
        // way.
        if (router.ip.equals(sessionStore.getRouterIp())) {
            passwordInput.setText(sessionStore.getRouterPass());
        }
        cancelButton.setOnClickListener(new DialogDismissListener2(alertDialog, 3));
        connectButton.setOnClickListener(new FormActionListener(this, userInput, passwordInput, apiPortInput,
                httpPortInput, progressBar, connectButton, cancelButton, router, alertDialog));
        alertDialog.show();
    }

    /**
     * Starts or refreshes router discovery and shows the searching state. While holding the
     * engine's lock, it installs a RouterSessionStore built on this activity as the engine's
     * listener. It then either rescans an engine that is already running, or opens the socket and
     * starts the worker threads. discoveryProgress and discoveryScanButton are used without null
     * checks, so this must run after onCreate binds them.
     */
    public final void startRouterDiscovery() {
        discoveryProgress.setVisibility(0);
        discoveryScanButton.setText("\ud83d\udd0d Buscando MikroTiks en Red...");
        MndpDiscovery engine = mndpDiscovery;
        RouterSessionStore listener = new RouterSessionStore(this);
        // Listener, lock, socket, threads and the running flag are all changed inside this one
        // lock.
        synchronized (engine) {
            engine.listener = listener;
            if (engine.running) {
                engine.rescan();
            } else {
                try {
                    WifiManager wifiManager = (WifiManager) engine.appContext.getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        // Android filters incoming multicast on Wi-Fi unless a multicast lock is
                        // held. With reference counting off, one release frees the lock however
                        // many times it was acquired. Failing to get the lock is ignored, and
                        // setup continues.
                        engine.multicastLock = wifiManager.createMulticastLock("AuraMndpLock");
                        engine.multicastLock.setReferenceCounted(false);
                        engine.multicastLock.acquire();
                    }
                } catch (Exception e) {}
                try {
                    // MNDP discovery listens on UDP 5678
                    engine.multicastSocket = new MulticastSocket(null);
                    // The socket is created unbound so address reuse can be switched on before
                    // bind; setting it after bind has no effect. It then binds UDP 5678 on all
                    // interfaces, accepts broadcasts and is tied to the active network.
                    engine.multicastSocket.setReuseAddress(true);
                    engine.multicastSocket.bind(new InetSocketAddress(5678));
                    engine.multicastSocket.setBroadcast(true);
                    engine.bindToActiveNetwork(engine.multicastSocket);
                    try {
                        // Joining the multicast group can fail on some networks. Broadcast
                        // reception still works, so that error is dropped.
                        engine.multicastSocket.joinGroup(InetAddress.getByName("229.1.1.1"));
                    } catch (Exception e) {}
                    // running is set before the threads start and while the lock is still held, so
                    // a concurrent call sees a running engine and only rescans.
                    engine.running = true;
                    // Two named threads carry the work, driven by MndpWorker modes 1 and 2.
                    engine.receiveThread = new Thread(new MndpWorker(engine, 1), "AuraMndpRx");
                    engine.receiveThread.start();
                    engine.listenThread = new Thread(new MndpWorker(engine, 2), "AuraMndpTx");
                    engine.listenThread.start();
                    Log.i("AuraMndpEngine", "MNDP Discovery Engine started on UDP port 5678");
                } catch (Exception e) {
                    Log.e("AuraMndpEngine", "Failed to initialize MNDP MulticastSocket on port 5678: " + e.getMessage(),
                            e);
                    // On any setup failure the engine is stopped, and DispatchRunnable mode 13
                    // with the listener is posted to the engine's main handler.
                    engine.stop();
                    engine.mainHandler.post(new DispatchRunnable(engine, 13, listener));
                }
            }
        }
        // The scan button is rebound to ButtonClickListener mode 0 on every call.
        discoveryScanButton.setOnClickListener(new ButtonClickListener(this, 0));
    }

    /**
     * Shows a blocking progress dialog and runs DialogTask on a new thread with the plan key,
     * email, user id, billing period and the dialog.
     */
    public final void startStripeCheckout(String plan, String email, String userId, String period) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Conectando con Stripe Seguro...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new DialogTask(this, plan, email, userId, period, progressDialog)).start();
    }

    /**
     * Appends a row with an icon and text. Gravity 48 (TOP) keeps the icon level with the first
     * line. Width 0 with weight 1 lets the text take the remaining width and wrap.
     */
    public final void addBulletRow(LinearLayout container, String icon, String text, int color) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(0);
        row.setGravity(48);
        row.setPadding(0, 6, 0, 6);
        TextView iconText = new TextView(this);
        iconText.setText(icon);
        iconText.setTextSize(13.0F);
        iconText.setPadding(0, 0, 8, 0);
        TextView bodyText = new TextView(this);
        bodyText.setText(text);
        bodyText.setTextSize(12.0F);
        bodyText.setTextColor(color);
        bodyText.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
        row.addView(iconText);
        row.addView(bodyText);
        container.addView(row);
    }

    /**
     * Central navigation. It records the screen, shows the one pane for that id, colours the
     * bottom navigation group, then runs the screen's loader. Routers rescans discovery. Cashier
     * starts a session when a router is stored. Cash cut loads the report. Ids 5 and 6 render
     * plans and printers, and id 8 renders saved routers. The batch screen prepares its form, and
     * tickets reopen the last tab.
     */
    public final void showScreen(int screen) {
        // Stored first, so the loaders called below, and onBackPressed later, see the new screen.
        currentScreen = screen;
        View home = homeScroll;
        int routerIndex = 0;

        // Configuración de Tabs Principales
        home.setVisibility(screen == HOME_SCREEN ? View.VISIBLE : View.GONE);
        // The four main panes are used without null checks and must be bound; the six sub-panes
        // below are skipped when null.
        routersScroll.setVisibility(screen == ROUTERS_SCREEN ? View.VISIBLE : View.GONE);
        cashierScroll.setVisibility(screen == CASHIER_SCREEN ? View.VISIBLE : View.GONE);
        vouchersScroll.setVisibility(screen == VOUCHERS_SCREEN ? View.VISIBLE : View.GONE);

        // Configuración de Sub-Pantallas
        View cashCut = cashCutScroll;
        if (cashCut != null) {
            cashCut.setVisibility(screen == CASH_CUT_SCREEN ? View.VISIBLE : View.GONE);
        }
        View planList = planListScroll;
        if (planList != null) {
            planList.setVisibility(screen == ROUTER_DETECTED_LIST_SCREEN ? View.VISIBLE : View.GONE);
        }
        View printer = printerScroll;
        if (printer != null) {
            printer.setVisibility(screen == PRINTER_SCREEN ? View.VISIBLE : View.GONE);
        }
        View batch = batchScroll;
        if (batch != null) {
            batch.setVisibility(screen == BATCH_SCREEN ? View.VISIBLE : View.GONE);
        }
        View routerList = routerListScroll;
        if (routerList != null) {
            routerList.setVisibility(screen == PLANS_LIST_SCREEN ? View.VISIBLE : View.GONE);
        }
        View tickets = ticketsScroll;
        if (tickets != null) {
            tickets.setVisibility(screen == TICKETS_SCREEN ? View.VISIBLE : View.GONE);
        }

        // Highlighting Bottom Navigation Selection States
        boolean isPosSub = screen == CASHIER_SCREEN || screen == CASH_CUT_SCREEN
                || screen == ROUTER_DETECTED_LIST_SCREEN || screen == PRINTER_SCREEN || screen == BATCH_SCREEN
                || screen == TICKETS_SCREEN;

        // Bottom navigation groups: cashier, cash cut, plan list, printer, batch and tickets light
        // the POS item; routers and saved routers light the router item. Home and vouchers each
        // light only their own item.
        boolean isRouterSub = screen == ROUTERS_SCREEN || screen == PLANS_LIST_SCREEN;

        navHomeIcon.setColorFilter(screen == HOME_SCREEN ? -14395451 : -11378575);
        navHomeLabel.setTextColor(screen == HOME_SCREEN ? -14395451 : -11378575);
        navRouterIcon.setColorFilter(isRouterSub ? -14395451 : -11378575);
        navRouterLabel.setTextColor(isRouterSub ? -14395451 : -11378575);
        navPosIcon.setColorFilter(isPosSub ? -14395451 : -11378575);
        navPosLabel.setTextColor(isPosSub ? -14395451 : -11378575);
        navInventoryIcon.setColorFilter(screen == VOUCHERS_SCREEN ? -14395451 : -11378575);
        navInventoryLabel.setTextColor(screen == VOUCHERS_SCREEN ? -14395451 : -11378575);

        if (screen == ROUTERS_SCREEN) {
            // Discovery rescans every time the routers screen is shown.
            mndpDiscovery.rescan();
        } else if (screen == CASHIER_SCREEN && sessionStore.hasRouterIp()) {
            startRouterSession();
        } else if (screen == CASH_CUT_SCREEN) {
            loadCashReport();
        } else if (screen == ROUTER_DETECTED_LIST_SCREEN) {
            renderPlanCards();
        } else if (screen == PRINTER_SCREEN) {
            renderPrinterList();
        } else if (screen == BATCH_SCREEN) {
            // Without a router, the batch screen redirects by calling showScreen again, which
            // replaces the batch pane with the routers pane.
            if (!sessionStore.hasRouterIp()) {
                Toast.makeText(this, "Conecta primero un router para generar lotes de fichas.", 0).show();
                showScreen(ROUTERS_SCREEN);
            } else if (planSpinner != null) {
                // Spinner positions match voucherPlans indices, which updateVoucherPreview depends
                // on. Each entry reads as name, price in MXN, then the plan subtitle.
                ArrayList planOptions = new ArrayList<>();
                for (VoucherPlan plan : (ArrayList<VoucherPlan>) voucherPlans) {
                    planOptions.add(plan.name + " ($" + plan.price + " MXN) \u00b7 " + plan.getDisplaySubtitle());
                }
                ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, planOptions);
                planSpinner.setAdapter(adapter);
                planSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));
                CompoundButton printSwitch = autoPrintSwitch;
                if (printSwitch != null) {
                    printSwitch.setOnCheckedChangeListener(new CheckedChangeDispatcher(this, 0));
                }
                // Cargar routers guardados en el selector de la pantalla de lotes
                if ((savedRouters = sessionStore.loadRouters()).isEmpty()) {
                    // With no saved routers, a single entry is built from the active session so
                    // the selector always has one item. The value stored under router_mac is
                    // placed in serialNumber.
                    savedRouters = new ArrayList<>();
                    SavedRouter current = new SavedRouter();
                    current.id = sessionStore.getRouterId();
                    current.name = sessionStore.getRouterName();
                    current.host = sessionStore.getRouterIp();
                    current.model = ((SharedPreferences) sessionStore.prefs).getString("router_model", "RouterOS");
                    current.serialNumber = ((SharedPreferences) sessionStore.prefs).getString("router_mac", "");
                    savedRouters.add(current);
                }
                if (routerSpinner != null) {
                    ArrayList routerOptions = new ArrayList<>();
                    String currentRouterId = sessionStore.getRouterId();
                    int activeRouterIndex = 0;
                    for (; routerIndex < savedRouters.size(); routerIndex++) {
                        SavedRouter router = (SavedRouter) savedRouters.get(routerIndex);
                        String name = router.name;
                        String display;
                        // The label falls back from name to identity to id, and the host is added
                        // in brackets when known.
                        if (name != null && !name.isEmpty()) {
                            display = router.name;
                        } else {
                            String identity = router.identity;
                            if (identity != null && !identity.isEmpty()) {
                                display = router.identity;
                            } else {
                                display = router.id;
                            }
                        }
                        String host = router.host;
                        if (host != null && !host.isEmpty()) {
                            display = display + " (" + router.host + ")";
                        }
                        routerOptions.add(display);
                        // The selection stays at index 0 when no saved router carries the stored
                        // router id.
                        if (currentRouterId != null && currentRouterId.equals(router.id)) {
                            activeRouterIndex = routerIndex;
                        }
                    }
                    ArrayAdapter routerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                            routerOptions);
                    routerSpinner.setAdapter(routerAdapter);
                    routerSpinner.setSelection(activeRouterIndex);
                }
                TextView prefixInput = batchPrefixInput;
                if (prefixInput != null) {
                    // Typing a prefix refreshes the preview through ActivityTextWatcher mode 1.
                    prefixInput.addTextChangedListener(new ActivityTextWatcher(this, 1));
                }
                updateVoucherPreview();
                MaterialButton smallButton = batchSmallButton;
                if (smallButton != null) {
                    // ClickBinder ids 2 to 9 wire the small, medium, large and custom size
                    // buttons, then generate, print, share and save, in that order.
                    ClickBinder.bind(this, 2, smallButton);
                }
                MaterialButton mediumButton = batchMediumButton;
                if (mediumButton != null) {
                    ClickBinder.bind(this, 3, mediumButton);
                }
                MaterialButton largeButton = batchLargeButton;
                if (largeButton != null) {
                    ClickBinder.bind(this, 4, largeButton);
                }
                MaterialButton customButton = batchCustomButton;
                if (customButton != null) {
                    ClickBinder.bind(this, 5, customButton);
                }
                MaterialButton generateButton = generateBatchButton;
                if (generateButton != null) {
                    ClickBinder.bind(this, 6, generateButton);
                }
                MaterialButton printButton = batchPrintButton;
                if (printButton != null) {
                    ClickBinder.bind(this, 7, printButton);
                }
                MaterialButton shareButton = batchShareButton;
                if (shareButton != null) {
                    ClickBinder.bind(this, 8, shareButton);
                }
                MaterialButton saveButton = batchSaveButton;
                if (saveButton != null) {
                    ClickBinder.bind(this, 9, saveButton);
                }
                // The PDF history is refreshed last, after the form is ready.
                renderPdfList();
            }
        } else if (screen == PLANS_LIST_SCREEN) {
            renderSavedRouters();
        } else if (screen == TICKETS_SCREEN) {
            // Reopens whichever tab was last selected, which also reloads that tab's data.
            if (showingVouchersTab) {
                selectVouchersTab();
            } else {
                selectSessionsTab();
            }
        }
    }

    /**
     * Back first closes an open drawer. In store mode, only the cash-cut and printer screens step
     * back to the cashier screen; anywhere else a toast explains how to leave store mode. In owner
     * mode, sub-screens return to the cashier screen, except the saved-router list, which returns
     * to routers. The other tabs return to home, and home falls through to the default back
     * behaviour.
     */
    @Override
    public final void onBackPressed() {
        DrawerLayout drawer = drawerLayout;
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
                return;
            }
        }
        if (sessionStore.isPosMode()) {
            if (currentScreen == CASH_CUT_SCREEN || currentScreen == PRINTER_SCREEN) {
                showScreen(CASHIER_SCREEN);
            } else {
                Toast.makeText(this, "Para desactivar el Modo Tienda, selecciona la opci\u00f3n en el men\u00fa.", 0).show();
            }
            return;
        }
        // Ids 4 to 9 are sub-screens. For example, the printer screen (6) goes back to the cashier
        // screen (2).
        if (currentScreen >= CASH_CUT_SCREEN) {
            if (currentScreen == PLANS_LIST_SCREEN) {
                showScreen(ROUTERS_SCREEN);
            } else {
                showScreen(CASHIER_SCREEN);
            }
        } else if (currentScreen != HOME_SCREEN) {
            showScreen(HOME_SCREEN);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Creates the store first, so a CLEAR_POS extra can wipe the store session before any UI reads
     * the mode. It then inflates the layout, binds every view field and wires listeners by mode
     * number. After that it builds the plan grid, applies the mode, updates the header, starts
     * discovery and requests Bluetooth permissions. Background work starts last: MainTask mode 7,
     * DispatchRunnable mode 3, the speech engine, and a delayed MainTask mode 3.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionStore = new RouterSessionStore((Context) this);
        // CLEAR_POS is read before setContentView and before any UI that depends on the mode.
        if (getIntent() != null && getIntent().getBooleanExtra("CLEAR_POS", false)) {
            sessionStore.clearPosSession();
        }
        // The layout must be set before any of the findViewById calls below.
        setContentView(2131427357);
        taskExecutor = new CloudApiClient(8);
        // The discovery engine is created here but only started by startRouterDiscovery near the
        // end of this method.
        mndpDiscovery = new MndpDiscovery(this);
        drawerLayout = findViewById(2131231109);
        menuButton = findViewById(2131230926);
        drawerAccountText = findViewById(2131231605);
        drawerStoreLabel = findViewById(2131231604);
        logoutText = findViewById(2131231603);
        navRoutersView = findViewById(2131231099);
        navPlansView = findViewById(2131231103);
        navVouchersView = findViewById(2131231108);
        navPortalView = findViewById(2131231105);
        navSessionsView = findViewById(2131231098);
        navReportsView = findViewById(2131231106);
        navSettingsView = findViewById(2131231100);
        navPrintersView = findViewById(2131231097);
        navHistoryView = findViewById(2131231104);
        navAccountView = findViewById(2131231101);
        navSupportView = findViewById(2131231107);
        navLogsView = findViewById(2131231102);
        guideCard = findViewById(2131231001);
        guideProgressText = findViewById(2131231585);
        guideProgressBar = findViewById(2131231388);
        primaryActionButton = findViewById(2131230952);
        secondaryActionButton = findViewById(2131230959);
        tertiaryActionButton = findViewById(2131230960);
        LinearLayout pdfSection = findViewById(2131231267);
        pdfListLayout = findViewById(2131231268);
        MaterialButton pdfRefreshButton = findViewById(2131230949);
        if (pdfRefreshButton != null) {
            pdfRefreshButton.setOnClickListener(new MainActionClickListener(this, 10));
        }
        TextView cashierHeaderTitle = findViewById(2131231621);
        TextView cashierHeaderSubtitle = findViewById(2131231620);
        View cashierCardA = findViewById(2131231011);
        if (cashierCardA != null) {
            cashierCardA.setOnClickListener(new MainActionClickListener(this, 13));
        }
        View cashierCardB = findViewById(2131231009);
        if (cashierCardB != null) {
            cashierCardB.setOnClickListener(new MainActionClickListener(this, 14));
        }
        MaterialButton guideButton = findViewById(2131230897);
        if (guideButton != null) {
            guideButton.setOnClickListener(new MainActionClickListener(this, 15));
        }
        avatarInitialsText = findViewById(2131231576);
        welcomeText = findViewById(2131231706);
        routerStatusText = findViewById(2131231697);
        routerStatusBar = findViewById(2131231088);
        disconnectButton = findViewById(2131230987);
        homeScroll = findViewById(2131231496);
        routersScroll = findViewById(2131231500);
        cashierScroll = findViewById(2131231503);
        vouchersScroll = findViewById(2131231502);
        cashCutScroll = findViewById(2131231495);
        planListScroll = findViewById(2131231497);
        printerScroll = findViewById(2131231499);
        batchScroll = findViewById(2131231494);
        routerListScroll = findViewById(2131231501);
        ticketsScroll = findViewById(2131231493);
        cashReportTitle = findViewById(2131231591);
        cashReportSubtitle = findViewById(2131231590);
        cashTotalText = findViewById(2131231592);
        cashCountText = findViewById(2131231587);
        cashCommissionText = findViewById(2131231593);
        cashAverageText = findViewById(2131231586);
        cashPeriodText = findViewById(2131231649);
        cashVouchersText = findViewById(2131231589);
        cashReportExtraText = findViewById(2131231588);
        branchSummaryLayout = findViewById(2131231252);
        cashReportList = findViewById(2131231271);
        cashCutPrintButton = findViewById(2131230938);
        cashCutShareButton = findViewById(2131230962);
        plansShortcutButton = findViewById(2131230835);
        printersShortcutButton = findViewById(2131230836);
        planSyncButton = findViewById(2131230826);
        planListLayout = findViewById(2131231261);
        planDefaultsButton = findViewById(2131230950);
        batchShortcutButton = findViewById(2131230837);
        printerStatusText = findViewById(2131231597);
        printerListLayout = findViewById(2131231265);
        printerScanButton = findViewById(2131230939);
        printerTestButton = findViewById(2131230834);
        planSpinner = findViewById(2131231465);
        autoPrintSwitch = findViewById(2131231488);
        routerSelectRow = findViewById(2131231257);
        routerSpinner = findViewById(2131231466);
        batchTotalText = findViewById(2131231584);
        modeBadgeText = findViewById(2131231582);
        batchProfitText = findViewById(2131231583);
        batchSmallButton = findViewById(2131230943);
        batchMediumButton = findViewById(2131230944);
        batchLargeButton = findViewById(2131230946);
        batchCustomButton = findViewById(2131230942);
        batchNameInputField = findViewById(2131231126);
        batchPrefixInput = findViewById(2131231125);
        batchCountText = findViewById(2131231578);
        generateBatchButton = findViewById(2131230888);
        batchOptionsLayout = findViewById(2131231256);
        batchPrintButton = findViewById(2131230875);
        batchShareButton = findViewById(2131230937);
        batchSaveButton = findViewById(2131230961);
        batchResultLayout = findViewById(2131231255);
        routerInfoRow = findViewById(2131231254);
        batchCancelButton = findViewById(2131230866);
        batchPreviewCard = findViewById(2131230997);
        batchProgressText = findViewById(2131231580);
        batchProgressDetail = findViewById(2131231581);
        batchProgressBar = findViewById(2131231387);
        batchStatusText = findViewById(2131231579);
        dataFilterRow = findViewById(2131230999);
        voucherCodeText = findViewById(R.id.voucher_code_text);
        previewBrandText = findViewById(2131231665);
        previewPlanName = findViewById(2131231667);
        previewPriceText = findViewById(2131231669);
        previewCardLayout = findViewById(2131231264);
        previewCodeText = findViewById(2131231666);
        previewDetailsText = findViewById(2131231671);
        previewDomainText = findViewById(2131231668);
        previewQrImage = findViewById(2131231222);
        TextView previewFooterText = findViewById(2131231670);
        addPlanButton = findViewById(2131230981);
        savedRoutersActionButton = findViewById(2131230838);
        savedRoutersLayout = findViewById(2131231269);
        addRouterButton = findViewById(2131230833);
        refreshSessionsButton = findViewById(2131230948);
        vouchersTabButton = findViewById(2131230974);
        sessionsTabButton = findViewById(2131230973);
        voucherFiltersLayout = findViewById(2131231231);
        sessionListContainer = findViewById(2131231228);
        searchInputLayout = findViewById(2131231543);
        searchInput = findViewById(2131231160);
        filterAllButton = findViewById(2131230881);
        filterAvailableButton = findViewById(2131230882);
        filterOnlineButton = findViewById(2131230884);
        filterUsedButton = findViewById(2131230885);
        voucherCountSummary = findViewById(2131231596);
        voucherListLayout = findViewById(2131231259);
        sessionsSummaryText = findViewById(2131231565);
        sessionListLayout = findViewById(2131231251);
        navHomeItem = findViewById(2131231335);
        navRouterItem = findViewById(2131231336);
        navPosItem = findViewById(2131231338);
        navInventoryItem = findViewById(2131231337);
        navHomeIcon = findViewById(2131231217);
        navHomeLabel = findViewById(2131231645);
        navRouterIcon = findViewById(2131231218);
        navRouterLabel = findViewById(2131231646);
        navPosIcon = findViewById(2131231220);
        navPosLabel = findViewById(2131231648);
        navInventoryIcon = findViewById(2131231219);
        navInventoryLabel = findViewById(2131231647);
        discoveredCountBadge = findViewById(2131231687);
        discoveryStatusText = findViewById(2131231688);
        scanRouterQrButton = findViewById(2131230896);
        discoveryRefreshButton = findViewById(2131230899);
        manualAddButton = findViewById(2131230898);
        discoveredCountText = findViewById(2131231677);
        discoveryScanButton = findViewById(2131230887);
        discoveryProgress = findViewById(2131231392);
        discoveryHintText = findViewById(2131231650);
        discoveredRoutersLayout = findViewById(2131231266);
        manualIpInput = findViewById(2131231144);
        manualConnectButton = findViewById(2131230917);
        activeRouterNameText = findViewById(2131231704);
        activeRouterIpText = findViewById(2131231703);
        routerCountLabel = findViewById(R.id.router_count_label);
        antiShareLabel = findViewById(2131231675);
        routerToolsButton = findViewById(2131230874);
        MaterialButton refreshButton = findViewById(2131230990);
        refreshRouterButton = refreshButton;
        if (refreshButton != null) {
            refreshButton.setOnClickListener(new MainActionClickListener(this, 16));
        }
        antiShareRow = findViewById(2131231230);
        antiShareStatusText = findViewById(2131231566);
        MaterialButton antiShareButton = findViewById(2131230986);
        antiShareToggleButton = antiShareButton;
        if (antiShareButton != null) {
            antiShareButton.setOnClickListener(new MainActionClickListener(this, 17));
        }
        ispDiagnosticsRow = findViewById(2131231239);
        ispNameText = findViewById(2131231684);
        ispLatencyText = findViewById(2131231686);
        ispLossText = findViewById(2131231685);
        MaterialButton ispCheckButton = findViewById(2131230971);
        if (ispCheckButton != null) {
            ispCheckButton.setOnClickListener(new MainActionClickListener(this, 18));
        }
        View ispRow = ispDiagnosticsRow;
        if (ispRow != null) {
            ispRow.setOnClickListener(new MainActionClickListener(this, 19));
        }
        // antiShareLabel also receives MainActionClickListener mode 20.
        View ispStatus = antiShareLabel;
        if (ispStatus != null) {
            ispStatus.setOnClickListener(new MainActionClickListener(this, 20));
        }
        trafficCard = findViewById(2131231238);
        trafficTotal = findViewById(2131231619);
        statWeekText = findViewById(2131231617);
        statMonthText = findViewById(2131231618);
        voucherTotal = findViewById(2131231616);
        planGridLayout = findViewById(2131231263);
        cashierPanel = findViewById(2131231236);
        ownerPanel = findViewById(2131231229);
        cashierStoreText = findViewById(2131231662);
        cashierTerminalText = findViewById(2131231661);
        scanTicketButton = findViewById(2131230930);
        pinCodeInput = findViewById(2131231155);
        pinSubmitButton = findViewById(2131230931);
        TextView cashierHintText = findViewById(2131231660);
        cashierNameText = findViewById(2131231659);
        cashierMenuButton = findViewById(2131230932);
        View scanTicket = scanTicketButton;
        if (scanTicket != null) {
            scanTicket.setOnClickListener(new MainActionClickListener(this, 21));
        }
        View pinSubmit = pinSubmitButton;
        // PIN submit is wired only when both the button and its field exist. The field's editor
        // action submits as well.
        if (pinSubmit != null && pinCodeInput != null) {
            pinSubmit.setOnClickListener(new MainActionClickListener(this, 11));
            pinCodeInput.setOnEditorActionListener(new PinSubmitEditorListener(this));
        }
        routerMenuButton = findViewById(2131230890);
        scanQrButton = findViewById(2131230955);
        voiceAssistantSwitch = findViewById(2131231492);
        if (voiceAssistantSwitch != null) {
            // The switch starts from the stored preference, defaulting to on, the same default
            // that speak uses.
            boolean voiceEnabled = getSharedPreferences("AuraPrefs", 0).getBoolean("voice_assistant_enabled", true);
            voiceAssistantSwitch.setChecked(voiceEnabled);
            voiceAssistantSwitch.setOnCheckedChangeListener(new CheckedChangeDispatcher(this, 1));
        }
        helpButton = findViewById(2131230924);
        consoleText = findViewById(2131231700);
        consoleScroll = findViewById(2131231432);
        View consoleClear = findViewById(2131230845);
        if (consoleClear != null) {
            consoleClear.setOnClickListener(new MainActionClickListener(this, 12));
        }
        upgradeBannerView = findViewById(2131231395);
        trialBanner = findViewById(2131231241);
        trialBannerText = findViewById(2131231698);
        trialBannerButton = findViewById(2131230989);
        guestModeCard = findViewById(2131231002);
        linkAccountButton = findViewById(2131230912);
        accountSubtitleText = findViewById(2131231683);
        accountSubscriptionText = findViewById(2131231682);
        subBadgeStatus = findViewById(2131231690);
        subTitleText = findViewById(2131231693);
        subDetailsText = findViewById(2131231692);
        subLimitsText = findViewById(2131231694);
        subStateText = findViewById(2131231691);
        subUpgradeBtn = findViewById(2131230824);
        subManageButton = findViewById(2131230916);
        subHistoryButton = findViewById(2131230923);
        accountLogoutButton = findViewById(2131230915);
        // Bottom navigation items: three use ButtonClickListener, and the inventory item uses
        // MainActionClickListener mode 3. These four views, and the two ids looked up next, are
        // used without null checks.
        navHomeItem.setOnClickListener(new ButtonClickListener(this, 1));
        navRouterItem.setOnClickListener(new ButtonClickListener(this, 11));
        navPosItem.setOnClickListener(new ButtonClickListener(this, 22));
        navInventoryItem.setOnClickListener(new MainActionClickListener(this, 3));
        findViewById(2131231010).setOnClickListener(new MainActionClickListener(this, 5));
        findViewById(2131231012).setOnClickListener(new MainActionClickListener(this, 6));
        View disconnect = disconnectButton;
        if (disconnect != null) {
            disconnect.setOnClickListener(new MainActionClickListener(this, 7));
        }
        routerStatusText.setOnClickListener(new MainActionClickListener(this, 8));
        routerStatusBar.setOnClickListener(new MainActionClickListener(this, 9));
        routerStatusText.setOnLongClickListener(new PinEntryLongClickListener(this, 1));
        routerStatusBar.setOnLongClickListener(new PinEntryLongClickListener(this, 0));
        View upgradeBanner = upgradeBannerView;
        if (upgradeBanner != null) {
            upgradeBanner.setOnClickListener(new ButtonClickListener(this, 2));
        }
        View help = helpButton;
        if (help != null) {
            help.setOnClickListener(new ButtonClickListener(this, 3));
        }
        View menu = menuButton;
        if (menu != null && drawerLayout != null) {
            menu.setOnClickListener(new ButtonClickListener(this, 4));
        }
        View routersItem = navRoutersView;
        if (routersItem != null) {
            routersItem.setOnClickListener(new ButtonClickListener(this, 5));
        }
        View plansItem = navPlansView;
        if (plansItem != null) {
            plansItem.setOnClickListener(new ButtonClickListener(this, 6));
        }
        View vouchersItem = navVouchersView;
        if (vouchersItem != null) {
            vouchersItem.setOnClickListener(new ButtonClickListener(this, 7));
        }
        View portalItem = navPortalView;
        if (portalItem != null) {
            portalItem.setOnClickListener(new ButtonClickListener(this, 8));
        }
        View sessionsItem = navSessionsView;
        if (sessionsItem != null) {
            sessionsItem.setOnClickListener(new ButtonClickListener(this, 9));
        }
        View reportsItem = navReportsView;
        if (reportsItem != null) {
            reportsItem.setOnClickListener(new ButtonClickListener(this, 10));
        }
        View settingsItem = navSettingsView;
        if (settingsItem != null) {
            settingsItem.setOnClickListener(new ButtonClickListener(this, 12));
        }
        View printersItem = navPrintersView;
        if (printersItem != null) {
            printersItem.setOnClickListener(new ButtonClickListener(this, 13));
        }
        View vouchersTab = vouchersTabButton;
        if (vouchersTab != null) {
            vouchersTab.setOnClickListener(new ButtonClickListener(this, 14));
        }
        View sessionsTab = sessionsTabButton;
        if (sessionsTab != null) {
            sessionsTab.setOnClickListener(new ButtonClickListener(this, 15));
        }
        TextView search = searchInput;
        if (search != null) {
            search.addTextChangedListener(new ActivityTextWatcher(this, 0));
        }
        View allFilter = filterAllButton;
        if (allFilter != null) {
            allFilter.setOnClickListener(new ButtonClickListener(this, 16));
        }
        View availableFilter = filterAvailableButton;
        if (availableFilter != null) {
            availableFilter.setOnClickListener(new ButtonClickListener(this, 17));
        }
        View onlineFilter = filterOnlineButton;
        if (onlineFilter != null) {
            onlineFilter.setOnClickListener(new ButtonClickListener(this, 18));
        }
        View usedFilter = filterUsedButton;
        if (usedFilter != null) {
            usedFilter.setOnClickListener(new ButtonClickListener(this, 19));
        }
        View addPlan = addPlanButton;
        if (addPlan != null) {
            addPlan.setOnClickListener(new ButtonClickListener(this, 20));
        }
        View batchCancel = batchCancelButton;
        if (batchCancel != null) {
            batchCancel.setOnClickListener(new ButtonClickListener(this, 21));
        }
        View refreshSessions = refreshSessionsButton;
        if (refreshSessions != null) {
            refreshSessions.setOnClickListener(new ButtonClickListener(this, 23));
        }
        View historyItem = navHistoryView;
        if (historyItem != null) {
            historyItem.setOnClickListener(new ButtonClickListener(this, 24));
        }
        View accountItem = navAccountView;
        if (accountItem != null) {
            accountItem.setOnClickListener(new ButtonClickListener(this, 25));
        }
        View supportItem = navSupportView;
        if (supportItem != null) {
            supportItem.setOnClickListener(new ButtonClickListener(this, 26));
        }
        View logsItem = navLogsView;
        if (logsItem != null) {
            logsItem.setOnClickListener(new ButtonClickListener(this, 27));
        }
        View plansShortcut = plansShortcutButton;
        if (plansShortcut != null) {
            plansShortcut.setOnClickListener(new ButtonClickListener(this, 28));
        }
        View printersShortcut = printersShortcutButton;
        if (printersShortcut != null) {
            printersShortcut.setOnClickListener(new ButtonClickListener(this, 29));
        }
        View batchShortcut = batchShortcutButton;
        if (batchShortcut != null) {
            batchShortcut.setOnClickListener(new MainActionClickListener(this, 0));
        }
        View printerTest = printerTestButton;
        if (printerTest != null) {
            printerTest.setOnClickListener(new MainActionClickListener(this, 1));
        }
        View savedRoutersAction = savedRoutersActionButton;
        if (savedRoutersAction != null) {
            savedRoutersAction.setOnClickListener(new MainActionClickListener(this, 2));
        }
        View addRouter = addRouterButton;
        if (addRouter != null) {
            addRouter.setOnClickListener(new MainActionClickListener(this, 4));
        }
        // scanRouterQrButton is used without a null check.
        scanRouterQrButton.setOnClickListener(new MainShortcutClickListener(this, 14));
        View scanShortcut = findViewById(2131230972);
        if (scanShortcut != null) {
            scanShortcut.setOnClickListener(new MainShortcutClickListener(this, 15));
        }
        MaterialButton discoveryRefresh = discoveryRefreshButton;
        if (discoveryRefresh != null) {
            ClickBinder.bind(this, 16, discoveryRefresh);
        }
        MaterialButton manualAdd = manualAddButton;
        if (manualAdd != null) {
            ClickBinder.bind(this, 17, manualAdd);
        }
        MaterialButton primaryAction = primaryActionButton;
        if (primaryAction != null) {
            ClickBinder.bind(this, 18, primaryAction);
        }
        View guide = guideCard;
        if (guide != null) {
            guide.setOnClickListener(new MainShortcutClickListener(this, 19));
        }
        routerMenuButton.setOnClickListener(new MainActionClickListener(this, 26));
        View posShortcut = findViewById(2131230925);
        if (posShortcut != null) {
            posShortcut.setOnClickListener(new MainActionClickListener(this, 27));
        }
        View designerShortcut = findViewById(2131230895);
        if (designerShortcut != null) {
            designerShortcut.setOnClickListener(new MainActionClickListener(this, 28));
        }
        View scanQr = scanQrButton;
        if (scanQr != null) {
            scanQr.setOnClickListener(new MainActionClickListener(this, 29));
            scanQrButton.setOnLongClickListener(new PinEntryLongClickListener(this, 2));
        }
        View routerTools = routerToolsButton;
        if (routerTools != null) {
            routerTools.setOnClickListener(new MenuClickListener(this, 0));
        }
        View traffic = trafficCard;
        if (traffic != null) {
            traffic.setOnClickListener(new MenuClickListener(this, 1));
        }
        // This must run before applyModeUi and before any batch-screen showScreen call, because it
        // fills voucherPlans and resolves selectedPlan.
        renderPlanGrid();
        // subUpgradeBtn, subManageButton, subHistoryButton and accountLogoutButton are bound
        // without null checks.
        ClickBinder.bind(this, 22, subUpgradeBtn);
        MaterialButton bannerButton = trialBannerButton;
        if (bannerButton != null) {
            ClickBinder.bind(this, 23, bannerButton);
        }
        MaterialButton linkButton = linkAccountButton;
        if (linkButton != null) {
            ClickBinder.bind(this, 24, linkButton);
        }
        ClickBinder.bind(this, 25, subManageButton);
        ClickBinder.bind(this, 26, subHistoryButton);
        MaterialButton secondaryAction = secondaryActionButton;
        if (secondaryAction != null) {
            ClickBinder.bind(this, 27, secondaryAction);
        }
        MaterialButton tertiaryAction = tertiaryActionButton;
        if (tertiaryAction != null) {
            ClickBinder.bind(this, 28, tertiaryAction);
        }
        ClickBinder.bind(this, 29, accountLogoutButton);
        manualConnectButton.setOnClickListener(new MainActionClickListener(this, 22));
        // applyModeUi may call showScreen and open the PIN pad, so every view field above must
        // already be bound.
        applyModeUi();
        updateRouterHeader();
        // Discovery starts at launch, whichever screen ends up showing.
        startRouterDiscovery();
        // The result only re-renders the printer list if the printer screen is showing when the
        // answer arrives.
        checkBluetoothPermissions();
        // MainTask mode 7 runs on a new thread at launch.
        new Thread(new MainTask(this, 7)).start();
        CloudApiClient cache = taskExecutor;
        if (cache != null) {
            // The cloud client is handed to DispatchRunnable mode 3 on its own thread.
            new Thread(new DispatchRunnable(this, 3, cache)).start();
        }
        try {
            // TextToSpeech starts up asynchronously and reports to TtsInitListener. If the
            // constructor throws, voiceEngine stays null, and speak handles that case.
            voiceEngine = new TextToSpeech(getApplicationContext(), new TtsInitListener(this));
        } catch (Exception e) {}
        // Posted on the main looper, 600 ms after creation.
        uiHandler.postDelayed(new MainTask(this, 3), 600L);
    }

    /**
     * Cancels any pending idle task so it cannot run while the activity is in the background;
     * onResume arms it again.
     */
    @Override
    public final void onPause() {
        super.onPause();
        mainHandler.removeCallbacks(refreshTask);
    }

    /**
     * Arms the idle timer again and starts CloudRequestRunnable mode 0 with the stored email and
     * router MAC. It refreshes the guide card, then the live screen: a router session on the
     * cashier screen, or a discovery rescan on the routers screen.
     */
    @Override
    public final void onResume() {
        super.onResume();
        scheduleIdleLock();
        String email = sessionStore.getUserEmail();
        String routerMac = sessionStore.getRouterMac();
        // This runs on every resume, so the cloud request repeats each time the activity returns
        // to the foreground.
        new Thread(new CloudRequestRunnable(this, email, routerMac, 0)).start();
        updateGuideCard();
        if (sessionStore.hasRouterIp() && currentScreen == CASHIER_SCREEN) {
            startRouterSession();
        } else if (currentScreen == ROUTERS_SCREEN) {
            MndpDiscovery engine = mndpDiscovery;
            if (engine != null) {
                engine.rescan();
            }
        }
    }

    /**
     * Builds a checklist row for the setup guide: an icon beside a vertical title and detail
     * column. Gravity 16 (CENTER_VERTICAL) centres the icon, and the zero-width weighted column
     * takes the rest of the width.
     */
    public final void addStepRow(LinearLayout container, String icon, String title, String detail) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(0);
        row.setGravity(16);
        row.setPadding(0, 4, 0, 4);
        TextView iconText = new TextView(this);
        iconText.setText(icon);
        iconText.setTextSize(14.0F);
        iconText.setPadding(0, 0, 8, 0);
        LinearLayout textColumn = new LinearLayout(this);
        textColumn.setOrientation(1);
        textColumn.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
        TextView titleText = new TextView(this);
        titleText.setText(title);
        titleText.setTextSize(12.0F);
        titleText.setTextColor(-15195857);
        titleText.setTypeface(null, 1);
        TextView detailText = new TextView(this);
        detailText.setText(detail);
        detailText.setTextSize(11.0F);
        detailText.setTextColor(-10193781);
        textColumn.addView(titleText);
        textColumn.addView(detailText);
        row.addView(iconText);
        row.addView(textColumn);
        container.addView(row);
    }

    /**
     * Pushes plan profiles to the stored router through ProvisionTask mode 0 on a new thread,
     * behind a non-cancelable progress dialog. Without a router it shows a toast and redirects to
     * the routers screen.
     */
    public final void syncPlansToRouter() {
        if (!sessionStore.hasRouterIp()) {
            Toast.makeText(this, "Conecta primero un router MikroTik para sincronizar perfiles.", Toast.LENGTH_SHORT).show();
            showScreen(ROUTERS_SCREEN);
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("\u26a1 Sincronizando Perfiles en MikroTik");
        progressDialog.setMessage("Configurando perfiles de usuario y l\u00edmites de velocidad...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        String host = sessionStore.getRouterIp();
        String user = sessionStore.getRouterUser();
        String pass = sessionStore.getRouterPass();
        int apiPort = sessionStore.getRouterApiPort();
        int httpPort = sessionStore.getRouterHttpPort();

        new Thread(new ProvisionTask(this, host, user, pass, apiPort, httpPort, progressDialog, 0)).start();
    }

    /**
     * Appends a line to the on-screen console by rewriting the whole text with a newline and "> "
     * before the message. Existing text "a" plus message "b" becomes "a", a newline, then "> b".
     * It touches views directly, so it must be called on the main thread.
     */
    public final void appendLog(String message) {
        String current = consoleText.getText().toString();
        consoleText.setText(current + "\n> " + message);
        View scroll = consoleScroll;
        if (scroll != null) {
            // Posting to the scroll view runs MainTask mode 12 after the new text has been laid
            // out.
            scroll.post(new MainTask(this, 12));
        }
    }

    /**
     * Flips the anti-tethering rule on the stored router. It enables the rule when antiShareState
     * is null or inactive and disables it when active. A blocking progress dialog names the
     * direction. AntiTetheringTask receives the credentials, the direction and the dialog on a new
     * thread.
     */
    public final void toggleAntiTethering() {
        if (!sessionStore.hasRouterIp()) {
            Toast.makeText(this, "Conecta primero un router MikroTik.", 0).show();
            return;
        }
        String host = sessionStore.getRouterIp();
        String user = sessionStore.getRouterUser();
        String password = sessionStore.getRouterPass();
        int apiPort = sessionStore.getRouterApiPort();
        int httpPort = sessionStore.getRouterHttpPort();
        DeviceBindingState state = antiShareState;
        boolean enable;
        if (state != null && state.active) {
            enable = false;
        } else {
            enable = true;
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("\ud83d\udee1\ufe0f Protecci\u00f3n Anti-Compartir (TTL=1)");
        // The message starts with the activating or deactivating verb, chosen by the direction.
        progressDialog.setMessage((enable ? "Activando" : "Desactivando").concat(" regla mangle en MikroTik..."));
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new AntiTetheringTask(this, host, user, password, apiPort, httpPort, enable, progressDialog)).start();
    }

    /**
     * Paints the subscription card, the trial banner and the account line from the given values,
     * and does nothing once the activity is finishing or destroyed. The plan label prefers
     * tierName, then maps known plan keys, then capitalises any other key. There are three states:
     * "active", "trialing", and anything else, which is shown as expired. The manage button stays
     * visible except on a trial where active is false. Each branch returns early when
     * subManageButton is null.
     */
    public final void updateSubscriptionUi(String status, String plan, String tierName, int routerCount,
            int maxRouters, int voucherCount, int maxVouchers, int trialDays, boolean active, boolean warning,
            boolean expired) {
        if (!isFinishing() && !isDestroyed()) {
            int manageVisibility = 0;
            String planLabel;
            if (tierName != null && !tierName.trim().isEmpty()) {
                planLabel = tierName;
            } else {
                // A null or "starter" plan keeps Starter. Any other unknown key is capitalised, so
                // "enterprise" becomes "Enterprise". That branch reads the first character, so
                // plan must be non-empty there.
                planLabel = "Starter";
                if (plan != null && !"starter".equalsIgnoreCase(plan)) {
                    if ("pro".equalsIgnoreCase(plan)) {
                        planLabel = "Comercial Pro";
                    } else if ("wisp".equalsIgnoreCase(plan)) {
                        planLabel = "Operador WISP";
                    } else if ("wisp_unlimited".equalsIgnoreCase(plan)) {
                        planLabel = "WISP Ilimitado";
                    } else {
                        planLabel = plan.substring(0, 1).toUpperCase() + plan.substring(1);
                    }
                }
            }
            if (subLimitsText != null) {
                // Any limit above 900000 is shown as infinity, for example "Routers: 3/10 •
                // Fichas: 120/∞".
                String voucherLimit = maxVouchers > 900000 ? "\u221e" : String.valueOf(maxVouchers);
                subLimitsText.setText("Routers: " + routerCount + "/" + maxRouters + " \u2022 Fichas: " + voucherCount
                        + "/" + voucherLimit);
            }
            if (trialBanner != null) {
                TextView bannerButton;
                String bannerAction;
                // Banner priority: expired with a non-active status shows the end-of-trial
                // message. Otherwise the banner hides unless warning is set on a non-active
                // status, which shows the countdown. Status is compared case-sensitively here.
                if (expired && !"active".equals(status)) {
                    trialBanner.setVisibility(0);
                    trialBanner.setBackgroundColor(-2349530);
                    trialBannerText.setText("\u26d4 Tu periodo de prueba ha finalizado. Elige un plan para reactivar la emisi\u00f3n de fichas.");
                    bannerButton = trialBannerButton;
                    bannerAction = "Ver Planes";
                    bannerButton.setText(bannerAction);
                } else if (!warning || "active".equals(status)) {
                    trialBanner.setVisibility(8);
                } else {
                    trialBanner.setVisibility(0);
                    trialBanner.setBackgroundColor(-2525434);
                    // The singular day word is used only for exactly 1: 1 reads "1 día", while 0
                    // or 2 read "días".
                    trialBannerText.setText(new StringBuilder("\u26a0\ufe0f Tu prueba vence en ").append(trialDays)
                            .append(trialDays == 1 ? " d\u00eda" : " d\u00edas")
                            .append(". Activa tu plan para no perder acceso.").toString());
                    bannerButton = trialBannerButton;
                    bannerAction = "Activar";
                    bannerButton.setText(bannerAction);
                }
            }
            View manageButton;
            if ("active".equals(status)) {
                TextView badge = subBadgeStatus;
                if (badge != null) {
                    badge.setText(planLabel.toUpperCase() + " ACTIVO");
                    subBadgeStatus.setTextColor(-15681151);
                }
                TextView title = subTitleText;
                if (title != null) {
                    title.setText(new StringBuilder("DorbeVo ").append(planLabel).append(" (").append(maxRouters)
                            .append(maxRouters == 1 ? " Router)" : " Routers)").toString());
                }
                if (subDetailsText != null) {
                    // The monthly price is chosen by plan key. Any key other than the three listed
                    // shows the base price.
                    String price = "pro".equalsIgnoreCase(plan) ? "$349.00 MXN"
                            : "wisp".equalsIgnoreCase(plan) ? "$699.00 MXN"
                            : "wisp_unlimited".equalsIgnoreCase(plan) ? "$1,199.00 MXN" : "$199.00 MXN";
                    String stock = maxVouchers > 900000 ? "Fichas ilimitadas" : maxVouchers + " fichas en stock";
                    subDetailsText.setText(price + " / mes \u00b7 " + stock);
                }
                TextView state = subStateText;
                if (state != null) {
                    state.setText("Suscripci\u00f3n Vigente");
                    subStateText.setTextColor(-15681151);
                }
                TextView accountText = accountSubscriptionText;
                if (accountText != null) {
                    accountText.setText("Suscripci\u00f3n: Plan " + planLabel + " (Activo)");
                    accountSubscriptionText.setTextColor(-15681151);
                }
                TextView upgradeButton = subUpgradeBtn;
                if (upgradeButton != null) {
                    upgradeButton.setText("\u2713 Plan " + planLabel + " Activo");
                    subUpgradeBtn.setEnabled(false);
                    subUpgradeBtn.setAlpha(0.6F);
                }
                manageButton = subManageButton;
                if (manageButton == null) {
                    return;
                }
            } else {
                boolean trialing = "trialing".equals(status);
                int expiredColor = -1096636;
                if (trialing) {
                    TextView badge = subBadgeStatus;
                    if (badge != null) {
                        badge.setText("14 D\u00cdAS DE PRUEBA");
                        subBadgeStatus.setTextColor(-15681151);
                    }
                    TextView title = subTitleText;
                    if (title != null) {
                        title.setText("Periodo de Prueba Gratuito");
                    }
                    TextView details = subDetailsText;
                    if (details != null) {
                        details.setText("Prueba de 14 d\u00edas \u00b7 1 Router \u00b7 50 fichas");
                    }
                    TextView state = subStateText;
                    if (state != null) {
                        state.setText(trialDays + " d\u00edas restantes");
                        // More than 2 remaining days uses one colour, and 2 or fewer use the same
                        // colour as the expired state.
                        subStateText.setTextColor(trialDays > 2 ? -278748 : expiredColor);
                    }
                    TextView accountText = accountSubscriptionText;
                    if (accountText != null) {
                        accountText.setText("Suscripci\u00f3n: Periodo de Prueba (" + trialDays + " d\u00edas)");
                        accountSubscriptionText.setTextColor(-278748);
                    }
                    TextView upgradeButton = subUpgradeBtn;
                    if (upgradeButton != null) {
                        upgradeButton.setText(trialDays <= 2 ? "\u26a0\ufe0f Activar Plan (desde $199 MXN)"
                                : "\ud83d\udcb3 Ver Planes (desde $199 MXN)");
                        subUpgradeBtn.setEnabled(true);
                        subUpgradeBtn.setAlpha(1.0F);
                    }
                    manageButton = subManageButton;
                    if (manageButton == null) {
                        return;
                    }
                    // This trial branch is the only place the manage button can become GONE, which
                    // happens when active is false.
                    if (!active) {
                        manageVisibility = 8;
                    }
                } else {
                    TextView badge = subBadgeStatus;
                    if (badge != null) {
                        badge.setText("SUSCRIPCI\u00d3N VENCIDA");
                        subBadgeStatus.setTextColor(-1096636);
                    }
                    TextView title = subTitleText;
                    if (title != null) {
                        title.setText("Suscripci\u00f3n Vencida");
                    }
                    TextView details = subDetailsText;
                    if (details != null) {
                        details.setText("Activa un plan para reactivar la emisi\u00f3n de fichas");
                    }
                    TextView state = subStateText;
                    if (state != null) {
                        state.setText("0 d\u00edas restantes");
                        subStateText.setTextColor(-1096636);
                    }
                    TextView accountText = accountSubscriptionText;
                    if (accountText != null) {
                        accountText.setText("Suscripci\u00f3n: Vencida");
                        accountSubscriptionText.setTextColor(-1096636);
                    }
                    TextView upgradeButton = subUpgradeBtn;
                    if (upgradeButton != null) {
                        upgradeButton.setText("\ud83d\udcb3 Renovar Plan (desde $199 MXN)");
                        subUpgradeBtn.setEnabled(true);
                        subUpgradeBtn.setAlpha(1.0F);
                    }
                    manageButton = subManageButton;
                    if (manageButton == null) {
                        return;
                    }
                }
            }
            manageButton.setVisibility(manageVisibility);
        }
    }

    /**
     * Offers four plans. The tapped index selects the key at the same position in planKeys for
     * DialogClickListener2 mode 2, so both arrays must keep the same order.
     */
    public final void showPlanChooser() {
        String[] planOptions = {"Starter: $199 MXN / mes (1 Router \u2022 400 Fichas)",
                "Comercial Pro: $349 MXN / mes (2 Routers \u2022 1,200 Fichas)",
                "Operador WISP: $699 MXN / mes (5 Routers \u2022 4,000 Fichas)",
                "WISP Ilimitado: $1,199 MXN / mes (10 Routers \u2022 Ilimitadas)"};
        String[] planKeys = {"starter", "pro", "wisp", "wisp_unlimited"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Elige tu Plan DorbeVo");
        builder.setItems(planOptions, new DialogClickListener2(this, planKeys, 2));
        builder.setNegativeButton("Cancelar", null);
        builder.show();
    }

    /**
     * Shows a blocking progress dialog and runs the audit through the ProvisionTask constructor
     * that takes a RouterHolder and no mode number.
     */
    public final void runSecurityAudit(RouterHolder router, String user, String password, int apiPort,
            int httpPort) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("\ud83d\udd0d Diagn\u00f3stico de Seguridad");
        progressDialog.setMessage("Analizando compatibilidad, almacenamiento y perfiles del MikroTik...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new ProvisionTask(this, router, user, password, apiPort, httpPort, progressDialog)).start();
    }

    /**
     * Refreshes the header and the router card from the stored connection. When connected, store
     * mode shows the store name with the prepaid balance or consignment and hides the owner tools.
     * Owner mode shows name and IP, keeps the tools visible and starts a router session. When
     * disconnected, it shows neutral texts, hides router tools and stats and resets the stats to
     * placeholders. Both paths then refresh every discovered router card.
     */
    public final void updateRouterHeader() {
        boolean connected = sessionStore.hasRouterIp();
        String ip = sessionStore.getRouterIp();
        String name = sessionStore.getRouterName();
        int hiddenVisibility = 8;
        if (connected) {
            if (name == null || name.trim().isEmpty()) {
                name = "MikroTik";
            }
            View statusBar;
            int statusColor;
            if (sessionStore.isPosMode()) {
                // The balance is stored in cents, so 12345 shows as "Saldo: $123.45", using the
                // device locale's decimal separator.
                String balanceStr = "prepaid".equalsIgnoreCase(sessionStore.getBusinessMode())
                        ? "Saldo: $"
                        .concat(String.format(Locale.getDefault(), "%.2f",
                        Double.valueOf(((SharedPreferences) sessionStore.prefs).getLong("pos_prepaid_balance_cents", 0L) / 100.0)))
                        : "Consignaci\u00f3n";
                routerStatusText.setText(sessionStore.getStoreName() + " \u00b7 " + balanceStr);
                statusBar = routerStatusBar;
                statusColor = -14395451;
            } else {
                routerStatusText.setText(name + " \u00b7 " + ip);
                statusBar = routerStatusBar;
                statusColor = -15309516;
            }
            statusBar.setBackgroundTintList(ColorStateList.valueOf(statusColor));
            activeRouterNameText.setText(name);
            activeRouterIpText.setText("IP: " + ip + " (Conectado)");
            boolean posMode = sessionStore.isPosMode();
            View disconnect = disconnectButton;
            if (disconnect != null) {
                disconnect.setVisibility(posMode ? 8 : 0);
            }
            View routerTools = routerToolsButton;
            if (routerTools != null) {
                routerTools.setVisibility(posMode ? 8 : 0);
            }
            View refresh = refreshRouterButton;
            if (refresh != null) {
                refresh.setVisibility(posMode ? 8 : 0);
            }
            View traffic = trafficCard;
            if (traffic != null) {
                traffic.setVisibility(!posMode ? 0 : hiddenVisibility);
            }
            if (!posMode) {
                // Only owner mode starts a session from here; in store mode, showScreen starts one
                // when the cashier screen opens.
                startRouterSession();
            }
        } else {
            routerStatusText.setText("Sin router conectado");
            routerStatusBar.setBackgroundTintList(ColorStateList.valueOf(-11378575));
            activeRouterNameText.setText("Sin router seleccionado");
            activeRouterIpText.setText("Toca en 'Routers' para conectar tu MikroTik");
            View disconnect = disconnectButton;
            if (disconnect != null) {
                disconnect.setVisibility(8);
            }
            View routerTools = routerToolsButton;
            if (routerTools != null) {
                routerTools.setVisibility(8);
            }
            View refresh = refreshRouterButton;
            if (refresh != null) {
                refresh.setVisibility(8);
            }
            View ispStatus = antiShareLabel;
            if (ispStatus != null) {
                ispStatus.setVisibility(8);
            }
            View antiShare = antiShareRow;
            if (antiShare != null) {
                antiShare.setVisibility(8);
            }
            View ispRow = ispDiagnosticsRow;
            if (ispRow != null) {
                ispRow.setVisibility(8);
            }
            View traffic = trafficCard;
            if (traffic != null) {
                traffic.setVisibility(8);
            }
            TextView total = trafficTotal;
            if (total != null) {
                total.setText("--");
            }
            TextView progress = statWeekText;
            if (progress != null) {
                progress.setText("--%");
            }
            TextView secondaryProgress = statMonthText;
            if (secondaryProgress != null) {
                secondaryProgress.setText("--%");
            }
            TextView vouchers = voucherTotal;
            if (vouchers != null) {
                vouchers.setText("0");
            }
        }
        // Connect buttons on discovered cards are recoloured to match the new connection state.
        for (RouterHolder router : (ArrayList<RouterHolder>) discoveredRouters) {
            updateDiscoveredRouterCard(router);
        }
    }

    /**
     * Counts finished setup steps, from 0 to 4: router stored, plans stored while a router is
     * stored, portal installed or named, and any voucher issued. The last two count independently
     * of the first two, so a portal plus a voucher with no router gives 2. Callers multiply the
     * result by 25 to get a percentage.
     */
    public final int countCompletedSteps() {
        int steps = sessionStore.hasRouterIp() ? 1 : 0;
        if (sessionStore.hasRouterIp() && sessionStore.getVoucherPlans().size() > 0) {
            steps++;
        }
        SharedPreferences portalPrefs = getSharedPreferences("AuraPortalConfig", 0);
        if (portalPrefs.getBoolean("portal_installed_in_router", false)
                || portalPrefs.contains("hotspot_name")) {
            steps++;
        }
        return getSharedPreferences("DorbeVoSession", 0).getBoolean("has_issued_any_voucher", false) ? steps + 1 : steps;
    }

    /**
     * Shows the anti-tethering row only when a router is stored. An active state shows the
     * filtered-packet count and the target, with a disable action. Otherwise an inactive line
     * names the target, falling back to a fixed word when state is null or its target is empty. If
     * the toggle button is null, the method returns after the status text has been set.
     */
    public final void updateAntiShareRow(DeviceBindingState state) {
        if (antiShareRow == null) {
            return;
        }
        if (!sessionStore.hasRouterIp()) {
            antiShareRow.setVisibility(8);
            return;
        }
        antiShareRow.setVisibility(0);
        TextView button;
        int color;
        if (state != null && state.active) {
            TextView statusText = antiShareStatusText;
            if (statusText != null) {
                statusText.setText("Activo \u00b7 " + state.filteredPackets + " paquetes filtrados (" + state.target + ")");
                antiShareStatusText.setTextColor(-15681151);
            }
            TextView toggle = antiShareToggleButton;
            if (toggle == null) {
                return;
            }
            toggle.setText("Desactivar");
            button = antiShareToggleButton;
            color = -1096636;
        } else {
            if (antiShareStatusText != null) {
                // When state is non-null, its target must be non-null as well, because isEmpty is
                // called on it.
                String target = state != null && !state.target.isEmpty() ? state.target : "Hotspot";
                antiShareStatusText.setText("Inactivo \u00b7 Toca para proteger " + target);
                antiShareStatusText.setTextColor(-10193781);
            }
            TextView toggle = antiShareToggleButton;
            if (toggle == null) {
                return;
            }
            toggle.setText("Activar (TTL=1)");
            button = antiShareToggleButton;
            color = -11581723;
        }
        button.setTextColor(color);
        antiShareToggleButton.setStrokeColor(ColorStateList.valueOf(color));
    }

    /**
     * Returns true only when every needed permission is granted. Otherwise it requests the missing
     * ones with code 1001 and returns false. Connect and scan are checked from API 31 on, and fine
     * location on every version. The answer arrives in onRequestPermissionsResult.
     */
    public final boolean checkBluetoothPermissions() {
        ArrayList missing = new ArrayList<>();
        // API 31 is Android 12, where Bluetooth connect and scan became runtime permissions.
        // checkSelfPermission returns 0 for PERMISSION_GRANTED.
        if (Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") != 0) {
                missing.add("android.permission.BLUETOOTH_CONNECT");
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_SCAN") != 0) {
                missing.add("android.permission.BLUETOOTH_SCAN");
            }
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            missing.add("android.permission.ACCESS_FINE_LOCATION");
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, (String[]) missing.toArray(new String[0]), 1001);
            return false;
        }
        return true;
    }

    /**
     * Redraws the sample voucher for the plan selected in planSpinner. It does nothing without a
     * spinner or with no plans. A name containing "turbo", or one of four listed profile names,
     * marks the plan as turbo, which changes the brand banner and the card background. The price
     * is rounded to a whole number, and the sample code is built from the prefix field. A 180 px
     * QR encodes a login link carrying that code.
     */
    public final void updateVoucherPreview() {
        if (planSpinner != null && !voucherPlans.isEmpty()) {
            int selectedItemPosition = planSpinner.getSelectedItemPosition();
            // A position of -1 (nothing selected) or one past the end falls back to plan 0.
            VoucherPlan plan = (VoucherPlan) (selectedItemPosition >= 0 && selectedItemPosition < voucherPlans.size()
                    ? voucherPlans.get(selectedItemPosition) : voucherPlans.get(0));
            if (plan == null) {
                return;
            }
            String name = plan.name;
            boolean turbo;
            // The turbo check needs a non-null name even for the profile-name matches.
            if (name != null && (name.toLowerCase().contains("turbo") || "aura-1d-turbo".equals(plan.profileName)
                    || "aura-3d-turbo".equals(plan.profileName) || "aura-7d-turbo".equals(plan.profileName)
                    || "aura-30d-turbo".equals(plan.profileName))) {
                turbo = true;
            } else {
                turbo = false;
            }
            TextView brandText = previewBrandText;
            if (brandText != null) {
                brandText.setText(turbo ? "\u2605 TURBO \u00b7 AURATICKET \u2605" : "HOTSPOT.EXAMPLE");
                if (turbo) {
                    previewBrandText.setBackgroundResource(2131165323);
                    previewBrandText.setPadding(8, 2, 8, 2);
                } else {
                    previewBrandText.setBackground(null);
                    previewBrandText.setPadding(0, 0, 0, 0);
                }
            }
            TextView planName = previewPlanName;
            if (planName != null) {
                planName.setText(plan.name);
            }
            if (previewPriceText != null) {
                // Math.round rounds to the nearest whole number, so 15.50 shows as "$16" and 15.49
                // as "$15".
                int roundedPrice = (int) Math.round(plan.getPriceDouble());
                previewPriceText.setText("$" + roundedPrice);
            }
            EditText prefixInput = batchPrefixInput;
            String prefix;
            if (prefixInput != null) {
                prefix = prefixInput.getText().toString().trim();
            } else {
                prefix = "";
            }
            String sampleCode;
            // The sample code is the prefix followed by a fixed four-digit tail, so prefix "AB"
            // gives "AB9104". With no prefix, a fixed eight-digit sample is shown.
            if (prefix.isEmpty()) {
                sampleCode = "84729104";
            } else {
                sampleCode = prefix.concat("9104");
            }
            TextView codeText = previewCodeText;
            if (codeText != null) {
                codeText.setText(sampleCode);
            }
            View cardLayout = previewCardLayout;
            if (cardLayout != null) {
                cardLayout.setBackgroundResource(turbo ? 2131165319 : 2131165318);
            }
            if (previewDetailsText != null) {
                // More than 1 shared user is shown as a plural device count, and 0 or 1 as one
                // device. Empty time and rate limits show fixed words.
                String devices = plan.sharedUsers > 1 ? plan.sharedUsers + " Dispositivos" : "1 Dispositivo";
                String timeLimit = plan.timeLimit;
                String timeText = timeLimit != null && !timeLimit.isEmpty() ? plan.timeLimit : "Corrido";
                String rateLimit = plan.rateLimit;
                String rateText = rateLimit != null && !rateLimit.isEmpty() ? plan.rateLimit : "Full Vel";
                previewDetailsText.setText(devices + " \u2022 " + timeText + " \u2022 " + rateText);
            }
            TextView domainText = previewDomainText;
            if (domainText != null) {
                domainText.setText("hotspot.example");
            }
            if (previewQrImage != null) {
                try {
                    // Encoding errors are ignored, and the previous QR image stays in place.
                    Bitmap bitmap = new BarcodeEncoder()
                            .encodeBitmap("http://hotspot.example/login?dst=1&username=" + sampleCode,
                                    BarcodeFormat.QR_CODE, 180, 180);
                    previewQrImage.setImageBitmap(bitmap);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Closes the start drawer only when it is open, and does nothing when there is no drawer.
     */
    public final void closeDrawer() {
        DrawerLayout drawer = drawerLayout;
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawers();
            }
        }
    }

    /**
     * Shows the setup guide card with its progress in owner mode until the guide is completed or
     * dismissed. When all four steps are done, it stores guide_completed and hides the card, so
     * the card stays hidden on later calls even if a step is undone. Store mode always hides the
     * card.
     */
    public final void updateGuideCard() {
        if (guideCard == null) {
            return;
        }
        if (!sessionStore.isPosMode() && !((SharedPreferences) sessionStore.prefs).getBoolean("guide_completed", false)
                && !((SharedPreferences) sessionStore.prefs).getBoolean("guide_dismissed", false)) {
            // Example: 3 completed steps show "3 de 4" and set the bar to 75%.
            int completed = countCompletedSteps();
            if (completed < 4) {
                guideCard.setVisibility(0);
                int percent = completed * 25;
                TextView progressText = guideProgressText;
                if (progressText != null) {
                    progressText.setText("Progreso: " + completed + " de 4 pasos completados (" + percent + "%)");
                }
                ProgressBar progressBar = guideProgressBar;
                if (progressBar != null) {
                    progressBar.setProgress(percent);
                }
                return;
            }
            ((SharedPreferences) sessionStore.prefs).edit().putBoolean("guide_completed", true).apply();
        }
        guideCard.setVisibility(8);
    }

    /**
     * Shows a progress view at step 1 of 3 naming the router host. It then starts
     * MultiTaskRunnable mode 5 with the router and that view on a new thread.
     */
    public final void connectSavedRouter(SavedRouter router) {
        ProgressView progressView = DialogHelper.showProgress(
                this,
                "\ud83d\udd0c",
                "Conectando con MikroTik",
                "Verificando enlace y estado..."
        );
        progressView.updateProgress(1, 3, "Verificando credenciales en " + router.host + "...");
        progressView.postLog("Conectando con " + router.name + " (" + router.host + ")...");
        new Thread(new MultiTaskRunnable(this, router, progressView, 5)).start();
    }

    /**
     * Draws four dots, filled for each typed digit and hollow for the rest, separated by spaces
     * with the trailing space trimmed. Two digits give two filled dots then two hollow ones. Five
     * or more digits still show four filled dots.
     */
    public final void updatePinDisplay() {
        if (pinDisplay == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int len = pinBuffer.length();
        for (int i = 0; i < 4; i++) {
            sb.append(i < len ? "\u25cf   " : "\u25cb   ");
        }
        pinDisplay.setText(sb.toString().trim());
    }

    /**
     * Inflates one grid card with width 0 and weight 1, so two cards split a row evenly and a
     * single card fills it. A tap selects the plan through VoucherPlanClickListener mode 1. A long
     * press goes to RouterLongClickListener mode 1 with the plan.
     */
    public final View createPlanCard(VoucherPlan plan, LinearLayout row, int marginEnd, int marginStart) {
        View card = LayoutInflater.from(this).inflate(2131427404, row, false);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
        params.setMarginEnd(marginEnd);
        params.setMarginStart(marginStart);
        card.setLayoutParams(params);
        TextView nameText = card.findViewById(2131231656);
        TextView priceText = card.findViewById(2131231657);
        TextView subtitleText = card.findViewById(2131231658);
        nameText.setText(plan.name);
        priceText.setText("($" + plan.price + ")");
        subtitleText.setText(plan.getDisplaySubtitle());
        card.setOnClickListener(new VoucherPlanClickListener(this, plan, 1));
        card.setOnLongClickListener(new RouterLongClickListener(this, plan, 1));
        return card;
    }

    /**
     * Restyles every card in planCardViews. The card whose key equals selectedPlan's id gets the
     * highlight background and a 2 dp stroke; the rest get a plain background and a 1 dp stroke.
     * Text colours are reset the same way on every card. It does nothing when no plan is selected.
     */
    public final void highlightSelectedPlan() {
        if (selectedPlan == null) {
            return;
        }
        for (Map.Entry entry : (Set<Map.Entry>) planCardViews.entrySet()) {
            String planId = (String) entry.getKey();
            View card = (View) entry.getValue();
            MaterialCardView cardView = card.findViewById(2131231005);
            TextView nameText = card.findViewById(2131231656);
            TextView priceText = card.findViewById(2131231657);
            TextView subtitleText = card.findViewById(2131231658);
            float density;
            float strokeDp;
            if (planId.equals(selectedPlan.id)) {
                cardView.setCardBackgroundColor(-1380100);
                cardView.setStrokeColor(-14395451);
                density = getResources().getDisplayMetrics().density;
                strokeDp = 2.0F;
            } else {
                cardView.setCardBackgroundColor(-1);
                cardView.setStrokeColor(-2235672);
                density = getResources().getDisplayMetrics().density;
                strokeDp = 1.0F;
            }
            cardView.setStrokeWidth((int) (density * strokeDp));
            nameText.setTextColor(-15195857);
            priceText.setTextColor(-14395451);
            subtitleText.setTextColor(-11378575);
        }
    }

    /**
     * Dismisses the pad and clears the reference only when it is showing. A pad that exists but is
     * hidden keeps its reference until showPosPinPad replaces it.
     */
    public final void dismissPinDialog() {
        Dialog dialog = posDialog;
        if (dialog != null && dialog.isShowing()) {
            posDialog.dismiss();
            posDialog = null;
        }
    }

    /**
     * Finds a card by the mac and ip key and refreshes its name, its IP and model line, and its
     * connect button. Routers with no card under that key are skipped. The identity replaces the
     * name only when non-empty, and the generic RouterOS model is left out of the IP line. The
     * button reads connected when this IP equals the stored router IP.
     */
    public final void updateDiscoveredRouterCard(RouterHolder router) {
        String key = router.mac + "_" + router.ip;
        View cardView = (View) discoveredRouterViews.get(key);
        if (cardView != null) {
            TextView nameText = cardView.findViewById(2131231623);
            TextView macIpText = cardView.findViewById(2131231624);
            MaterialButton connectButton = cardView.findViewById(2131230957);

            if (nameText != null && !router.identity.isEmpty()) {
                nameText.setText(router.identity);
            }
            if (macIpText != null) {
                String modelInfo = !router.model.isEmpty() && !router.model.equals("RouterOS") ? " \u00b7 " + router.model : "";
                macIpText.setText("IP: " + router.ip + modelInfo);
            }
            if (connectButton != null) {
                int color;
                if (sessionStore.hasRouterIp() && router.ip.equals(sessionStore.getRouterIp())) {
                    connectButton.setText("CONECTADO");
                    color = -15309516;
                } else {
                    connectButton.setText("CONECTAR");
                    color = -14395451;
                }
                connectButton.setBackgroundTintList(ColorStateList.valueOf(color));
            }
        }
    }

    /**
     * Shows a progress view on a 100-step scale naming the version. It then starts
     * LoginPostResultTask mode 6 with the URL, the view and the version on a new thread.
     */
    public final void startAppUpdate(String url, String version) {
        ProgressView progressView = DialogHelper.showProgress(this, "\ud83d\ude80", "Actualizando DorbeVo",
                "Iniciando descarga segura de v" + version + "...");
        progressView.updateProgress(1, 100, "Conectando al servidor...");
        new Thread(new LoginPostResultTask(this, url, progressView, version, 6)).start();
    }

    /**
     * Updates both count texts. The searching hint shows only while the count is 0 or below, and
     * is hidden once any router is found.
     */
    public final void updateDiscoveredCount(int count) {
        discoveredCountText.setText(count + " detectado(s)");
        discoveredCountBadge.setText(String.valueOf(count));
        if (count > 0) {
            discoveryHintText.setVisibility(8);
        } else {
            discoveryHintText.setVisibility(0);
            discoveryHintText.setText("Buscando routers MikroTik en tu red Wi-Fi (UDP 5678)...");
        }
    }

    /**
     * The three scan launchers are created during construction, each with its own
     * ScanResultCallback mode: 0 QR unlock, 1 store activation, 2 ticket. The voucher filter
     * starts at "ALL", and the tickets screen starts on the vouchers tab.
     */
    public MainActivity() {
        // registerForActivityResult must be called before the activity reaches STARTED, and doing
        // it at construction meets that rule.
        ScanContract unlockContract = new ScanContract();
        unlockQrLauncher = registerForActivityResult(unlockContract, new ScanResultCallback(this, 0));
        ScanContract storeActivationContract = new ScanContract();
        storeActivationLauncher = registerForActivityResult(storeActivationContract, new ScanResultCallback(this, 1));
        ScanContract ticketContract = new ScanContract();
        ticketScanLauncher = registerForActivityResult(ticketContract, new ScanResultCallback(this, 2));
        // Collections, flags and handlers get their starting values here, before onCreate runs.
        savedRouters = new ArrayList<>();
        generatedPins = new ArrayList<>();
        voucherFilter = "ALL";
        allVouchers = new ArrayList<>();
        showingVouchersTab = true;
        antiShareState = null;
        lastIspStatus = null;
        isSyncing = false;
        voucherPlans = new ArrayList<>();
        selectedPlan = null;
        planCardViews = new HashMap<>();
        uiHandler = new Handler(Looper.getMainLooper());
        discoveredRouters = new ArrayList<>();
        discoveredRouterViews = new HashMap<>();
    }

    @Override
    public final void attachBaseContext(Context newBase) {
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        // Pins fontScale to 1.0 on a copy of the configuration, so the system font-size setting
        // does not scale this activity's text. The original configuration object is left
        // unchanged.
        config.fontScale = 1.0F;
        super.attachBaseContext(newBase.createConfigurationContext(config));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        MndpDiscovery engine = mndpDiscovery;
        if (engine != null) {
            // The discovery engine is stopped, and the speech engine is stopped and shut down; any
            // exception from the speech calls is ignored.
            engine.stop();
        }
        TextToSpeech engineTts = voiceEngine;
        if (engineTts != null) {
            try {
                engineTts.stop();
                voiceEngine.shutdown();
            } catch (Exception e) {}
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            // Only request code 1001 is handled. Any result other than 0 (PERMISSION_GRANTED) ends
            // processing, and the printer list re-renders only while that screen is showing.
            for (int result : grantResults) {
                if (result != 0) {
                    return;
                }
            }
            if (currentScreen == PRINTER_SCREEN) {
                renderPrinterList();
            }
        }
    }

    /**
     * Every touch or key press restarts the store-mode idle countdown.
     */
    @Override
    public final void onUserInteraction() {
        super.onUserInteraction();
        scheduleIdleLock();
    }
}
