/*
 * Adapts a Google TV or Android TV device, found through the Android TV Remote v2 zeroconf
 * service, to the SDK's key, media, launcher, power and mouse capability interfaces. connect()
 * either starts a pairing handler, when the config holds no secret, or a remote handler, when it
 * does. The pairing callbacks store the secret and then start the remote handler, and
 * remoteDidConnect reports the connection to the base class. Most commands become key codes or
 * link openings on the remote handler and are dropped when it is absent. The connection state, the
 * two handlers and a cached power status are shared by the callbacks and the commands, and
 * disconnect() resets all of them.
 */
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
import com.connectsdk.service.googletvv.v2.GoogleTVV2ServicePairingHandler;
import com.connectsdk.service.googletvv.v2.GoogleTVV2ServiceRemoteHandler;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

/**
 * <p>
 * GoogleTVV2Service controls a Google TV / Android TV device discovered as an Android TV Remote v2 service.
 * This service is capable of key control, media control, launcher, power control and mouse control.
 * </p>
 */
public class GoogleTVV2Service extends DeviceService implements MediaControl, KeyControl, Launcher, PowerControl, GoogleTVServicePairingHandlerListener, GoogleTVServiceRemoteListener, MouseControl {
  /**
   * Service id passed to the discovery filter, so discovered devices are tied to this service
   * type.
   */
  public static final String ID = "GoogleTVV2";


  /**
   * Built once when the class loads and shared by every instance; getAppList hands this same list
   * out, and launchApp searches it by id.
   */
  private static final ArrayList<AppInfo> appInfoArrayList = buildAppList();

  /**
   * Set only while pairing runs: created in connect when no secret is stored, then destroyed and
   * nulled by pairingDidFinish or disconnect.
   */
  private GoogleTVV2ServicePairingHandler pairingHandler;
  /**
   * Every command checks this for null first, so commands sent before the remote starts, or after
   * disconnect, are dropped with no error.
   */
  private GoogleTVV2ServiceRemoteHandler remoteHandler;

  /**
   * Updated only by remoteDidReceivePowerStatus and reset to Unknown on disconnect; powerStatus()
   * reports this cached value without asking the device.
   */
  private PowerControl.PowerStatus powerStatus = PowerControl.PowerStatus.Unknown;
  /**
   * isConnected treats both PAIRING and CONNECTED as connected, so only INITIAL allows a new
   * connect.
   */
  private enum ConnectionState {
    INITIAL, PAIRING, CONNECTED
  }
  private GoogleTVV2Service.ConnectionState state = GoogleTVV2Service.ConnectionState.INITIAL;

  public GoogleTVV2Service(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
    super(serviceDescription, serviceConfig);
  }

