// Stands in for Connect SDK's PowerControl capability (com.connectsdk core library, not served by any
// registry). Written from the services that implement it and the screens that call it.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface PowerControl extends CapabilityMethods {
    enum PowerStatus {
        Unknown, ActivePowerStatus, StandByPowerStatus, OffPowerStatus
    }

    PowerControl getPowerControl();

    CapabilityPriorityLevel getPowerControlCapabilityLevel();

    void powerOn(ResponseListener<Object> listener);

    void powerOff(ResponseListener<Object> listener);

    void powerStatus(ResponseListener<PowerStatus> listener);
}
