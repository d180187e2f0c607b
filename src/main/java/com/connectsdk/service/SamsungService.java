/*
 * Controls a Samsung TV as a Connect SDK device service, reached over a socket client and plain
 * HTTP commands. When the service description is set, the model's series picks the port and
 * pairing type. connect() then either opens the socket directly or first runs a PIN pairing
 * handshake. That handshake chains HTTP steps 0, 1 and 2 through response listeners and finishes
 * with a local step 3 that stores session values before the socket opens. Remote-control, text,
 * mouse, media, power and launcher calls become messages from the socket's message builder, or
 * HTTP POSTs for app launches. The socket reports back through the SamsungSocketClientListener
 * callbacks, which share the socket, connection state and listener lists with the command methods.
 */
package com.connectsdk.service;

import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.SamsungServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.samsung.SamsungBuilderSocketClient;
import com.connectsdk.service.samsung.SamsungDeviceSeries;
import com.connectsdk.service.samsung.SamsungSocketClient;
import com.connectsdk.service.samsung.SamsungSocketClientListener;
import com.connectsdk.service.samsung.SamsungVirtualKeyCodes;
import com.connectsdk.service.sessions.LaunchSession;
import com.google.common.collect.ImmutableList;
import com.samsung.smartview.service.pairing.api.SecurePairingApi;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object is both the device service and the socket's listener, so every capability getter
 * returns this and the socket's callbacks land back on the same instance that owns the socket
 * field.
 */
public class SamsungService extends DeviceService implements PowerControl, KeyControl, TextInputControl, MouseControl, MediaControl, Launcher, SamsungSocketClientListener
{

    /**
     * These texts become the message of the Error passed to onConnectionFailure, so a caller can
     * tell the failure causes apart by comparing the message text.
     */
    public static final String SAMSUNG_ERROR_CONNECT_EMPTY_PAIRING_PIN = "User has entered empty pairing pin code";
    public static final String SAMSUNG_ERROR_CONNECT_NOT_AUTHORIZED = "User has not granted permission to connect";
    public static final String SAMSUNG_ERROR_CONNECT_TIMEOUT = "User has dismissed connect popup by pressing exit button or by any other reason like timeout";
    public static final String SAMSUNG_ERROR_CONNECT_DURING_PAIRING = "Network error occurred during pairing";
    public static final String SAMSUNG_ERROR_CONNECT_FAILED = "Network error occurred during sending PIN code. Pairing service is not running yet";

    /**
     * Identifier passed to the discovery filter built below.
     */
    public static final String ID = "Samsung";
    /**
     * App id used by launchBrowser; it is sent as the path segment of the Tizen application launch
     * URL.
     */
    public static final String ORG_TIZEN_BROWSER = "org.tizen.browser";

    /**
     * Null until establishSocketConnect creates it, and reset to null by disconnect, connect
     * timeout and denial; every send path checks for null and then quietly does nothing.
     */
    private SamsungSocketClient socket;

    /**
     * The same instance serves clientstep1, clientstep2 and clientstep3 of one pairing run, and
     * getSecurePairingApi exposes it to callers.
     */
    private final SecurePairingApi securePairingApi = new SecurePairingApi();

    /**
     * Discovery matches SSDP devices that advertise the RemoteControlReceiver URN under the "ssdp"
     * key.
     */
    public static DiscoveryFilter discoveryFilter()
    {
        // The double-brace initializer creates an anonymous HashMap subclass holding the single
        // ssdp entry.
        return new DiscoveryFilter(ID, new HashMap<String, String>()
        {{
            put("ssdp", "urn:samsung.com:device:RemoteControlReceiver:1");
        }});
    }

    /**
     * connect only proceeds from INITIAL; the pairing steps move it through CONNECTING, PAIRING
     * and PAIRED, and cancelPairing, disconnect, timeout and denial put it back to INITIAL.
     */
    private ConnectionState state = ConnectionState.INITIAL;
    /**
     * Filled by subscribeTextInputStatus, notified on keyboard open and close callbacks, and
     * emptied on disconnect.
     */
    private final ArrayList<TextInputControl.TextInputStatusListener> keyboardListeners = new ArrayList<>();
    /**
     * getAppList callers waiting for a socket reply; each is answered once in onAppsReceived and
     * then removed, and disconnect drops any still waiting.
     */
    private final ArrayList<Launcher.AppListListener> appListListeners = new ArrayList<>();

