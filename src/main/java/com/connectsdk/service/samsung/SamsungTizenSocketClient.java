/*
 * Runs a WebSocket remote-control channel to a TV over TLS on port 8002 and turns the JSON events
 * it receives into listener callbacks. connect() builds the URL from the service's IP address and
 * the stored token, opens the socket and closes any earlier one. The socket's callbacks then
 * update ws, sessionId and touchEnabled, and save a token the TV sends back into the service
 * config for the next connect. sendData() writes what the inner message builder produced, as text,
 * and only while ws is set. The builder reads touchEnabled and sessionId, so its arrow-key and
 * keep-alive messages depend on events already received.
 */
package com.connectsdk.service.samsung;

import android.graphics.Point;
import android.text.TextUtils;
import android.util.Base64;

import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.service.SamsungService;
import com.connectsdk.service.config.SamsungServiceConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

class SamsungTizenSocketClient implements SamsungSocketClient {

    private OkHttpClient client;
    private SamsungSocketClientListener listener = null;
    private SamsungService service;
    /**
     * Current socket; null means disconnected, and callbacks of an older socket compare themselves
     * against it to tell whether they were replaced.
     */
    private WebSocket ws = null;
    /**
     * Taken from data.id of the connect event; keepAliveData() returns null until it is set.
     */
    private String sessionId = null;
    private SamsungTizenMessageBuilder messageBuilder;
    /**
     * Starts true and is set true again on each connect event; touch enable and disable events
     * flip it, and arrow keys are sent as Press instead of Click only while it is true.
     */
    private Boolean touchEnabled;

    /**
     * The service must already carry a service description and a config of the cast type, since
     * connect() reads both without null checks.
     */
    public SamsungTizenSocketClient(SamsungService service) {
        messageBuilder = new SamsungTizenMessageBuilder();
        touchEnabled = true;
        this.service = service;
        // Field initializers run before the constructor body, so trustAllCerts and
        // hostnameVerifier are already set when setupHttpClient() reads them here.
        setupHttpClient();
    }

