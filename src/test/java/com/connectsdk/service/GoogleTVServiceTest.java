package com.connectsdk.service;

import static com.connectsdk.StandInTvs.discover;
import static com.connectsdk.StandInTvs.idleUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.StandInTvs;
import com.connectsdk.StandInTvs.Events;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.sessions.LaunchSession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.standin.GoogleTvStandin;
import tv.standin.GoogleTvV1;
import tv.standin.GoogleTvV2;

/** Google TV v1 and v2 services as DiscoveryManager makes them, against stand-in TVs on loopback. */
@RunWith(RobolectricTestRunner.class)
public class GoogleTVServiceTest {
    private GoogleTvStandin tv;
    @Rule
    public final StandInTvs standIns = new StandInTvs();

    @After
    public void tearDown() {
        if (tv != null) tv.stop();
    }

    /** Connects and waits for the pairing request, as the app's PIN dialog does. */
    private static void connectUntilPin(ConnectableDevice device, Events events) throws InterruptedException {
        // Clearing first matters on a second attempt with the same device: an earlier "pairing
        // PIN_CODE" would otherwise end the wait at once, before the new connection asks.
        events.clear();
        device.connect();
        idleUntil("pairing request", () -> events.contains("pairing PIN_CODE"));
    }

    /** Starts the v2 stand-in, pairs with its shown PIN and waits until the device is ready. */
    private ConnectableDevice pairedV2() throws Exception {
        tv = new GoogleTvV2("GoogleTV v2 Test TV").start();
        ConnectableDevice device = discover(GoogleTVV2Service.class, ZeroconfDiscoveryProvider.class, "GoogleTV v2 Test TV");
        Events events = new Events();
        device.addListener(events);
        connectUntilPin(device, events);
        device.sendPairingKey(tv.getPin());
        // Callers get a device already past pairing, so their own waits only cover the command
        // under test.
        idleUntil("ready", () -> events.contains("ready"));
        return device;
    }

    /** A launch listener that records "success <app id>" or "error". */
    private static Launcher.AppLaunchListener launchListener(List<String> results) {
        return new Launcher.AppLaunchListener() {
            @Override
            public void onSuccess(LaunchSession session) {
                results.add("success " + session.getAppId());
            }

            @Override
            public void onError(ServiceCommandError error) {
                results.add("error");
            }
        };
    }

    /**
     * Asks for the power status and returns it, or null when onError ran or no answer came during
     * the idle; callers poll it inside idleUntil until it matches.
     */
    private static PowerControl.PowerStatus powerStatus(ConnectableDevice device) {
        // A one-element array lets the anonymous listener store the result, since a captured local
        // must be effectively final.
        PowerControl.PowerStatus[] status = new PowerControl.PowerStatus[1];
        device.getCapability(PowerControl.class).powerStatus(new ResponseListener<PowerControl.PowerStatus>() {
            @Override
            public void onSuccess(PowerControl.PowerStatus object) {
                status[0] = object;
            }

            @Override
            public void onError(ServiceCommandError error) {
            }
        });
        // Running the main looper's queued tasks lets a response posted there reach the listener
        // before status[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        return status[0];
    }

