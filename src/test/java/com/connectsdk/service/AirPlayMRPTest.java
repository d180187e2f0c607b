package com.connectsdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.AirPlayMRPServiceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import tv.standin.MrpTv;

/** AirPlayMRPService as DiscoveryManager makes it, against a stand-in MRP TV on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayMRPTest {
    /** Each test's TV has its own name, so the last one's Zeroconf goodbye does not hide it. */
    private static int tvCount;
    private MrpTv tv;
    private ConnectableDevice device;
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        System.setProperty("connectsdk.discovery.address", "127.0.0.1");
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        String name = "MRP Test TV " + ++tvCount;
        tv = new MrpTv(name).start(0);
        DiscoveryManager manager = DiscoveryManager.getInstance();
        manager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
        manager.registerDeviceService(AirPlayMRPService.class, ZeroconfDiscoveryProvider.class);
        manager.start();
        idleUntil("discovery", () -> {
            for (ConnectableDevice found : manager.getCompatibleDevices()) {
                if (name.equals(found.getFriendlyName())) device = found;
            }
            return device != null;
        });
        device.addListener(new ConnectableDeviceListener() {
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
        });
    }

    @After
    public void tearDown() {
        if (device != null) device.disconnect();
        DiscoveryManager.getInstance().stop();
        tv.stop();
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

    /**
     * Connects and answers the pairing request with the PIN the TV shows, or a wrong one, until the
     * TV pairs or refuses. A and M1 lose a leading zero about once in 128 pairings and the service
     * gives up before sending them, so a pairing is tried up to three times.
     */
    private void pair(boolean rightPin) throws InterruptedException {
        for (int attempt = 0; attempt < 3; attempt++) {
            events.clear();
            device.connect();
            idleUntil("pairing request", () -> events.contains("pairing PIN_CODE"));
            String pin = tv.getPin();
            device.sendPairingKey(rightPin ? pin : String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));
            idleUntil("pairing end", () -> events.contains("ready") || events.contains("disconnected"));
            if (rightPin ? events.contains("ready") : tv.getReceived().contains("pair-setup refused")) return;
        }
        fail("no pairing in three attempts: " + events);
    }

    @Test
    public void refusesAWrongPinPairsWithTheShownOneThenSendsKeysAndText() throws Exception {
        pair(false);
        assertEquals("[pairing PIN_CODE, failed, disconnected]", events.toString());
        pair(true);

        // a key tap reaches the TV as a down and an up HID event (Consumer page, Home), then text
        device.getCapability(KeyControl.class).home(null);
        device.getCapability(TextInputControl.class).sendText("hello");
        idleUntil("key and text", () -> tv.getReceived().contains("text Insert hello"));
        List<String> received = tv.getReceived();
        int down = received.indexOf("hid 12 64 down");
        assertTrue(down >= 0);
        assertEquals("hid 12 64 up", received.get(down + 1));
    }

    @Test
    public void storedKeysPassPairVerifyUntilTheTvForgetsThem() throws Exception {
        pair(true);
        device.disconnect();
        idleUntil("disconnect", () -> events.contains("disconnected"));

        // the next connection verifies with the stored keys and needs no PIN
        events.clear();
        device.connect();
        idleUntil("ready again", () -> events.contains("ready"));
        assertFalse(events.contains("pairing PIN_CODE"));
        device.disconnect();
        idleUntil("second disconnect", () -> events.contains("disconnected"));

        // a TV that forgot the remote refuses pair-verify: the app hears of a failure, the stored
        // pairing is dropped and the next connection asks for a PIN again
        tv.forgetPairings();
        events.clear();
        device.connect();
        idleUntil("refused", () -> events.contains("disconnected"));
        assertEquals("[failed, disconnected]", events.toString());
        assertNull(((AirPlayMRPServiceConfig) device.getServiceByName(AirPlayMRPService.ID).getServiceConfig()).getPairingUUID());
        events.clear();
        device.connect();
        idleUntil("pairing request", () -> events.contains("pairing PIN_CODE"));
    }
}
