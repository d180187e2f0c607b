/*
 * Device stand-in helper: the Zeroconf (mDNS/DNS-SD) side of fake TVs on loopback (stands in for
 * the mDNS responders that real TVs run). Plain Java, 127.0.0.1 only.
 *
 * One JmDNS per JVM, bound to 127.0.0.1 (multicast 224.0.0.251:5353 over lo works on this
 * machine when both sides bind JmDNS to 127.0.0.1; the discovery side does so when the system
 * property connectsdk.discovery.address=127.0.0.1 is set). It starts at the first advertisement
 * and closes when the last one is withdrawn. Discovery sees a new service after about 1-2 s.
 *
 * API:
 *   ZeroconfAdvertiser.shared()                       the JVM's advertiser
 *   advertise(type, name, port, txt)                  e.g. ("_androidtvremote2._tcp.local.", "My TV", 6466, Map.of())
 *                                                     returns the registered ServiceInfo (its name may
 *                                                     gain a suffix if another process uses the same one)
 *   withdraw(info)                                    unregister it
 *   stop()                                            unregister all and close
 */
package tv.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class ZeroconfAdvertiser {
    public static final String HOST = "127.0.0.1";

    private static ZeroconfAdvertiser shared;

    private final List<ServiceInfo> advertised = new ArrayList<>();
    private JmDNS jmdns;

    private ZeroconfAdvertiser() {
    }

    public static synchronized ZeroconfAdvertiser shared() {
        if (shared == null) {
            shared = new ZeroconfAdvertiser();
        }
        return shared;
    }

    /** Advertises a service instance at 127.0.0.1:port with the given TXT entries. */
    public synchronized ServiceInfo advertise(String type, String name, int port, Map<String, String> txt) throws IOException {
        if (jmdns == null) {
            jmdns = JmDNS.create(InetAddress.getByName(HOST), "standin");
        }
        ServiceInfo info = ServiceInfo.create(type, name, port, 0, 0, txt == null ? new HashMap<>() : new HashMap<>(txt));
        jmdns.registerService(info);
        advertised.add(info);
        return info;
    }

    public synchronized void withdraw(ServiceInfo info) {
        if (jmdns == null || !advertised.remove(info)) {
            return;
        }
        jmdns.unregisterService(info);
        if (advertised.isEmpty()) {
            stop();
        }
    }

    public synchronized void stop() {
        advertised.clear();
        if (jmdns != null) {
            final JmDNS closing = jmdns;
            jmdns = null;
            try {
                closing.unregisterAllServices();
                closing.close();
            } catch (IOException e) {
                // closed anyway
            }
        }
    }
}
