package com.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.ExternalInputControl;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.SamsungServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Devices as DiscoveryManager builds them from found services: capability choice, connect,
 * pairing, failures and stored configs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class ConnectableDeviceTest {

    /** A service that offers TVControl at a fixed level and records the pairing key. */
    public static class Fake extends DeviceService implements TVControl, ExternalInputControl {
        /**
         * Reported by getPriorityLevel for TVControl only; every other capability gets
         * NOT_SUPPORTED.
         */
        final CapabilityPriorityLevel level;
        /**
         * Last key handed to this service; stays null if sendPairingKey never reaches it, which
         * the pairing test checks for Low.
         */
        String key;

        /**
         * Sets the inherited flag with no connect call and no callbacks, so a test can make a
         * service count as connected for getCapability.
         */
        void setConnected(boolean value) {
            connected = value;
        }

        Fake(ServiceDescription description, ServiceConfig config, CapabilityPriorityLevel level) {
            super(description, config);
            this.level = level;
        }

        static DiscoveryFilter filter(String id) {
            // The ssdp entry "urn:test:<id>" matches the service type found(id) puts in the
            // description.
            return new DiscoveryFilter(id, Collections.singletonMap("ssdp", "urn:test:" + id));
        }

        @Override
        public void connect() {
            // The flag is set before the background report, so the service already counts as
            // connected when the device hears of it.
            connected = true;
            Util.runInBackground(this::reportConnected);
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public void sendPairingKey(String pairingKey) {
            key = pairingKey;
        }

        @Override
        public CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
            // ExternalInputControl is implemented but falls here, so it is NOT_SUPPORTED for every
            // Fake.
            return clazz == TVControl.class ? level : CapabilityPriorityLevel.NOT_SUPPORTED;
        }
    }

    /** NORMAL; on connect swaps in a SamsungServiceConfig and stores a pairing key in it. */
    public static class Low extends Fake {
        public static DiscoveryFilter discoveryFilter() {
            return filter("Low");
        }

        public Low(ServiceDescription description, ServiceConfig config) {
            super(description, config, CapabilityPriorityLevel.NORMAL);
        }

        @Override
        public void connect() {
            // Swaps only on the first connect; the old listener is moved onto the new config, and
            // the last test expects a non-null listener on the config that comes back.
            if (!(serviceConfig instanceof SamsungServiceConfig)) {
                ServiceConfig.ServiceConfigListener listener = serviceConfig.getListener();
                serviceConfig = new SamsungServiceConfig(serviceConfig.getServiceUUID());
                serviceConfig.setListener(listener);
            }
            ((SamsungServiceConfig) serviceConfig).setPairingKey("stored-key");
            super.connect();
        }
    }

    /** HIGH, but asks for a PIN (from a socket thread) before it connects. */
    public static class High extends Fake {
        public static DiscoveryFilter discoveryFilter() {
            return filter("High");
        }

        public High(ServiceDescription description, ServiceConfig config) {
            super(description, config, CapabilityPriorityLevel.HIGH);
        }

        @Override
        public void connect() {
            // High never sets connected or reports connected; it only asks for a PIN from a
            // background thread, so readiness in these tests comes from Low.
            Util.runInBackground(() -> listener.onPairingRequired(this, PairingType.PIN_CODE, null));
        }
    }

    /** Implements both capabilities but supports neither. */
    public static class Unsupported extends Fake {
        public static DiscoveryFilter discoveryFilter() {
            return filter("Unsupported");
        }

        public Unsupported(ServiceDescription description, ServiceConfig config) {
            super(description, config, CapabilityPriorityLevel.NOT_SUPPORTED);
        }
    }

    /**
     * Text events plus the last error and the service that asked for pairing; equality checks on
     * events cover order and thread together.
     */
    private static class Recorder implements ConnectableDeviceListener {
        final List<String> events = new ArrayList<>();
        DeviceService pairingService;
        Error error;

        private void add(String event) {
            // " (off main)" is appended whenever the callback runs on a thread other than the main
            // looper's.
            events.add(event + (Looper.myLooper() == Looper.getMainLooper() ? "" : " (off main)"));
        }

        @Override
        public void onDeviceReady(ConnectableDevice device) {
            add("ready");
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device, Error error) {
            this.error = error;
            add("disconnected");
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType type) {
            pairingService = service;
            add("pairing " + type);
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            add("failed " + error.getMessage());
        }
    }

    private DiscoveryManager manager;

    @Before
    public void setUp() {
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        manager = DiscoveryManager.getInstance();
        // Pairing is switched on here, as the app does for discovery.
        manager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
        // One SSDP registration for each Fake subclass; each class's static discoveryFilter gives
        // the type it matches.
        manager.registerDeviceService(Low.class, SSDPDiscoveryProvider.class);
        manager.registerDeviceService(High.class, SSDPDiscoveryProvider.class);
        manager.registerDeviceService(Unsupported.class, SSDPDiscoveryProvider.class);
    }

    private static ServiceDescription found(String id) {
        // The UUID "uuid:fake-<id>" is what the last test reads back from the restored config.
        ServiceDescription description = new ServiceDescription("urn:test:" + id, "uuid:fake-" + id, "127.0.0.1");
        description.setServiceID(id);
        description.setFriendlyName("Fake TV");
        description.setModelName("FK-1");
        return description;
    }

    private ConnectableDevice discover(String... ids) {
        for (String id : ids) {
            // No provider is passed; descriptions enter as if found, with no network.
            manager.onServiceAdded(null, found(id));
        }
        idle();
        List<ConnectableDevice> devices = manager.getCompatibleDevices();
        // All given ids must end up as one device; three services sharing one IP give one entry.
        assertEquals(1, devices.size());
        return devices.get(0);
    }

    /**
     * Twenty rounds of 20 ms sleep then a main-looper drain, about 400 ms, so runInBackground
     * tasks can run and their posts to main get executed.
     */
    private static void idle() {
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void getCapabilityPicksTheHighestConnectedLevelOrNull() {
        ConnectableDevice device = discover("Low", "High", "Unsupported");
        assertEquals("Fake TV", device.getFriendlyName());
        assertEquals("FK-1", device.getModelName());
        assertEquals(3, device.getServices().size());
        // High and Low have levels above NOT_SUPPORTED, yet nothing is connected, so the result is
        // null.
        assertNull("nothing connected yet", device.getCapability(TVControl.class));

        device.connect();
        idle();
        // After connect only Low is connected, since High only asks for a PIN, so the lower NORMAL
        // level wins.
        assertTrue(device.getCapability(TVControl.class) instanceof Low);

        ((Fake) device.getServiceByName("High")).setConnected(true);
        // With both connected, HIGH beats NORMAL.
        assertTrue(device.getCapability(TVControl.class) instanceof High);
        assertNull("NOT_SUPPORTED is skipped", device.getCapability(ExternalInputControl.class));
        assertNull("no implementer", device.getCapability(KeyControl.class));
    }

    @Test
    public void pairingRequestAndPinReachTheServiceThatAsked() {
        ConnectableDevice device = discover("Low", "High");
        Recorder recorder = new Recorder();
        device.addListener(recorder);
        // Added twice, yet the events list ends with two entries, so a duplicate listener gets no
        // duplicate callbacks.
        device.addListener(recorder);

        device.connect();
        idle();

        High high = (High) device.getServiceByName("High");
        Low low = (Low) device.getServiceByName("Low");
        assertSame(high, recorder.pairingService);
        assertTrue(recorder.events.toString(), recorder.events.contains("pairing PIN_CODE"));
        assertEquals("ready once, on the main thread", 1, Collections.frequency(recorder.events, "ready"));
        // Only the pairing request and one "ready"; neither carries the off-main mark.
        assertEquals(2, recorder.events.size());

        // The key goes to High, the service that asked, and not to Low.
        device.sendPairingKey("4321");
        assertEquals("4321", high.key);
        assertNull(low.key);
    }

    @Test
    public void serviceFailuresReachTheAppWithTheSameError() {
        ConnectableDevice device = discover("High");
        Recorder recorder = new Recorder();
        device.addListener(recorder);
        device.connect();
        idle();
        DeviceService high = device.getServiceByName("High");

        ServiceCommandError wrongPin = new ServiceCommandError("Network error occurred during pairing");
        // Calls the service's listener from a background thread, as a service would; the same
        // error object must reach onDeviceDisconnected.
        Util.runInBackground(() -> high.getListener().onConnectionFailure(high, wrongPin));
        idle();
        assertSame(wrongPin, recorder.error);

        Util.runInBackground(() -> high.getListener().onPairingFailed(high, new Error("bad pin")));
        idle();
        // No " (off main)" marks, so both failures reach the app on the main thread; the Error's
        // message becomes the ServiceCommandError's.
        assertEquals(List.of("pairing PIN_CODE", "disconnected", "failed bad pin"), recorder.events);
    }

    @Test
    public void configStoredByTheServiceIsRestoredWhenTheDeviceReturns() {
        ConnectableDevice device = discover("Low");
        device.connect();
        idle();
        device.disconnect();
        // Removing the only service removes the device, which the empty list confirms.
        manager.onServiceRemoved(null, found("Low"));
        idle();
        assertTrue(manager.getCompatibleDevices().isEmpty());

        ConnectableDevice again = discover("Low");
        // The re-found device keeps its id.
        assertEquals("same id", device.getId(), again.getId());
        ServiceConfig config = again.getServiceByName("Low").getServiceConfig();
        // The config is the SamsungServiceConfig Low created in connect, with its UUID and key
        // still in it.
        assertTrue(config instanceof SamsungServiceConfig);
        assertEquals("uuid:fake-Low", config.getServiceUUID());
        assertEquals("stored-key", ((SamsungServiceConfig) config).getPairingKey());
        assertNotNull(config.getListener());
    }
}
