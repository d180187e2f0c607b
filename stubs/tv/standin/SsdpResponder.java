/*
 * Device stand-in helper: the SSDP side of fake TVs on loopback (stands in for the SSDP
 * responders that real TVs run). Plain Java, 127.0.0.1 only; datagrams are read with the SSDP
 * discovery provider's receive loop.
 *
 * One responder per JVM listens on 127.0.0.1:1900 (UDP) and answers M-SEARCH requests for the
 * search targets registered with it ("ssdp:all" gets every registration). It serves a UPnP
 * description XML for each registration over HTTP on an ephemeral loopback port, unless the
 * registration brings its own LOCATION. The UDP port is taken at the first registration and
 * released when the last one is withdrawn; if another process holds 1900 the bind is retried for
 * up to BIND_WAIT_MS.
 *
 * API:
 *   SsdpResponder.shared()                                    the JVM's responder
 *   register(st, friendlyName, modelName, modelNumber, udn)   describe a device; returns a Registration
 *   registerXml(st, udn, descriptionXml)                      serve this exact XML
 *   registerLocation(st, usn, location)                       answer with a LOCATION served elsewhere
 *   unregister(registration)                                   withdraw it
 *   received()                                                 M-SEARCH messages received (copy)
 *
 * Discovery reaches it when the system property connectsdk.discovery.address=127.0.0.1 is set.
 */
package tv.standin;

import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class SsdpResponder {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = SSDPDiscoveryProvider.SSDP_PORT;
    public static final long BIND_WAIT_MS = 60000;

    /** One device (search target) answered for. */
    public static final class Registration {
        private final String searchTarget;
        private final String usn;
        private final String location;

        Registration(String searchTarget, String usn, String location) {
            this.searchTarget = searchTarget;
            this.usn = usn;
            this.location = location;
        }
    }

    private static SsdpResponder shared;

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger counter = new AtomicInteger();
    private DatagramSocket socket;
    private HttpServer http;

    private SsdpResponder() {
    }

    public static synchronized SsdpResponder shared() {
        if (shared == null) {
            shared = new SsdpResponder();
        }
        return shared;
    }

    /** Registers a device whose description XML this responder serves. */
    public Registration register(String searchTarget, String friendlyName, String modelName,
                                 String modelNumber, String udn) throws IOException {
        String xml = "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n"
                + "<specVersion><major>1</major><minor>0</minor></specVersion>\n"
                + "<device>\n"
                + "<deviceType>" + escape(searchTarget) + "</deviceType>\n"
                + "<friendlyName>" + escape(friendlyName) + "</friendlyName>\n"
                + "<manufacturer>tv.standin</manufacturer>\n"
                + "<modelName>" + escape(modelName) + "</modelName>\n"
                + "<modelNumber>" + escape(modelNumber) + "</modelNumber>\n"
                + "<UDN>" + escape(udn) + "</UDN>\n"
                + "</device>\n"
                + "</root>\n";
        return registerXml(searchTarget, udn, xml);
    }

    /** Registers a device with this exact description XML. */
    public synchronized Registration registerXml(String searchTarget, String udn, String descriptionXml) throws IOException {
        startHttp();
        String path = "/standin/" + counter.incrementAndGet() + "/description.xml";
        final byte[] body = descriptionXml.getBytes(StandardCharsets.UTF_8);
        http.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        String location = "http://" + HOST + ":" + http.getAddress().getPort() + path;
        return registerLocation(searchTarget, udn + "::" + searchTarget, location);
    }

    /** Registers a device whose description is served at location by someone else. */
    public synchronized Registration registerLocation(String searchTarget, String usn, String location) throws IOException {
        Registration registration = new Registration(searchTarget, usn, location);
        startUdp();
        registrations.add(registration);
        return registration;
    }

    public synchronized void unregister(Registration registration) {
        registrations.remove(registration);
        if (registrations.isEmpty()) {
            stop();
        }
    }

    /** M-SEARCH messages received so far, oldest first. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    /** Releases the UDP port and the HTTP server (registrations are dropped). */
    public synchronized void stop() {
        registrations.clear();
        if (socket != null) {
            socket.close();
            socket = null;
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    private void startHttp() throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 0), 8);
            http.start();
        }
    }

    private void startUdp() throws IOException {
        if (socket != null) {
            return;
        }
        long deadline = System.currentTimeMillis() + BIND_WAIT_MS;
        while (true) {
            try {
                DatagramSocket s = new DatagramSocket(null);
                s.setReuseAddress(false);
                try {
                    s.bind(new InetSocketAddress(InetAddress.getByName(HOST), PORT));
                } catch (IOException e) {
                    s.close();
                    throw e;
                }
                s.setSoTimeout(500);
                socket = s;
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
        final DatagramSocket s = socket;
        Thread thread = new Thread(() -> serve(s), "standin-ssdp");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(DatagramSocket s) {
        SSDPDiscoveryProvider.receiveLoop(s, (message, packet) -> {
            if (!message.startsWith("M-SEARCH")) {
                return;
            }
            received.add(message);
            String target = header(message, "ST");
            if (target == null) {
                return;
            }
            for (Registration registration : registrations) {
                if (!target.equalsIgnoreCase("ssdp:all") && !target.equalsIgnoreCase(registration.searchTarget)) {
                    continue;
                }
                String response = "HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: " + registration.location + "\r\n"
                        + "SERVER: tv.standin/1.0 UPnP/1.0\r\n"
                        + "ST: " + registration.searchTarget + "\r\n"
                        + "USN: " + registration.usn + "\r\n\r\n";
                byte[] data = response.getBytes(StandardCharsets.UTF_8);
                try {
                    s.send(new DatagramPacket(data, data.length, packet.getAddress(), packet.getPort()));
                } catch (IOException e) {
                    // the searcher went away
                }
            }
        });
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toUpperCase(Locale.ROOT).equals(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
