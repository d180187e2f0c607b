// Stand-in for an Apple TV's DMAP/DACP remote endpoint (a device), for AirPlayDMAPService. It
// serves HTTP on 127.0.0.1:3689 (login, logout, ctrl-int commands, controlpromptentry,
// playstatusupdate, setproperty) and is advertised as _touch-able._tcp.local.. Like a real TV it
// watches for remotes advertised as _touch-remote._tcp.local. and, with the PIN entered on it
// ("0001"), calls the remote's pairing server:
// /pair?pairingcode=MD5(Pair TXT value + each PIN digit followed by a NUL byte), upper-case hex.
// The GUID the remote answers with is what login accepts. It records what it received.
package tv.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class DmapTv {
    public static final String SERVICE_TYPE = "_touch-able._tcp.local.";
    public static final String REMOTE_TYPE = "_touch-remote._tcp.local.";
    public static final int PORT = 3689;

    private final String name;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> pairedGuids = ConcurrentHashMap.newKeySet();
    private final Set<String> pairedRemotes = ConcurrentHashMap.newKeySet();
    private ServiceInfo advertisement;
    /**
     * The PIN is fixed, so every remote that advertises a Pair value is paired at once with
     * "0001", whereas a TV pairs only after someone types the PIN that the remote shows.
     */
    private final String pin = "0001";
    private volatile long sessionId;
    private HttpServer server;
    private JmDNS browser;

    public DmapTv(String name) {
        this.name = name;
    }

    /** Binds 127.0.0.1:3689 (retrying for a few seconds while another run holds it), advertises, watches for remotes. */
    public synchronized DmapTv start() throws Exception {
        for (int attempt = 0; server == null; attempt++) {
            try {
                // The server listens on loopback only, so only remotes on this machine can reach
                // it, unlike a TV, which answers on its network address.
                server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 10);
            } catch (BindException e) {
                if (attempt >= 20) throw e;
                Thread.sleep(500);
            }
        }
        server.createContext("/", this::handle);
        server.start();
        Map<String, String> txt = new HashMap<>();
        txt.put("CtlN", name);
        txt.put("DvTy", "AppleTV");
        txt.put("txtvers", "1");
        advertisement = ZeroconfAdvertiser.shared().advertise(SERVICE_TYPE, name, PORT, txt);
        browser = JmDNS.create(InetAddress.getByName("127.0.0.1"), "dmap-tv");
        browser.addServiceListener(REMOTE_TYPE, new ServiceListener() {
            @Override
            public void serviceAdded(ServiceEvent event) {
                event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1000);
            }

            @Override
            public void serviceRemoved(ServiceEvent event) {
            }

            @Override
            public void serviceResolved(ServiceEvent event) {
                pairWith(event.getInfo());
            }
        });
        return this;
    }

    public synchronized void stop() {
        if (advertisement != null) ZeroconfAdvertiser.shared().withdraw(advertisement);
        advertisement = null;
        if (server != null) server.stop(0);
        server = null;
        JmDNS closing = browser;
        browser = null;
        if (closing != null) {
            // JmDNS takes a few seconds to close; nothing waits for it
            Thread closer = new Thread(() -> {
                try {
                    closing.close();
                } catch (IOException ignored) {
                }
            }, "DmapTv-close");
            closer.setDaemon(true);
            closer.start();
        }
    }

    /** Forgets every remote paired so far, as a reset TV does. */
    public void forgetPairings() {
        pairedGuids.clear();
    }

    /** What arrived, in order: "pair <pairingcode>", "login", "logout", the ctrl-int command, "cmbe <entry>", "setproperty <query>". */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void pairWith(ServiceInfo info) {
        String pair = info.getPropertyString("Pair");
        if (pair == null || info.getPort() == 0 || !pairedRemotes.add(info.getName() + ":" + info.getPort())) {
            return;
        }
        try {
            ByteArrayOutputStream source = new ByteArrayOutputStream();
            source.write(pair.getBytes(StandardCharsets.UTF_8));
            for (char digit : pin.toCharArray()) {
                source.write(digit);
                source.write(0);
            }
            String code = hex(MessageDigest.getInstance("MD5").digest(source.toByteArray()));
            received.add("pair " + code);
            // loopback only: the remote's advertised port on this machine
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + info.getPort()
                    + "/pair?pairingcode=" + code + "&servicename=" + hex(name.getBytes(StandardCharsets.UTF_8))).openConnection();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            if (connection.getResponseCode() == 200) {
                Map<String, byte[]> cmpa = items(items(readAll(connection.getInputStream())).get("cmpa"));
                if (cmpa.get("cmpg") != null) pairedGuids.add(hex(cmpa.get("cmpg")));
            }
            connection.disconnect();
        } catch (Exception e) {
            received.add("pair failed " + e.getMessage());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        byte[] body = readAll(exchange.getRequestBody());
        boolean inSession = sessionId != 0 && String.valueOf(sessionId).equals(query.get("session-id"));
        if (path.equals("/login")) {
            String guid = query.getOrDefault("pairing-guid", "").replaceFirst("^0x", "").toUpperCase(Locale.ROOT);
            received.add("login");
            if (!pairedGuids.contains(guid)) {
                reply(exchange, 503, new byte[0]);
                return;
            }
            sessionId = 1 + (System.nanoTime() & 0x7FFFFFF);
            reply(exchange, 200, item("mlog", item("mstt", ByteBuffer.allocate(4).putInt(200).array()),
                    item("mlid", ByteBuffer.allocate(4).putInt((int) sessionId).array())));
        } else if (path.equals("/logout")) {
            received.add("logout");
            sessionId = 0;
            reply(exchange, 204, null);
        } else if (!inSession) {
            reply(exchange, 403, new byte[0]);
        } else if (path.equals("/ctrl-int/1/playstatusupdate")) {
            // The answer comes at once with fixed track data, and any revision-number in the query
            // is ignored, whereas a TV holds a playstatusupdate request that carries a
            // revision-number until playback changes.
            reply(exchange, 200, item("cmst", item("mstt", ByteBuffer.allocate(4).putInt(200).array()),
                    item("caps", new byte[]{4}),
                    item("cann", "Stand-in title".getBytes(StandardCharsets.UTF_8)),
                    item("cana", "Stand-in artist".getBytes(StandardCharsets.UTF_8)),
                    item("cant", ByteBuffer.allocate(4).putInt(60000).array()),
                    item("cast", ByteBuffer.allocate(4).putInt(180000).array())));
        } else if (path.equals("/ctrl-int/1/controlpromptentry")) {
            Map<String, byte[]> entry = items(body);
            received.add("cmbe " + (entry.get("cmbe") == null ? "" : new String(entry.get("cmbe"), StandardCharsets.UTF_8)));
            reply(exchange, 200, new byte[0]);
        } else if (path.equals("/ctrl-int/1/setproperty")) {
            received.add("setproperty " + rawQuery);
            reply(exchange, 200, new byte[0]);
        } else if (path.startsWith("/ctrl-int/1/") && !path.equals("/ctrl-int/1/nowplayingartwork")) {
            received.add(path.substring("/ctrl-int/1/".length()));
            reply(exchange, 200, new byte[0]);
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/x-dmap-tagged");
        exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    private static byte[] item(String tag, byte[]... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] value : values) out.writeBytes(value);
        byte[] value = out.toByteArray();
        return ByteBuffer.allocate(8 + value.length).put(tag.getBytes(StandardCharsets.ISO_8859_1))
                .putInt(value.length).put(value).array();
    }

    /** The items of one DMAP level by tag; empty when the data is null or cut short. */
    private static Map<String, byte[]> items(byte[] data) {
        Map<String, byte[]> items = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(data == null ? new byte[0] : data);
        while (buffer.remaining() >= 8) {
            byte[] tag = new byte[4];
            buffer.get(tag);
            int length = buffer.getInt();
            if (length < 0 || length > buffer.remaining()) break;
            byte[] value = new byte[length];
            buffer.get(value);
            items.put(new String(tag, StandardCharsets.ISO_8859_1), value);
        }
        return items;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
