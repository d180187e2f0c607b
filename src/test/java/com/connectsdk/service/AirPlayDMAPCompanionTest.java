package com.connectsdk.service;

import static com.connectsdk.StandInTvs.discover;
import static com.connectsdk.StandInTvs.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.connectsdk.StandInTvs;
import com.connectsdk.StandInTvs.Events;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.airplay.dmap.AirPlayResponse;
import com.connectsdk.service.airplay.dmap.AirPlayResponseParser;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.config.AirPlayDMAPServiceConfig;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import tv.standin.CompanionTv;
import tv.standin.DmapTv;

/** AirPlay DMAP and Companion services as DiscoveryManager makes them, against stand-in TVs on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AirPlayDMAPCompanionTest {
    private DmapTv dmapTv;
    private CompanionTv companionTv;
    @Rule
    public final StandInTvs standIns = new StandInTvs();

    @After
    public void tearDown() {
        if (dmapTv != null) dmapTv.stop();
        if (companionTv != null) companionTv.stop();
    }

    @Test
    public void dmapPairsThroughTheTvSendsPlayPauseAndSkipKeysAndKeepsThePairingUntilRefused() throws Exception {
        dmapTv = new DmapTv("DMAP Test TV").start();
        ConnectableDevice device = discover(AirPlayDMAPService.class, ZeroconfDiscoveryProvider.class, "DMAP Test TV");
        Events events = new Events();
        device.addListener(events);
        device.connect();

        // the TV finds the app's pairing server, pairs with the PIN the app shows, and the app logs in
        idleUntil("ready", () -> events.contains("ready"));
        assertEquals("pairing PIN_CODE_ON_AV", events.get(0));
        assertTrue(dmapTv.getReceived().contains("login"));

        MediaControl media = device.getCapability(MediaControl.class);
        media.play(null);
        idleUntil("play", () -> dmapTv.getReceived().contains("play"));
        media.pause(null);
        device.getCapability(KeyControl.class).ok(null);
        idleUntil("pause and select", () -> dmapTv.getReceived().contains("pause")
                && dmapTv.getReceived().contains("cmbe select"));
        // the skip keys go to the next and the previous item
        device.getCapability(KeyControl.class).sendKeyCode(KeyCode.SKIP_FORWARD, null);
        idleUntil("skip forward", () -> dmapTv.getReceived().stream().anyMatch(r -> r.endsWith("item")));
        assertTrue(dmapTv.getReceived().contains("nextitem"));
        device.getCapability(KeyControl.class).sendKeyCode(KeyCode.SKIP_BACKWARD, null);
        idleUntil("skip backward", () -> dmapTv.getReceived().contains("previtem"));
        device.disconnect();
        idleUntil("logout", () -> dmapTv.getReceived().contains("logout"));

        // the stored pairing logs in again without a new pairing request
        events.clear();
        device.connect();
        idleUntil("ready again", () -> events.contains("ready"));
        assertEquals("[ready]", events.toString());
        device.disconnect();

        // a TV that forgot the pairing refuses the login twice: the app disconnects and drops the GUID
        idleUntil("second logout", () -> Collections.frequency(dmapTv.getReceived(), "logout") == 2);
        dmapTv.forgetPairings();
        events.clear();
        device.connect();
        idleUntil("refused", () -> events.contains("disconnected Error occurred during verification previous connection"));
        assertEquals(4, Collections.frequency(dmapTv.getReceived(), "login"));
        assertNull(((AirPlayDMAPServiceConfig) device.getServiceByName(AirPlayDMAPService.ID).getServiceConfig()).getPairingUUID());
    }

    @Test
    public void companionConnectsAndSendsItsFramesAsFarAsTheBlankKeysAllow() throws Exception {
        companionTv = new CompanionTv("Companion Test TV").start(0);
        ConnectableDevice device = discover(AirPlayCompanionService.class, ZeroconfDiscoveryProvider.class, "Companion Test TV");
        Events events = new Events();
        device.addListener(events);
        DeviceService service = device.getServiceByName("AirPlayCompanion");

        // A and M1 lose a leading zero about once in 128 pairings and the client gives up before
        // sending them, so a pairing is tried up to three times.
        for (int attempt = 0; attempt < 3 && !companionTv.getReceived().contains("4 {=1}"); attempt++) {
            events.clear();
            device.connect();
            idleUntil("pairing request", () -> events.contains("pairing PIN_CODE"));
            assertTrue(companionTv.getReceived().contains("3 {=1}"));
            if (attempt == 0) {
                // a key before pairing goes out as plain E_OPACK frames, a press and a release
                ((KeyControl) service).home(null);
                idleUntil("key frames", () -> companionTv.getReceived().stream()
                        .filter(f -> f.startsWith("8 ") && f.contains("_hidC=7")).count() == 2);
            }
            device.sendPairingKey(companionTv.getPin());
            idleUntil("pairing end", () -> events.contains("failed"));
        }
        // the blank data key leaves only the procedure number in M3, so the TV refuses it
        assertTrue(companionTv.getReceived().contains("4 {=1}"));
        assertTrue(events.contains("disconnected null"));
    }

    @Test
    public void companionReportsARefusedConnectionAsADisconnect() throws Exception {
        companionTv = new CompanionTv("Companion Refusing TV").start(0);
        ConnectableDevice device = discover(AirPlayCompanionService.class, ZeroconfDiscoveryProvider.class, "Companion Refusing TV");
        Events events = new Events();
        device.addListener(events);
        companionTv.refuseConnections();
        device.connect();
        idleUntil("refused connection", () -> events.toString().contains("disconnected"));
        assertEquals(1, events.size());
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
