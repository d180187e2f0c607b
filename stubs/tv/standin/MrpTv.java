/*
 * Device stand-in: a TV speaking the Media Remote Protocol (MRP) on 127.0.0.1, for AirPlayMRPService.
 * Frames are a varint length and a ProtocolMessage. It answers the device info, runs pair-setup
 * (SRP-6a with the PIN it shows, see getPin) and pair-verify (X25519, Ed25519), then reads and
 * writes ChaCha20-Poly1305 frames. It records the HID events and text it received.
 */
package tv.standin;

import com.connectsdk.etc.helper.BytesUtil;
import com.connectsdk.service.airplay.protobuf.CryptoPairingMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.CryptoPairingMessageOuterClass.CryptoPairingMessage;
import com.connectsdk.service.airplay.protobuf.DeviceInfoMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.DeviceInfoMessageOuterClass.DeviceInfoMessage;
import com.connectsdk.service.airplay.protobuf.ProtocolMessageOuterClass.ProtocolMessage;
import com.connectsdk.service.airplay.protobuf.RegisterHIDDeviceMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.RegisterHIDDeviceResultMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.RegisterHIDDeviceResultMessageOuterClass.RegisterHIDDeviceResultMessage;
import com.connectsdk.service.airplay.protobuf.SendHIDEventMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.TextInputMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.TextInputMessageOuterClass.TextInputMessage;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistry;
import com.nimbusds.srp6.SRP6Exception;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.math.ec.rfc8032.Ed25519;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.ServiceInfo;

import static tv.standin.PairSetup.*;

public class MrpTv {
    public static final String SERVICE_TYPE = "_mediaremotetv._tcp.local.";

    private static final int HID_HEADER_LENGTH = 43;

    private final String name;
    private final SecureRandom random = new SecureRandom();
    private final byte[] id = "MRP-STANDIN-TV".getBytes(StandardCharsets.UTF_8);
    private final byte[] signSeed = new byte[32];
    private final byte[] signPublic = new byte[32];
    private final ExtensionRegistry registry = ExtensionRegistry.newInstance();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, byte[]> pairedClients = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private volatile String pin;
    private ServerSocket server;
    private ServiceInfo advertisement;

