/*
 * Connects over Socket.IO to the TV's companion endpoint and exchanges encrypted remote-control
 * messages with it. connect() opens the socket and, once it is up, sends a registerPush request so
 * that the TV starts delivering "receivePush" events. Those events are decrypted with the service
 * config's session key and turned into keyboard open or close callbacks on the listener. The inner
 * message builder wraps every outgoing command with the same session key and the numeric session
 * ID, so both values must be in the config before any message is built.
 */
package com.connectsdk.service.samsung;

import android.graphics.Point;
import android.util.Base64;

import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.service.SamsungService;
import com.connectsdk.service.config.SamsungServiceConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.samsung.smartview.service.pairing.api.SecurePairingApi;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

class SocketIoSamsungClient implements SamsungSocketClient {

    private final SocketMessageBuilder messageBuilder = new SocketMessageBuilder();
    private SamsungSocketClientListener listener;
    /**
     * Null until connect() creates it, and set back to null by onDisconnect, so isConnected() goes
     * false once the server drops the link.
     */
    private SocketIO socket;
    private final SamsungService service;

    public SocketIoSamsungClient(SamsungService service) {
        this.service = service;
    }

    @Override
    public void connect() {
        // A second connect() while connected returns early, so two sockets are never opened at
        // once.
        if (isConnected())
            return;

        String url = String.format("http://%s:%s/com.samsung.companion",
                service.getServiceDescription().getIpAddress(),
                service.getServiceDescription().getPort());

        try {
            socket = new SocketIO(url);
            socket.connect(new IOCallback() {

                @Override
                public void onMessage(JsonElement json, IOAcknowledge ack) {
                    // leave empty
                }

                @Override
                public void onMessage(String data, IOAcknowledge ack) {
                    // leave empty
                }

                @Override
                public void onError(SocketIOException socketIOException) {
                    // an error before the connection is up means it failed; a connected socket
                    // reports its end through onDisconnect
                    if (!isConnected() && listener != null) {
                        listener.onClose();
                    }
                }

                @Override
                public void onDisconnect() {
                    // Clearing the field lets isConnected() report false and lets the next
                    // connect() build a fresh SocketIO.
                    socket = null;
                    if (listener != null) {
                        listener.onClose();
                    }
                }

                @Override
                public void onConnect() {
                    if (listener != null) {
                        listener.onConnectSucceeded();
                    }

                    // Registration is sent only after the listener has been told, and it is what
                    // makes the TV push the events handled in on() below.
                    sendData(messageBuilder.registerRemoteControlData());
                }

                @Override
                public void on(String event, IOAcknowledge ack, JsonElement... args) {
                    // Only a "receivePush" event with at least one argument is decoded, and only
                    // while a listener is set, so pushes that arrive before setListener are
                    // dropped.
                    if( event == null) {
                        return;
                    }

                    if( !event.equals("receivePush") ) {
                        return;
                    }

                    if( args.length == 0 ) {
                        return;
                    }

                    if (listener == null) {
                        return;
                    }

                    // The first argument is a JSON byte list; brackets and quotes are stripped and
                    // the rest is split on commas, so ["[1,255]"] becomes the parts "1" and "255".
                    String data = args[0].toString();
                    data = data.replace("[", "")
                            .replace("]", "")
                            .replace("\"", "");
                    String[] dataParts = data.split(",");

                    if( dataParts.length == 0)
                        return;

                    byte[] bytes = new byte[dataParts.length];
                    for( int i = 0; i < dataParts.length; i++) {
                        // The casts undo the unsigned form written by wrapEncryptedMessage: "255"
                        // parses to 255 and becomes byte -1, while "1" stays 1.
                        bytes[i] = (byte)Integer.parseInt(dataParts[i]);
                    }

                    // The session key's UTF-8 bytes are the same key that wrapEncryptedMessage
                    // uses to encrypt outgoing bodies.
                    bytes = service.getSecurePairingApi().decryptbody1(
                            ((SamsungServiceConfig)service.getServiceConfig()).getSessionKey()
                                    .getBytes(StandardCharsets.UTF_8), bytes, bytes.length);

                    String bytesToStr = new String(bytes);
                    // Only the span from the first '{' to the last '}' is parsed, so any bytes
                    // around the JSON object are dropped; text with no braces gives indexOf -1 and
                    // substring fails.
                    String jsonBytesString = bytesToStr.substring(bytesToStr.indexOf("{"), bytesToStr.lastIndexOf("}") + 1);
                    JsonObject json = (JsonObject) JsonParser.parseString(jsonBytesString);

                    // Code 100 opens the keyboard and 101 closes it; 102 opens it with the current
                    // text; any other code is ignored.
                    int eventType = json.get("event").getAsInt();
                    if( eventType == 100 ) {
                        // open keyboard
                        TextInputStatusInfo textInputStatusInfo = new TextInputStatusInfo();
                        textInputStatusInfo.setFocused(true);

                        listener.onOpenKeyboard(textInputStatusInfo);
                    } else if( eventType == 101 ) {
                        //close keyboard
                        TextInputStatusInfo textInputStatusInfo = new TextInputStatusInfo();
                        textInputStatusInfo.setFocused(false);

                        listener.onCloseKeyboard(textInputStatusInfo);
                    } else if( eventType == 102 ) {
                        // For code 102, data1 holds the field's text as Base64, which is decoded
                        // as UTF-8 into the status content.
                        String data1 = json.get("data1").getAsString();

                        TextInputStatusInfo textInputStatusInfo = new TextInputStatusInfo();
                        textInputStatusInfo.setFocused(true);

                        // This exact value, in any letter case, is taken as an empty field and is
                        // not decoded.
                        if( data1.equalsIgnoreCase("aaa=") ) {
                            textInputStatusInfo.setContent("");
                            listener.onOpenKeyboard(textInputStatusInfo);
                        } else {
                            byte[] byteContent = Base64.decode(data1, Base64.DEFAULT);
                            String content = new String(byteContent, StandardCharsets.UTF_8);
                            textInputStatusInfo.setContent(content);
                            listener.onOpenKeyboard(textInputStatusInfo);
                        }
                    }
                }
            });
        } catch (MalformedURLException e) {
            // A malformed URL leaves the field unchanged and gives the listener no callback.
            e.printStackTrace();
        }
    }

