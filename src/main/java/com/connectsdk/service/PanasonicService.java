/*
 * Controls a Panasonic TV by posting SOAP 1.1 envelopes to its network-control endpoint on port
 * 55000 of the device's IP address. Most remote, media, volume and power actions call sendKeyCode,
 * which maps a KeyCode to a Panasonic key string and wraps it in an X_SendKey request. launchApp
 * and getAppList build X_LaunchApp and X_GetAppList envelopes the same way. sendCommand performs a
 * command as an HTTP request on a background thread and turns the status code into success or
 * error on the command's listener. Unsupported operations post a notSupported error without
 * contacting the device, and connect and disconnect only flip the connected flag.
 */
package com.connectsdk.service;

import android.text.Html;
import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.panasonic.PanasonicVirtualKeyCodes;
import com.connectsdk.service.sessions.LaunchSession;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * One object implements all four capability interfaces, which is why each capability getter
 * further down returns this.
 */
public class PanasonicService extends DeviceService implements KeyControl, PowerControl, MediaControl, Launcher {
    /**
     * Identifier of this service type; discoveryFilter passes the literal "Panasonic", which has
     * the same value, rather than this constant.
     */
    public static final String ID = "Panasonic";

    /**
     * Both constructors start with connected set to false, so isConnected reports false until
     * connect runs.
     */
    public PanasonicService(ServiceConfig serviceConfig) {
        super(serviceConfig);
        this.connected = false;
    }

