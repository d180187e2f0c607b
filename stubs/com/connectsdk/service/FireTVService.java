// Stands in for Connect SDK's FireTVService (com.connectsdk core library, not served by any
// registry). The app only recognises Fire TV devices by this service's ID ("FireTV") and sends
// the user to another app, so it offers no capability. Discovered by Zeroconf: Fire TV devices
// advertise Amazon's "_amzn-wplay._tcp.local." service.
package com.connectsdk.service;

import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.HashMap;

public class FireTVService extends DeviceService {
    public static final String ID = "FireTV";

    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter(ID, new HashMap<String, String>() {{
            put("zeroconf", "_amzn-wplay._tcp.local.");
        }});
    }

    public FireTVService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }
}
