/*
 * Controls a Philips Android TV through HTTPS JSON requests to port 1926: key presses, power, app
 * listing and launching, and channel listing and switching. connect either goes straight to PAIRED
 * when the config already holds auth data, or starts PIN pairing. In PIN pairing,
 * showPairingKeyOnTV posts pair/request and stores the returned auth key and pairingInfo, then
 * sendPairingKey signs the stored timestamp with the PIN and posts pair/grant. Requests are built
 * by buildCommand, and sendCommand runs each one on a background thread, answering a 401 with HTTP
 * Digest authentication and caching the nonce and realm in the PhilipsServiceConfig for later
 * requests. The state field tracks pairing progress and gates connect, disconnect, sendPairingKey
 * and cancelPairing.
 */
package com.connectsdk.service;

import android.text.TextUtils;
import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.PhilipsServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.philips.PhilipsVirtualKeyCodes;
import com.connectsdk.service.sessions.LaunchSession;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each capability getter returns this instance, so one object serves all five interfaces; most
 * capabilities with no matching TV request post a notSupported error or return a null
 * subscription.
 */
public class PhilipsAndroidService extends DeviceService implements MediaControl, KeyControl, PowerControl,
        Launcher, TVControl {

    /**
     * Digit alphabet for bytesToHexString, indexed by a 4-bit value from 0 to 15, so output is
     * always lower-case hex.
     */
    private static final String HEX_LOOKUP = "0123456789abcdef";
    /**
     * Service identifier handed to the DiscoveryFilter built in discoveryFilter.
     */
    public static final String ID = "PhilipsAndroid";
    /**
     * These four texts become the message of the Error passed to onPairingFailed and onDisconnect,
     * so callers can compare getMessage against them.
     */
    public static final String PHILIPS_ERROR_CONNECT_CONCURRENT_PAIRING = "PIN code already displayed on TV";
    public static final String PHILIPS_ERROR_CONNECT_TIMEOUT = "Pin code entry timeout";
    public static final String PHILIPS_ERROR_CONNECT_EMPTY_PAIRING_PIN = "User has entered empty pairing pin code";
    public static final String PHILIPS_ERROR_INCORRECT_PIN_CODE = "Incorrect PIN code";

    /**
     * INITIAL means not connected; CONNECTING is set when pair/request is sent, PAIRING when the
     * PIN grant is sent, and PAIRED after a grant succeeds or when stored auth data lets connect
     * skip pairing.
     */
    private enum ConnectionState {INITIAL, CONNECTING, PAIRING, PAIRED};
    private ConnectionState state = ConnectionState.INITIAL;
    /**
     * Parsed pair/request reply; sendPairingKey reads its timestamp, so it must be set before a
     * PIN arrives, and disconnect and cancelPairing clear it.
     */
    private JSONObject pairingInfo;

    /**
     * Shorthand for a GET with no body, used by the list and power-state queries.
     */
    private <T> ServiceCommand<ResponseListener<T>> buildCommand(String apiMethodPath, ResponseListener<T> listener) {
        return buildCommand(apiMethodPath, "GET", listener, null);
    }

    private <T> ServiceCommand<ResponseListener<T>> buildCommand(String apiMethodPath, String method, ResponseListener<T> listener, JSONObject payloadJson) {
        String payload = payloadJson == null ? null : payloadJson.toString();
        String uri = "https://" + getServiceDescription().getIpAddress() + apiMethodPath;
        // The raw ResponseListener cast lets one constructor call serve any result type T.
        ServiceCommand<ResponseListener<T>> serviceCommand = new ServiceCommand<>(this, uri, payload, (ResponseListener) listener);
        serviceCommand.setHttpMethod(method);
        return serviceCommand;
    }

    /**
     * Matches devices that advertise the zeroconf service type given below under the "zeroconf"
     * key.
     */
    public static DiscoveryFilter discoveryFilter() {
        // Anonymous HashMap subclass filled by an instance initializer block.
        return new DiscoveryFilter(ID, new HashMap() {{
            put("zeroconf", "_philipstv_s_rpc._tcp.local.");
        }});
    }

    /**
     * Builds a Digest Authorization value with qop=auth, chaining three MD5 hex digests: HA1 =
     * md5(username:realm:password), HA2 = md5(method:path), response =
     * md5(HA1:nonce:00000001:cnonce:auth:HA2). sendCommand passes the config username and auth key
     * as username and password. Returns null if the platform has no MD5 implementation.
     */
    private static String buildDigestAuthenticationHeader(String realm, String nonce, String username,
                                                         String password, ServiceCommand request) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // HA1 = MD5(username:realm:password)
            Joiner joiner = Joiner.on(':');
            md5.reset();
            md5.update(
                    joiner.join(username, realm, password).getBytes(StandardCharsets.ISO_8859_1));
            String ha1 = bytesToHexString(md5.digest());
            // HA2 = MD5(method:digestURI)
            String method = request.getHttpMethod();
            String uri = URI.create(request.getTarget()).getPath();
            md5.reset();
            md5.update(joiner.join(method, uri)
                            .getBytes(StandardCharsets.ISO_8859_1));
            String ha2 = bytesToHexString(md5.digest());
            // response = MD5(HA1:nonce:nonceCount:clientNonce:qop:HA2)
            String qop = "auth";
            // A fresh client nonce per header, so two headers for the same request differ in
            // response.
            String cnonce = Util.getRandomHexString(8);
            md5.reset();
            // Nonce count is always 1, including when sendCommand reuses a cached nonce for later
            // requests.
            String nc = "00000001";
            md5.update(joiner.join(ha1, nonce, nc, cnonce, qop, ha2)
                            .getBytes(StandardCharsets.ISO_8859_1));

            String digestResponse = bytesToHexString(md5.digest());
            StringBuilder sb = new StringBuilder();
            // The TV recomputes the response from these fields, so username, realm, nonce, cnonce,
            // nc and uri must be the same values hashed above.
            sb.append("Digest username=\"").append(username).append("\"");
            sb.append(", realm=\"").append(realm).append("\"");
            sb.append(", nonce=\"").append(nonce).append("\"");
            sb.append(", cnonce=\"").append(cnonce).append("\"");
            sb.append(", nc=").append(nc);
            sb.append(", uri=\"").append(uri).append("\"");
            sb.append(", response=\"").append(digestResponse).append("\"");
            sb.append(", qop=\"auth\"");
            sb.append(", algorithm=\"MD5\"");

            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Callers pass this null straight into setHeader.
            return null;
        }
    }

    public PhilipsAndroidService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
        // PIN_CODE is the only pairing type this class sets; setServiceDescription sets it again.
        this.pairingType = PairingType.PIN_CODE;
    }

    public PhilipsAndroidService(ServiceConfig serviceConfig) {
        super(serviceConfig);
        this.pairingType = PairingType.PIN_CODE;
    }

    /**
     * Same device description goes into both pair/request and pair/grant; its id is the config
     * username, which sendCommand also uses as the Digest username. If a put throws, the partly
     * filled object is still returned.
     */
    private JSONObject buildPairingPayload(String deviceId) {
        JSONObject deviceJson = new JSONObject();
        try {
            deviceJson.put("device_name", "heliotrope");
            deviceJson.put("device_os", "Android");
            deviceJson.put("app_name", "ApplicationName");
            deviceJson.put("type", "native");
            deviceJson.put("app_id", "app.id");
            deviceJson.put("id", deviceId);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        return deviceJson;
    }

    /**
     * Convert a byte array into a hex string.
     */
    private static String bytesToHexString(byte[] bytes) {
        // Two hex chars per byte, so the capacity is exact.
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking before the shift keeps sign extension out: byte 0xAB (-85) gives 0xA0 >> 4 =
            // 10, 'a', and 0x0B = 11, 'b', so "ab". A 16-byte MD5 digest becomes 32 chars.
            sb.append(HEX_LOOKUP.charAt((b & 0xF0) >> 4)).append(HEX_LOOKUP.charAt((b & 0x0F)));
        }
        return sb.toString();
    }

    /**
     * Extracts an HTTP Digest authentication header value.
     *
     * @param conn   connection whose WWW-Authenticate response header is read
     * @param tag    which header tag value to retrieve
     * @return extracted value or null if not found or header not valid
     */
    private static String getDigestHeader(HttpConnection conn, String tag) {
        if (conn == null) return null;
        if (tag == null) return null;
        // Null conn or tag, a missing header, another scheme such as Basic, or an absent tag all
        // yield null.
        String authHeader = conn.getResponseHeader("WWW-Authenticate");
        if ((authHeader != null) && authHeader.startsWith("Digest ")) {
            // "Digest " is 7 characters, so substring(7) leaves only the comma-separated fields.
            return splitAuthFields(authHeader.substring(7)).get(tag);
        }
        return null;
    }

    /**
     * Extracts data fields from an HTTP auth header value.
     *
     * @param headerValue to parse
     * @return map of name/value fields of header
     */
    private static HashMap<String, String> splitAuthFields(String headerValue) {
        HashMap<String, String> fields = Maps.newHashMap();
        // split on commas and trim white space, then split on "=" then trim quotes
        CharMatcher trimmer = CharMatcher.anyOf("\"\t ");
        // Empty pieces from doubled or trailing commas are dropped.
        Splitter fieldSplitter = Splitter.on(',').trimResults().omitEmptyStrings();
        // limit(2) splits only at the first '=', so values containing '=' survive, e.g.
        // nonce="ab==" gives nonce -> ab==. Quotes, tabs and spaces are trimmed from both ends of
        // the name and the value.
        Splitter tokenSplitter = Splitter.on('=').trimResults(trimmer).limit(2);
        for (String field : fieldSplitter.split(headerValue)) {
            String[] tokens = Iterables.toArray(tokenSplitter.split(field), String.class);
            // Each field must contain '='; a bare token leaves one element, and tokens[1] then
            // throws ArrayIndexOutOfBoundsException, which sendCommand's catch reports. A repeated
            // name keeps its last value.
            fields.put(tokens[0], tokens[1]);
        }
        return fields;
    }

    /**
     * Installs process-wide defaults for HttpsURLConnection: a trust manager whose checks return
     * without throwing, and the host name verifier below. They apply to every HttpsURLConnection
     * created afterwards in the app, not only this service's.
     */
    private void setupSSL() {
        TrustManager[] trustAllCerts = new TrustManager[] {
            new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    // Empty list: no certificate authorities are advertised.
                    return new X509Certificate[0];
                }
                public void checkClientTrusted(
                    X509Certificate[] certs, String authType) {
                    // Do nothing
                }
                public void checkServerTrusted(
                    X509Certificate[] certs, String authType) {
                    // Do nothing
                }
            }
        };

        // Accepts every certificate and every non-empty host name. This allows MitM attacks.
        HostnameVerifier allNamesAreVerified = (hostname, session) -> !TextUtils.isEmpty(hostname);

        try {
            // Runs on each connect, so a new context is built and the defaults replaced every
            // time; a failure is only printed, leaving whatever defaults were set before.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(allNamesAreVerified);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * First pairing step: sets CONNECTING, then posts pair/request with read, write and control
     * scope. A reply without a CONCURRENT_PAIRING or TIMEOUT error_id has its auth_key stored in
     * the config before listeners learn that a PIN is required. Those two error_ids, any request
     * error, or an unparsable reply cancel pairing instead.
     */
    private void showPairingKeyOnTV() {
        state = ConnectionState.CONNECTING;
        ResponseListener<String> pairingListener = new ResponseListener<String>() {
            @Override
            public void onSuccess(String response) {
                handlePairingInfo(response);
            }

            @Override
            public void onError(ServiceCommandError error) {
                cancelPairing(error);
            }

            public void handlePairingInfo(String response) {
                try {
                    // Kept in the field because sendPairingKey later signs its timestamp.
                    pairingInfo = new JSONObject(response);
                    // getString throws when error_id is absent, so such a reply is cancelled
                    // through the catch below; any value other than the two checked counts as
                    // success.
                    String result = pairingInfo.getString("error_id").toUpperCase();
                    if (result.equalsIgnoreCase("CONCURRENT_PAIRING")) {
                        Error error = new Error(PHILIPS_ERROR_CONNECT_CONCURRENT_PAIRING);
                        cancelPairing(error);
                    } else if (result.equalsIgnoreCase("TIMEOUT")) {
                        Error error = new Error(PHILIPS_ERROR_CONNECT_TIMEOUT);
                        cancelPairing(error);
                    } else {
                        // Stored before notifying, so the pair/grant request sent after the PIN
                        // arrives can use it as the Digest password if the TV answers 401.
                        String key = (String) pairingInfo.get("auth_key");
                        ((PhilipsServiceConfig) serviceConfig).setAuthKey(key);
                        // The listener is called through Util.runOnUI.
                        Util.runOnUI(this::notifyPairingRequired);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Error error = new Error(e);
                    cancelPairing(error);
                }
            }

            private void notifyPairingRequired() {
                // Passes null as the third argument; only the service and pairing type are
                // reported.
                listener.onPairingRequired(PhilipsAndroidService.this, pairingType, null);
            }
        };

        // Local variable shadows the field with a Philips-typed view; connect replaces any other
        // config type before this runs.
        PhilipsServiceConfig serviceConfig = (PhilipsServiceConfig) this.serviceConfig;
        JSONObject requestJson = new JSONObject();
        try {
            JSONArray scope = new JSONArray();
            scope.put("read");
            scope.put("write");
            scope.put("control");
            requestJson.put("scope", scope);
            requestJson.put("device", buildPairingPayload(serviceConfig.getUsername()));

            ServiceCommand<ResponseListener<String>> request
                    = buildCommand(":1926/6/pair/request", "POST", pairingListener, requestJson);
            request.send();
        } catch (Exception e) {
            // Failure while building or sending cancels pairing; state is already CONNECTING, so
            // cancelPairing does not return early.
            cancelPairing(new Error(e));
        }
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
        if (clazz.equals(PowerControl.class)) {
            return getPowerControlCapabilityLevel();
        }
        if (clazz.equals(KeyControl.class)) {
            return getKeyControlCapabilityLevel();
        }
        if (clazz.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        }
        if (clazz.equals(Launcher.class)) {
            return getLauncherCapabilityLevel();
        }
        if (clazz.equals(TVControl.class)) {
            return getTVControlCapabilityLevel();
        }
        return CapabilityMethods.CapabilityPriorityLevel.NOT_SUPPORTED;
    }

    @Override
    public MediaControl getMediaControl() {
        return this;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getMediaControlCapabilityLevel() {
        // Every capability this class offers reports HIGH.
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        String key = null;
        switch (keyCode) {
            case POWER:
                key = PhilipsVirtualKeyCodes.POWER.getCode();
                break;
            case POWER_ON:
                key = PhilipsVirtualKeyCodes.POWER_ON.getCode();
                break;
            case MENU:
                key = PhilipsVirtualKeyCodes.MENU.getCode();
                break;
            case NUM_0:
                key = PhilipsVirtualKeyCodes.NUMBER_0.getCode();
                break;
            case NUM_1:
                key = PhilipsVirtualKeyCodes.NUMBER_1.getCode();
                break;
            case NUM_2:
                key = PhilipsVirtualKeyCodes.NUMBER_2.getCode();
                break;
            case NUM_3:
                key = PhilipsVirtualKeyCodes.NUMBER_3.getCode();
                break;
            case NUM_4:
                key = PhilipsVirtualKeyCodes.NUMBER_4.getCode();
                break;
            case NUM_5:
                key = PhilipsVirtualKeyCodes.NUMBER_5.getCode();
                break;
            case NUM_6:
                key = PhilipsVirtualKeyCodes.NUMBER_6.getCode();
                break;
            case NUM_7:
                key = PhilipsVirtualKeyCodes.NUMBER_7.getCode();
                break;
            case NUM_8:
                key = PhilipsVirtualKeyCodes.NUMBER_8.getCode();
                break;
            case NUM_9:
                key = PhilipsVirtualKeyCodes.NUMBER_9.getCode();
                break;
            case DOT:
                key = PhilipsVirtualKeyCodes.DOT.getCode();
                break;
            case GUIDE:
                key = PhilipsVirtualKeyCodes.GUIDE.getCode();
                break;
            case INFO:
                key = PhilipsVirtualKeyCodes.INFO.getCode();
                break;
            case CH_LIST:
                key = PhilipsVirtualKeyCodes.CH_LIST.getCode();
                break;
            case VIEWMODE:
                key = PhilipsVirtualKeyCodes.VIEWMODE.getCode();
                break;
            case KEY_LEFT:
                key = PhilipsVirtualKeyCodes.KEY_LEFT.getCode();
                break;
            case KEY_RIGHT:
                key = PhilipsVirtualKeyCodes.KEY_RIGHT.getCode();
                break;
            case KEY_UP:
                key = PhilipsVirtualKeyCodes.KEY_UP.getCode();
                break;
            case KEY_DOWN:
                key = PhilipsVirtualKeyCodes.KEY_DOWN.getCode();
                break;
            case HOME:
                key = PhilipsVirtualKeyCodes.HOME.getCode();
                break;
            case SEARCH:
                key = PhilipsVirtualKeyCodes.SEARCH.getCode();
                break;
            case ADJUST:
                key = PhilipsVirtualKeyCodes.ADJUST.getCode();
                break;
            case AMBILIGHTONOFF:
                key = PhilipsVirtualKeyCodes.AMBILIGHTONOFF.getCode();
                break;
            case WATCHTV:
                key = PhilipsVirtualKeyCodes.WATCHTV.getCode();
                break;
            case ONLINE:
                key = PhilipsVirtualKeyCodes.ONLINE.getCode();
                break;
            case BACK:
                key = PhilipsVirtualKeyCodes.BACK.getCode();
                break;
            case EXIT:
                key = PhilipsVirtualKeyCodes.EXIT.getCode();
                break;
            case SOURCE:
                key = PhilipsVirtualKeyCodes.SOURCE.getCode();
                break;
            case SUBTITLE:
                key = PhilipsVirtualKeyCodes.SUBTITLE.getCode();
                break;
            case PLAY:
                key = PhilipsVirtualKeyCodes.PLAY.getCode();
                break;
            case PAUSE:
                key = PhilipsVirtualKeyCodes.PAUSE.getCode();
                break;
            case STOP:
                key = PhilipsVirtualKeyCodes.STOP.getCode();
                break;
            case FAST_FORWARD:
                key = PhilipsVirtualKeyCodes.FAST_FORWARD.getCode();
                break;
            case REWIND:
                key = PhilipsVirtualKeyCodes.REWIND.getCode();
                break;
            case SKIP_FORWARD:
                key = PhilipsVirtualKeyCodes.SKIP_FORWARD.getCode();
                break;
            case SKIP_BACKWARD:
                key = PhilipsVirtualKeyCodes.SKIP_BACKWARD.getCode();
                break;
            case RECORD:
                key = PhilipsVirtualKeyCodes.RECORD.getCode();
                break;
            case VOLUME_UP:
                key = PhilipsVirtualKeyCodes.VOLUME_UP.getCode();
                break;
            case VOLUME_DOWN:
                key = PhilipsVirtualKeyCodes.VOLUME_DOWN.getCode();
                break;
            case MUTE:
                key = PhilipsVirtualKeyCodes.MUTE.getCode();
                break;
            case CHANNEL_UP:
                key = PhilipsVirtualKeyCodes.CHANNEL_UP.getCode();
                break;
            case CHANNEL_DOWN:
                key = PhilipsVirtualKeyCodes.CHANNEL_DOWN.getCode();
                break;
            case BLUE:
                key = PhilipsVirtualKeyCodes.BLUE.getCode();
                break;
            case GREEN:
                key = PhilipsVirtualKeyCodes.GREEN.getCode();
                break;
            case RED:
                key = PhilipsVirtualKeyCodes.RED.getCode();
                break;
            case YELLOW:
                key = PhilipsVirtualKeyCodes.YELLOW.getCode();
                break;
            case OPTIONS:
                key = PhilipsVirtualKeyCodes.OPTIONS.getCode();
                break;
            case CONFIRM:
                key = PhilipsVirtualKeyCodes.CONFIRM.getCode();
                break;
            case TELE_TEXT:
                key = PhilipsVirtualKeyCodes.TELE_TEXT.getCode();
                break;
        }
        // A KeyCode with no case above leaves key null and returns without calling the listener.
        if (key == null) {
            return;
        }

        JSONObject keyPayload = new JSONObject();
        try {
            keyPayload.put("key", key);
            ServiceCommand<ResponseListener<Object>> command =
                    buildCommand(":1926/6/input/key", "POST", listener, keyPayload);
            command.send();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendCommand(ServiceCommand<?> serviceCommand) {
        Util.runInBackground(() -> {
            try {
                // buildCommand stores the body as a String or null, so this cast holds for every
                // command it built.
                String payload = (String) serviceCommand.getPayload();
                URI uri = URI.create(serviceCommand.getTarget());
                HttpConnection connection = HttpConnection.newInstance(uri);
                if (payload != null) {
                    // Length counts UTF-8 bytes, not chars: a body of 10 ASCII chars plus one 'é'
                    // is 12 bytes.
                    connection.setHeader("Content-Length", String.valueOf(payload.getBytes(StandardCharsets.UTF_8).length));
                    connection.setHeader("Content-Type", "application/json");
                    connection.setPayload(payload);
                }

                // Only POST and GET are mapped here; another method string leaves the connection's
                // method unchanged.
                if (serviceCommand.getHttpMethod().equalsIgnoreCase("POST")) {
                    connection.setMethod(HttpConnection.Method.POST);
                } else if (serviceCommand.getHttpMethod().equalsIgnoreCase("GET")) {
                    connection.setMethod(HttpConnection.Method.GET);
                }
                // Needs connect to have swapped in a PhilipsServiceConfig; otherwise the
                // ClassCastException is caught below and reported with code 0.
                PhilipsServiceConfig serviceConfig = (PhilipsServiceConfig)(this.serviceConfig);
                String nonce = serviceConfig.getNonce();
                String realm = serviceConfig.getRealm();
                // The preemptive header reuses the cached nonce with nc 00000001; if the TV
                // rejects it, the 401 branch fetches a fresh nonce.
                if (nonce != null && realm != null)
                    connection.setHeader("Authorization",
                        buildDigestAuthenticationHeader(realm, nonce, serviceConfig.getUsername(),
                                serviceConfig.getAuthKey(), serviceCommand));
                connection.execute();

                int statusCode = connection.getResponseCode();
                if (statusCode == 200) {
                    Util.postSuccess(serviceCommand.getResponseListener(), connection.getResponseString());
                } else if (statusCode == 401) {
                    // Without a Digest header in the 401 these are null; Guava's Joiner then
                    // throws on the null part while hashing, which ends in the catch below, and
                    // the cached nulls turn off the preemptive header for later commands.
                    String nonceStr = getDigestHeader(connection, "nonce");
                    String realmStr = getDigestHeader(connection, "realm");
                    // Cached in the config so later commands can authenticate without a 401 round
                    // trip first.
                    serviceConfig.setNonce(nonceStr);
                    serviceConfig.setRealm(realmStr);
                    String authorization = buildDigestAuthenticationHeader(realmStr, nonceStr, serviceConfig.getUsername(), serviceConfig.getAuthKey(),
                            serviceCommand);
                    // A new connection is built for the retry, with the same body and Content
                    // headers as the first attempt.
                    HttpConnection retryConnection = HttpConnection.newInstance(URI.create(serviceCommand.getTarget()));
                    // Here any method other than GET is sent as POST.
                    retryConnection.setMethod(serviceCommand.getHttpMethod().equalsIgnoreCase("GET") ? HttpConnection.Method.GET : HttpConnection.Method.POST);
                    retryConnection.setHeader("Authorization", authorization);
                    if (payload != null) {
                        retryConnection.setHeader("Content-Length", String.valueOf(payload.getBytes(StandardCharsets.UTF_8).length));
                        retryConnection.setHeader("Content-Type", "application/json");
                        retryConnection.setPayload(payload);
                    }
                    retryConnection.execute();

                    if (retryConnection.getResponseCode() == 200) {
                        Util.postSuccess(serviceCommand.getResponseListener(), retryConnection.getResponseString());
                    } else {
                        Util.postError(serviceCommand.getResponseListener(), ServiceCommandError.getError(statusCode));
                    }
                } else if (statusCode == 403 && state == ConnectionState.PAIRING) {
                    Util.postError(serviceCommand.getResponseListener(), ServiceCommandError.getError(statusCode));
                    disconnect(ServiceCommandError.getError(statusCode));
                } else {
                    Util.postError(serviceCommand.getResponseListener(), ServiceCommandError.getError(statusCode));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Code 0 marks a local failure, such as a parse, cast or I/O exception, rather
                // than an HTTP status.
                Util.postError(serviceCommand.getResponseListener(), new ServiceCommandError(0, ex.getMessage(), null));
            }
        });
    }

    @Override
    public boolean isConnectable() {
        // Always true: the service needs connect, and possibly pairing, before use.
        return true;
    }

    @Override
    public boolean isConnected() {
        // True in CONNECTING and PAIRING too, not only PAIRED.
        return state != ConnectionState.INITIAL;
    }

    @Override
    public void connect() {
        if (state != ConnectionState.INITIAL) {
            Log.w(Util.T, "already connecting; not trying to connect again: " + state);
            return;
        }

        if (!(serviceConfig instanceof PhilipsServiceConfig)) {
            // switch to a Philips config, keeping the config listener
            ServiceConfig.ServiceConfigListener listener = serviceConfig.getListener();
            // Only the service UUID and the listener carry over from the old config.
            serviceConfig = new PhilipsServiceConfig(serviceConfig.getServiceUUID());
            serviceConfig.setListener(listener);
        }

        // Must come before any request, since every command URL uses https.
        setupSSL();
        boolean doPairing = ((PhilipsServiceConfig) serviceConfig).isAuthEmpty();
        if (doPairing) {
            showPairingKeyOnTV();
        } else {
            state = ConnectionState.PAIRED;
            reportConnected();
        }
    }

    @Override
    public void disconnect() {
        disconnect(null);
    }

    /**
     * No-op when already INITIAL. If pairing had not finished, resetAuth runs and pairingInfo is
     * dropped; a PAIRED disconnect leaves the config alone. onDisconnect runs on the calling
     * thread, which is the background task when sendCommand triggers it.
     */
    public void disconnect(Error error) {
        if (state == ConnectionState.INITIAL) { return; }

        if (state == ConnectionState.CONNECTING || state == ConnectionState.PAIRING) {
            ((PhilipsServiceConfig) serviceConfig).resetAuth();
            pairingInfo = null;
        }

        // State is reset before the listener runs, so a connect issued from onDisconnect passes
        // connect's INITIAL check.
        state = ConnectionState.INITIAL;
        if (listener != null) {
            listener.onDisconnect(this, error);
        }
    }

    @Override
    public void setServiceDescription(ServiceDescription serviceDescription) {
        // Replacing the description resets state to INITIAL without calling disconnect or the
        // listener.
        super.setServiceDescription(serviceDescription);

        this.pairingType = PairingType.PIN_CODE;
        state = ConnectionState.INITIAL;
    }

    @Override
    public void sendPairingKey(String pairingKey) {
        if (state == ConnectionState.PAIRING) { return; }
        if (pairingKey == null || pairingKey.isEmpty()) {
            cancelPairing(new Error(PHILIPS_ERROR_CONNECT_EMPTY_PAIRING_PIN));
            return;
        }
        state = ConnectionState.PAIRING;

        PhilipsServiceConfig serviceConfig = (PhilipsServiceConfig)this.serviceConfig;
        ResponseListener<String> grantListener = new ResponseListener<String>() {
            @Override
            public void onSuccess(String response) {
                handleGrantResponse(response);
            }

            @Override
            public void onError(ServiceCommandError error) {
                // Any transport or HTTP error of the grant is reported as an incorrect PIN.
                Error pinCodeError = new Error(PHILIPS_ERROR_INCORRECT_PIN_CODE);
                cancelPairing(pinCodeError);
            }

            public void handleGrantResponse(String response) {
                // A null body neither connects nor cancels, so state stays PAIRING.
                if (response != null) {
                    try {
                        JSONObject responseJson = new JSONObject(response);
                        // As with pair/request, error_id must be present; any value other than
                        // INVALID_PIN means the grant succeeded.
                        String errorId = responseJson.getString("error_id");
                        if (errorId.equalsIgnoreCase("INVALID_PIN")) {
                            Error error = new Error(PHILIPS_ERROR_INCORRECT_PIN_CODE);
                            cancelPairing(error);
                        } else {
                            state = ConnectionState.PAIRED;
                            reportConnected();
                        }
                    } catch (Exception e) {
                        Error error = new Error(PHILIPS_ERROR_INCORRECT_PIN_CODE);
                        cancelPairing(error);
                    }
                }
            }
        };

        try {
            JSONObject grantJson = new JSONObject();
            // If pairingInfo is null, for instance because no pair/request reply was stored, this
            // throws and the catch reports an incorrect PIN.
            Object timeStamp = pairingInfo.get("timestamp");
            // The signature is the MD5 hex of the timestamp text followed by the PIN: timestamp
            // 1234 and PIN 5678 hash the string "12345678".
            String signatureString = timeStamp.toString() + pairingKey;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(signatureString.getBytes(StandardCharsets.ISO_8859_1));
            String signature = bytesToHexString(md5.digest());
            JSONObject authJson = new JSONObject();
            authJson.put("auth_AppId", "1");
            authJson.put("pin", pairingKey);
            // The timestamp is sent back as the same JSON value it arrived as, number or string.
            authJson.put("auth_timestamp", timeStamp);
            authJson.put("auth_signature", signature);
            grantJson.put("auth", authJson);
            grantJson.put("device", buildPairingPayload(serviceConfig.getUsername()));

            ServiceCommand<ResponseListener<String>> request
                    = buildCommand(":1926/6/pair/grant", "POST", grantListener, grantJson);
            request.send();
        } catch(Exception e) {
            Error error = new Error(PHILIPS_ERROR_INCORRECT_PIN_CODE);
            cancelPairing(error);
            return;
        }
    }

    /**
     * No-op once INITIAL, so a second call does not notify again. onPairingFailed is posted to the
     * UI thread. resetAuth runs here whatever the state, then disconnect returns state to INITIAL
     * and passes the same reason to onDisconnect.
     */
    public void cancelPairing(Error reason) {
        if (state == ConnectionState.INITIAL) { return; }

        if (listener != null) {
            Util.runOnUI(() -> listener.onPairingFailed(PhilipsAndroidService.this, reason));
        }

        pairingInfo = null;
        ((PhilipsServiceConfig) serviceConfig).resetAuth();
        disconnect(reason);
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

    @Override
    public void home(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.HOME, listener);
    }

    @Override
    public void sendPressKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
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
    public void previous(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_BACKWARD, listener);
    }

    @Override
    public void next(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_FORWARD, listener);
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {

    }

    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        return null;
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
    public void launchApp(String appId, AppLaunchListener listener) {
        if (appId != null && !appId.isEmpty()) {
            getAppList(new AppListListener() {
                @Override
                public void onSuccess(List<AppInfo> appInfos) {
                    if (appInfos != null && !appInfos.isEmpty()) {
                        for (AppInfo app: appInfos) {
                            if (appId.equalsIgnoreCase(app.getName())) {
                                launchAppWithInfo(app, listener);
                                return;
                            }
                        }
                        Util.postError(listener, ServiceCommandError.notSupported());
                        return;
                    }
                    Util.postError(listener, ServiceCommandError.notSupported());
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Util.postError(listener, ServiceCommandError.notSupported());
                }
            });
        } else {
            Util.postError(listener, ServiceCommandError.notSupported());
        }
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, AppLaunchListener listener) {
        if (appInfo == null) {
            Util.postError(listener, ServiceCommandError.notSupported());
        } else {
            if (appInfo.getRawData() == null){
                Util.postError(listener, ServiceCommandError.notSupported());
            } else {
                ServiceCommand<ResponseListener<Object>> command =
                        buildCommand(":1926/6/activities/launch", "POST", new ResponseListener<Object>() {
                            @Override
                            public void onSuccess(Object response) {
                                Util.postSuccess(listener, LaunchSession.launchSessionForAppId(appInfo.getId()));
                            }

                            @Override
                            public void onError(ServiceCommandError error) {
                                Util.postError(listener, error);
                            }
                        }, appInfo.getRawData());
                command.send();
            }
        }
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
        launchAppWithInfo(appInfo, listener);
    }

    @Override
    public void launchBrowser(String url, AppLaunchListener listener) {
        launchApp("opera browser", listener);
    }

    @Override
    public void launchYouTube(String contentId, AppLaunchListener listener) {
        launchApp("youtube", listener);
    }

    @Override
    public void launchYouTube(String contentId, float startTime, AppLaunchListener listener) {
        launchYouTube(contentId, listener);
    }

    @Override
    public void launchNetflix(String contentId, AppLaunchListener listener) {
        launchApp("netflix", listener);
    }

    @Override
    public void launchHulu(String contentId, AppLaunchListener listener) {
        launchApp("hulu", listener);
    }

    @Override
    public void launchAmazonPrime(String contentId, AppLaunchListener listener) {
        launchApp("prime video", listener);
    }

    @Override
    public void launchAppStore(String appId, AppLaunchListener listener) {
        launchApp("app gallery", listener);
    }

    @Override
    public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void getAppState(LaunchSession launchSession, AppStateListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public ServiceSubscription<AppStateListener> subscribeAppState(LaunchSession launchSession, AppStateListener listener) {
        return null;
    }

    @Override
    public void getAppList(AppListListener listener) {
        if (listener == null) return;

        ResponseListener<String> appListListener = new ResponseListener<String>() {
            public void parseAppList(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    JSONArray applications = responseJson.getJSONArray("applications");
                    ArrayList<AppInfo> appInfos = new ArrayList<>();
                    for(int i = 0; i < applications.length(); i++) {
                        JSONObject appObject = applications.getJSONObject(i);
                        String appId = appObject.getString("id");
                        // Two zapster activity ids get the names "Sources" and "Watch TV"; only
                        // the other entries need a label field, because getString runs only in the
                        // branch the ternary picks.
                        String appName = appId.equalsIgnoreCase("org.droidtv.zapster.browse.BrowseActivity2-org.droidtv.zapster")?
                                "Sources":
                                appId.equalsIgnoreCase("org.droidtv.zapster.browse.LeanbackLauncherDummyEpgActivity-org.droidtv.zapster")?
                                        "Watch TV":
                                        appObject.getString("label");
                        AppInfo app = new AppInfo(appId);
                        app.setName(appName);
                        app.setRawData(appObject);
                        appInfos.add(app);
                    }
                    // Success is delivered on the UI thread; a JSON error is posted with its
                    // message.
                    Util.runOnUI(() -> deliverAppList(listener, appInfos));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.postError(listener, new ServiceCommandError(e.getMessage()));
                }

            }

            private void deliverAppList(AppListListener listener, ArrayList<AppInfo> appInfos) {
                listener.onSuccess(appInfos);
            }

            @Override
            public void onError(ServiceCommandError error) {
                listener.onError(error);
            }

            @Override
            public void onSuccess(String response) {
                parseAppList(response);
            }
        };

        ServiceCommand<ResponseListener<String>> request
                = buildCommand(":1926/6/applications", appListListener);
        request.send();
    }

    @Override
    public void getRunningApp(AppInfoListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener) {
        return null;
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
    public void powerOff(ResponseListener<Object> listener) {
        // Sent as the POWER key; powerOn sends the separate POWER_ON key.
        sendKeyCode(KeyCode.POWER, listener);
    }

    @Override
    public void powerOn(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER_ON, listener);
    }

    @Override
    public void powerStatus(ResponseListener<PowerStatus> listener) {
        if (listener == null) return;
        ResponseListener<String> powerStateListener = new ResponseListener<String>() {
            public void parsePowerState(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    String powerState = responseJson.getString("powerstate");
                    if (powerState.equalsIgnoreCase("on")) {
                        // Called directly rather than through Util.postSuccess, on whichever
                        // thread runs onSuccess.
                        listener.onSuccess(PowerStatus.ActivePowerStatus);
                    } else {
                        listener.onSuccess(PowerStatus.OffPowerStatus);
                    }
                } catch (JSONException e) {
                    ServiceCommandError error = new ServiceCommandError(e.getMessage());
                    Util.postError(listener, error);
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, error);
            }

            @Override
            public void onSuccess(String response) {
                parsePowerState(response);
            }
        };
        ServiceCommand<ResponseListener<String>> request
                = buildCommand(":1926/6/powerstate", powerStateListener);
        request.send();
    }

    @Override
    public TVControl getTVControl() {
        return this;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getTVControlCapabilityLevel() {
        return CapabilityPriorityLevel.HIGH;
    }

    @Override
    public void info(ResponseListener<Object> listener) {
        // Sent as the INFO key press; no information is returned beyond the raw response.
        sendKeyCode(KeyCode.INFO, listener);

    }

    @Override
    public ServiceSubscription<State3DModeListener> subscribe3DEnabled(State3DModeListener listener) {
        return null;
    }

    @Override
    public void get3DEnabled(State3DModeListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void set3DEnabled(boolean enabled, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());

    }

    @Override
    public void getChannelList(ChannelListListener listener) {
        if (listener == null) return;

        ResponseListener<String> channelListListener = new ResponseListener<String>() {
            public void parseChannelList(String response) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    JSONArray channelList = responseJson.getJSONArray("Channel");
                    if (channelList.length() == 0) {
                        Util.postError(listener, ServiceCommandError.notSupported());
                    } else {
                        ArrayList<ChannelInfo> channelInfos = new ArrayList<>();
                        for (int index = 0; index < channelList.length(); index += 1) {
                            JSONObject channelObject = channelList.getJSONObject(index);
                            String channelName = channelObject.getString("name");
                            String channelId = channelObject.getString("ccid");
                            String channelNumber = channelObject.getString("preset");
                            ChannelInfo channelInfo = new ChannelInfo();
                            channelInfo.setName(channelName);
                            channelInfo.setId(channelId);
                            channelInfo.setNumber(channelNumber);
                            channelInfos.add(channelInfo);
                        }
                        // The list is delivered on the UI thread.
                        Util.runOnUI(() -> deliverChannelList(listener, channelInfos));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Util.postError(listener, ServiceCommandError.notSupported());
                }
            }

            private void deliverChannelList(ChannelListListener listener, ArrayList<ChannelInfo> channels) {
                listener.onSuccess(channels);
            }

            @Override
            public void onError(ServiceCommandError error) {
                Util.postError(listener, ServiceCommandError.notSupported());
            }

            @Override
            public void onSuccess(String response) {
                parseChannelList(response);
            }
        };

        ServiceCommand<ResponseListener<String>> request
                = buildCommand(":1926/6/channeldb/tv/channelLists/all", channelListListener);
        request.send();
    }

    @Override
    public void getCurrentChannel(ChannelListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void setChannel(ChannelInfo channelInfo, ResponseListener<Object> listener) {
        if (channelInfo == null) {
            Util.postError(listener, ServiceCommandError.notSupported());
        } else {
            try {
                JSONObject channelObj = new JSONObject();
                channelObj.put("ccid", channelInfo.getId());
                channelObj.put("preset", channelInfo.getNumber());
                channelObj.put("name", channelInfo.getName());

                JSONObject channelList = new JSONObject();
                // The channelList id and version are the same for every channel.
                channelList.put("id", "allter");
                channelList.put("version", "30");

                JSONObject jsonData = new JSONObject();
                jsonData.put("channel", channelObj);
                jsonData.put("channelList", channelList);

                ServiceCommand<ResponseListener<Object>> command =
                        buildCommand(":1926/6/activities/tv", "POST", listener, jsonData);
                command.send();
            } catch (JSONException e) {
                Util.postError(listener, ServiceCommandError.notSupported());
            }
        }
    }

    @Override
    public ServiceSubscription<ChannelListener> subscribeCurrentChannel(ChannelListener listener) {
        return null;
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
    public void instantReplay(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void getProgramInfo(ProgramInfoListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public void getProgramList(ProgramListListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    @Override
    public ServiceSubscription<ProgramListListener> subscribeProgramList(ProgramListListener listener) {
        return null;
    }

    @Override
    public ServiceSubscription<ProgramInfoListener> subscribeProgramInfo(ProgramInfoListener listener) {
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

}
