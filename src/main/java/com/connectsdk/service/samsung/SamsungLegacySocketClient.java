/*
 * Drives a raw TCP remote-control session over the async socket library. connect resolves the
 * device address from the service description and opens the socket. handleConnectCompleted
 * installs the data, close and end callbacks and at once sends the authentication frame; later
 * frames come from the inner message builder and are written with sendData. Incoming buffers are
 * matched by byte pattern and turned into listener calls for access results, keyboard open or
 * close, and keyboard text. The socket field is the shared state: it is set only after a
 * successful connect and cleared on failure, close or end.
 */
package com.connectsdk.service.samsung;

import android.graphics.Point;
import android.util.Base64;
import android.util.Log;

import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.service.SamsungService;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.ConnectCallback;
import com.koushikdutta.async.callback.DataCallback;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

/**
 * Raw TCP client for the legacy remote protocol. Outgoing frames are built as strings, one char
 * per protocol byte, then converted with getBytes(ISO_8859_1).
 */
public class SamsungLegacySocketClient implements SamsungSocketClient {

    /**
     * Every frame the builder produces starts with a zero char followed by this string,
     * length-prefixed.
     */
    private static final String APP_STRING = "iphone.iapp.samsung";
    /**
     * Number of leading chars dropped from keyboard text once the app name is removed.
     */
    private static final int STRING_HEADER_PAYLOAD = 6;

    /**
     * The byte patterns below are searched for anywhere in an incoming buffer, not only at its
     * start.
     */
    private static final byte[] ACCESS_GRANTED_BYTES =
            new byte[]{100, 0x00, 0x01, 0x00};
    private static final byte[] ACCESS_DENIED_BYTES =
            new byte[]{100, 0x00, 0x00, 0x00};
    private static final byte[] ACCESS_TIMEOUT_OR_CANCELLED_BYTES =
            new byte[]{101, 0x00};
    private static final byte[] OPEN_KEY_BOARD_BYTES =
            new byte[]{0x00, (byte) 0xc8, 0x00, 0x02};
    private static final byte[] CLOSE_KEY_BOARD_BYTES =
            new byte[]{0x00, (byte) 0xc8, 0x00, 0x01, 0x00, 0x02, 0x00};
    private static final byte[] KEY_BOARD_SYNC_BYTES =
            new byte[]{0x00, 0x03};
    private static final byte[] REMOTE_COMMAND_SEND_DATA_BYTES =
            new byte[]{0x04, 0x00, 0x00, 0x00};
    private static final byte[] HARDWARE_REMOTE_COMMAND_SEND_DATA_BYTES =
            new byte[]{0x03, 0x00, 0x00, 0x00};

    private final SamsungService service;

    private final LegacyMessageBuilder messageBuilder;
    /**
     * Set only by a successful connect and cleared by a failed connect, a close or an end;
     * isConnected and sendData rely on this.
     */
    private AsyncSocket socket;
    /**
     * May be null; until a listener is set, incoming data is ignored and close events are not
     * reported.
     */
    private SamsungSocketClientListener listener;

    public SamsungLegacySocketClient(SamsungService service) {
        this.service = service;
        this.messageBuilder = new LegacyMessageBuilder();
    }

    /**
     * Does a byte-pattern search by turning both arrays into strings with the default charset and
     * using contains. Null or empty input on either side gives false, so an empty buffer matches
     * nothing.
     */
    private boolean foundBytes(byte[] haystack, byte[] needle) {
        boolean result = false;

        if (haystack != null && haystack.length > 0 && needle != null && needle.length > 0) {
            String haystackString = new String(haystack);
            String needleString = new String(needle);
            result = haystackString.contains(needleString);
        }

        return result;
    }

