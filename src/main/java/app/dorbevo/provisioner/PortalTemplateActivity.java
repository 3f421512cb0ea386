/*
 * Activity screen that edits a captive portal page template and previews it. On create it loads
 * saved settings into one PortalConfig, copies them into the form widgets and renders an HTML
 * preview in a WebView from that config. Every save re-reads the form into config first. It then
 * writes the settings to SharedPreferences, in a file named for the active router and in a global
 * copy. Plans exist twice: as a text block in config and as a parsed VoucherSpec list drawn as
 * cards, converted each way by loadPlans and rebuildPlansText. Router work such as installing the
 * template or syncing plans runs on new threads through task objects, and code-built dialogs
 * collect router login, hotspot setup and point-of-sale details.
 */
package app.dorbevo.provisioner;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;


import portal.Preconditions;

import app.cloud.client.CloudApiClient;

import app.dorbevo.handlers.ActivityTextWatcher;
import app.dorbevo.handlers.BackgroundTask;
import app.dorbevo.handlers.ClickHandler;
import app.dorbevo.handlers.DeviceSettings;
import app.dorbevo.handlers.MikroTikClient;
import app.dorbevo.handlers.MikrotikConfigClickListener;
import app.dorbevo.handlers.PortalClickListener;
import app.dorbevo.handlers.PortalConfig;
import app.dorbevo.handlers.PortalTask;
import app.dorbevo.handlers.PortalTemplateClickListener;
import app.dorbevo.handlers.PortalToggleListener;
import app.dorbevo.handlers.PosPointSaveListener;
import app.dorbevo.handlers.ProgressView;
import app.dorbevo.handlers.RouterConnectListener;
import app.dorbevo.handlers.RouterSessionStore;
import app.dorbevo.handlers.StoreListType;
import app.dorbevo.handlers.VoucherSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;



import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import app.dorbevo.handlers.DialogHelper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import util.StringFormatter;

/**
 * onCreate must run before the other methods: it creates routerManager and config and binds the
 * widget fields that most methods dereference without null checks.
 */
public class PortalTemplateActivity extends AppCompatActivity {

    /**
     * Single in-memory model of the template: readFormIntoConfig copies widget state into it,
     * persistConfig saves it and refreshPreview renders it.
     */
    public PortalConfig config;

    public WebView previewWebView;
    public ScrollView previewScroll;
    public LinearLayout configPanel;
    public MaterialButton tabConfigButton;
    public MaterialButton tabPreviewButton;

    public MaterialButton styleDarkButton;
    public MaterialButton styleNeonButton;
    public MaterialButton styleMinimalButton;

    public TextInputEditText hotspotNameInput;
    public TextInputEditText welcomeMessageInput;
    public TextInputEditText footerInput;
    public TextInputEditText plansTextInput;
    public TextInputEditText whatsappInput;
    public SwitchMaterial qrSwitch;

    // Active router, used to scope the configuration per router
    public RouterSessionStore routerManager;
    /**
     * A second RouterSessionStore, built without a context in onCreate; installTemplate hands this
     * instance, not routerManager, to the background PortalTask.
     */
    public RouterSessionStore mikrotikClient;
    public CloudApiClient apiClient;
    public TextView routerStatusText;

    // Field waiting for the location permission result
    public TextInputEditText pendingLocationInput = null;

    public final String getConfigPrefsName() {
        if (routerManager != null) {
            String rid = routerManager.getRouterId();
            if (rid != null && !rid.isEmpty()) return "AuraPortalConfig_" + rid;
            String rip = routerManager.getRouterIp();
            if (rip != null && !rip.isEmpty()) {
                return "AuraPortalConfig_" + rip.replace(".", "_");
            }
        }
        return "AuraPortalConfig";
    }

    public final void updateRouterStatus() {
        if (routerStatusText == null) return;
        boolean hasRouter = routerManager.hasRouterIp();
        if (hasRouter) {
            String name = routerManager.getRouterName();
            String ip = routerManager.getRouterIp();
            String dbId = routerManager.getRouterId();
            String display = (name != null && !name.isEmpty()) ? name : ip;
            if (!ip.isEmpty()) display += " · " + ip;
            if (dbId != null && !dbId.isEmpty()) display += " [" + dbId + "]";
            routerStatusText.setText("Router Activo: " + display + " ✏️ Cambiar");
            routerStatusText.setTextColor(ContextCompat.getColor(this, R.color.engine_accent));
        } else {
            // Fall back to the Wi-Fi gateway address
            String gw = RouterSessionStore.getGatewayIp(this);
            // Without a stored router IP, only the label text and colour depend on whether a
            // gateway address was found; the warning colour marks the case with neither.
            if (!gw.isEmpty()) {
                routerStatusText.setText("📡 Wi-Fi detectado (" + gw + ") · Toca para conectar");
                routerStatusText.setTextColor(ContextCompat.getColor(this, R.color.engine_accent));
            } else {
                routerStatusText.setText("⚠️ Sin router activo · Toca para conectar");
                routerStatusText.setTextColor(ContextCompat.getColor(this, R.color.engine_warning));
            }
        }
    }

    /**
     * Builds the connection dialog in code, each field prefilled from the arguments. Nothing is
     * validated here. RouterConnectListener receives the four EditText objects and routerId, not
     * their current strings.
     */
    public final void showMikrotikDialog(int port, String activeMkHost, String routerId, String activeMkUser, String activeMkPass) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("🔌 Conectar con MikroTik");
        LinearLayout dlLayout = new LinearLayout(this);
        dlLayout.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, not dp, so this spacing looks smaller on denser screens.
        dlLayout.setPadding(48, 24, 48, 12);

        TextView hostLbl = new TextView(this);
        hostLbl.setText("Dirección IP o Host:");
        hostLbl.setTextSize(12f);
        hostLbl.setTypeface(null, Typeface.BOLD);
        dlLayout.addView(hostLbl);

        EditText mkHostInput = new EditText(this);
        // TextView.setText treats null as an empty string, so a null host leaves the field blank
        // instead of failing.
        mkHostInput.setText(activeMkHost);
        mkHostInput.setHint("Ej. 192.168.88.1");
        dlLayout.addView(mkHostInput);

        TextView userLbl = new TextView(this);
        userLbl.setText("Usuario Admin:");
        userLbl.setTextSize(12f);
        userLbl.setTypeface(null, Typeface.BOLD);
        userLbl.setPadding(0, 16, 0, 0);
        dlLayout.addView(userLbl);

