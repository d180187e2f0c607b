// Stand-in for an Apple TV's Companion link endpoint (a device), for AirPlayCompanionService. It
// listens on 127.0.0.1 (advertised as _companion-link._tcp.local. with its port) and reads
// Companion frames: a type byte, a 3-byte big-endian length and an OPACK payload. PS_Start starts
// an SRP-6a pair-setup with the PIN it shows (getPin) and answers salt and B; PS_Next checks the
// client's A and proof when they arrive. Replies are keyed the way the client reads them (with
// its blank key, a map of a single entry), and a step it cannot take answers a TLV8 error.
// It records each frame it received, with its decoded OPACK content.
package tv.standin;

import com.nimbusds.srp6.SRP6Exception;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.ServiceInfo;

import static tv.standin.PairSetup.*;

public class CompanionTv {
    public static final String SERVICE_TYPE = "_companion-link._tcp.local.";
    public static final int PS_START = 3, PS_NEXT = 4, PV_START = 5, PV_NEXT = 6, E_OPACK = 8;

    private final String name;
    private final SecureRandom random = new SecureRandom();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private ServiceInfo advertisement;
    private volatile String pin;
    private ServerSocket server;

    public CompanionTv(String name) {
        this.name = name;
    }

    /** Listens on 127.0.0.1 (port 0 picks a free one) and advertises the port by Zeroconf. */
    public synchronized CompanionTv start(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "CompanionTv-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        Map<String, String> txt = new LinkedHashMap<>();
        txt.put("rpMd", "AppleTV");
        advertisement = ZeroconfAdvertiser.shared().advertise(SERVICE_TYPE, name, server.getLocalPort(), txt);
        return this;
    }

    public synchronized void stop() {
        if (advertisement != null) ZeroconfAdvertiser.shared().withdraw(advertisement);
        advertisement = null;
        try {
            if (server != null) server.close();
            synchronized (clients) {
                for (Socket s : clients) s.close();
            }
        } catch (IOException ignored) {
        }
        server = null;
    }

    /** Closes the port but stays advertised, as a TV whose remote service has stopped: connections are refused. */
    public synchronized void refuseConnections() throws IOException {
        server.close();
    }

    /** The PIN shown for the current pair-setup, null before one starts. */
    public String getPin() {
        return pin;
    }

    /** One line per frame: "<type> <OPACK content>", e.g. "3 {=1}" or "8 {={_hBtS=1, _hidC=7}}". */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void acceptLoop() {
        while (server != null && !server.isClosed()) {
            try {
                Socket socket = server.accept();
                clients.add(socket);
                Thread t = new Thread(() -> serve(socket), "CompanionTv-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        PairSetup setup = null;
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int type = in.read();
                if (type < 0) return;
                byte[] length = new byte[4];
                in.readFully(length, 1, 3);
                byte[] payload = new byte[ByteBuffer.wrap(length).getInt()];
                in.readFully(payload);
                Object content;
                try {
                    content = new Opack(payload).read();
                } catch (RuntimeException e) {
                    content = payload.length + " bytes";
                }
                received.add(type + " " + describe(content));
                Object data = content instanceof Map ? ((Map<?, ?>) content).get("") : null;
                Map<Integer, byte[]> tlv = data instanceof byte[] ? parseTlv((byte[]) data) : Collections.emptyMap();
                byte[] reply = null;
                if (type == PS_START) {
                    // pair-setup M1: a new PIN is shown, salt and B go back
                    pin = String.format("%04d", random.nextInt(10000));
                    setup = new PairSetup(pin);
                    reply = setup.reply;
                } else if (type == PS_NEXT || type == PV_START || type == PV_NEXT) {
                    reply = tlv(TAG_SEQUENCE, new byte[]{(byte) (type == PV_START ? 2 : 4)}, TAG_ERROR, new byte[]{2});
                    if (type == PS_NEXT && setup != null && tlv.containsKey(TAG_PUBLIC_KEY) && tlv.containsKey(TAG_PROOF)) {
                        // pair-setup M3: the client's proof shows whether it typed the PIN
                        try {
                            reply = setup.verify(tlv);
                        } catch (SRP6Exception ignored) {
                            // the error reply stands
                        }
                    }
                }
                if (reply != null) {
                    byte[] body = opackDataMap(reply);
                    byte[] frame = ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
                    frame[0] = (byte) (type == PS_START ? PS_NEXT : type == PV_START ? PV_NEXT : type);
                    out.write(frame);
                    out.flush();
                }
            }
        } catch (Exception e) {
            // connection closed
        }
    }

    private static String describe(Object o) {
        if (o instanceof byte[]) return "<" + ((byte[]) o).length + " bytes>";
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (sb.length() > 1) sb.append(", ");
                sb.append(describe(e.getKey())).append('=').append(describe(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) o) items.add(describe(item));
            return items.toString();
        }
        return String.valueOf(o);
    }

    /** OPACK of a one-entry map under the blank key, holding the data as bytes. */
    private static byte[] opackDataMap(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xE1);
        out.write(0x40);
        if (data.length <= 32) {
            out.write(0x70 + data.length);
        } else if (data.length <= 0xFF) {
            out.write(0x91);
            out.write(data.length);
        } else {
            out.write(0x92);
            out.write(data.length & 0xFF);
            out.write(data.length >> 8);
        }
        out.writeBytes(data);
        return out.toByteArray();
    }

    /** Reads the OPACK values a client sends: null, booleans, integers, floats, strings, bytes, arrays, maps. */
    private static final class Opack {
        private final ByteBuffer in;

        Opack(byte[] data) {
            in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        }

        Object read() {
            int t = in.get() & 0xFF;
            if (t == 0x01) return true;
            if (t == 0x02) return false;
            if (t == 0x04) return null;
            if (t >= 0x08 && t <= 0x2F) return t - 0x08;
            if (t == 0x30) return in.get() & 0xFF;
            if (t == 0x31) return in.getShort() & 0xFFFF;
            if (t == 0x32) return in.getInt();
            if (t == 0x33) return in.getLong();
            if (t == 0x35) return in.getFloat();
            if (t == 0x36) return in.getDouble();
            if (t >= 0x40 && t <= 0x64) return new String(bytes(t, 0x40, 0x60), StandardCharsets.UTF_8);
            if (t >= 0x70 && t <= 0x94) return bytes(t, 0x70, 0x90);
            if ((t & 0xF0) == 0xD0 || (t & 0xF0) == 0xE0) {
                boolean map = (t & 0xF0) == 0xE0;
                int count = t & 0x0F;
                List<Object> list = new ArrayList<>();
                Map<Object, Object> dict = new LinkedHashMap<>();
                for (int i = 0; count == 15 ? in.get(in.position()) != 0x03 : i < count; i++) {
                    Object first = read();
                    if (map) dict.put(first, read());
                    else list.add(first);
                }
                if (count == 15) in.get();
                return map ? dict : list;
            }
            throw new IllegalArgumentException("OPACK type " + t);
        }

        private byte[] bytes(int t, int base, int max) {
            int length;
            if (t <= max) {
                length = t - base;
            } else {
                int size = t - max;
                length = 0;
                for (int i = 0; i < size; i++) length |= (in.get() & 0xFF) << (8 * i);
            }
            byte[] value = new byte[length];
            in.get(value);
            return value;
        }
    }
}