  /**
   * Each entry's id is a package name, and its metadata is the link that launchAppWithInfo hands
   * to launchBrowser; the device opens that link rather than starting the package directly.
   */
  private static ArrayList<AppInfo> buildAppList() {
    ArrayList<AppInfo> apps = new ArrayList<>();

    AppInfo netflix = new AppInfo("com.netflix.ninja");
    netflix.setMetaData("https://www.netflix.com/title.*");
    apps.add(netflix);

    AppInfo youtube = new AppInfo("com.google.android.youtube.tv");
    youtube.setMetaData("vnd.youtube://");
    apps.add(youtube);

    AppInfo amazon = new AppInfo("com.amazon.amazonvideo.livingroom");
    amazon.setMetaData("https://app.primevideo.com");
    apps.add(amazon);

    AppInfo appleTV = new AppInfo("com.apple.atve.androidtv.appletv");
    appleTV.setMetaData("https://tv.apple.com");
    apps.add(appleTV);

    AppInfo twitch = new AppInfo("tv.twitch.android.app");
    twitch.setMetaData("twitch://home");
    apps.add(twitch);

    AppInfo tunein = new AppInfo("tunein.player");
    tunein.setMetaData("tunein://home");
    apps.add(tunein);

    AppInfo deezer = new AppInfo("deezer.android.app");
    deezer.setMetaData("deezer://www.deezer.com");
    apps.add(deezer);

    AppInfo spotify = new AppInfo("com.spotify.music");
    spotify.setMetaData("spotify://");
    apps.add(spotify);

    AppInfo trueTV = new AppInfo("com.nbaimd.gametime.nba2011");
    trueTV.setMetaData("gametime://*");
    apps.add(trueTV);

    AppInfo rbTV = new AppInfo("com.nousguide.android.rbtv");
    rbTV.setMetaData("redbulltv://");
    apps.add(rbTV);

    AppInfo mlbTV = new AppInfo("com.bamnetworks.mobile.android.gameday.atbat");
    mlbTV.setMetaData("mlbatbat://");
    apps.add(mlbTV);

    AppInfo ufcTV = new AppInfo("com.neulion.smartphone.ufc.android");
    ufcTV.setMetaData("ufcfightpass://");
    apps.add(ufcTV);

    AppInfo motoGpTV = new AppInfo("com.dorna.officialmotogp");
    motoGpTV.setMetaData("motogp://home");
    apps.add(motoGpTV);

    AppInfo dazn = new AppInfo("com.dazn");
    dazn.setMetaData("https://open.dazn.com");
    apps.add(dazn);

    AppInfo abcnews = new AppInfo("com.abc.abcnews");
    abcnews.setMetaData("abcnews://");
    apps.add(abcnews);

    return apps;
  }

  /**
   * Matches devices that advertise the remote v2 service type over zeroconf (mDNS).
   */
  public static DiscoveryFilter discoveryFilter() {
    return new DiscoveryFilter(ID, new HashMap() {{
      put("zeroconf", "_androidtvremote2._tcp.local.");
    }});
  }

  /**
   * The listener and subscription methods this service cannot serve all post a notSupported error
   * to the given listener and register nothing.
   */
  @Override
  public void addDurationListener(MediaControl.DurationListener listener) {
    Util.postError(listener, ServiceCommandError.notSupported());
  }

  @Override
  public void addPlayStateListener(MediaControl.PlayStateListener listener) {
    Util.postError(listener, ServiceCommandError.notSupported());
  }

  @Override
  public void addPositionListener(MediaControl.PositionListener listener) {
    Util.postError(listener, ServiceCommandError.notSupported());
  }