        EditText mkUserInput = new EditText(this);
        // A null or blank user is shown as "admin"; a null password becomes an empty field.
        mkUserInput.setText((activeMkUser != null && !activeMkUser.isEmpty()) ? activeMkUser : "admin");
        dlLayout.addView(mkUserInput);

        TextView passLbl = new TextView(this);
        passLbl.setText("Contraseña:");
        passLbl.setTextSize(12f);
        passLbl.setTypeface(null, Typeface.BOLD);
        passLbl.setPadding(0, 16, 0, 0);
        dlLayout.addView(passLbl);

        EditText mkPassInput = new EditText(this);
        // Pairing the text class with the password variation masks the typed characters.
        mkPassInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mkPassInput.setText(activeMkPass != null ? activeMkPass : "");
        mkPassInput.setHint("Contraseña del MikroTik");
        dlLayout.addView(mkPassInput);

        TextView portLbl = new TextView(this);
        portLbl.setText("Puerto API (Socket):");
        portLbl.setTextSize(12f);
        portLbl.setTypeface(null, Typeface.BOLD);
        portLbl.setPadding(0, 16, 0, 0);
        dlLayout.addView(portLbl);

        EditText portInput = new EditText(this);
        portInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        // A port of 0 or -1 both show 8728; any positive port is shown as given.
        portInput.setText(String.valueOf(port > 0 ? port : 8728));
        dlLayout.addView(portInput);