    /**
     * Runs from the connect callback. On failure it reports onClose, so listeners see a failed
     * connect the same way as a dropped one.
     */
    private void handleConnectCompleted(Exception e, AsyncSocket socket) {
        if (e != null) {
            this.socket = null;
            SamsungSocketClientListener listener = this.listener;
            if (listener != null) {
                listener.onClose();
            }

            return;
        }

        // The socket must be stored before the callbacks and the auth frame, because sendData
        // reads this field and would drop the frame while it is still null.
        this.socket = socket;

        this.socket.setDataCallback(new DataCallback() {
            @Override
            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                // Without a listener the buffer is dropped unread.
                if (listener == null) {
                    return;
                }

                byte[] incomingData = bb.getAllByteArray();
                // Tests run in this order and the first match wins, so a buffer holding several
                // patterns is handled only by the earliest; the short keyboard sync pattern is
                // checked last.
                if (foundBytes(incomingData, REMOTE_COMMAND_SEND_DATA_BYTES)) {
                    // ignore remote command bytes.
                } else if (foundBytes(incomingData, HARDWARE_REMOTE_COMMAND_SEND_DATA_BYTES)) {
                    // ignore hardware remote command bytes.
                } else if (foundBytes(incomingData, ACCESS_GRANTED_BYTES)) {
                    // Access results arrive here in reply to the auth frame sent at the end of
                    // handleConnectCompleted.
                    listener.onConnectSucceeded();
                } else if (foundBytes(incomingData, ACCESS_DENIED_BYTES)) {
                    listener.onConnectDenied();
                } else if (foundBytes(incomingData, ACCESS_TIMEOUT_OR_CANCELLED_BYTES)) {
                    listener.onConnectTimeout();
                } else if (foundBytes(incomingData, OPEN_KEY_BOARD_BYTES)) {
                    TextInputStatusInfo keyboardInfo = new TextInputStatusInfo();
                    keyboardInfo.setFocused(true);
                    listener.onOpenKeyboard(keyboardInfo);
                } else if (foundBytes(incomingData, CLOSE_KEY_BOARD_BYTES)) {
                    TextInputStatusInfo keyboardInfo = new TextInputStatusInfo();
                    keyboardInfo.setFocused(false);
                    listener.onCloseKeyboard(keyboardInfo);
                } else if (foundBytes(incomingData, KEY_BOARD_SYNC_BYTES)) {
                    // Stays empty when the payload equals the marker compared below, so the
                    // listener then gets empty content.
                    String currentString = "";
                    String dataString = new String(incomingData);

                    String appName = new String(new byte[]{0x02, 0x0c, 0x00 /*len*/,
                            0x69, 0x61, 0x70, 0x70, 0x2e, 0x73, 0x61, 0x6d, 0x73, 0x75, 0x6e, 0x67 /*'iapp.samsung'*/});

                    // Both indexes locate the app name header, and they differ only when it occurs
                    // more than once in one buffer.
                    int appIdx = dataString.indexOf(appName);
                    int lastIdx = dataString.lastIndexOf(appName);

                    // If the appName is found more than once, only keep the string
                    // up to its last instance
                    if (appIdx != lastIdx) {
                        dataString = dataString.substring(0, lastIdx);
                    }

                    // Strip every occurrence of the app name; the base64 string follows it.
                    dataString = dataString.replaceAll(appName, "");

                    // if string is longer than the base header payload grab just the payload
                    if (dataString.length() > STRING_HEADER_PAYLOAD) {
                        dataString = dataString.substring(STRING_HEADER_PAYLOAD);
                    }

                    // A result of six chars or fewer skips the header cut and reaches this
                    // comparison whole.
                    if (!dataString.equalsIgnoreCase("aa==")) {
                        byte[] data = Base64.decode(dataString, Base64.DEFAULT);
                        currentString = new String(data, StandardCharsets.UTF_8);
                        // Control characters left after decoding, such as line breaks, are removed
                        // before the text is reported.
                        currentString = currentString.replaceAll("\\p{Cc}", "");
                    }

                    TextInputStatusInfo textInputStatusInfo = new TextInputStatusInfo();
                    textInputStatusInfo.setContent(currentString);
                    textInputStatusInfo.setFocused(true);
                    // Keyboard text is reported through onOpenKeyboard with focus set, the same
                    // callback used when the keyboard opens.
                    listener.onOpenKeyboard(textInputStatusInfo);
                }
            }
        });

