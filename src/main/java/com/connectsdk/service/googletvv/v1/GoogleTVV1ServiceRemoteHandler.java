/*
 * Keeps a TLS remote-control connection to a TV on port 6466 and sends it key presses and links as
 * binary frames. start connects through the default AsyncServer; handleRemoteConnect runs the
 * handshake, hooks the data, close and end callbacks, and stores remoteSocket. Half a second
 * later, on a Timer thread, it sends the configure frame and reports remoteDidConnect. Incoming
 * frames matching ping are answered with pong, and each write is posted to the socket's server
 * thread. Key frames share a counter that advances by one per frame until destroy resets it.
 */
package com.connectsdk.service.googletvv.v1;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;

import com.connectsdk.R;
import com.connectsdk.etc.helper.BytesUtil;
import com.connectsdk.etc.helper.SSLUtils;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.googletvv.GoogleTVServiceRemoteListener;
import com.koushikdutta.async.AsyncSSLSocket;
import com.koushikdutta.async.AsyncSSLSocketWrapper;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class GoogleTVV1ServiceRemoteHandler {
    /**
     * Remote port; pairing runs separately on 6467.
     */
    private final int port = 6466;

    /**
     * Only passed to SSLUtils.setupSSLEngine; destroy sets it and listener to null.
     */
    private Context context;
    /**
     * Null after destroy; every callback here checks it before use.
     */
    private GoogleTVServiceRemoteListener listener;
    private final String host;

    /**
     * Written into each key frame and then incremented; press and release share it, and destroy
     * resets it to 0.
     */
    private int counter = 0;
    /**
     * An incoming frame equal to ping is answered with pong; these are the only received frames
     * acted on.
     */
    final byte[] ping = new byte[] {};
    final byte[] pong = new byte[] {};

    /**
     * Null until the handshake succeeds and after destroy; the public send methods write to it and
     * assume it is set.
     */
    private AsyncSocket remoteSocket;

    /* Constructor */

    public GoogleTVV1ServiceRemoteHandler(Context context, String host,
                                          GoogleTVServiceRemoteListener listener)
    {
        this.context = context;
        this.listener = listener;
        this.host = host;
    }

    /* Private API */

    private void handleRemoteConnect(Exception e, AsyncSocket socket) {
        // Connect errors go to remoteDidFailConnect, not remoteDidDisconnect, since no session
        // exists yet.
        if (null != e) {
            ServiceCommandError error = new ServiceCommandError(e.getMessage());
            if (null != listener) {
                listener.remoteDidFailConnect(error);
            }

            return;
        }

        // Engine creation and handshake start may throw; the catch below reports them as failed
        // connects.
        try {
            TrustManager[] trustManagers = {SSLUtils.createTrustAllTrustManager()};

            SSLEngine engine = SSLUtils.setupSSLEngine(
                    context, R.raw.androidtv);

            AsyncSSLSocketWrapper.handshake(socket, host, port, engine,
                    trustManagers,
                    SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER, true,
                    new AsyncSSLSocketWrapper.HandshakeCallback() {

                        @Override
                        public void onHandshakeCompleted(Exception e,
                                AsyncSSLSocket socket)
                        {
                            // A handshake failure also counts as a failed connect, and
                            // remoteSocket stays unset.
                            if (null != e) {
                                ServiceCommandError error =
                                    new ServiceCommandError(e.getMessage());
                                if (null != listener) {
                                    listener.remoteDidFailConnect(error);
                                }

                                return;
                            }

                            // Callbacks are set before the socket is stored, so pings and
                            // disconnects are handled from the start.
                            socket
                                    .setDataCallback(this::onData);
                            socket.setClosedCallback(this::onClosed);
                            socket.setEndCallback(this::onEnded);
                            // Must be set before the timer fires, because sendRemoteConfigure
                            // writes to remoteSocket.
                            remoteSocket = socket;

                            // Configure the client after a 500ms delay.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Runs on the Timer's own thread; sendRemoteMessageData posts
                                    // the actual write back to the socket's server thread.
                                    sendRemoteConfigure();
                                }
                            }, 500);
                        }

                        // Each received chunk is passed whole, so handleRemoteMessage compares it
                        // with ping as one frame.
                        private void onData(DataEmitter emitter, ByteBufferList bb) {
                            handleRemoteMessage(bb.getAllByteArray());
                        }

                        // Close and end both report remoteDidDisconnect, with a null error when
                        // the library passes none.
                        private void onClosed(Exception e) {
                            ServiceCommandError error = null;
                            if (null != e) {
                                error = new ServiceCommandError(e.getMessage());
                            }
                            if (null != listener) {
                                listener.remoteDidDisconnect(error);
                            }
                        }

                        private void onEnded(Exception e) {
                            ServiceCommandError error = null;
                            if (null != e) {
                                error = new ServiceCommandError(e.getMessage());
                            }
                            if (null != listener) {
                                listener.remoteDidDisconnect(error);
                            }
                        }
                    });
        } catch (Exception e1) {
            // Covers failures from SSLUtils and the handshake call, not errors inside the
            // callback.
            e1.printStackTrace();
            ServiceCommandError error = new ServiceCommandError(e1.getMessage());
            if (null != listener) {
                listener.remoteDidFailConnect(error);
            }
        }
    }

    /**
     * Only an exact match with ping gets a reply; frames of any other content or length are
     * dropped silently.
     */
    private void handleRemoteMessage(byte[] message) {
        if (Arrays.equals(message, ping)) {
            sendRemoteMessageData(pong, remoteSocket);
        }
    }

    /**
     * Joins a fixed header, the search-button status bytes and this device's Build.MODEL into one
     * frame, sends it, then reports remoteDidConnect. The listener hears of the connection only
     * here, about 500 ms after the handshake, and right after the write is posted rather than when
     * it completes.
     */
    private void sendRemoteConfigure() {
        final byte[] searchButtonStatus = new byte[] {};

        String deviceId = Build.MODEL;
        // Encoded with the platform default charset.
        byte[] deviceIdData = deviceId.getBytes();

        byte[] data = BytesUtil.joinBytes(
                new byte[] {},
                searchButtonStatus,
                deviceIdData
        );

        sendRemoteMessageData(data, remoteSocket);

        if (null != listener) {
            listener.remoteDidConnect();
        }
    }


    /**
     * All writes go through here; cb is handed to Util.writeAll and runs when that write finishes.
     */
    private void sendRemoteMessageData(byte[] data, AsyncSocket socket,
                                       CompletedCallback cb)
    {
        // on the socket's thread: a write from another thread while one is pending is dropped
        socket.getServer().post(() -> Util.writeAll(socket, data, cb));
    }

    /**
     * Form with no completion callback, used by every sender in this class.
     */
    private void sendRemoteMessageData(byte[] data, AsyncSocket socket) {
        sendRemoteMessageData(data, socket, null);
    }

    /**
     * Maps a KeyCode to the Android KeyEvent code placed in key frames; several KeyCodes share one
     * target, such as ENTER and CONFIRM both becoming KEYCODE_DPAD_CENTER. A KeyCode without a
     * case returns -1, which the press and release senders treat as sending nothing.
     */
    private int translateKeyCode(KeyCode keyCode) {
        int code = -1;
        switch (keyCode) {
            case NUM_0:
                code = KeyEvent.KEYCODE_0;
                break;
            case NUM_1:
                code = KeyEvent.KEYCODE_1;
                break;
            case NUM_2:
                code = KeyEvent.KEYCODE_2;
                break;
            case NUM_3:
                code = KeyEvent.KEYCODE_3;
                break;
            case NUM_4:
                code = KeyEvent.KEYCODE_4;
                break;
            case NUM_5:
                code = KeyEvent.KEYCODE_5;
                break;
            case NUM_6:
                code = KeyEvent.KEYCODE_6;
                break;
            case NUM_7:
                code = KeyEvent.KEYCODE_7;
                break;
            case NUM_8:
                code = KeyEvent.KEYCODE_8;
                break;
            case NUM_9:
                code = KeyEvent.KEYCODE_9;
                break;
            case SETTINGS:
                code = KeyEvent.KEYCODE_SETTINGS;
                break;
            case INFO:
                code = KeyEvent.KEYCODE_INFO;
                break;
            case HOME:
                code = KeyEvent.KEYCODE_HOME;
                break;
            case BACK:
                code = KeyEvent.KEYCODE_BACK;
                break;
            case KEY_UP:
                code = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case KEY_DOWN:
                code = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case KEY_LEFT:
                code = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case KEY_RIGHT:
                code = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            case ENTER:
            case CONFIRM:
                code = KeyEvent.KEYCODE_DPAD_CENTER;
                break;
            case MENU:
                code = KeyEvent.KEYCODE_MENU;
                break;
            case VOLUME_UP:
                code = KeyEvent.KEYCODE_VOLUME_UP;
                break;
            case VOLUME_DOWN:
                code = KeyEvent.KEYCODE_VOLUME_DOWN;
                break;
            case MUTE:
                code = KeyEvent.KEYCODE_VOLUME_MUTE;
                break;
            case CHANNEL_UP:
                code = KeyEvent.KEYCODE_CHANNEL_UP;
                break;
            case CHANNEL_DOWN:
                code = KeyEvent.KEYCODE_CHANNEL_DOWN;
                break;
            case SUBTITLE:
            case CLOSED_CAPTION:
                code = KeyEvent.KEYCODE_CAPTIONS;
                break;
            case PLAY:
                code = KeyEvent.KEYCODE_MEDIA_PLAY;
                break;
            case PAUSE:
                code = KeyEvent.KEYCODE_MEDIA_PAUSE;
                break;
            case REWIND:
                code = KeyEvent.KEYCODE_MEDIA_REWIND;
                break;
            case FAST_FORWARD:
                code = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
                break;
            case PLAY_PAUSE:
                code = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                break;
            case STOP:
                code = KeyEvent.KEYCODE_MEDIA_STOP;
                break;
            case EXIT:
                code = KeyEvent.KEYCODE_TV;
                break;
            case PREVIOUS_CHANNEL:
                code = KeyEvent.KEYCODE_LAST_CHANNEL;
                break;
            case SOURCE:
            case TV_INPUT:
                code = KeyEvent.KEYCODE_TV_INPUT;
                break;
            case BLUE:
                code = KeyEvent.KEYCODE_PROG_BLUE;
                break;
            case RED:
                code = KeyEvent.KEYCODE_PROG_RED;
                break;
            case GREEN:
                code = KeyEvent.KEYCODE_PROG_GREEN;
                break;
            case YELLOW:
                code = KeyEvent.KEYCODE_PROG_YELLOW;
                break;
            case GUIDE:
                code = KeyEvent.KEYCODE_GUIDE;
                break;
            case TV_ANTENNA_CABLE:
                code = KeyEvent.KEYCODE_TV_ANTENNA_CABLE;
                break;
            case THREED:
                code = KeyEvent.KEYCODE_3D_MODE;
                break;
            case ASPECT_RATIO:
                code = KeyEvent.KEYCODE_TV_ZOOM_MODE;
                break;
            case SEARCH:
                code = KeyEvent.KEYCODE_SEARCH;
                break;
            case POWER:
            case POWER_ON:
                code = KeyEvent.KEYCODE_POWER;
                break;
            default:
                break;
        }

        return code;
    }

    /* Public API */

    public void destroy() {
        // Stops the shared default AsyncServer, which the pairing handler also connects through,
        // so its socket is affected too.
        AsyncServer.getDefault().stop();

        if (null != remoteSocket) {
            remoteSocket.close();
            remoteSocket = null;
        }

        // Counter restarts key-frame numbering at 0; nulling listener silences any callback that
        // fires afterwards.
        counter = 0;
        context = null;
        listener = null;
    }

    /**
     * Sends a link as one frame: the link's default-charset bytes are wrapped between two fixed
     * byte arrays, and a four-byte header whose last byte holds the wrapped body's length goes in
     * front. A null or empty link sends nothing.
     */
    public void openLink(String link) {
        if (null != link && !link.isEmpty()) {

            byte[] linkData = link.getBytes();
            byte[] linkBody = BytesUtil.joinBytes(
                    new byte[]{},
                    linkData,
                    new byte[]{}
            );

            byte[] data = BytesUtil.joinBytes(
                    new byte[]{1, 16, 0, (byte) linkBody.length},
                    linkBody
            );

            sendRemoteMessageData(data, remoteSocket);
        }
    }

    /**
     * Press then release, which take consecutive counter values, such as 0 and 1 on a fresh
     * connection; an unmapped KeyCode makes both calls return early.
     */
    public void sendKeyCode(KeyCode keyCode) {
        sendPressKeyCode(keyCode);
        sendReleaseKeyCode(keyCode);
    }

    /**
     * Sends a 20-byte frame with counter at index 11 and the translated key code in the last byte,
     * then advances counter. Unmapped keys return before the frame is built, so counter does not
     * move.
     */
    public void sendPressKeyCode(KeyCode keyCode) {
        int code = translateKeyCode(keyCode);
        if (-1 == code) {
            return;
        }

        // Only the low byte of counter and of code fits in its slot; press and release frames
        // differ only at index 15.
        byte[] data = new byte[] {
           1, 2, 0, 16, 0, 0, 0, 0, 0, 0, 0, (byte) counter, 0, 0, 0, 0,
           0, 0, 0, (byte) code };

        // Incremented after the frame is built, so this frame carries the value from before the
        // increment.
        counter++;

        sendRemoteMessageData(data, remoteSocket);
    }

    /**
     * Same layout as sendPressKeyCode except index 15, and it also uses up one counter value.
     */
    public void sendReleaseKeyCode(KeyCode keyCode) {
        int code = translateKeyCode(keyCode);
        if (-1 == code) {
            return;
        }

        byte[] data = new byte[] {
            1, 2, 0, 16, 0, 0, 0, 0, 0, 0, 0, (byte) counter, 0, 0, 0, 1,
            0, 0, 0, (byte) code };

        counter++;

        sendRemoteMessageData(data, remoteSocket);
    }

    /**
     * Unlike the pairing handler's start, no callback fires until the connect result reaches
     * handleRemoteConnect on the AsyncServer thread.
     */
    public void start() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port),
                (ex, socket) -> handleRemoteConnect(ex, socket));
    }
}
