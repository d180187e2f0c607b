/*
 * Controls a TV over plain HTTP, using four kinds of request: a registration call to the
 * access-control endpoint for pairing, JSON-RPC posts to the system and app-control endpoints for
 * key tables, power state and keyboard status, DIAL-style requests to list and launch apps, and
 * SOAP IRCC posts for remote-control keys. connect() first sends the registration without
 * credentials. A 401 moves the state to PAIRING and asks the listener for a PIN, which
 * sendPairingKey resends with Basic authentication. Once paired, onConnectSucceeded loads the app
 * list and the key-code table and starts a three-second poll that tracks the on-screen keyboard.
 * Every request ends in sendCommand, which runs on a background thread, attaches cookies from one
 * static store and saves the first cookie the TV returns, so the session cookie from pairing rides
 * along on later calls.
 */
package com.connectsdk.service;

import android.graphics.PointF;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ExternalInputInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.ExternalInputControl;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;
import com.connectsdk.service.sony.SonyApplicationListParser;
import com.connectsdk.service.sony.SonyConnectionListener;
import com.connectsdk.service.sony.SonyVirtualKeyCodes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls Sony devices through their JSON-RPC endpoints and sends key codes via IRCC.
 */
public class SonyService extends DeviceService implements Launcher, MediaPlayer, MediaControl, KeyControl,  MouseControl, TextInputControl, PowerControl, ExternalInputControl, SonyConnectionListener {
    /**
     * Identifier that discoveryFilter hands to the discovery layer so that devices found by either
     * protocol map to this service.
     */
    public static final String ID = "Sony";
    /**
     * Fixed message passed to onConnectFail whenever the PIN request fails, whatever the actual
     * HTTP error was; the real status code is not passed on.
     */
    public static final String SONY_ERROR_CONNECT_DURING_PAIRING = "Network error occured during pairing. Probably incorrect PIN code";
    /**
     * Reported when sendPairingKey gets a null or zero-length PIN, before any request is sent.
     */
    public static final String SONY_ERROR_CONNECT_EMPTY_PAIRING_PIN = "User has entered empty pairing pin code";

    /**
     * Connection lifecycle. INITIAL is the start and the reset target of every failure, close,
     * cancel and disconnect. PAIRING is set after a 401 from the first registration or while a PIN
     * is in flight. PAIRED is set on a successful registration and is the only state in which
     * isConnected returns true.
     */
    private enum ConnectionState {
        INITIAL,
        PAIRING,
        PAIRED
    }

    /**
     * Static, so every instance shares one cookie store; sendCommand reads and writes it on each
     * request, and cancelPairing empties it for all instances at once.
     */
    private static final CookieManager cookieManager = new CookieManager();

    /**
     * Replaced as a whole by fetchLookupInfo when the app list arrives; it stays empty until then,
     * so hasApp finds nothing and the app-specific launchers report not supported or use their
     * fallback.
     */
    private List<AppInfo> registeredApps = new ArrayList<>();
    /**
     * Non-null exactly while keyboard polling is scheduled; scheduleUpdateRequest and
     * unscheduleUpdateRequest use the null check as their guard.
     */
    private Timer timer;
    /**
     * Maps an upper-cased key name from the TV to the IRCC code that sendKeyCode posts; it is
     * created lazily and filled by getRemoteControllerCommands.
     */
    private HashMap<String, String> registeredKeys;
    /**
     * Last keyboard status seen by the poll, created lazily; disconnect sets it back to null so
     * the next session starts from a fresh object.
     */
    private TextInputStatusInfo textInputStatusInfo;

    private ConnectionState state = ConnectionState.INITIAL;

    /**
     * Subscribers for keyboard visibility changes. They are added by subscribeTextInputStatus and
     * removed only by disconnect or by setServiceDescription, which swaps in a new list.
     */
    private ArrayList<TextInputStatusListener> keyboardListeners = new ArrayList<>();

    public SonyService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public SonyService(ServiceConfig serviceConfig) {
        super(serviceConfig);
    }

