package com.connectsdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.airplay.dmap.AirPlayResponse;
import com.connectsdk.service.airplay.dmap.AirPlayResponseParser;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.AirPlayDMAPServiceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import tv.standin.CompanionTv;
import tv.standin.DmapTv;

/** AirPlay DMAP and Companion services as DiscoveryManager makes them, against stand-in TVs on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayDMAPCompanionTest {
    private DmapTv dmapTv;
    private CompanionTv companionTv;

    /** Records the device callbacks the app's screens get. */
    private static class Events implements ConnectableDeviceListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onDeviceReady(ConnectableDevice device) {
            events.add("ready");
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device, Error error) {
            events.add("disconnected");
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            events.add("pairing " + pairingType);
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            events.add("failed");
        }
    }

    @Before
    public void setUp() {
        System.setProperty("connectsdk.discovery.address", "127.0.0.1");
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        DiscoveryManager.getInstance().stop();
        if (dmapTv != null) dmapTv.stop();
        if (companionTv != null) companionTv.stop();
        System.clearProperty("connectsdk.discovery.address");
    }

    private static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ConnectableDevice discover(Class<? extends DeviceService> service, String name) throws InterruptedException {
        DiscoveryManager manager = DiscoveryManager.getInstance();
        manager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
        manager.registerDeviceService(service, ZeroconfDiscoveryProvider.class);
        manager.start();
        ConnectableDevice[] found = new ConnectableDevice[1];
        idleUntil(name, () -> {
            for (ConnectableDevice device : manager.getCompatibleDevices()) {
                if (name.equals(device.getFriendlyName())) found[0] = device;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void dmapPairsThroughTheTvSendsPlayPauseAndKeepsThePairingUntilRefused() throws Exception {
        dmapTv = new DmapTv("DMAP Test TV").start();
        ConnectableDevice device = discover(AirPlayDMAPService.class, "DMAP Test TV");
        Events events = new Events();
        device.addListener(events);
        device.connect();

        // the TV finds the app's pairing server, pairs with the PIN the app shows, and the app logs in
        idleUntil("ready", () -> events.events.contains("ready"));
        assertEquals("pairing PIN_CODE_ON_AV", events.events.get(0));
        assertTrue(dmapTv.getReceived().contains("login"));

        MediaControl media = device.getCapability(MediaControl.class);
        media.play(null);
        idleUntil("play", () -> dmapTv.getReceived().contains("play"));
        media.pause(null);
        device.getCapability(KeyControl.class).ok(null);
        idleUntil("pause and select", () -> dmapTv.getReceived().contains("pause")
                && dmapTv.getReceived().contains("cmbe select"));
        device.disconnect();
        idleUntil("logout", () -> dmapTv.getReceived().contains("logout"));

        // the stored pairing logs in again without a new pairing request
        events.events.clear();
        device.connect();
        idleUntil("ready again", () -> events.events.contains("ready"));
        assertEquals("[ready]", events.events.toString());
        device.disconnect();

        // a TV that forgot the pairing refuses the login twice: the app disconnects and drops the GUID
        idleUntil("second logout", () -> Collections.frequency(dmapTv.getReceived(), "logout") == 2);
        dmapTv.forgetPairings();
        events.events.clear();
        device.connect();
        idleUntil("refused", () -> events.events.contains("disconnected"));
        assertEquals(4, Collections.frequency(dmapTv.getReceived(), "login"));
        assertNull(((AirPlayDMAPServiceConfig) device.getServiceByName(AirPlayDMAPService.ID).getServiceConfig()).getPairingUUID());
    }

    @Test
    public void companionConnectsAndSendsItsFramesAsFarAsTheBlankKeysAllow() throws Exception {
        companionTv = new CompanionTv("Companion Test TV").start(0);
        ConnectableDevice device = discover(AirPlayCompanionService.class, "Companion Test TV");
        Events events = new Events();
        device.addListener(events);
        DeviceService service = device.getServiceByName("AirPlayCompanion");

        // A and M1 lose a leading zero about once in 128 pairings and the client gives up before
        // sending them, so a pairing is tried up to three times.
        for (int attempt = 0; attempt < 3 && !companionTv.getReceived().contains("4 {=1}"); attempt++) {
            events.events.clear();
            device.connect();
            idleUntil("pairing request", () -> events.events.contains("pairing PIN_CODE"));
            assertTrue(companionTv.getReceived().contains("3 {=1}"));
            if (attempt == 0) {
                // a key before pairing goes out as plain E_OPACK frames, a press and a release
                ((KeyControl) service).home(null);
                idleUntil("key frames", () -> companionTv.getReceived().stream()
                        .filter(f -> f.startsWith("8 ") && f.contains("_hidC=7")).count() == 2);
            }
            device.sendPairingKey(companionTv.getPin());
            idleUntil("pairing end", () -> events.events.contains("failed"));
        }
        // the blank data key leaves only the procedure number in M3, so the TV refuses it
        assertTrue(companionTv.getReceived().contains("4 {=1}"));
        assertTrue(events.events.contains("disconnected"));
    }

    @Test
    public void dmapResponseParserReadsNestedItemsAndRefusesCutData() {
        byte[] data = {'c', 'm', 's', 't', 0, 0, 0, 25,
                'c', 'a', 'p', 's', 0, 0, 0, 1, 4,
                'm', 'l', 'i', 'd', 0, 0, 0, 4, (byte) 0xFF, 0, 0, 1,
                'x'};
        try {
            AirPlayResponseParser.performParse(data);
            fail("an item past the end is refused");
        } catch (IllegalArgumentException expected) {
        }
        data[7] = 21;
        AirPlayResponse nested = AirPlayResponseParser.performParse(Arrays.copyOf(data, 29)).getNested("cmst");
        assertEquals(4, nested.getNumberLong("caps"));
        assertEquals("4278190081", nested.getNumberString("mlid"));
        assertNull(nested.getString("cann"));
        assertNull(nested.getNumberString("cann"));
    }
}
