// Stands in for Connect SDK's ConnectableDevice (com.connectsdk core library, not served by any
// registry): one TV, gathering the services discovery found at one host. Written from its
// callers (NavigationActivity, BaseActivity, BaseFragment, DiscoverActivity).
//
// Rules:
// - DiscoveryManager makes one device per host; its id is derived from that grouping key, so it
//   is the same on every start. (Several loopback stand-ins share 127.0.0.1, so on a loopback
//   address the friendly name is part of the key; see DiscoveryManager.)
// - connect() makes the device each service's listener, applies the pairing level through
//   setPairingType and connects every service not yet connected. The first service that reports
//   connected makes the device ready: onDeviceReady fires once per connect(), on the main thread.
// - A service's pairing request reaches the app as onPairingRequired(device, service, type), and
//   sendPairingKey goes to the service that asked last.
// - A service's onConnectionFailure and onDisconnect become onDeviceDisconnected with the same
//   Error; onPairingFailed becomes onConnectionFailed.
// - getCapability(type) returns the connected service that implements type with the highest
//   priority for it, skipping NOT_SUPPORTED, or null.
package com.connectsdk.device;

import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.CapabilityMethods.CapabilityPriorityLevel;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectableDevice {
    private final String id;
    private final String ipAddress;
    private String friendlyName;
    private String modelName;
    private String modelNumber;
    private final Map<String, DeviceService> services = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private volatile DeviceService pairingService;
    private volatile boolean readyReported;

    private final DeviceService.DeviceServiceListener serviceListener = new DeviceService.DeviceServiceListener() {
        @Override
        public void onConnectionRequired(DeviceService service) {
        }

        @Override
        public void onConnectionSuccess(DeviceService service) {
            Util.runOnUI(() -> {
                if (readyReported) {
                    return;
                }
                readyReported = true;
                for (ConnectableDeviceListener listener : listeners) {
                    listener.onDeviceReady(ConnectableDevice.this);
                }
            });
        }

        @Override
        public void onCapabilitiesUpdated(DeviceService service, List<String> added, List<String> removed) {
            Util.runOnUI(() -> {
                for (ConnectableDeviceListener listener : listeners) {
                    listener.onCapabilityUpdated(ConnectableDevice.this, added, removed);
                }
            });
        }

        @Override
        public void onDisconnect(DeviceService service, Error error) {
            reportDisconnected(error);
        }

        @Override
        public void onConnectionFailure(DeviceService service, Error error) {
            reportDisconnected(error);
        }

        @Override
        public void onPairingRequired(DeviceService service, DeviceService.PairingType pairingType, Object pairingData) {
            pairingService = service;
            Util.runOnUI(() -> {
                for (ConnectableDeviceListener listener : listeners) {
                    listener.onPairingRequired(ConnectableDevice.this, service, pairingType);
                }
            });
        }

        @Override
        public void onPairingSuccess(DeviceService service) {
        }

        @Override
        public void onPairingFailed(DeviceService service, Error error) {
            final ServiceCommandError commandError = error instanceof ServiceCommandError
                    ? (ServiceCommandError) error
                    : new ServiceCommandError(0, error == null ? null : error.getMessage(), error);
            Util.runOnUI(() -> {
                for (ConnectableDeviceListener listener : listeners) {
                    listener.onConnectionFailed(ConnectableDevice.this, commandError);
                }
            });
        }
    };

    /** A device at ipAddress; key is the grouping key its id derives from. */
    public ConnectableDevice(String key, String ipAddress) {
        this.id = UUID.nameUUIDFromBytes(("connectsdk-device:" + key).getBytes(StandardCharsets.UTF_8)).toString();
        this.ipAddress = ipAddress;
    }

    private void reportDisconnected(final Error error) {
        Util.runOnUI(() -> {
            readyReported = false;
            for (ConnectableDeviceListener listener : listeners) {
                listener.onDeviceDisconnected(ConnectableDevice.this, error);
            }
        });
    }

    public String getId() {
        return id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    /** Never null: the first service's friendly name, else the address. */
    public String getFriendlyName() {
        return friendlyName != null ? friendlyName : ipAddress;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    /** Adds a service (replacing one with the same ID) and takes over names it lacks. */
    public void addService(DeviceService service) {
        ServiceDescription description = service.getServiceDescription();
        if (description != null) {
            if (friendlyName == null) friendlyName = emptyToNull(description.getFriendlyName());
            if (modelName == null) modelName = emptyToNull(description.getModelName());
            if (modelNumber == null) modelNumber = emptyToNull(description.getModelNumber());
        }
        services.put(service.getServiceName(), service);
    }

    public void removeService(DeviceService service) {
        services.values().remove(service);
    }

    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    public Collection<DeviceService> getServices() {
        synchronized (services) {
            return new ArrayList<>(services.values());
        }
    }

    /** The service whose ID equals name exactly, or null. */
    public DeviceService getServiceByName(String name) {
        return services.get(name);
    }

    public boolean isConnected() {
        for (DeviceService service : getServices()) {
            if (service.isConnected()) return true;
        }
        return false;
    }

    /**
     * The connected service implementing clazz with the highest priority for it (NOT_SUPPORTED is
     * skipped), or null.
     */
    public <T extends CapabilityMethods> T getCapability(Class<T> clazz) {
        DeviceService best = null;
        CapabilityPriorityLevel bestLevel = CapabilityPriorityLevel.NOT_SUPPORTED;
        for (DeviceService service : getServices()) {
            if (!clazz.isInstance(service) || !service.isConnected()) continue;
            CapabilityPriorityLevel level = service.getPriorityLevel(clazz);
            if (level == null || level == CapabilityPriorityLevel.NOT_SUPPORTED) continue;
            if (best == null || level.getValue() > bestLevel.getValue()) {
                best = service;
                bestLevel = level;
            }
        }
        return best == null ? null : clazz.cast(best);
    }

    /** Adds a listener once. */
    public void addListener(ConnectableDeviceListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public void connect() {
        readyReported = false;
        DiscoveryManager manager = DiscoveryManager.peekInstance();
        boolean pairingOn = manager == null || manager.getPairingLevel() == DiscoveryManager.PairingLevel.ON;
        for (DeviceService service : getServices()) {
            service.setListener(serviceListener);
            service.setPairingType(pairingOn ? service.getPairingType() : DeviceService.PairingType.NONE);
            if (!service.isConnected()) {
                service.connect();
            }
        }
    }

    public void disconnect() {
        pairingService = null;
        readyReported = false;
        for (DeviceService service : getServices()) {
            service.disconnect();
        }
    }

    /** Hands the key to the service that last asked for pairing (to every service if none did). */
    public void sendPairingKey(String pairingKey) {
        DeviceService service = pairingService;
        if (service != null) {
            service.sendPairingKey(pairingKey);
            return;
        }
        for (DeviceService each : getServices()) {
            each.sendPairingKey(pairingKey);
        }
    }

    @Override
    public String toString() {
        return "ConnectableDevice{" + getFriendlyName() + " " + modelName + " " + ipAddress + " " + services.keySet() + "}";
    }
}
