/*
 * Declares a Samsung service variant that inherits all behaviour from SamsungService and adds only
 * its own ID and discovery filter.
 */
package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.HashMap;

public class SamsungTizenService extends SamsungService {
    public SamsungTizenService(ServiceDescription description, ServiceConfig config) {
        super(description, config);
    }

    /**
     * Identifier used as the filter name in discoveryFilter.
     */
    public static final String ID = "SamsungTizen";

    /**
     * Lists two discovery entries: SSDP for the UPnP MediaRenderer device type, and zeroconf for
     * the _airplay._tcp.local. service type.
     */
    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, new HashMap<String, String>() {
            {
                put("ssdp", "urn:schemas-upnp-org:device:MediaRenderer:1");
                put("zeroconf", "_airplay._tcp.local.");
            }
        });
    }
}