    @Override
    public void disconnect() {
        // The field is read once so the null check and the disconnect call use the same object,
        // even if onDisconnect clears the field in between.
        SocketIO socket = this.socket;
        if (socket == null || !socket.isConnected())
            return;

        socket.disconnect();
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    @Override
    public boolean touchEnabled() {
        // This client always reports touch as enabled, unlike the WebSocket client, which tracks
        // it from events.
        return true;
    }

    @Override
    public void sendData(Object data) {
        SocketIO socket = this.socket;
        if (data == null || socket == null || !socket.isConnected())
            return;

        // The cast holds for every non-null value the message builder returns, since
        // wrapEncryptedMessage returns a String.
        socket.send((String) data);
    }

    @Override
    public SamsungMessageBuilder getMessageBuilder() {
        return this.messageBuilder;
    }

    @Override
    public void setListener(SamsungSocketClientListener listener) {
        this.listener = listener;
    }

    /**
     * Inner class, so it reads the session key and ID from the enclosing client's service each
     * time a message is built.
     */
    private class SocketMessageBuilder implements SamsungMessageBuilder {

        /**
         * Encrypts the body's JSON text and wraps the result as
         * {"name":name,"args":[{"Session_Id":id,"body":"[..]"}]}, returned as a String.
         */
        private Object wrapEncryptedMessage(String name, Object body) {
            SamsungServiceConfig serviceConfig = (SamsungServiceConfig) service.getServiceConfig();
            byte[] sessionKey = serviceConfig.getSessionKey().getBytes(StandardCharsets.UTF_8);
            // The session ID must be a decimal integer; otherwise parseInt throws before anything
            // is built.
            Integer sessionId = Integer.parseInt(serviceConfig.getSessionID());

            byte[] bodyData = service.getSecurePairingApi().encryptbody1(sessionKey, body
                            .toString().getBytes(StandardCharsets.UTF_8), body
                    .toString().getBytes(StandardCharsets.UTF_8).length);
            // Each encrypted byte is written as an unsigned decimal, so the bytes {1,-1} become
            // "[1,255]", which is the form that on() parses back.
            String strData = "[";
            for (int i = 0; i < bodyData.length; i++) {
                strData += String.valueOf(bodyData[i] & 0xFF);
                strData += i < bodyData.length - 1 ? "," : "]";
            }

            JsonObject argsData = new JsonObject();
            argsData.addProperty("Session_Id", sessionId);
            argsData.addProperty("body", strData);

            JsonObject args = new JsonObject();
            args.addProperty("name", name);

            JsonArray argsArray = new JsonArray();
            argsArray.add(argsData);

            args.add("args", argsArray);

            return args.toString();
        }

        /**
         * Builds a SendRemoteKey body; keyCode goes in param3 and the press phase in param2, and a
         * null keyCode yields null, which sendData ignores.
         */
        Object buildRemoteKeyMessage(String keyCode, String command, boolean additionalParam4) {
            if (keyCode == null)
                return null;

            JsonObject body = new JsonObject();
            body.addProperty("plugin", "RemoteControl");
            body.addProperty("version", "1.000");
            body.addProperty("api", "SendRemoteKey");
            body.addProperty("param1", "");
            body.addProperty("param2", command);
            body.addProperty("param3", keyCode);

            JsonObject message = new JsonObject();
            // true gives a PUT with param4 "" (used for Click); false gives a POST typed EMP with
            // API Execute and param4 false (used for Press and Release).
            if (additionalParam4) {
                body.addProperty("param4", "");
                message.addProperty("method", "PUT");
            } else {
                body.addProperty("param4", Boolean.FALSE);
                message.addProperty("method", "POST");
                message.addProperty("type", "EMP");
                message.addProperty("API", "Execute");
            }

            message.add("body", body);

            return wrapEncryptedMessage("callCommon", message);
        }

        @Override
        public Object authenticationData() {
            return null;
        }

        @Override
        public Object keepAliveData() {
            return null;
        }

        @Override
        public Object endInputData() {
            JsonObject body = new JsonObject();
            body.addProperty("plugin", "RemoteControl");
            body.addProperty("version", "1.000");
            body.addProperty("api", "SendInputEnd");
            body.addProperty("param1", "");
            body.addProperty("param2", "");
            body.addProperty("param3", "");
            body.addProperty("param4", "");

            JsonObject message = new JsonObject();
            message.addProperty("method", "PUT");
            message.add("body", body);

            return wrapEncryptedMessage("callCommon", message);
        }

        @Override
        public Object appListData() {
            return null;
        }

        @Override
        public Object touchMoveData(Point from, Point to) {
            // Locale.US keeps the digits ASCII; from (10,20) to (15,25) becomes "10,20,15,25".
            String direction = String.format(Locale.US, "%d,%d,%d,%d",
                    from.x, from.y, to.x, to.y);

            JsonObject body = new JsonObject();
            body.addProperty("plugin", "RemoteControl");
            body.addProperty("version", "1.000");
            body.addProperty("api", "SendRemoteKey");
            body.addProperty("param1", "ProcessTouchDevice");
            body.addProperty("param2", "move");
            body.addProperty("param3", direction);

            JsonObject message = new JsonObject();
            message.addProperty("method", "POST");
            message.addProperty("type", "EMP");
            message.addProperty("API", "Execute");
            message.add("body", body);

            return wrapEncryptedMessage("callCommon", message);
        }

        @Override
        public Object touchReleaseData(Point point) {
            return null;
        }

        @Override
        public Object moveKeyCodeData(String keyCode) {
            // Press and Release go out as POST messages, while the Click sent by remoteKeyCodeData
            // uses the PUT form.
            return buildRemoteKeyMessage(keyCode, "Press", false);
        }

        @Override
        public Object remoteKeyCodeData(String keyCode) {
            return buildRemoteKeyMessage(keyCode, "Click", true);
        }

        @Override
        public Object releaseKeyCodeData(String keyCode) {
            return buildRemoteKeyMessage(keyCode, "Release", false);
        }

        @Override
        public Object sendStringData(String data) {
            if (data == null)
                return null;

            // The text is sent as Base64 of its UTF-8 bytes, and param3 names that encoding for
            // the receiver.
            String base64Data = Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

            JsonObject body = new JsonObject();
            body.addProperty("plugin", "RemoteControl");
            body.addProperty("version", "1.000");
            body.addProperty("api", "SendKeyString");
            body.addProperty("param1", "");
            body.addProperty("param2", base64Data);
            body.addProperty("param3", "base64");
            body.addProperty("param4", "");

            JsonObject message = new JsonObject();
            message.addProperty("method", "PUT");
            message.add("body", body);

            return wrapEncryptedMessage("callCommon", message);
        }

        @Override
        public Object registerRemoteControlData() {
            // This message is not a callCommon command; it is sent under the name "registerPush"
            // and asks for EMP events from the RemoteControl plugin.
            JsonObject data = new JsonObject();
            data.addProperty("eventType", "EMP");
            data.addProperty("plugin", "RemoteControl");

            return wrapEncryptedMessage("registerPush", data);
        }
    }
}
