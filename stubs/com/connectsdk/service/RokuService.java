// Stands in for Connect SDK's RokuService (com.connectsdk core library, not served by any
// registry). The app only recognises Roku devices by this service's ID ("Roku") and sends the
// user to another app, so it offers no capability. Discovered by SSDP (Roku ECP).
package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.HashMap;

public class RokuService extends DeviceService {
    public static final String ID = "Roku";

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, new HashMap<String, String>() {{
            put("ssdp", "roku:ecp");
        }});
    }

    public RokuService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }
}
