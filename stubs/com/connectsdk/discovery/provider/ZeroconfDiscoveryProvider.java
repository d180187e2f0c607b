// Stands in for Connect SDK's ZeroconfDiscoveryProvider (com.connectsdk core library, not served
// by any registry): finds services by Zeroconf (mDNS/DNS-SD) with jmdns. It browses each
// registered type (the "zeroconf" value of each DiscoveryFilter, e.g. "_x._tcp.local."),
// resolves each instance and reports its host, port, the instance name as friendly name and the
// TXT "model" (or "md") as model name.
//
// Discovery setting: the system property connectsdk.discovery.address (e.g. 127.0.0.1) binds
// JmDNS to that address. Unset, JmDNS binds to the phone's Wi-Fi address (JmDNS's own default
// when there is none) and uses the mDNS multicast group 224.0.0.251:5353.
package com.connectsdk.discovery.provider;

import android.content.Context;
import android.util.Log;

import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Connect SDK's Zeroconf provider re-adds its browse listeners on a repeating timer and reports
 * services that go unseen past a timeout as lost. This stub has no timer. It adds each type's
 * listener once per JmDNS, looks again only when rescan() or a new filter asks, and reports a
 * service as lost only when jmdns raises a removal event.
 */
public class ZeroconfDiscoveryProvider implements DiscoveryProvider {
    static final int RESOLVE_TIMEOUT_MS = 1500;
    static final long TXT_WAIT_MS = 700;

    private final Context context;
    private final List<DiscoveryFilter> filters = new CopyOnWriteArrayList<>();
    private final List<DiscoveryProviderListener> listeners = new CopyOnWriteArrayList<>();
    /** Reported services by key (service id, qualified instance name). */
    private final Map<String, ServiceDescription> found = new ConcurrentHashMap<>();
    /** Types browsed by the current JmDNS. */
    private final Map<String, Boolean> browsing = new ConcurrentHashMap<>();
    private final Set<String> waitingForTxt = ConcurrentHashMap.newKeySet();
    private volatile JmDNS jmdns;
    private volatile boolean running;

    private final ServiceListener serviceListener = new ServiceListener() {
        @Override
        public void serviceAdded(ServiceEvent event) {
            JmDNS current = jmdns;
            if (current != null) {
                current.requestServiceInfo(event.getType(), event.getName(), RESOLVE_TIMEOUT_MS);
            }
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            handleRemoved(event.getType(), event.getName());
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            ServiceInfo info = event.getInfo();
            if (info != null && !info.getPropertyNames().hasMoreElements()) {
                // jmdns often resolves SRV and address before TXT arrives: wait briefly for the
                // TXT record (the model is there), then report what is known.
                resolveLater(event.getType(), event.getName(), info);
                return;
            }
            handleResolved(info);
        }
    };

    public ZeroconfDiscoveryProvider(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        Util.runInBackground(() -> {
            try {
                InetAddress configured = Util.getDiscoveryAddress();
                InetAddress address = configured != null ? configured : Util.getIpAddress(context);
                JmDNS created = address != null ? JmDNS.create(address) : JmDNS.create();
                synchronized (this) {
                    if (!running) {
                        created.close();
                        return;
                    }
                    jmdns = created;
                }
                browseAll();
            } catch (IOException e) {
                running = false;
                Log.e(Util.T, "Zeroconf start failed", e);
                for (DiscoveryProviderListener listener : listeners) {
                    listener.onServiceDiscoveryFailed(this,
                            new ServiceCommandError(0, "Zeroconf discovery failed: " + e.getMessage(), e));
                }
            }
        });
    }

    @Override
    public void stop() {
        JmDNS current;
        synchronized (this) {
            running = false;
            current = jmdns;
            jmdns = null;
            browsing.clear();
        }
        if (current != null) {
            Util.runInBackground(() -> {
                try {
                    current.close();
                } catch (IOException e) {
                    // closing anyway
                }
            });
        }
    }

