/*
 * Keeps a TLS remote-control session with one device on port 6466. start opens a TCP socket on the
 * default AsyncServer, and handleRemoteConnect wraps it in TLS using an SSLEngine that SSLUtils
 * builds from the androidtv raw resource, plus a trust-all manager. Once the handshake succeeds,
 * it installs the data, close and end callbacks and stores the socket in remoteSocket. Incoming
 * bytes collect in buffer and are cut into length-prefixed protobuf RemoteMessages, which
 * handleRemoteMessage dispatches: pings are answered, configure and set-active are replied to
 * using codeConnect, and app, power and error events go to the listener. Key presses and app links
 * are built as RemoteMessages and written through sendRemoteMessageData, and destroy stops the
 * default server and clears the shared state.
 */
package com.connectsdk.service.googletvv.v2;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.connectsdk.R;
import com.connectsdk.etc.helper.BytesUtil;
import com.connectsdk.etc.helper.SSLUtils;
import com.connectsdk.service.airplay.util.AirPlayVarInt;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.googletvv.GoogleTVServiceRemoteListener;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteAppLinkLaunchRequest;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteDirection;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteKeyCode;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteMessage;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemotePingResponse;
import com.google.protobuf.InvalidProtocolBufferException;
import com.koushikdutta.async.AsyncSSLSocket;
import com.koushikdutta.async.AsyncSSLSocketWrapper;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class GoogleTVV2ServiceRemoteHandler {

    /**
     * Set to null by destroy, so every callback path checks it before use.
     */
    private GoogleTVServiceRemoteListener listener;

    /**
     * Used both as the TCP connect port and as the peer port passed to the TLS handshake.
     */
    private final int port = 6466;
    private final String host;

    private final Context context;

    /**
     * Null until a TLS handshake succeeds and again after destroy; sendRemoteMessageData only
     * writes while this is set.
     */
    private AsyncSocket remoteSocket;

    /**
     * Bytes received but not yet consumed as a whole packet; carried over between onData calls.
     */
    private byte[] buffer = new byte[]{};

    /**
     * Taken from code1 of the device's RemoteConfigure and echoed back in the configure reply and
     * as the set-active value; stays 0 until the first configure arrives.
     */
    private int codeConnect;

    /**
     * Only stores its arguments; no connection is made until start is called.
     */
    public GoogleTVV2ServiceRemoteHandler(Context context, String host, GoogleTVServiceRemoteListener listener) {
        this.context = context;
        this.listener = listener;
        this.host = host;
    }

    /**
     * Receives the result of connectSocket, where either the exception or the socket is
     * meaningful; a connect error is reported as remoteDidFailConnect and nothing else happens.
     */
    private void handleRemoteConnect(Exception exception, AsyncSocket socket) {
        if (exception != null) {
            ServiceCommandError error = new ServiceCommandError(exception.getMessage());

            if (listener != null) {
                listener.remoteDidFailConnect(error);
            }
            return;
        }

        // Failures while building the trust manager or SSLEngine are caught by the outer catch and
        // also reported as remoteDidFailConnect.
        try {
            TrustManager[] trustManager = new TrustManager[]{SSLUtils.createTrustAllTrustManager()};
            SSLEngine sslEngine = SSLUtils.setupSSLEngine(context, R.raw.androidtv);

            // The anonymous callback also holds onData, onClosed and onEnded, so all socket events
            // for this session are handled here and share the outer buffer field.
            AsyncSSLSocketWrapper.handshake(socket, host, port, sslEngine, trustManager, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER, true, new AsyncSSLSocketWrapper.HandshakeCallback() {
                @Override
                public void onHandshakeCompleted(Exception e, AsyncSSLSocket socket) {
                    if (e != null) {
                        ServiceCommandError error = new ServiceCommandError(e.getMessage());

                        if (listener != null) {
                            listener.remoteDidFailConnect(error);
                        }
                        return;
                    }

                    // Callbacks are attached to the TLS socket, not the raw one, so onData sees
                    // decrypted bytes.
                    socket.setDataCallback((emitter, byteBufferList) -> {
                        onData(emitter, byteBufferList);
                    });

                    socket.setClosedCallback(e1 -> onClosed(e1));
                    socket.setEndCallback(e1 -> onEnded(e1));

                    // Assigned last: sends issued before this point find remoteSocket null and get
                    // a remoteDidDisconnect instead of a write.
                    remoteSocket = socket;
                }

                // Each packet is prefixed with a single length byte
                private void onData(DataEmitter emitter, ByteBufferList byteBufferList) {
                    // A chunk can hold part of a packet or several packets, so it is appended to
                    // the leftover bytes before any packet is cut.
                    byte[] data = byteBufferList.getAllByteArray();
                    buffer = BytesUtil.joinBytes(buffer, data);

                    // Needs the length byte plus at least one payload byte before a packet is
                    // attempted.
                    while (buffer.length > 1) {

                        // Read unsigned so lengths from 128 to 255 stay positive, for example 0x85
                        // gives 133 instead of -123.
                        int packageLength = Byte.toUnsignedInt(buffer[0]);

                        // Example: buffer [3, a, b, c, d] has length 5, and 3 + 1 = 4 <= 5, so the
                        // payload a, b, c is handled and [d] stays for the next pass.
                        if (packageLength + 1 <= buffer.length) {
                            byte[] packageReceived = Arrays.copyOfRange(buffer, 1, packageLength + 1);

                            handleRemoteMessage(packageReceived);

                            // An exact fit resets to an empty array, so the loop ends on the
                            // length check.
                            if (packageLength + 1 == buffer.length) {
                                buffer = new byte[]{};
                            } else {
                                buffer = Arrays.copyOfRange(buffer, packageLength + 1, buffer.length);
                            }

                        } else {
                            // Incomplete packet: buffer is left untouched until more data arrives.
                            break;
                        }
                    }
                }

                // Reports a disconnect with a null error when the socket closes without an
                // exception; remoteSocket is not cleared here.
                private void onClosed(Exception e) {
                    ServiceCommandError serviceCommandError = null;
                    if (e != null) {
                        serviceCommandError = new ServiceCommandError(e.getMessage());
                    }

                    if (listener != null) {
                        listener.remoteDidDisconnect(serviceCommandError);
                    }
                }

                // Same handling as onClosed, so a single close can reach the listener through both
                // callbacks.
                private void onEnded(Exception e) {
                    ServiceCommandError serviceCommandError = null;
                    if (e != null) {
                        serviceCommandError = new ServiceCommandError(e.getMessage());
                    }

                    if (listener != null) {
                        listener.remoteDidDisconnect(serviceCommandError);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ServiceCommandError error = new ServiceCommandError(e.getMessage());

            if (listener != null) {
                listener.remoteDidFailConnect(error);
            }
        }
    }

    /**
     * Parses one payload and acts only on the first matching field in the order below, since each
     * branch returns; messages with none of these fields are only logged, and unparseable ones are
     * dropped after printing the stack trace.
     */
    private void handleRemoteMessage(byte[] data) {
        try {
            RemoteMessageOuterClass.RemoteMessage message = RemoteMessageOuterClass.RemoteMessage.parseFrom(data);

            // Handled before the log call, so pings never reach the log; the reply echoes val1
            // unchanged.
            if (message.hasRemotePingRequest()) {
                int remotePingRequest = message.getRemotePingRequest().getVal1();
                sendPingResponse(remotePingRequest);
                return;
            }

            Log.d("GoogleTVV2", "Received message:" + message);

            // The reply carries codeConnect, which is still 0 if no configure has arrived yet.
            if (message.hasRemoteSetActive()) {
                sendRemoteSetActive();
                return;
            }

            // The listener is told the session is connected before codeConnect is stored and the
            // reply sent; codeConnect must be assigned before sendRemoteConfigure because that
            // method reads it.
            if (message.hasRemoteConfigure()) {

                if (listener != null) {
                    listener.remoteDidConnect();
                }

                codeConnect = message.getRemoteConfigure().getCode1();
                sendRemoteConfigure();

                return;
            }

            // The current foreground app package is read from the app info carried in the IME
            // key-inject message.
            if (message.hasRemoteImeKeyInject()) {
                RemoteMessageOuterClass.RemoteAppInfo appInfo = message.getRemoteImeKeyInject().getAppInfo();
                String appPackage = appInfo.getAppPackage();

                if (listener != null) {
                    listener.remoteDidReceiveCurrentAppID(appPackage);
                }
                return;
            }

            // started true maps to ActivePowerStatus, and false maps to OffPowerStatus.
            if (message.hasRemoteStart()) {
                boolean started = message.getRemoteStart().getStarted();
                PowerControl.PowerStatus status = started ? PowerControl.PowerStatus.ActivePowerStatus : PowerControl.PowerStatus.OffPowerStatus;

                if (listener != null) {
                    listener.remoteDidReceivePowerStatus(status);
                }

                return;
            }

            if (message.hasRemoteError()) {

                if (listener != null) {
                    // Only the error's message text reaches the listener, wrapped in a
                    // ServiceCommandError.
                    ServiceCommandError error = new ServiceCommandError(message.getRemoteError().getMessage().toString());
                    listener.remoteDidReceiveError(error);
                }

                return;
            }

        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a ping response that carries the same value the request held.
     */
    private void sendPingResponse(int value) {
        RemoteMessageOuterClass.RemotePingResponse remotePingResponse =
                RemotePingResponse.newBuilder().setVal1(value).build();

        RemoteMessageOuterClass.RemoteMessage remoteMessage =
                RemoteMessage.newBuilder().setRemotePingResponse(remotePingResponse).build();

        sendRemoteMessageData(remoteMessage);
    }

    /**
     * Describes this phone to the device: model, manufacturer and OS release from Build, plus the
     * host app's package name; unknown1 and unknown2 are sent with the fixed values shown.
     */
    private void sendRemoteConfigure() {
        RemoteMessageOuterClass.RemoteDeviceInfo remoteDeviceInfo = RemoteMessageOuterClass.RemoteDeviceInfo.newBuilder()
                .setModel(Build.MODEL)
                .setVendor(Build.MANUFACTURER)
                .setAppVersion(Build.VERSION.RELEASE)
                .setPackageName(context.getPackageName())
                .setUnknown1(1)
                .setUnknown2("1")
                .build();

        RemoteMessageOuterClass.RemoteConfigure remoteConfigure =
                RemoteMessageOuterClass.RemoteConfigure.newBuilder()
                        .setCode1(codeConnect)
                        .setDeviceInfo(remoteDeviceInfo)
                        .build();

        RemoteMessageOuterClass.RemoteMessage remoteMessage = RemoteMessageOuterClass.RemoteMessage.newBuilder()
                .setRemoteConfigure(remoteConfigure)
                .build();

        sendRemoteMessageData(remoteMessage);
    }

    /**
     * The completion goes to Util.writeAll and is null for the one-argument overload; without a
     * socket nothing is written, the listener gets remoteDidDisconnect(null), and the completion
     * is never called.
     */
    private void sendRemoteMessageData(RemoteMessageOuterClass.RemoteMessage remoteMessage, CompletedCallback completion) {
        if (remoteSocket != null) {
            byte[] bytes = remoteMessage.toByteArray();
            // the length goes first as a varint (protobuf's delimited form), one byte below 128
            ByteBuffer messagePackage = ByteBuffer.allocate(AirPlayVarInt.sizeBytes(bytes));
            AirPlayVarInt.encodeBytes(messagePackage, bytes);
            // on the socket's thread: a write from another thread while one is pending is dropped
            AsyncSocket socket = remoteSocket;
            socket.getServer().post(() -> Util.writeAll(socket, messagePackage.array(), completion));
        } else {
            if (listener != null) {
                listener.remoteDidDisconnect(null);
            }
        }
    }

    /**
     * Fire-and-forget form used by every sender in this class.
     */
    private void sendRemoteMessageData(RemoteMessageOuterClass.RemoteMessage remoteMessage) {
        sendRemoteMessageData(remoteMessage, null);
    }

    /**
     * Sends codeConnect back as the active value in reply to the device's set-active message.
     */
    private void sendRemoteSetActive() {
        RemoteMessageOuterClass.RemoteSetActive remoteSetActive = RemoteMessageOuterClass.RemoteSetActive.newBuilder()
                .setActive(codeConnect)
                .build();

        RemoteMessageOuterClass.RemoteMessage remoteMessage = RemoteMessageOuterClass.RemoteMessage.newBuilder()
                .setRemoteSetActive(remoteSetActive)
                .build();

        sendRemoteMessageData(remoteMessage);
    }

    /**
     * Maps SDK key codes to remote key codes. Some keys share a target: POWER and POWER_ON both
     * give KEYCODE_POWER, HDMI1 and KEY_HDMI both give HDMI_1, and CONFIRM and ENTER both give
     * DPAD_CENTER. Any key not listed stays KEYCODE_UNKNOWN, which sendKeyCode then drops.
     */
    private RemoteMessageOuterClass.RemoteKeyCode translatedKeyCode(KeyCode code) {
        RemoteKeyCode keyCode = RemoteKeyCode.KEYCODE_UNKNOWN;
        switch (code) {
            case NUM_0:
                keyCode = RemoteKeyCode.KEYCODE_0;
                break;
            case NUM_1:
                keyCode = RemoteKeyCode.KEYCODE_1;
                break;
            case NUM_2:
                keyCode = RemoteKeyCode.KEYCODE_2;
                break;
            case NUM_3:
                keyCode = RemoteKeyCode.KEYCODE_3;
                break;
            case NUM_4:
                keyCode = RemoteKeyCode.KEYCODE_4;
                break;
            case NUM_5:
                keyCode = RemoteKeyCode.KEYCODE_5;
                break;
            case NUM_6:
                keyCode = RemoteKeyCode.KEYCODE_6;
                break;
            case NUM_7:
                keyCode = RemoteKeyCode.KEYCODE_7;
                break;
            case NUM_8:
                keyCode = RemoteKeyCode.KEYCODE_8;
                break;
            case NUM_9:
                keyCode = RemoteKeyCode.KEYCODE_9;
                break;
            case POWER:
                keyCode = RemoteKeyCode.KEYCODE_POWER;
                break;
            case POWER_ON:
                keyCode = RemoteKeyCode.KEYCODE_POWER;
                break;
            case KEY_LEFT:
                keyCode = RemoteKeyCode.KEYCODE_DPAD_LEFT;
                break;
            case KEY_RIGHT:
                keyCode = RemoteKeyCode.KEYCODE_DPAD_RIGHT;
                break;
            case KEY_UP:
                keyCode = RemoteKeyCode.KEYCODE_DPAD_UP;
                break;
            case KEY_DOWN:
                keyCode = RemoteKeyCode.KEYCODE_DPAD_DOWN;
                break;
            case HOME:
                keyCode = RemoteKeyCode.KEYCODE_HOME;
                break;
            case HDMI1:
                keyCode = RemoteKeyCode.KEYCODE_TV_INPUT_HDMI_1;
                break;
            case HDMI2:
                keyCode = RemoteKeyCode.KEYCODE_TV_INPUT_HDMI_2;
                break;
            case HDMI3:
                keyCode = RemoteKeyCode.KEYCODE_TV_INPUT_HDMI_3;
                break;
            case HDMI4:
                keyCode = RemoteKeyCode.KEYCODE_TV_INPUT_HDMI_4;
                break;
            case KEY_HDMI:
                keyCode = RemoteKeyCode.KEYCODE_TV_INPUT_HDMI_1;
                break;
            case MENU:
                keyCode = RemoteKeyCode.KEYCODE_MENU;
                break;
            case BACK:
                keyCode = RemoteKeyCode.KEYCODE_BACK;
                break;
            case GUIDE:
                keyCode = RemoteKeyCode.KEYCODE_GUIDE;
                break;
            case PREVIOUS_CHANNEL:
                keyCode = RemoteKeyCode.KEYCODE_LAST_CHANNEL;
                break;
            case SOURCE:
                keyCode = RemoteKeyCode.KEYCODE_TV_INPUT;
                break;
            case SEARCH:
                keyCode = RemoteKeyCode.KEYCODE_SEARCH;
                break;
            case INFO:
                keyCode = RemoteKeyCode.KEYCODE_INFO;
                break;
            case THREED:
                keyCode = RemoteKeyCode.KEYCODE_3D_MODE;
                break;
            case SUBTITLE:
                keyCode = RemoteKeyCode.KEYCODE_CAPTIONS;
                break;
            case PLAY:
                keyCode = RemoteKeyCode.KEYCODE_MEDIA_PLAY;
                break;
            case PAUSE:
                keyCode = RemoteKeyCode.KEYCODE_MEDIA_PAUSE;
                break;
            case PLAY_PAUSE:
                keyCode = RemoteKeyCode.KEYCODE_MEDIA_PLAY_PAUSE;
                break;
            case STOP:
                keyCode = RemoteKeyCode.KEYCODE_MEDIA_STOP;
                break;
            case FAST_FORWARD:
                keyCode = RemoteKeyCode.KEYCODE_MEDIA_FAST_FORWARD;
                break;
            case REWIND:
                keyCode = RemoteKeyCode.KEYCODE_MEDIA_REWIND;
                break;
            case SKIP_FORWARD:
                keyCode = RemoteKeyCode.KEYCODE_MEDIA_SKIP_FORWARD;
                break;
            case SKIP_BACKWARD:
                keyCode = RemoteKeyCode.KEYCODE_MEDIA_SKIP_BACKWARD;
                break;
            case RECORD:
                keyCode = RemoteKeyCode.KEYCODE_MEDIA_RECORD;
                break;
            case VOLUME_UP:
                keyCode = RemoteKeyCode.KEYCODE_VOLUME_UP;
                break;
            case VOLUME_DOWN:
                keyCode = RemoteKeyCode.KEYCODE_VOLUME_DOWN;
                break;
            case MUTE:
                keyCode = RemoteKeyCode.KEYCODE_VOLUME_MUTE;
                break;
            case CHANNEL_UP:
                keyCode = RemoteKeyCode.KEYCODE_CHANNEL_UP;
                break;
            case CHANNEL_DOWN:
                keyCode = RemoteKeyCode.KEYCODE_CHANNEL_DOWN;
                break;
            case BLUE:
                keyCode = RemoteKeyCode.KEYCODE_PROG_BLUE;
                break;
            case GREEN:
                keyCode = RemoteKeyCode.KEYCODE_PROG_GREEN;
                break;
            case RED:
                keyCode = RemoteKeyCode.KEYCODE_PROG_RED;
                break;
            case YELLOW:
                keyCode = RemoteKeyCode.KEYCODE_PROG_YELLOW;
                break;
            case CONFIRM:
                keyCode = RemoteKeyCode.KEYCODE_DPAD_CENTER;
                break;
            case ENTER:
                keyCode = RemoteKeyCode.KEYCODE_DPAD_CENTER;
                break;
            case EXIT:
                keyCode = RemoteKeyCode.KEYCODE_TV;
                break;
            case SETTINGS:
                keyCode = RemoteKeyCode.KEYCODE_SETTINGS;
                break;
            default:
                break;
        }

        return keyCode;
    }

    /**
     * AsyncServer.getDefault() is the process-wide instance, so stopping it also stops every other
     * socket on that server, not only this one. buffer is reset so that stale partial packets are
     * not parsed later, and listener is cleared last so no further callbacks reach it.
     */
    public void destroy() {
        AsyncServer.getDefault().stop();

        if (remoteSocket != null) {
            remoteSocket.close();
            remoteSocket = null;
        }

        buffer = new byte[]{};
        listener = null;
    }

    /**
     * Null or empty links are ignored silently; otherwise the device is asked to launch the given
     * app link.
     */
    public void openLink(String urlString) {
        if (urlString == null || urlString.isEmpty()) return;

        RemoteMessageOuterClass.RemoteAppLinkLaunchRequest remoteAppLinkLaunchRequest =
                RemoteAppLinkLaunchRequest.newBuilder()
                        .setAppLink(urlString)
                        .build();

        RemoteMessageOuterClass.RemoteMessage remoteMessage =
                RemoteMessage.newBuilder()
                        .setRemoteAppLinkLaunchRequest(remoteAppLinkLaunchRequest)
                        .build();

        sendRemoteMessageData(remoteMessage);
    }

    /**
     * Sends a single key press with SHORT direction; unmapped keys send nothing.
     */
    public void sendKeyCode(KeyCode code) {
        sendKeyCode(translatedKeyCode(code), RemoteMessageOuterClass.RemoteDirection.SHORT);
    }

    /**
     * KEYCODE_UNKNOWN returns early, so the caller gets no message on the wire and no callback.
     */
    private void sendKeyCode(RemoteKeyCode code, RemoteDirection remoteDirection) {
        if (code == RemoteKeyCode.KEYCODE_UNKNOWN) return;

        RemoteMessageOuterClass.RemoteKeyInject remoteKeyInject = RemoteMessageOuterClass.RemoteKeyInject.newBuilder()
                .setKeyCode(code)
                .setDirection(remoteDirection)
                .build();

        RemoteMessageOuterClass.RemoteMessage remoteMessage = RemoteMessage.newBuilder()
                .setRemoteKeyInject(remoteKeyInject)
                .build();

        sendRemoteMessageData(remoteMessage);
    }

    /**
     * Starts a long press with START_LONG; it should be followed by sendReleaseKeyCode for the
     * same key.
     */
    public void sendPressKeyCode(KeyCode code) {
        sendKeyCode(translatedKeyCode(code), RemoteMessageOuterClass.RemoteDirection.START_LONG);
    }

    /**
     * Ends a long press that sendPressKeyCode began, using END_LONG.
     */
    public void sendReleaseKeyCode(KeyCode code) {
        sendKeyCode(translatedKeyCode(code), RemoteMessageOuterClass.RemoteDirection.END_LONG);
    }

    /**
     * Connects asynchronously on the default AsyncServer, and the result comes back through
     * handleRemoteConnect. Commands can only be sent after the TLS handshake there has stored
     * remoteSocket.
     */
    public void start() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port), (e, socket) -> handleRemoteConnect(e, socket));
    }
}
