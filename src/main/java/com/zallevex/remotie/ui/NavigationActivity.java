/*
 * Hosts the TV remote: it finds devices with Connect SDK discovery, connects to the stored recent
 * device or to one the user picks, and swaps the welcome, discover, store, remote-panel and apps
 * screens in the content container. Found devices go into discoveredDevicesList through
 * discoveryManagerListener. A chosen device goes through onDeviceSelected and setupDevice, which
 * attaches deviceListener and connects. onDeviceReady then saves the device and shows the remote
 * panel. activeDevice, pairingDevice, isAdsActive and isForeground are shared between the
 * lifecycle callbacks, the device callbacks and the ad callbacks. onStart starts discovery and the
 * reconnect timeout, and onStop undoes both.
 */
package com.zallevex.remotie.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.samsung.SamsungDeviceSeries;
import com.zallevex.billing.K9Billing;
import com.zallevex.remotie.BaseActivity;
import com.zallevex.remotie.Constants;
import com.zallevex.remotie.R;
import com.zallevex.remotie.tools.Debouncer;
import com.zallevex.remotie.tools.FirebaseEventsHelper;
import com.zallevex.remotie.tools.LogUtils;
import com.zallevex.remotie.tools.PreferenceController;
import com.zallevex.remotie.tools.RemoteConfig;
import com.zallevex.remotie.tools.RoundedUtils;
import com.zallevex.remotie.tools.TouchpadSensController;
import com.zallevex.remotie.tools.Utils;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.StoreType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NavigationActivity extends BaseActivity implements DevicePickerListener {

    /**
     * The connected device or the one being connected; null means no device, and most screen
     * choices branch on that.
     */
    public ConnectableDevice activeDevice;
    private View content;

    /**
     * Device picked while the non-premium store dialog is open; the purchase listener and the back
     * button connect to it later.
     */
    private ConnectableDevice lastSelectedDevice;

    private View reconnectContent;
    /**
     * The pending reconnect-timeout task, kept so removeCallbacks can cancel it when a device
     * becomes ready or the activity stops.
     */
    private Runnable showContentRunnable;
    private DrawerLayout drawer;
    /**
     * Devices from discovery; onDeviceAdded skips one whose friendly name is already listed and
     * onDeviceRemoved drops it again.
     */
    private final List<ConnectableDevice> discoveredDevicesList = new ArrayList<>();
    private DiscoveryManagerListener discoveryManagerListener;
    private ConnectableDeviceListener deviceListener;
    /**
     * Device waiting for TV-side pairing; it is disconnected in stopConnection if pairing never
     * finished.
     */
    private ConnectableDevice pairingDevice;
    private AlertDialog pairingDialog;
    /**
     * True between onResume and onPause; showAds shows nothing while it is false.
     */
    private boolean isForeground = false;
    private ImageView btnMenu;
    private TextView navTitle;
    private TextView navSubtitle;
    /**
     * Last non-null intent action received; it names a Constants.AppNames entry to launch on the
     * TV.
     */
    private String appFromWidget;
    private View toolbarProgressBar;
    private TextView toolbarTitle;
    private TextView toolbarSubtitle;
    /**
     * Set after the welcome flow has already offered the store, so the next device selection
     * connects without offering it again.
     */
    private boolean setupDeviceWithoutShowingStore = false;

    /**
     * True while an interstitial is showing or about to show; stopConnection then keeps the device
     * connected.
     */
    private boolean isAdsActive = false;

    /**
     * Handles the drawer buttons by view id; ids that are not listed do nothing.
     */
    private final View.OnClickListener navigationClickListener = v -> {
        int id = v.getId();

        if (id == R.id.btn_rate_app) {
            FirebaseEventsHelper.sendPressRateButtonEvent(getFirebaseAnalytics());
            Utils.openPlayStore(this, "com.example.tvremote");

        } else if (id == R.id.btn_send_feedback) {
            FirebaseEventsHelper.sendPressSendFeedbackButtonEvent(getFirebaseAnalytics());
            Utils.composeEmail(this);

        } else if (id == R.id.btn_privacy) {
            Utils.openPrivacyPolicy(this);

        } else if (id == R.id.btn_disconnect) {
            // Disconnect only acts when a device is connected; it clears the stored recent device
            // first and then drops activeDevice.
            if (getActiveDevice() != null) {
                PreferenceController.clearRecentDeviceSharedPreference();
                getActiveDevice().disconnect();
                setActiveDevice(null);
            }

        } else if (id == R.id.btn_premium) {
            showStoreFragment();
        }

    };

    /**
     * Orientation is requested before super.onCreate. The billing, device listeners and views are
     * set up before the handoff below, because onDeviceReady uses all of them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setOrientation();

        super.onCreate(savedInstanceState);

        K9Billing.init(this, "YOUR_BILLING_API_KEY");

        initDeviceListener();
        setupUI();
        setupNavigationUI();

        // A device DiscoverActivity connected arrives ready; the remote takes it over from the app.
        ConnectableDevice connectedDevice = getApp().getConnectedDevice();
        if (connectedDevice != null) {
            getApp().setConnectedDevice(null);
            setActiveDevice(connectedDevice);
            connectedDevice.addListener(deviceListener);
            // The device is already connected, so onDeviceReady is called here by hand to run the
            // same saving, screen switch, rate prompt and ads setup.
            deviceListener.onDeviceReady(connectedDevice);
        }
    }

    /**
     * Copies the new action onto the stored intent, so a later checkOpenChannel(getIntent()) from
     * onDeviceReady sees the latest widget request.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(getIntent()!=null) getIntent().setAction(intent.getAction());
        checkOpenChannel(intent);
    }

    private void setOrientation() {
        // Tablets follow the sensor in every direction; other devices stay in portrait.
        if(getResources().getBoolean(R.bool.isTablet)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Launches the app named by the widget action on the TV. With no device connected it returns,
     * and onDeviceReady calls it again after connecting.
     */
    private void checkOpenChannel(Intent intent) {
        // A null intent or action keeps the earlier appFromWidget, so the request survives until a
        // device is ready.
        if(intent != null && intent.getAction() != null) appFromWidget = intent.getAction();

        if(appFromWidget != null && !appFromWidget.isEmpty()) {
            if(getActiveDevice() == null) return;

            Launcher launcher = getActiveDevice().getCapability(Launcher.class);
            if(launcher != null) {
                try {
                    // valueOf throws for an action that is not an AppNames constant; the catch
                    // turns that into a log line, so unknown actions launch nothing.
                    Constants.AppNames appNames = Constants.AppNames.valueOf(appFromWidget);
                    FirebaseEventsHelper.sendWidgetOpenChannelEvent(getFirebaseAnalytics(), appNames.name());
                    // Tizen models from 2020 on use a different app id than older ones, so the
                    // model name picks which id of the enum entry is sent.
                    if(SamsungDeviceSeries.isTizenAbove2020(getActiveDevice().getModelName())) launcher.launchApp(appNames.appIdAbove2020, null);
                    else launcher.launchApp(appNames.appIdBelow2020, null);
                } catch (Exception e) {
                    Log.d("Enum", "No such enum: ");
                }

            }

        }
    }

    /**
     * Builds both listeners once. They are stored in fields because onStart, onStop, setupDevice
     * and the disconnect paths must pass the same instances to add and remove them.
     */
    private void initDeviceListener() {

        discoveryManagerListener = new DiscoveryManagerListener() {

            @Override
            public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {

                LogUtils.LOGD("NavigationActivity: discoveryManagerListener.onDeviceAdded: " + device.getFriendlyName());

                // Devices are deduplicated by friendly name, so a second service record of the
                // same TV is ignored.
                if(containDevice(discoveredDevicesList, device)) return;

                // Devices with no services are skipped because there is nothing to connect
                // through.
                if (device.getServices().isEmpty()) return;

                discoveredDevicesList.add(device);
                updateDiscoveryUI();

                // Auto-reconnect: when nothing is active and the new device's id matches the
                // stored recent id (case-insensitive), it is connected without user input.
                String recentDeviceId = PreferenceController.getRecentDeviceId();
                if(recentDeviceId != null) {
                    if(getActiveDevice() == null) {
                        if (device.getId().equalsIgnoreCase(recentDeviceId)) {
                            setupDevice(device, deviceListener);
                        }
                    }
                }

            }

            @Override
            public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
                LogUtils.LOGD("NavigationActivity: discoveryManagerListener.onDeviceUpdated: " + device.getFriendlyName());
            }

            @Override
            public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
                LogUtils.LOGD("NavigationActivity: discoveryManagerListener.onDeviceRemoved: " + device.getFriendlyName());

                if(!discoveredDevicesList.contains(device)) return;

                discoveredDevicesList.remove(device);
                updateDiscoveryUI();
            }

            @Override
            public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
                LogUtils.LOGD("NavigationActivity: discoveryManagerListener.onDiscoveryFailed: " + error.getLocalizedMessage());
            }

        };

        // Reacts to the connection lifecycle of whichever device setupDevice attached it to.
        deviceListener = new ConnectableDeviceListener() {

            @Override
            public void onDeviceReady(final ConnectableDevice device) {
                LogUtils.LOGD("NavigationActivity: onDeviceReady");

                RemoteConfig.updateDeviceConnectedTime();
                // Once a connection succeeds, the store-skip flag from the welcome flow is used
                // up, so later selections offer the store again.
                setupDeviceWithoutShowingStore = false;

                pairingDevice = null;

                saveDevice(device);

                hideInfoPairingDialog();
                // Also cancels the reconnect timeout; with activeDevice set this shows the remote
                // panel.
                showContentOrDiscoverScreen();
                initRatePopup();
                // A widget request that arrived before connecting is carried out now.
                checkOpenChannel(getIntent());

                initAppodeal();

            }

            @Override
            public void onDeviceDisconnected(final ConnectableDevice device, final Error error) {
                LogUtils.LOGD("NavigationActivity: Device Disconnected");

                // Device callbacks are moved to the UI thread, because handleDisconnect changes
                // fragments and views.
                Util.runOnUI(() -> handleDisconnect(error, device));
            }

            @Override
            public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {

                // Pairing prompts are shown only while the discover screen is in front; otherwise
                // the request is ignored and pairingDevice stays unset.
                if (!isDiscoveryOnTop()) return;

                pairingDevice = device;
                // FIRST_SCREEN only asks the user to accept on the TV; PIN_CODE needs a code typed
                // in; other pairing types show nothing.
                switch (pairingType) {

                    case FIRST_SCREEN:
                        pairingDialog = showAlertDialog(getString(R.string.K9_CONNECT_CONFIRM_PAIRING_ON_TV), getString(R.string.K9_GLOBAL_OK));
                        break;

                    case PIN_CODE:
                        pairingDialog = showInputPinDialog(device);
                        break;

                    default:
                        break;
                }

                LogUtils.LOGD("NavigationActivity: onPairingRequired" + pairingType);
            }

            @Override
            public void onConnectionFailed(ConnectableDevice device, final ServiceCommandError error) {
                LogUtils.LOGD("NavigationActivity: onConnectFailed");
                hideInfoPairingDialog();
                // The failed device is no longer active, so auto-reconnect and onStart's discovery
                // run again and the reconnect timeout shows discovery, not the remote.
                device.removeListener(deviceListener);
                setActiveDevice(null);
            }

            @Override
            public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {}

            // Shows any known error alert, detaches the listener so this device sends no more
            // callbacks, and returns to discovery.
            private void handleDisconnect(Error error, ConnectableDevice device) {
                pairingDevice = null;
                handleError(error, device);
                device.removeListener(deviceListener);
                setActiveDevice(null);
                showDiscoverFragment();
            }
        };

    }


    /**
     * Inflates the layout, wires the toolbar and drawer, and picks the first screen: welcome on
     * first run, discovery when no recent device id is stored, otherwise the reconnect screen.
     */
    private void setupUI() {

        setContentView(R.layout.activity_navigation);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        // Titles are drawn in the custom toolbar_title and toolbar_subtitle views, so the built-in
        // title is hidden.
        actionBar.setDisplayShowTitleEnabled(false);

        drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // The toggle still tracks the drawer, but its hamburger icon is off; btn_menu and the
        // navigation click open the drawer instead.
        toggle.setDrawerIndicatorEnabled(false);

        // Hides the soft keyboard before the drawer opens.
        toolbar.setNavigationOnClickListener(v -> {
            hideKeyboard();

            toggleDrawer();
        });

        content = findViewById(R.id.content);
        reconnectContent = findViewById(R.id.reconnect_content);

        toolbarProgressBar = findViewById(R.id.tbProgressAction);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarSubtitle = findViewById(R.id.toolbar_subtitle);

        btnMenu = findViewById(R.id.btn_menu);
        btnMenu.setOnClickListener(v -> toggleDrawer());

        findViewById(R.id.menu_premium).setOnClickListener(v -> showStoreFragment());

        String recentDeviceId = PreferenceController.getRecentDeviceId();

        if(PreferenceController.shouldWelcome()){
            showWelcomeFragment();
        }else if (recentDeviceId.equals("")) {
            showDiscoverFragment();
        } else {
            showReconnect();
        }

    }

    /**
     * Wires the drawer buttons and the touchpad sensitivity bar. The bar's value is stored as a
     * float and pushed to TouchpadSensController.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupNavigationUI() {

        findViewById(R.id.btn_rate_app).setOnClickListener(navigationClickListener);
        findViewById(R.id.btn_send_feedback).setOnClickListener(navigationClickListener);
        findViewById(R.id.btn_privacy).setOnClickListener(navigationClickListener);
        findViewById(R.id.btn_disconnect).setOnClickListener(navigationClickListener);

        RoundedUtils.setCorners(findViewById(R.id.iv_premium_logo), 3, RoundedUtils.RoundedType.BOTTOM_LEFT_CORNER);

        navTitle = findViewById(R.id.nav_title);
        navSubtitle = findViewById(R.id.nav_subtitle);

        findViewById(R.id.btn_premium).setOnClickListener(navigationClickListener);

        SeekBar sbSens = findViewById(R.id.sb_sens);

        // Without this, a horizontal drag on the bar inside the scrolling drawer can be taken by
        // the parent. The event is still passed to the bar itself, and true is returned so no
        // other handler runs.
        sbSens.setOnTouchListener((v, event) -> {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow ScrollView to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    // Allow ScrollView to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;

                default:
                    break;
            }

            v.onTouchEvent(event);
            return true;
        });

        // The float sensitivity is scaled to the bar's integer range; for example, 1.5 with a
        // multiplier of 10 gives progress 15.
        sbSens.setProgress((int) (PreferenceController.getSharedPreferenceFloat(
                "TOUCH_PAD_SENSITIVITY", Constants.TOUCH_PAD_SENSITIVITY_DEFAULT) * Constants.SENS_SEEK_BAR_MULTIPLIER));
        sbSens.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Saved only when the drag ends, so one drag writes the preference and notifies
            // listeners once, whatever the number of progress steps.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Reverses the setProgress scaling: progress 15 with a multiplier of 10 becomes
                // 1.5.
                final float sensValue = seekBar.getProgress() / Constants.SENS_SEEK_BAR_MULTIPLIER;

                PreferenceController.setSharedPreferenceFloat(
                        "TOUCH_PAD_SENSITIVITY",
                        sensValue);
                TouchpadSensController.getInstance().notifySensChange(sensValue);

            }
        });
    }


    /**
     * Pops every back-stack entry. It is skipped after the state is saved, because an immediate
     * pop then would throw.
     */
    public void clearBackStack() {
        if (!isFragmentStateAvailable()) return;
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Finds the remote panel by back-stack entry name, which showRemotePanelFragment sets to the
     * class name.
     */
    public boolean containRemotePanelFragment() {
        int count = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < count; ++i) {
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(i);
            String fragmentName = entry.getName();
            if (fragmentName != null && fragmentName.equals(RemotePanelFragment.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by friendly name only, so two different TVs with the same name count as the same;
     * null arguments or a null name give false.
     */
    public boolean containDevice(List<ConnectableDevice> deviceList, ConnectableDevice device) {
        if(device == null || device.getFriendlyName() == null || deviceList == null) return false;
        for (ConnectableDevice dev : deviceList) {
            if (device.getFriendlyName().equals(dev.getFriendlyName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the field after dismissing, so a second call does nothing.
     */
    public void hideInfoPairingDialog() {
        if (pairingDialog != null) {
            pairingDialog.dismiss();
            pairingDialog = null;
        }
    }

    /**
     * Looked up by tag because the store is shown as a dialog; the dismiss is skipped after the
     * state is saved.
     */
    public void hideStoreFragment(){
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(StoreFragment.TAG);
        if(fragment != null) {
            if (!isFragmentStateAvailable()) return;
            ((StoreFragment) fragment).dismiss();
        }
    }

    /**
     * Removes the welcome screen after DIALOG_HIDE_DELAY, so the store dialog opened at the same
     * time covers it first. The state check runs when the delay ends, not when it is posted.
     */
    public void hideWelcomeFragmentWithDelay(){
        new Handler().postDelayed(() -> {
            if (!isFragmentStateAvailable()) return;
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(WelcomeFragment.TAG);
            if(fragment != null) getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        }, Constants.DIALOG_HIDE_DELAY);
    }

    /**
     * Sets up the rating prompt; install days and launch counts come from RemoteConfig. monitor()
     * runs on every ready connection, while the dialog itself also needs the remote flag and the
     * library's own conditions.
     */
    public void initRatePopup() {

        AppRate
                .with(this)
                .setInstallDays(RemoteConfig.getInstallDays())
                .setLaunchTimes(RemoteConfig.getLaunchTimes())
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setStoreType(StoreType.GOOGLEPLAY)
                .setDebug(false)
                .setOnClickButtonListener(which -> {

                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            LogUtils.LOGD("No, Thanks pressed");
                            FirebaseEventsHelper.sendRateDeclineToRateEvent(mFirebaseAnalytics);
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            LogUtils.LOGD("Rate it now pressed");
                            FirebaseEventsHelper.sendRateAcceptToRateEvent(mFirebaseAnalytics);
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
                            LogUtils.LOGD("Remind me later pressed");
                            FirebaseEventsHelper.sendRateDidRemindLaterEvent(mFirebaseAnalytics);
                            break;

                    }

                })
                .monitor();

        if(RemoteConfig.isRatePopupEnabled()) {
            FirebaseEventsHelper.sendRateDisplayAlertEvent(mFirebaseAnalytics);
            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }
    
    /**
     * The discover screen counts as on top only when it is the fragment currently in the content
     * container.
     */
    public boolean isDiscoveryOnTop() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        return fragment instanceof DiscoverFragment;
    }

    /**
     * False after onSaveInstanceState; fragment changes that need the state intact are skipped
     * then.
     */
    private boolean isFragmentStateAvailable() {
        return !getSupportFragmentManager().isStateSaved();
    }

    /**
     * True only when a store dialog exists, the state is not saved, and the dialog was opened in
     * discover mode, which is the path where a device is waiting.
     */
    public boolean isStoreAfterDiscover(){
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(StoreFragment.TAG);
        if(fragment != null) {
            if (!isFragmentStateAvailable()) return false;
            return ((StoreFragment) fragment).isDiscoverMode;
        }else {
            return false;
        }
    }

    /**
     * Same lookup as isStoreAfterDiscover, but reads the welcome-mode flag.
     */
    public boolean isStoreAfterWelcome(){
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(StoreFragment.TAG);
        if(fragment != null) {
            if (!isFragmentStateAvailable()) return false;
            return ((StoreFragment) fragment).isWelcomeMode;
        }else {
            return false;
        }
    }

    /**
     * True when any fragment holds the store tag, which keeps showStoreFragment from opening a
     * second dialog.
     */
    private boolean isStoreFragmentOnTop() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(StoreFragment.TAG);
        return fragment instanceof StoreFragment;
    }

    /**
     * Refreshes the device list only when the discover screen is in front; at other times the list
     * just grows.
     */
    private void updateDiscoveryUI() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (isDiscoveryOnTop()) {
            DiscoverFragment discoverFragment = (DiscoverFragment) fragment;
            Objects.requireNonNull(discoverFragment);
            discoverFragment.updateUI();
        }
    }

    public void saveDevice(ConnectableDevice device) {
        PreferenceController.setSharedPreferenceString("RECENT_DEVICE_ID", device.getId());
        PreferenceController.setSharedPreferenceString("RECENT_DEVICE_FRIENDLY_NAME", device.getFriendlyName());
    }

    /**
     * Hiding both locks the drawer closed, so it cannot be swiped open either.
     */
    public void setDrawerVisibility(boolean isVisible) {
        if(isVisible){
            btnMenu.setVisibility(View.VISIBLE);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            btnMenu.setVisibility(View.GONE);
        }
    }

    public void setToolbarProgressBarVisibility(boolean isVisible) {
        // Called from the fragments; the null check covers calls made before setupUI has found the
        // view.
        if (toolbarProgressBar == null) return;
        if (isVisible) {
            toolbarProgressBar.setVisibility(View.VISIBLE);
        } else {
            toolbarProgressBar.setVisibility(View.GONE);
        }
    }

    public void setToolbarVisibility(boolean isVisible) {

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            if(isVisible){
                supportActionBar.show();
            }else {
                supportActionBar.hide();
            }
        }
    }

    /**
     * Sets activeDevice before connecting, so the listener callbacks and getActiveDevice see it.
     * The listener is added before connect() so the ready or pairing callbacks are not missed. A
     * null device is ignored.
     */
    public void setupDevice(ConnectableDevice selectedDevice, ConnectableDeviceListener listener) {
        if(selectedDevice == null) return;

        FirebaseEventsHelper.sendTVModelEvent(mFirebaseAnalytics, selectedDevice.getModelNumber());

        setActiveDevice(selectedDevice);
        getActiveDevice().addListener(listener);
        getActiveDevice().connect();
    }

    /**
     * Devices served by certain services are sent to other apps or the store. Devices that fail
     * Utils.invalidDevice get an alert. The rest connect: premium users at once, others after the
     * store dialog unless the welcome flow already showed it.
     */
    @Override
    public void onDeviceSelected(ConnectableDevice selectedDevice) {
        if (selectedDevice == null) return;

        if(selectedDevice.getServiceByName("Roku") != null){
            Utils.openAppOrPlayStore(this, "com.example.rokuremote");

        }else if(selectedDevice.getServiceByName("FireTV") != null){
            Utils.openAppOrPlayStore(this, "com.example.firetvremote");

        }else if(selectedDevice.getServiceByName("AirPlayMRPService") != null ||
                selectedDevice.getServiceByName("AirPlayDMAPService") != null  ||
                selectedDevice.getServiceByName("AirPlayCompanion") != null) {
            Utils.openAppOrPlayStore(this, "com.example.appletvremote");

        }else if(selectedDevice.getServiceByName("GoogleTVV1") != null ||
                selectedDevice.getServiceByName("GoogleTVV2") != null) {
            Utils.openAppOrPlayStore(this, "com.example.chromecastremote");
        }else{

            if(Utils.invalidDevice(selectedDevice, RemoteConfig.getFirebaseRemoteConfig())) {
                showAlertDialog(getString(R.string.K9_CONNECT_SAMSUNG_LIMITATIONS), getString(R.string.K9_GLOBAL_OK));
            }else {

                if(K9Billing.getInstance().isPremiumPurchased()){
                    setupDevice(selectedDevice, deviceListener);
                }else {

                    if(setupDeviceWithoutShowingStore){
                        // store was already shown during the welcome setup flow, connect directly
                        connectToDevice(selectedDevice);
                    }else {
                        lastSelectedDevice = selectedDevice;
                        // The dismiss callback connects to the device saved in lastSelectedDevice,
                        // so closing the store without buying still connects.
                        showStoreFragment(true, false, false, () -> connectToDevice(lastSelectedDevice));
                    }

                }
            }

        }

    }

    /**
     * Closes the store dialog if it is open, then connects with the shared deviceListener.
     */
    private void connectToDevice(ConnectableDevice device){
        hideStoreFragment();
        setupDevice(device, deviceListener);
        // After this reset. If user pressed on back btn from store fragment
        // to discovery while TV is in between pairing process and store is dismissed
        lastSelectedDevice = null;
    }

    /**
     * Cancels the reconnect timeout first, because this runs both from the timeout itself and from
     * onDeviceReady and must not run twice.
     */
    private void showContentOrDiscoverScreen() {
        content.removeCallbacks(showContentRunnable);

        if (getActiveDevice() == null) {
            showDiscoverFragment();
        } else {
            showRemotePanelFragment();
        }

        content.setVisibility(View.VISIBLE);
        reconnectContent.setVisibility(View.GONE);
    }

    /**
     * Shows the connecting screen instead of the content. If no device is ready within
     * RECONNECT_TIMEOUT_MILLISECONDS, the timeout falls back to discovery; a ready device cancels
     * it earlier.
     */
    private void showReconnect() {
        updateToolbarText(getString(R.string.K9_CONNECT_CONNECTING), null);
        setToolbarVisibility(true);
        setToolbarProgressBarVisibility(false);
        setDrawerVisibility(false);

        content.setVisibility(View.GONE);
        reconnectContent.setVisibility(View.VISIBLE);

        // Cancels an earlier timeout so only one is ever pending.
        if (showContentRunnable != null) {
            content.removeCallbacks(showContentRunnable);
        }

        content.postDelayed(createShowContentRunnable(), Constants.RECONNECT_TIMEOUT_MILLISECONDS);
    }

    /**
     * Stores the new task in showContentRunnable and returns it, so later removeCallbacks calls
     * can cancel the exact task that was posted.
     */
    private Runnable createShowContentRunnable() {
        return showContentRunnable = () -> showContentOrDiscoverScreen();
    }

    /**
     * The welcome callback leads premium users straight to discovery. Others get the store in
     * welcome mode, sliding in from the right, which leads to discovery when dismissed. The skip
     * flag is then set so the first device pick does not show the store again.
     */
    private void showWelcomeFragment(){

        WelcomeFragment fragment = WelcomeFragment.newInstance(() -> {

            if (K9Billing.getInstance().isPremiumPurchased()){
                showDiscoverFragment();
            }else {
                hideWelcomeFragmentWithDelay();
                showStoreFragment(false, true, true,
                        () -> showDiscoverFragment());
                setupDeviceWithoutShowingStore = true;
            }

        });

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(WelcomeFragment.TAG);
        transaction.replace(R.id.content, fragment, WelcomeFragment.TAG);
        transaction.commit();

        // The welcome screen shows only once: the flag is cleared as soon as the screen is
        // committed.
        PreferenceController.setShouldWelcome(false);
        setToolbarVisibility(false);
        setDrawerVisibility(false);

    }

    /**
     * The toolbar is set before the commit; commitAllowingStateLoss tolerates a save that happens
     * between the state check and the commit.
     */
    public void showAppsFragment() {
        if (!isFragmentStateAvailable()) return;
        Fragment fragment = AppsFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(fragment.getTag());
        updateToolbarText(getString(R.string.K9_GLOBAL_APPLICATIONS), null);
        transaction.replace(R.id.content, fragment, fragment.getTag());
        transaction.commitAllowingStateLoss();
        setToolbarVisibility(true);
        setToolbarProgressBarVisibility(false);
        setDrawerVisibility(true);
    }

    /**
     * The title is set before the early returns, so it is refreshed even when discovery is already
     * in front. The back stack is cleared so discovery is the only entry. The progress bar stays
     * visible during the scan, and the drawer is locked.
     */
    public void showDiscoverFragment() {
        updateToolbarText(getString(R.string.K9_CONNECT_DISCOVERED_DEVICES), null);
        if (isDiscoveryOnTop()) return;
        if (!isFragmentStateAvailable()) return;
        clearBackStack();
        DiscoverFragment fragment = DiscoverFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(fragment.getTag());
        updateToolbarText(getString(R.string.K9_CONNECT_DISCOVERED_DEVICES), null);
        transaction.replace(R.id.content, fragment, fragment.getTag());
        transaction.commitAllowingStateLoss();

        content.setVisibility(View.VISIBLE);
        reconnectContent.setVisibility(View.GONE);
        fragment.updateUI();

        setToolbarVisibility(true);
        setToolbarProgressBarVisibility(true);
        setDrawerVisibility(false);
    }

    /**
     * Shows the connecting screen only when a recent device id is stored.
     */
    public void showReconnectIfRequired() {
        String recentDeviceId = PreferenceController.getRecentDeviceId();
        if (!recentDeviceId.equals("")) {
            showReconnect();
        }
    }

    /**
     * If the panel is already in the back stack, only the toolbar and drawer are refreshed.
     * Otherwise the back stack is cleared and the panel becomes the only entry, and the toolbar
     * and drawer header show the device name and model.
     */
    public void showRemotePanelFragment() {

        if (containRemotePanelFragment()) {
            updateCurrentFragmentState();
            return;
        }

        if (!isFragmentStateAvailable()) return;

        clearBackStack();

        updateToolbarText(getDeviceName(), getModelName());

        Fragment fragment = RemotePanelFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The entry name must be the class name, because containRemotePanelFragment searches for
        // exactly that.
        transaction.addToBackStack(RemotePanelFragment.class.getName());
        transaction.replace(R.id.content, fragment, fragment.getTag());

        transaction.commit();
        setToolbarVisibility(true);
        setDrawerVisibility(true);
        setToolbarProgressBarVisibility(false);

        navTitle.setText(getDeviceName());
        navSubtitle.setText(getModelName());
    }

    /**
     * Drawer shortcut: opens the store in plain mode with no dismiss action. Debouncer groups
     * quick repeated taps.
     */
    public void showStoreFragment() {

        Debouncer.call(() -> {
            showStoreFragment(false, false, false, null);
        });

    }

    /**
     * Called after restoring purchases; it does nothing if the welcome screen is gone.
     */
    public void showWelcomeContinueButton(){
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(WelcomeFragment.TAG);
        if(fragment != null) {
            ((WelcomeFragment) fragment).revealContinueButton();
        }
    }

    /**
     * While an interstitial is showing, the activity stops but the device stays connected and
     * listed. Pairing prompts and the reconnect timeout are always cleared.
     */
    public void stopConnection() {

        if(!isAdsActive) {

            if (getActiveDevice() != null) {
                getActiveDevice().removeListener(deviceListener);
                getActiveDevice().disconnect();
                setActiveDevice(null);
                discoveredDevicesList.clear();
            }

        }

        if (pairingDialog != null) pairingDialog.dismiss();

        if (pairingDevice != null) pairingDevice.disconnect();

        content.removeCallbacks(showContentRunnable);
    }

    /**
     * Opens or closes the drawer at the start edge; it does nothing before setupUI has set the
     * drawer.
     */
    public void toggleDrawer() {
        if (drawer == null) return;
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Updates the toolbar and drawer to match the fragment in the container. Store hides both,
     * discovery shows only the toolbar, remote panel and apps also refresh the title, and any
     * other fragment gets both shown.
     */
    public void updateCurrentFragmentState() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);

        if(fragment instanceof StoreFragment){
            setToolbarVisibility(false);
            setDrawerVisibility(false);
            return;
        }else if(fragment instanceof DiscoverFragment) {
            setToolbarVisibility(true);
            setDrawerVisibility(false);
            return;
        }else if(fragment instanceof RemotePanelFragment) {
            updateToolbarText(getDeviceName(), getModelName());
        }else if(fragment instanceof AppsFragment){
            updateToolbarText(getString(R.string.K9_GLOBAL_APPLICATIONS), null);
        }

        setToolbarVisibility(true);
        setDrawerVisibility(true);

    }

    /**
     * A null title keeps the current text, while a null subtitle hides the subtitle row; for
     * example, (name, null) shows one line.
     */
    public void updateToolbarText(String title, String subtitle) {
        if (toolbarTitle != null) {
            if(title != null) toolbarTitle.setText(title);
        }
        if (toolbarSubtitle != null) {
            if (subtitle == null) {
                toolbarSubtitle.setVisibility(View.GONE);
            } else {
                toolbarSubtitle.setVisibility(View.VISIBLE);
                toolbarSubtitle.setText(subtitle);
            }
        }
    }

    public void updateToolbarTextWithDeviceName() {
        updateToolbarText(getDeviceName(), getModelName());
    }

    /**
     * Returns an empty string rather than null when no device is connected, so the TextView
     * setters are never passed null.
     */
    private String getDeviceName() {
        return getActiveDevice() != null ? getActiveDevice().getFriendlyName() : "";
    }

    private String getModelName() {
        return getActiveDevice() != null ? getActiveDevice().getModelName() : "";
    }

    /**
     * Turns known Connect SDK pairing error messages into localized alerts by exact,
     * case-insensitive text. Other messages, a null error, or a finishing activity show nothing.
     */
    private void handleError(Error error, ConnectableDevice device) {

        if (error == null || error.getMessage() == null || isFinishing()) return;

        String errorMessage = error.getMessage();

        if (errorMessage.equalsIgnoreCase("Network error occurred during pairing") ||
                errorMessage.equalsIgnoreCase("User has entered empty pairing pin code")) {
            showAlertDialog(getResources().getString(R.string.K9_CONNECT_WRONG_PIN));

        } else if (errorMessage.equalsIgnoreCase("User has not granted permission to connect")) {
            showAlertDialog(getResources().getString(R.string.K9_CONNECT_ACCESS_NOT_ALLOWED_GO_MENU));

        } else if (errorMessage.equalsIgnoreCase("User has dismissed connect popup by pressing exit button or by any other reason like timeout")) {
            showAlertDialog(getResources().getString(R.string.K9_CONNECT_CONFIRM_PAIRING_ON_TV));

        } else if (errorMessage.equalsIgnoreCase("Network error occurred during sending PIN code. Pairing service is not running yet")) {
            showAlertDialog(getResources().getString(R.string.K9_CONNECT_IMPOSSIBLE_SUBMIT_CONNECTION));
        }
    }


    /**
     * Premium users get no ad SDK at all. The callbacks keep isAdsActive true only while an
     * interstitial is on screen, and a closed ad records the time of its display.
     */
    private void initAppodeal() {

        if(K9Billing.getInstance().isPremiumPurchased()) return;

        Appodeal.initialize(this, getString(R.string.appodeal_sdk_key), Appodeal.INTERSTITIAL, initializationStatus -> {
            LogUtils.LOGD("NavigationActivity: onInitializationFinished");
        });


        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            @Override
            public void onInterstitialLoaded(boolean isPrecache) {
                LogUtils.LOGD("NavigationActivity: onInterstitialLoaded");
                LogUtils.LOGD("NavigationActivity: isAdsActive -> " + isAdsActive);
                LogUtils.LOGD("NavigationActivity: isForeground -> " + isForeground);
                LogUtils.LOGD("NavigationActivity: isAdsEnabled() -> " + RemoteConfig.isAdsEnabled());
            }
            @Override
            public void onInterstitialFailedToLoad() {
                LogUtils.LOGD("NavigationActivity: onInterstitialFailedToLoad");
                FirebaseEventsHelper.sendAdsShowFailedToLoadEvent(mFirebaseAnalytics);
                isAdsActive = false;
            }
            @Override
            public void onInterstitialShown() {
                LogUtils.LOGD("NavigationActivity: onInterstitialShown");
                FirebaseEventsHelper.sendAdsShowSuccessEvent(mFirebaseAnalytics);
                isAdsActive = true;
            }
            @Override
            public void onInterstitialShowFailed() {
                LogUtils.LOGD("NavigationActivity: onInterstitialShowFailed");
                FirebaseEventsHelper.sendAdsShowFailedEvent(mFirebaseAnalytics);
                // showAds set the flag before show(); no ad is up, so stopConnection disconnects again.
                isAdsActive = false;
            }
            @Override
            public void onInterstitialClicked() {
                LogUtils.LOGD("NavigationActivity: onInterstitialClicked");
                FirebaseEventsHelper.sendAdsClickEvent(mFirebaseAnalytics);
            }
            @Override
            public void onInterstitialClosed() {
                LogUtils.LOGD("NavigationActivity: onInterstitialClosed");
                FirebaseEventsHelper.sendAdsDismissEvent(mFirebaseAnalytics);
                isAdsActive = false;
                RemoteConfig.updateLastTimeAdsShowed();
            }
            @Override
            public void onInterstitialExpired() {
                LogUtils.LOGD("NavigationActivity: onInterstitialExpired");
            }
        });

    }

    /**
     * Fragments ask for an interstitial here; showAds decides whether one actually appears.
     */
    public void prepareAds() {
        showAds(Appodeal.INTERSTITIAL);
    }

    /**
     * Shows an ad only when remote config allows it, the user is not premium, no store dialog is
     * in the container, the activity is in front and an ad is loaded. The flag is set before
     * show(), so stopConnection keeps the device during the ad.
     */
    public void showAds(int appodealType) {
        //hide ads if store fragment is on top!
        boolean stForMe = getSupportFragmentManager().findFragmentById(R.id.content) instanceof StoreFragment;

        if(RemoteConfig.isAdsAllowed() && !K9Billing.getInstance().isPremiumPurchased() && !stForMe && isForeground && Appodeal.isLoaded(appodealType)){
            isAdsActive = true;
            Appodeal.show(this, appodealType);
        }
    }

    /**
     * Registers the purchase reaction and then checks premium status. Purchases are restored only
     * until a restore succeeds; after that a plain check runs. onStop unregisters the listener, so
     * each onStart registers it again.
     */
    public void checkUserPremium(){

        // On purchase, a store opened from welcome moves on to discovery, and one opened from
        // discovery connects to the waiting device; other store modes only close by themselves.
        K9Billing.getInstance().registerPremiumListener(() -> {
            if(isStoreAfterWelcome()) {
                showDiscoverFragment();
            }else if (isStoreAfterDiscover()){
                connectToDevice(lastSelectedDevice);
            }
        });

        // purchases are restored once, on the first premium check
        if(!PreferenceController.isPurchasesRestored()){
            K9Billing.getInstance().restorePurchases((purchased, isErrorOccurred) -> {
                if(!isErrorOccurred) PreferenceController.setPurchasesRestored(true);
                // Revealed after the restore even if it failed, so the welcome screen never blocks
                // the user.
                showWelcomeContinueButton();
            });
        }else {
            K9Billing.getInstance().checkUserPremium();
        }

    }

    /**
     * The state check prevents showing a dialog after onSaveInstanceState. The tag check ensures
     * at most one store dialog exists, whatever mode is asked for.
     */
    public void showStoreFragment(boolean shouldConnectOnPurchase, boolean shouldWelcomeOnPurchase, boolean withRightToLeftAnimation, DismissListener dismissListener){
        if (!isFragmentStateAvailable()) return;
        if(!isStoreFragmentOnTop()) StoreFragment.newInstance(shouldConnectOnPurchase, shouldWelcomeOnPurchase, withRightToLeftAnimation, dismissListener)
                .show(getSupportFragmentManager(),StoreFragment.TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        isForeground = false;
    }

    /**
     * Discovery and the reconnect screen start only when no device is connected, for example after
     * an ad kept the connection alive through onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (getActiveDevice() == null) {
            startDeviceDiscovery(discoveryManagerListener);
            showReconnectIfRequired();
        }

        checkUserPremium();
    }

    /**
     * Releases the connection, discovery and the purchase listener. stopConnection keeps the
     * device if an ad caused the stop.
     */
    @Override
    public void onStop() {
        super.onStop();

        stopConnection();
        stopDeviceDiscovery(discoveryManagerListener);

        K9Billing.getInstance().unregisterPremiumListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
    }

    /**
     * In discover mode, backing out of the store still connects to the chosen device. Other store
     * modes close and restore the toolbar. The main screens finish the activity instead of popping
     * their single back-stack entry.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if(fragment instanceof StoreFragment) {

            if (((StoreFragment) fragment).isDiscoverMode) {
                connectToDevice(lastSelectedDevice);
            }else {
                hideStoreFragment();
                updateCurrentFragmentState();
            }

        }else if (fragment instanceof RemotePanelFragment || fragment instanceof DiscoverFragment || fragment instanceof WelcomeFragment) {
            finish();
        }else {
            super.onBackPressed();
        }

    }

    /**
     * Returns the live list itself, so callers see later additions and removals.
     */
    @Override
    public List<ConnectableDevice> getDiscoveredDevicesList() {
        return discoveredDevicesList;
    }

    public ConnectableDevice getActiveDevice() {
        return activeDevice;
    }

    public void setActiveDevice(ConnectableDevice activeDevice) {
        this.activeDevice = activeDevice;
    }

}