    @Override
    public void rescan() {
        if (!running) {
            start();
            return;
        }
        Util.runInBackground(() -> {
            JmDNS current = jmdns;
            if (current == null) {
                return;
            }
            for (String type : types()) {
                for (ServiceInfo info : current.list(type, RESOLVE_TIMEOUT_MS)) {
                    handleResolved(info);
                }
            }
        });
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void addListener(DiscoveryProviderListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void addDeviceFilter(DiscoveryFilter filter) {
        if (filter.getFilter(DiscoveryFilter.ZEROCONF) == null || filters.contains(filter)) {
            return;
        }
        filters.add(filter);
        if (jmdns != null) {
            Util.runInBackground(this::browseAll);
        }
    }

    private List<String> types() {
        List<String> types = new ArrayList<>();
        for (DiscoveryFilter filter : filters) {
            String type = normalize(filter.getFilter(DiscoveryFilter.ZEROCONF));
            if (!types.contains(type)) types.add(type);
        }
        return types;
    }

    private void browseAll() {
        JmDNS current = jmdns;
        if (current == null) {
            return;
        }
        for (String type : types()) {
            if (browsing.putIfAbsent(type, Boolean.TRUE) == null) {
                current.addServiceListener(type, serviceListener);
            }
        }
    }

    /** Lower case with the trailing dot, as jmdns reports types. */
    static String normalize(String type) {
        String t = type.toLowerCase(Locale.ROOT);
        return t.endsWith(".") ? t : t + ".";
    }

    private void resolveLater(String type, String name, ServiceInfo partial) {
        String key = (name + "." + normalize(type)).toLowerCase(Locale.ROOT);
        if (!waitingForTxt.add(key)) {
            return;
        }
        Util.runInBackground(() -> {
            try {
                Thread.sleep(TXT_WAIT_MS);
                JmDNS current = jmdns;
                ServiceInfo full = current == null ? null : current.getServiceInfo(type, name, RESOLVE_TIMEOUT_MS);
                handleResolved(full != null && full.getPort() != 0 ? full : partial);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                waitingForTxt.remove(key);
            }
        });
    }

    private void handleResolved(ServiceInfo info) {
        if (info == null || info.getPort() == 0) {
            return;
        }
        String address = null;
        if (info.getInet4Addresses().length > 0) {
            address = info.getInet4Addresses()[0].getHostAddress();
        } else if (info.getHostAddresses().length > 0) {
            address = info.getHostAddresses()[0];
        }
        if (address == null) {
            return;
        }
        String type = normalize(info.getType());
        Map<String, String> txt = new HashMap<>();
        Enumeration<String> names = info.getPropertyNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String value = info.getPropertyString(name);
            txt.put(name, value == null ? "" : value);
        }
        for (DiscoveryFilter filter : filters) {
            if (!type.equals(normalize(filter.getFilter(DiscoveryFilter.ZEROCONF)))) {
                continue;
            }
            String key = filter.getServiceId() + "|" + info.getQualifiedName().toLowerCase(Locale.ROOT);
            if (found.containsKey(key)) {
                continue;
            }
            ServiceDescription description = new ServiceDescription();
            description.setServiceID(filter.getServiceId());
            description.setServiceFilter(filter.getFilter(DiscoveryFilter.ZEROCONF));
            description.setUUID(info.getQualifiedName());
            description.setIpAddress(address);
            description.setPort(info.getPort());
            description.setFriendlyName(info.getName());
            String model = txt.get("model") != null ? txt.get("model") : txt.get("md");
            description.setModelName(model);
            if (found.putIfAbsent(key, description) != null) {
                continue;
            }
            for (DiscoveryProviderListener listener : listeners) {
                listener.onServiceAdded(this, description);
            }
        }
    }

    private void handleRemoved(String type, String name) {
        String normalized = normalize(type);
        for (DiscoveryFilter filter : filters) {
            if (!normalized.equals(normalize(filter.getFilter(DiscoveryFilter.ZEROCONF)))) {
                continue;
            }
            String qualified = (name + "." + normalized).toLowerCase(Locale.ROOT);
            ServiceDescription description = found.remove(filter.getServiceId() + "|" + qualified);
            if (description != null) {
                for (DiscoveryProviderListener listener : listeners) {
                    listener.onServiceRemoved(this, description);
                }
            }
        }
    }
}