    /**
     * Always builds the actRegister request to /sony/accessControl. The pin is used only when
     * isPairing is true; it becomes a Basic header with an empty user name, so pin "1234" encodes
     * the string ":1234". With isPairing false the pin argument has no effect.
     */
    private <T> ServiceCommand<ResponseListener<T>> buildCommand(final String pin, ResponseListener<T> listener, boolean isPairing) {
        String payload = buildPairingPayload();
        String serviceURI = "http://" + getServiceDescription().getIpAddress() + "/sony/accessControl";

        ServiceCommand<ResponseListener<T>> cmd = new ServiceCommand<>(this, serviceURI, payload, listener);

        cmd.setHttpMethod("POST");

        if (isPairing) {
            // NO_WRAP keeps the Base64 output on one line, because a line break inside a header
            // value would corrupt the request.
            cmd.setHeader("Authorization", "Basic " + Base64.encodeToString((":" + pin).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            // Asks the TV to keep the connection open across the PIN exchange; only the PIN
            // request sets this header.
            cmd.setHeader("Connection", "keep-alive");
        }

        return cmd;
    }

    /**
     * Shorthand for a call with no parameters, which buildJSONPayload turns into an empty params
     * array.
     */
    private String buildJSONPayload(String method) { return buildJSONPayload(method, null); }

    /**
     * Wraps a method name and parameter array in the JSON-RPC envelope the TV expects, with keys
     * method, params, id and version. For example, getPowerStatus yields params [], id 1 and
     * version "1.0". It returns null if the JSON library throws, and ServiceCommand then carries a
     * null payload.
     */
    private String buildJSONPayload(String method, JSONArray paramArray) {
        String jsonString;

        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("method", method);
            // A null array is replaced with an empty one so that "params" is always present as an
            // array, never missing or null.
            jsonObj.put("params", (paramArray == null) ? new JSONArray() : paramArray);
            jsonObj.put("id", 1);
            jsonObj.put("version", "1.0");
            jsonString = jsonObj.toString();
            // Encodes to UTF-8 and decodes again with the platform default charset; on Android
            // that default is UTF-8, so the text comes out unchanged.
            jsonString = new String(jsonString.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            e.printStackTrace();
            jsonString = null;
        }

        return jsonString;
    }

    /**
     * Builds the actRegister parameters as a two-element array: the client description first, then
     * an array that holds the single wake-on-LAN entry. Example shape: [{clientid, nickname,
     * level}, [{value:"yes", function:"WOL"}]]. It returns null on a JSON error.
     */
    private String buildPairingPayload() {
        try {
            // Define the Client Info
            JSONObject clientInfo = new JSONObject();
            // The client id comes from Util.uniqueID and identifies this controller to the TV
            // during registration.
            clientInfo.put("clientid", Util.uniqueID());
            clientInfo.put("nickname", "Sonyfy");
            clientInfo.put("level", "private");

            // Define the Wake on Lan function
            JSONObject wolFunction = new JSONObject();
            wolFunction.put("value", "yes");
            wolFunction.put("function", "WOL");

            // Build the param array
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(wolFunction);

            JSONArray paramArray = new JSONArray();
            paramArray.put(clientInfo);
            paramArray.put(jsonArray);

            // The inner call has its own catch, so a failure there also comes back as null rather
            // than an exception.
            return buildJSONPayload("actRegister", paramArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A device matches if it advertises either the zeroconf service type or the SSDP IRCC service
     * type; both entries are registered under the same ID.
     */
    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, new HashMap<String, String>() {{
            put("zeroconf", "_airplay._tcp.local.");
            put("ssdp", "urn:schemas-sony-com:service:IRCC:1");
        }});
    }

    /**
     * Starts two independent requests after pairing, and their replies may arrive in either order.
     * A failed app list is ignored, leaving registeredApps as it was. A failed key-table request
     * goes through onConnectFail, so only the key table decides whether the connection is
     * reported.
     */
    private void fetchLookupInfo() {
        getAppList(new AppListListener() {
            @Override
            public void onError(ServiceCommandError error) { }

            @Override
            public void onSuccess(List object) {
                registeredApps = object;
            }
        });

        getRemoteControllerCommands();
    }

    /**
     * Lazy creation means sendKeyCode can run before the table is loaded; it then finds an empty
     * map and sends nothing.
     */
    private HashMap<String, String> getRegisteredKeys() {
        if (registeredKeys == null)
            registeredKeys = new HashMap<>();

        return registeredKeys;
    }

    /**
     * Media info, running-app queries and most playback features are not offered by this service.
     * The getters post a not-supported error, and the subscribe methods return null instead of a
     * subscription.
     */
    @Override
    public void getMediaInfo(MediaPlayer.MediaInfoListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public ServiceSubscription<MediaPlayer.MediaInfoListener> subscribeMediaInfo(MediaPlayer.MediaInfoListener listener) {
        return null;
    }

    @Override
    public ServiceSubscription<Launcher.AppInfoListener> subscribeRunningApp(AppInfoListener listener) {
        return null;
    }

    @Override
    public void getRunningApp(Launcher.AppInfoListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Asks the system endpoint for getRemoteControllerInfo and expects "result" to hold at least
     * two entries, the second being an array of {name, value} pairs. For example, an entry
     * {"name":"Home","value":"X"} is stored as HOME -> X. Only after the whole table is stored is
     * the connection reported. Any parse problem, such as a missing key, too few entries or a
     * wrong type, ends in onConnectFail.
     */
    private void getRemoteControllerCommands() {
        String payload = buildJSONPayload("getRemoteControllerInfo");

        String serviceURI = "http://" + getServiceDescription().getIpAddress() + "/sony/system";

        ResponseListener<Object> successCB = new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
                try {
                    JSONObject serviceInfo = new JSONObject((String) object);
                    JSONArray results = serviceInfo.getJSONArray("result");
                    // Index 1 is used because the code list is the second element of result; the
                    // first element is not read.
                    JSONArray codeObj = (JSONArray) results.get(1);

                    for(int i = 0; i < codeObj.length(); i++) {
                        JSONObject item = codeObj.getJSONObject(i);
                        String name = item.getString("name");
                        String code = item.getString("value");
                        // Names are upper-cased on the way in, so lookups in sendKeyCode match
                        // only when they use upper-case names.
                        getRegisteredKeys().put(name.toUpperCase(), code);
                    }

                    // Connection success is reported here rather than right after pairing, so
                    // listeners are told only once key presses can actually be resolved.
                    reportConnected();

                } catch (Exception e) {
                    e.printStackTrace();
                    onConnectFail(e.getMessage());
                }
            }

            @Override
            public void onError(ServiceCommandError error) { onConnectFail(error.getMessage()); }
        };

        ServiceCommand<ResponseListener<Object>> cmd = new ServiceCommand<>(this, serviceURI, payload, successCB);
        cmd.setHttpMethod("POST");
        cmd.send();
    }

    /**
     * Neither playMedia variant can stream media to this device; the caller's listener receives
     * not supported.
     */
    @Override
    public void playMedia(String url, String mimeType, String title, String description, String iconURL, boolean shouldLoop, MediaPlayer.LaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, MediaPlayer.LaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void closeMedia(LaunchSession launchSession, final ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Connected only once pairing has completed. A successful registration sets PAIRED before the
     * lookup requests run, so this can be true before the key table has loaded.
     */
    @Override
    public boolean isConnected() {
        return state == ConnectionState.PAIRED;
    }

    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        return null;
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Transport controls are sent as IRCC key presses through sendKeyCode. They fire and forget,
     * and no play state comes back.
     */
    @Override
    public void play(ResponseListener<Object> listener) { sendKeyCode(KeyCode.PLAY, listener); }

    @Override
    public void pause(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.PAUSE, listener);
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.STOP, listener);
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.REWIND, listener);
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.FAST_FORWARD, listener);
    }

    @Override
    public void next(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_FORWARD, listener);
    }

