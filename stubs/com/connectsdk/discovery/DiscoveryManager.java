// Stands in for Connect SDK's DiscoveryManager (com.connectsdk core library, not served by any
// registry): finds TVs through the registered providers and turns what they find into devices
// and services. Written from its callers (RemotieApplication, BaseActivity, NavigationActivity,
// DiscoverActivity, the services).
//
// Rules:
// - init(Context) once per application context; getInstance() afterwards.
// - registerDeviceService(serviceClass, providerClass) reads serviceClass's static
//   discoveryFilter() and hands it to the one provider instance of providerClass (made with its
//   (Context) constructor). Registering the same pair again changes nothing.
// - addListener ignores a listener already added; a new listener hears onDeviceAdded for every
//   device already known. start() can be called again: it searches again and reports every
//   known device to every listener again.
// - A found service is made by reflection through its (ServiceDescription, ServiceConfig)
//   constructor. Its config is the one stored for its UUID (restored through the stored config
//   class's (JSONObject) constructor) or a new ServiceConfig(uuid); every notifyUpdate stores
//   toJSONObject() in shared preferences.
// - Services at one host form one device. On a loopback address (stand-in TVs all live on
//   127.0.0.1) the friendly name is part of the key, so each stand-in is its own device.
// - Listener callbacks run on the main thread.
// - The providers read the system property connectsdk.discovery.address (see
//   SSDPDiscoveryProvider, ZeroconfDiscoveryProvider).
package com.connectsdk.discovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager implements DiscoveryProvider.DiscoveryProviderListener {

    public enum PairingLevel {
        OFF, ON
    }

    /** The system property the providers read; see the provider classes. */
    public static final String DISCOVERY_ADDRESS_PROPERTY = "connectsdk.discovery.address";

    private static final String CONFIG_PREFS = "connectsdk_service_configs";

    private static DiscoveryManager instance;

    private final Context context;
    private final Map<Class<?>, DiscoveryProvider> providers = new LinkedHashMap<>();
    private final Map<String, Class<? extends DeviceService>> serviceClasses = new LinkedHashMap<>();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, ConnectableDevice> devices = new LinkedHashMap<>();
    private PairingLevel pairingLevel = PairingLevel.OFF;
    private boolean started;

    /**
     * Makes the manager for this application. Called again with the same application context it
     * keeps the manager; with another one it stops the old manager and makes a new one.
     */
    public static synchronized void init(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance != null) {
            if (instance.context == appContext) {
                return;
            }
            instance.stop();
        }
        instance = new DiscoveryManager(appContext);
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            throw new Error("Call DiscoveryManager.init(Context) first");
        }
        return instance;
    }

    /** The manager if init has run, else null. */
    public static synchronized DiscoveryManager peekInstance() {
        return instance;
    }

    protected DiscoveryManager(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public PairingLevel getPairingLevel() {
        return pairingLevel;
    }

    public void setPairingLevel(PairingLevel pairingLevel) {
        this.pairingLevel = pairingLevel;
    }

    /**
     * Registers a service class with a provider class. The service class's static
     * discoveryFilter() names the service id and what the provider searches for.
     */
    public synchronized void registerDeviceService(Class<? extends DeviceService> deviceClass, Class<?> discoveryClass) {
        if (!DiscoveryProvider.class.isAssignableFrom(discoveryClass)) {
            return;
        }
        DiscoveryFilter filter;
        try {
            Method method = deviceClass.getMethod("discoveryFilter");
            filter = (DiscoveryFilter) method.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(Util.T, "no discoveryFilter() in " + deviceClass.getName(), e);
            return;
        }
        if (filter == null) {
            return;
        }
        DiscoveryProvider provider = providers.get(discoveryClass);
        if (provider == null) {
            try {
                Constructor<?> constructor = discoveryClass.getConstructor(Context.class);
                provider = (DiscoveryProvider) constructor.newInstance(context);
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.e(Util.T, "cannot make provider " + discoveryClass.getName(), e);
                return;
            }
            provider.addListener(this);
            providers.put(discoveryClass, provider);
        }
        serviceClasses.put(filter.getServiceId(), deviceClass);
        provider.addDeviceFilter(filter);
        if (started && !provider.isRunning()) {
            provider.start();
        }
    }

    /** Adds a listener once and reports every device already known to it. */
    public void addListener(DiscoveryManagerListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        final List<ConnectableDevice> known = getCompatibleDevices();
        if (!known.isEmpty()) {
            Util.runOnUI(() -> {
                if (!listeners.contains(listener)) return;
                for (ConnectableDevice device : known) {
                    listener.onDeviceAdded(this, device);
                }
            });
        }
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    /** Starts every provider, or searches again when started; known devices are reported again. */
    public synchronized void start() {
        for (DiscoveryProvider provider : providers.values()) {
            if (provider.isRunning()) {
                provider.rescan();
            } else {
                provider.start();
            }
        }
        started = true;
        final List<ConnectableDevice> known = getCompatibleDevices();
        final List<DiscoveryManagerListener> current = new ArrayList<>(listeners);
        if (!known.isEmpty()) {
            Util.runOnUI(() -> {
                for (ConnectableDevice device : known) {
                    for (DiscoveryManagerListener listener : current) {
                        listener.onDeviceAdded(this, device);
                    }
                }
            });
        }
    }

    public synchronized void stop() {
        for (DiscoveryProvider provider : providers.values()) {
            provider.stop();
        }
        started = false;
    }

    /** The devices found so far that have at least one service. */
    public synchronized List<ConnectableDevice> getCompatibleDevices() {
        List<ConnectableDevice> result = new ArrayList<>();
        for (ConnectableDevice device : devices.values()) {
            if (!device.getServices().isEmpty()) {
                result.add(device);
            }
        }
        return result;
    }

    // --- provider reports (any thread) ---

    @Override
    public void onServiceAdded(DiscoveryProvider provider, ServiceDescription description) {
        ConnectableDevice device;
        boolean isNew;
        synchronized (this) {
            Class<? extends DeviceService> serviceClass = serviceClasses.get(description.getServiceID());
            if (serviceClass == null || description.getIpAddress() == null) {
                return;
            }
            String key = deviceKey(description);
            device = devices.get(key);
            isNew = device == null;
            if (isNew) {
                device = new ConnectableDevice(key, description.getIpAddress());
            }
            DeviceService existing = device.getServiceByName(description.getServiceID());
            if (existing != null) {
                // The first description found is kept (its port and model may have been set up).
                return;
            }
            DeviceService service = createService(serviceClass, description);
            if (service == null) {
                return;
            }
            device.addService(service);
            devices.put(key, device);
        }
        final ConnectableDevice reported = device;
        final boolean added = isNew;
        Util.runOnUI(() -> {
            for (DiscoveryManagerListener listener : listeners) {
                if (added) {
                    listener.onDeviceAdded(this, reported);
                } else {
                    listener.onDeviceUpdated(this, reported);
                }
            }
        });
    }

    @Override
    public void onServiceRemoved(DiscoveryProvider provider, ServiceDescription description) {
        ConnectableDevice device;
        boolean gone;
        synchronized (this) {
            String key = deviceKey(description);
            device = devices.get(key);
            if (device == null) {
                return;
            }
            DeviceService service = device.getServiceByName(description.getServiceID());
            if (service == null || service.isConnected()) {
                return;
            }
            device.removeService(service);
            gone = device.getServices().isEmpty();
            if (gone) {
                devices.remove(key);
            }
        }
        final ConnectableDevice reported = device;
        Util.runOnUI(() -> {
            for (DiscoveryManagerListener listener : listeners) {
                if (gone) {
                    listener.onDeviceRemoved(this, reported);
                } else {
                    listener.onDeviceUpdated(this, reported);
                }
            }
        });
    }

    @Override
    public void onServiceDiscoveryFailed(DiscoveryProvider provider, ServiceCommandError error) {
        Util.runOnUI(() -> {
            for (DiscoveryManagerListener listener : listeners) {
                listener.onDiscoveryFailed(this, error);
            }
        });
    }

    static String deviceKey(ServiceDescription description) {
        String ip = description.getIpAddress();
        boolean loopback = false;
        try {
            loopback = InetAddress.getByName(ip).isLoopbackAddress();
        } catch (Exception e) {
            // not an address literal: treated as a plain host
        }
        return loopback ? ip + "|" + description.getFriendlyName() : ip;
    }

    private DeviceService createService(Class<? extends DeviceService> serviceClass, ServiceDescription description) {
        String uuid = description.getUUID() != null ? description.getUUID()
                : description.getServiceID() + "@" + description.getIpAddress();
        ServiceConfig config = loadConfig(uuid);
        config.setListener(this::storeConfig);
        try {
            Constructor<? extends DeviceService> constructor =
                    serviceClass.getConstructor(ServiceDescription.class, ServiceConfig.class);
            return constructor.newInstance(description, config);
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.e(Util.T, "cannot make service " + serviceClass.getName(), e);
            return null;
        }
    }

    private SharedPreferences configPrefs() {
        return context.getSharedPreferences(CONFIG_PREFS, Context.MODE_PRIVATE);
    }

    private ServiceConfig loadConfig(String uuid) {
        String stored = configPrefs().getString(uuid, null);
        if (stored != null) {
            try {
                return ServiceConfig.getConfig(new JSONObject(stored));
            } catch (JSONException e) {
                // falls back to a new config
            }
        }
        return new ServiceConfig(uuid);
    }

    private void storeConfig(ServiceConfig config) {
        if (config.getServiceUUID() == null) {
            return;
        }
        configPrefs().edit().putString(config.getServiceUUID(), config.toJSONObject().toString()).apply();
    }
}
