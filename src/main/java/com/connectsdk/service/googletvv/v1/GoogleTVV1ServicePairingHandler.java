/*
 * Pairs this device with a TV over TLS on port 6467 and hands back a secret. start reports
 * pairingDidStart and connects through the default AsyncServer; handleConnectToPair performs the
 * handshake, keeps the peer and local certificates and sends the opening request. Each reply goes
 * to handlePairingMessage, which answers by type number until the TV asks for user input through
 * pairingNotifyUser. The caller then passes the PIN to sendPairingKey, and the final reply yields
 * pairingDidFinish. Every outgoing message is a JSON object written behind a length prefix, and
 * failures at each stage surface as pairingDidFail.
 */
package com.connectsdk.service.googletvv.v1;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.connectsdk.R;
import com.connectsdk.etc.helper.BytesUtil;
import com.connectsdk.etc.helper.SSLUtils;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.googletvv.GoogleTVServiceErrorCodes;
import com.connectsdk.service.googletvv.GoogleTVServicePairingHandler;
import com.connectsdk.service.googletvv.GoogleTVServicePairingHandlerListener;
import com.koushikdutta.async.AsyncSSLSocket;
import com.koushikdutta.async.AsyncSSLSocketWrapper;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.Util;
import com.koushikdutta.async.callback.CompletedCallback;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleTVV1ServicePairingHandler implements GoogleTVServicePairingHandler {

    /**
     * Passed with R.raw.androidtv to SSLUtils.setupSSLEngine; it has no other use here.
     */
    private final Context context;
    /**
     * Pairing port; GoogleTVV1ServiceRemoteHandler connects to 6466 instead.
     */
    private final int port = 6467;
    private final String host;

    /**
     * Several paths call it without a null check, so it must be non-null.
     */
    private final GoogleTVServicePairingHandlerListener listener;

    /**
     * Null until a handshake succeeds; every send method writes to it, so they depend on
     * onHandshakeCompleted having stored it.
     */
    private AsyncSocket pairingSocket;
    /**
     * Taken from the TLS session after the handshake and both passed to SSLUtils.computeAlphaValue
     * when the PIN is sent; destroy clears them.
     */
    private Certificate peerCertificate, clientCertificate;
    /**
     * Reply frames of four bytes or fewer are compared with this array; a match is treated as a
     * rejected PIN.
     */
    final byte[] closedPopup = new byte[] {};

    /* Constructor */

    public GoogleTVV1ServicePairingHandler(Context context, String host,
                                           GoogleTVServicePairingHandlerListener listener)
    {
        this.context = context;
        this.listener = listener;
        this.host = host;
    }

    /* Private API */

    private void handleConnectToPair(Exception e, AsyncSocket socket) {
        // Runs on the AsyncServer thread when the TCP connect completes; a connect error ends
        // pairing before any TLS work.
        if (null != e) {
            ServiceCommandError error = new ServiceCommandError(e.getMessage());
            listener.pairingDidFail(error);

            return;
        }

        // Building the engine or starting the handshake can throw; the catch at the end reports
        // any such exception as pairingDidFail.
        try {
            TrustManager[] trustManagers = {SSLUtils.createTrustAllTrustManager()};

            SSLEngine engine = SSLUtils.setupSSLEngine(
                    context, R.raw.androidtv);

            // Wraps the plain socket in TLS for this host and port with the engine from
            // setupSSLEngine; the callback below finishes the setup.
            AsyncSSLSocketWrapper.handshake(socket, host, port, engine,
                    trustManagers,
                    SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER, true,
                    new AsyncSSLSocketWrapper.HandshakeCallback() {

                        @Override
                        public void onHandshakeCompleted(Exception e,
                                AsyncSSLSocket socket)
                        {
                            // A handshake error fails pairing and leaves pairingSocket unset.
                            if (null != e) {
                                ServiceCommandError error =
                                    new ServiceCommandError(e.getMessage());
                                listener.pairingDidFail(error);

                                return;
                            }

                            try {
                                // Index 0 is the leaf certificate of each chain; sendPairingKey
                                // needs both to derive the secret from the PIN.
                                peerCertificate = engine.getSession().getPeerCertificates()[0];
                                clientCertificate = engine.getSession().getLocalCertificates()[0];

                            } catch (SSLPeerUnverifiedException e1) {
                                e1.printStackTrace();

                                ServiceCommandError error =
                                    new ServiceCommandError(e1.getMessage());
                                listener.pairingDidFail(error);
                            }

                            // Callbacks are attached before the first request goes out, so the
                            // TV's reply is routed to onData.
                            socket
                                    .setDataCallback(this::onData);
                            // Close and end both report pairingDidFail, with a null error when the
                            // library passes no exception.
                            socket.setClosedCallback(error -> onClosed(error));
                            socket.setEndCallback(error -> onEnded(error));

                            // Stored before sendPairingRequest, which writes to pairingSocket
                            // rather than to the local socket.
                            pairingSocket = socket;

                            sendPairingRequest();
                        }

                        // Frames longer than four bytes are parsed as JSON; shorter ones are
                        // checked against closedPopup, and any other short frame is only logged.
                        private void onData(DataEmitter emitter, ByteBufferList bb) {
                            byte[] bufferData = bb.getAllByteArray();
                            if (bufferData.length > 4) {
                                handlePairingMessage(bufferData);

                            } else {
                                if (Arrays.equals(bufferData, closedPopup)) {
                                    ServiceCommandError error =
                                        new ServiceCommandError(
                                            GoogleTVServiceErrorCodes.
                                                GOOGLETV_ERROR_INVALID_CODE);
                                    listener.pairingDidFail(error);

                                } else {
                                    Log.d("GoogleTVV1",
                                            "Invalid message from Android device.");
                                }
                            }
                        }

                        private void onClosed(Exception e) {
                            ServiceCommandError error = null;
                            if (null != e) {
                                error = new ServiceCommandError(e.getMessage());
                            }
                            if (null != listener) {
                                listener.pairingDidFail(error);
                            }
                        }

                        private void onEnded(Exception e) {
                            ServiceCommandError error = null;
                            if (null != e) {
                                error = new ServiceCommandError(e.getMessage());
                            }
                            if (null != listener) {
                                listener.pairingDidFail(error);
                            }
                        }
                    });
        } catch (Exception e1) {
            // Covers failures from SSLUtils and the handshake call itself, not errors raised later
            // inside the callback.
            e1.printStackTrace();
            ServiceCommandError error = new ServiceCommandError(e1.getMessage());
            listener.pairingDidFail(error);
        }
    }

    /**
     * Parses one reply and drives the next step. Text from the first '{' to the last '}' is taken
     * as the JSON, so for two prefix bytes followed by {"status":200,"type":11} the prefix is
     * dropped; a frame with no braces is ignored. Any status other than 200 fails pairing as an
     * invalid code. A missing key or malformed JSON throws JSONException, which is printed and
     * otherwise ignored, so pairing neither advances nor fails.
     */
    private void handlePairingMessage(byte[] data) {
        try {
            // Decodes with the platform default charset.
            String message = new String(data);
            int firstPosition = message.indexOf("{");
            int lastPosition = message.lastIndexOf("}");
            if (lastPosition == -1 || firstPosition == -1) {
                return;
            }
            JSONObject jsonObject = new JSONObject(message.substring(firstPosition, lastPosition + 1));

            if (jsonObject.getInt("status") != 200) {
                ServiceCommandError error = new ServiceCommandError(
                        GoogleTVServiceErrorCodes.GOOGLETV_ERROR_INVALID_CODE);
                if (null != listener) {
                    listener.pairingDidFail(error);
                }

                return;
            }

            byte[] secret;
            // Each handled type triggers the next step: 11 leads to the type 20 option message, 20
            // to the type 30 configuration, 31 to the user prompt, and 41 ends pairing; other
            // types are ignored.
            switch (jsonObject.getInt("type")) {
                case 11:
                    sendPairingOption();
                    break;
                case 20:
                    sendPairingConfiguration();
                    break;
                // Nothing is sent here; the exchange resumes only when sendPairingKey is called.
                case 31:
                    if (null != listener) {
                        listener.pairingNotifyUser();
                    }
                    break;
                case 41:
                    // The secret string is returned as its default-charset bytes, not decoded.
                    secret = jsonObject.getJSONObject("payload").getString("secret").getBytes();
                    if (null != listener) {
                        listener.pairingDidFinish(secret);
                    }
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Writes a length prefix, then the JSON body.
    private void sendPairingMessageData(JSONObject json, AsyncSocket socket) {
        byte[] length = BytesUtil.intToBytes(json.toString().length());
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        // The body is written only from the prefix write's completion callback, so it always
        // follows the prefix on the socket.
        Util.writeAll(socket, length, new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                Util.writeAll(socket, data, null);
            }
        });
    }

    /* Public API */

    public void destroy() {
        // Stops the process-wide default AsyncServer, which the remote handler also connects
        // through, so any socket it serves is affected too.
        AsyncServer.getDefault().stop();

        if (null != pairingSocket) {
            pairingSocket.close();
            pairingSocket = null;
        }

        // A later pairing has to run start again so a new handshake captures fresh certificates.
        clientCertificate = null;
        peerCertificate = null;
    }

    /**
     * Sent in answer to a type 20 reply: a type 30 message carrying one encoding (symbol_length 4,
     * type 3) and client_role 1, at protocol version 1.
     */
    @Override
    public void sendPairingConfiguration() {
        try {
            JSONObject json = new JSONObject();
            json.put("protocol_version", 1);
            JSONObject payload = new JSONObject();
            JSONObject encoding = new JSONObject();
            encoding.put("symbol_length", 4);
            encoding.put("type", 3);
            payload.put("encoding", encoding);
            payload.put("client_role", 1);
            json.put("payload", payload);
            json.put("type", 30);
            json.put("status", 200);
            sendPairingMessageData(json, pairingSocket);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the secret derived from the PIN as a type 40 message; it needs both certificates from
     * the handshake, so it belongs after pairingNotifyUser. A null PIN, or one whose length is not
     * exactly 4, fails pairing as an invalid code and sends nothing.
     */
    @Override
    public void sendPairingKey(String pin) {
        try {
            if (null != pin && 4 == pin.length()) {
                // Only the last two characters are used: for "12AB" the input to
                // BytesUtil.hexStringToByteArray is "AB".
                pin = pin.substring(2);
                JSONObject json = new JSONObject();
                json.put("protocol_version", 1);
                JSONObject payload = new JSONObject();
                // SSLUtils.computeAlphaValue combines those bytes with the peer and client
                // certificates, and the result is sent as Base64 text.
                String secret =
                        Base64.encodeToString(
                                SSLUtils.computeAlphaValue(
                                        BytesUtil.hexStringToByteArray(pin),
                                        peerCertificate,
                                        clientCertificate
                                ),
                                Base64.DEFAULT);
                payload.put("secret", secret);
                json.put("payload", payload);
                json.put("type", 40);
                json.put("status", 200);

                sendPairingMessageData(json, pairingSocket);

            } else {
                ServiceCommandError error = new ServiceCommandError(
                        GoogleTVServiceErrorCodes.GOOGLETV_ERROR_INVALID_CODE);
                listener.pairingDidFail(error);
            }
        } catch (JSONException e) {
            // JSON errors are only printed; the listener hears nothing in that case.
            e.printStackTrace();
        }
    }

    /**
     * Sent in answer to a type 11 reply: a type 20 message offering one input and one output
     * encoding, each with symbol_length 4 and type 3, plus preferred_role 1.
     */
    @Override
    public void sendPairingOption() {
        try {
            JSONObject json = new JSONObject();
            json.put("protocol_version", 1);
            JSONObject payload = new JSONObject();
            JSONObject inputEncoding = new JSONObject();
            inputEncoding.put("symbol_length", 4);
            inputEncoding.put("type", 3);
            JSONArray inputEncodings = new JSONArray();
            inputEncodings.put(inputEncoding);
            payload.put("input_encodings", inputEncodings);
            JSONObject outputEncoding = new JSONObject();
            outputEncoding.put("symbol_length", 4);
            outputEncoding.put("type", 3);
            JSONArray outputEncodings = new JSONArray();
            outputEncodings.put(outputEncoding);
            payload.put("output_encodings", outputEncodings);
            payload.put("preferred_role", 1);
            json.put("payload", payload);
            json.put("type", 20);
            json.put("status", 200);

            sendPairingMessageData(json, pairingSocket);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening message, sent from the handshake callback: type 10 with an empty service_name and
     * this device's Build.MODEL as client_name; the TV's type 11 reply continues the exchange.
     */
    @Override
    public void sendPairingRequest() {
        try {
            JSONObject json = new JSONObject();
            json.put("protocol_version", 1);
            JSONObject payload = new JSONObject();
            payload.put("service_name", "");
            payload.put("client_name", Build.MODEL);
            json.put("payload", payload);
            json.put("type", 10);
            json.put("status", 200);

            sendPairingMessageData(json, pairingSocket);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports pairingDidStart before connecting, so that callback fires even if the connect fails;
     * the connect result is handled by handleConnectToPair on the AsyncServer thread.
     */
    public void start() {
        listener.pairingDidStart();
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(host, port),
                (ex, socket) -> handleConnectToPair(ex, socket));
    }

}