    public SamsungService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    /**
     * Port and pairing type are decided here, before connect. The checks run in the order legacy,
     * then requiresPairing, then Tizen, so a series that fits more than one test takes the first.
     * Example: a legacy series gives port 55000 and FIRST_SCREEN; a pairing series gives 8000 and
     * PIN_CODE; a Tizen series gives 8001 and FIRST_SCREEN.
     */
    @Override
    public void setServiceDescription(ServiceDescription serviceDescription)
    {
        super.setServiceDescription(serviceDescription);

        // The description is already stored by the super call, so a missing model name only skips
        // the port and pairing choice.
        if (serviceDescription.getModelName() == null) {
            Log.d(Util.T, "Model name is empty. Unable detect series.");
            return;
        }

        SamsungDeviceSeries series = SamsungDeviceSeries.series(serviceDescription.getModelName());
        if (SamsungDeviceSeries.isLegacy(series)) {
            serviceDescription.setPort(55000);
            this.pairingType = PairingType.FIRST_SCREEN;
        } else if (SamsungDeviceSeries.requiresPairing(series)) {
            serviceDescription.setPort(8000);
            this.pairingType = PairingType.PIN_CODE;
        } else if (SamsungDeviceSeries.isTizen(series)) {
            serviceDescription.setPort(8001);
            this.pairingType = PairingType.FIRST_SCREEN;
        } else {
            // A series that matches none of the three tests keeps whatever port and pairingType
            // were already set.
            Log.d(Util.T, "Check service description setter in Samsung series. Unable detect series.");
        }
    }

    public SecurePairingApi getSecurePairingApi() {
        return securePairingApi;
    }

    /**
     * Two routes lead to the socket: direct, or through the PIN handshake when the series requires
     * pairing. A stored non-empty pairing key lets the handshake skip showing a PIN on the TV.
     */
    @Override
    public void connect() {
        // A second call while connecting, pairing or paired is ignored, so only one handshake or
        // socket attempt runs at a time.
        if (state != ConnectionState.INITIAL) {
            Log.w(Util.T, "already connecting; not trying to connect again: " + state);
            return;
        }

        // The pairing code casts serviceConfig to SamsungServiceConfig to read and store the
        // pairing key and session values. A plain config is therefore swapped for one with the
        // same UUID, and its listener is carried over so config change notifications still reach
        // their owner.
        if (!(serviceConfig instanceof SamsungServiceConfig)) {
            ServiceConfig.ServiceConfigListener oldListener = serviceConfig.getListener();
            serviceConfig = new SamsungServiceConfig(serviceConfig.getServiceUUID());
            serviceConfig.setListener(oldListener);
        }

        SamsungDeviceSeries series = SamsungDeviceSeries.series(getServiceDescription().getModelName());
        if (SamsungDeviceSeries.requiresPairing(series)) {
            String pairingKey = ((SamsungServiceConfig)serviceConfig).getPairingKey();
            // With a saved key the handshake starts at step 1. Without one, step 0 makes the TV
            // show a PIN and the user must later call sendPairingKey. Example: after cancelPairing
            // stores "", the next connect takes the step 0 branch.
            if (pairingKey != null && !pairingKey.isEmpty()) {
                sendPairingKey(pairingKey);
            } else {
                showPairingKeyOnTV();
            }
        }
        else {
            // Series that need no PIN open the socket right away.
            establishSocketConnect();
        }
    }

    @Override
    public void disconnect() {
        disconnect(false);
    }

    /**
     * With keepAlive true only this object's link to the socket is dropped, without calling
     * socket.disconnect(). onClose uses this after the socket has reported closing. Either way the
     * listener lists are emptied and state returns to INITIAL, so connect can run again.
     */
    public void disconnect(boolean keepAlive) {
        if (socket != null) {
            Log.d(Util.T, "attempting to disconnect to " + serviceDescription.getIpAddress());
            // The listener is detached first so that any callback the socket still raises is no
            // longer delivered to this service.
            socket.setListener(null);
            if (!keepAlive) {
                socket.disconnect();
            }
            socket = null;
        }

        // onDisconnect is posted on the UI thread with a null error even when there was no socket.
        Util.runOnUI(() -> {
            if (listener != null) {
                listener.onDisconnect(SamsungService.this, null);
            }
        });

        keyboardListeners.clear();
        appListListeners.clear();
        state = ConnectionState.INITIAL;
    }

    @Override
    public boolean isConnected()
    {
        // Connection is judged only by the socket's own state, not by the state field, so a PAIRED
        // service without an open socket reports false.
        return socket != null && socket.isConnected();
    }

    public boolean isConnectable()
    {
        return true;
    }

