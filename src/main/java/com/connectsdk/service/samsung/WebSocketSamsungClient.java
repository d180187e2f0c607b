/*
 * Drives the TV's remote-control channel over a secure WebSocket using OkHttp, with JSON messages
 * in both directions. connect() builds the channel URL, adding the token stored in the service
 * config when there is one, and opens the socket. The listener decodes each incoming event by its
 * "event" name. Events update state shared with the message builder: the session ID used for
 * pings, the stored token, and the touch flag that decides how arrow keys are sent. They also
 * report connection, keyboard and app-list changes to the listener. Builder messages are org.json
 * objects that sendData sends as their toString() text.
 */
package com.connectsdk.service.samsung;

import android.graphics.Point;
import android.text.TextUtils;
import android.util.Base64;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.service.SamsungService;
import com.connectsdk.service.config.SamsungServiceConfig;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebSocketSamsungClient implements SamsungSocketClient {

    private final static HostnameVerifier hostnameVerifier = (hostname, session) -> isHostNameValid(hostname, session);


    private static boolean isHostNameValid(String hostName, SSLSession sslSession) {
        // certificate will not be verified with host name
        return !TextUtils.isEmpty(hostName);
    }

    private final static TrustManager[] trustManagers = new TrustManager[] {
            new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {

                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {

                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }
    };

    /**
     * Rebuilt by initClient whenever connect() finds the previous client's dispatcher executor
     * shut down.
     */
    private OkHttpClient client;
    private SamsungSocketClientListener listener = null;
    private WebSocket socket = null;
    /**
     * Set from the "ms.channel.connect" event's data.id; until then keepAliveData returns null and
     * no ping is sent.
     */
    private String sessionId = null;
    private final WebSocketMessageBuilder messageBuilder = new WebSocketMessageBuilder();
    private final SamsungService service;
    /**
     * Set by touchEnable and imeEnd events and cleared by touchDisable, imeStart and the HOME,
     * SEARCH and MENU keys; remoteKeyCodeData reads it to choose Press or Click for arrow keys.
     */
    private Boolean touchEnabled = false;

    public WebSocketSamsungClient(SamsungService service) {
        this.service = service;
        initClient();
    }

    /**
     * Any failure while building the SSL context is rethrown unchecked, so the constructor fails
     * instead of leaving the client null.
     */
    private void initClient() {
        try {
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());

            final SSLSocketFactory ssf = sslContext.getSocketFactory();

            final OkHttpClient.Builder builder = new OkHttpClient.Builder();

            builder.sslSocketFactory(ssf, (X509TrustManager) trustManagers[0]);
            builder.hostnameVerifier(hostnameVerifier);

            this.client = builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void connect() {
        // a connected socket is closed once its replacement is in the field, so that its close
        // callback finds it replaced and leaves the new one alone
        WebSocket replaced = socket;

        // Only the IP address from the service description is used; the port in the URL is always
        // 8002.
        String ipAddress = service.getServiceDescription().getIpAddress();
        final SamsungServiceConfig serviceConfig = (SamsungServiceConfig) this.service.getServiceConfig();
        String token = serviceConfig.getToken();

        String url;
        // Without a stored token the listener is told pairing is needed before the socket opens;
        // the token arrives later in the connect event and is saved for the next connect().
        if (token == null || token.length() == 0) {
            url = "wss://" + ipAddress + ":8002/api/v2/channels/samsung.remote.control?name=S3JhZnR3ZXJrOQ==";
            if( this.listener != null ) {
                this.listener.onPairingRequired();
            }
        } else {
            url = "wss://" + ipAddress + ":8002/api/v2/channels/samsung.remote.control?name=S3JhZnR3ZXJrOQ==&token=" + token;
        }

        Request request = new Request.Builder().url(url).build();

        // the previous connect() shut the client's executor down, so a new client takes its place
        if (this.client.dispatcher().executorService().isShutdown()) {
            initClient();
        }

        this.socket = this.client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);

                // a socket that a later connect() replaced closes without touching the new one
                if (socket != null && socket != webSocket) {
                    return;
                }

                // The listener runs before the field is cleared, so isConnected() still returns
                // true inside onClose.
                if (listener != null) {
                    listener.onClose();
                }

                socket = null;
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);

                // The same replacement rule as onClosed applies; a failed handshake also reaches
                // the listener as onClose.
                if (socket != null && socket != webSocket) {
                    return;
                }

                if (listener != null) {
                    listener.onClose();
                }

                socket = null;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);

                if (text.length() == 0)
                    return;

                // With no listener, all events are dropped, including the token and session ID
                // carried by the connect event.
                if (listener == null)
                    return;

                try {
                    JSONObject json = new JSONObject(text);
                    // A message without an "event" string throws JSONException, which the catch at
                    // the end logs.
                    String event = json.getString("event");
                    if (event.equalsIgnoreCase("ms.remote.touchEnable")) {
                        touchEnabled = true;
                    } else if (event.equalsIgnoreCase("ms.remote.touchDisable")) {
                        touchEnabled = false;
                    } else if (event.equalsIgnoreCase("ms.channel.connect")) {
                        // The session ID is read before the token lookup, so a connect event
                        // without data.id skips the token and onConnectSucceeded as well.
                        sessionId = json.getJSONObject("data").getString("id");

                        try {
                            String token;
                            // The token is taken from data.token when present, and otherwise from
                            // the first client's attributes.token.
                            if (!json.has("data") || !json.getJSONObject("data").has("token")) {
                                JSONArray clients = json.getJSONObject("data").getJSONArray("clients");
                                JSONObject device = clients.getJSONObject(0);
                                token = device.getJSONObject("attributes").getString("token");
                            } else {
                                token = json.getJSONObject("data").getString("token");
                            }

                            // Saving it to the config makes the next connect() use the token URL
                            // and skip onPairingRequired.
                            serviceConfig.setToken(token);
                        } catch (Exception e) {
                            // a connect event without a readable token keeps the stored one
                        }

                        // Success is reported whether or not a token could be read.
                        listener.onConnectSucceeded();
                    } else if (event.equalsIgnoreCase("ms.remote.imeStart")) {
                        touchEnabled = false;

                        // open keyboard
                        TextInputStatusInfo textInputStatusInfo = new TextInputStatusInfo();
                        textInputStatusInfo.setFocused(true);

                        listener.onOpenKeyboard(textInputStatusInfo);
                    } else if (event.equalsIgnoreCase("ed.installedApp.get")) {
                        // App entries come from data.data; each one needs appId and name.
                        JSONObject data = json.getJSONObject("data");
                        JSONArray jsonArray = data.getJSONArray("data");

                        ArrayList<AppInfo> apps = new ArrayList<>(jsonArray.length());

                        // The catch covers the whole loop and the callback, so one bad entry drops
                        // the entire list and onAppsReceived is not called.
                        try {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject appJSON = (JSONObject) jsonArray.get(i);
                                String appId = appJSON.getString("appId");
                                String appName = appJSON.getString("name");

                                AppInfo app = new AppInfo(appId);
                                app.setName(appName);

                                apps.add(app);
                            }

                            listener.onAppsReceived(apps);
                        } catch (Exception e) {
                            // a malformed app list is ignored
                        }
                    } else if (event.equalsIgnoreCase("ms.remote.imeEnd")) {
                        touchEnabled = true;

                        // close keyboard
                        TextInputStatusInfo textInputStatusInfo = new TextInputStatusInfo();
                        textInputStatusInfo.setFocused(false);

                        // Keyboard end turns touch back on and reports the field as unfocused.
                        listener.onOpenKeyboard(textInputStatusInfo);
                    } else if (event.equalsIgnoreCase("ms.channel.unauthorized")) {
                        listener.onConnectDenied();
                    } else if (event.equalsIgnoreCase("ms.error")) {
                        // Denied or "no authorized"
                        String data = json.getString("data");
                        // Only the exact text "no authorized", in any case, counts as a denial;
                        // other error data is ignored.
                        if (data.equalsIgnoreCase("no authorized")) {
                            listener.onConnectDenied();
                        }
                    } else if (event.equalsIgnoreCase("ms.channel.timeOut")) {
                        listener.onConnectTimeout();
                    } else if (event.equalsIgnoreCase("ms.remote.imeUpdate")) {
                        // The update carries the field's current text as Base64, decoded as UTF-8
                        // into the status content.
                        String data = json.getString("data");
                        byte[] bytesData = Base64.decode(data, Base64.DEFAULT);
                        String strData = new String(bytesData, StandardCharsets.UTF_8);

                        TextInputStatusInfo textInputStatusInfo = new TextInputStatusInfo();
                        textInputStatusInfo.setContent(strData);
                        textInputStatusInfo.setFocused(true);

                        listener.onOpenKeyboard(textInputStatusInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        if (replaced != null) {
            replaced.close(1000, null);
        }

        this.client.dispatcher().executorService().shutdown();
    }

    @Override
    public void disconnect() {
        if (!isConnected())
            return;

        // The field is cleared before onClosed runs; that callback then sees null, passes its
        // replacement check and still calls onClose.
        socket.close(1000, null);
        socket = null;
    }

    @Override
    public boolean isConnected() {
        // True from the moment newWebSocket returns until close, failure or disconnect clears the
        // field, so it can be true before the handshake has finished.
        return socket != null;
    }

    @Override
    public void setListener(SamsungSocketClientListener listener) {
        this.listener = listener;
    }

    @Override
    public void sendData(Object data) {
        if (data == null || !isConnected())
            return;

        // Builder messages are JSONObjects, so toString() yields the JSON text that goes on the
        // wire.
        socket.send(data.toString());
    }

    @Override
    public boolean touchEnabled() {
        return touchEnabled;
    }

    @Override
    public SamsungMessageBuilder getMessageBuilder() {
        return this.messageBuilder;
    }

    private class WebSocketMessageBuilder implements SamsungMessageBuilder {
        /**
         * Matches the four arrow key codes in any letter case; null is not a direction key.
         */
        private boolean isDirectionKey(String keyCode) {
            if (keyCode == null)
                return false;

            return keyCode.equalsIgnoreCase("KEY_DOWN")
                    || keyCode.equalsIgnoreCase("KEY_UP")
                    || keyCode.equalsIgnoreCase("KEY_LEFT")
                    || keyCode.equalsIgnoreCase("KEY_RIGHT");
        }

        @Override
        public Object authenticationData() {
            return null;
        }

        @Override
        public Object keepAliveData() {
            // A ping needs the session ID from the connect event, so before that event this
            // returns null and sendData sends nothing.
            if (sessionId == null || sessionId.length() == 0)
                return null;

            try {
                JSONObject reply = new JSONObject();

                reply.put("method", "ms.channel.emit");

                JSONObject params = new JSONObject();
                params.put("event", "channel.ping");
                params.put("data", "msfVersion2");
                params.put("to", sessionId);

                reply.put("params", params);

                return reply;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public Object endInputData() {
            try {
                JSONObject reply = new JSONObject();

                reply.put("method", "ms.remote.control");

                JSONObject params = new JSONObject();
                params.put("TypeOfRemote", "SendInputEnd");

                reply.put("params", params);

                return reply;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public Object appListData() {
            // The reply comes back as an "ed.installedApp.get" event and is handled in onMessage.
            try {
                JSONObject reply = new JSONObject();

                reply.put("method", "ms.channel.emit");

                JSONObject params = new JSONObject();
                params.put("event", "ed.installedApp.get");
                params.put("to", "host");

                reply.put("params", params);

                return reply;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public Object touchMoveData(Point from, Point to) {
            try {
                JSONObject reply = new JSONObject();

                reply.put("method", "ms.remote.control");

                JSONObject params = new JSONObject();
                params.put("Cmd", "Move");
                params.put("TypeOfRemote", "ProcessMouseDevice");

                // Only the start point and the current time in milliseconds are placed in
                // Position.
                JSONObject position = new JSONObject();
                position.put("x", from.x);
                position.put("y", from.y);
                position.put("Time", System.currentTimeMillis());

                params.put("Position", position);

                reply.put("params", params);

                return reply;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public Object touchReleaseData(Point point) {
            return null;
        }

        @Override
        public Object releaseKeyCodeData(String keyCode) {
            if (keyCode == null || keyCode.length() == 0)
                return null;

            // Only arrow keys get a Release message, matching the Press that remoteKeyCodeData
            // sends while touch is enabled; other keys return null.
            if (isDirectionKey(keyCode)) {
                try {
                    JSONObject reply = new JSONObject();

                    reply.put("method", "ms.remote.control");

                    JSONObject params = new JSONObject();
                    params.put("Cmd", "Release");
                    params.put("DataOfCmd", keyCode);
                    params.put("Option", "false");
                    params.put("TypeOfRemote", "SendRemoteKey");

                    reply.put("params", params);

                    return reply;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        public Object moveKeyCodeData(String command) {
            return null;
        }

        @Override
        public Object remoteKeyCodeData(String keyCode) {
            if (keyCode == null || keyCode.length() == 0)
                return null;

            // These keys switch touch off before the command is chosen, so a later arrow key is
            // sent as Click until a touch event turns it back on.
            if ("KEY_HOME".equalsIgnoreCase(keyCode) || "KEY_SEARCH".equalsIgnoreCase(keyCode) || "KEY_MENU".equalsIgnoreCase(keyCode)) {
                touchEnabled = false;
            }

            String command = "Click";

            // KEY_UP with touch enabled is sent as Press and then needs releaseKeyCodeData; with
            // touch disabled it is sent as Click, like every other key.
            if (isDirectionKey(keyCode) && touchEnabled) {
                command = "Press";
            }

            try {
                JSONObject reply = new JSONObject();

                reply.put("method", "ms.remote.control");

                JSONObject params = new JSONObject();
                params.put("Cmd", command);
                params.put("DataOfCmd", keyCode);
                params.put("Option", "false");
                params.put("TypeOfRemote", "SendRemoteKey");

                reply.put("params", params);

                return reply;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public Object sendStringData(String data) {
            if (data == null)
                return null;

            try {
                JSONObject reply = new JSONObject();

                String base64Data = Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

                reply.put("method", "ms.remote.control");

                JSONObject params = new JSONObject();
                // Here the Base64 text goes in Cmd and the encoding name in DataOfCmd.
                params.put("Cmd", base64Data);
                params.put("TypeOfRemote", "SendInputString");
                params.put("DataOfCmd", "base64");

                reply.put("params", params);

                return reply;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public Object registerRemoteControlData() {
            // Nothing is registered on this transport; the channel sends events without it.
            return null;
        }
    }

}
