/*
 * Drives a TV over two MQTT connections, both over TLS on port 36669. The login connection is
 * short-lived: it pairs by PIN and obtains tokens. The work connection logs in with the access
 * token and carries key presses, app and input lists, volume and launch requests. connect() picks
 * the path from the stored tokens: none means generating credentials and pairing, an expired one
 * means a refresh over the login connection, and a valid one goes straight to the work connection.
 * Messages from either connection enter messageArrived, which matches the topic and hands the
 * message to one processor, while onClose ends the pairing session and the work connection.
 */
package com.connectsdk.service;

import android.content.Context;
import android.util.Log;

import com.connectsdk.R;
import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ExternalInputInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.etc.helper.SSLUtils;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.ExternalInputControl;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.config.VidaaServiceConfig;
import com.connectsdk.service.sessions.LaunchSession;
import com.connectsdk.service.vidaa.VidaaVirtualKeyCodes;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.ExtendedListener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements six capability interfaces, and getPriorityLevel reports each of them at HIGH. Many of
 * their methods post notSupported at once, and many of the rest turn into a single remote key
 * press on the work connection.
 */
public class VidaaService extends DeviceService implements KeyControl, PowerControl, MediaControl, Launcher, ExternalInputControl, VolumeControl {

    /**
     * Both messages reach onPairingFailed wrapped in a java.lang.Error through
     * cancelPairing(Error).
     */
    public static final String VIDAA_ERROR_CONNECT_EMPTY_PAIRING_PIN = "User has entered empty pairing pin code";
    public static final String VIDAA_ERROR_INVALID_PIN = "User has entered invalid pin code";

    /**
     * Written as the connections advance: PAIRING when a PIN is requested, PAIRED once the work
     * connection is up, and back to INITIAL on cancel or close.
     */
    private enum ConnectState {
        INITIAL,
        PAIRING,
        PAIRED
    }

    /**
     * Service id used by discoveryFilter.
     */
    public static final String ID = "Vidaa";
    /**
     * Used only for pairing and token requests. connect() builds it with the stored user name and
     * password, and disconnectLoginClient drops it once endPairing's close publish completes or
     * fails.
     */
    private MQTT loginClient;
    private CallbackConnection loginClientCallbackConnection;
    /**
     * Carries every command once tokens exist; its password is the access token rather than the
     * generated password.
     */
    private MQTT workClient;
    private CallbackConnection workClientCallbackConnection;
    /**
     * A non-null value means an app-list request is in flight; processAppListMessage fires it and
     * sets it back to null.
     */
    private AppListListener appListListener;
    /**
     * Same pending-slot rule as appListListener, served by processExternalListMessage.
     */
    private ExternalInputListListener externalInputListListener;
    /**
     * Unlike the list slots, this is never cleared by a reply, so every later message on the
     * volume topic also reaches it until onClose sets it to null.
     */
    private VolumeListener volumeListener;
    private ConnectState state;

    /**
     * Value of the result field in the authentication-code reply that lets pairing continue to the
     * token request.
     */
    private static final int PIN_OK = 1;

    /**
     * Starts disconnected in INITIAL with PIN pairing; tokens and generated credentials live in
     * the config, which connect() may swap for the service-specific type.
     */
    public VidaaService(ServiceConfig serviceConfig) {
        super(serviceConfig);
        connected = false;
        pairingType = PairingType.PIN_CODE;
        state = ConnectState.INITIAL;
    }