    @Test
    public void v2PairsWithTheShownPinSendsKeysAndLinksAndFollowsThePowerStatus() throws Exception {
        GoogleTvV2 v2 = new GoogleTvV2("GoogleTV v2 Test TV");
        tv = v2.start();
        ConnectableDevice device = discover(GoogleTVV2Service.class, ZeroconfDiscoveryProvider.class, "GoogleTV v2 Test TV");
        Events events = new Events();
        device.addListener(events);

        // a PIN whose first byte does not fit its code is refused before anything reaches the TV
        connectUntilPin(device, events);
        String shown = tv.getPin();
        // Flips the lowest bit of the first two hex digits, e.g. "4F" becomes "4E", so the PIN
        // keeps its form but fails the check the service makes before sending, as the assertion
        // that no secret line reached the TV shows.
        String badCheck = String.format("%02X", Integer.parseInt(shown.substring(0, 2), 16) ^ 1) + shown.substring(2);
        device.sendPairingKey(badCheck);
        idleUntil("refused", () -> events.contains("disconnected Invalid pin code"));
        assertFalse(tv.getReceived().stream().anyMatch(r -> r.startsWith("secret")));

        // a well-formed PIN for another code reaches the TV, whose secret check refuses it
        connectUntilPin(device, events);
        device.sendPairingKey(v2.getWrongPin());
        idleUntil("refused", () -> events.contains("disconnected Invalid pin code"));
        assertTrue(tv.getReceived().contains("secret refused"));

        // the shown PIN pairs; the remote link configures, activates and answers the TV's ping
        connectUntilPin(device, events);
        device.sendPairingKey(tv.getPin());
        idleUntil("ready", () -> events.contains("ready"));
        // Waiting for "pong 1" as well as "ready" gives the link time to log its setup messages
        // before the three checks below read them.
        idleUntil("pong", () -> tv.getReceived().contains("pong 1"));
        assertTrue(tv.getReceived().contains("secret ok"));
        assertTrue(tv.getReceived().contains("configure robolectric"));
        assertTrue(tv.getReceived().contains("set-active 622"));

        KeyControl keys = device.getCapability(KeyControl.class);
        // A separate press and release reach the TV as START_LONG then END_LONG, while click() is
        // expected in another test as one SHORT action.
        keys.sendPressKeyCode(KeyCode.KEY_UP, null);
        keys.sendReleaseKeyCode(KeyCode.KEY_UP, null);
        device.getCapability(Launcher.class).launchApp("com.google.android.youtube.tv", null);
        // Only the link is awaited; the key lines are checked afterwards, so they must be logged
        // before the link that was requested after them.
        idleUntil("key and link", () -> tv.getReceived().contains("link vnd.youtube://"));
        List<String> received = tv.getReceived();
        int press = received.indexOf("key KEYCODE_DPAD_UP START_LONG");
        // received.toString() is the failure message, so a failed order check prints the whole
        // log.
        assertTrue(received.toString(), press >= 0 && received.indexOf("key KEYCODE_DPAD_UP END_LONG") > press);

        // the TV said started=true after activation; started=false turns the status off
        idleUntil("on", () -> powerStatus(device) == PowerControl.PowerStatus.ActivePowerStatus);
        v2.sendPower(false);
        idleUntil("off", () -> powerStatus(device) == PowerControl.PowerStatus.OffPowerStatus);
        device.disconnect();
    }

    @Test
    public void v1PairsOverJsonAndSendsKeysAndComponentsOnItsBinaryRemote() throws Exception {
        tv = new GoogleTvV1("GoogleTV v1 Test TV").start();
        ConnectableDevice device = discover(GoogleTVV1Service.class, ZeroconfDiscoveryProvider.class, "GoogleTV v1 Test TV");
        Events events = new Events();
        device.addListener(events);

        // a wrong PIN is refused by the TV (status 402) and reaches the app as a pairing failure
        connectUntilPin(device, events);
        String shown = tv.getPin();
        // Keeps the first two characters and flips the lowest bit of the rest, e.g. "4F2A" becomes
        // "4F2B", so this PIN does reach the TV, whose log then shows the refusal.
        device.sendPairingKey(shown.substring(0, 2) + String.format("%02X", Integer.parseInt(shown.substring(2), 16) ^ 1));
        idleUntil("refused", () -> events.contains("disconnected Invalid pin code"));
        assertTrue(tv.getReceived().contains("secret refused"));

        connectUntilPin(device, events);
        device.sendPairingKey(tv.getPin());
        idleUntil("ready", () -> events.contains("ready"));
        assertTrue(tv.getReceived().contains("secret ok"));

        device.getCapability(KeyControl.class).home(null);
        // A package name reaches the v1 TV as a component link, the package followed by
        // /.MainActivity.
        device.getCapability(Launcher.class).launchApp("com.netflix.ninja", null);
        idleUntil("key and link", () -> tv.getReceived().contains("link com.netflix.ninja/.MainActivity"));
        List<String> received = tv.getReceived();
        int press = received.indexOf("key 3 press");
        assertTrue(received.toString(), press >= 0 && received.indexOf("key 3 release") > press);
        device.disconnect();
    }