    public MrpTv(String name) {
        this.name = name;
        random.nextBytes(signSeed);
        Ed25519.generatePublicKey(signSeed, 0, signPublic, 0);
        registry.add(DeviceInfoMessageOuterClass.deviceInfoMessage);
        registry.add(CryptoPairingMessageOuterClass.cryptoPairingMessage);
        registry.add(SendHIDEventMessageOuterClass.sendHIDEventMessage);
        registry.add(TextInputMessageOuterClass.textInputMessage);
        registry.add(RegisterHIDDeviceMessageOuterClass.registerHIDDeviceMessage);
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and advertises the port by Zeroconf. */
    public synchronized MrpTv start(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "MrpTv-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        advertisement = ZeroconfAdvertiser.shared().advertise(SERVICE_TYPE, name, server.getLocalPort(), null);
        return this;
    }

    public synchronized void stop() {
        try {
            if (advertisement != null) ZeroconfAdvertiser.shared().withdraw(advertisement);
            if (server != null) server.close();
            synchronized (clients) {
                for (Socket s : clients) s.close();
            }
        } catch (Exception ignored) {
        }
        advertisement = null;
    }

    /** Closes the port but stays advertised, as a TV whose remote service has stopped: connections are refused. */
    public synchronized void refuseConnections() throws IOException {
        server.close();
    }

    /** The PIN shown on screen for the current pair-setup, null before one starts. */
    public String getPin() {
        return pin;
    }

    /** Forgets every remote paired so far, as a reset TV does. */
    public void forgetPairings() {
        pairedClients.clear();
    }

    /**
     * What arrived: "pair-setup refused" for a wrong PIN, and after pairing "hid <usagePage> <usage> down|up",
     * "text <action> <text>", or the message type.
     */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                clients.add(socket);
                Thread t = new Thread(() -> serve(socket), "MrpTv-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** State of one connection. */
    private class Session {
        final OutputStream out;
        PairSetup setup;
        byte[] setupKey;
        byte[] verifyPublic;
        byte[] clientVerifyPublic;
        byte[] verifyShared;
        byte[] sharedSecret;
        byte[] readKey;
        byte[] writeKey;
        long readCount;
        long writeCount;

        Session(OutputStream out) {
            this.out = out;
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            Session session = new Session(s.getOutputStream());
            while (true) {
                int length = readVarInt(in);
                if (length < 0) return;
                byte[] frame = new byte[length];
                in.readFully(frame);
                if (session.readKey != null) {
                    frame = chacha(false, session.readKey, counterNonce(session.readCount++), frame);
                    if (frame == null) return;
                }
                handle(session, ProtocolMessage.parseFrom(frame, registry));
            }
        } catch (Exception ignored) {
        } finally {
            clients.remove(socket);
        }
    }

    private void handle(Session session, ProtocolMessage message) throws Exception {
        switch (message.getType()) {
            case DEVICE_INFO_MESSAGE: {
                // The device info is fixed apart from the name: the same unique identifier,
                // protocol version 1 and allowsPairing true on every request, where a real TV
                // reports its own.
                DeviceInfoMessage info = DeviceInfoMessage.newBuilder().setName(name).setUniqueIdentifier(new String(id))
                        .setProtocolVersion(1).setAllowsPairing(true).build();
                send(session, message.getIdentifier(), ProtocolMessage.Type.DEVICE_INFO_MESSAGE,
                        DeviceInfoMessageOuterClass.deviceInfoMessage, info);
                return;
            }
            case CRYPTO_PAIRING_MESSAGE: {
                CryptoPairingMessage pairing = message.getExtension(CryptoPairingMessageOuterClass.cryptoPairingMessage);
                byte[] reply = pair(session, parseTlv(pairing.getPairingData().toByteArray()));
                send(session, null, ProtocolMessage.Type.CRYPTO_PAIRING_MESSAGE, CryptoPairingMessageOuterClass.cryptoPairingMessage,
                        CryptoPairingMessage.newBuilder().setStatus(0).setPairingData(ByteString.copyFrom(reply)).build());
                if (session.sharedSecret != null && session.readKey == null) {
                    // Verified: from here on both directions are encrypted.
                    session.readKey = hkdf(session.sharedSecret, "MediaRemote-Salt", "MediaRemote-Write-Encryption-Key");
                    session.writeKey = hkdf(session.sharedSecret, "MediaRemote-Salt", "MediaRemote-Read-Encryption-Key");
                }
                return;
            }
            case SEND_HID_EVENT_MESSAGE: {
                byte[] data = message.getExtension(SendHIDEventMessageOuterClass.sendHIDEventMessage).getHidEventData().toByteArray();
                ByteBuffer key = ByteBuffer.wrap(data, HID_HEADER_LENGTH, 6);
                // The usage page, usage and pressed flag are read as three big-endian shorts at
                // fixed offsets after the 43-byte header. The event is only recorded, and nothing
                // is sent back.
                received.add("hid " + key.getShort() + " " + key.getShort() + (key.getShort() != 0 ? " down" : " up"));
                return;
            }
            case TEXT_INPUT_MESSAGE: {
                TextInputMessage text = message.getExtension(TextInputMessageOuterClass.textInputMessage);
                // Text input is only recorded: no reply goes back and no text state is kept.
                received.add("text " + text.getActionType() + " " + text.getText());
                return;
            }
            case REGISTER_HID_DEVICE_MESSAGE: {
                received.add(message.getType().name());
                // The result is always errorCode 0 and deviceIdentifier 1, whatever the
                // registration asked for.
                send(session, null, ProtocolMessage.Type.REGISTER_HID_DEVICE_RESULT_MESSAGE,
                        RegisterHIDDeviceResultMessageOuterClass.registerHIDDeviceResultMessage,
                        RegisterHIDDeviceResultMessage.newBuilder().setErrorCode(0).setDeviceIdentifier(1).build());
                return;
            }
            default:
                // Any other message type gets no reply here, and it is recorded only once the
                // session is encrypted.
                if (session.readKey != null) received.add(message.getType().name());
        }
    }

    /** One pairing step: the TLV8 items of the request in, the TLV8 reply out. */
    private byte[] pair(Session session, Map<Integer, byte[]> tlv) throws Exception {
        int sequence = tlv.containsKey(TAG_SEQUENCE) ? tlv.get(TAG_SEQUENCE)[0] : 0;
        if (sequence == 1 && tlv.containsKey(TAG_METHOD)) {
            // pair-setup M1: a new PIN is shown, and salt and B go back
            pin = String.format("%04d", random.nextInt(10000));
            session.setup = new PairSetup(pin);
            return session.setup.reply;
        } else if (sequence == 3 && tlv.containsKey(TAG_PROOF)) {
            // pair-setup M3: the client's proof shows whether it typed the PIN
            try {
                byte[] reply = session.setup.verify(tlv);
                session.setupKey = session.setup.key();
                return reply;
            } catch (SRP6Exception e) {
                received.add("pair-setup refused");
                return tlv(TAG_SEQUENCE, new byte[]{4}, TAG_ERROR, new byte[]{2});
            }
        } else if (sequence == 5 && session.setupKey != null) {
            // pair-setup M5: the client's long-term key; our own goes back
            byte[] key = hkdf(session.setupKey, "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info");
            Map<Integer, byte[]> inner = parseTlv(chacha(false, key, labelNonce("PS-Msg05"), tlv.get(TAG_ENCRYPTED)));
            byte[] clientId = inner.get(TAG_USERNAME), clientKey = inner.get(TAG_PUBLIC_KEY);
            byte[] signed = BytesUtil.joinBytes(hkdf(session.setupKey, "Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info"), clientId, clientKey);
            if (!Ed25519.verify(inner.get(TAG_SIGNATURE), 0, clientKey, 0, signed, 0, signed.length)) {
                return tlv(TAG_SEQUENCE, new byte[]{6}, TAG_ERROR, new byte[]{2});
            }
            // Paired clients live only in this instance's map, keyed by identifier, so a new MrpTv
            // knows none of them. Pairing again with the same identifier replaces the stored key.
            pairedClients.put(new String(clientId, StandardCharsets.ISO_8859_1), clientKey);
            byte[] own = BytesUtil.joinBytes(hkdf(session.setupKey, "Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info"), id, signPublic);
            byte[] plain = tlv(TAG_USERNAME, id, TAG_PUBLIC_KEY, signPublic, TAG_SIGNATURE, sign(own));
            return tlv(TAG_SEQUENCE, new byte[]{6}, TAG_ENCRYPTED, chacha(true, key, labelNonce("PS-Msg06"), plain));
        } else if (sequence == 1 && tlv.containsKey(TAG_PUBLIC_KEY)) {
            // pair-verify M1: an ephemeral X25519 exchange, signed with our long-term key
            session.clientVerifyPublic = tlv.get(TAG_PUBLIC_KEY);
            byte[] verifyPrivate = new byte[32];
            session.verifyPublic = new byte[32];
            random.nextBytes(verifyPrivate);
            X25519.scalarMultBase(verifyPrivate, 0, session.verifyPublic, 0);
            byte[] shared = new byte[32];
            X25519.scalarMult(verifyPrivate, 0, session.clientVerifyPublic, 0, shared, 0);
            session.verifyShared = shared;
            byte[] key = hkdf(shared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info");
            byte[] plain = tlv(TAG_USERNAME, id, TAG_SIGNATURE, sign(BytesUtil.joinBytes(session.verifyPublic, id, session.clientVerifyPublic)));
            return tlv(TAG_SEQUENCE, new byte[]{2}, TAG_PUBLIC_KEY, session.verifyPublic,
                    TAG_ENCRYPTED, chacha(true, key, labelNonce("PV-Msg02"), plain));
        } else if (sequence == 3 && session.verifyPublic != null) {
            // pair-verify M3: the client signs with the long-term key it gave in pair-setup
            byte[] key = hkdf(session.verifyShared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info");
            byte[] plain = chacha(false, key, labelNonce("PV-Msg03"), tlv.get(TAG_ENCRYPTED));
            Map<Integer, byte[]> inner = plain == null ? Collections.emptyMap() : parseTlv(plain);
            byte[] clientId = inner.get(TAG_USERNAME);
            byte[] clientKey = clientId == null ? null : pairedClients.get(new String(clientId, StandardCharsets.ISO_8859_1));
            byte[] signed = BytesUtil.joinBytes(session.clientVerifyPublic, clientId == null ? new byte[0] : clientId, session.verifyPublic);
            if (clientKey == null || !Ed25519.verify(inner.get(TAG_SIGNATURE), 0, clientKey, 0, signed, 0, signed.length)) {
                return tlv(TAG_SEQUENCE, new byte[]{4}, TAG_ERROR, new byte[]{2});
            }
            session.sharedSecret = session.verifyShared;
            return tlv(TAG_SEQUENCE, new byte[]{4});
        }
        // Any step that fits none of the branches above, including M3 or M5 arriving out of order,
        // gets error 1 with the next sequence number, and the session state is left unchanged.
        return tlv(TAG_SEQUENCE, new byte[]{(byte) (sequence + 1)}, TAG_ERROR, new byte[]{1});
    }

    private void send(Session session, String identifier, ProtocolMessage.Type type,
                      com.google.protobuf.GeneratedMessage.GeneratedExtension<ProtocolMessage, ?> extension,
                      Object value) throws IOException {
        ProtocolMessage.Builder builder = ProtocolMessage.newBuilder().setType(type);
        if (identifier != null && !identifier.isEmpty()) builder.setIdentifier(identifier);
        @SuppressWarnings({"unchecked", "rawtypes"})
        ProtocolMessage message = builder.setExtension((com.google.protobuf.GeneratedMessage.GeneratedExtension) extension, value).build();
        byte[] data = message.toByteArray();
        if (session.writeKey != null) data = chacha(true, session.writeKey, counterNonce(session.writeCount++), data);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int n = data.length; ; n >>>= 7) {
            if (n < 0x80) {
                frame.write(n);
                break;
            }
            frame.write((n & 0x7F) | 0x80);
        }
        frame.write(data);
        synchronized (session.out) {
            session.out.write(frame.toByteArray());
            session.out.flush();
        }
    }

    private byte[] sign(byte[] message) {
        byte[] signature = new byte[64];
        Ed25519.sign(signSeed, 0, message, 0, message.length, signature, 0);
        return signature;
    }

    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) return -1;
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IOException("bad length");
    }

    /** RFC 8439 ChaCha20-Poly1305; decrypting returns null when the tag does not match. */
    private static byte[] chacha(boolean encrypt, byte[] key, byte[] nonce, byte[] input) {
        ChaCha20Poly1305 cipher = new ChaCha20Poly1305();
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), 128, nonce));
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        try {
            int n = cipher.processBytes(input, 0, input.length, output, 0);
            cipher.doFinal(output, n);
            return output;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] labelNonce(String label) {
        return BytesUtil.joinBytes(new byte[4], label.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] counterNonce(long counter) {
        return ByteBuffer.allocate(12).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(0).putLong(counter).array();
    }

    private static byte[] hkdf(byte[] secret, String salt, String info) {
        HKDFBytesGenerator generator = new HKDFBytesGenerator(new SHA512Digest());
        generator.init(new HKDFParameters(secret, salt.getBytes(StandardCharsets.US_ASCII), info.getBytes(StandardCharsets.US_ASCII)));
        byte[] key = new byte[32];
        generator.generateBytes(key, 0, key.length);
        return key;
    }
}