    /** Builds a client that accepts the TV's self-signed certificate. */
    private void setupHttpClient() {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // Any failure in this block is rethrown unchecked, so construction fails instead of
            // leaving client null.
            sslContext.init(null, trustAllCerts, new SecureRandom());
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            final OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // OkHttp takes the trust manager next to the factory; the cast relies on trustAllCerts
            // holding one X509TrustManager at index 0.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustAllCerts[0]);
            builder.hostnameVerifier(hostnameVerifier);
            client = builder.build();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Accepts any non-empty host name, whatever names the certificate carries.
            return !TextUtils.isEmpty(hostname);
        }
    };

    /**
     * Both check methods are empty, so every certificate chain passes, and no issuers are listed.
     */
    private final TrustManager[] trustAllCerts = new TrustManager[] {
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[]{};
                }
            }
    };

    @Override
    public void connect() {
        // a connected socket is closed once its replacement is in the field, so that its close
        // callback finds it replaced and leaves the new one alone
        WebSocket replaced = ws;

        // The discovered device's IP address becomes the host of the wss URL.
        String endPoint = service.getServiceDescription().getIpAddress();
        SamsungServiceConfig serviceConfig = (SamsungServiceConfig)service.getServiceConfig();

        String token = serviceConfig.getToken();

        // Fixed client name sent as the name query parameter.
        String device_id = "cmVtb3RpZQ==";
        String url = null;
        // A null or empty token leaves the token parameter out; with a stored token such as 1234
        // the query ends in &token=1234.
        if (token == null || token.length() == 0) {
            url = "wss://" + endPoint + ":8002/api/v2/channels/samsung.remote.control?name=" + device_id;
        } else {
            url = "wss://" + endPoint + ":8002/api/v2/channels/samsung.remote.control?name=" + device_id + "&token=" + token;
        }

        // use helpers to build the Request
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Request request = builder.build();
        // the previous connect() shut the client's executor down, so a new client takes its place
        if (client.dispatcher().executorService().isShutdown()) {
            setupHttpClient();
        }
        ws = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket,code,reason);
                // a socket that a later connect() replaced closes without touching the new one
                if (ws != null && ws != webSocket) {
                    return;
                }
                if (listener != null) {
                    listener.onClose();
                }

                // ws is cleared only after onClose, so the listener still sees isConnected() true
                // during that callback.
                ws = null;
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket,t,response);
                // Same replaced-socket check as onClosed, but here ws is cleared before
                // onConnectDenied, so a listener that reconnects from the callback starts with
                // nothing to replace.
                if (ws != null && ws != webSocket) {
                    return;
                }
                ws = null;
                if (listener != null) {
                    listener.onConnectDenied();
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String message) {
                super.onMessage(webSocket,message);

                // Empty messages, and all messages while no listener is set, are dropped before
                // parsing, so touchEnabled and sessionId do not change then either.
                if (message == null || message.length() == 0) return;

                if (listener == null) return;

                try {
                    JSONObject messageObject = new JSONObject(message);
                    // A missing event field makes getString throw; the outer catch logs it and the
                    // message is ignored.
                    String event = messageObject.getString("event");
                    // Event names are compared ignoring case; pings need no reply.
                    if (event.equalsIgnoreCase("channel.ping")) {
                        return;
                    } else if (event.equalsIgnoreCase("ms.remote.touchEnable")) {
                        touchEnabled = true;
                        return;
                    } else if (event.equalsIgnoreCase("ms.remote.touchDisable")) {
                        touchEnabled = false;
                        return;
                    } else if (event.equalsIgnoreCase("ms.channel.connect")) {
                        // The connect event carries the session id that keepAliveData() needs and
                        // possibly a new token.
                        JSONObject data = messageObject.getJSONObject("data");
                        sessionId = data.getString("id");
                        try {
                            // A missing token makes getString throw; the empty catch lets the
                            // connect still succeed with the token already stored.
                            String token = data.getString("token");

                            if (token != null) {
                                // The saved token goes into the URL of the next connect().
                                serviceConfig.setToken(token);
                            }
                        } catch(Exception e) {}

                        touchEnabled = true;
                        listener.onConnectSucceeded();

                    } else if (event.equalsIgnoreCase("ms.remote.imeStart")) {
                        // imeStart and imeEnd both reach onOpenKeyboard and differ only in the
                        // focused flag.
                        TextInputStatusInfo textInputStatusInfo = new TextInputStatusInfo();
                        textInputStatusInfo.setFocused(true);
                        listener.onOpenKeyboard(textInputStatusInfo);
                    } else if (event.equalsIgnoreCase("ms.remote.imeEnd")) {
                        TextInputStatusInfo textInputStatusInfo = new TextInputStatusInfo();
                        textInputStatusInfo.setFocused(false);
                        listener.onOpenKeyboard(textInputStatusInfo);
                    } else if (event.equalsIgnoreCase("ms.channel.unauthorized")) {
                        listener.onConnectDenied();
                    } else if (event.equalsIgnoreCase("ms.error")) {
                        String eventData = messageObject.getString("data");
                        // Only the data text no authorized counts as a denial; other error events
                        // are ignored.
                        if (eventData != null && eventData.equalsIgnoreCase("no authorized")) {
                            listener.onConnectDenied();
                        }

                    } else if (event.equalsIgnoreCase("ms.channel.timeOut")) {
                        listener.onConnectTimeout();
                    }
                    else if (event.equalsIgnoreCase("ms.remote.imeUpdate")) {
                        // The data is Base64 of UTF-8 text, for example aGk= becomes hi, which is
                        // passed on as the keyboard content with focus set.
                        String strBase64Content = messageObject.getString("data");
                        try {
                            byte[] data = Base64.decode(strBase64Content, Base64.DEFAULT);
                            String text = new String(data, "UTF-8");
                            TextInputStatusInfo textInputStatusInfo = new TextInputStatusInfo();
                            textInputStatusInfo.setContent(text);
                            textInputStatusInfo.setFocused(true);
                            listener.onOpenKeyboard(textInputStatusInfo);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        if (replaced != null) {
            replaced.close(1000, null);
        }
        client.dispatcher().executorService().shutdown();
    }

    @Override
    public void disconnect() {
        if (!isConnected()) return;

        // Code 1000 is a normal closure; because ws is cleared here, the later onClosed finds ws
        // null and still calls listener.onClose().
        ws.close(1000, null);
        ws = null;
    }

    @Override
    public boolean isConnected() {
        return (ws != null);
    }

    @Override
    public void sendData(Object data) {
        // The builder returns null for messages it has no form for or failed to build, and those
        // are dropped here; a JSONObject goes out as its JSON text through toString().
        if (data == null) return;

        if (!isConnected()) return;
        ws.send(data.toString());
    }

    @Override
    public void setListener(SamsungSocketClientListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean touchEnabled() {
        // Auto-unboxes the field, which the constructor sets, so it is never null.
        return touchEnabled;
    }

    @Override
    public SamsungMessageBuilder getMessageBuilder() {
        return messageBuilder;
    }

    /**
     * Builds the JSON messages that sendData() writes; every method returning null marks a message
     * this channel does not send.
     */
    private class SamsungTizenMessageBuilder implements SamsungMessageBuilder {
        @Override
        public Object authenticationData() {
            return null;
        }

        @Override
        public Object remoteKeyCodeData(String keyCodeData) {
            if (keyCodeData == null || keyCodeData.length() == 0) return null;

            // Arrow keys become Press while touch is enabled and need the matching Release from
            // releaseKeyCodeData(); other keys, and arrows while touch is disabled, are one Click.
            // For example KEY_UP with touch enabled gives Press, KEY_ENTER gives Click.
            String typeOfCommand = "Click";
            if (isNavigation(keyCodeData) && touchEnabled()) {
                typeOfCommand = "Press";
            }

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("method", "ms.remote.control");
                JSONObject params = new JSONObject();
                params.put("Cmd", typeOfCommand);
                params.put("DataOfCmd", keyCodeData);
                params.put("Option", "false");
                params.put("TypeOfRemote", "SendRemoteKey");
                jsonObject.put("params", params);
                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        }

        @Override
        public Object moveKeyCodeData(String keyCodeData) {
            return null;
        }

        @Override
        public Object releaseKeyCodeData(String keyCodeData) {
            if (keyCodeData == null || keyCodeData.length() == 0) return null;

            // Non-arrow keys were sent as Click and get no release; arrows get a Release even
            // while touch is disabled.
            if (!isNavigation(keyCodeData)) {
                return null;
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("method", "ms.remote.control");
                JSONObject params = new JSONObject();
                params.put("Cmd", "Release");
                params.put("DataOfCmd", keyCodeData);
                params.put("Option", "false");
                params.put("TypeOfRemote", "SendRemoteKey");
                jsonObject.put("params", params);
                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

        }

        @Override
        public Object keepAliveData() {
            // Addressed to the session id from the connect event; before it arrives null is
            // returned and sendData() sends nothing.
            if (sessionId == null || sessionId.length() == 0) return null;

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("method", "ms.channel.emit");
                JSONObject params = new JSONObject();
                params.put("event", "channel.ping");
                params.put("data", "msfVersion2");
                params.put("to", sessionId);
                jsonObject.put("params", params);
                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public Object registerRemoteControlData() {
            return null;
        }

        @Override
        public Object sendStringData(String data) {
            if (data == null) return null;

            try {
                JSONObject jsonObject = new JSONObject();
                // The text travels as Base64 of its UTF-8 bytes in Cmd, with DataOfCmd naming the
                // encoding; Base64.DEFAULT adds line breaks, so hi becomes aGk= followed by a
                // newline.
                String base64 = Base64.encodeToString(data.getBytes("UTF-8"), Base64.DEFAULT);

                jsonObject.put("method", "ms.remote.control");
                JSONObject params = new JSONObject();
                params.put("Cmd", base64);
                params.put("TypeOfRemote", "SendInputString");
                params.put("DataOfCmd", "base64");
                jsonObject.put("params", params);
                return jsonObject;

            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public Object endInputData() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("method", "ms.remote.control");
                JSONObject params = new JSONObject();
                params.put("TypeOfRemote", "SendInputEnd");
                jsonObject.put("params", params);
                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Only currentXY is sent, together with the current time in milliseconds; deltaMove is not
         * read.
         */
        @Override
        public Object touchMoveData(Point currentXY, Point deltaMove) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("method", "ms.remote.control");
                JSONObject params = new JSONObject();
                params.put("Cmd", "Move");
                params.put("TypeOfRemote", "ProcessMouseDevice");
                JSONObject microPositionObj = new JSONObject();
                microPositionObj.put("x", currentXY.x);
                microPositionObj.put("y", currentXY.y);
                microPositionObj.put("Time", System.currentTimeMillis());
                params.put("Position", microPositionObj);
                jsonObject.put("params", params);
                return jsonObject;

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public Object touchReleaseData(Point currentXY) {
            return null;
        }

        @Override
        public Object appListData() {
            return null;
        }

        /**
         * Only the four arrow key codes, compared ignoring case, count as navigation.
         */
        private boolean isNavigation(String keyCodeData) {
            if (keyCodeData == null) return false;

            if (keyCodeData.equalsIgnoreCase("KEY_DOWN")
                    || keyCodeData.equalsIgnoreCase("KEY_UP")
                    || keyCodeData.equalsIgnoreCase("KEY_LEFT")
                    || keyCodeData.equalsIgnoreCase("KEY_RIGHT"))
                return true;
            return false;
        }
    }
}