    public VidaaService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
        connected = false;
        pairingType = PairingType.PIN_CODE;
        state = ConnectState.INITIAL;
    }

    /**
     * Publishes a payload on one topic of the given connection. A null connection drops the
     * message without calling the callback, so endPairing's callback never runs when no login
     * session exists, and commands sent before the work session is up are lost.
     */
    private void sendBytes(CallbackConnection callbackConnection, String topic, byte[] bytes, Callback<Void> callback) {
        if (callbackConnection == null)
            return;

        // A null payload becomes an empty one; request-only action topics such as get-TV-state and
        // app list rely on this.
        if (bytes == null)
            bytes = new byte[0];

        // Copied into effectively final locals because the lambda below cannot capture bytes or c,
        // which are reassigned above.
        byte[] b = bytes;
        Callback<Void> c = callback;
        // A no-op callback stands in when none is given, so publish is never handed a null
        // callback.
        if (c == null) {
            c = new Callback<>() {
                @Override
                public void onSuccess(Void value) {

                }

                @Override
                public void onFailure(Throwable value) {

                }
            };
        }
        Callback<Void> tmpCallback = c;
        // The publish runs on the connection's own dispatch queue rather than on the caller's
        // thread. Retain is false and QoS is at most once, so success only means the message was
        // handed off; the broker acknowledges nothing.
        callbackConnection.getDispatchQueue().execute(() -> {
            callbackConnection.publish(topic, b, getQoS(), false, tmpCallback);
        });
    }

    private void sendBytes(CallbackConnection callbackConnection, String topic, byte[] bytes) {
        sendBytes(callbackConnection, topic, bytes, null);
    }

    /**
     * Empty-payload form used by action topics that carry no body.
     */
    private void sendBytes(CallbackConnection callbackConnection, String topic) {
        sendBytes(callbackConnection, topic, null);
    }

    /**
     * Serializes with toString and encodes as UTF-8, so {"appId":"5"} goes out as 13 bytes; a null
     * object sends an empty payload.
     */
    private void sendJSON(CallbackConnection callbackConnection, String topic, JSONObject jsonObject) {
        byte[] bytes = new byte[0];
        if (jsonObject != null) {
            String jsonString = jsonObject.toString();
            bytes = jsonString.getBytes(StandardCharsets.UTF_8);
        }
        sendBytes(callbackConnection, topic, bytes);
    }

    /**
     * Asks for the TV state on the work connection right after it connects; processTVState reads
     * messages on the broadcast state topic.
     */
    private void getTVState() {
        sendBytes(workClientCallbackConnection, getTopicActionsGetTVStatePath());
    }

    /**
     * Requests tokens on the login connection; processCredentials handles the token-issuance
     * reply. The stored refresh token is sent only when it is non-empty and still valid, otherwise
     * an empty string goes out, as on a first pairing. JSON errors are swallowed, so nothing is
     * sent and no listener hears of it.
     */
    private void getAccessToken() {
        try {
            VidaaServiceConfig config = (VidaaServiceConfig) serviceConfig;
            String refreshToken = "";
            if (!config.isEmptyRefreshToken())
                if (config.isValidRefreshToken())
                    refreshToken = config.getRefreshToken();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("refreshtoken", refreshToken);
            sendJSON(loginClientCallbackConnection, getTopicDataGetTokenPath(), jsonObject);
        } catch (Exception ignored) {
        }
    }

    // Derives the MQTT user name, password and client id from a random MAC address and the current time
    private void defineHashes() {
        // Worked with unixTime 1000: userName is his$1000. The password is the upper-cased hash of
        // "1000$" followed by the first six characters of the upper-cased hash of auth, and auth
        // embeds the value of Util.crossSum(1000) % 10. Any exception leaves the config's earlier
        // values in place.
        try {
            long msTime = System.currentTimeMillis();
            long unixTime = msTime / 1000L;

            // A fresh random MAC on each call, so every new pairing gets a new client id and with
            // it new topic paths.
            String deviceMac = Util.formatMACAddressTo48Bit(Util.generateRandom48BitInteger());
            String fixedKey = "38D65DC30F45109A369A86FCE866A85B";
            String l1 = fixedKey + "$" + deviceMac;
            // The user name and this auth string both use the same unixTime, so the password only
            // matches the user name generated in the same call.
            String auth = "his" + Util.crossSum(unixTime) % 10 + "h*i&s%e!r^v0i1c9";

            String passwordMD5 = Util.computeMD5(l1);
            String nameMD5 = Util.computeMD5(auth);
            nameMD5 = nameMD5.toUpperCase();
            String password = Util.computeMD5(unixTime + "$" + nameMD5.substring(0, 6));
            password = password.toUpperCase();

            String userName = "his$" + unixTime;
            passwordMD5 = passwordMD5.toUpperCase();
            // Shape: the MAC, then $his$, then the first six upper-cased characters of the hash of
            // fixedKey$MAC, then _vidaacommon_001.
            String clientID = deviceMac + "$his$" + passwordMD5.substring(0, 6) + "_vidaacommon_001";

            // Stored on the config, from which getClientID, the topic path builders and connect()
            // read them.
            VidaaServiceConfig config = (VidaaServiceConfig) this.serviceConfig;
            config.setUserName(userName);
            config.setPassword(password);
            config.setClientID(clientID);
        } catch (Exception ignored) {
        }
    }

    /**
     * Single QoS used for every publish and every subscription.
     */
    private QoS getQoS() {
        return QoS.AT_MOST_ONCE;
    }

    private String getServerURI() {
        String address = "ssl://".concat(getServiceDescription().getIpAddress());
        String port = ":36669";
        return address.concat(port);
    }

    /**
     * Sets host, user name, password, the client id from the config, and an SSL context that
     * SSLUtils builds from a raw resource with the discovery manager's context. Any exception is
     * swallowed, so the returned client lacks every setting from the failing step onward.
     */
    private MQTT buildMQTTClient(String userName, String password) {
        MQTT client = new MQTT();
        try {
            Context context = DiscoveryManager.getInstance().getContext();
            client.setHost(getServerURI());
            client.setUserName(userName);
            client.setPassword(password);
            client.setClientId(getClientID());
            SSLContext sslContext = SSLUtils.setupSSLContext(context, R.raw.hisense);
            client.setSslContext(sslContext);
        } catch (Exception ignored) {
        }
        return client;
    }

    /**
     * Opens the work connection with the stored user name and the access token as password; the
     * connect callback below does the rest of the setup.
     */
    private void establishWorkSession(VidaaServiceConfig serviceConfig) {
        String userName = serviceConfig.getUserName();
        String password = serviceConfig.getAccessToken();

        workClient = buildMQTTClient(userName, password);
        workClientCallbackConnection = workClient.callbackConnection();
        // Only the Callback-ack onPublish overload forwards messages to messageArrived; the other
        // listener methods do nothing.
        workClientCallbackConnection.listener(new ExtendedListener() {
            @Override
            public void onPublish(UTF8Buffer topic, Buffer body, Callback ack) {
                messageArrived(topic, body);
            }

            @Override
            public void onPublish(UTF8Buffer topic, Buffer payload, Runnable ack) {
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onFailure(Throwable value) {
            }
        });

        workClientCallbackConnection.connect(new Callback<>() {
            @Override
            public void onSuccess(Void aVoid) {
                handleWorkConnected(aVoid);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // disconnect() acts here because connect() set connected to true before any
                // network step; it closes everything through onClose.
                disconnect();
            }

            private void handleWorkConnected(Void aVoid) {
                // Subscription is started but not awaited; state, the TV-state request and
                // reportConnected follow straight away.
                subscribeWorkTopics(null);
                state = ConnectState.PAIRED;
                getTVState();
                reportConnected();
            }
        });
    }

    /**
     * Returns to INITIAL, closes the login session through endPairing, clears stored auth with
     * resetAuth and reports onPairingFailed on the UI thread. The error may be null, as it is when
     * reached through the public cancelPairing().
     */
    private void cancelPairing(Error error) {
        state = ConnectState.INITIAL;
        connected = false;
        endPairing();
        ((VidaaServiceConfig) this.serviceConfig).resetAuth();
        Util.runOnUI(() -> {
            if (listener != null) listener.onPairingFailed(this, error);
        });
    }

    /**
     * Unsubscribes and disconnects, then drops both references so later sends on the login
     * connection become no-ops in sendBytes. The unsubscribe rebuilds the topic list from the
     * current client id, so it only matches what was subscribed if the id has not changed since.
     */
    private void disconnectLoginClient() {
        if (this.loginClient != null) {
            unsubscribeLoginTopics(null);
            loginClientCallbackConnection.disconnect(null);
            loginClientCallbackConnection = null;
            loginClient = null;
        }
    }

    /**
     * The work connection is disconnected, but its topics are not unsubscribed before the
     * reference is dropped.
     */
    private void disconnectWorkClient() {
        if (this.workClient != null) {
            // With the reference set to null, every later work command is silently dropped by
            // sendBytes until a new work session is built.
            workClientCallbackConnection.disconnect(null);
            workClientCallbackConnection = null;
            workClient = null;
        }
    }

    /**
     * Matches SSDP devices that announce the UPnP MediaRenderer:1 device type, under this
     * service's ID.
     */
    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, new HashMap() {{
            put("ssdp", "urn:schemas-upnp-org:device:MediaRenderer:1");
        }});
    }

    /**
     * Publishes the close action on the login connection and disconnects the login client whether
     * that publish succeeds or fails. With no login connection, sendBytes returns early and
     * neither callback runs, so calling this after the login client is gone is harmless.
     */
    private void endPairing() {
        Callback<Void> callback = new Callback<>() {
            @Override
            public void onSuccess(Void aVoid) {
                handlePairingClosed(aVoid);
            }

            @Override
            public void onFailure(Throwable throwable) {
                disconnectLoginClient();
            }

            private void handlePairingClosed(Void aVoid) {
                disconnectLoginClient();
            }
        };

        sendBytes(loginClientCallbackConnection, getTopicActionsAuthenticationCodeClosePath(), null, callback);
    }

    /**
     * Every topic path reads this, so paths stay the same only while the stored client id does;
     * defineHashes replaces it.
     */
    private String getClientID() {
        VidaaServiceConfig config = (VidaaServiceConfig) serviceConfig;
        return config.getClientID();
    }

    private String getIconURL(String httpIcon) {
        String regex = "https?://\\S+";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(httpIcon);
        String result = "";
        if (matcher.find()) {
            result = matcher.group();
        }
        return result;
    }

    /**
     * Topics subscribed on the login connection once it connects; unsubscribeLoginTopics rebuilds
     * this same list.
     */
    private String[] getLoginTopics() {
        return new String[]{
                getTopicDataAuthenticationPath(),
                getTopicDataAuthenticationCodePath(),
                getTopicDataHotelModeChangePath(),
                getTopicDataTokenIssuancePath(),
                getTopicActionsVidaaAppConnectPath(),
                getTopicDataAuthenticationCodeClosePath()};
    }

    /**
     * Prefix of the per-client data topics this code subscribes to.
     */
    private String getTopicMobiBasePath() {
        return "/remoteapp/mobile/" + getClientID();
    }

    /**
     * Prefix of the key-press action topic.
     */
    private String getTopicRemoBasePath() {
        return "/remoteapp/tv/remote_service/" + getClientID();
    }

    /**
     * Prefix of the token and volume action topics.
     */
    private String getTopicTVPSBasePath() {
        return "/remoteapp/tv/platform_service/" + getClientID();
    }

    /**
     * Broadcast prefix; it is the only one that carries no client id.
     */
    private String getTopicBrcsBasePath() {
        return "/remoteapp/mobile/broadcast";
    }

    /**
     * Prefix of the UI action topics: pairing, launch, lists, source change and state.
     */
    private String getTopicTVUIBasePath() {
        return "/remoteapp/tv/ui_service/" + getClientID();
    }

    private String getTopicDataTokenIssuancePath() {
        return getTopicMobiBasePath() + "/platform_service/data/tokenissuance";
    }

    private String getTopicDataHotelModeChangePath() {
        return getTopicBrcsBasePath() + "/ui_service/data/hotelmodechange";
    }

    /**
     * For client id X this gives /remoteapp/mobile/X/ui_service/data/authentication.
     */
    private String getTopicDataAuthenticationPath() {
        return getTopicMobiBasePath() + "/ui_service/data/authentication";
    }

    private String getTopicDataAuthenticationCodePath() {
        return getTopicMobiBasePath() + "/ui_service/data/authenticationcode";
    }

    private String getTopicActionsVidaaAppConnectPath() {
        return getTopicTVUIBasePath() + "/actions/vidaa_app_connect";
    }

    /**
     * Data topic whose arrival makes messageArrived close the whole session.
     */
    private String getTopicDataAuthenticationCodeClosePath() {
        return getTopicMobiBasePath() + "/ui_service/data/authenticationcodeclose";
    }

    private String getTopicDataGetTokenPath() {
        return getTopicTVPSBasePath() + "/data/gettoken";
    }

    /**
     * Action topic that endPairing publishes to; it differs from the data close topic that
     * messageArrived listens on.
     */
    private String getTopicActionsAuthenticationCodeClosePath() {
        return getTopicTVUIBasePath() + "/actions/authenticationcodeclose";
    }

    private String getTopicActionsAuthenticationCodePath() {
        return getTopicTVUIBasePath() + "/actions/authenticationcode";
    }

    /**
     * Starts pairing with a fixed connect request; the TV's message on the authentication topic
     * then leads to PIN entry through onPairingRequired.
     */
    private void invokePairing() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("app_version", 2);
            jsonObject.put("connect_result", 0);
            jsonObject.put("device_type", "SampleRemote");
            sendJSON(loginClientCallbackConnection, getTopicActionsVidaaAppConnectPath(), jsonObject);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shared by disconnect() and the close message on the login connection. Pending listeners are
     * dropped without being notified. Then state resets, the login session closes, the work
     * connection disconnects and onDisconnect is posted to the UI thread.
     */
    private void onClose() {
        appListListener = null;
        externalInputListListener = null;
        volumeListener = null;

        connected = false;
        state = ConnectState.INITIAL;
        endPairing();
        disconnectWorkClient();
        Util.runOnUI(() -> {
            if (listener != null)
                listener.onDisconnect(this, null);
        });
    }

    /**
     * Reached when the authentication data topic delivers; the listener asks the user for a PIN,
     * which comes back through sendPairingKey.
     */
    private void onPairingRequired() {
        state = ConnectState.PAIRING;
        Util.runOnUI(() -> {
            if (listener != null)
                listener.onPairingRequired(this, pairingType, null);
        });
    }

    /**
     * Only one app-list request is pending at a time. The listener is cleared once a reply
     * arrives; a bad reply reaches it as an error. Any entry missing appId, name or httpIcon
     * discards the whole list.
     */
    private void processAppListMessage(String jsonMessage) {
        // With no listener set, no request is pending, so an app list that arrives unasked is
        // ignored.
        if (appListListener == null)
            return;

        try {
            JSONArray jsonArray = new JSONArray(jsonMessage);
            ArrayList<AppInfo> appInfos = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                AppInfo appInfo = new AppInfo();
                appInfo.setId(jsonObject.getString("appId"));
                appInfo.setName(jsonObject.getString("name"));
                // httpIcon may carry text around the URL; getIconURL keeps only the first http(s)
                // run, or an empty string.
                appInfo.setIconURL(getIconURL(jsonObject.getString("httpIcon")));
                appInfo.setRawData(jsonObject);
                appInfos.add(appInfo);
            }
            Util.postSuccess(appListListener, appInfos);
            // Clearing after the post lets getAppList accept the next request.
            appListListener = null;
        } catch (Exception e) {
            Util.postError(appListListener, new ServiceCommandError(e.getMessage()));
            appListListener = null;
        }
    }

    /**
     * Stores all six token fields from the issuance message, closes the login session and opens
     * the work connection. A missing or mistyped field goes to cancelPairing() with a null error,
     * and no work session is started.
     */
    private void processCredentials(String messageJson) {
        try {
            VidaaServiceConfig serviceConfig = (VidaaServiceConfig) this.serviceConfig;
            JSONObject jsonObject = new JSONObject(messageJson);
            serviceConfig.setAccessToken(jsonObject.getString("accesstoken"));
            serviceConfig.setAccessTokenTime(jsonObject.getString("accesstoken_time"));
            // Durations are read as whole days, as ints.
            serviceConfig.setAccessTokenDurationDay(jsonObject.getInt("accesstoken_duration_day"));
            serviceConfig.setRefreshToken(jsonObject.getString("refreshtoken"));
            serviceConfig.setRefreshTokenTime(jsonObject.getString("refreshtoken_time"));
            serviceConfig.setRefreshTokenDurationDay(jsonObject.getInt("refreshtoken_duration_day"));
            endPairing();
            establishWorkSession(serviceConfig);
        } catch (Exception ignored) {
            cancelPairing();
        }
    }

    /**
     * is_signal is read as text. "true" in any letter case marks the input connected; anything
     * else marks it not connected. A missing field discards the whole list and reaches the
     * listener as an error.
     */
    private void processExternalListMessage(String messageJson) {
        // Unasked input lists are ignored when no request is pending.
        if (externalInputListListener == null)
            return;

        try {
            JSONArray jsonArray = new JSONArray(messageJson);
            ArrayList<ExternalInputInfo> externalInputs = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ExternalInputInfo externalInputInfo = new ExternalInputInfo();
                externalInputInfo.setId(jsonObject.getString("sourceid"));
                externalInputInfo.setName(jsonObject.getString("sourcename"));
                String isSignal = jsonObject.getString("is_signal");
                // Boolean.parseBoolean gives true for "TRUE" and false for "1", "yes" or an empty
                // string.
                externalInputInfo.setConnected(Boolean.parseBoolean(isSignal));
                externalInputInfo.setRawData(jsonObject);

                externalInputs.add(externalInputInfo);
            }
            Util.postSuccess(externalInputListListener, externalInputs);
            // Cleared after the post so getExternalInputList can send the next request.
            externalInputListListener = null;
        } catch (Exception e) {
            Util.postError(externalInputListListener, new ServiceCommandError(e.getMessage()));
            externalInputListListener = null;
        }
    }

    /**
     * A result of 1 (PIN_OK) goes on to getAccessToken over the still-open login connection. Any
     * other number fails pairing with the invalid-PIN error, and an unparsable reply fails it with
     * a null error.
     */
    private void processPinEntry(String messageJson) {
        try {
            JSONObject jsonObject = new JSONObject(messageJson);
            int resultCode = jsonObject.getInt("result");
            if (PIN_OK == resultCode)
                getAccessToken();
            else
                cancelPairing(new Error(VIDAA_ERROR_INVALID_PIN));
        } catch (Exception ignored) {
            cancelPairing();
        }
    }

    private void processTVState(String messageJson) {
        try {
            JSONObject jsonObject = new JSONObject(messageJson);
            // A statetype of fake_sleep_0, in any letter case, triggers powerOn, which sends the
            // same POWER key as powerOff; other states and bad JSON are ignored.
            if (jsonObject.getString("statetype").equalsIgnoreCase("fake_sleep_0")) {
                powerOn(null);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts volume_value converted to a Float, so 37 arrives as 37.0; a bad message is ignored and
     * the listener stays set.
     */
    private void processVolume(String messageJson) {
        if (volumeListener == null)
            return;

        try {
            JSONObject jsonObject = new JSONObject(messageJson);
            int volume = jsonObject.getInt("volume_value");
            Float result = (float) volume;
            Util.postSuccess(volumeListener, result);
        } catch (Exception ignored) {
        }
    }

    private void subscribeLoginTopics(Callback<byte[]> callback) {
        subscribeTopics(loginClientCallbackConnection, getLoginTopics(), callback);
    }

    /**
     * Each path becomes a Topic at getQoS(). A null callback is replaced by a no-op, and any
     * exception from subscribe, such as one from a null connection, is swallowed.
     */
    private void subscribeTopics(CallbackConnection callbackConnection, String[] topics, Callback<byte[]> callback) {
        Topic[] tpcs = Arrays.stream(topics)
                .map(t -> new Topic(t, getQoS()))
                .toArray(Topic[]::new);

        Callback<byte[]> c = callback;
        if (c == null) {
            c = new Callback<>() {
                @Override
                public void onSuccess(byte[] value) {

                }

                @Override
                public void onFailure(Throwable value) {

                }
            };
        }
        try {
            callbackConnection.subscribe(tpcs, c);
        } catch (Exception ignored) {
        }
    }

    private void subscribeWorkTopics(Callback<byte[]> callback) {
        subscribeTopics(workClientCallbackConnection, getWorkTopics(), callback);
    }

    private void unsubscribeLoginTopics(Callback<Void> callback) {
        unsubscribeTopics(loginClientCallbackConnection, getLoginTopics(), callback);
    }

    /**
     * Same pattern as subscribeTopics, with topics given as UTF8Buffer names and a Void callback.
     */
    private void unsubscribeTopics(CallbackConnection callbackConnection, String[] topics, Callback<Void> callback) {
        UTF8Buffer[] tpcs = Arrays.stream(topics)
                .map(UTF8Buffer::new)
                .toArray(UTF8Buffer[]::new);

        Callback<Void> c = callback;
        if (c == null) {
            c = new Callback<>() {
                @Override
                public void onSuccess(Void value) {

                }

                @Override
                public void onFailure(Throwable value) {

                }
            };
        }
        try {
            callbackConnection.unsubscribe(tpcs, c);
        } catch (Exception ignored) {
        }
    }

    /**
     * Work-connection counterpart of unsubscribeLoginTopics.
     */
    private void unsubscribeWorkTopics(Callback<Void> callback) {
        unsubscribeTopics(workClientCallbackConnection, getWorkTopics(), callback);
    }

    private String getTopicActionsGetVolumePath() {
        return getTopicTVPSBasePath() + "/actions/getvolume";
    }

    private String getTopicActionsGetTVStatePath() {
        return getTopicTVUIBasePath() + "/actions/gettvstate";
    }

    private String getTopicActionsSetVolumePath() {
        return getTopicTVPSBasePath() + "/actions/changevolume";
    }

    private String getTopicDataSourcelistPath() {
        return getTopicMobiBasePath() + "/ui_service/data/sourcelist";
    }

    private String getTopicDataApplistPath() {
        return getTopicMobiBasePath() + "/ui_service/data/applist";
    }

    /**
     * Broadcast state topic read by processTVState; it carries no client id.
     */
    private String getTopicStatePath() {
        return getTopicBrcsBasePath() + "/ui_service/state";
    }

    /**
     * Broadcast topic carrying volume values for processVolume; getVolume's request goes out on a
     * different, per-client action topic.
     */
    private String getTopicDataGetVolumePath() {
        return getTopicBrcsBasePath() + "/platform_service/actions/volumechange";
    }

    private String getTopicActionsChangeSourcePath() {
        return getTopicTVUIBasePath() + "/actions/changesource";
    }

    private String getTopicActionsLaunchAppPath() {
        return getTopicTVUIBasePath() + "/actions/launchapp";
    }

    private String getTopicActionsApplistPath() {
        return getTopicTVUIBasePath() + "/actions/applist";
    }

    private String getTopicActionsSourcelistPath() {
        return getTopicTVUIBasePath() + "/actions/sourcelist";
    }

    private String getTopicActionsSendKeyPath() {
        return getTopicRemoBasePath() + "/actions/sendkey";
    }

    /**
     * The four data topics subscribed once the work connection is up; each has a branch in
     * messageArrived.
     */
    private String[] getWorkTopics() {
        return new String[]{
                getTopicDataSourcelistPath(),
                getTopicDataApplistPath(),
                getTopicStatePath(),
                getTopicDataGetVolumePath()};
    }

    /**
     * Returns at once if connected is already true. connected becomes true before any network
     * step, so a second call during pairing is ignored. A failure resets it through cancelPairing
     * or, on the work connection, through disconnect.
     */
    @Override
    public void connect() {
        if (isConnected()) {
            Log.w(Util.T, "already connecting; not trying to connect again.");
            return;
        }

        connected = true;
        // A generic config is swapped for the service-specific type, keeping the UUID and
        // listener, because every later step casts serviceConfig to it.
        if (!(serviceConfig instanceof VidaaServiceConfig)) {
            ServiceConfig.ServiceConfigListener listener = serviceConfig.getListener();
            serviceConfig = new VidaaServiceConfig(serviceConfig.getServiceUUID());
            serviceConfig.setListener(listener);
        }

        VidaaServiceConfig serviceConfig = (VidaaServiceConfig) this.serviceConfig;

        // With no access token, a full PIN pairing runs on a new login connection; an expired one
        // is refreshed on a new login connection with the stored credentials. A valid token goes
        // straight to the work session.
        if (serviceConfig.isEmptyAccessToken() || !serviceConfig.isValidAccessToken()) {
            // Only an empty token regenerates credentials and the client id; an expired one reuses
            // the stored user name, password and client id, so the refresh goes out on the same
            // topic paths as before.
            if (serviceConfig.isEmptyAccessToken())
                defineHashes();
            String userName = serviceConfig.getUserName();
            String password = serviceConfig.getPassword();

            loginClient = buildMQTTClient(userName, password);
            loginClientCallbackConnection = loginClient.callbackConnection();
            // As on the work connection, only the Callback-ack overload forwards messages.
            loginClientCallbackConnection.listener(new ExtendedListener() {
                @Override
                public void onPublish(UTF8Buffer topic, Buffer body, Callback ack) {
                    messageArrived(topic, body);
                }

                @Override
                public void onPublish(UTF8Buffer topic, Buffer payload, Runnable ack) {
                }

                @Override
                public void onConnected() {
                }

                @Override
                public void onDisconnected() {
                }

                @Override
                public void onFailure(Throwable value) {
                }
            });

            loginClientCallbackConnection.connect(new Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    handleLoginConnected(aVoid);
                }

                // Subscription is started, not awaited, before the first publish. An empty token
                // starts a full pairing; otherwise the stored refresh token is traded for new
                // tokens.
                private void handleLoginConnected(Void aVoid) {
                    subscribeLoginTopics(null);
                    if (serviceConfig.isEmptyAccessToken())
                        invokePairing();
                    else
                        getAccessToken();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // A failed login connection fails pairing with a null error and sets connected
                    // back to false.
                    cancelPairing();
                }
            });
        } else if (serviceConfig.isValidAccessToken()) {
            establishWorkSession(serviceConfig);
        } else
            getAccessToken();
    }


    /**
     * Called by both connections' listeners. The payload is decoded with the platform default
     * charset, and the topic is compared case-insensitively against each path rebuilt from the
     * current client id. The first match wins, and unmatched topics are ignored.
     */
    public void messageArrived(UTF8Buffer topic, Buffer body) {
        String incoming = new String(body.toByteArray());
        String topicValue = topic.toString();

        // Checked first because it ends the whole session, not only pairing.
        if (topicValue.equalsIgnoreCase(getTopicDataAuthenticationCodeClosePath())) {
            onClose();
            return;
        }

        if (topicValue.equalsIgnoreCase(getTopicDataTokenIssuancePath())) {
            processCredentials(incoming);
            return;
        }

        if (topicValue.equalsIgnoreCase(getTopicDataAuthenticationCodePath())) {
            processPinEntry(incoming);
            return;
        }

        // The payload is not read; the arrival alone moves pairing to PIN entry.
        if (topicValue.equalsIgnoreCase(getTopicDataAuthenticationPath())) {
            onPairingRequired();
            return;
        }

        if (topicValue.equalsIgnoreCase(getTopicDataSourcelistPath())) {
            processExternalListMessage(incoming);
            return;
        }

        if (topicValue.equalsIgnoreCase(getTopicDataApplistPath())) {
            processAppListMessage(incoming);
            return;
        }

        if (topicValue.equalsIgnoreCase(getTopicStatePath())) {
            processTVState(incoming);
            return;
        }

        if (topicValue.equalsIgnoreCase(getTopicDataGetVolumePath())) {
            processVolume(incoming);
            return;
        }
    }

    /**
     * Does nothing unless connected is true, so a repeated call has no effect.
     */
    @Override
    public void disconnect() {
        if (!isConnected()) {
            return;
        }

        Log.d(Util.T, "attempting to disconnect to " + serviceDescription.getIpAddress());
        onClose();
    }

    @Override
    public void powerOff(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER, listener);
    }

    @Override
    public void powerOn(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER_ON, listener);
    }

    /**
     * Posts notSupported; power state is only read internally, by processTVState.
     */
    @Override
    public void powerStatus(ResponseListener<PowerStatus> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public PowerControl getPowerControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getPowerControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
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
    public void previous(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_BACKWARD, listener);
    }

    @Override
    public void next(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_FORWARD, listener);
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    @Override
    public MediaControl getMediaControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getMediaControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public void getAppState(LaunchSession launchSession, AppStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void launchAppStore(String appId, AppLaunchListener listener) {
        launchApp("164", listener);
    }

    @Override
    public void launchHulu(String appId, AppLaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void launchNetflix(String appId, AppLaunchListener listener) {
        launchApp("1", listener);
    }

    @Override
    public void launchYouTube(String contentId, AppLaunchListener listener) {
        launchApp("3", listener);
    }

    @Override
    public void launchYouTube(String contentId, float startTime, AppLaunchListener listener) {
        launchApp("3", listener);
    }

    @Override
    public void launchAmazonPrime(String contentId, AppLaunchListener listener) {
        launchApp("2", listener);
    }

    @Override
    public void launchBrowser(String url, AppLaunchListener listener) {
        launchApp("16", listener);

    }

    /**
     * A null or empty id posts notSupported. Otherwise {"appId": id} is published on the work
     * connection. The listener is not called on success, nor when the work connection is null and
     * the publish is dropped.
     */
    @Override
    public void launchApp(String appId, AppLaunchListener listener) {

        if (appId == null || appId.isEmpty()) {
            Util.postError(listener, ServiceCommandError.notSupported());
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appId", appId);
            sendJSON(workClientCallbackConnection, getTopicActionsLaunchAppPath(), jsonObject);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, AppLaunchListener listener) {
        // A null info or an empty id posts notSupported. The payload carries appId, the name when
        // non-empty, and a url taken from the raw data.
        if (appInfo == null || appInfo.getId() == null || appInfo.getId().isEmpty()) {
            Util.postError(listener, ServiceCommandError.notSupported());
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appId", appInfo.getId());
            if (appInfo.getName() != null && !appInfo.getName().isEmpty())
                jsonObject.put("name", appInfo.getName());
            // Raw data must be a JSONObject with a url string, as built by processAppListMessage;
            // otherwise the exception is swallowed and nothing is sent.
            if (appInfo.getRawData() != null) {
                JSONObject rawJSONObject = (JSONObject) appInfo.getRawData();
                String url = rawJSONObject.getString("url");
                jsonObject.put("url", url);
            }
            sendJSON(workClientCallbackConnection, getTopicActionsLaunchAppPath(), jsonObject);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
        launchAppWithInfo(appInfo, listener);
    }

    @Override
    public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    /**
     * Only one request may be pending. A second call while one is pending returns without
     * notifying its listener, and a null listener sends nothing.
     */
    @Override
    public void getAppList(AppListListener appListListener) {
        if (appListListener == null)
            return;

        if (this.appListListener != null)
            return;

        this.appListListener = appListListener;
        sendBytes(workClientCallbackConnection, getTopicActionsApplistPath());
    }

    @Override
    public void getRunningApp(AppInfoListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public Launcher getLauncher() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getLauncherCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    /**
     * Same single-pending rule as getAppList, answered by processExternalListMessage.
     */
    @Override
    public void getExternalInputList(ExternalInputListListener listener) {
        if (listener == null)
            return;

        if (externalInputListListener != null)
            return;

        externalInputListListener = listener;
        sendBytes(workClientCallbackConnection, getTopicActionsSourcelistPath());
    }

    /**
     * A null input or an empty id reports notSupported straight to the listener. Otherwise
     * {"sourceid": id} is published.
     */
    @Override
    public void setExternalInput(ExternalInputInfo input, ResponseListener<Object> listener) {
        if (input == null) {
            if (listener != null)
                listener.onError(ServiceCommandError.notSupported());
            return;
        }

        if (input.getId() == null || input.getId().isEmpty()) {
            if (listener != null)
                listener.onError(ServiceCommandError.notSupported());
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sourceid", input.getId());
            sendJSON(workClientCallbackConnection, getTopicActionsChangeSourcePath(), jsonObject);
            // Success is reported as soon as the publish is handed off, before the TV switches and
            // even if the work connection is null.
            if (listener != null) listener.onSuccess(input);
        } catch (Exception ex) {
            if (listener != null) listener.onError(new ServiceCommandError(ex.getMessage()));
        }
    }

    @Override
    public void closeInputPicker(LaunchSession launchSession, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public ExternalInputControl getExternalInput() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getExternalInputControlPriorityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public ServiceSubscription<AppStateListener> subscribeAppState(LaunchSession launchSession, AppStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    @Override
    public ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    /**
     * Reflects the flag that connect() sets before any network step, so it is true while pairing
     * is still running.
     */
    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public KeyControl getKeyControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getKeyControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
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
        sendKeyCode(KeyCode.CONFIRM, listener);
    }

    @Override
    public void back(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.BACK, listener);
    }

    /**
     * Maps the KeyCode to the TV's virtual code and publishes its UTF-8 bytes as the whole payload
     * on the key action topic. POWER and POWER_ON share one code, as do ENTER and CONFIRM. The
     * listener is never called.
     */
    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        String virtualKeyCode = null;

        // A null keyCode throws NullPointerException here, before any send.
        switch (keyCode) {
            case POWER:
            case POWER_ON:
                virtualKeyCode = VidaaVirtualKeyCodes.POWER.getCode();
                break;
            case MENU:
                virtualKeyCode = VidaaVirtualKeyCodes.MENU.getCode();
                break;
            case HOME:
                virtualKeyCode = VidaaVirtualKeyCodes.HOME.getCode();
                break;
            case NUM_0:
                virtualKeyCode = VidaaVirtualKeyCodes.NUMBER_0.getCode();
                break;
            case NUM_1:
                virtualKeyCode = VidaaVirtualKeyCodes.NUMBER_1.getCode();
                break;
            case NUM_2:
                virtualKeyCode = VidaaVirtualKeyCodes.NUMBER_2.getCode();
                break;
            case NUM_3:
                virtualKeyCode = VidaaVirtualKeyCodes.NUMBER_3.getCode();
                break;
            case NUM_4:
                virtualKeyCode = VidaaVirtualKeyCodes.NUMBER_4.getCode();
                break;
            case NUM_5:
                virtualKeyCode = VidaaVirtualKeyCodes.NUMBER_5.getCode();
                break;
            case NUM_6:
                virtualKeyCode = VidaaVirtualKeyCodes.NUMBER_6.getCode();
                break;
            case NUM_7:
                virtualKeyCode = VidaaVirtualKeyCodes.NUMBER_7.getCode();
                break;
            case NUM_8:
                virtualKeyCode = VidaaVirtualKeyCodes.NUMBER_8.getCode();
                break;
            case NUM_9:
                virtualKeyCode = VidaaVirtualKeyCodes.NUMBER_9.getCode();
                break;
            case ENTER:
                virtualKeyCode = VidaaVirtualKeyCodes.OK.getCode();
                break;
            case BACK:
                virtualKeyCode = VidaaVirtualKeyCodes.BACK.getCode();
                break;
            case KEY_UP:
                virtualKeyCode = VidaaVirtualKeyCodes.KEY_UP.getCode();
                break;
            case KEY_DOWN:
                virtualKeyCode = VidaaVirtualKeyCodes.KEY_DOWN.getCode();
                break;
            case KEY_LEFT:
                virtualKeyCode = VidaaVirtualKeyCodes.KEY_LEFT.getCode();
                break;
            case KEY_RIGHT:
                virtualKeyCode = VidaaVirtualKeyCodes.KEY_RIGHT.getCode();
                break;
            case GUIDE:
                virtualKeyCode = VidaaVirtualKeyCodes.GUIDE.getCode();
                break;
            case EXIT:
                virtualKeyCode = VidaaVirtualKeyCodes.EXIT.getCode();
                break;
            case CHANNEL_UP:
                virtualKeyCode = VidaaVirtualKeyCodes.CHANNEL_UP.getCode();
                break;
            case CHANNEL_DOWN:
                virtualKeyCode = VidaaVirtualKeyCodes.CHANNEL_DOWN.getCode();
                break;
            case CONFIRM:
                virtualKeyCode = VidaaVirtualKeyCodes.OK.getCode();
                break;
            case PLAY:
                virtualKeyCode = VidaaVirtualKeyCodes.PLAY.getCode();
                break;
            case PAUSE:
                virtualKeyCode = VidaaVirtualKeyCodes.PAUSE.getCode();
                break;
            case STOP:
                virtualKeyCode = VidaaVirtualKeyCodes.STOP.getCode();
                break;
            case REWIND:
                virtualKeyCode = VidaaVirtualKeyCodes.REWIND.getCode();
                break;
            case FAST_FORWARD:
                virtualKeyCode = VidaaVirtualKeyCodes.FAST_FORWARD.getCode();
                break;
            case SKIP_BACKWARD:
                virtualKeyCode = VidaaVirtualKeyCodes.SKIP_BACKWARD.getCode();
                break;
            case SKIP_FORWARD:
                virtualKeyCode = VidaaVirtualKeyCodes.SKIP_FORWARD.getCode();
                break;
            case RECORD:
                virtualKeyCode = VidaaVirtualKeyCodes.RECORD.getCode();
                break;
            case VOLUME_UP:
                virtualKeyCode = VidaaVirtualKeyCodes.VOLUME_UP.getCode();
                break;
            case VOLUME_DOWN:
                virtualKeyCode = VidaaVirtualKeyCodes.VOLUME_DOWN.getCode();
                break;
            case MUTE:
                virtualKeyCode = VidaaVirtualKeyCodes.MUTE.getCode();
                break;
            case RED:
                virtualKeyCode = VidaaVirtualKeyCodes.RED.getCode();
                break;
            case GREEN:
                virtualKeyCode = VidaaVirtualKeyCodes.GREEN.getCode();
                break;
            case YELLOW:
                virtualKeyCode = VidaaVirtualKeyCodes.YELLOW.getCode();
                break;
            case BLUE:
                virtualKeyCode = VidaaVirtualKeyCodes.BLUE.getCode();
                break;
            case SUBTITLE:
                virtualKeyCode = VidaaVirtualKeyCodes.SUBTITLE.getCode();
                break;
            default:
                break;
        }

        // no Vidaa key for this code
        if (virtualKeyCode == null) {
            return;
        }

        byte[] bytes = virtualKeyCode.getBytes(StandardCharsets.UTF_8);

        sendBytes(workClientCallbackConnection, getTopicActionsSendKeyPath(), bytes);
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
     * Matches the exact interface class only; any class other than the six listed gets
     * NOT_SUPPORTED.
     */
    @Override
    public CapabilityMethods.CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
        CapabilityMethods.CapabilityPriorityLevel result = CapabilityMethods.CapabilityPriorityLevel.NOT_SUPPORTED;

        if (clazz.equals(PowerControl.class)) {
            result = getPowerControlCapabilityLevel();
        } else if (clazz.equals(KeyControl.class)) {
            result = getKeyControlCapabilityLevel();
        } else if (clazz.equals(MediaControl.class)) {
            result = getMediaControlCapabilityLevel();
        } else if (clazz.equals(Launcher.class)) {
            result = getLauncherCapabilityLevel();
        } else if (clazz.equals(ExternalInputControl.class)) {
            result = getExternalInputControlPriorityLevel();
        } else if (clazz.equals(VolumeControl.class)) {
            result = getVolumeControlCapabilityLevel();
        }

        return result;
    }

    @Override
    public void launchInputPicker(AppLaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void home(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.HOME, listener);
    }

    @Override
    public void info(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void channelUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_UP, listener);
    }

    @Override
    public void channelDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_DOWN, listener);
    }

    @Override
    public void getMute(MuteListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());

    }

    /**
     * isMute is not read; each call sends the same MUTE key as volumeMute.
     */
    @Override
    public void setMute(boolean isMute, ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.MUTE, listener);
    }

    /**
     * A null listener sends nothing. Otherwise it replaces any earlier listener, with no
     * single-pending check, and the answer comes through processVolume from the broadcast volume
     * topic.
     */
    @Override
    public void getVolume(VolumeListener listener) {

        if (listener == null)
            return;

        volumeListener = listener;
        sendBytes(workClientCallbackConnection, getTopicActionsGetVolumePath());
    }

    /**
     * Clamps to 0 through 100 and sends the float's decimal text: 150 goes out as "100.0", -5 as
     * "0.0", 42.5 as "42.5". NaN passes both checks and goes out as "NaN". The listener is not
     * used.
     */
    @Override
    public void setVolume(float volume, ResponseListener<Object> listener) {
        if (volume < 0)
            volume = 0;
        if (volume > 100)
            volume = 100;

        byte[] bytes = String.valueOf(volume).getBytes(StandardCharsets.UTF_8);
        sendBytes(workClientCallbackConnection, getTopicActionsSetVolumePath(), bytes);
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

    @Override
    public ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    @Override
    public ServiceSubscription<MuteListener> subscribeMute(MuteListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
        return null;
    }

    @Override
    public void instantReplay(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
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
    public VolumeControl getVolumeControl() {
        return this;
    }

    @Override
    public CapabilityPriorityLevel getVolumeControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    /**
     * An empty or null PIN fails pairing with its own error. The PIN is parsed as a BigInteger, so
     * "0123" is sent as authNum 123. Non-digits throw, and the pairing fails with that exception
     * wrapped in an Error. The reply is handled by processPinEntry.
     */
    @Override
    public void sendPairingKey(String pairingKey) {
        if (pairingKey == null || pairingKey.isEmpty()) {
            cancelPairing(new Error(VIDAA_ERROR_CONNECT_EMPTY_PAIRING_PIN));
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            BigInteger bigInteger = new BigInteger(pairingKey);
            jsonObject.put("authNum", bigInteger);
            sendJSON(loginClientCallbackConnection, getTopicActionsAuthenticationCodePath(), jsonObject);
        } catch (Exception ex) {
            cancelPairing(new Error(ex));
        }
    }

    @Override
    public void cancelPairing() {
        cancelPairing(null);
    }

    /**
     * Keeps PIN pairing after the description is replaced, whatever the base class sets.
     */
    @Override
    public void setServiceDescription(ServiceDescription serviceDescription) {
        super.setServiceDescription(serviceDescription);
        this.pairingType = PairingType.PIN_CODE;
    }


}