        b.setView(dlLayout);
        b.setPositiveButton("🔌 Probar y Conectar", new RouterConnectListener(this, mkHostInput, mkUserInput, mkPassInput, portInput, routerId));
        b.setNegativeButton("Cancelar", null);
        b.show();
    }

    /**
     * Collects the LAN interface, hotspot gateway IP and portal address for a first hotspot setup.
     * This method only gathers the choices. MikrotikConfigClickListener gets the spinner, both
     * fields, hotspotName, onDone and client, so onDone is handed over rather than run here.
     */
    public final void showHotspotSetupDialog(MikroTikClient client, String hotspotName, List<String> interfaces, Runnable onDone) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("⚡ Configuración Inicial HotSpot");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 12);

        TextView info = new TextView(this);
        info.setText("Configura el servidor HotSpot y sincroniza los perfiles de tus planes sin sobrescribir configuraciones existentes:\n");
        info.setTextSize(13f);
        info.setTextColor(ContextCompat.getColor(this, R.color.engine_text_dim));
        layout.addView(info);

        // Interface selection SPINNER
        TextView ifaceLbl = new TextView(this);
        ifaceLbl.setText("Interfaz de Red LAN (Clientes):");
        ifaceLbl.setTextSize(12f);
        ifaceLbl.setTypeface(null, Typeface.BOLD);
        layout.addView(ifaceLbl);

        final Spinner ifaceSpinner = new Spinner(this);
        // A null or empty interface list is replaced by five fixed names, so the spinner always
        // has items to pick from.
        List<String> displayIfaces = (interfaces != null && !interfaces.isEmpty()) ? interfaces : java.util.Arrays.asList("ether5", "ether2", "ether3", "ether4", "bridge");
        android.widget.ArrayAdapter<String> ifaceAdapter = new android.widget.ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, displayIfaces);
        ifaceSpinner.setAdapter(ifaceAdapter);
        // Pre-select ether5 if present
        for (int i = 0; i < displayIfaces.size(); i++) {
            if ("ether5".equalsIgnoreCase(displayIfaces.get(i))) {
                ifaceSpinner.setSelection(i);
                break;
            }
        }
        ifaceSpinner.setPadding(0, 16, 0, 24);
        layout.addView(ifaceSpinner);

        // HotSpot IP input
        TextView ipLbl = new TextView(this);
        ipLbl.setText("IP del HotSpot / Gateway (Soporta 1,020 clientes):");
        ipLbl.setTextSize(12f);
        ipLbl.setTypeface(null, Typeface.BOLD);
        layout.addView(ipLbl);

        final EditText ipInput = new EditText(this);
        // Both text fields start with fixed defaults that the user may overwrite before
        // confirming.
        ipInput.setText("10.50.0.1");
        ipInput.setHint("Ej. 10.50.0.1");
        layout.addView(ipInput);

        // Login-By URL input
        TextView urlLbl = new TextView(this);
        urlLbl.setText("Dirección Web Local (URL del Portal Cautivo):");
        urlLbl.setTextSize(12f);
        urlLbl.setTypeface(null, Typeface.BOLD);
        urlLbl.setPadding(0, 16, 0, 0);
        layout.addView(urlLbl);

        final EditText urlInput = new EditText(this);
        urlInput.setText("login.hotspot.example");
        urlInput.setHint("login.hotspot.example");
        layout.addView(urlInput);

        b.setView(layout);
        b.setPositiveButton("⚡ Configurar y Continuar", new MikrotikConfigClickListener(this,
                ifaceSpinner, ipInput, urlInput, hotspotName, onDone, client));
        b.setNegativeButton("Cancelar", null);
        b.show();
    }

    /**
     * Copies the incoming configuration and forces fontScale to 1.0, so the system font-size
     * setting does not enlarge or shrink text in this activity. createConfigurationContext returns
     * a new context, leaving newBase's own configuration unchanged.
     */
    @Override
    public final void attachBaseContext(Context newBase) {
        android.content.res.Configuration overrideConfig = new android.content.res.Configuration(newBase.getResources().getConfiguration());
        overrideConfig.fontScale = 1.0f;
        Context context = newBase.createConfigurationContext(overrideConfig);
        super.attachBaseContext(context);
    }

    /**
     * Parsed plans behind the plan cards. The list is final and refilled in place by loadPlans.
     * Each remove button is given an index into it, so the cards must be redrawn after any change
     * that shifts positions.
     */
    public final java.util.ArrayList<VoucherSpec> planList = new java.util.ArrayList<>();
    public LinearLayout plansList;
    /**
     * True only while rebuildPlansText runs, including the setText, save and preview refresh it
     * triggers.
     */
    public boolean updatingPlans = false;

    public MaterialButton syncPlansButton;
    public MaterialButton addPlanButton;
    public SwitchMaterial plansSwitch;
    public MaterialButton addStoreButton;
    public TextView routerLabel;

    public LinearLayout plansSection;
    public android.view.View hiddenSection;
    public android.view.View syncRow;
    public TextView helpLabel;

    public static final int FLAG_NONE = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_portal_template);

        // routerManager must exist before getConfigPrefsName runs, or every router would share the
        // global file name.
        routerManager = new RouterSessionStore(this);
        apiClient = new CloudApiClient("https://service.example", 8);
        mikrotikClient = new RouterSessionStore();

        // Per-router settings, falling back to the global ones
        String prefsName = getConfigPrefsName();
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        // A per-router file without a "style" key is treated as never saved, and the global file
        // is read instead. Every save writes "style", so that key serves as the marker.
        if (!prefs.contains("style")) {
            prefs = getSharedPreferences("AuraPortalConfig", MODE_PRIVATE);
        }

        // The prefs reads below overwrite all of these values except stores. stores changes only
        // when the saved JSON parses to a non-null list.
        config = new PortalConfig();
        config.style = "dark";
        config.hotspotName = "Nimbus WiFi";
        config.welcomeMessage = "Escanea el código QR de tu ficha para conectarte";
        config.accentColor = "#6366f1";
        config.qrEnabled = true;
        config.plansEnabled = true;
        config.plansText = "1 Hora · $10\n1 Día · $25\n1 Semana · $80";
        config.whatsapp = "";
        config.footerText = "Power by Nimbus";
        config.storesEnabled = true;
        config.stores = new ArrayList<>();

        // Load values
        config.style = prefs.getString("style", "dark");
        config.hotspotName = prefs.getString("hotspot_name", "Nimbus WiFi");
        config.welcomeMessage = prefs.getString("welcome_msg", "Escanea el código QR de tu ficha para conectarte");
        config.accentColor = prefs.getString("accent_color", "#6366f1");
        config.qrEnabled = prefs.getBoolean("enable_qr", true);
        config.plansEnabled = prefs.getBoolean("enable_plans", true);
        // This default is used only when the chosen file has no plans_text key: ten lines, each
        // with fields joined by " · " and a key after " | ".
        config.plansText = prefs.getString("plans_text", 
                "12 Horas · $10 · 1M/2M · 1.5 GB | aura-12h\n" +
                "1 Día · $20 · 1M/2M · 2.5 GB | aura-1d\n" +
                "1 Día Turbo · $30 · 2M/4M · 3.5 GB | aura-1d-turbo\n" +
                "3 Días · $50 · 1M/2M · 6 GB | aura-3d\n" +
                "3 Días Turbo · $70 · 2M/4M · 8 GB | aura-3d-turbo\n" +
                "7 Días · $100 · 1M/2M · 14 GB | aura-7d\n" +
                "7 Días Turbo · $130 · 2M/4M · 20 GB | aura-7d-turbo\n" +
                "15 Días · $180 · 1M/2M · 25 GB | aura-15d\n" +
                "30 Días · $250 · 1M/2M · 40 GB | aura-30d\n" +
                "30 Días Turbo · $350 · 2M/4M · 60 GB | aura-30d-turbo");
        config.whatsapp = prefs.getString("whatsapp", "");
        config.footerText = prefs.getString("footer_text", "Power by Nimbus");
        config.storesEnabled = prefs.getBoolean("enable_stores", true);
        String storesJson = prefs.getString("stores_json", "[]");
        // StoreListType supplies the generic list type Gson needs to build a List<DeviceSettings>.
        // Malformed JSON is swallowed and leaves the empty list set above.
        try {
            java.util.List<DeviceSettings> parsedStores = new Gson().fromJson(storesJson, new StoreListType().getType());
            if (parsedStores != null) {
                config.stores = parsedStores;
            }
        } catch (Exception ignore) {}

        // The integer selects the PortalClickListener case whose body matches the view: 10 saves,
        // 13 opens the install dialog, 3 re-reads the form into the preview, 2 shows the preview.
        // 11 (a second save) is left unused.
        findViewById(R.id.backButton).setOnClickListener(new PortalClickListener(this, 4));

        // UI Elements Mapping
        routerStatusText = findViewById(R.id.routerStatusText);
        tabConfigButton = findViewById(R.id.tabConfigButton);
        tabPreviewButton = findViewById(R.id.tabPreviewButton);
        configPanel = findViewById(R.id.configPanel);
        previewScroll = findViewById(R.id.previewScroll);
        previewWebView = findViewById(R.id.previewWebView);

        styleDarkButton = findViewById(R.id.styleDarkButton);
        styleNeonButton = findViewById(R.id.styleNeonButton);
        styleMinimalButton = findViewById(R.id.styleMinimalButton);
        styleStoreButton = findViewById(R.id.styleStoreButton);

        hotspotNameInput = findViewById(R.id.hotspotNameInput);
        welcomeMessageInput = findViewById(R.id.welcomeMessageInput);
        footerInput = findViewById(R.id.footerInput);
        plansTextInput = findViewById(R.id.plansTextInput);
        whatsappInput = findViewById(R.id.whatsappInput);
        qrSwitch = findViewById(R.id.qrSwitch);
        plansSwitch = findViewById(R.id.plansSwitch);
        hiddenSection = findViewById(R.id.hiddenSection);
        plansSection = findViewById(R.id.plansSection);
        syncPlansButton = findViewById(R.id.syncPlansButton);
        addPlanButton = findViewById(R.id.addPlanButton);
        plansList = findViewById(R.id.plansList);
        helpLabel = findViewById(R.id.helpLabel);

        // Populate fields
        hotspotNameInput.setText(config.hotspotName);
        welcomeMessageInput.setText(config.welcomeMessage);
        footerInput.setText(config.footerText);
        plansTextInput.setText(config.plansText);
        whatsappInput.setText(config.whatsapp);
        qrSwitch.setChecked(config.qrEnabled);
        plansSwitch.setChecked(config.plansEnabled);

        // plansSection and hiddenSection may be missing from the layout, hence the null checks;
        // the plans section follows the saved plans flag.
        if (plansSection != null) {
            plansSection.setVisibility(config.plansEnabled ? android.view.View.VISIBLE : android.view.View.GONE);
        }
        if (hiddenSection != null) hiddenSection.setVisibility(android.view.View.GONE);

        // Load and display plans model
        loadPlans();
        renderPlanCards();

        if (syncPlansButton != null) {
            syncPlansButton.setOnClickListener(new PortalClickListener(this, 5));
        }
        if (addPlanButton != null) {
            addPlanButton.setOnClickListener(new PortalClickListener(this, 6));
        }
        if (helpLabel != null) {
            helpLabel.setOnClickListener(new PortalClickListener(this, 7));
        }

        // Router unified status click
        updateRouterStatus();
        if (routerStatusText != null) {
            routerStatusText.setClickable(true);
            routerStatusText.setFocusable(true);
            routerStatusText.setOnClickListener(new PortalClickListener(this, 8));
        }

        routerLabel = findViewById(R.id.routerLabel);

        syncRow = findViewById(R.id.syncRow);
        if (syncRow != null) {
            syncRow.setOnClickListener(new PortalClickListener(this, 9));
        }

        MaterialButton instBtn = findViewById(R.id.instBtn);
        if (instBtn != null) {
            instBtn.setOnClickListener(new PortalClickListener(this, 13));
        }
        MaterialButton refreshBtn = findViewById(R.id.refreshBtn);
        if (refreshBtn != null) {
            refreshBtn.setOnClickListener(new PortalClickListener(this, 3));
        }

        // The store widgets are optional in the layout. Later uses check them for null, and
        // readFormIntoConfig reads storesSwitch only when it is bound.
        storesSwitch = findViewById(R.id.storesSwitch);
        storesSection = findViewById(R.id.storesSection);
        storesList = findViewById(R.id.storesList);
        addStoreButton = findViewById(R.id.addStoreButton);

        if (storesSwitch != null) {
            storesSwitch.setChecked(config.storesEnabled);
            if (storesSection != null) storesSection.setVisibility(config.storesEnabled ? android.view.View.VISIBLE : android.view.View.GONE);
            // The listener is attached after setChecked for the same reason as the other inputs:
            // the initial state must not trigger it.
            storesSwitch.setOnCheckedChangeListener(new PortalToggleListener(this, 2));
        }
        if (addStoreButton != null) {
            addStoreButton.setOnClickListener(new PortalClickListener(this, 12));
        }
        // Draws config.stores as loaded above; it does nothing when storesList is missing from the
        // layout.
        renderStoreCards();

        // WebView configuration
        WebSettings ws = previewWebView.getSettings();
        // JavaScript and DOM storage let the generated page's scripts run inside the preview. The
        // overview and wide viewport settings make the page scale to the view's width.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        previewWebView.setWebChromeClient(new WebChromeClient());

        // Tab Switching
        tabConfigButton.setOnClickListener(new PortalClickListener(this, 0));
        tabPreviewButton.setOnClickListener(new PortalClickListener(this, 1));

        // Main Actions Row
        findViewById(R.id.saveConfigButton).setOnClickListener(new PortalClickListener(this, 10));
        findViewById(R.id.testMikrotikButton).setOnClickListener(new PortalClickListener(this, 13));

        // Style Preset switches
        styleDarkButton.setOnClickListener(new PortalClickListener(this, 14));
        styleNeonButton.setOnClickListener(new PortalClickListener(this, 15));
        styleMinimalButton.setOnClickListener(new PortalClickListener(this, 16));
        styleStoreButton.setOnClickListener(new PortalClickListener(this, 17));
        // Highlights the loaded style. It must run after all four style buttons, including
        // styleStoreButton, are bound, because it dereferences each one.
        updateStyleButtons();

        // Accent color presets
        findViewById(R.id.colorGoldBtn).setOnClickListener(new PortalClickListener(this, 18));
        findViewById(R.id.colorBlueBtn).setOnClickListener(new PortalClickListener(this, 19));
        findViewById(R.id.colorGreenBtn).setOnClickListener(new PortalClickListener(this, 20));
        findViewById(R.id.colorWhiteBtn).setOnClickListener(new PortalClickListener(this, 21));
        findViewById(R.id.colorRedBtn).setOnClickListener(new PortalClickListener(this, 22));
        findViewById(R.id.colorPurpleBtn).setOnClickListener(new PortalClickListener(this, 23));

        // Switch persistence toggles
        plansSwitch.setOnCheckedChangeListener(new PortalToggleListener(this, 0));

        qrSwitch.setOnCheckedChangeListener(new PortalToggleListener(this, 1));

        // One watcher instance is shared by all five text inputs.
        ActivityTextWatcher watcher = new ActivityTextWatcher(this, 2);
        hotspotNameInput.addTextChangedListener(watcher);
        welcomeMessageInput.addTextChangedListener(watcher);
        footerInput.addTextChangedListener(watcher);
        plansTextInput.addTextChangedListener(watcher);
        whatsappInput.addTextChangedListener(watcher);

        // Template presets show the preview
        PortalClickListener tcListener = new PortalClickListener(this, 2);
        findViewById(R.id.template1Default).setOnClickListener(tcListener);
        findViewById(R.id.template2Store).setOnClickListener(tcListener);
        findViewById(R.id.template3VIP).setOnClickListener(tcListener);

        // The first preview is built after every field and listener is set, from the config as
        // loaded.
        refreshPreview();
        syncPlansFromRouter(false); // Background sync without a progress dialog
    }

    /**
     * Copies form state into config. A text field is copied only when getText is non-null, so a
     * null keeps the previous value. Both switches are always read, and the stores switch only
     * when it exists. Fields with no widget, such as style, accentColor and stores, are left
     * untouched.
     */
    public final void readFormIntoConfig() {
        if (hotspotNameInput.getText() != null) {
            config.hotspotName = StringFormatter.textOf(hotspotNameInput);
        }
        if (welcomeMessageInput.getText() != null) {
            config.welcomeMessage = StringFormatter.textOf(welcomeMessageInput);
        }
        if (footerInput.getText() != null) {
            config.footerText = StringFormatter.textOf(footerInput);
        }
        if (plansTextInput.getText() != null) {
            config.plansText = StringFormatter.textOf(plansTextInput);
        }
        if (whatsappInput.getText() != null) {
            config.whatsapp = StringFormatter.textOf(whatsappInput);
        }
        config.qrEnabled = qrSwitch.isChecked();
        config.plansEnabled = plansSwitch.isChecked();
        
        if (storesSwitch != null) {
            config.storesEnabled = storesSwitch.isChecked();
        }
    }

    /**
     * Re-reads the form before writing. Any config change that also has a widget must be pushed
     * into that widget first, or the old widget value overwrites it. Writes the same eleven keys
     * to the active router's file and to the global file. With no router id or IP both names are
     * "AuraPortalConfig", so one file is written twice. apply() commits in the background.
     */
    public final void persistConfig(boolean showToast) {
        readFormIntoConfig();

        // 1. Save to the configuration of the active router
        String targetFile = getConfigPrefsName();
        // Serialized once and reused for both files so they hold identical JSON.
        String jsonStores = new Gson().toJson(config.stores);

        SharedPreferences activePrefs = getSharedPreferences(targetFile, MODE_PRIVATE);
        // These key names must match the reads in onCreate; a renamed key would fall back to its
        // default on the next load.
        activePrefs.edit()
                .putString("style", config.style)
                .putString("hotspot_name", config.hotspotName)
                .putString("welcome_msg", config.welcomeMessage)
                .putString("accent_color", config.accentColor)
                .putBoolean("enable_qr", config.qrEnabled)
                .putBoolean("enable_plans", config.plansEnabled)
                .putString("plans_text", config.plansText)
                .putString("whatsapp", config.whatsapp)
                .putString("footer_text", config.footerText)
                .putBoolean("enable_stores", config.storesEnabled)
                .putString("stores_json", jsonStores)
                .apply();

        // 2. Also mirror to the global configuration
        getSharedPreferences("AuraPortalConfig", MODE_PRIVATE).edit()
                .putString("style", config.style)
                .putString("hotspot_name", config.hotspotName)
                .putString("welcome_msg", config.welcomeMessage)
                .putString("accent_color", config.accentColor)
                .putBoolean("enable_qr", config.qrEnabled)
                .putBoolean("enable_plans", config.plansEnabled)
                .putString("plans_text", config.plansText)
                .putString("whatsapp", config.whatsapp)
                .putString("footer_text", config.footerText)
                .putBoolean("enable_stores", config.storesEnabled)
                .putString("stores_json", jsonStores)
                .apply();

        if (showToast) {
            // The toast names the router when an IP is stored, and otherwise uses the generic word
            // "Plantilla".
            String targetRouterName = routerManager.hasRouterIp() ?
                    routerManager.getRouterName() : "Plantilla";
            Toast.makeText(this, "💾 Plantilla guardada exitosamente para " + targetRouterName, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets style and accent colour. The "store" style also forces the welcome message and turns QR
     * and plans on. Those values are written into their widgets as well, because persistConfig
     * re-reads the form and would otherwise restore the old values. setChecked fires the switch
     * listeners whenever it changes a switch's state.
     */
    public final void applyStyle(String styleKey, String customColorHex) {
        config.style = styleKey;
        config.accentColor = customColorHex;

        if ("store".equals(styleKey)) {
            config.welcomeMessage = "¡Bienvenido! Escanea el código QR de tu ficha con tu cámara";
            config.qrEnabled = true;
            config.plansEnabled = true;
            welcomeMessageInput.setText(config.welcomeMessage);
            qrSwitch.setChecked(true);
            plansSwitch.setChecked(true);
        }
        // Button highlights, saved prefs and preview are refreshed from the updated config, in
        // that order.
        updateStyleButtons();
        persistConfig(false);
        refreshPreview();
        Toast.makeText(this, "Estilo aplicado: " + styleKey.toUpperCase(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills target with the device's last known location as "lat, lon". Permission is requested
     * only when neither fine nor coarse location is granted. In that case the field is parked in
     * pendingLocationInput and this method runs again from onRequestPermissionsResult. No fresh
     * fix is requested, so a device with no cached location gets the failure toast.
     */
    public final void captureGpsLocation(TextInputEditText target) {
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            // Filled in from onRequestPermissionsResult once granted
            pendingLocationInput = target;
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
                    701);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            Toast.makeText(this, "No se pudo acceder al servicio de ubicación", Toast.LENGTH_SHORT).show();
            return;
        }
        Location location = null;
        // GPS is tried first, and the network provider only when GPS is off or returned nothing. A
        // SecurityException from either leaves location null and ends in the failure toast.
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException ignore) {}
        if (location != null) {
            // Locale.US keeps a dot as the decimal separator whatever the device locale; with six
            // decimals, 12.3456789 and -98.7654321 become "12.345679, -98.765432".
            String coords = String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude());
            target.setText(coords);
            Toast.makeText(this, "📍 Coordenadas capturadas: " + coords, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this,
                    "No se pudo obtener la ubicación actual. Activa el GPS o introduce las coordenadas manualmente.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * accentColor has no form widget, so the form re-read inside persistConfig keeps this value
     * and it is saved as given.
     */
    public final void setAccentColor(String color) {
        config.accentColor = color;
        persistConfig(false);
        refreshPreview();
        Toast.makeText(this, "Color de acento actualizado", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a progress dialog, then runs PortalTask on a new thread with the connection values,
     * mikrotikClient and the current config, keeping network work off the UI thread. This method
     * does not dismiss the dialog; it passes it to the CloudApiClient constructed with it.
     */
    public final void installTemplate(int port, String host, String user, String password) {
        ProgressView progress = DialogHelper.showProgress(this, "🚀", "Instalando Plantilla...",
                "Conectando al MikroTik en " + host + "...");
        RouterSessionStore client = mikrotikClient;
        PortalConfig currentConfig = config;
        CloudApiClient callback = new CloudApiClient(this, progress, 9);
        new Thread(new PortalTask(client, callback, host, port, user, password, currentConfig)).start();
    }

    /**
     * Going to the config tab first re-reads the form and rebuilds the preview; going to the
     * preview tab only changes visibility and colours. The active tab gets the primary tint with
     * accent text, the other the card tint with dim text, the same pair styleToggleButton uses.
     */
    public final void switchTab(boolean toConfig) {
        if (toConfig) {
            readFormIntoConfig();
            refreshPreview();
            configPanel.setVisibility(View.VISIBLE);
            previewScroll.setVisibility(View.GONE);
            tabConfigButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.engine_primary));
            tabConfigButton.setTextColor(ContextCompat.getColor(this, R.color.engine_accent));
            tabPreviewButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.engine_card));
            tabPreviewButton.setTextColor(ContextCompat.getColor(this, R.color.engine_text_dim));
        } else {
            configPanel.setVisibility(View.GONE);
            previewScroll.setVisibility(View.VISIBLE);
            tabPreviewButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.engine_primary));
            tabPreviewButton.setTextColor(ContextCompat.getColor(this, R.color.engine_accent));
            tabConfigButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.engine_card));
            tabConfigButton.setTextColor(ContextCompat.getColor(this, R.color.engine_text_dim));
        }
    }

    /**
     * Compares against dark, neon, minimal and store. equals is called on the constants, so a null
     * style or any other key leaves all four buttons plain instead of throwing.
     */
    public final void updateStyleButtons() {
        styleToggleButton(styleDarkButton, "dark".equals(config.style));
        styleToggleButton(styleNeonButton, "neon".equals(config.style));
        styleToggleButton(styleMinimalButton, "minimal".equals(config.style));
        styleToggleButton(styleStoreButton, "store".equals(config.style));
    }

    public final void styleToggleButton(MaterialButton btn, boolean active) {
        if (active) {
            btn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.engine_primary));
            btn.setTextColor(ContextCompat.getColor(this, R.color.engine_accent));
        } else {
            btn.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.engine_card));
            btn.setTextColor(ContextCompat.getColor(this, R.color.engine_text_dim));
        }
    }

    /**
     * Regenerates the whole page from config on every call. With a base URL given, relative links
     * and resources in the HTML resolve against that origin instead of an empty document URL.
     */
    public final void refreshPreview() {
        String html = Preconditions.buildHtml(config, true);
        previewWebView.loadDataWithBaseURL("https://service.example/", html, "text/html", "UTF-8", null);
    }

    /**
     * Blank or null keys are rejected. The key is then trimmed and lowercased, exclusions are
     * checked before inclusions, and anything else must match the fixed duration pattern. Traces:
     * "  AURA-7D " becomes "aura-7d" and is accepted; "u-bypass-1" is rejected; "Plan_Gold"
     * becomes "plan_gold" and is accepted.
     */
    public static boolean isPlanKey(String key) {
        if (key == null || key.trim().isEmpty()) return false;
        String k = key.trim().toLowerCase();
        // Exclusiones primarias ultra estrictas
        if (k.equals("default") || k.equals("default-encryption") || k.startsWith("u-bypass")) return false;
        // Inclusiones
        if (k.startsWith("aura-") || k.startsWith("plan_") || k.contains("aura")) return true;
        // The match is exact: "7d" and "30d-turbo" pass, while "2d" and "1d-fast" fail.
        return k.matches("^(12h|1d|3d|7d|15d|30d)(-turbo)?$");
    }

    /**
     * The key is compared trimmed and lowercased against ten fixed keys. A non-empty rateLimit
     * replaces only the default speed; the data amount is always appended. createPlan("AURA-7D",
     * null) gives speed text "1500k/3M · 14 GB" and the stored key "aura-7d"; with rateLimit
     * "3M/6M" it gives "3M/6M · 14 GB".
     */
    public static VoucherSpec createPlan(String key, String rateLimit) {
        String lowerKey = key.toLowerCase().trim();
        switch (lowerKey) {
            case "aura-12h":
                return new VoucherSpec("12 Horas", "$10", (rateLimit != null && !rateLimit.isEmpty() ? rateLimit : "1M/2M") + " · 1.5 GB", "aura-12h");
            case "aura-1d":
                return new VoucherSpec("1 Día", "$20", (rateLimit != null && !rateLimit.isEmpty() ? rateLimit : "1M/2M") + " · 2.5 GB", "aura-1d");
            case "aura-1d-turbo":
                return new VoucherSpec("1 Día Turbo", "$30", (rateLimit != null && !rateLimit.isEmpty() ? rateLimit : "2M/5M") + " · 3.5 GB", "aura-1d-turbo");
            case "aura-3d":
                return new VoucherSpec("3 Días", "$50", (rateLimit != null && !rateLimit.isEmpty() ? rateLimit : "1M/2M") + " · 6 GB", "aura-3d");
            case "aura-3d-turbo":
                return new VoucherSpec("3 Días Turbo", "$70", (rateLimit != null && !rateLimit.isEmpty() ? rateLimit : "2M/5M") + " · 10 GB", "aura-3d-turbo");
            case "aura-7d":
                return new VoucherSpec("7 Días", "$100", (rateLimit != null && !rateLimit.isEmpty() ? rateLimit : "1500k/3M") + " · 14 GB", "aura-7d");
            case "aura-7d-turbo":
                return new VoucherSpec("7 Días Turbo", "$130", (rateLimit != null && !rateLimit.isEmpty() ? rateLimit : "2M/5M") + " · 20 GB", "aura-7d-turbo");
            case "aura-15d":
                return new VoucherSpec("15 Días", "$180", (rateLimit != null && !rateLimit.isEmpty() ? rateLimit : "1500k/3M") + " · 25 GB", "aura-15d");
            case "aura-30d":
                return new VoucherSpec("30 Días", "$250", (rateLimit != null && !rateLimit.isEmpty() ? rateLimit : "1500k/3M") + " · 50 GB", "aura-30d");
            case "aura-30d-turbo":
                return new VoucherSpec("30 Días Turbo", "$350", (rateLimit != null && !rateLimit.isEmpty() ? rateLimit : "2M/5M") + " · 100 GB", "aura-30d-turbo");
            default:
                // The fallback works on the original key, and replace is case-sensitive.
                // "plan_gold-plus" becomes "Gold plus" with "$10" and "Estándar", while
                // "Plan_Gold" keeps its prefix and becomes "Plan_Gold". The raw key is stored
                // unchanged.
                String clean = key.replace("aura-", "").replace("plan_", "").replace("-", " ").trim();
                if (clean.length() > 0) clean = Character.toUpperCase(clean.charAt(0)) + clean.substring(1);
                String speed = rateLimit != null && !rateLimit.isEmpty() ? rateLimit : "Estándar";
                return new VoucherSpec(clean, "$10", speed, key);
        }
    }

    /**
     * Opens the point-of-sale dialog, in edit mode when existing is non-null and in add mode with
     * blank fields otherwise. The dialog stores nothing itself; PosPointSaveListener receives the
     * five inputs, existing and position.
     */
    public final void showStoreDialog(DeviceSettings existing, int position) {
        View dlView = LayoutInflater.from(this).inflate(R.layout.dialog_pos_point, null);
        TextView title = dlView.findViewById(R.id.dialogTitle);
        TextInputEditText nameInput = dlView.findViewById(R.id.posNameInput);
        TextInputEditText countryInput = dlView.findViewById(R.id.posCountryInput);
        TextInputEditText scheduleInput = dlView.findViewById(R.id.posScheduleInput);
        TextInputEditText locationInput = dlView.findViewById(R.id.posLocationInput);
        TextInputEditText contactInput = dlView.findViewById(R.id.posContactInput);
        MaterialButton applyGpsBtn = dlView.findViewById(R.id.applyGpsBtn);

        // Store fields are carried in DeviceSettings: name in host, country in user, schedule in
        // password, location in token and contact in label (as PosPointSaveListener stores them).
        if (existing != null) {
            title.setText("✏️ Editar Punto de Venta");
            nameInput.setText(existing.host);
            countryInput.setText(existing.user);
            scheduleInput.setText(existing.password);
            locationInput.setText(existing.token);
            contactInput.setText(existing.label);
        }

        applyGpsBtn.setOnClickListener(new ClickHandler(this, 8, locationInput));

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setView(dlView);
        // The button label reflects the mode; in add mode existing is passed as null to the save
        // listener.
        b.setPositiveButton(existing != null ? "Guardar" : "Agregar", new PosPointSaveListener(this,
                nameInput, countryInput, scheduleInput, locationInput, contactInput, existing, position));
        b.setNegativeButton("Cancelar", null);
        b.show();
    }

    /**
     * Assigned in onCreate. storesList, storesSwitch and storesSection may stay null when the
     * layout lacks them, while styleStoreButton is dereferenced without a check.
     */
    public LinearLayout storesList;
    public SwitchMaterial storesSwitch;
    public LinearLayout storesSection;
    public MaterialButton styleStoreButton;

    /**
     * Rebuilds the whole list from config.stores on each call, after removing the old views. A
     * null or empty list shows a single hint text instead of cards. Each card always shows the
     * name. Country, schedule and location lines appear only when non-blank, and the contact
     * stored in label is not shown.
     */
    public final void renderStoreCards() {
        if (storesList == null) return;
        storesList.removeAllViews();

        if (config.stores == null || config.stores.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No hay puntos de venta agregados aún. Agrega el primero para que aparezca en tu portal.");
            empty.setTextColor(ContextCompat.getColor(this, R.color.engine_text_dim));
            empty.setTextSize(12f);
            empty.setPadding(8, 12, 8, 12);
            storesList.addView(empty);
            return;
        }

        for (int i = 0; i < config.stores.size(); i++) {
            DeviceSettings store = config.stores.get(i);

            CardView card = new CardView(this);
            card.setCardElevation(0);
            card.setRadius(16f);
            card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.engine_field));
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
            cardLp.setMargins(0, 0, 0, 16);
            card.setLayoutParams(cardLp);

            LinearLayout cardRow = new LinearLayout(this);
            cardRow.setOrientation(LinearLayout.HORIZONTAL);
            cardRow.setPadding(24, 20, 24, 20);
            cardRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

            // Details column
            LinearLayout details = new LinearLayout(this);
            details.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 makes the details column take the remaining row width,
            // pushing the two icon buttons to the right edge.
            details.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));

            TextView nameTv = new TextView(this);
            nameTv.setText("🏪 " + store.host);
            nameTv.setTextSize(14f);
            nameTv.setTypeface(null, Typeface.BOLD);
            nameTv.setTextColor(ContextCompat.getColor(this, R.color.white));
            details.addView(nameTv);

            if (store.user != null && !store.user.trim().isEmpty()) {
                TextView countryTv = new TextView(this);
                countryTv.setText("📍 " + store.user);
                countryTv.setTextSize(12f);
                countryTv.setTextColor(ContextCompat.getColor(this, R.color.engine_text_dim));
                details.addView(countryTv);
            }

            if (store.password != null && !store.password.trim().isEmpty()) {
                TextView schTv = new TextView(this);
                schTv.setText("🕒 " + store.password);
                schTv.setTextSize(11f);
                schTv.setTextColor(ContextCompat.getColor(this, R.color.engine_text_dim));
                details.addView(schTv);
            }

            if (store.token != null && !store.token.trim().isEmpty()) {
                TextView locTv = new TextView(this);
                locTv.setText("🗺️ " + store.token);
                locTv.setTextSize(11f);
                locTv.setTextColor(ContextCompat.getColor(this, R.color.engine_accent));
                details.addView(locTv);
            }

            cardRow.addView(details);

            // Buttons column
            ImageButton editBtn = new ImageButton(this);
            editBtn.setImageResource(android.R.drawable.ic_menu_edit);
            // A background colour of 0 is fully transparent, leaving only the tinted icon visible.
            editBtn.setBackgroundColor(0);
            editBtn.setColorFilter(ContextCompat.getColor(this, R.color.engine_accent));
            editBtn.setPadding(12, 12, 12, 12);
            editBtn.setContentDescription("Editar");
            // The listener captures this store and its index at render time; an index is valid
            // only until the list changes, so the cards must be redrawn after any add or delete.
            editBtn.setOnClickListener(new PortalTemplateClickListener(this, store, i, 0));
            cardRow.addView(editBtn);

            ImageButton delBtn = new ImageButton(this);
            delBtn.setImageResource(android.R.drawable.ic_menu_delete);
            delBtn.setBackgroundColor(0);
            delBtn.setColorFilter(ContextCompat.getColor(this, R.color.stats_red));
            delBtn.setPadding(12, 12, 12, 12);
            delBtn.setContentDescription("Eliminar");
            delBtn.setOnClickListener(new PortalTemplateClickListener(this, store, i, 1));
            cardRow.addView(delBtn);

            card.addView(cardRow);
            storesList.addView(card);
        }
    }

    /**
     * Clears planList and refills it from config.plansText, one VoucherSpec.parse call per
     * newline-separated line. Lines that parse to null or to a spec with a null or empty name are
     * skipped. Empty or null text leaves the list empty. So every kept entry has a non-empty name,
     * which renderPlanCards and rebuildPlansText rely on.
     */
    public final void loadPlans() {
        planList.clear();
        String raw = config.plansText;
        if (raw == null || raw.trim().isEmpty()) return;
        String[] lines = raw.split("\n");
        for (String line : lines) {
            VoucherSpec spec = VoucherSpec.parse(line);
            if (spec != null && spec.name != null && !spec.name.isEmpty()) {
                planList.add(spec);
            }
        }
    }

    /**
     * Removes and redraws every plan card from planList, or one hint text when the list is empty.
     * Each remove button is given the plan and its index at this render.
     */
    public final void renderPlanCards() {
        if (plansList == null) return;
        plansList.removeAllViews();

        if (planList == null || planList.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("Sin planes agregados. Usa '🔄 Sincronizar del MK' o '+ Agregar Tarifa'.");
            empty.setTextSize(12f);
            empty.setTextColor(ContextCompat.getColor(this, R.color.engine_text_dim));
            empty.setPadding(16, 16, 16, 16);
            plansList.addView(empty);
            return;
        }

        for (int i = 0; i < planList.size(); i++) {
            VoucherSpec p = planList.get(i);

            CardView card = new CardView(this);
            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2);
            cardLp.setMargins(0, 0, 0, 10);
            card.setLayoutParams(cardLp);
            card.setRadius(12f);
            card.setCardElevation(1.5f);
            card.setCardBackgroundColor(ContextCompat.getColor(this, R.color.engine_card));

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(16, 14, 12, 14);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);

            // Details column
            LinearLayout details = new LinearLayout(this);
            details.setOrientation(LinearLayout.VERTICAL);
            details.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));

            // Title row
            LinearLayout titleRow = new LinearLayout(this);
            titleRow.setOrientation(LinearLayout.HORIZONTAL);
            titleRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

            TextView nameTv = new TextView(this);
            nameTv.setText(p.name);
            nameTv.setTextSize(14f);
            nameTv.setTypeface(null, Typeface.BOLD);
            nameTv.setTextColor(ContextCompat.getColor(this, R.color.white));
            titleRow.addView(nameTv);

            // Highlight Turbo
            if (p.name.toLowerCase().contains("turbo")) {
                TextView badge = new TextView(this);
                badge.setText("TURBO");
                badge.setTextSize(9f);
                badge.setTypeface(null, Typeface.BOLD);
                badge.setTextColor(Color.WHITE);
                badge.setBackgroundColor(Color.parseColor("#f59e0b"));
                badge.setPadding(8, 2, 8, 2);
                LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(-2, -2);
                bLp.setMarginStart(10);
                badge.setLayoutParams(bLp);
                titleRow.addView(badge);
            }

            details.addView(titleRow);

            TextView plainDetails = new TextView(this);
            // Joins subtitle and extras with " · " and appends the note in brackets: subtitle
            // "1M/2M", extras "1.5 GB" and note "k1" give "1M/2M · 1.5 GB  [k1]"; a note alone
            // gives "[k1]".
            StringBuilder sb = new StringBuilder();
            if (p.subtitle != null && !p.subtitle.isEmpty()) sb.append(p.subtitle);
            if (p.extras != null && !p.extras.isEmpty()) {
                if (sb.length() > 0) sb.append(" · ");
                sb.append(p.extras);
            }
            if (p.noteText != null && !p.noteText.isEmpty()) {
                sb.append(sb.length() > 0 ? "  [" : "[");
                sb.append(p.noteText).append("]");
            }
            plainDetails.setText(sb.toString());
            plainDetails.setTextSize(11f);
            plainDetails.setTextColor(ContextCompat.getColor(this, R.color.engine_text_dim));
            plainDetails.setPadding(0, 4, 0, 0);
            details.addView(plainDetails);

            row.addView(details);

            // Remove icon
            ImageButton rmBtn = new ImageButton(this);
            rmBtn.setImageResource(android.R.drawable.ic_menu_delete);
            rmBtn.setBackgroundColor(0);
            rmBtn.setColorFilter(ContextCompat.getColor(this, R.color.stats_red));
            rmBtn.setPadding(12, 12, 12, 12);
            rmBtn.setContentDescription("Excluir de la plantilla");
            rmBtn.setOnClickListener(new PortalTemplateClickListener(this, p, i, 2));
            row.addView(rmBtn);

            card.addView(row);
            plansList.addView(card);
        }
    }

    /**
     * Writes planList back to text, one trimmed line per plan: name, then " · subtitle" and " ·
     * extras" when non-blank, then " | note". Name "A", subtitle "B", blank extras and note "k"
     * give "A · B | k". Each entry must have a non-null name, as loadPlans ensures.
     */
    public final void rebuildPlansText() {
        updatingPlans = true;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < planList.size(); i++) {
            if (i > 0) sb.append("\n");
            VoucherSpec p = planList.get(i);
            StringBuilder line = new StringBuilder();
            line.append(p.name.trim());
            if (p.subtitle != null && !p.subtitle.trim().isEmpty()) {
                line.append(" · ").append(p.subtitle.trim());
            }
            if (p.extras != null && !p.extras.trim().isEmpty()) {
                line.append(" · ").append(p.extras.trim());
            }
            if (p.noteText != null && !p.noteText.trim().isEmpty()) {
                line.append(" | ").append(p.noteText.trim());
            }
            sb.append(line.toString());
        }
        config.plansText = sb.toString();
        // The text is put into the input before persistConfig because persistConfig re-reads the
        // form; setting only config.plansText would be overwritten by the old field text.
        plansTextInput.setText(config.plansText);
        persistConfig(false);
        refreshPreview();
        updatingPlans = false;
    }

    /**
     * Without a stored router IP it returns at once; the warning dialog appears only when
     * forceShowDialog is true. With a router, a progress view is created only in that case, so
     * BackgroundTask may receive null for it. The query itself runs on a new thread.
     */
    public final void syncPlansFromRouter(boolean forceShowDialog) {
        if (!routerManager.hasRouterIp()) {
            if (forceShowDialog) {
                DialogHelper.showSimpleDialog(this, "⚠️", "Sin Router Activo", "CONEXIÓN MIKROTIK",
                        "No hay un router MikroTik activo seleccionado en la app. Selecciona uno desde la pantalla principal.",
                        "Entendido", null);
            }
            return;
        }

        ProgressView pv = null;
        if (forceShowDialog) {
            pv = DialogHelper.showProgress(this, "🔄", "Sincronizando Planes", "Iniciando consulta...");
        }

        final ProgressView fPv = pv;
        new Thread(new BackgroundTask(this, fPv, forceShowDialog, 1)).start();
    }

    /**
     * Handles only the location request code; other codes are passed to the superclass alone.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 701: location request from captureGpsLocation
        if (requestCode == 701) {
            // Fine location, or coarse alone, will do, in the order captureGpsLocation requests
            // them. captureGpsLocation checks the permissions again
            // itself before reading a location.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                TextInputEditText target = pendingLocationInput;
                if (target != null) {
                    captureGpsLocation(target);
                    // Cleared after use so a later grant cannot fill a field from an earlier
                    // dialog.
                    pendingLocationInput = null;
                }
            } else {
                Toast.makeText(this, "Permiso de ubicación denegado para capturar GPS", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
