// Stands in for Connect SDK's DeviceService (com.connectsdk core library, not served by any
// registry): the base of every TV service. Nothing here is abstract; the services override what
// they offer. Discovery reaches a subclass's static discoveryFilter(), its ID and its
// (ServiceDescription, ServiceConfig) constructor by reflection. Written from its callers.
package com.connectsdk.service;

import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.CapabilityMethods.CapabilityPriorityLevel;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.List;

public class DeviceService {

    public enum PairingType {
        NONE, FIRST_SCREEN, PIN_CODE, PIN_CODE_ON_AV
    }

    /** What a service reports to its owner (the ConnectableDevice). */
    public interface DeviceServiceListener {
        void onConnectionRequired(DeviceService service);

        void onConnectionSuccess(DeviceService service);

        void onCapabilitiesUpdated(DeviceService service, List<String> added, List<String> removed);

        void onDisconnect(DeviceService service, Error error);

        void onConnectionFailure(DeviceService service, Error error);

        void onPairingRequired(DeviceService service, PairingType pairingType, Object pairingData);

        void onPairingSuccess(DeviceService service);

        void onPairingFailed(DeviceService service, Error error);
    }

    protected ServiceDescription serviceDescription;
    protected ServiceConfig serviceConfig;
    protected DeviceServiceListener listener;
    protected PairingType pairingType = PairingType.NONE;
    protected boolean connected;
    private List<String> capabilities = new ArrayList<>();

    public DeviceService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        this.serviceConfig = serviceConfig;
        setServiceDescription(serviceDescription);
        updateCapabilities();
    }

    public DeviceService(ServiceConfig serviceConfig) {
        this.serviceConfig = serviceConfig;
        updateCapabilities();
    }

    public ServiceDescription getServiceDescription() {
        return serviceDescription;
    }

    public void setServiceDescription(ServiceDescription serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    /** The current config; services may swap it for their own subclass in connect(). */
    public ServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    /** The service id (the ID its discovery filter names), or null without a description. */
    public String getServiceName() {
        return serviceDescription == null ? null : serviceDescription.getServiceID();
    }

    public DeviceServiceListener getListener() {
        return listener;
    }

    public void setListener(DeviceServiceListener listener) {
        this.listener = listener;
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnectable() {
        return false;
    }

    public void sendPairingKey(String pairingKey) {
    }

    public void cancelPairing() {
    }

    public PairingType getPairingType() {
        return pairingType;
    }

    public void setPairingType(PairingType pairingType) {
        this.pairingType = pairingType;
    }

    public void sendCommand(ServiceCommand<?> command) {
    }

    /** Tells the listener (the device) that this service is connected. Any thread. */
    public void reportConnected() {
        if (listener != null) {
            listener.onConnectionSuccess(this);
        }
    }

    protected void updateCapabilities() {
    }

    /** Replaces the capability list and reports what was added and removed. */
    public void setCapabilities(List<String> newCapabilities) {
        List<String> old = capabilities;
        capabilities = new ArrayList<>(newCapabilities);
        List<String> added = new ArrayList<>(capabilities);
        added.removeAll(old);
        List<String> removed = new ArrayList<>(old);
        removed.removeAll(capabilities);
        if (listener != null && (!added.isEmpty() || !removed.isEmpty())) {
            listener.onCapabilitiesUpdated(this, added, removed);
        }
    }

    public CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
        return CapabilityPriorityLevel.NOT_SUPPORTED;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + serviceDescription + "}";
    }
}