        // Close and end both clear the socket and report onClose, so isConnected turns false
        // whichever way the connection ends.
        this.socket.setClosedCallback(ex -> {
            this.socket = null;
            SamsungSocketClientListener listener = this.listener;

            if (listener != null) {
                listener.onClose();
            }
        });

        this.socket.setEndCallback(ex -> {
            this.socket = null;
            SamsungSocketClientListener listener = this.listener;

            if (listener != null) {
                listener.onClose();
            }
        });

        // Authentication is sent at once, and its outcome comes back as data routed by the
        // callback above.
        sendData(messageBuilder.authenticationData());
    }

    @Override
    public void connect() {
        // Returns without any listener call when already connected, when there is no service, or
        // when the description has no IP address.
        if (isConnected()) {
            return;
        }

        if (service == null) {
            return;
        }

        String ipAddress = service.getServiceDescription().getIpAddress();

        if (ipAddress == null || ipAddress.length() == 0) {
            return;
        }

        int port = service.getServiceDescription().getPort();
        // The connection completes asynchronously on the library's default server, and the result
        // goes to handleConnectCompleted.
        AsyncServer.getDefault().connectSocket(ipAddress, port, new ConnectCallback() {
            @Override
            public void onConnectCompleted(Exception e, AsyncSocket socket) {
                handleConnectCompleted(e, socket);
            }
        });
    }

    @Override
    public void disconnect() {
        // A local copy is checked and closed, so the close callback clearing the field does not
        // affect this call.
        AsyncSocket socket = this.socket;
        if (socket == null || !socket.isOpen()) {
            return;
        }

        socket.close();
    }

    @Override
    public boolean isConnected() {
        return socket != null && socket.isOpen();
    }

    @Override
    public void sendData(Object data) {
        AsyncSocket socket = this.socket;
        // Null data is dropped, which makes the builder methods that return null silent no-ops on
        // this transport.
        if (data == null || socket == null || !socket.isOpen()) {
            return;
        }

        // Data must be a String; ISO-8859-1 turns each char from 0 to 255 into exactly one byte,
        // which is how the builder's char-per-byte frames reach the wire.
        Util.writeAll(socket, ((String) data).getBytes(StandardCharsets.ISO_8859_1), null);
    }

    @Override
    public SamsungMessageBuilder getMessageBuilder() {
        return messageBuilder;
    }

    @Override
    public void setListener(SamsungSocketClientListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean touchEnabled() {
        return true;
    }

    /**
     * Builds frames as strings in which every char stands for one byte, for sendData to encode.
     */
    private class LegacyMessageBuilder implements SamsungMessageBuilder {

        /**
         * Layout: chars 0x64 and 0x00, then the three values, each base64 encoded and
         * length-prefixed.
         */
        private String buildAuthPayload(String ip, String macAddress, String appNameString) {
            StringWriter payloadWriter = new StringWriter();
            payloadWriter.write(0x64);
            payloadWriter.write(0x00);

            writeBase64String(payloadWriter, ip);
            writeBase64String(payloadWriter, macAddress);
            writeBase64String(payloadWriter, appNameString);
            payloadWriter.flush();

            return payloadWriter.toString();
        }

        /**
         * Turns bytes into uppercase hex, high nibble first; for example 0x2C becomes the chars 2
         * and C.
         */
        private char[] toHexChars(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            final char[] hexArray = "0123456789ABCDEF".toCharArray();

            for (int j = 0; j < bytes.length; j++) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
                hexChars[j * 2] = hexArray[v >> 4];
            }

            return hexChars;
        }

        /**
         * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
         * none exists or listing the interfaces fails.
         */
        private String localIpAddress() {
            String ip = null;

            try {
                for (Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces(); eni.hasMoreElements(); ) {
                    NetworkInterface ni = eni.nextElement();
                    Enumeration<InetAddress> en = ni.getInetAddresses();

                    while (en.hasMoreElements()) {
                        InetAddress inetAddress = en.nextElement();

                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            ip = inetAddress.getHostAddress();
                            return ip;
                        }
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }

            return ip;
        }

        /**
         * Logs the frame as hex. It encodes with UTF-8, so chars above 127 show as two bytes here
         * while sendData sends them as one.
         */
        private void logPayload(StringWriter payloadWriter) {
            if (payloadWriter == null) {
                return;
            }

            byte[] bytePayload = payloadWriter.toString().getBytes(StandardCharsets.UTF_8);
            Log.d("Payload: ", String.valueOf(toHexChars(bytePayload)));
        }

        /**
         * Key frame body: three zero chars, then the key code base64 encoded with its length
         * prefix.
         */
        private String remoteKeyPayload(String keyCode) {
            StringWriter payloadWriter = new StringWriter();
            payloadWriter.write(0x00);
            payloadWriter.write(0x00);
            payloadWriter.write(0x00);

            writeBase64String(payloadWriter, keyCode);
            return payloadWriter.toString();
        }

        /**
         * Encodes the UTF-8 bytes with Android Base64 DEFAULT flags, which end the output with a
         * line break that is counted in the length prefix.
         */
        private void writeBase64String(Writer writer, String originalString) {
            byte[] bytes = originalString.getBytes(StandardCharsets.UTF_8);
            String encodeToString = Base64.encodeToString(bytes, Base64.DEFAULT);
            writeLengthPrefixedString(writer, encodeToString);
        }

        /**
         * Writes the int as four chars, lowest byte first; for example 300 gives 0x2C, 0x01, 0x00,
         * 0x00. Masking with 0xFF keeps negative bytes in 0 to 255 so each char encodes back to
         * one byte.
         */
        private void writeIntLittleEndian(StringWriter payloadWriter, int val) {
            ByteBuffer order = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            byte[] array = order.putInt(val).array();

            for (int i = 0; i < 4; i++) {
                payloadWriter.write(array[i] & 0xFF);
            }
        }

        /**
         * Writes the length as one char then a zero char, a two-byte little-endian count that
         * holds lengths up to 255, then the text. Example: APP_STRING has 19 chars, giving 19, 0,
         * then the string. A null string writes nothing at all.
         */
        private void writeLengthPrefixedString(Writer writer, String stringForWriting) {
            if (stringForWriting == null) {
                return;
            }

            try {
                writer.write(stringForWriting.length());
                writer.write(0x00);
                writer.write(stringForWriting);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Frame: a zero char, the app string, then the auth payload from buildAuthPayload nested
         * as one more length-prefixed string, with the unique id filling the parameter named
         * macAddress.
         */
        @Override
        public Object authenticationData() {
            String localIp = localIpAddress();
            String uuid = com.connectsdk.core.Util.uniqueID();
            String appNameString = "Remotie";

            StringWriter payloadWriter = new StringWriter();
            payloadWriter.write(0x00);

            writeLengthPrefixedString(payloadWriter, APP_STRING);

            String authPayload = buildAuthPayload(localIp, uuid, appNameString);
            writeLengthPrefixedString(payloadWriter, authPayload);

            return payloadWriter.toString();
        }

        @Override
        public Object appListData() {
            return null;
        }

        @Override
        public Object endInputData() {
            StringWriter payloadWriter = new StringWriter();
            payloadWriter.write(0x00);

            writeLengthPrefixedString(payloadWriter, APP_STRING);

            // The first two bytes, 8 and 0, equal the count of bytes that follow in this array.
            byte[] textInputCommand = new byte[]{0x08, 0x00, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
            for (byte b : textInputCommand) {
                payloadWriter.write(b);
            }

            return payloadWriter.toString();
        }

        @Override
        public Object keepAliveData() {
            return null;
        }

        @Override
        public Object remoteKeyCodeData(String keyCode) {
            // Null or empty key codes yield null, which sendData ignores.
            if (keyCode == null) {
                return null;
            }

            if (keyCode.length() == 0) {
                return null;
            }

            StringWriter payloadWriter = new StringWriter();
            payloadWriter.write(0x00);

            writeLengthPrefixedString(payloadWriter, APP_STRING);
            writeLengthPrefixedString(payloadWriter, remoteKeyPayload(keyCode));

            return payloadWriter.toString();
        }

        @Override
        public Object moveKeyCodeData(String keyCode) {
            return null;
        }

        @Override
        public Object registerRemoteControlData() {
            return null;
        }

        @Override
        public Object releaseKeyCodeData(String keyCode) {
            return null;
        }

        @Override
        public Object sendStringData(String stringValue) {
            if (stringValue == null) {
                return null;
            }

            StringWriter payloadWriter = new StringWriter();
            payloadWriter.write(0x00);

            writeLengthPrefixedString(payloadWriter, APP_STRING);

            // Header: 7 plus the text's char count, then 0, 1, 0, then the base64 length as one
            // char and a zero char; for the text hi the first char is 9.
            payloadWriter.write(0x07 + stringValue.length());
            payloadWriter.write(0x00);
            payloadWriter.write(0x01);
            payloadWriter.write(0x00);

            byte[] bytes = stringValue.getBytes(StandardCharsets.UTF_8);
            final String encodeToBase64 = Base64.encodeToString(bytes, Base64.NO_PADDING);
            payloadWriter.write(encodeToBase64.length());

            payloadWriter.write(0x00);
            payloadWriter.write(encodeToBase64);

            return payloadWriter.toString();
        }

        /**
         * Builds the payload for a touch move from startPoint to endPoint.
         */
        @Override
        public Object touchMoveData(Point startPoint, Point endPoint) {
            StringWriter payloadWriter = new StringWriter();
            payloadWriter.write(0x00);

            writeLengthPrefixedString(payloadWriter, APP_STRING);

            // The first two bytes, 0x22 and 0, give 34, the count of bytes that follow: six header
            // bytes and seven four-byte ints.
            payloadWriter.write(0x22);
            payloadWriter.write(0x00);
            payloadWriter.write(0x07);
            payloadWriter.write(0x00);

            payloadWriter.write(0x0d);
            payloadWriter.write(0x00);
            payloadWriter.write(0x00);
            payloadWriter.write(0x00);

            // Coordinates go out as signed 32-bit little-endian values, start point before end
            // point.
            writeIntLittleEndian(payloadWriter, startPoint.x);
            writeIntLittleEndian(payloadWriter, startPoint.y);
            writeIntLittleEndian(payloadWriter, endPoint.x);
            writeIntLittleEndian(payloadWriter, endPoint.y);
            writeIntLittleEndian(payloadWriter, 0x01);
            writeIntLittleEndian(payloadWriter, 0x00);
            writeIntLittleEndian(payloadWriter, 0x00);

            logPayload(payloadWriter);

            return payloadWriter.toString();
        }

        @Override
        public Object touchReleaseData(Point endPoint) {
            StringWriter payloadWriter = new StringWriter();
            payloadWriter.write(0x00);

            writeLengthPrefixedString(payloadWriter, APP_STRING);

            // 0x1E is 30, the count of bytes that follow: six header bytes and six four-byte ints.
            payloadWriter.write(0x1E);
            payloadWriter.write(0x00);
            payloadWriter.write(0x07);
            payloadWriter.write(0x00);

            payloadWriter.write(0x0C);
            payloadWriter.write(0x00);
            payloadWriter.write(0x00);
            payloadWriter.write(0x00);

            // Only the end point is sent, and the four remaining ints are zero.
            writeIntLittleEndian(payloadWriter, endPoint.x);
            writeIntLittleEndian(payloadWriter, endPoint.y);
            writeIntLittleEndian(payloadWriter, 0x00);
            writeIntLittleEndian(payloadWriter, 0x00);
            writeIntLittleEndian(payloadWriter, 0x00);
            writeIntLittleEndian(payloadWriter, 0x00);

            logPayload(payloadWriter);

            return payloadWriter.toString();
        }
    }
}