    @Test
    public void v2ClickSendsAWholeEnterPress() throws Exception {
        ConnectableDevice device = pairedV2();
        device.getCapability(MouseControl.class).click();
        // The wait takes any DPAD_CENTER line so a wrong action still ends it, and the assertion
        // then fails with the whole log.
        idleUntil("key", () -> tv.getReceived().stream().anyMatch(r -> r.startsWith("key KEYCODE_DPAD_CENTER")));
        assertTrue(tv.getReceived().toString(), tv.getReceived().contains("key KEYCODE_DPAD_CENTER SHORT"));
        device.disconnect();
    }

    @Test
    public void v2LaunchesReportToTheirListener() throws Exception {
        tv = new GoogleTvV2("GoogleTV v2 Test TV").start();
        ConnectableDevice device = discover(GoogleTVV2Service.class, ZeroconfDiscoveryProvider.class, "GoogleTV v2 Test TV");
        Events events = new Events();
        device.addListener(events);
        // A thread-safe list, since the launch listeners may add to it from another thread than
        // the one polling.
        List<String> results = new CopyOnWriteArrayList<>();
        // while pairing there is no remote link yet: the launch fails
        connectUntilPin(device, events);
        // Sent while the service waits for the PIN and before any remote link exists, so the
        // listener's onError must run.
        device.getCapability(Launcher.class).launchApp("com.google.android.youtube.tv", launchListener(results));
        idleUntil("error while pairing", () -> results.contains("error"));

        device.sendPairingKey(tv.getPin());
        idleUntil("ready", () -> events.contains("ready"));
        device.getCapability(Launcher.class).launchApp("com.google.android.youtube.tv", launchListener(results));
        idleUntil("success", () -> results.contains("success vnd.youtube://"));
        device.disconnect();
    }

    @Test
    public void v2OpensALinkLongerThan255Bytes() throws Exception {
        ConnectableDevice device = pairedV2();
        // A 32-character prefix plus 300 gives a 332-byte URL, more than a one-byte length can
        // state, and the TV must log all of it.
        String url = "https://www.youtube.com/watch?v=" + "x".repeat(300);
        device.getCapability(Launcher.class).launchBrowser(url, null);
        idleUntil("link", () -> tv.getReceived().contains("link " + url));
        device.disconnect();
    }

    @Test
    public void v2TakesAPinSentAgainAfterPairing() throws Exception {
        ConnectableDevice device = pairedV2();
        // A second PIN after the device is ready must be taken without throwing; the test has no
        // other assertion.
        device.sendPairingKey(tv.getPin());
        device.disconnect();
    }

    @Test
    public void v1ClickSendsEnterPressAndRelease() throws Exception {
        tv = new GoogleTvV1("GoogleTV v1 Test TV").start();
        ConnectableDevice device = discover(GoogleTVV1Service.class, ZeroconfDiscoveryProvider.class, "GoogleTV v1 Test TV");
        Events events = new Events();
        device.addListener(events);
        connectUntilPin(device, events);
        device.sendPairingKey(tv.getPin());
        idleUntil("ready", () -> events.contains("ready"));
        device.getCapability(MouseControl.class).click();
        // click() on v1 is logged as key 23; waiting for the release shows the whole press and
        // release went through.
        idleUntil("release", () -> tv.getReceived().contains("key 23 release"));
        device.disconnect();
    }
}
