package com.connectsdk.service;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.GoogleTVServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.googletvv.GoogleTVServicePairingHandlerListener;
import com.connectsdk.service.googletvv.GoogleTVServiceRemoteListener;
import com.connectsdk.service.googletvv.v1.GoogleTVV1ServicePairingHandler;
import com.connectsdk.service.googletvv.v1.GoogleTVV1ServiceRemoteHandler;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

/**
 * Service that implements the Google TV V1 protocol for remote control and pairing.
 * Supports KeyControl, Launcher, MediaControl, PowerControl, and MouseControl.
 */
public class GoogleTVV1Service extends DeviceService implements MediaControl, KeyControl, Launcher, PowerControl,
        MouseControl, GoogleTVServicePairingHandlerListener, GoogleTVServiceRemoteListener {

    /**
     * Service identifier, also passed to the DiscoveryFilter built by discoveryFilter().
     */
    public static final String ID = "GoogleTVV1";

    /**
     * Built once when the class loads and shared by all instances; getAppList reports it as is,
     * and launchApp searches it by id.
     */
    private static final ArrayList<AppInfo> appInfoArrayList = buildAppList();

    /**
     * INITIAL means no handler is running; PAIRING is set while pairingHandler runs; CONNECTED is
     * set as soon as the remote handler is started. isConnected treats every value other than
     * INITIAL as connected.
     */
    private GoogleTVV1Service.ConnectionState state = GoogleTVV1Service.ConnectionState.INITIAL;
    /**
     * Non-null only after connect() with a stored secret or after pairingDidFinish; each command
     * method checks it for null before sending anything.
     */
    private GoogleTVV1ServiceRemoteHandler remoteHandler;
    /**
     * Non-null from a secret-less connect() until pairingDidFinish or disconnect destroys it;
     * sendPairingKey depends on it.
     */
    private GoogleTVV1ServicePairingHandler pairingHandler;

    /**
     * Each entry pairs an app id with metadata in "package/activity" form. launchAppWithInfo sends
     * the metadata to openLink, not the id. An activity that starts with "." is relative to its
     * package, following Android component-name shorthand. Entries keep the order they are added
     * here.
     */
    private static ArrayList<AppInfo> buildAppList() {
        ArrayList<AppInfo> appIds = new ArrayList<>();
        AppInfo appInfo;

        appInfo = new AppInfo("com.netflix.ninja");
        appInfo.setMetaData("com.netflix.ninja/.MainActivity");
        appIds.add(appInfo);

        appInfo = new AppInfo("com.google.android.youtube.tv");
        appInfo.setMetaData("com.google.android.youtube.tv/com.google.android.apps.youtube.tv.activity.ShellActivity");
        appIds.add(appInfo);

        appInfo = new AppInfo("com.amazon.amazonvideo.livingroom");
        appInfo.setMetaData("com.amazon.amazonvideo.livingroom/com.amazon.ignition.IgnitionActivity");
        appIds.add(appInfo);

        appInfo = new AppInfo("com.apple.atve.androidtv.appletv");
        appInfo.setMetaData("com.apple.atve.androidtv.appletv/.MainActivity");
        appIds.add(appInfo);

        appInfo = new AppInfo("tv.twitch.android.app");
        appInfo.setMetaData("tv.twitch.android.app/tv.twitch.starshot64.app.StarshotActivity");
        appIds.add(appInfo);

        appInfo = new AppInfo("tunein.player");
        appInfo.setMetaData("tunein.player/tunein.ui.activities.TuneInHomeActivity");
        appIds.add(appInfo);

        appInfo = new AppInfo("deezer.android.app");
        appInfo.setMetaData("deezer.android.tv/com.deezer.android.tv.ui.feature.launch.LauncherActivityTv");
        appIds.add(appInfo);

        appInfo = new AppInfo("com.spotify.music");
        appInfo.setMetaData("com.spotify.tv.android/.SpotifyTVActivity");
        appIds.add(appInfo);

        appInfo = new AppInfo("com.nbaimd.gametime.nba2011");
        appInfo.setMetaData("com.nbaimd.gametime.nba2011/com.nba.tv.ui.splash.SplashActivity");
        appIds.add(appInfo);

        appInfo = new AppInfo("com.nousguide.android.rbtv");
        appInfo.setMetaData("com.nousguide.android.rbtv/com.redbull.launch.SplashActivity");
        appIds.add(appInfo);

        appInfo = new AppInfo("com.bamnetworks.mobile.android.gameday.atbat");
        appInfo.setMetaData("com.bamnetworks.mobile.android.gameday.atbat/mlb.atbat.activity.MainActivity");
        appIds.add(appInfo);

        appInfo = new AppInfo("com.neulion.smartphone.ufc.android");
        appInfo.setMetaData("com.neulion.smartphone.ufc.android/com.dicetv.MainActivity");
        appIds.add(appInfo);

        appInfo = new AppInfo("com.dorna.officialmotogp");
        appInfo.setMetaData("com.dorna.officialmotogp/com.dorna.motogpapp.ui.view.tv.splash.SplashTVActivity");
        appIds.add(appInfo);

        appInfo = new AppInfo("com.dazn");
        appInfo.setMetaData("com.dazn/com.dazn.MainActivity");
        appIds.add(appInfo);

        appInfo = new AppInfo("com.abc.abcnews");
        appInfo.setMetaData("com.abc.abcnews/com.disney.datg.android.androidtv.splash.AbcNewsSplashScreenActivity");
        appIds.add(appInfo);

        return appIds;
    }

    /**
     * Matches devices that advertise the zeroconf service type below; the double-brace initializer
     * fills an anonymous HashMap subclass with that single key.
     */
    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, new HashMap<String, String>() {{
            put("zeroconf", "_androidtvremote._tcp.local.");
        }});
    }

    public GoogleTVV1Service(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    /**
     * Only Click is advertised for MouseControl because the move, scroll and release overrides
     * below have empty bodies.
     */
    @Override
    protected void updateCapabilities() {
        List<String> capabilities = new ArrayList<>();

        capabilities.add("KeyControl.Any");
        capabilities.add("PowerControl.Any");
        capabilities.add("MediaControl.Play");
        capabilities.add("MediaControl.Pause");
        capabilities.add("MediaControl.Stop");
        capabilities.add("MediaControl.FastForward");
        capabilities.add("MediaControl.Rewind");
        capabilities.add("Launcher.App");
        capabilities.add("Launcher.App.List");
        capabilities.add("Launcher.Netflix");
        capabilities.add("Launcher.YouTube");
        capabilities.add("MouseControl.Click");

        setCapabilities(capabilities);
    }

    @Override
    public void connect() {
        // Calling connect again while pairing or connected does nothing, so it cannot start a
        // second handler.
        if (isConnected()) {
            return;
        }

        // A plain ServiceConfig cannot hold a secret, so it is replaced by a GoogleTVServiceConfig
        // with the same UUID. The old listener is moved across so config notifications still reach
        // it.
        if (!(serviceConfig instanceof GoogleTVServiceConfig)) {
            ServiceConfig.ServiceConfigListener listener = serviceConfig.getListener();
            serviceConfig = new GoogleTVServiceConfig(serviceConfig.getServiceUUID());
            serviceConfig.setListener(listener);
        }
        String ipAddress = serviceDescription.getIpAddress();
        Context context = DiscoveryManager.getInstance().getContext();
        // A null secret means the device was never paired or disconnect(error) cleared the secret,
        // so pairing runs first; otherwise the remote session opens directly.
        if (((GoogleTVServiceConfig) serviceConfig).getSecret() == null) {
            state = ConnectionState.PAIRING;
            pairingHandler = new GoogleTVV1ServicePairingHandler(context, ipAddress, this);
            pairingHandler.start();
        } else {
            remoteHandler = new GoogleTVV1ServiceRemoteHandler(context, ipAddress, this);
            remoteHandler.start();
            // CONNECTED is set before the device confirms anything; reportConnected only happens
            // later, through remoteDidConnect.
            state = ConnectionState.CONNECTED;
        }
    }

    @Override
    public boolean isConnected() {
        return state != GoogleTVV1Service.ConnectionState.INITIAL;
    }

    @Override
    public void disconnect() {
        disconnect(null);
    }

    /**
     * Shared teardown for an explicit disconnect (error null) and for handler failures (error
     * non-null).
     */
    public void disconnect(Error error) {
        // Makes repeated failure callbacks harmless: after the first one the state is INITIAL and
        // later calls return here.
        if (!isConnected()) {
            return;
        }
        Log.d(Util.T, "Attempting to disconnect from " + serviceDescription.getIpAddress());

        // Each handler is destroyed and set to null so the command methods turn into no-ops at
        // once.
        if (pairingHandler != null) {
            pairingHandler.destroy();
            pairingHandler = null;
        }
        if (remoteHandler != null) {
            remoteHandler.destroy();
            remoteHandler = null;
        }
        // Any error throws the secret away, so the next connect() goes back to PIN pairing.
        if (error != null) {
            ((GoogleTVServiceConfig) serviceConfig).setSecret(null);
        }
        // Both this class's state and the inherited connected flag are reset, so isConnected and
        // the base class agree.
        state = ConnectionState.INITIAL;
        connected = false;

        // The listener is read inside the lambda, at the moment it runs on the UI thread, and it
        // is null-checked there.
        Util.runOnUI(() -> {
            if (listener != null) {
                listener.onDisconnect(GoogleTVV1Service.this, error);
            }
        });
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    @Override
    public MediaControl getMediaControl() {
        return this;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getMediaControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public KeyControl getKeyControl() {
        return this;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getKeyControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public PowerControl getPowerControl() {
        return this;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getPowerControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public Launcher getLauncher() {
        return this;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getLauncherCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public MouseControl getMouseControl() {
        return this;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getMouseControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    /**
     * Every supported interface reports HIGH through its own getter; any other class gets
     * NOT_SUPPORTED.
     */
    @Override
    public CapabilityMethods.CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
        if (clazz.equals(KeyControl.class)) {
            return getKeyControlCapabilityLevel();
        } else if (clazz.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        } else if (clazz.equals(PowerControl.class)) {
            return getPowerControlCapabilityLevel();
        } else if (clazz.equals(Launcher.class)) {
            return getLauncherCapabilityLevel();
        } else if (clazz.equals(MouseControl.class)) {
            return getMouseControlCapabilityLevel();
        }

        return CapabilityMethods.CapabilityPriorityLevel.NOT_SUPPORTED;
    }

    /**
     * Sent as one key event through sendKeyCode; nothing is reported to the listener, and nothing
     * is sent when there is no remote session.
     */
    @Override
    public void powerOff(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER);
    }

    @Override
    public void powerOn(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER_ON);
    }

    /**
     * Always posts notSupported; this service never queries the power state.
     */
    @Override
    public void powerStatus(ResponseListener<PowerControl.PowerStatus> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * The listener is not used; the key is handed to the private sendKeyCode, which needs an
     * active remote handler.
     */
    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        sendKeyCode(keyCode);
    }

    /**
     * Forwards the PIN to the pairing handler, which exists only between connect and the end of
     * pairing; at any other time the PIN is dropped.
     */
    @Override
    public void sendPairingKey(String pairingCode) {
        if (pairingHandler == null) {
            return;
        }
        pairingHandler.sendPairingKey(pairingCode);
    }

    /**
     * Press and release are separate messages, so a caller can hold a key down between
     * sendPressKeyCode and sendReleaseKeyCode. Without a remote handler the call is dropped and
     * the listener gets no reply.
     */
    @Override
    public void sendPressKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        if (remoteHandler == null) {
            return;
        }
        remoteHandler.sendPressKeyCode(keyCode);
    }

    @Override
    public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        if (remoteHandler == null) {
            return;
        }
        remoteHandler.sendReleaseKeyCode(keyCode);
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.PLAY);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.PAUSE);
    }

    /**
     * Answers from the static catalog without asking the device, so it works before connect().
     */
    @Override
    public void getAppList(final Launcher.AppListListener listener) {
        Util.postSuccess(listener, appInfoArrayList);
    }

    @Override
    public void launchAppStore(String id, Launcher.AppLaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void getRunningApp(Launcher.AppInfoListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void getAppState(LaunchSession launchSession, Launcher.AppStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, final Launcher.AppLaunchListener listener) {
        launchAppWithInfo(appInfo, null, listener);
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, final Launcher.AppLaunchListener listener) {
        // A null appInfo and a missing remote session both report notSupported rather than a
        // connection error.
        if (appInfo == null || remoteHandler == null) {
            Util.postError(listener, ServiceCommandError.notSupported());
            return;
        }
        // The metadata string in "package/activity" form is what the device opens; an AppInfo
        // without metadata passes null to openLink.
        String uri = appInfo.getMetaData();
        remoteHandler.openLink(uri);
        // Success is posted right after openLink and does not wait for the device to confirm the
        // launch; the session carries only the app id.
        Util.postSuccess(listener, LaunchSession.launchSessionForAppId(appInfo.getId()));
    }

    @Override
    public void launchApp(String id, final Launcher.AppLaunchListener listener) {
        // Case-insensitive match on the catalog id, first hit wins; for example "COM.DAZN" finds
        // the "com.dazn" entry. Ids not in the catalog report notSupported.
        Optional<AppInfo> app = appInfoArrayList.stream().filter(x -> x.getId().equalsIgnoreCase(id)).findFirst();
        if (app.isPresent()) {
            launchAppWithInfo(app.get(), listener);
        } else {
            Util.postError(listener, ServiceCommandError.notSupported());
        }
    }

    /**
     * contentId is not used; the method opens the same fixed component as the matching catalog
     * entry.
     */
    @Override
    public void launchNetflix(String contentId, final Launcher.AppLaunchListener listener) {
        if (remoteHandler == null) {
            Util.postError(listener, ServiceCommandError.notSupported());
            return;
        }
        remoteHandler.openLink("com.netflix.ninja/.MainActivity");
        Util.postSuccess(listener, LaunchSession.launchSessionForAppId("com.netflix.ninja"));
    }

    /**
     * contentId is not used; the method opens the same fixed component as the matching catalog
     * entry.
     */
    @Override
    public void launchAmazonPrime(String contentId, final Launcher.AppLaunchListener listener) {
        if (remoteHandler == null) {
            Util.postError(listener, ServiceCommandError.notSupported());
            return;
        }
        remoteHandler.openLink("com.amazon.amazonvideo.livingroom/com.amazon.ignition.IgnitionActivity");
        Util.postSuccess(listener, LaunchSession.launchSessionForAppId("com.amazon.amazonvideo.livingroom"));
    }

    @Override
    public void launchYouTube(String contentId, final Launcher.AppLaunchListener listener) {
        launchYouTube(contentId, 0.0F, listener);
    }

    /**
     * contentId and startTime are not used; only the app's main activity is opened.
     */
    @Override
    public void launchYouTube(String contentId, float startTime, final Launcher.AppLaunchListener listener) {
        if (remoteHandler == null) {
            Util.postError(listener, ServiceCommandError.notSupported());
            return;
        }
        remoteHandler.openLink("com.google.android.youtube.tv/com.google.android.apps.youtube.tv.activity.ShellActivity");
        Util.postSuccess(listener, LaunchSession.launchSessionForAppId("com.google.android.youtube.tv"));
    }

    /**
     * Always posts notSupported; there is no catalog entry or link for this launcher.
     */
    @Override
    public void launchHulu(String contentId, final Launcher.AppLaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void launchBrowser(String contentId, Launcher.AppLaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * press, release and move(KeyCode) all go to the remote handler and are dropped silently
     * without one.
     */
    @Override
    public void press(KeyCode keyCode) {
        if (remoteHandler == null) {
            return;
        }
        remoteHandler.sendPressKeyCode(keyCode);
    }

    @Override
    public void release(KeyCode keyCode) {
        if (remoteHandler == null) {
            return;
        }
        remoteHandler.sendReleaseKeyCode(keyCode);
    }

    /**
     * Sends a full key event rather than a separate press and release.
     */
    @Override
    public void move(KeyCode keyCode) {
        if (remoteHandler == null) {
            return;
        }
        remoteHandler.sendKeyCode(keyCode);
    }

    /**
     * The directional, ok, back and home methods all go through the private sendKeyCode, so none
     * of them call their listener.
     */
    @Override
    public void left(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_LEFT);
    }

    @Override
    public void right(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_RIGHT);
    }

    @Override
    public void down(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_DOWN);
    }

    @Override
    public void up(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_UP);
    }

    @Override
    public void ok(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CONFIRM);
    }

    @Override
    public void back(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.BACK);
    }

    @Override
    public void home(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.HOME);
    }

    /**
     * Posts notSupported and returns null, so callers must not expect a subscription they can
     * cancel.
     */
    @Override
    public ServiceSubscription<MediaControl.PlayStateListener> subscribePlayState(MediaControl.PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.REWIND);
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.FAST_FORWARD);
    }

    @Override
    public void next(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_FORWARD);
    }

    @Override
    public void previous(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_BACKWARD);
    }

    /**
     * Seeking to a position cannot be expressed as a key event, so it is not supported.
     */
    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.STOP);
    }

    /**
     * false tells callers that touch input is unavailable; the pointer methods below accept input
     * and ignore it.
     */
    @Override
    public boolean touchEnabled() {
        return false;
    }

    @Override
    public void connectMouse() {
    }

    @Override
    public void disconnectMouse() {
    }

    @Override
    public void move(double dx, double dy) {
    }

    @Override
    public void move(PointF diff) {
    }

    @Override
    public void scroll(double dx, double dy) {
    }

    @Override
    public void scroll(PointF diff) {
    }

    /**
     * Turns a click into an ENTER key event; this is the only MouseControl method that sends
     * anything.
     */
    @Override
    public void click() {
        if (remoteHandler == null) {
            return;
        }
        remoteHandler.sendKeyCode(KeyCode.ENTER);
    }

    @Override
    public void release(double dx, double dy) {
    }

    @Override
    public void channelUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_UP);
    }

    @Override
    public void channelDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_DOWN);
    }

    @Override
    public void volumeDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_DOWN);
    }

    @Override
    public void volumeMute(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.MUTE);
    }

    @Override
    public void volumeUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_UP);
    }

    /**
     * Posts notSupported and returns null, like subscribePlayState.
     */
    @Override
    public ServiceSubscription<Launcher.AppInfoListener> subscribeRunningApp(final Launcher.AppInfoListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    @Override
    public ServiceSubscription<Launcher.AppStateListener> subscribeAppState(LaunchSession launchSession, final Launcher.AppStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    /**
     * Posts notSupported; no key code is mapped for it.
     */
    @Override
    public void instantReplay(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void info(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.INFO);
    }

    /**
     * The argument is ignored; this service only pairs by PIN code.
     */
    @Override
    public void setPairingType(DeviceService.PairingType pairingType) {
        this.pairingType = PairingType.PIN_CODE;
    }

    /**
     * Common path for most key commands: with no remote session, for example during pairing or
     * after disconnect, the key is dropped without any error.
     */
    private void sendKeyCode(KeyCode keyCode) {
        if (remoteHandler == null) {
            return;
        }
        remoteHandler.sendKeyCode(keyCode);
    }

    @Override
    public void pairingDidStart() {
    }

    /**
     * A pairing failure goes through disconnect(error), which also clears any stored secret and
     * resets state to INITIAL.
     */
    @Override
    public void pairingDidFail(ServiceCommandError error) {
        disconnect(error);
    }

    /**
     * Runs when the handshake succeeds. The pairing handler is destroyed before the remote handler
     * starts, so the two never run at once.
     */
    @Override
    public void pairingDidFinish(byte[] secret) {
        if (pairingHandler != null) {
            pairingHandler.destroy();
            pairingHandler = null;
        }
        ((GoogleTVServiceConfig) serviceConfig).setSecret(secret);
        String ipAddress = serviceDescription.getIpAddress();
        Context context = DiscoveryManager.getInstance().getContext();
        remoteHandler = new GoogleTVV1ServiceRemoteHandler(context, ipAddress, this);
        remoteHandler.start();
    }

    /**
     * Asks the listener, on the UI thread, to collect a PIN; the PIN comes back through
     * sendPairingKey while pairingHandler is still set.
     */
    @Override
    public void pairingNotifyUser() {
        Util.runOnUI(() -> listener.onPairingRequired(
                GoogleTVV1Service.this,
                DeviceService.PairingType.PIN_CODE,
                null
        ));
    }

    /**
     * Only now is the device reported as connected, through the base class's reportConnected on
     * the UI thread.
     */
    @Override
    public void remoteDidConnect() {
        Util.runOnUI(GoogleTVV1Service.this::reportConnected);
    }

    /**
     * A dropped session and a failed connect both go through disconnect(error); with a non-null
     * error the secret is cleared and the next connect re-pairs.
     */
    @Override
    public void remoteDidDisconnect(ServiceCommandError error) {
        disconnect(error);
    }

    @Override
    public void remoteDidFailConnect(ServiceCommandError error) {
        disconnect(error);
    }

    @Override
    public void remoteDidReceiveCurrentAppID(String appId) {
    }

    /**
     * Errors reported during a session are only logged; they neither disconnect nor clear the
     * secret.
     */
    @Override
    public void remoteDidReceiveError(ServiceCommandError error) {
        if (error != null) {
            Log.d("GoogleTVV1", "Did receive error: " + error);
        }
    }

    @Override
    public void remoteDidReceivePowerStatus(PowerControl.PowerStatus powerStatus) {
    }

    /**
     * The position, duration and play-state listener methods all answer the listener with
     * notSupported, even the remove calls.
     */
    @Override
    public void addDurationListener(MediaControl.DurationListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void removeDurationListener(MediaControl.DurationListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void addPlayStateListener(MediaControl.PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void removePlayStateListener(MediaControl.PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void addPositionListener(MediaControl.PositionListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void removePositionListener(MediaControl.PositionListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Private lifecycle marker; only connect and disconnect(error) change it.
     */
    private enum ConnectionState {
        INITIAL,
        PAIRING,
        CONNECTED,
    }
}