    @Override
    public void previous(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_BACKWARD, listener);
    }

    /**
     * Duration, position and play-state listeners cannot be attached; each one gets a
     * not-supported error posted back at once.
     */
    @Override
    public void addDurationListener(DurationListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void removeDurationListener(MediaControl.DurationListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void addPositionListener(PositionListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void removePositionListener(MediaControl.PositionListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void addPlayStateListener(PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void removePlayStateListener(MediaControl.PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void launchBrowser(final String url, final Launcher.AppLaunchListener listener) {
        JSONArray paramArray = new JSONArray();
        JSONObject paramObj = new JSONObject();

        try {
            paramObj.put("uri", "localapp://webappruntime?url=" + URLEncoder.encode(url, "UTF-8"));
            paramArray.put(paramObj);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ResponseListener<Object> successListener = new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response) {
                // Success carries no LaunchSession; the listener receives null.
                Util.postSuccess(listener, null);
            }

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, error);
            }
        };

        String payload = buildJSONPayload("setActiveApp", paramArray);

        String serviceURI = "http://" + getServiceDescription().getIpAddress() + "/sony/appControl";
        ServiceCommand<ResponseListener<Object>> cmd = new ServiceCommand<>(this, serviceURI, payload, successListener);

        cmd.setHttpMethod("POST");
        cmd.send();
    }

    /**
     * Dispatches on exact class equality, so only the eight listed interfaces match; any other
     * class, including subtypes, gets NOT_SUPPORTED. ExternalInputControl shares the launcher's
     * level.
     */
    @Override
    public CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
        if (clazz.equals(MouseControl.class)) {
            return getMouseControlCapabilityLevel();
        }
        if (clazz.equals(TextInputControl.class)) {
            return getTextInputControlCapabilityLevel();
        }
        if (clazz.equals(PowerControl.class)) {
            return getPowerControlCapabilityLevel();
        }
        if (clazz.equals(KeyControl.class)) {
            return getKeyControlCapabilityLevel();
        }
        if (clazz.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        }
        if (clazz.equals(MediaPlayer.class)) {
            return getMediaPlayerCapabilityLevel();
        }
        if (clazz.equals(Launcher.class)) {
            return getLauncherCapabilityLevel();
        }
        if (clazz.equals(ExternalInputControl.class)) {
            return getLauncherCapabilityLevel();
        }

        return CapabilityPriorityLevel.NOT_SUPPORTED;
    }

    @Override
    public void setExternalInput(ExternalInputInfo input, ResponseListener<Object> listener) {

    }

    /**
     * Returns a fixed list of eight inputs built from KeyCode values, with no request to the TV.
     * onSuccess is called directly on the calling thread, not posted to the UI thread. A null
     * listener returns at once.
     */
    @Override
    public void getExternalInputList(ExternalInputListListener listener) {
        if (listener == null) return;

        List<ExternalInputInfo> appList = new ArrayList<>();

        ExternalInputInfo appInfo = new ExternalInputInfo(KeyCode.TV);
        appInfo.setName("TV");
        appList.add(appInfo);

        appInfo = new ExternalInputInfo(KeyCode.DIGITALTOGGLE);
        appInfo.setName("DIGITAL/ANALOG");
        appList.add(appInfo);

        appInfo = new ExternalInputInfo(KeyCode.COMPONENT1);
        appInfo.setName("COMPONENT");
        appList.add(appInfo);

        appInfo = new ExternalInputInfo(KeyCode.AV1);
        appInfo.setName("AV");
        appList.add(appInfo);

        appInfo = new ExternalInputInfo(KeyCode.HDMI1);
        appInfo.setName("HDMI");
        appList.add(appInfo);

        appInfo = new ExternalInputInfo(KeyCode.HDMI2);
        appInfo.setName("HDMI2");
        appList.add(appInfo);

        appInfo = new ExternalInputInfo(KeyCode.HDMI3);
        appInfo.setName("HDMI3");
        appList.add(appInfo);

        appInfo = new ExternalInputInfo(KeyCode.HDMI4);
        appInfo.setName("HDMI4");
        appList.add(appInfo);

        listener.onSuccess(appList);
    }

    /**
     * Delegates with a start time of 0.
     */
    @Override
    public void launchYouTube(String contentId, Launcher.AppLaunchListener listener) {
        launchYouTube(contentId, 0, listener);
    }

    /**
     * Opens the installed app only; contentId and startTime are not sent to the TV. hasApp tries
     * the activity id first and then the display name, and if neither is in registeredApps the
     * listener gets not supported.
     */
    @Override
    public void launchYouTube(String contentId, float startTime, Launcher.AppLaunchListener listener) {
        // Look up the installed YouTube app for launching
        AppInfo appInfo = hasApp("com.sony.dtv.com.google.android.youtube.tv.com.google.android.apps.youtube.tv.activity.ShellActivity", "YouTube");
        if (appInfo != null) {
            launchAppWithInfo(appInfo, listener);
        } else {
            Util.postError(listener, ServiceCommandError.notSupported());
        }
    }

    /**
     * A null id makes hasApp match on the display name alone.
     */
    @Override
    public void launchHulu(String contentId, AppLaunchListener listener) {
        AppInfo appInfo = hasApp(null, "Hulu");
        if (appInfo != null) {
            launchAppWithInfo(appInfo, listener);
        } else {
            Util.postError(listener, ServiceCommandError.notSupported());
        }
    }

    /**
     * When the app is not in the list, this falls back to the remote's dedicated key. That key is
     * sent without a listener, so the caller receives no callback on this path.
     */
    @Override
    public void launchNetflix(String contentId, AppLaunchListener listener) {
        AppInfo appInfo = hasApp("com.sony.dtv.com.netflix.ninja.com.netflix.ninja.MainActivity", "Netflix");
        if (appInfo != null) {
            launchAppWithInfo(appInfo, listener);
        }
        else
        {
            sendKeyCode(KeyCode.NETFLIX,null);
        }
    }

    /**
     * Launches a fixed AppInfo directly, without checking registeredApps first.
     */
    @Override
    public void launchAmazonPrime(String contentId, AppLaunchListener listener) {
        launchAppWithInfo(new AppInfo("com.sony.dtv.com.netflix.ninja.com.netflix.ninja.MainActivity"), listener);
    }

    /**
     * Same lookup pattern as the other launchers: id first, then name, otherwise not supported.
     */
    @Override
    public void launchAppStore(String appId, AppLaunchListener listener) {
        AppInfo appInfo = hasApp("com.sony.dtv.com.android.vending.com.google.android.finsky.activities.TvMainActivity", "Play Store");
        if (appInfo != null) {
            launchAppWithInfo(appInfo, listener);
        } else {
            Util.postError(listener, ServiceCommandError.notSupported());
        }
    }

    @Override
    public void launchApp(String appId, Launcher.AppLaunchListener listener) {
        if (appId == null)
            return;

        String payload = null;

        String serviceURI = "http://" + getServiceDescription().getIpAddress() + "/DIAL/apps/" + appId;
        ServiceCommand<ResponseListener<Object>> cmd = new ServiceCommand<>(this, serviceURI, payload, new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response) {
                // On any 200 response the session is built from the requested appId alone; nothing
                // from the response body is used.
                Util.postSuccess(listener, LaunchSession.launchSessionForAppId(appId));
            }

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, error);
            }
        });

        cmd.setHttpMethod("POST");
        cmd.send();
    }

    /**
     * A null AppInfo returns silently, and the listener is never called.
     */
    @Override
    public void launchAppWithInfo(AppInfo appInfo, Launcher.AppLaunchListener listener) {
        if (appInfo == null)
            return;

        launchApp(appInfo.getId(), listener);
    }

    /**
     * The extra params are ignored.
     */
    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
        launchAppWithInfo(appInfo, listener);
    }

    /**
     * The session is not used; closing is done by sending the EXIT key to whatever is in front.
     */
    @Override
    public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.EXIT, listener);
    }

    /**
     * GETs the DIAL app list and parses the XML with a SAX handler, SonyApplicationListParser,
     * which collects AppInfo entries. fetchLookupInfo uses this to fill registeredApps, which the
     * launch helpers search.
     */
    @Override
    public void getAppList(final Launcher.AppListListener listener) {
        ResponseListener<Object> appListListener = new ResponseListener<Object>() {

            @Override
            public void onSuccess(Object response) {
                String responseString = (String) response;

                // An empty or null body returns without calling the listener at all, so callers
                // waiting on the result get neither success nor error.
                if (TextUtils.isEmpty(responseString)) {
                    return;
                }

                SAXParserFactory factory = SAXParserFactory.newInstance();
                try {
                    // The text is re-encoded as UTF-8 bytes because SAXParser reads from a stream,
                    // not a String.
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(responseString.getBytes(StandardCharsets.UTF_8));
                    SAXParser saxParser = factory.newSAXParser();
                    SonyApplicationListParser parser = new SonyApplicationListParser();
                    saxParser.parse(inputStream, parser);
                    List<AppInfo> applicationList = parser.getApplicationList();
                    Util.postSuccess(listener, applicationList);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Parser or configuration failures reach the listener as a ServiceCommandError
                    // that carries the exception's message.
                    Util.postError(listener, new ServiceCommandError(e.getMessage()));
                }

            }

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, error);
            }
        };

        String uri = "http://" + getServiceDescription().getIpAddress() + "/DIAL/sony/applist";
        ServiceCommand<ResponseListener<Object>> cmd = new ServiceCommand<>(this, uri, null, appListListener);
        cmd.setHttpMethod("GET");
        cmd.send();
    }

    /**
     * App state cannot be queried or subscribed; the getter reports not supported and the
     * subscription is null.
     */
    @Override
    public void getAppState(LaunchSession launchSession, Launcher.AppStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public ServiceSubscription<Launcher.AppStateListener> subscribeAppState(LaunchSession launchSession, AppStateListener listener) {
        return null;
    }

    /**
     * Posts one UI-thread task that calls every current keyboard listener with the same object.
     * Listeners therefore share one mutable instance, which later polls may change.
     */
    public void notifyKeyboardEvent(TextInputStatusInfo textInputStatusInfo){
        Util.runOnUI(() -> {
            for (TextInputStatusListener listener : keyboardListeners) {
                listener.onSuccess(textInputStatusInfo);
            }
        });
    }

    /**
     * Lazy creation means the first poll after connecting, or after disconnect resets it, compares
     * against a new object's default status.
     */
    private TextInputStatusInfo getTextInputStatusInfo () {
        if(this.textInputStatusInfo == null) {
            this.textInputStatusInfo = new TextInputStatusInfo();
        }

        return this.textInputStatusInfo;
    }

    /**
     * Run by the timer every three seconds on the timer's thread. It posts
     * getApplicationStatusList and scans result[0] for the entry named textinput,
     * case-insensitive. A status of on or off is mapped to VISIBLE or HIDDEN, and listeners are
     * notified only when that differs from the last stored status.
     */
    public void getApplicationStatusList() {
        String payload = buildJSONPayload("getApplicationStatusList");

        String serviceURI = "http://" + getServiceDescription().getIpAddress() + "/sony/appControl";
        ServiceCommand<ResponseListener<Object>> getAppStatusListRequest = new ServiceCommand<>(this, serviceURI,
                payload, new ResponseListener<Object>() {

            @Override
            public void onSuccess(Object object) {
                updateTextInputStatus((String) object);
            }

            @Override
            public void onError(ServiceCommandError error) { }

            private void updateTextInputStatus(String payload) {
                try {
                    if (payload == null || payload.isEmpty()) {
                        return;
                    }

                    String status;
                    JSONObject parseObject = new JSONObject(payload);
                    JSONArray results = parseObject.getJSONArray("result");
                    JSONArray statusObj = results.getJSONArray(0);

                    if(statusObj == null || statusObj.length() == 0) {
                        return;
                    }

                    for(int i = 0; i < statusObj.length(); i++) {
                        JSONObject item = statusObj.getJSONObject(i);
                        String name = item.getString("name");
                        TextInputStatusInfo textInputStatusInfo =  getTextInputStatusInfo();
                        TextInputStatusInfo.TextInputKeyboardStatus currentStatus = textInputStatusInfo.getStatus();

                        // Entries other than textinput are skipped; other app names never affect
                        // keyboard state.
                        if (!name.equalsIgnoreCase("textinput")) {
                            continue;
                        }

                        status = item.getString("status");

                        // Worked example: the stored status is HIDDEN and a poll reports "on", so
                        // the status becomes VISIBLE and one notification goes out. The next poll
                        // also reports "on" and produces no notification. Any status other than on
                        // or off is ignored.
                        if(status.equalsIgnoreCase("on")) {

                            if(currentStatus != TextInputStatusInfo.TextInputKeyboardStatus.VISIBLE) {
                                textInputStatusInfo.setStatus(TextInputStatusInfo.TextInputKeyboardStatus.VISIBLE);
                                notifyKeyboardEvent(textInputStatusInfo);
                            }
                        }
                        else if(status.equalsIgnoreCase("off")) {

                            if(currentStatus != TextInputStatusInfo.TextInputKeyboardStatus.HIDDEN) {

                                textInputStatusInfo.setStatus(TextInputStatusInfo.TextInputKeyboardStatus.HIDDEN);
                                notifyKeyboardEvent(textInputStatusInfo);
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        getAppStatusListRequest.setHttpMethod("POST");
        getAppStatusListRequest.send();
    }

    /**
     * Linear scan in list order, and the first entry that matches wins. Each entry is tested by id
     * first, then by name, both case-insensitive. So an earlier entry that matches only by name
     * beats a later entry that matches by id. Returns null when nothing matches or when
     * registeredApps is still empty.
     */
    private AppInfo hasApp(String appId, String appName) {
        AppInfo appInfo = null;

        for (AppInfo info : registeredApps) {
            if (appId != null && info.getId().equalsIgnoreCase(appId)) {
                appInfo = info;
                break;
            }
            else if (appName != null && info.getName().equalsIgnoreCase(appName)) {
                appInfo = info;
                break;
            }
        }

        return appInfo;
    }

    /**
     * Idempotent while a timer exists. The first poll runs at once (delay 0), then the TimerTask
     * repeats with a 3000 ms fixed delay between the end of one run and the start of the next.
     */
    private void scheduleUpdateRequest() {
        if (timer != null)
            return;

        // Poll the application status every 3 seconds to track the on-screen keyboard
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                getApplicationStatusList();
            }
        }, 0, 3000);
    }

    /**
     * Cancel stops future runs. Clearing the field matters because a cancelled Timer cannot accept
     * new tasks, and scheduleUpdateRequest must build a fresh one.
     */
    private void unscheduleUpdateRequest() {
        if (timer == null)
            return;

        timer.cancel();
        timer = null;
    }

    /**
     * Called after a 401 from the first registration. It runs on the UI thread and passes the
     * pairingType that setServiceDescription sets to PIN_CODE, which tells the listener to collect
     * a PIN for sendPairingKey.
     */
    @Override
    public void onPairingRequired() {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onPairingRequired(SonyService.this, pairingType, null);
            }
        });
    }

    /**
     * The failure callback is queued for the UI thread, while the state reset below runs at once
     * on the calling thread. So by the time listeners hear of the failure, isConnected is already
     * false.
     */
    @Override
    public void onConnectFail(String errorMessage) {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    Error error = new Error(errorMessage);
                    listener.onConnectionFailure(SonyService.this, error);
                }
            }
        });

        state = ConnectionState.INITIAL;
    }

    /**
     * Reached once the state is PAIRED. It starts the app-list and key-table requests and the
     * keyboard poll; the connection itself is reported later, from getRemoteControllerCommands.
     */
    @Override
    public void onConnectSucceeded() {
        fetchLookupInfo();
        scheduleUpdateRequest();
    }

    /**
     * Reports a disconnect with no error on the UI thread and returns the state to INITIAL.
     */
    @Override
    public void onClose() {
        Util.runOnUI(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDisconnect(SonyService.this, null);
                }
            }
        });

        state = ConnectionState.INITIAL;
    }

    @Override
    public void onError(Exception e) {

    }

    /**
     * The input picker is not available; the other input methods offer the fixed input list
     * instead.
     */
    @Override
    public void launchInputPicker(AppLaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void closeInputPicker(LaunchSession launchSession, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Sends the registration with no credentials, and the reply decides the next state. A 200
     * whose "error" array is exactly [40005, message] reports a disconnect and resets to INITIAL.
     * Any other 200 marks the service PAIRED and continues the connection. A 401 asks for a PIN,
     * and other errors fail the connection. With disconnecting true, errors are ignored.
     */
    private void togglePairingKeyOnTV(final boolean disconnecting) {
        // The "0000" pin is never sent, because isPairing is false and no Authorization header is
        // added.
        ServiceCommand<ResponseListener<String>> cmd = buildCommand("0000", new ResponseListener<String>() {
            @Override
            public void onSuccess(String response) {
                handlePairingResponse(response);
            }

            @Override
            public void onError(ServiceCommandError error) {
                // A 401 means the TV wants a PIN; when disconnecting, the same reply is ignored so
                // that no PIN prompt appears.
                if (error.getCode() == 401 && !disconnecting) {
                    state = ConnectionState.PAIRING;
                    onPairingRequired();
                } else if (!disconnecting) {
                    onConnectFail(error.getMessage());
                }
            }

            private void notifyDisconnect(final Error error) {
                if (listener != null)
                    listener.onDisconnect(SonyService.this, error);
            }

            public void handlePairingResponse(String response) {
                try {
                    final JSONArray error = new JSONObject(response).getJSONArray("error");

                    // Compares with an Integer, so the test is true only when the array has two
                    // entries and the first parses as the integer 40005. The second entry is then
                    // cast to String for the message.
                    if (error.length() == 2 && error.get(0).equals(40005)) {
                        final Error errorMsg =  new Error((String) error.get(1));
                        Util.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                notifyDisconnect(errorMsg);
                            }
                        });
                        state = ConnectionState.INITIAL;
                    } else {
                        state = ConnectionState.PAIRED;
                        onConnectSucceeded();
                    }

                } catch (JSONException e) {
                    state = ConnectionState.PAIRED;
                    onConnectSucceeded();
                }
            }
        }, false);


        cmd.send();
    }

    /**
     * Only PAIRED blocks a new attempt. From INITIAL or PAIRING the registration is sent again,
     * which can lead to a fresh PIN prompt.
     */
    @Override
    public void connect() {
        if (state == ConnectionState.PAIRED) {
            Log.w(Util.T, "already connecting; not trying to connect again: " + state);
            return;
        }

        togglePairingKeyOnTV(false);
    }

    /**
     * From INITIAL this returns at once. From PAIRING it sends the registration once more with
     * disconnecting set, so failures make no callbacks. In every other case it stops polling,
     * drops all keyboard listeners and clears the keyboard status. Cookies and the key table are
     * kept.
     */
    @Override
    public void disconnect() {
        if (state == ConnectionState.INITIAL)
            return;

        if (state == ConnectionState.PAIRING) {
            togglePairingKeyOnTV(true);
        }

        unscheduleUpdateRequest();
        keyboardListeners.clear();

        state = ConnectionState.INITIAL;
        textInputStatusInfo = null;
    }

    /**
     * Resets the pairing type to PIN code, the state to INITIAL and the keyboard listener list;
     * old subscribers are dropped without notice.
     */
    @Override
    public void setServiceDescription(ServiceDescription serviceDescription) {
        super.setServiceDescription(serviceDescription);

        pairingType = PairingType.PIN_CODE;
        state = ConnectionState.INITIAL;
        keyboardListeners = new ArrayList<>();
    }

    /**
     * This class implements each capability interface itself, so the getters return this.
     * getMediaPlayer returns null, which leaves media playback unexposed.
     */
    @Override
    public Launcher getLauncher() {
        return this;
    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return null;
    }

    @Override
    public CapabilityPriorityLevel getMediaPlayerCapabilityLevel() {
        return null;
    }

    @Override
    public MediaControl getMediaControl() {
        return this;
    }

    @Override
    public KeyControl getKeyControl() {
        return this;
    }

    /**
     * Mouse connect and disconnect do nothing because no separate channel is opened; mouse-style
     * input goes through the same IRCC key path.
     */
    @Override
    public MouseControl getMouseControl() { return this; }

    @Override
    public void connectMouse() { }

    @Override
    public void disconnectMouse() { }

    @Override
    public boolean touchEnabled() { return true; }

    @Override
    public TextInputControl getTextInputControl() { return this; }

    @Override
    public PowerControl getPowerControl() { return this; }

    @Override
    public ExternalInputControl getExternalInput() {
        return this;
    }

    /**
     * Directional and navigation buttons map to key codes. ok sends CONFIRM and info sends INFO,
     * which sendKeyCode translates to DISPLAY.
     */
    @Override
    public void up(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_UP, listener);
    }

    @Override
    public void down(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_DOWN, listener);
    }

    @Override
    public void left(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_LEFT, listener);
    }

    @Override
    public void right(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_RIGHT, listener);
    }

    @Override
    public void ok(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CONFIRM, listener);
    }

    @Override
    public void back(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.BACK, listener);
    }

    @Override
    public void home(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.HOME, listener);
    }

    @Override
    public void info(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.INFO, listener);
    }

    @Override
    public void instantReplay(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Adds the listener once, judged by equals, and returns null, so callers get no handle to
     * unsubscribe. Events arrive only from the keyboard poll, and only on visibility changes.
     */
    @Override
    public ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(TextInputStatusListener listener) {
        if(listener != null && !keyboardListeners.contains(listener)) {
            keyboardListeners.add(listener);
        }

        return null;
    }

    /**
     * Sends the whole string as the single parameter of setTextForm to the app-control endpoint.
     * No listener is attached, so success or failure is not reported. Null input is ignored.
     */
    @Override
    public void sendText(final String input) {
        if (input == null)
            return;

        JSONArray params = new JSONArray();
        params.put(input);

        String payload = buildJSONPayload("setTextForm", params);

        String serviceUri = "http://"+ getServiceDescription().getIpAddress() +"/sony/appControl";
        ServiceCommand<ResponseListener<Object>> sendTextCommand = new ServiceCommand<>(this, serviceUri, payload, null);
        sendTextCommand.setHttpMethod("POST");
        sendTextCommand.send();
    }

    @Override
    public void sendDelete() {
    }

    @Override
    public void sendEnter() {

    }

    /**
     * Both power calls are key presses. They need the key table, which is filled only after a
     * successful connection; without it they send nothing and the listener is never called.
     */
    @Override
    public void powerOff(final ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER, listener);
    }

    @Override
    public void powerOn(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER_ON, listener);
    }

    /**
     * Queries getPowerStatus and reads result[0].status, ignoring case. For example,
     * {"result":[{"status":"standby"}]} gives StandByPowerStatus. Values other than active, off
     * and standby produce no callback at all.
     */
    @Override
    public void powerStatus(final ResponseListener<PowerControl.PowerStatus> listener) {
        ResponseListener<Object> responseListener = new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
                try {
                    JSONObject parseObject = new JSONObject((String) object);
                    JSONArray results = parseObject.getJSONArray("result");
                    JSONObject itemObj = results.optJSONObject(0);
                    String status = (String) itemObj.get("status");

                    if(status.equalsIgnoreCase("active")) {
                        Util.postSuccess(listener, PowerStatus.ActivePowerStatus);
                    }
                    else if(status.equalsIgnoreCase("off")) {
                        Util.postSuccess(listener, PowerStatus.OffPowerStatus);
                    }
                    else if(status.equalsIgnoreCase("standby")) {
                        Util.postSuccess(listener, PowerStatus.StandByPowerStatus);
                    }

                } catch (JSONException e) {
                    // A malformed body is reported with a null error rather than a
                    // ServiceCommandError.
                    Util.postError(listener, null);
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, error);
            }
        };

        String payload = buildJSONPayload("getPowerStatus");

        String serviceURI = "http://" + getServiceDescription().getIpAddress() + "/sony/system";

        ServiceCommand<ResponseListener<Object>> cmd = new ServiceCommand<>(this, serviceURI, payload, responseListener);
        cmd.setHttpMethod("POST");
        cmd.send();
    }

    /**
     * Pointer movement and scrolling are ignored. Only the key-based move and click below send
     * anything, and both send without a listener.
     */
    @Override
    public void move(double x, double y) { }

    @Override
    public void scroll(double dx, double dy) { }

    @Override
    public void move(KeyCode code) {
        sendKeyCode(code, null);
    }

    @Override
    public void click() {
        sendKeyCode(KeyCode.DPAD_CENTER, null);
    }

    /**
     * Volume and channel steps are single key presses; no volume level comes back.
     */
    @Override
    public void volumeUp(ResponseListener<Object> success) {
        sendKeyCode(KeyCode.VOLUME_UP, success);
    }

    @Override
    public void volumeDown(ResponseListener<Object> success) {
        sendKeyCode(KeyCode.VOLUME_DOWN, success);
    }

    @Override
    public void volumeMute(ResponseListener<Object> success) {
        sendKeyCode(KeyCode.MUTE, success);
    }

    @Override
    public void channelUp(ResponseListener<Object> success) {
        sendKeyCode(KeyCode.CHANNEL_UP, success);
    }

    @Override
    public void channelDown(ResponseListener<Object> success) {
        sendKeyCode(KeyCode.CHANNEL_DOWN, success);
    }

    /**
     * Press and release do nothing here, and the listener-based variants report not supported, so
     * only whole key presses are possible.
     */
    @Override
    public void press(KeyCode key) { }

    @Override
    public void release(KeyCode key) { }

    @Override
    public void move(PointF point) { }

    @Override
    public void release(double x, double y) { }

    @Override
    public void scroll(PointF point) { }

    /**
     * Clearing the static cookie store drops the session for every instance, not just this one.
     */
    @Override
    public void cancelPairing() {
        state = ConnectionState.INITIAL;
        cookieManager.getCookieStore().removeAll();
    }

    /**
     * An empty PIN fails at once without a request. Otherwise the state becomes PAIRING and the
     * registration is sent with the PIN as Basic credentials. Any 200 counts as paired, and the
     * body is not inspected. Any error reports the fixed PIN message and then clears state and
     * cookies through cancelPairing.
     */
    @Override
    public void sendPairingKey(final String pairingKey) {
        if (pairingKey == null || pairingKey.length() == 0) {

            onConnectFail(SONY_ERROR_CONNECT_EMPTY_PAIRING_PIN);
            cancelPairing();
            return;
        }

        state = ConnectionState.PAIRING;
        ServiceCommand<ResponseListener<String>> cmd = buildCommand(pairingKey, new ResponseListener<String>() {
            @Override
            public void onSuccess(String response) {
                state = ConnectionState.PAIRED;
                onConnectSucceeded();
                fetchLookupInfo();
            }

            @Override
            public void onError(ServiceCommandError error) {
                onConnectFail(SONY_ERROR_CONNECT_DURING_PAIRING);
                cancelPairing();
            }
        }, true);

        cmd.send();
    }

    /**
     * Translation happens in two steps. The switch maps a generic KeyCode to a named constant, and
     * the name is then looked up in the table the TV reported. For example, AV1 goes through
     * ANALOGRGB1, INFO through DISPLAY and PREVIOUS_CHANNEL through JUMP. A null keyCode throws at
     * the switch.
     */
    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        String sonyKeyCodeConstant = null;

        switch (keyCode) {
            case POWER:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.POWER.getCode();
                break;
            case POWER_ON:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.POWER_ON.getCode();
                break;
            case NUM_0:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.NUMBER_0.getCode();
                break;
            case NUM_1:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.NUMBER_1.getCode();
                break;
            case NUM_2:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.NUMBER_2.getCode();
                break;
            case NUM_3:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.NUMBER_3.getCode();
                break;
            case NUM_4:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.NUMBER_4.getCode();
                break;
            case NUM_5:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.NUMBER_5.getCode();
                break;
            case NUM_6:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.NUMBER_6.getCode();
                break;
            case NUM_7:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.NUMBER_7.getCode();
                break;
            case NUM_8:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.NUMBER_8.getCode();
                break;
            case NUM_9:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.NUMBER_9.getCode();
                break;
            case NUMBER_11:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.NUMBER_11.getCode();
                break;
            case NUMBER_12:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.NUMBER_12.getCode();
                break;
            case KEY_LEFT:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.KEY_LEFT.getCode();
                break;
            case KEY_RIGHT:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.KEY_RIGHT.getCode();
                break;
            case KEY_UP:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.KEY_UP.getCode();
                break;
            case KEY_DOWN:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.KEY_DOWN.getCode();
                break;
            case HOME:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.HOME.getCode();
                break;
            case COMPONENT1:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.COMPONENT1.getCode();
                break;
            case COMPONENT2:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.COMPONENT2.getCode();
                break;
            case HDMI1:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.HDMI1.getCode();
                break;
            case AV1:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.ANALOGRGB1.getCode();
                break;
            case HDMI2:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.HDMI2.getCode();
                break;
            case HDMI3:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.HDMI3.getCode();
                break;
            case HDMI4:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.HDMI4.getCode();
                break;
            case TOP_MENU:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.TOP_MENU.getCode();
                break;
            case BACK:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.BACK.getCode();
                break;
            case ENTER:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.ENTER.getCode();
                break;
            case GUIDE:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.GUIDE.getCode();
                break;
            case EXIT:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.EXIT.getCode();
                break;
            case SOURCE:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.SOURCE.getCode();
                break;
            case THREED:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.THREED.getCode();
                break;
            case SUBTITLE:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.SUBTITLE.getCode();
                break;
            case PLAY:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.PLAY.getCode();
                break;
            case PAUSE:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.PAUSE.getCode();
                break;
            case STOP:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.STOP.getCode();
                break;
            case FAST_FORWARD:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.FAST_FORWARD.getCode();
                break;
            case REWIND:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.REWIND.getCode();
                break;
            case SKIP_FORWARD:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.SKIP_FORWARD.getCode();
                break;
            case SKIP_BACKWARD:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.SKIP_BACKWARD.getCode();
                break;
            case RECORD:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.RECORD.getCode();
                break;
            case VOLUME_UP:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.VOLUME_UP.getCode();
                break;
            case VOLUME_DOWN:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.VOLUME_DOWN.getCode();
                break;
            case MUTE:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.MUTE.getCode();
                break;
            case CHANNEL_UP:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.CHANNEL_UP.getCode();
                break;
            case CHANNEL_DOWN:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.CHANNEL_DOWN.getCode();
                break;
            case BLUE:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.BLUE.getCode();
                break;
            case GREEN:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.GREEN.getCode();
                break;
            case RED:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.RED.getCode();
                break;
            case YELLOW:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.YELLOW.getCode();
                break;
            case KEY_CURSOR_DOWN:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.KEY_CURSOR_DOWN.getCode();
                break;
            case KEY_CURSOR_UP:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.KEY_CURSOR_UP.getCode();
                break;
            case KEY_CURSOR_LEFT:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.KEY_CURSOR_LEFT.getCode();
                break;
            case KEY_CURSOR_RIGHT:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.KEY_CURSOR_RIGHT.getCode();
                break;
            case DPAD_CENTER:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.DPAD_CENTER.getCode();
                break;
            case TV_RADIO:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.TV_RADIO.getCode();
                break;
            case TV:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.TV.getCode();
                break;
            case TV_INPUT:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.TV_INPUT.getCode();
                break;
            case SYNC_MENU:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.SYNC_MENU.getCode();
                break;
            case CLOSED_CAPTION:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.CLOSED_CAPTION.getCode();
                break;
            case WIDE:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.WIDE.getCode();
                break;
            case ACTIONMENU:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.ACTIONMENU.getCode();
                break;
            case NETFLIX:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.NETFLIX.getCode();
                break;
            case HELP:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.HELP.getCode();
                break;
            case OPTIONS:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.OPTIONS.getCode();
                break;
            case DIGITALTOGGLE:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.DIGITALTOGGLE.getCode();
                break;
            case DIGITAL:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.DIGITAL.getCode();
                break;
            case AUDIO:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.AUDIO.getCode();
                break;
            case CONFIRM:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.CONFIRM.getCode();
                break;
            case INFO:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.DISPLAY.getCode();
                break;
            case PREVIOUS_CHANNEL:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.JUMP.getCode();
                break;
            case DUX:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.DUX.getCode();
                break;
            case ONETOUCHVIEW:
                sonyKeyCodeConstant = SonyVirtualKeyCodes.ONETOUCHVIEW.getCode();
                break;
        }

        // KeyCodes without a case above leave the name null; the method returns without sending
        // and without calling the listener.
        if (sonyKeyCodeConstant == null)
            return;

        // The TV's own table supplies the actual IRCC code. A name the TV did not report, or a
        // table that has not loaded yet, also ends without a request or callback.
        String sonyKeyCode = getRegisteredKeys().get(sonyKeyCodeConstant);

        if (sonyKeyCode == null)
            return;

        // SOAP envelope for X_SendIRCC with the TV-supplied code inserted as text. The code is not
        // escaped, so it relies on the table holding plain text.
        String soapXML = "<?xml version=\"1.0\"?>" +
                "<s:Envelope " +
                "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<s:Body>" +
                "<u:X_SendIRCC xmlns:u=\"urn:schemas-sony-com:service:IRCC:1\">" +
                "<IRCCCode>" + sonyKeyCode + "</IRCCCode>" +
                "</u:X_SendIRCC>" +
                "</s:Body>" +
                "</s:Envelope>";
        // The same UTF-8 round trip as in buildJSONPayload, which leaves the text unchanged on
        // Android.
        String payload = new String(soapXML.getBytes(StandardCharsets.UTF_8));

        String serviceURI = "http://" + getServiceDescription().getIpAddress() + "/sony/IRCC";
        ServiceCommand<ResponseListener<Object>> cmd = new ServiceCommand<>(this, serviceURI, payload, listener);
        // The IRCC endpoint selects the action from this quoted SOAPACTION value; sendCommand
        // copies it onto the request with the other headers.
        cmd.setHeader("SOAPACTION", "\"urn:schemas-sony-com:service:IRCC:1#X_SendIRCC\"");
        cmd.setHttpMethod("POST");
        cmd.send();
    }

    @Override
    public void sendPressKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }


    /**
     * Image display is not available, just like media playback.
     */
    @Override
    public void displayImage(String url, String mimeType, String title, String description, String iconURL, LaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void displayImage(MediaInfo mediaInfo, MediaPlayer.LaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Each implemented capability reports HIGH priority; getPriorityLevel routes to these methods.
     */
    @Override
    public CapabilityPriorityLevel getLauncherCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityPriorityLevel getExternalInputControlPriorityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityPriorityLevel getMediaControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityPriorityLevel getKeyControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityPriorityLevel getMouseControlCapabilityLevel() { return CapabilityPriorityLevel.HIGH; }

    @Override
    public CapabilityPriorityLevel getTextInputControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityPriorityLevel getPowerControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    /**
     * Performs every request on a background thread and reports the result through
     * Util.postSuccess or Util.postError. Only a 200 counts as success; for example, a 204 becomes
     * an error built from 204. The error built here from the status code is what
     * togglePairingKeyOnTV checks for 401. IOExceptions are reported with code 0.
     */
    @Override
    public void sendCommand(ServiceCommand<?> command) {
        Util.runInBackground(() -> {
            Object payload = command.getPayload();
            int responseCode;

            try {
                HttpConnection connection = HttpConnection.newInstance(URI.create(command.getTarget()));

                // Only POST carries a body. Content-Length counts UTF-8 bytes rather than chars,
                // so "é" counts as 2. A POST with a null payload, as in launchApp, sends neither
                // body nor length.
                if (command.getHttpMethod().equalsIgnoreCase("POST")) {
                    if (payload != null) {
                        connection.setHeader("Content-Length", String.valueOf(payload.toString().getBytes(StandardCharsets.UTF_8).length));
                        connection.setPayload(payload.toString());
                    }

                    connection.setMethod(HttpConnection.Method.POST);
                }
                else if (command.getHttpMethod().equalsIgnoreCase("DELETE")) {
                    connection.setMethod(HttpConnection.Method.DELETE);
                }
                else if (command.getHttpMethod().equalsIgnoreCase("GET")) {
                    connection.setMethod(HttpConnection.Method.GET);
                }
                else if (command.getHttpMethod().equalsIgnoreCase("PUT")) {
                    connection.setMethod(HttpConnection.Method.PUT);
                }

                HashMap<String, String> headers = command.getHeaders();
                if (!headers.isEmpty()) {
                    for (String key : headers.keySet()) {
                        connection.setHeader(key, headers.get(key));
                    }
                }

                // Every stored cookie is joined with ";" and sent to every host, because cookies
                // are stored without a URI.
                if(cookieManager.getCookieStore().getCookies().size() > 0) {
                    connection.setHeader("Cookie", TextUtils.join(";",  cookieManager.getCookieStore().getCookies()));
                }

                connection.execute();

                responseCode = connection.getResponseCode();

                String headerValue = connection.getResponseHeader("Set-Cookie");

                // Only the first cookie from the Set-Cookie header is kept. A later response that
                // sets a cookie adds it to the same shared store.
                if(headerValue != null) {

                    List<HttpCookie> listCookies = HttpCookie.parse(headerValue);
                    cookieManager.getCookieStore().add(null, listCookies.get(0));
                }


                if (responseCode == 200) {
                    Util.postSuccess(command.getResponseListener(), connection.getResponseString());
                }
                else {
                    Util.postError(command.getResponseListener(), ServiceCommandError.getError(responseCode));
                }

            }
            catch (IOException e) {
                e.printStackTrace();
                Util.postError(command.getResponseListener(), new ServiceCommandError(0, e.getMessage(), null));
            }

        });
    }
}