  /**
   * The listener is never called, on success or failure; the key goes through sendKeyCode, which
   * silently drops it when no remote handler exists. The other key wrappers below behave the same
   * way.
   */
  @Override
  public void back(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.BACK);
  }

  @Override
  public void channelDown(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.CHANNEL_DOWN);
  }

  @Override
  public void channelUp(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.CHANNEL_UP);
  }

  /**
   * Sends a whole ENTER key event, press and release in one.
   */
  @Override
  public void click() {
    // With no remote handler the click is lost without feedback.
    if (remoteHandler == null) {
      return;
    }
    remoteHandler.sendKeyCode(KeyCode.ENTER);
  }

  @Override
  public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
    Util.postError(listener, ServiceCommandError.notSupported());
  }

  @Override
  public void connect() {
    // Returning here while PAIRING keeps a second call from starting a second pairing handler.
    if (isConnected()) {
      return;
    }

    GoogleTVServiceConfig config;
    // A plain config is swapped for a GoogleTVServiceConfig with the same UUID and listener, so
    // the pairing secret has a place to be stored. Later casts in disconnect and pairingDidFinish
    // depend on this swap having happened.
    if (!(serviceConfig instanceof GoogleTVServiceConfig)) {
      ServiceConfig.ServiceConfigListener serviceConfigListener = serviceConfig.getListener();
      config = new GoogleTVServiceConfig(serviceConfig.getServiceUUID());
      config.setListener(serviceConfigListener);
      serviceConfig = config;
    } else {
      config = (GoogleTVServiceConfig) serviceConfig;
    }

    String hostname = serviceDescription.getIpAddress();
    Context context = DiscoveryManager.getInstance().getContext();

    // No stored secret means the device has not been paired yet, so pairing runs first;
    // pairingDidFinish later starts the remote handler.
    if (config.getSecret() == null) {
      state = GoogleTVV2Service.ConnectionState.PAIRING;
      this.pairingHandler = new GoogleTVV2ServicePairingHandler(context, hostname, this);
      this.pairingHandler.start();
    } else {
      this.remoteHandler = new GoogleTVV2ServiceRemoteHandler(context, hostname, this);
      this.remoteHandler.start();

      // The state is set before the remote link is confirmed; the SDK is told of the connection
      // only when remoteDidConnect calls reportConnected.
      state = GoogleTVV2Service.ConnectionState.CONNECTED;
    }
  }

  @Override
  public void disconnect() {
    disconnect(null);
  }

  /**
   * Shared teardown for user disconnects, when error is null, and for pairing or remote failures,
   * when it is not.
   */
  public void disconnect(Error error) {
    // Returns early in INITIAL, so a second failure callback after teardown does nothing.
    if (!isConnected()) {
      return;
    }

    Log.d(Util.T, "Attempting to disconnect from " + serviceDescription.getIpAddress());

    if (pairingHandler != null) {
      pairingHandler.destroy();
      pairingHandler = null;
    }

    if (remoteHandler != null) {
      remoteHandler.destroy();
      remoteHandler = null;
    }

    // Any failure drops the stored secret, so the next connect starts pairing again. The cast
    // holds because state can leave INITIAL only in connect, after the config was swapped.
    if (error != null) {
      ((GoogleTVServiceConfig)serviceConfig).setSecret(null);
    }

    state = GoogleTVV2Service.ConnectionState.INITIAL;
    connected = false;
    powerStatus = PowerControl.PowerStatus.Unknown;
    // The listener is notified on the UI thread and read inside the runnable, with the error,
    // which is null for a user disconnect.
    Util.runOnUI(() -> {
      if (listener != null) {
        listener.onDisconnect(GoogleTVV2Service.this, error);
      }
    });
  }

  @Override
  public void down(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.KEY_DOWN);
  }

  @Override
  public void fastForward(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.FAST_FORWARD);
  }

  @Override
  public void getAppList(AppListListener listener) {
    // Returns the static list, the same object on every call.
    Util.postSuccess(listener, appInfoArrayList);
  }

  @Override
  public void getAppState(LaunchSession launchSession, AppStateListener listener) {
    Util.postError(listener, ServiceCommandError.notSupported());
  }

  @Override
  public CapabilityMethods.CapabilityPriorityLevel getKeyControlCapabilityLevel() {
    return CapabilityMethods.CapabilityPriorityLevel.HIGH;
  }

  @Override
  public CapabilityMethods.CapabilityPriorityLevel getLauncherCapabilityLevel() {
    return CapabilityMethods.CapabilityPriorityLevel.HIGH;
  }

  @Override
  public CapabilityMethods.CapabilityPriorityLevel getMediaControlCapabilityLevel() {
    return CapabilityMethods.CapabilityPriorityLevel.HIGH;
  }

  @Override
  public CapabilityMethods.CapabilityPriorityLevel getMouseControlCapabilityLevel() {
    return CapabilityMethods.CapabilityPriorityLevel.HIGH;
  }

  @Override
  public CapabilityMethods.CapabilityPriorityLevel getPowerControlCapabilityLevel() {
    return CapabilityMethods.CapabilityPriorityLevel.HIGH;
  }

  /**
   * Only an exact interface class matches; any other class, including a subinterface, gets
   * NOT_SUPPORTED.
   */
  @Override
  public CapabilityMethods.CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
    if (clazz.equals(KeyControl.class)) {
      return getKeyControlCapabilityLevel();
    }
    if (clazz.equals(MediaControl.class)) {
      return getMediaControlCapabilityLevel();
    }
    if (clazz.equals(PowerControl.class)) {
      return getPowerControlCapabilityLevel();
    }
    if (clazz.equals(Launcher.class)) {
      return getLauncherCapabilityLevel();
    }
    if (clazz.equals(MouseControl.class)) {
      return getMouseControlCapabilityLevel();
    }

    return CapabilityMethods.CapabilityPriorityLevel.NOT_SUPPORTED;
  }

  @Override
  public void getRunningApp(AppInfoListener listener) {
    Util.postError(listener, ServiceCommandError.notSupported());
  }

  @Override
  public void home(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.HOME);
  }

  @Override
  public void info(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.INFO);
  }

  @Override
  public void instantReplay(ResponseListener<Object> listener) {
    Util.postError(listener, ServiceCommandError.notSupported());
  }

  @Override
  public boolean isConnectable() {
    return true;
  }

  @Override
  public boolean isConnected() {
    // True while pairing as well, not only once the remote link is up.
    return state != GoogleTVV2Service.ConnectionState.INITIAL;
  }

  @Override
  public void launchAmazonPrime(String contentId, AppLaunchListener listener) {
    launchBrowser("https://app.primevideo.com", listener);
  }

  /**
   * Finds the first list entry whose id equals appId, ignoring case; for example "COM.DAZN"
   * matches "com.dazn" and opens that entry's link. An id that is not in the list gets
   * notSupported and nothing is launched.
   */
  @Override
  public void launchApp(String appId, AppLaunchListener listener) {
    Optional<AppInfo> matchingApp = appInfoArrayList
      .stream()
      .filter(appInfo -> appInfo.getId().equalsIgnoreCase(appId))
      .findFirst();

    if(matchingApp.isPresent()) {
       launchAppWithInfo(matchingApp.get(), listener);
    } else {
      Util.postError(listener, ServiceCommandError.notSupported());
    }
  }

  @Override
  public void launchAppStore(String appId, AppLaunchListener listener) {
    Util.postError(listener, ServiceCommandError.notSupported());
  }

  @Override
  public void launchAppWithInfo( AppInfo appInfo, AppLaunchListener listener) {
    launchAppWithInfo(appInfo, null, listener);
  }

  /**
   * params is ignored; only the metadata link is used.
   */
  @Override
  public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
    if (appInfo == null) {
      Util.postError(listener, ServiceCommandError.notSupported());
    } else {
      launchBrowser(appInfo.getMetaData(), listener);
    }
  }

  /**
   * With no remote handler, for example before connect or during pairing, the URL is dropped and
   * the listener gets an error; otherwise it gets a session whose app id is the URL.
   */
  @Override
  public void launchBrowser(String url, AppLaunchListener launchListener) {
    if (remoteHandler == null) {
      Util.postError(launchListener, new ServiceCommandError("Not connected"));
      return;
    }

    remoteHandler.openLink(url);
    // Success is posted as soon as the link is handed to the remote handler, with no confirmation
    // from the device.
    Util.postSuccess(launchListener, LaunchSession.launchSessionForAppId(url));
  }

  @Override
  public void launchHulu(String contentId, AppLaunchListener launchListener) {
    Util.postError(launchListener, ServiceCommandError.notSupported());
  }

  /**
   * contentId is ignored; the same fixed link as the matching list entry is opened.
   */
  @Override
  public void launchNetflix(String contentId, AppLaunchListener listener) {
    launchBrowser("https://www.netflix.com/title.*", listener);
  }

  @Override
  public void launchYouTube(String contentId, AppLaunchListener listener) {
    launchYouTube(contentId, 0, listener);
  }

  @Override
  public void launchYouTube(String contentId, float startTime, AppLaunchListener listener) {
    if (contentId != null && !contentId.isEmpty()) {
      launchBrowser("vnd.youtube://" + contentId, listener);
    } else {
      launchBrowser("vnd.youtube://", listener);
    }
  }

  @Override
  public void left(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.KEY_LEFT);
  }


  @Override
  public void move(double dx, double dy) {
  }

  @Override
  public void next(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.SKIP_FORWARD);
  }

  @Override
  public void ok(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.CONFIRM);
  }

  @Override
  public void pairingDidFail(ServiceCommandError error) {
    // Goes through the failure path of disconnect, which also clears any stored secret.
    disconnect(error);
  }

  /**
   * Called once the PIN has been accepted. The state stays PAIRING here, which isConnected already
   * counts as connected, and the connection is reported only when remoteDidConnect fires.
   */
  @Override
  public void pairingDidFinish(byte[] secret) {
    if (pairingHandler != null) {
      pairingHandler.destroy();
      pairingHandler = null;
    }

    // connect already replaced the config with a GoogleTVServiceConfig before pairing began. The
    // secret stored here makes the next connect skip pairing.
    GoogleTVServiceConfig config = (GoogleTVServiceConfig) serviceConfig;
    config.setSecret(secret);

    String hostname = serviceDescription.getIpAddress();
    Context context = DiscoveryManager.getInstance().getContext();

    remoteHandler = new GoogleTVV2ServiceRemoteHandler(context, hostname, this);
    remoteHandler.start();
  }

  @Override
  public void pairingDidStart() {

  }

  /**
   * Asks the app for a PIN on the UI thread; the code the user enters comes back through
   * sendPairingKey.
   */
  @Override
  public void pairingNotifyUser() {
    Util.runOnUI(() -> {
      listener.onPairingRequired(GoogleTVV2Service.this, PairingType.PIN_CODE, null);
    });
  }

  @Override
  public void pause(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.PAUSE);
  }

  @Override
  public void play(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.PLAY);
  }
  @Override
  public void powerOff(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.POWER);
  }

  @Override
  public void powerOn(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.POWER_ON);
  }

  @Override
  public void powerStatus(ResponseListener<PowerControl.PowerStatus> listener) {
    // A null listener returns without doing anything, since there is nowhere to send the value.
    if (listener == null) {
      return;
    }
    Util.postSuccess(listener, powerStatus);
  }

  /**
   * Sends only the press half of a key event; a matching release(KeyCode) or sendReleaseKeyCode is
   * needed to end it.
   */
  @Override
  public void press(KeyCode keyCode) {
    if (remoteHandler == null) {
      return;
    }

    remoteHandler.sendPressKeyCode(keyCode);
  }

  @Override
  public void previous(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.SKIP_BACKWARD);
  }

  @Override
  public void release(double dx, double dy) {
  }

  @Override
  public void remoteDidConnect() {
    // This is where the base class learns of the connection, not in connect().
    reportConnected();
  }

  @Override
  public void remoteDidDisconnect(ServiceCommandError error) {
    // A dropped remote link and a failed connect both take the failure path, so the secret is
    // cleared and pairing is repeated on the next connect.
    disconnect(error);
  }

  @Override
  public void remoteDidFailConnect(ServiceCommandError error){
    disconnect(error);
  }

  @Override
  public void remoteDidReceiveCurrentAppID(String appId) {}

  /**
   * Errors are only logged; the connection and its state are left unchanged.
   */
  @Override
  public void remoteDidReceiveError(ServiceCommandError error) {
    if (error != null) {
      Log.d("GoogleTVV2", "Did receive error: " + error);
    }
  }

  @Override
  public void remoteDidReceivePowerStatus(PowerControl.PowerStatus powerStatus) {
    // Keeps the device's latest power report for powerStatus().
    this.powerStatus = powerStatus;
  }

  @Override
  public void removeDurationListener(MediaControl.DurationListener listener) {
    Util.postError(listener, ServiceCommandError.notSupported());
  }

  @Override
  public void removePlayStateListener(MediaControl.PlayStateListener listener) {
    Util.postError(listener, ServiceCommandError.notSupported());
  }

  @Override
  public void removePositionListener(MediaControl.PositionListener listener) {
    Util.postError(listener, ServiceCommandError.notSupported());
  }

  @Override
  public void rewind(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.REWIND);
  }

  @Override
  public void right(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.KEY_RIGHT);
  }

  @Override
  public void scroll(double dx, double dy) {
  }

  @Override
  public void seek(long position, ResponseListener<Object> listener) {
    Util.postError(listener, ServiceCommandError.notSupported());
  }

  @Override
  public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
    this.sendKeyCode(keyCode);
  }

  @Override
  public void sendPairingKey(String pairingKey) {
    // Ignored outside pairing, for example after pairingDidFinish has nulled the handler.
    if (pairingHandler == null) {
      return;
    }
    this.pairingHandler.sendPairingKey(pairingKey);
  }

  /**
   * The listener is not called; with no remote handler the press is dropped.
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
  public void setPairingType(PairingType pairingType) {
    // The argument is ignored, so the pairing type is always set to PIN_CODE.
    this.pairingType = PairingType.PIN_CODE;
  }

  @Override
  public void stop(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.STOP);
  }

  @Override
  public boolean touchEnabled() {
    return false;
  }


  /**
   * After posting the error these subscription methods return null, so callers must check for null
   * before using the subscription.
   */
  @Override
  public ServiceSubscription<AppStateListener> subscribeAppState(LaunchSession launchSession, AppStateListener listener) {
    Util.postError(listener, ServiceCommandError.notSupported());
    return null;
  }

  @Override
  public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
    Util.postError(listener, ServiceCommandError.notSupported());
    return null;
  }


  @Override
  public ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener) {
    Util.postError(listener, ServiceCommandError.notSupported());
    return null;
  }

  @Override
  public void up(ResponseListener<Object> listener) {
    sendKeyCode(KeyCode.KEY_UP);
  }

  /**
   * Declares only what the code carries out: media control is limited to the listed keys, and
   * mouse control to Click, since the pointer methods do nothing.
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
    capabilities.add("Launcher.Browser");
    capabilities.add("Launcher.Netflix");
    capabilities.add("Launcher.YouTube");
    capabilities.add("MouseControl.Click");

    setCapabilities(capabilities);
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

  @Override
  public void connectMouse() {
  }

  @Override
  public void disconnectMouse() {
  }

  /**
   * Sends a full key event, press and release together, through the remote handler;
   * release(KeyCode) below sends only the release half.
   */
  @Override
  public void move(KeyCode direction) {
    if (remoteHandler == null) {
      return;
    }

    remoteHandler.sendKeyCode(direction);
  }

  @Override
  public void move(PointF delta) {
  }

  @Override
  public void release(KeyCode direction) {
    if (remoteHandler == null) {
      return;
    }

    remoteHandler.sendReleaseKeyCode(direction);
  }

  @Override
  public void scroll(PointF delta) {
  }

  /**
   * Common path for the listener-taking key commands: drops the key without feedback when no
   * remote handler exists, so their listeners never hear back.
   */
  private void sendKeyCode(KeyCode keyCode ) {
    if (remoteHandler == null) {
      return ;
    }

    remoteHandler.sendKeyCode(keyCode);
  }
  /**
   * These capability getters return this service itself, since it implements each interface
   * directly.
   */
  @Override
  public KeyControl getKeyControl() {
    return this;
  }

  @Override
  public Launcher getLauncher() {
    return this;
  }

  @Override
  public MediaControl getMediaControl() {
    return this;
  }

  @Override
  public MouseControl getMouseControl() {
    return this;
  }

  @Override
  public PowerControl getPowerControl() {
    return this;
  }
}
