// Stands in for Connect SDK's DiscoveryFilter (com.connectsdk core library, not served by any
// registry): a service id and what to search for, keyed by provider ("ssdp": an SSDP search
// target, "zeroconf": a Zeroconf type such as "_x._tcp.local.").
package com.connectsdk.discovery;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DiscoveryFilter {
    public static final String SSDP = "ssdp";
    public static final String ZEROCONF = "zeroconf";

    private final String serviceId;
    private final Map<String, String> filters;

    public DiscoveryFilter(String serviceId, Map<String, String> filters) {
        this.serviceId = serviceId;
        this.filters = filters == null ? new HashMap<>() : new HashMap<>(filters);
    }

    public String getServiceId() {
        return serviceId;
    }

    /** The search value for a provider key ("ssdp" or "zeroconf"), or null. */
    public String getFilter(String key) {
        return filters.get(key);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DiscoveryFilter)) return false;
        DiscoveryFilter other = (DiscoveryFilter) o;
        return Objects.equals(serviceId, other.serviceId) && filters.equals(other.filters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceId, filters);
    }

    @Override
    public String toString() {
        return "DiscoveryFilter{" + serviceId + " " + filters + "}";
    }
}