    @Override
    public void sendPressKeyCode(KeyCode key, ResponseListener<Object> listener)
    {
        // Key presses are not offered separately; the error is posted to the listener.
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void sendReleaseKeyCode(KeyCode key, ResponseListener<Object> listener) {

        if (socket == null) return;

        Object data = null;
        switch (key)
        {
            case KEY_LEFT:
                data = socket.getMessageBuilder().releaseKeyCodeData(SamsungVirtualKeyCodes.KEY_LEFT.getCode());
                break;
            case KEY_RIGHT:
                data = socket.getMessageBuilder().releaseKeyCodeData(SamsungVirtualKeyCodes.KEY_RIGHT.getCode());
                break;
            case KEY_UP:
                data = socket.getMessageBuilder().releaseKeyCodeData(SamsungVirtualKeyCodes.KEY_UP.getCode());
                break;
            case KEY_DOWN:
                data = socket.getMessageBuilder().releaseKeyCodeData(SamsungVirtualKeyCodes.KEY_DOWN.getCode());
                break;
            default:
                break;
        }

        socket.sendData(data);
    }

    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {

        switch (keyCode)
        {
            case NUM_0:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_0.getCode());
                break;
            case NUM_1:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_1.getCode());
                break;
            case NUM_2:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_2.getCode());
                break;
            case NUM_3:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_3.getCode());
                break;
            case NUM_4:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_4.getCode());
                break;
            case NUM_5:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_5.getCode());
                break;
            case NUM_6:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_6.getCode());
                break;
            case NUM_7:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_7.getCode());
                break;
            case NUM_8:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_8.getCode());
                break;
            case NUM_9:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.NUMBER_9.getCode());
                break;
            case KEY_LEFT:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.KEY_LEFT.getCode());
                break;
            case KEY_RIGHT:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.KEY_RIGHT.getCode());
                break;
            case KEY_UP:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.KEY_UP.getCode());
                break;
            case KEY_DOWN:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.KEY_DOWN.getCode());
                break;
            case HOME: {
                SamsungDeviceSeries series = SamsungDeviceSeries.series(getServiceDescription().getModelName());
                // Example: a Tizen model sends HOME, any other series sends HOME_2015.
                SamsungVirtualKeyCodes home = SamsungDeviceSeries.isTizen(series) ? SamsungVirtualKeyCodes.HOME : SamsungVirtualKeyCodes.HOME_2015;
                sendVirtualKeyCode(home.getCode());
                break;
            }
            case KEY_HDMI:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.KEY_HDMI.getCode());
                break;
            case MENU:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.MENU.getCode());
                break;
            case TOOLS:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.TOOLS.getCode());
                break;
            case BACK:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.BACK.getCode());
                break;
            case GUIDE:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.GUIDE.getCode());
                break;
            case EXIT:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.EXIT.getCode());
                break;
            case PREVIOUS_CHANNEL:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.PREVIOUS_CHANNEL.getCode());
                break;
            case SOURCE:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.SOURCE.getCode());
                break;
            case SEARCH: {
                SamsungDeviceSeries series = SamsungDeviceSeries.series(getServiceDescription().getModelName());
                SamsungVirtualKeyCodes search = SamsungDeviceSeries.isTizen(series) ? SamsungVirtualKeyCodes.SEARCH : SamsungVirtualKeyCodes.SEARCH_2015;
                sendVirtualKeyCode(search.getCode());
                break;
            }
            case MANUAL: {
                SamsungDeviceSeries series = SamsungDeviceSeries.series(getServiceDescription().getModelName());
                // Tizen models and the J series share MANUAL; every other series, legacy included,
                // gets MANUAL_2014.
                SamsungVirtualKeyCodes manual = SamsungDeviceSeries.isTizen(series) || series == SamsungDeviceSeries.J_SERIES ? SamsungVirtualKeyCodes.MANUAL : SamsungVirtualKeyCodes.MANUAL_2014;
                sendVirtualKeyCode(manual.getCode());
                break;
            }
            case INFO:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.INFO.getCode());
                break;
            case STATUS:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.STATUS.getCode());
                break;
            case WWW:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.WWW.getCode());
                break;
            case THREED:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.THREED.getCode());
                break;
            case SUBTITLE:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.SUBTITLE.getCode());
                break;
            case TTX_MIX:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.TTX_MIX.getCode());
                break;
            case ASPECT_RATIO:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.ASPECT_RATIO.getCode());
                break;
            case ANTENA:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.ANTENA.getCode());
                break;
            case CH_LIST:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.CH_LIST.getCode());
                break;
            case PLAY:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.PLAY.getCode());
                break;
            case PAUSE:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.PAUSE.getCode());
                break;
            case STOP:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.STOP.getCode());
                break;
            case FAST_FORWARD:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.FAST_FORWARD.getCode());
                break;
            case REWIND:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.REWIND.getCode());
                break;
            case SKIP_FORWARD:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.SKIP_FORWARD.getCode());
                break;
            case SKIP_BACKWARD:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.SKIP_BACKWARD.getCode());
                break;
            case RECORD:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.RECORD.getCode());
                break;
            case REPEAT:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.REPEAT.getCode());
                break;
            case VOLUME_UP:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.VOLUME_UP.getCode());
                break;
            case VOLUME_DOWN:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.VOLUME_DOWN.getCode());
                break;
            case MUTE:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.MUTE.getCode());
                break;
            case CHANNEL_UP:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.CHANNEL_UP.getCode());
                break;
            case CHANNEL_DOWN:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.CHANNEL_DOWN.getCode());
                break;
            case BLUE:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.BLUE.getCode());
                break;
            case GREEN:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.GREEN.getCode());
                break;
            case RED:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.RED.getCode());
                break;
            case YELLOW:
                sendVirtualKeyCode(SamsungVirtualKeyCodes.YELLOW.getCode());
                break;
            case POWER: {
                SamsungDeviceSeries series = SamsungDeviceSeries.series(getServiceDescription().getModelName());
                // The H series and legacy series take POWER_2014; all others, Tizen included, take
                // POWER.
                if (series == SamsungDeviceSeries.H_SERIES || SamsungDeviceSeries.isLegacy(series)) {
                    sendVirtualKeyCode(SamsungVirtualKeyCodes.POWER_2014.getCode());
                } else {
                    sendVirtualKeyCode(SamsungVirtualKeyCodes.POWER.getCode());
                }
                break;
            }
            case ENTER:
                // ENTER is sent as the OK key; click and ok both route through this case.
                sendVirtualKeyCode(SamsungVirtualKeyCodes.OK.getCode());
                break;
        }
    }

    /**
     * Creates the socket once through the builder singleton and reuses it later. It returns early
     * when the socket is already connected and otherwise asks it to connect. The outcome arrives
     * later through onConnectSucceeded, onConnectTimeout, onConnectDenied or onPairingRequired.
     */
    private void establishSocketConnect() {
        if (socket == null) {
            socket = SamsungBuilderSocketClient.getInstance().makeTransport(this);
            // Setting this service as listener is what routes the socket's callbacks back to the
            // methods at the end of this class.
            socket.setListener(this);
        }
        else if (socket.isConnected()) {
            return;
        }

        socket.connect();
    }

    private String URLForStep(String step) {
        String appID = "1250882919";
        String deviceID = Util.uniqueID();
        return "http://" + getServiceDescription().getIpAddress() + ":8080/ws/pairing?step=" + step + "&app_id=" + appID + "&device_id=" + deviceID;
    }

    /**
     * Step 0 is a GET with no body. A 200 reply leads to onPairingRequired, telling the app to ask
     * the user for the PIN now on screen. Any failure reports SAMSUNG_ERROR_CONNECT_FAILED and
     * cancels pairing.
     */
    private void showPairingKeyOnTV() {
        state = ConnectionState.CONNECTING;

        ResponseListener<Object> responseListener = new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
                if (listener != null) {
                    listener.onPairingRequired(SamsungService.this, pairingType, null);
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                if (listener != null) {
                    Error err = new Error(SAMSUNG_ERROR_CONNECT_FAILED);
                    listener.onConnectionFailure(SamsungService.this, err);
                }
                cancelPairing();
            }
        };

        String uri = URLForStep("0");
        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<>(this, uri, null, responseListener);
        command.setHttpMethod("GET");
        command.send();
    }

    /**
     * Public entry for the PIN the user typed, and also called by connect with a stored key. Step
     * 1 POSTs the clientstep1 payload derived from the PIN, and the reply body is handed to
     * pairingStep2 together with the same PIN.
     */
    public void sendPairingKey(String pairingKey) {
        // A null or empty PIN fails at once with its own message and clears the stored pairing
        // values, so no request is sent.
        if (pairingKey == null || pairingKey.length() == 0) {
            if (listener != null) {
                Error err = new Error(SAMSUNG_ERROR_CONNECT_EMPTY_PAIRING_PIN);
                listener.onConnectionFailure(SamsungService.this, err);
            }
            cancelPairing();
            return;
        }

        state = ConnectionState.PAIRING;

        ResponseListener<Object> responseListener = new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
                // sendCommand delivers the response body string on success, which is why the cast
                // to String holds here.
                String responseString = (String) object;
                pairingStep2(responseString, pairingKey);
            }

            @Override
            public void onError(ServiceCommandError error) {
                if (listener != null) {
                    Error err = new Error(SAMSUNG_ERROR_CONNECT_FAILED);
                    listener.onConnectionFailure(SamsungService.this, err);
                }
                cancelPairing();
            }
        };

        String uri = URLForStep("1");
        String payload = securePairingApi.clientstep1(pairingKey);
        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<>(this, uri, payload, responseListener);
        command.setHttpMethod("POST");
        command.send();
    }

    /**
     * Step 2 turns the step 1 reply into the clientstep2 payload and POSTs it. Its reply goes to
     * pairingStep3. An empty step 1 reply counts as a pairing network error.
     */
    private void pairingStep2(String response, String pairingKey) {
        if (response == null || response.length() == 0) {
            if (listener != null) {
                Error err = new Error(SAMSUNG_ERROR_CONNECT_DURING_PAIRING);
                listener.onConnectionFailure(SamsungService.this, err);
            }
            cancelPairing();
            return;
        }

        state = ConnectionState.PAIRING;

        ResponseListener<Object> responseListener = new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
                String responseString = (String) object;
                pairingStep3(responseString, pairingKey);
            }

            @Override
            public void onError(ServiceCommandError error) {
                if (listener != null) {
                    Error err = new Error(SAMSUNG_ERROR_CONNECT_DURING_PAIRING);
                    listener.onConnectionFailure(SamsungService.this, err);
                }
                cancelPairing();
            }
        };

        String uri = URLForStep("2");
        // Every backslash is removed before the text reaches clientstep2. Example: {\"k\":1}
        // becomes {"k":1}.
        String newString = response.replace("\\", "");
        String responseAppDataString = securePairingApi.clientstep2(newString, pairingKey);
        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<>(this, uri, responseAppDataString, responseListener);
        command.setHttpMethod("POST");
        command.send();
    }

    /**
     * No request is sent for step 3. The step 2 reply is unescaped and run through clientstep3,
     * and session_key and session_id are read from the resulting JSON. They are stored in the
     * config with the PIN, and only then is the socket opened.
     */
    private void pairingStep3(String response, String pairingKey) {
        if (response == null || response.length() == 0) {
            if (listener != null) {
                Error err = new Error(SAMSUNG_ERROR_CONNECT_DURING_PAIRING);
                listener.onConnectionFailure(SamsungService.this, err);
            }
            cancelPairing();
            return;
        }

        state = ConnectionState.PAIRING;
        // The PIN page is asked to close as soon as a non-empty step 2 reply arrives, before that
        // reply is checked.
        removePairingKeyOnTV();

        String responseEvent = response.replace("\\", "");
        String responseAckData = securePairingApi.clientstep3(responseEvent);
        try {
            JSONObject jsonObject = new JSONObject(responseAckData);
            String sessionKey = jsonObject.getString("session_key");
            String sessionID = jsonObject.getString("session_id");

            SamsungServiceConfig samsungServiceConfig = (SamsungServiceConfig)this.serviceConfig;
            samsungServiceConfig.setSessionID(sessionID);
            samsungServiceConfig.setSessionKey(sessionKey);
            // Keeping the PIN lets a later connect call resume at step 1 without showing a new
            // PIN.
            samsungServiceConfig.setPairingKey(pairingKey);

            state = ConnectionState.PAIRED;

            establishSocketConnect();

        } catch (JSONException exception) {
            exception.printStackTrace();
            if (listener != null) {
                Error err = new Error(SAMSUNG_ERROR_CONNECT_DURING_PAIRING);
                listener.onConnectionFailure(SamsungService.this, err);
            }
            cancelPairing();
        }

    }

    /**
     * DELETE to the CloudPINPage run endpoint on port 8080. There is no response listener, so its
     * result is not observed.
     */
    private void removePairingKeyOnTV() {
        String uri = "http://" + getServiceDescription().getIpAddress() + ":8080/ws/apps/CloudPINPage/run";
        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<>(this, uri, null, null);
        command.setHttpMethod("DELETE");
        command.send();
    }

    /**
     * Also public, so an app can abandon a pairing in progress. It needs serviceConfig to already
     * be a SamsungServiceConfig, which connect ensures. The stored PIN becomes "", so connect's
     * isEmpty check sends the next attempt back to step 0.
     */
    public void cancelPairing() {
        removePairingKeyOnTV();

        SamsungServiceConfig samsungServiceConfig = (SamsungServiceConfig)this.serviceConfig;
        samsungServiceConfig.setSessionID("");
        samsungServiceConfig.setSessionKey("");
        samsungServiceConfig.setPairingKey("");

        state = ConnectionState.INITIAL;
    }

    /**
     * Quietly does nothing when no socket exists, so key commands issued before connect or after
     * disconnect are dropped.
     */
    private void sendVirtualKeyCode(String virtualKeyCode) {
        if (socket == null) {
            return;
        }

        Object data = socket.getMessageBuilder().remoteKeyCodeData(virtualKeyCode);
        socket.sendData(data);
    }

    @Override
    public void scroll(double x, double y) {
    }

    @Override
    public void click() {
        sendKeyCode(KeyCode.ENTER, null);
    }

    /**
     * Deltas are truncated toward zero before sending, with (0, 0) as the second point. Example:
     * (3.7, -2.2) becomes (3, -2); a move smaller than one unit in both axes becomes (0, 0).
     */
    @Override
    public void move(double dx, double dy) {
        if (socket != null) {
            Object data = socket.getMessageBuilder().touchMoveData(new Point((int)dx, (int)dy), new Point(0, 0));
            socket.sendData(data);
        }
    }

    @Override
    public void sendText(String input) {
        // The message builder decides how the string is framed for the TV.
        if (socket != null) {
            Object data = socket.getMessageBuilder().sendStringData(input);
            socket.sendData(data);
        }
    }

    @Override
    public void sendEnter() {
        // Enter is sent as an end-of-input message rather than the OK key.
        if (socket != null) {
            Object data = socket.getMessageBuilder().endInputData();
            socket.sendData(data);
        }
    }

    @Override
    public void sendDelete() {
        sendText("");
    }

    @Override
    public CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
        if (clazz.equals(MouseControl.class)) {
            return getMouseControlCapabilityLevel();
        }
        else if (clazz.equals(TextInputControl.class)) {
            return getTextInputControlCapabilityLevel();
        }
        else if (clazz.equals(PowerControl.class)) {
            return getPowerControlCapabilityLevel();
        }
        else if (clazz.equals(KeyControl.class)) {
            return getKeyControlCapabilityLevel();
        }
        else if (clazz.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        }
        else if (clazz.equals(Launcher.class)) {
            return getLauncherCapabilityLevel();
        }
        else {
            return CapabilityPriorityLevel.NOT_SUPPORTED;
        }
    }

    @Override
    public CapabilityPriorityLevel getMouseControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityPriorityLevel getKeyControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityPriorityLevel getTextInputControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityPriorityLevel getMediaControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityPriorityLevel getPowerControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public CapabilityPriorityLevel getLauncherCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public void launchYouTube(String contentId, Launcher.AppLaunchListener listener) {
        launchYouTube(contentId, 0.0f, listener);
    }

    @Override
    public void launchAppStore(String appId, Launcher.AppLaunchListener listener) {
        SamsungDeviceSeries series = SamsungDeviceSeries.series(this.getServiceDescription().getModelName());
        if (!SamsungDeviceSeries.isTizen(series)) {
            Util.postError(listener, ServiceCommandError.notSupported());
            return;
        }
        AppInfo appInfo = new AppInfo("3201710015037", "Samsung Galaxy Store");
        launchAppWithInfo(appInfo, listener);
    }

    @Override
    public void launchBrowser(String target, final AppLaunchListener listener) {
        AppInfo browserAppInfo = new AppInfo(ORG_TIZEN_BROWSER);
        launchAppWithInfo(browserAppInfo, listener);
    }

    @Override
    public void launchYouTube(String contentId, float startTime, final AppLaunchListener listener) {
        SamsungDeviceSeries series = SamsungDeviceSeries.series(this.getServiceDescription().getModelName());
        if (!SamsungDeviceSeries.isTizen(series)) {
            Util.postError(listener, ServiceCommandError.notSupported());
            return;
        }

        String appId = "111299001912";

        AppInfo appInfo = new AppInfo(appId, "YouTube");
        launchAppWithInfo(appInfo, listener);
    }

    @Override
    public void launchNetflix(String appId, final AppLaunchListener listener) {
        SamsungDeviceSeries series = SamsungDeviceSeries.series(this.getServiceDescription().getModelName());
        if (!SamsungDeviceSeries.isTizen(series)) {
            Util.postError(listener, ServiceCommandError.notSupported());
            return;
        }

        if (SamsungDeviceSeries.isTizenAbove2020(series)) {
            appId = "3201907018807";
        }
        else {
            appId = "11101200001";
        }

        AppInfo netflixAppInfo = new AppInfo(appId, "Netflix");
        launchAppWithInfo(netflixAppInfo, listener);
    }

    @Override
    public void launchAmazonPrime(String appId, final AppLaunchListener listener) {
        SamsungDeviceSeries series = SamsungDeviceSeries.series(this.getServiceDescription().getModelName());
        if (!SamsungDeviceSeries.isTizen(series)) {
            Util.postError(listener, ServiceCommandError.notSupported());
            return;
        }

        launchAppWithInfo(new AppInfo("amazon"), listener);
    }

    @Override
    public void launchApp(String appId, final AppLaunchListener listener) {
        launchAppWithInfo(new AppInfo(appId), listener);
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, final AppLaunchListener listener) {
        launchAppWithInfo(appInfo, null, listener);
    }

    public void launchAppWithInfo(AppInfo appInfo, Object params, final AppLaunchListener listener) {
        String appId = appInfo.getId();

        if (appId == null)
            return;

        SamsungDeviceSeries series = SamsungDeviceSeries.series(this.getServiceDescription().getModelName());
        if (!SamsungDeviceSeries.isTizen(series)) {
            return;
        }

        String uri = "http://" + this.getServiceDescription().getIpAddress() + ":8001/";
        uri += "api/v2/applications/" + appId;
        ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<>(this, uri, null, null);
        command.setHttpMethod("POST");
        command.send();
    }

    @Override
    public void getAppList(final AppListListener listener) {

        if (socket == null)
        {
            return;
        }

        if (listener == null)
        {
            return;
        }

        // This check passes the model name, while other methods pass the series.
        if (SamsungDeviceSeries.isTizenAbove2020(getServiceDescription().getModelName())) {

            // Tizen 2020 and later: fixed list of known app ids
            List<AppInfo> appList = ImmutableList.of(
                    new AppInfo("3201907018807", "Netflix"),
                    new AppInfo("111299001912", "YouTube"),
                    new AppInfo("3201707014489", "YouTube TV"),
                    new AppInfo("3201611010983", "YouTube Kids"),
                    new AppInfo("3201910019365", "Prime Video"),
                    new AppInfo("3201901017640", "Disney+"),
                    new AppInfo("3201807016597", "Apple TV"),
                    new AppInfo("3201606009684", "Spotify"),
                    new AppInfo("3201601007230", "HBO Max"),
                    new AppInfo("3201601007625", "Hulu"),
                    new AppInfo("3201511006428", "Rakuten TV"),
                    new AppInfo("3201512006963", "Plex"),
                    new AppInfo("3201803015944", "Discovery+"),
                    new AppInfo("3202008021577", "Tik Tok"),
                    new AppInfo("11091000000", "Facebook Watch"),
                    new AppInfo("3201806016390", "DAZN"),
                    new AppInfo("3201603008746", "NOW TV"),
                    new AppInfo("111012010001", "Vudu"),
                    new AppInfo("3201504001965", "Tubi"),
                    new AppInfo("3201910019378", "SmartThings"),
                    new AppInfo("3201908019041", "Apple Music"),
                    new AppInfo("3201907018784", "Internet"),
                    new AppInfo("3201602007865", "BBC News"),
                    new AppInfo("3201506003488", "Crave")
            );

            listener.onSuccess(appList);
        }
        else {
            Object data = socket.getMessageBuilder().appListData();
            // A null message from the builder means no request is available for this series, and
            // the error callback fires with null straight away.
            if (data == null)
            {
                listener.onError(null);
            }
            else
            {
                // The same listener is registered only once, so repeated calls before the reply
                // still get a single answer.
                if (!appListListeners.contains(listener)) {
                    appListListeners.add(listener);
                }

                socket.sendData(data);
            }
        }
    }

    @Override
    public void getRunningApp(Launcher.AppInfoListener listener) {
    }

    @Override
    public void getAppState(LaunchSession launchSession, Launcher.AppStateListener listener) {
    }

    @Override
    public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.PLAY, listener);
    }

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
    public void seek(long position, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public MediaControl getMediaControl() {
        return this;
    }

    @Override
    public void addPositionListener(PositionListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void removePositionListener(PositionListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void addDurationListener(DurationListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void removeDurationListener(DurationListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        return null;
    }

    @Override
    public void addPlayStateListener(PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void removePlayStateListener(PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public ServiceSubscription<AppStateListener> subscribeAppState(LaunchSession launchSession,
                                                                   AppStateListener listener) {
        return null;
    }

    @Override
    public ServiceSubscription<Launcher.AppInfoListener> subscribeRunningApp(AppInfoListener listener) {
        return null;
    }

    @Override
    public PowerControl getPowerControl() {
        return this;
    }

    @Override
    public KeyControl getKeyControl() {
        return this;
    }

    @Override
    public Launcher getLauncher() {
        return this;
    }

    @Override
    public TextInputControl getTextInputControl() {
        return this;
    }

    @Override
    public void powerOff(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER, listener);
    }

    @Override
    public void powerOn(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void powerStatus(ResponseListener<PowerStatus> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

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
        sendKeyCode(KeyCode.ENTER, listener);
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
    public void sendCommand(final ServiceCommand<?> command) {
        Util.runInBackground(() -> {
            Object payload = command.getPayload();

            try
            {
                HttpConnection connection = HttpConnection.newInstance(URI.create(command.getTarget()));

                if (payload != null) {
                    connection.setPayload(payload.toString());
                    connection.setHeader("Content-Type", "application/json");
                    connection.setHeader("Content-Length", String.valueOf(payload.toString().length()));
                }

                // A method string outside these four leaves HttpConnection's own default method in
                // place.
                if (command.getHttpMethod().equalsIgnoreCase("POST")) {
                    connection.setMethod(HttpConnection.Method.POST);
                } else if (command.getHttpMethod().equalsIgnoreCase("DELETE")) {
                    connection.setMethod(HttpConnection.Method.DELETE);
                } else if (command.getHttpMethod().equalsIgnoreCase("GET")) {
                    connection.setMethod(HttpConnection.Method.GET);
                } else if (command.getHttpMethod().equalsIgnoreCase("PUT")) {
                    connection.setMethod(HttpConnection.Method.PUT);
                }

                connection.execute();

                int code = connection.getResponseCode();
                if (code == 200) {
                    Util.postSuccess(command.getResponseListener(), connection.getResponseString());
                } else {
                    Util.postError(command.getResponseListener(), ServiceCommandError.getError(code));
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Util.postError(command.getResponseListener(), new ServiceCommandError(0, e.getMessage(), null));
            }
        });
    }

    @Override
    public void onAppsReceived(List<AppInfo> appList)
    {
        Util.runOnUI(() -> {
            for (AppListListener listener : appListListeners)
            {
                listener.onSuccess(appList);
            }
            appListListeners.clear();
        });
    }

    @Override
    public void onConnectTimeout() {
        Util.runOnUI(() -> {
            if (listener != null) {
                Error err = new Error(SAMSUNG_ERROR_CONNECT_TIMEOUT);
                listener.onConnectionFailure(SamsungService.this, err);
            }

            if (socket != null) {
                socket.disconnect();
                socket = null;
            }
        });
        state = ConnectionState.INITIAL;
    }

    @Override
    public void onConnectDenied() {
        Util.runOnUI(() -> {
            if (listener != null) {
                Error err = new Error(SAMSUNG_ERROR_CONNECT_NOT_AUTHORIZED);
                listener.onConnectionFailure(SamsungService.this, err);
            }

            if (socket != null) {
                socket.disconnect();
                socket = null;
            }
        });
        state = ConnectionState.INITIAL;
    }

    @Override
    public void onPairingRequired() {
        Util.runOnUI(() -> {
            if (listener != null) {
                listener.onPairingRequired(SamsungService.this, pairingType, null);
            }
        });
    }

    @Override
    public void onConnectSucceeded() {
        reportConnected();
    }

    @Override
    public void onOpenKeyboard(TextInputStatusInfo status) {
        Util.runOnUI(() -> {
            for (TextInputStatusListener listener : keyboardListeners) {
                listener.onSuccess(status);
            }
        });
    }

    @Override
    public void onCloseKeyboard(TextInputStatusInfo status) {
        Util.runOnUI(() -> {
            for (TextInputStatusListener listener : keyboardListeners) {
                listener.onSuccess(status);
            }
        });
    }

    @Override
    public void onClose() {
        disconnect(true);
    }

    @Override
    public void onError(Exception error) {
    }

    @Override
    public ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(TextInputStatusListener listener) {
        if (listener != null) {
            keyboardListeners.add(listener);
        }
        return null;
    }

    @Override
    public boolean touchEnabled() {
        return socket != null && socket.touchEnabled();
    }

    @Override
    public void release(KeyCode key) {
        if (key == null) return;

        String virtualKeycode;
        switch (key) {
            case KEY_LEFT:
                virtualKeycode = SamsungVirtualKeyCodes.KEY_LEFT.getCode();
                break;
            case KEY_RIGHT:
                virtualKeycode = SamsungVirtualKeyCodes.KEY_RIGHT.getCode();
                break;
            case KEY_UP:
                virtualKeycode = SamsungVirtualKeyCodes.KEY_UP.getCode();
                break;
            case KEY_DOWN:
                virtualKeycode = SamsungVirtualKeyCodes.KEY_DOWN.getCode();
                break;
            default:
                virtualKeycode = null;
                break;
        }

        if (socket == null || virtualKeycode == null) return;

        Object data = socket.getMessageBuilder().releaseKeyCodeData(virtualKeycode);
        socket.sendData(data);
    }

    @Override
    public void press(KeyCode key) { }

    @Override
    public void scroll(PointF s) {}

    @Override
    public void move(PointF p) {
        if (socket != null) {
            Object data = socket.getMessageBuilder().touchMoveData(new Point((int)p.x, (int)p.y), new Point(0, 0));
            socket.sendData(data);
        }
    }

    @Override
    public void move(KeyCode key) {
        if (key == null) return;

        String virtualKeycode;
        switch (key) {
            case KEY_LEFT:
                virtualKeycode = SamsungVirtualKeyCodes.KEY_LEFT.getCode();
                break;
            case KEY_RIGHT:
                virtualKeycode = SamsungVirtualKeyCodes.KEY_RIGHT.getCode();
                break;
            case KEY_UP:
                virtualKeycode = SamsungVirtualKeyCodes.KEY_UP.getCode();
                break;
            case KEY_DOWN:
                virtualKeycode = SamsungVirtualKeyCodes.KEY_DOWN.getCode();
                break;
            default:
                virtualKeycode = null;
                break;
        }

        if (socket == null || virtualKeycode == null) return;

        Object data = socket.getMessageBuilder().moveKeyCodeData(virtualKeycode);
        socket.sendData(data);
    }

    @Override
    public void release(double x, double y) {
        if (socket != null) {
            Object data = socket.getMessageBuilder().touchReleaseData(new Point((int)x, (int)y));
            socket.sendData(data);
        }
    }

    @Override
    public MouseControl getMouseControl() {
        return this;
    }

    @Override
    public void connectMouse() {
    }

    @Override
    public void disconnectMouse() {
    }

    @Override
    public void instantReplay(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void info(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.INFO, listener);
    }

    @Override
    public void channelUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_UP, listener);
    }

    @Override
    public void next(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_FORWARD, listener);
    }

    @Override
    public void channelDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_DOWN, listener);
    }

    @Override
    public void previous(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_BACKWARD, listener);
    }

    @Override
    public void volumeUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_UP, listener);
    }

    @Override
    public void volumeDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_DOWN, listener);
    }

    @Override
    public void volumeMute(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.MUTE, listener);
    }

    /**
     * States used by the connect guard and the pairing steps; connect acts only when the value is
     * INITIAL.
     */
    private enum ConnectionState {
        NONE, INITIAL, CONNECTING, PAIRING, PAIRED, DISCONNECTING
    }

}