    public PanasonicService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
        this.connected = false;
    }

    /**
     * Matches SSDP devices that advertise the Panasonic network-control service type. That same
     * URN is the namespace of every SOAP body and SOAPACTION header this class sends.
     */
    public static DiscoveryFilter discoveryFilter() {
        // The double-brace initializer builds an anonymous HashMap subclass that holds this single
        // ssdp entry.
        return new DiscoveryFilter("Panasonic", new HashMap<String, String>() {
            {
                put("ssdp", "urn:panasonic-com:service:p00NetworkControl:1");
            }
        });
    }

    /**
     * The TV needs no pairing, so pairingType is set to NONE each time a description is applied.
     * It is set after the superclass call, so NONE is the value that remains afterwards.
     */
    public void setServiceDescription(ServiceDescription serviceDescription) {
        super.setServiceDescription(serviceDescription);
        this.pairingType = DeviceService.PairingType.NONE;
    }

    /**
     * The directional and navigation methods add no logic of their own; each passes one fixed
     * KeyCode to sendKeyCode along with the caller's listener.
     */
    public void up(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.KEY_UP, responseListener);
    }

    public void down(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.KEY_DOWN, responseListener);
    }

    public void left(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.KEY_LEFT, responseListener);
    }

    public void right(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.KEY_RIGHT, responseListener);
    }

    /**
     * ok sends CONFIRM, which sendKeyCode maps to the same Panasonic code as ENTER.
     */
    public void ok(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.CONFIRM, responseListener);
    }

    public void back(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.BACK, responseListener);
    }

    public void home(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.HOME, responseListener);
    }

    /**
     * Translates a KeyCode into its Panasonic key string through this switch, then posts it as
     * X_SendKey. A KeyCode with no case here leaves code null. In that case the method returns
     * before building a command, and responseListener is never called.
     */
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> responseListener) {
        String code = null;
        switch (keyCode) {
            case BACK:
                code = PanasonicVirtualKeyCodes.BACK.getCode();
                break;
            case CHANNEL_DOWN:
                code = PanasonicVirtualKeyCodes.CHANNEL_DOWN.getCode();
                break;
            case BLUE:
                code = PanasonicVirtualKeyCodes.BLUE.getCode();
                break;
            case CHANNEL_UP:
                code = PanasonicVirtualKeyCodes.CHANNEL_UP.getCode();
                break;
            // CONFIRM falls through to ENTER, so both send the same key string.
            case CONFIRM:
            case ENTER:
                code = PanasonicVirtualKeyCodes.ENTER.getCode();
                break;
            case ASPECT_RATIO:
                code = PanasonicVirtualKeyCodes.APSECT_RATIO.getCode();
                break;
            case EXIT:
                code = PanasonicVirtualKeyCodes.EXIT.getCode();
                break;
            case FAST_FORWARD:
                code = PanasonicVirtualKeyCodes.FAST_FORWARD.getCode();
                break;
            case GREEN:
                code = PanasonicVirtualKeyCodes.GREEN.getCode();
                break;
            case GUIDE:
                code = PanasonicVirtualKeyCodes.GUIDE.getCode();
                break;
            case HELP:
                code = PanasonicVirtualKeyCodes.HELP.getCode();
                break;
            case HOME:
                code = PanasonicVirtualKeyCodes.HOME.getCode();
                break;
            case INFO:
                code = PanasonicVirtualKeyCodes.INFO.getCode();
                break;
            case KEY_DOWN:
                code = PanasonicVirtualKeyCodes.KEY_DOWN.getCode();
                break;
            case KEY_LEFT:
                code = PanasonicVirtualKeyCodes.KEY_LEFT.getCode();
                break;
            case KEY_RIGHT:
                code = PanasonicVirtualKeyCodes.KEY_RIGHT.getCode();
                break;
            case KEY_UP:
                code = PanasonicVirtualKeyCodes.KEY_UP.getCode();
                break;
            case LASTVIEW:
                code = PanasonicVirtualKeyCodes.LASTVIEW.getCode();
                break;
            case MENU:
                code = PanasonicVirtualKeyCodes.MENU.getCode();
                break;
            case MUTE:
                code = PanasonicVirtualKeyCodes.MUTE.getCode();
                break;
            case MY_APPS:
                code = PanasonicVirtualKeyCodes.MY_APPS.getCode();
                break;
            case NUM_0:
                code = PanasonicVirtualKeyCodes.NUMBER_0.getCode();
                break;
            case NUM_1:
                code = PanasonicVirtualKeyCodes.NUMBER_1.getCode();
                break;
            case NUM_2:
                code = PanasonicVirtualKeyCodes.NUMBER_2.getCode();
                break;
            case NUM_3:
                code = PanasonicVirtualKeyCodes.NUMBER_3.getCode();
                break;
            case NUM_4:
                code = PanasonicVirtualKeyCodes.NUMBER_4.getCode();
                break;
            case NUM_5:
                code = PanasonicVirtualKeyCodes.NUMBER_5.getCode();
                break;
            case NUM_6:
                code = PanasonicVirtualKeyCodes.NUMBER_6.getCode();
                break;
            case NUM_7:
                code = PanasonicVirtualKeyCodes.NUMBER_7.getCode();
                break;
            case NUM_8:
                code = PanasonicVirtualKeyCodes.NUMBER_8.getCode();
                break;
            case NUM_9:
                code = PanasonicVirtualKeyCodes.NUMBER_9.getCode();
                break;
            case OPTIONS:
                code = PanasonicVirtualKeyCodes.OPTIONS.getCode();
                break;
            case SOURCE:
                code = PanasonicVirtualKeyCodes.SOURCE.getCode();
                break;
            case PAUSE:
                code = PanasonicVirtualKeyCodes.PAUSE.getCode();
                break;
            case PLAY:
                code = PanasonicVirtualKeyCodes.PLAY.getCode();
                break;
            case POWER:
                code = PanasonicVirtualKeyCodes.POWER.getCode();
                break;
            case RECORD:
                code = PanasonicVirtualKeyCodes.RECORD.getCode();
                break;
            case REWIND:
                code = PanasonicVirtualKeyCodes.REWIND.getCode();
                break;
            case RED:
                code = PanasonicVirtualKeyCodes.RED.getCode();
                break;
            case SKIP_BACKWARD:
                code = PanasonicVirtualKeyCodes.SKIP_BACKWARD.getCode();
                break;
            case SKIP_FORWARD:
                code = PanasonicVirtualKeyCodes.SKIP_FORWARD.getCode();
                break;
            case STOP:
                code = PanasonicVirtualKeyCodes.STOP.getCode();
                break;
            case VOLUME_DOWN:
                code = PanasonicVirtualKeyCodes.VOLUME_DOWN.getCode();
                break;
            case VOLUME_UP:
                code = PanasonicVirtualKeyCodes.VOLUME_UP.getCode();
                break;
            case THREED:
                code = PanasonicVirtualKeyCodes.THREED.getCode();
                break;
            case YELLOW:
                code = PanasonicVirtualKeyCodes.YELLOW.getCode();
                break;
        }
        // This is the exit for unmapped keys: nothing is sent and no callback fires.
        if (code == null)
            return;
        // The key string is inserted verbatim as the text of X_KeyEvent inside the X_SendKey body
        // element. For example, KEY_UP becomes whatever PanasonicVirtualKeyCodes.KEY_UP.getCode()
        // returns, placed between the X_KeyEvent tags.
        String payload = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:X_SendKey xmlns:u=\"urn:panasonic-com:service:p00NetworkControl:1\"><X_KeyEvent>"
                + code + "</X_KeyEvent></u:X_SendKey></s:Body></s:Envelope>";
        // The endpoint is built from the current service description's IP address, fixed port
        // 55000 and path /nrc/control_0. launchApp and getAppList build the same URL, so a service
        // description must be set before any of them is called.
        String uri = "http://" + getServiceDescription().getIpAddress()
                + ":55000/nrc/control_0";


        ServiceCommand<?> command = new ServiceCommand<Object>(this, uri, payload, responseListener);
        // The SOAPACTION value is the service URN followed by #X_SendKey, wrapped in double
        // quotes. The action name after # matches the body element the payload carries.
        command.setHeader("SOAPACTION", "\"urn:panasonic-com:service:p00NetworkControl:1#X_SendKey\"");
        command.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
        // sendCommand attaches the payload and a Content-Length header only when the method is
        // POST.
        command.setHttpMethod("POST");
        command.send();
    }

    /**
     * Only a full key press is available, through sendKeyCode. Separate press and release report
     * notSupported to the listener.
     */
    public void sendPressKeyCode(KeyCode keyCode, ResponseListener<Object> responseListener) {
        Util.postError(responseListener, ServiceCommandError.notSupported());
    }

    public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> responseListener) {
        Util.postError(responseListener, ServiceCommandError.notSupported());
    }

    /**
     * rewind and fastForward map to the REWIND and FAST_FORWARD key codes.
     */
    public void rewind(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.REWIND, responseListener);
    }

    public void fastForward(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.FAST_FORWARD, responseListener);
    }

    /**
     * The add and remove listener methods register nothing; each posts notSupported back to the
     * listener it was handed.
     */
    public void addDurationListener(DurationListener durationListener) {
        Util.postError(durationListener, ServiceCommandError.notSupported());
    }

    public void addPlayStateListener(PlayStateListener playStateListener) {
        Util.postError(playStateListener, ServiceCommandError.notSupported());
    }

    public void addPositionListener(PositionListener positionListener) {
        Util.postError(positionListener, ServiceCommandError.notSupported());
    }

    /**
     * Channel stepping and info are plain key sends through sendKeyCode.
     */
    public void channelDown(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.CHANNEL_DOWN, responseListener);
    }

    public void channelUp(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.CHANNEL_UP, responseListener);
    }

    /**
     * There is no close request for apps, so closeApp reports notSupported whatever LaunchSession
     * it gets.
     */
    public void closeApp(LaunchSession launchSession, ResponseListener<Object> responseListener) {
        Util.postError(responseListener, ServiceCommandError.notSupported());
    }

    public void info(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.INFO, responseListener);
    }

    public void instantReplay(ResponseListener<Object> responseListener) {
        Util.postError(responseListener, ServiceCommandError.notSupported());
    }

    public void launchAppStore(String appId, AppLaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Delegates to launchApp with a fixed product id string.
     */
    public void launchBrowser(String url, AppLaunchListener listener) {
        launchApp("0077777700160002", listener);
    }

    public void launchHulu(String mediaId, AppLaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * launchNetflix, launchAmazonPrime and launchYouTube each delegate to launchApp with their own
     * fixed product id.
     */
    public void launchNetflix(String mediaId, AppLaunchListener appListener) {
        launchApp("0010000200000001", appListener);
    }

    public void launchAmazonPrime(String mediaId, AppLaunchListener appLaunchListener) {
        launchApp("0010000100180001", appLaunchListener);
    }

    /**
     * The overload that takes a start time forwards to the two-argument launchYouTube.
     */
    public void launchYouTube(String mediaId, float startTime, AppLaunchListener listener) {
        launchYouTube(mediaId, listener);
    }

    /**
     * Forwards to the two-argument launchAppWithInfo.
     */
    public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
        launchAppWithInfo(appInfo, listener);
    }

    /**
     * A null AppInfo or a null id is rejected here with notSupported. An empty id passes this
     * check but launchApp then rejects it with the same error.
     */
    public void launchAppWithInfo(AppInfo appInfo, AppLaunchListener listener) {
        if (appInfo == null || (appInfo.getId() == null)) {
            Util.postError(listener, ServiceCommandError.notSupported());
            return;
        }
        launchApp(appInfo.getId(), listener);
    }

    public void launchYouTube(String mediaId, AppLaunchListener appListener) {
        launchApp("0070000200180001", appListener);
    }


    /**
     * The running app cannot be queried, so getRunningApp reports notSupported.
     */
    public void getRunningApp(AppInfoListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    public ServiceSubscription<AppStateListener> subscribeAppState(
            LaunchSession launchSession,
            AppStateListener appStateListener) {
        return null;
    }

    public ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener appInfoListener) {
        return null;
    }

    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener playStateListener) {
        return null;
    }

    /**
     * Rejects a null or empty appId with notSupported. Otherwise it sends an X_LaunchApp request
     * with X_AppType vc_app and a launch keyword formed as "product_id=" followed by appId. For
     * example, launchNetflix produces the keyword product_id=0010000200000001.
     */
    public void launchApp(String appId,
                          AppLaunchListener listener) {
        if (appId == null || appId.isEmpty()) {
            Util.postError(listener, ServiceCommandError.notSupported());
            return;
        }
        String payload = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:X_LaunchApp xmlns:u=\"urn:panasonic-com:service:p00NetworkControl:1\"><X_AppType>vc_app</X_AppType><X_LaunchKeyword>product_id="
                + appId
                + "</X_LaunchKeyword></u:X_LaunchApp></s:Body></s:Envelope>";
        String uri = "http://" + getServiceDescription().getIpAddress()
                + ":55000/nrc/control_0";
        // This wrapper adapts the raw Object response to the AppLaunchListener contract. Errors
        // pass through unchanged. On success the response body is discarded and a LaunchSession is
        // built from appId alone.
        ServiceCommand<?> command = new ServiceCommand<Object>(this, uri, payload, new ResponseListener() {

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, error);
            }

            @Override
            public void onSuccess(Object response) {
                Util.postSuccess(listener, LaunchSession.launchSessionForAppId(appId));
            }
        });
        // The SOAPACTION suffix #X_LaunchApp matches the body element, as in sendKeyCode.
        command.setHeader("SOAPACTION", "\"urn:panasonic-com:service:p00NetworkControl:1#X_LaunchApp\"");
        command.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
        command.setHttpMethod("POST");
        command.send();
    }

    /**
     * Asks the TV for its installed apps with an X_GetAppList request that has an empty body. The
     * response text is parsed into AppInfo objects, and the listener receives that list.
     */
    public void getAppList(final AppListListener listener) {
        String uri = "http://" + getServiceDescription().getIpAddress()
                + ":55000/nrc/control_0";
        String payload = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:X_GetAppList xmlns:u=\"urn:panasonic-com:service:p00NetworkControl:1\"></u:X_GetAppList></s:Body></s:Envelope>";
        ServiceCommand<?> command = new ServiceCommand<Object>(this, uri, payload, new ResponseListener() {

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, error);
            }

            @Override
            public void onSuccess(Object response) {
                // The cast relies on sendCommand passing connection.getResponseString(), a String,
                // as the success value.
                parseAppList((String) response);
            }

            public void parseAppList(String response) {
                if (response == null || response.isEmpty()) {
                    Util.postError(listener, ServiceCommandError.notSupported());
                    return;
                }
                response = Html.fromHtml(response).toString();
                ArrayList<AppInfo> list = new ArrayList<AppInfo>();
                String[] values = response.split("'");
                AppInfo appInfo = null;
                for (String value : values) {
                    if (value.startsWith("product_id=")) {
                        value = value.replace("product_id=", "");
                        // An empty id after the prefix does not replace appInfo, so the previous
                        // app stays current.
                        if (!value.isEmpty())
                            appInfo = new AppInfo(value);
                    } else if (value.startsWith("http")) {
                        if (appInfo != null) {
                            appInfo.setIconURL(value);
                            list.add(appInfo);
                        }
                    }
                }
                // The listener may be null. Success is delivered by calling onSuccess directly
                // rather than through Util.postSuccess, and the list may be empty.
                if (listener != null)
                    listener.onSuccess(list);
            }
        });
        command.setHeader("SOAPACTION", "\"urn:panasonic-com:service:p00NetworkControl:1#X_GetAppList\"");
        command.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
        command.setHttpMethod("POST");
        command.send();
    }

    /**
     * next and previous map to the SKIP_FORWARD and SKIP_BACKWARD key codes.
     */
    public void next(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.SKIP_FORWARD, responseListener);
    }

    public void previous(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.SKIP_BACKWARD, responseListener);
    }

    public void seek(long position, ResponseListener<Object> responseListener) {
        Util.postError(responseListener, ServiceCommandError.notSupported());
    }

    public void getAppState(LaunchSession launchSession,
                            AppStateListener appStateListener) {
        Util.postError(appStateListener, ServiceCommandError.notSupported());
    }

    /**
     * powerOff sends the POWER key code. powerOn and powerStatus report notSupported.
     */
    public void powerOff(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.POWER, responseListener);
    }

    public void powerOn(ResponseListener<Object> responseListener) {
        Util.postError(responseListener, ServiceCommandError.notSupported());
    }

    public void powerStatus(ResponseListener<PowerStatus> responseListener) {
        Util.postError(responseListener, ServiceCommandError.notSupported());
    }

    /**
     * Runs the HTTP exchange for a command inside Util.runInBackground, so the caller returns
     * before any network activity. A GET, POST, PUT or DELETE method becomes the connection
     * method, and any other value leaves the connection's default. The command's headers are
     * copied onto the connection after the method is set. The status code then routes to the
     * command's response listener.
     */
    @Override
    public void sendCommand(final ServiceCommand<?> command) {
        Util.runInBackground(new Runnable() {
            @Override
            public void run() {
                Object payload = command.getPayload();
                try {
                    HttpConnection connection = HttpConnection.newInstance(URI.create(command.getTarget()));
                    if (command.getHttpMethod().equalsIgnoreCase("POST")) {
                        // A POST with a null payload goes out with no body and no Content-Length
                        // header.
                        if (payload != null) {
                            connection.setHeader("Content-Length",
                                    String.valueOf(payload.toString().length()));
                            connection.setPayload(payload.toString());
                        }
                        connection.setMethod(HttpConnection.Method.POST);
                    } else if (command.getHttpMethod().equalsIgnoreCase("DELETE")) {
                        connection.setMethod(HttpConnection.Method.DELETE);
                    } else if (command.getHttpMethod().equalsIgnoreCase("GET")) {
                        connection.setMethod(HttpConnection.Method.GET);
                    } else if (command.getHttpMethod().equalsIgnoreCase("PUT")) {
                        connection.setMethod(HttpConnection.Method.PUT);
                    }
                    HashMap<String, String> headers = command.getHeaders();
                    // An empty header map skips the copy loop.
                    if (!headers.isEmpty()) {
                        Set<String> keys = headers.keySet();
                        for (String key : keys) {
                            String value = headers.get(key);
                            connection.setHeader(key, value);
                        }
                    }
                    connection.execute();

                    int code = connection.getResponseCode();
                    // Only status 200 counts as success, with the response body as its value.
                    // Every other code, including other 2xx codes, becomes
                    // ServiceCommandError.getError(code).
                    if (code == 200)
                        Util.postSuccess(command.getResponseListener(), connection.getResponseString());
                    else
                        Util.postError(command.getResponseListener(), ServiceCommandError.getError(code));
                } catch (IOException exception) {
                    exception.printStackTrace();
                    // An I/O failure means no HTTP status was received, so the error uses code 0
                    // and carries the exception message.
                    Util.postError(command.getResponseListener(), new ServiceCommandError(0, exception.getMessage(), null));
                }

            }
        });
    }

    /**
     * stop, play and pause are plain key sends through sendKeyCode.
     */
    public void stop(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.STOP, responseListener);
    }

    public void play(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.PLAY, responseListener);
    }

    public void pause(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.PAUSE, responseListener);
    }

    public void removeDurationListener(DurationListener durationListener) {
        Util.postError(durationListener, ServiceCommandError.notSupported());
    }

    public void removePlayStateListener(PlayStateListener playStateListener) {
        Util.postError(playStateListener, ServiceCommandError.notSupported());
    }

    public void removePositionListener(PositionListener positionListener) {
        Util.postError(positionListener, ServiceCommandError.notSupported());
    }

    /**
     * The volume methods send the VOLUME_DOWN, MUTE and VOLUME_UP key codes; MUTE is sent once per
     * call.
     */
    @Override
    public void volumeDown(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.VOLUME_DOWN, responseListener);
    }

    @Override
    public void volumeMute(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.MUTE, responseListener);
    }

    @Override
    public void volumeUp(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.VOLUME_UP, responseListener);
    }

    /**
     * **********************
     * CAPABILITY
     * *********************
     */

    public KeyControl getKeyControl() {
        // This object implements every capability interface, so each getter returns the service
        // itself.
        return this;
    }

    public Launcher getLauncher() {
        return this;
    }

    public MediaControl getMediaControl() {
        return this;
    }

    public PowerControl getPowerControl() {
        return this;
    }

    /**
     * The service reports itself as connectable, so callers are expected to call connect before
     * using it.
     */
    @Override
    public boolean isConnectable() {
        return true;
    }

    /**
     * Opens no network connection. If connected is already true it logs a warning and returns
     * without reporting again. Otherwise it replaces serviceConfig with a fresh config that keeps
     * only the service UUID. It then sets connected and calls reportConnected.
     */
    @Override
    public void connect() {
        if (connected) {
            Log.w(Util.T, "already connecting; not trying to connect again.");
            return;
        }
        // The listener is read before serviceConfig is replaced, so it carries over to the new
        // config.
        ServiceConfig.ServiceConfigListener listener = serviceConfig.getListener();
        serviceConfig = new ServiceConfig(serviceConfig.getServiceUUID());
        serviceConfig.setListener(listener);
        connected = true;
        reportConnected();
    }

    /**
     * Does nothing unless connected. Otherwise it logs the address and clears the flag; nothing is
     * sent to the TV.
     */
    @Override
    public void disconnect() {
        if (!connected)
            return;
        Log.d(Util.T, "attempting to disconnect to " + serviceDescription.getIpAddress());
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Uses exact class equality, so only these four interface classes match. Each maps to a level
     * getter, and every other class gets NOT_SUPPORTED.
     */
    @Override
    public CapabilityMethods.CapabilityPriorityLevel getPriorityLevel(
            Class<? extends CapabilityMethods> clazz) {
        if (clazz.equals(PowerControl.class)) {
            return getPowerControlCapabilityLevel();
        } else if (clazz.equals(KeyControl.class)) {
            return getKeyControlCapabilityLevel();
        } else if (clazz.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        } else if (clazz.equals(Launcher.class)) {
            return getLauncherCapabilityLevel();
        }
        return CapabilityMethods.CapabilityPriorityLevel.NOT_SUPPORTED;
    }

    /**
     * All four capability level getters return HIGH, so getPriorityLevel rates every supported
     * capability HIGH.
     */
    @Override
    public CapabilityMethods.CapabilityPriorityLevel getPowerControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getMediaControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getKeyControlCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getLauncherCapabilityLevel() {
        return CapabilityMethods.CapabilityPriorityLevel.HIGH;
    }

}
