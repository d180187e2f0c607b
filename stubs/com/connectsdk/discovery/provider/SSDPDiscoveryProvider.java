// Stands in for Connect SDK's SSDPDiscoveryProvider (com.connectsdk core library, not served by
// any registry): finds services by SSDP. It sends an M-SEARCH for each registered search target
// (the "ssdp" value of each DiscoveryFilter) every few seconds, and for each answer whose ST
// matches, fetches the LOCATION description and reads friendlyName, modelName, modelNumber and
// UDN from it.
//
// Discovery setting: the system property connectsdk.discovery.address (e.g. 127.0.0.1) sends
// the M-SEARCH unicast to that address, port 1900, from a socket bound to that address. Unset,
// the M-SEARCH goes to the SSDP multicast group 239.255.255.250:1900.
package com.connectsdk.discovery.provider;

import android.content.Context;
import android.util.Log;

import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Connect SDK's SSDP provider also reports a service as lost, through onServiceRemoved, when an
 * ssdp:byebye NOTIFY arrives or when the service stops answering searches. This stub never calls
 * onServiceRemoved: it skips byebye messages and never clears its found keys, so a service
 * reported once stays reported. It reports only services added and a failure to open its socket.
 */
public class SSDPDiscoveryProvider implements DiscoveryProvider {
    public static final String MULTICAST_ADDRESS = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    static final long SEARCH_INTERVAL_MS = 5000;
    static final int HTTP_TIMEOUT_MS = 3000;

    private final List<DiscoveryFilter> filters = new CopyOnWriteArrayList<>();
    private final List<DiscoveryProviderListener> listeners = new CopyOnWriteArrayList<>();
    /** Keys (address, search target, USN) of the services reported. */
    private final Set<String> found = ConcurrentHashMap.newKeySet();
    private final Set<String> fetching = ConcurrentHashMap.newKeySet();
    private volatile DatagramSocket socket;
    private ScheduledExecutorService timer;
    private Thread receiver;

    /** The (Context) constructor DiscoveryManager makes providers with; SSDP needs no context. */
    public SSDPDiscoveryProvider(Context context) {
    }

    /** The address M-SEARCH goes to: the discovery setting or the multicast group. */
    static InetAddress searchAddress() throws IOException {
        InetAddress configured = Util.getDiscoveryAddress();
        return configured != null ? configured : InetAddress.getByName(MULTICAST_ADDRESS);
    }

