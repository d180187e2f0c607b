// Device stand-in (no outside code): the common part of the stand-in Google TV / Android TV
// devices (GoogleTvV1, GoogleTvV2). It listens on 127.0.0.1:6467 (pairing) and 127.0.0.1:6466
// (remote) with TLS under its own self-signed RSA certificate, asks for the client's certificate,
// advertises itself through the shared ZeroconfAdvertiser and keeps the list of what it received.
// The pairing secret is SHA-256 over the client's RSA modulus and exponent, the TV's, and the
// code of the PIN it shows; the PIN is the hash's first byte followed by that code, in hex.
package tv.standin;

import java.io.IOException;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.jmdns.ServiceInfo;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509TrustManager;

import okhttp3.tls.HeldCertificate;

public abstract class GoogleTvStandin {
    public static final int PAIRING_PORT = 6467;
    public static final int REMOTE_PORT = 6466;

    private final String type;
    private final String name;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<ServerSocket> servers = new ArrayList<>();
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private ServiceInfo advertisement;
    private X509Certificate certificate;
    private byte[] secret;
    private volatile String pin;

    protected GoogleTvStandin(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /** Handles one pairing connection after its handshake; returns when it closes. */
    protected abstract void pair(SSLSocket socket) throws IOException;

    /** Handles one remote connection after its handshake; returns when it closes. */
    protected abstract void remote(SSLSocket socket) throws IOException;

    /** Binds both ports (retrying for a few seconds while another run holds them) and advertises. */
    public synchronized GoogleTvStandin start() throws Exception {
        HeldCertificate held = new HeldCertificate.Builder().commonName(name).rsa2048().build();
        certificate = held.certificate();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("tv", held.keyPair().getPrivate(), new char[0], new Certificate[]{certificate});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(keys, new char[0]);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), new X509TrustManager[]{new TrustAll()}, new SecureRandom());
        for (int port : new int[]{PAIRING_PORT, REMOTE_PORT}) {
            for (int attempt = 0; ; attempt++) {
                try {
                    SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory()
                            .createServerSocket(port, 10, InetAddress.getByName(ZeroconfAdvertiser.HOST));
                    server.setNeedClientAuth(true);
                    servers.add(server);
                    break;
                } catch (BindException e) {
                    if (attempt >= 20) throw e;
                    Thread.sleep(500);
                }
            }
        }
        accept(servers.get(0), true);
        accept(servers.get(1), false);
        advertisement = ZeroconfAdvertiser.shared().advertise(type, name, REMOTE_PORT, null);
        return this;
    }

    public synchronized void stop() {
        if (advertisement != null) ZeroconfAdvertiser.shared().withdraw(advertisement);
        advertisement = null;
        try {
            for (ServerSocket server : servers) server.close();
            synchronized (clients) {
                for (Socket socket : clients) socket.close();
            }
        } catch (IOException ignored) {
        }
        servers.clear();
    }

    /** The PIN shown for the current pairing, null before one asks for it. */
    public String getPin() {
        return pin;
    }

    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    protected void record(String what) {
        received.add(what);
    }

    /** Shows a new PIN with a random code of codeLength bytes for the client of this connection. */
    protected String showPin(SSLSocket socket, int codeLength) throws IOException {
        byte[] code = new byte[codeLength];
        new SecureRandom().nextBytes(code);
        pin = pinFor(socket, code);
        secret = secret(socket, code);
        record("pin " + pin);
        return pin;
    }

    /** Whether the client's secret is the one for the PIN shown. */
    protected boolean isSecretRight(byte[] clientSecret) {
        return secret != null && Arrays.equals(secret, clientSecret);
    }

    /** The PIN the TV would show for the given code: the secret's first byte, then the code. */
    protected String pinFor(SSLSocket socket, byte[] code) throws IOException {
        StringBuilder hex = new StringBuilder(String.format(Locale.ROOT, "%02X", secret(socket, code)[0]));
        for (byte b : code) hex.append(String.format(Locale.ROOT, "%02X", b));
        return hex.toString();
    }

    private byte[] secret(SSLSocket socket, byte[] code) throws IOException {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            Certificate client = socket.getSession().getPeerCertificates()[0];
            for (Certificate each : new Certificate[]{client, certificate}) {
                RSAPublicKey key = (RSAPublicKey) each.getPublicKey();
                sha.update(unsigned(key.getModulus()));
                sha.update(unsigned(key.getPublicExponent()));
            }
            sha.update(code);
            return sha.digest();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        int start = 0;
        while (start < bytes.length - 1 && bytes[start] == 0) start++;
        return Arrays.copyOfRange(bytes, start, bytes.length);
    }

    private void accept(ServerSocket server, boolean pairing) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    SSLSocket socket = (SSLSocket) server.accept();
                    clients.add(socket);
                    Thread t = new Thread(() -> serve(socket, pairing), getClass().getSimpleName() + " client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, getClass().getSimpleName() + " accept " + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void serve(SSLSocket socket, boolean pairing) {
        try (SSLSocket s = socket) {
            s.setSoTimeout(30000);
            s.startHandshake();
            if (pairing) {
                pair(s);
            } else {
                remote(s);
            }
        } catch (IOException e) {
            record((pairing ? "pairing " : "remote ") + "closed: " + e.getMessage());
        }
    }

    /** Any client certificate is taken; the secret is what pairing checks. */
    private static final class TrustAll implements X509TrustManager {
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
}
