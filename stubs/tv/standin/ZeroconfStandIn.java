/*
 * Device stand-in: a plain Zeroconf device on loopback (stands in for any TV that only
 * advertises a DNS-SD service, such as a Fire TV's "_amzn-wplay._tcp.local."). It listens on a
 * TCP port on 127.0.0.1, advertises it through ZeroconfAdvertiser with the given TXT entries,
 * and records every connection's bytes.
 *
 * API:
 *   new ZeroconfStandIn(type, name, txt)
 *   start() / stop()
 *   getPort()
 *   received()   what each connection sent (ISO-8859-1 text, one entry per connection; copy)
 */
package tv.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.ServiceInfo;

public final class ZeroconfStandIn {
    private final String type;
    private final String name;
    private final Map<String, String> txt;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private ServiceInfo info;

    public ZeroconfStandIn(String type, String name, Map<String, String> txt) {
        this.type = type;
        this.name = name;
        this.txt = txt == null ? new HashMap<>() : new HashMap<>(txt);
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = new ServerSocket(0, 8, InetAddress.getByName(ZeroconfAdvertiser.HOST));
        final ServerSocket s = server;
        Thread thread = new Thread(() -> accept(s), "standin-zeroconf-" + name);
        thread.setDaemon(true);
        thread.start();
        info = ZeroconfAdvertiser.shared().advertise(type, name, s.getLocalPort(), txt);
    }

    public synchronized void stop() {
        if (info != null) {
            ZeroconfAdvertiser.shared().withdraw(info);
            info = null;
        }
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                // closed anyway
            }
            server = null;
        }
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getLocalPort();
    }

    public List<String> received() {
        return new ArrayList<>(received);
    }

    private void accept(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                Socket socket = s.accept();
                Thread reader = new Thread(() -> read(socket), "standin-zeroconf-conn");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                break;
            }
        }
    }

    private void read(Socket socket) {
        try (Socket sk = socket; InputStream in = sk.getInputStream()) {
            sk.setSoTimeout(10000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            received.add(new String(out.toByteArray(), StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            // connection ended
        }
    }
}
