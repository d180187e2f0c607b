// Stands in for Connect SDK's AirPlayService (com.connectsdk core library, not served by any
// registry): the common parent of the AirPlay DMAP and MRP services. Nothing of its own.
package com.connectsdk.service;

import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

public class AirPlayService extends DeviceService {

    public AirPlayService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public AirPlayService(ServiceConfig serviceConfig) {
        super(serviceConfig);
    }
}
