// Stands in for Connect SDK's ServiceDescription (com.connectsdk core library, not served by any
// registry): what discovery found about one service at one host. Written from its callers.
package com.connectsdk.service.config;

/**
 * Holds only the discovery fields below, while the SDK's class also keeps data such as the
 * manufacturer, version and response headers, so code that reads those cannot be run against this
 * stub.
 */
public class ServiceDescription {
    private String serviceID;
    private String UUID;
    private String ipAddress;
    private int port;
    private String friendlyName;
    private String modelName;
    private String modelNumber;
    private String serviceFilter;

    public ServiceDescription() {
    }

    public ServiceDescription(String serviceFilter, String UUID, String ipAddress) {
        this.serviceFilter = serviceFilter;
        this.UUID = UUID;
        this.ipAddress = ipAddress;
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    /** The SSDP search target or Zeroconf type the service was found by. */
    public String getServiceFilter() {
        return serviceFilter;
    }

    public void setServiceFilter(String serviceFilter) {
        this.serviceFilter = serviceFilter;
    }

    @Override
    public String toString() {
        return "ServiceDescription{" + serviceID + " " + friendlyName + " " + modelName + " "
                + ipAddress + ":" + port + " uuid=" + UUID + "}";
    }
}
