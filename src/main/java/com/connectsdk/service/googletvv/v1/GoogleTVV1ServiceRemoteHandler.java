package com.connectsdk.service.googletvv.v1;

import android.content.Context;
import android.os.Build;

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
    private final int port = 6466;

    private Context context;
    private GoogleTVServiceRemoteListener listener;
    private final String host;

    private int counter = 0;
    final byte[] ping = new byte[] {};
    final byte[] pong = new byte[] {};

    private AsyncSocket remoteSocket;

    /* Constructor */

    public GoogleTVV1ServiceRemoteHandler(Context ctx, String h,
                                          GoogleTVServiceRemoteListener l)
    {
        context = ctx;
        listener = l;
        host = h;
    }

    /* Private API */

    private void handleRemoteConnect(Exception e, AsyncSocket socket) {
        if (null != e) {
            ServiceCommandError error = new ServiceCommandError(e.getMessage());
            if (null != listener) {
                listener.remoteDidFailConnect(error);
            }

            return;
        }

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
                            if (null != e) {
                                ServiceCommandError error =
                                    new ServiceCommandError(e.getMessage());
                                if (null != listener) {
                                    listener.remoteDidFailConnect(error);
                                }

                                return;
                            }

                            socket
                                    .setDataCallback(this::onData);
                            socket.setClosedCallback(this::onClosed);
                            socket.setEndCallback(this::onEnded);
                            remoteSocket = socket;

                            // Configure the client after a 500ms delay.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    sendRemoteConfigure();
                                }
                            }, 500);
                        }

                        private void onData(DataEmitter emitter, ByteBufferList bb) {
                            handleRemoteMessage(bb.getAllByteArray());
                        }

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
            e1.printStackTrace();
            ServiceCommandError error = new ServiceCommandError(e1.getMessage());
            if (null != listener) {
                listener.remoteDidFailConnect(error);
            }
        }
    }

    private void handleRemoteMessage(byte[] message) {
        if (Arrays.equals(message, ping)) {
            sendRemoteMessageData(pong, remoteSocket);
        }
    }

    private void sendRemoteConfigure() {
        final byte[] mSearchButtonStatus = new byte[] {};

        String deviceId = Build.MODEL;
        byte[] deviceIdData = deviceId.getBytes();
        int deviceIdDataLen = deviceIdData.length;

        byte[] data = BytesUtil.joinBytes(
                new byte[] {},
                mSearchButtonStatus,
                deviceIdData
        );

        sendRemoteMessageData(data, remoteSocket);

        if (null != listener) {
            listener.remoteDidConnect();
        }
    }


    private void sendRemoteMessageData(byte[] data, AsyncSocket socket,
                                       CompletedCallback cb)
    {
        // on the socket's thread: a write from another thread while one is pending is dropped
        socket.getServer().post(() -> Util.writeAll(socket, data, cb));
    }

    private void sendRemoteMessageData(byte[] data, AsyncSocket socket) {
        sendRemoteMessageData(data, socket, null);
    }

    private int translateKeyCode(KeyCode keyCode) {
        int code = -1;
        switch (keyCode) {
            case NUM_0:
                code = 7;
                break;
            case NUM_1:
                code = 8;
                break;
            case NUM_2:
                code = 9;
                break;
            case NUM_3:
                code = 10;
                break;
            case NUM_4:
                code = 11;
                break;
            case NUM_5:
                code = 12;
                break;
            case NUM_6:
                code = 13;
                break;
            case NUM_7:
                code = 14;
                break;
            case NUM_8:
                code = 15;
                break;
            case NUM_9:
                code = 16;
                break;
            case SETTINGS:
                code = 176;
                break;
            case INFO:
                code = 165;
                break;
            case HOME:
                code = 3;
                break;
            case BACK:
                code = 4;
                break;
            case KEY_UP:
                code = 19;
                break;
            case KEY_DOWN:
                code = 20;
                break;
            case KEY_LEFT:
                code = 21;
                break;
            case KEY_RIGHT:
                code = 22;
                break;
            case ENTER:
            case CONFIRM:
                code = 23;
                break;
            case MENU:
                code = 82;
                break;
            case VOLUME_UP:
                code = 24;
                break;
            case VOLUME_DOWN:
                code = 25;
                break;
            case MUTE:
                code = 164;
                break;
            case CHANNEL_UP:
                code = 166;
                break;
            case CHANNEL_DOWN:
                code = 167;
                break;
            case SUBTITLE:
            case CLOSED_CAPTION:
                code = 175;
                break;
            case PLAY:
                code = 126;
                break;
            case PAUSE:
                code = 127;
                break;
            case REWIND:
                code = 89;
                break;
            case FAST_FORWARD:
                code = 90;
                break;
            case PLAY_PAUSE:
                code = 85;
                break;
            case STOP:
                code = 86;
                break;
            case EXIT:
                code = 170;
                break;
            case PREVIOUS_CHANNEL:
                code = 229;
                break;
            case SOURCE:
            case TV_INPUT:
                code = 178;
                break;
            case BLUE:
                code = 186;
                break;
            case RED:
                code = 183;
                break;
            case GREEN:
                code = 184;
                break;
            case YELLOW:
                code = 185;
                break;
            case GUIDE:
                code = 172;
                break;
            case TV_ANTENNA_CABLE:
                code = 242;
                break;
            case THREED:
                code = 206;
                break;
            case ASPECT_RATIO:
                code = 255;
                break;
            case SEARCH:
                code = 84;
                break;
            case POWER:
            case POWER_ON:
                code = 26;
                break;
            default:
                break;
        }

        return code;
    }

    /* Public API */

    public void destroy() {
        AsyncServer.getDefault().stop();

        if (null != remoteSocket) {
            remoteSocket.close();
            remoteSocket = null;
        }

        counter = 0;
        context = null;
        listener = null;
    }

    public void openLink(String link) {
        if (null != link && !link.isEmpty()) {

            byte[] linkData = link.getBytes();
            byte[] linkLength = BytesUtil.joinBytes(
                    new byte[]{},
                    linkData,
                    new byte[]{}
            );

            byte[] data = BytesUtil.joinBytes(
                    new byte[]{1, 16, 0, (byte) linkLength.length},
                    linkLength
            );

            sendRemoteMessageData(data, remoteSocket);
        }
    }

    public void sendKeyCode(KeyCode keyCode) {
        sendPressKeyCode(keyCode);
        sendReleaseKeyCode(keyCode);
    }

    public void sendPressKeyCode(KeyCode keyCode) {
        int code = translateKeyCode(keyCode);
        if (-1 == code) {
            return;
        }

        byte[] data = new byte[] {
           1, 2, 0, 16, 0, 0, 0, 0, 0, 0, 0, (byte) counter, 0, 0, 0, 0,
           0, 0, 0, (byte) code };

        counter++;

        sendRemoteMessageData(data, remoteSocket);
    }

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

    public void start() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port),
                (ex, socket) -> handleRemoteConnect(ex, socket));
    }
}
