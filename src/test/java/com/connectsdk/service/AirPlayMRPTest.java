package com.connectsdk.service;

import static com.connectsdk.StandInTvs.discover;
import static com.connectsdk.StandInTvs.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.connectsdk.StandInTvs;
import com.connectsdk.StandInTvs.Events;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.config.AirPlayMRPServiceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import tv.standin.MrpTv;

/** AirPlayMRPService as DiscoveryManager makes it, against a stand-in MRP TV on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayMRPTest {
    private static final String REFUSED = "disconnected Error occurred during pairing. Any of parameters doesn't fit constraints";
    /** Each test's TV has its own name, so the last one's Zeroconf goodbye does not hide it. */
    private static int tvCount;
    private MrpTv tv;
    private ConnectableDevice device;
    private final Events events = new Events();
    @Rule
    public final StandInTvs standIns = new StandInTvs();

    @Before
    public void setUp() throws Exception {
        String name = "MRP Test TV " + ++tvCount;
        tv = new MrpTv(name).start(0);
        device = discover(AirPlayMRPService.class, ZeroconfDiscoveryProvider.class, name);
        device.addListener(events);
    }

    @After
    public void tearDown() {
        if (device != null) device.disconnect();
        tv.stop();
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
            idleUntil("pairing end", () -> events.contains("ready") || events.toString().contains("disconnected"));
            if (rightPin ? events.contains("ready") : tv.getReceived().contains("pair-setup refused")) return;
        }
        fail("no pairing in three attempts: " + events);
    }

    @Test
    public void refusesAWrongPinPairsWithTheShownOneThenSendsKeysAndText() throws Exception {
        pair(false);
        assertEquals("[pairing PIN_CODE, failed, " + REFUSED + "]", events.toString());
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
        idleUntil("disconnect", () -> events.contains("disconnected null"));

        // the next connection verifies with the stored keys and needs no PIN
        events.clear();
        device.connect();
        idleUntil("ready again", () -> events.contains("ready"));
        assertFalse(events.contains("pairing PIN_CODE"));
        device.disconnect();
        idleUntil("second disconnect", () -> events.contains("disconnected null"));

        // a TV that forgot the remote refuses pair-verify: the app hears of a failure, the stored
        // pairing is dropped and the next connection asks for a PIN again
        tv.forgetPairings();
        events.clear();
        device.connect();
        idleUntil("refused", () -> events.contains(REFUSED));
        assertEquals("[failed, " + REFUSED + "]", events.toString());
        assertNull(((AirPlayMRPServiceConfig) device.getServiceByName(AirPlayMRPService.ID).getServiceConfig()).getPairingUUID());
        events.clear();
        device.connect();
        idleUntil("pairing request", () -> events.contains("pairing PIN_CODE"));
    }

    @Test
    public void aRefusedConnectionReachesTheAppAsADisconnect() throws Exception {
        tv.refuseConnections();
        device.connect();
        idleUntil("refused connection", () -> events.toString().contains("disconnected"));
        assertEquals(1, events.size());
        assertFalse(device.getServiceByName(AirPlayMRPService.ID).isConnected());
    }
}