    @Override
    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        try {
            InetAddress configured = Util.getDiscoveryAddress();
            DatagramSocket s = configured != null
                    ? new DatagramSocket(new InetSocketAddress(configured, 0))
                    : new DatagramSocket();
            s.setSoTimeout(1000);
            socket = s;
        } catch (IOException e) {
            Log.e(Util.T, "SSDP socket failed", e);
            reportFailure(new ServiceCommandError(0, "SSDP discovery failed: " + e.getMessage(), e));
            return;
        }
        final DatagramSocket s = socket;
        receiver = new Thread(() -> receiveLoop(s, (text, packet) -> handleMessage(text, packet.getAddress().getHostAddress())),
                "ssdp-receiver");
        receiver.setDaemon(true);
        receiver.start();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "ssdp-search");
            thread.setDaemon(true);
            return thread;
        });
        timer.scheduleWithFixedDelay(this::search, 0, SEARCH_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stop() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
        receiver = null;
    }

    @Override
    public void rescan() {
        if (!isRunning()) {
            start();
            return;
        }
        Util.runInBackground(this::search);
    }

    @Override
    public boolean isRunning() {
        DatagramSocket s = socket;
        return s != null && !s.isClosed();
    }

    @Override
    public void addListener(DiscoveryProviderListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void addDeviceFilter(DiscoveryFilter filter) {
        if (filter.getFilter(DiscoveryFilter.SSDP) == null || filters.contains(filter)) {
            return;
        }
        filters.add(filter);
        if (isRunning()) {
            Util.runInBackground(this::search);
        }
    }

    private void search() {
        DatagramSocket s = socket;
        if (s == null || s.isClosed()) {
            return;
        }
        Set<String> targets = new LinkedHashSet<>();
        for (DiscoveryFilter filter : filters) {
            targets.add(filter.getFilter(DiscoveryFilter.SSDP));
        }
        try {
            InetAddress address = searchAddress();
            String host = (address.getHostAddress().contains(":") ? "[" + address.getHostAddress() + "]"
                    : address.getHostAddress()) + ":" + SSDP_PORT;
            for (String target : targets) {
                byte[] data = ("M-SEARCH * HTTP/1.1\r\n"
                        + "HOST: " + host + "\r\n"
                        + "MAN: \"ssdp:discover\"\r\n"
                        + "MX: 2\r\n"
                        + "ST: " + target + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                s.send(new DatagramPacket(data, data.length, address, SSDP_PORT));
            }
        } catch (IOException e) {
            if (!s.isClosed()) {
                Log.w(Util.T, "SSDP search failed: " + e.getMessage());
            }
        }
    }

    /** Hands each datagram that arrives on s, as text, to handler until s closes (the stand-in TVs' responder too). */
    public static void receiveLoop(DatagramSocket s, BiConsumer<String, DatagramPacket> handler) {
        byte[] buffer = new byte[8192];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                break;
            }
            handler.accept(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), packet);
        }
    }

    /** Parses the header lines of an SSDP message; names are upper-cased. */
    static Map<String, String> parseHeaders(String message) {
        Map<String, String> headers = new HashMap<>();
        String[] lines = message.split("\r?\n");
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.ROOT),
                        lines[i].substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private void handleMessage(String message, String fromAddress) {
        if (!message.startsWith("HTTP/1.1 200") && !message.startsWith("NOTIFY")) {
            return;
        }
        Map<String, String> headers = parseHeaders(message);
        String target = headers.containsKey("ST") ? headers.get("ST") : headers.get("NT");
        String location = headers.get("LOCATION");
        if (target == null || location == null || "ssdp:byebye".equalsIgnoreCase(headers.get("NTS"))) {
            return;
        }
        final String usn = headers.get("USN");
        for (final DiscoveryFilter filter : filters) {
            if (!target.equalsIgnoreCase(filter.getFilter(DiscoveryFilter.SSDP))) {
                continue;
            }
            final String key = fromAddress + "|" + filter.getServiceId() + "|" + (usn != null ? usn : location);
            if (found.contains(key) || !fetching.add(key)) {
                continue;
            }
            final String st = target;
            Util.runInBackground(() -> {
                try {
                    ServiceDescription description = fetchDescription(location);
                    description.setServiceID(filter.getServiceId());
                    description.setServiceFilter(st);
                    description.setIpAddress(fromAddress);
                    if (description.getUUID() == null) {
                        description.setUUID(usn != null ? usn : location);
                    }
                    found.add(key);
                    for (DiscoveryProviderListener listener : listeners) {
                        listener.onServiceAdded(this, description);
                    }
                } catch (Exception e) {
                    Log.w(Util.T, "SSDP description at " + location + " failed: " + e.getMessage());
                } finally {
                    fetching.remove(key);
                }
            });
        }
    }

    /** Fetches and reads a UPnP device description. */
    static ServiceDescription fetchDescription(String location) throws Exception {
        URL url = new URL(location);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        Document document;
        try {
            connection.setConnectTimeout(HTTP_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_TIMEOUT_MS);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            try (InputStream in = connection.getInputStream()) {
                document = factory.newDocumentBuilder().parse(in);
            }
        } finally {
            connection.disconnect();
        }
        ServiceDescription description = new ServiceDescription();
        description.setPort(url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
        description.setFriendlyName(firstText(document, "friendlyName"));
        description.setModelName(firstText(document, "modelName"));
        description.setModelNumber(firstText(document, "modelNumber"));
        description.setUUID(firstText(document, "UDN"));
        return description;
    }

    private static String firstText(Document document, String tag) {
        NodeList nodes = document.getElementsByTagName(tag);
        if (nodes.getLength() == 0) {
            return null;
        }
        String text = nodes.item(0).getTextContent();
        return text == null ? null : text.trim();
    }

    private void reportFailure(ServiceCommandError error) {
        for (DiscoveryProviderListener listener : listeners) {
            listener.onServiceDiscoveryFailed(this, error);
        }
    }
}
