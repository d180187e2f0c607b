/*
 * Runs a pairing exchange with a TV over TLS, using protobuf PairingMessage frames that each begin
 * with a one-byte length. start() opens a TCP socket, handleConnectToPair wraps it in a TLS
 * handshake, and the handshake callback records both certificates, installs the read and close
 * handlers and sends the first request. Each complete incoming frame goes to handlePairingMessage,
 * which answers a request ack with an option and an option with a configuration, and on a
 * configuration ack tells the listener to notify the user. The caller then passes the on-screen
 * code to sendPairingKey, which derives the secret from that code and both certificates; the
 * secret ack ends pairing through pairingDidFinish. The failures it detects are reported through
 * listener.pairingDidFail.
 */
package com.connectsdk.service.googletvv.v2;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.connectsdk.R;
import com.connectsdk.etc.helper.BytesUtil;
import com.connectsdk.etc.helper.SSLUtils;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.googletvv.GoogleTVServiceErrorCodes;
import com.connectsdk.service.googletvv.GoogleTVServicePairingHandler;
import com.connectsdk.service.googletvv.GoogleTVServicePairingHandlerListener;
import com.connectsdk.service.googletvv2.protobuf.PairingMessageOuterClass;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;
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
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class GoogleTVV2ServicePairingHandler implements GoogleTVServicePairingHandler {

    /**
     * Bytes received but not yet forming a complete frame; reset to empty after each dispatched
     * message and in destroy.
     */
    private byte[] buffer = new byte[0];
    private final Context context;
    private final GoogleTVServicePairingHandlerListener listener;
    /**
     * Filled with the generated extensions in the constructor so that parseFrom in
     * handlePairingMessage can recognise them.
     */
    private final ExtensionRegistry registry = ExtensionRegistry.newInstance();

    /**
     * Null until the TLS handshake completes; the send methods write to it, so they rely on
     * onHandshakeCompleted having run.
     */
    private AsyncSocket pairingSocket;
    /**
     * Both certificates come from the TLS session in onHandshakeCompleted and feed
     * computeAlphaValue in sendPairingKey.
     */
    private Certificate peerCertificate;
    private Certificate clientCertificate;

    private final String host;
    private final int port = 6467;

    public GoogleTVV2ServicePairingHandler(Context context, String host, GoogleTVServicePairingHandlerListener listener) {
        this.context =  context;
        this.listener = listener;
        this.host = host;
        registerMessages();
    }

    /**
     * Connect callback from start: a connect error goes straight to the listener; otherwise the
     * plain socket is wrapped in TLS using an engine built from the bundled raw resource, and the
     * protocol begins only once the handshake succeeds.
     */
    private void handleConnectToPair(Exception ex, AsyncSocket socket) {
        if (ex != null) {
            ServiceCommandError error = new ServiceCommandError(ex.getMessage());
            listener.pairingDidFail(error);
            return;
        }

        try {
            TrustManager[] trustManagers = new TrustManager[1];
            trustManagers[0] = SSLUtils.createTrustAllTrustManager();

            SSLEngine engine = SSLUtils.setupSSLEngine(context, R.raw.androidtv);

            AsyncSSLSocketWrapper.HandshakeCallback callback = new AsyncSSLSocketWrapper.HandshakeCallback() {

                // Reassembles a frame across reads: bytes are appended to buffer, and the frame is
                // dispatched only when the length byte equals exactly the number of bytes after
                // it. Example: after a read of 05 aa bb the check is 5 against 2, so it waits; a
                // later read of cc dd ee makes the buffer six bytes, 5 equals 5, and aa through ee
                // go to handlePairingMessage.
                private void receiveData(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
                    byte[] data = byteBufferList.getAllByteArray();
                    buffer = BytesUtil.joinBytes(buffer, data);

                    if (buffer.length == 0) {
                        return;
                    }

                    // The first byte holds the length of the message that follows
                    int messageSize = Byte.toUnsignedInt(buffer[0]);
                    if (messageSize != buffer.length - 1) {
                        return;
                    }

                    byte[] receivedData = Arrays.copyOfRange(buffer, 1, buffer.length);
                    // Cleared before dispatch so the next frame starts at a fresh length byte.
                    buffer = new byte[0];
                    handlePairingMessage(receivedData);
                }

                // A close without an exception still reports failure, with a null error, so the
                // listener learns the session ended.
                private void handleClosed(Exception ex) {
                    ServiceCommandError error = null;
                    if (ex != null) {
                        error = new ServiceCommandError(ex.getMessage());
                    }
                    listener.pairingDidFail(error);
                }

                // Handled like a close: the end of the stream counts as a failed pairing, with a
                // null error when no exception is given.
                private void handleEnd(Exception ex) {
                    ServiceCommandError error = null;
                    if (ex != null) {
                        error = new ServiceCommandError(ex.getMessage());
                    }
                    listener.pairingDidFail(error);
                }

                @Override
                public void onHandshakeCompleted(Exception e, final AsyncSSLSocket asyncSSLSocket) {
                    if (e != null) {
                        ServiceCommandError error = new ServiceCommandError(e.getMessage());
                        listener.pairingDidFail(error);
                        return;
                    }
                    try {
                        // Index 0 of each array is the end-entity certificate; both are needed
                        // later to compute the pairing secret.
                        peerCertificate = engine.getSession().getPeerCertificates()[0];
                        clientCertificate = engine.getSession().getLocalCertificates()[0];
                    } catch (SSLPeerUnverifiedException ex) {
                        ex.printStackTrace();
                        ServiceCommandError error = new ServiceCommandError(ex.getMessage());
                        listener.pairingDidFail(error);
                    }

                    // Callbacks are installed on the TLS socket rather than the raw one, so reads
                    // arrive decrypted.
                    asyncSSLSocket.setDataCallback((dataEmitter, byteBufferList) -> receiveData(dataEmitter, byteBufferList));

                    asyncSSLSocket.setClosedCallback(ex -> handleClosed(ex));
                    asyncSSLSocket.setEndCallback(ex -> handleEnd(ex));

                    pairingSocket = asyncSSLSocket;

                    // Starts the exchange; pairingSocket must be assigned first because
                    // sendPairingRequest writes to it.
                    sendPairingRequest();
                }
            };
            // Runs the handshake against host and port, and the callback above receives the
            // outcome; any exception while building the engine or starting the handshake is
            // reported by the catch below.
            AsyncSSLSocketWrapper.handshake(socket, host, port, engine, trustManagers, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER, true, callback);
        } catch (Exception e) {
            e.printStackTrace();
            ServiceCommandError error = new ServiceCommandError(e.getMessage());
            listener.pairingDidFail(error);
        }
    }

    /**
     * Dispatches one decoded frame by the submessage it carries. A non-OK status is reported as an
     * invalid code at any step, a frame that fails to parse is only logged, and a message with
     * none of the checked fields is ignored.
     */
    private void handlePairingMessage(byte[] data) {
        try {
            PairingMessageOuterClass.PairingMessage message = PairingMessageOuterClass.PairingMessage.parseFrom(data, registry);
            if (message.getStatus() != PairingMessageOuterClass.PairingMessage.Status.STATUS_OK) {
                ServiceCommandError error = new ServiceCommandError(GoogleTVServiceErrorCodes.GOOGLETV_ERROR_INVALID_CODE);
                listener.pairingDidFail(error);
                return;
            }
            if (message.hasPairingRequestAck()) {
                sendPairingOption();
            } else if (message.hasPairingOption()) {
                sendPairingConfiguration();
            } else if (message.hasPairingConfigurationAck()) {
                // At this point the TV shows a code; the caller is expected to read it from the
                // user and call sendPairingKey.
                listener.pairingNotifyUser();
            } else if (message.hasPairingSecretAck()) {
                Log.d("GoogleTVV2", "Paired");
                // The secret returned by the TV is handed to the listener as raw bytes.
                byte[] secret = message.getPairingSecretAck().getSecret().toByteArray();
                listener.pairingDidFinish(secret);
            }
        } catch (InvalidProtocolBufferException ex) {
            ex.printStackTrace();
        }
    }

    private void registerMessages() {
        PairingMessageOuterClass.registerAllExtensions(registry);
    }

    /**
     * Frames a message as one length byte followed by the serialized protobuf and writes it all;
     * the completion callback may be null.
     */
    private void sendPairingMessageData(PairingMessageOuterClass.PairingMessage pairingData, AsyncSocket socket, CompletedCallback completedCallback) {
        byte[] data = pairingData.toByteArray();
        // Messages are prefixed with their length as a single byte
        byte size = (byte)data.length;
        byte[] messageData = BytesUtil.joinBytes(new byte[]{size}, data);
        Util.writeAll(socket, messageData, completedCallback);
    }

    private void sendPairingMessageData(PairingMessageOuterClass.PairingMessage pairingData, AsyncSocket socket) {
        sendPairingMessageData(pairingData, socket, null);
    }

    /**
     * Stops the default AsyncServer used by start, closes the TLS socket if one was opened, and
     * clears the buffered bytes and both certificates.
     */
    public void destroy() {
        AsyncServer.getDefault().stop();

        if (pairingSocket != null) {
            this.pairingSocket.close();
            this.pairingSocket = null;
        }
        this.buffer = new byte[0];
        this.clientCertificate = null;
        this.peerCertificate = null;
    }

    /**
     * Sent in reply to the TV's option: chooses the input role and a hexadecimal encoding of 6
     * symbols, matching the 6-character key that sendPairingKey accepts.
     */
    @Override
    public void sendPairingConfiguration() {

        PairingMessageOuterClass.PairingEncoding encoding = PairingMessageOuterClass.PairingEncoding.newBuilder()
                .setType(PairingMessageOuterClass.PairingEncoding.EncodingType.ENCODING_TYPE_HEXADECIMAL)
                .setSymbolLength(6).build();

        PairingMessageOuterClass.PairingConfiguration configuration = PairingMessageOuterClass.PairingConfiguration.newBuilder()
                .setClientRole(PairingMessageOuterClass.RoleType.ROLE_TYPE_INPUT)
                .setEncoding(encoding).build();

        PairingMessageOuterClass.PairingMessage pairingMessage = PairingMessageOuterClass.PairingMessage.newBuilder()
                .setPairingConfiguration(configuration)
                .setStatus(PairingMessageOuterClass.PairingMessage.Status.STATUS_OK)
                .setProtocolVersion(2).build();

        sendPairingMessageData(pairingMessage, pairingSocket);
    }

    /**
     * Checks and sends the user-entered code, which must be 6 hex characters. The last four (2
     * bytes) are combined with both certificates by computeAlphaValue, and the first two (1 byte)
     * must equal the first byte of that result. Example: key A1B2C3 gives code B2C3, bytes B2 C3,
     * and hash A1 B2 C3; pairing proceeds only if alpha[0] is A1, otherwise an invalid code error
     * is reported.
     */
    @Override
    public void sendPairingKey(String key) {
        if (key == null || key.length() != 6) {
            ServiceCommandError error = new ServiceCommandError(GoogleTVServiceErrorCodes.GOOGLETV_ERROR_INVALID_CODE);
            listener.pairingDidFail(error);
            return;
        }
        String code = key.substring(2);

        byte[] alpha = SSLUtils.computeAlphaValue(BytesUtil.hexStringToByteArray(code), peerCertificate, clientCertificate);
        byte[] hash = BytesUtil.hexStringToByteArray(key);
        if (hash[0] != alpha[0]) {
            ServiceCommandError error = new ServiceCommandError(GoogleTVServiceErrorCodes.GOOGLETV_ERROR_INVALID_CODE);
            listener.pairingDidFail(error);
            return;
        }

        // The full alpha value, not the typed key, is sent as the pairing secret.
        ByteString data = ByteString.copyFrom(alpha);
        PairingMessageOuterClass.PairingSecret secret = PairingMessageOuterClass.PairingSecret.newBuilder().setSecret(data).build();

        PairingMessageOuterClass.PairingMessage pairingMessage = PairingMessageOuterClass.PairingMessage.newBuilder()
                .setPairingSecret(secret)
                .setStatus(PairingMessageOuterClass.PairingMessage.Status.STATUS_OK)
                .setProtocolVersion(2).build();

        sendPairingMessageData(pairingMessage, pairingSocket);
    }

    /**
     * Reply to the request ack: offers a 6-symbol hexadecimal input encoding and prefers the input
     * role.
     */
    @Override
    public void sendPairingOption() {
        PairingMessageOuterClass.PairingEncoding encoding = PairingMessageOuterClass.PairingEncoding.newBuilder()
                .setType(PairingMessageOuterClass.PairingEncoding.EncodingType.ENCODING_TYPE_HEXADECIMAL)
                .setSymbolLength(6).build();

        PairingMessageOuterClass.PairingOption option = PairingMessageOuterClass.PairingOption.newBuilder()
                .addInputEncodings(encoding)
                .setPreferredRole(PairingMessageOuterClass.RoleType.ROLE_TYPE_INPUT).build();

        PairingMessageOuterClass.PairingMessage pairingMessage = PairingMessageOuterClass.PairingMessage.newBuilder()
                .setPairingOption(option)
                .setStatus(PairingMessageOuterClass.PairingMessage.Status.STATUS_OK)
                .setProtocolVersion(2).build();
        sendPairingMessageData(pairingMessage, pairingSocket);
    }

    /**
     * First message after the handshake; the device model is sent as the client name.
     */
    @Override
    public void sendPairingRequest() {
        String serviceName = "Example Remote Co";
        String clientName = Build.MODEL;

        PairingMessageOuterClass.PairingRequest pairingRequest = PairingMessageOuterClass.PairingRequest.newBuilder()
                .setServiceName(serviceName)
                .setClientName(clientName)
                .build();
        PairingMessageOuterClass.PairingMessage message = PairingMessageOuterClass.PairingMessage.newBuilder()
                .setStatus(PairingMessageOuterClass.PairingMessage.Status.STATUS_OK)
                .setProtocolVersion(2)
                .setPairingRequest(pairingRequest).build();

        sendPairingMessageData(message, pairingSocket);
    }

    /**
     * Entry point: notifies the listener, then connects asynchronously; all further work happens
     * in callbacks on the default AsyncServer.
     */
    public void start() {
        listener.pairingDidStart();
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port),
                (ex, socket) -> handleConnectToPair(ex, socket)
        );
    }
}
