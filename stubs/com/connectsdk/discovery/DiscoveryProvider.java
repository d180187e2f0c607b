// Stands in for Connect SDK's DiscoveryProvider (com.connectsdk core library, not served by any
// registry; implied by the provider classes the app registers): one way of finding services
// (SSDP, Zeroconf), searching for the filters handed to it. Implementations have a public
// (Context) constructor and report from their own threads.
package com.connectsdk.discovery;

import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

public interface DiscoveryProvider {
    /** What a provider reports. serviceDescription.getServiceID() names the filter matched. */
    interface DiscoveryProviderListener {
        void onServiceAdded(DiscoveryProvider provider, ServiceDescription serviceDescription);

        void onServiceRemoved(DiscoveryProvider provider, ServiceDescription serviceDescription);

        void onServiceDiscoveryFailed(DiscoveryProvider provider, ServiceCommandError error);
    }

    void start();

    void stop();

    /** Searches again now (start() when not started). */
    void rescan();

    boolean isRunning();

    void addListener(DiscoveryProviderListener listener);

    /** Adds a filter once; a filter without this provider's key is ignored. */
    void addDeviceFilter(DiscoveryFilter filter);
}
