package com.connectsdk.service;

import static com.connectsdk.StandInTvs.discover;
import static com.connectsdk.StandInTvs.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.connectsdk.StandInTvs;
import com.connectsdk.StandInTvs.Events;
import com.connectsdk.core.AppInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.SamsungServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.samsung.SamsungBuilderSocketClient;
import com.connectsdk.service.samsung.SamsungDeviceSeries;
import com.connectsdk.service.samsung.SamsungSocketClient;
import com.connectsdk.service.samsung.SamsungSocketClientListener;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.standin.SamsungHJTv;
import tv.standin.SamsungLegacyTv;
import tv.standin.SamsungStandin;
import tv.standin.SamsungTizenTv;

/**
 * Samsung TVs as the app reaches them: found by SSDP on loopback, connected and paired through
 * the SamsungService that DiscoveryManager creates, then driven through its capabilities.
 */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class SamsungServiceTest {

    private SamsungStandin tv;
    /**
     * Set only by find; tests that build a client directly leave it null, which tearDown checks.
     */
    private ConnectableDevice device;
    /**
     * Listens on the device from find on; tests clear it before connecting again so old events
     * cannot end a new wait.
     */
    private final Events events = new Events();
    @Rule
    public final StandInTvs standIns = new StandInTvs();

    @After
    public void tearDown() {
        if (device != null) {
            device.disconnect();
        }
        if (tv != null) {
            tv.stop();
        }
    }

    @Test
    public void tizenTvConnectsWithTokenAndTakesKeysTextAndAppLaunch() throws Exception {
        connect(new SamsungTizenTv());
        // A token TV reports FIRST_SCREEN pairing, and the token from its connect event ends up in
        // the service config.
        assertTrue(events.contains("pairing FIRST_SCREEN"));
        assertEquals(SamsungTizenTv.TOKEN, ((SamsungServiceConfig) device.getServiceByName(SamsungService.ID).getServiceConfig()).getToken());

        device.getCapability(KeyControl.class).volumeUp(null);
        // waitFor's result is asserted, so a key that does not reach the TV within the 5000 given
        // fails here.
        assertTrue(tv.waitFor("key:KEY_VOLUP", 5000));
        device.getCapability(TextInputControl.class).sendText("hello");
        assertTrue(tv.waitFor("text:hello", 5000));

        // A thread-safe list holding each delivered app list; only the first is read.
        List<List<AppInfo>> lists = new CopyOnWriteArrayList<>();
        Launcher launcher = device.getCapability(Launcher.class);
        launcher.getAppList(new Launcher.AppListListener() {
            @Override
            public void onSuccess(List<AppInfo> apps) {
                lists.add(apps);
            }

            @Override
            public void onError(ServiceCommandError error) {
            }
        });
        idleUntil("app list", () -> !lists.isEmpty());
        AppInfo first = lists.get(0).get(0);
        assertEquals(SamsungTizenTv.APPS[0][1], first.getName());
        launcher.launchAppWithInfo(first, null, null);
        assertTrue(tv.waitFor("launch:" + SamsungTizenTv.APPS[0][0], 5000));
    }

    @Test
    public void tizenTvWhoseConnectEventHasNoTokenGetsReady() throws Exception {
        SamsungTizenTv tizen = new SamsungTizenTv();
        // With givesToken false the connect event carries no token, and the test passes only if
        // connect() still reaches ready.
        tizen.givesToken = false;
        connect(tizen);
    }

    @Test
    public void tizen2020AppListGivesEachAppItsOwnId() throws Exception {
        connect(new SamsungTizenTv("QE55Q60T"));
        List<AppInfo> apps = new CopyOnWriteArrayList<>();
        device.getCapability(Launcher.class).getAppList(new Launcher.AppListListener() {
            @Override
            public void onSuccess(List<AppInfo> list) {
                apps.addAll(list);
            }

            @Override
            public void onError(ServiceCommandError error) {
            }
        });
        // The asserts follow getAppList with no wait, so the list must be filled by the time the
        // call returns; more than one app is needed for the distinct-id check to mean anything.
        assertTrue(apps.size() > 1);
        assertEquals(apps.size(), apps.stream().map(AppInfo::getId).distinct().count());
    }

    @Test
    public void tizenClientConnectsAgainAfterADisconnect() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // The client is driven on its own without a device, so only the recorded listener calls
        // show its state.
        SamsungSocketClient client = tizenClient(calls);
        client.connect();
        idleUntil("connected", () -> calls.contains("onConnectSucceeded"));
        client.disconnect();
        // Cleared between the connects so the second wait needs a fresh onConnectSucceeded, not
        // the first one.
        calls.clear();
        client.connect();
        idleUntil("connected again", () -> calls.contains("onConnectSucceeded"));
        client.disconnect();
    }

    /** A connect() over an open socket keeps the new one when the old one's close comes in. */
    @Test
    public void tizenClientKeepsTheNewSocketWhenTheReplacedOneCloses() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        SamsungSocketClient client = tizenClient(calls);
        client.connect();
        idleUntil("connected", () -> calls.contains("onConnectSucceeded"));
        calls.clear();
        client.connect();
        idleUntil("connected again", () -> calls.contains("onConnectSucceeded"));
        assertTrue(tv.waitFor("closed", 5000));
        Thread.sleep(200);
        assertTrue(client.isConnected());
        assertTrue(!calls.contains("onClose"));
        client.disconnect();
    }

    @Test
    public void tizenTvThatDeniesReachesTheAppAsNotAuthorized() throws Exception {
        SamsungTizenTv denying = new SamsungTizenTv();
        denying.setAllow(false);
        // find rather than connect, since connect waits for a ready that a refusing TV never
        // gives.
        find(denying);
        device.connect();
        idleUntil("refusal", () -> events.contains("disconnected " + SamsungService.SAMSUNG_ERROR_CONNECT_NOT_AUTHORIZED));
        assertTrue(!events.contains("ready"));
    }

    @Test
    public void legacyTvGrantsAccessAndTakesAKey() throws Exception {
        connect(new SamsungLegacyTv());
        assertTrue(tv.received.contains("auth"));
        device.getCapability(KeyControl.class).channelUp(null);
        assertTrue(tv.waitFor("key:KEY_CHUP", 5000));
    }

    @Test
    public void hjTvPairsByPinAfterAWrongOneAndTakesAKey() throws Exception {
        SamsungHJTv hj = new SamsungHJTv();
        find(hj);
        device.connect();
        idleUntil("pairing request", () -> events.contains("pairing PIN_CODE"));
        device.sendPairingKey("0000");
        idleUntil("refusal", () -> events.contains("disconnected " + SamsungService.SAMSUNG_ERROR_CONNECT_DURING_PAIRING));

        // The first attempt's "pairing PIN_CODE" is still recorded and would end the next wait at
        // once without this clear.
        events.clear();
        device.connect();
        idleUntil("pairing request", () -> events.contains("pairing PIN_CODE"));
        device.sendPairingKey(hj.pin);
        idleUntil("ready", () -> events.contains("ready"));
        assertTrue(hj.waitFor("registerPush", 5000));

        device.getCapability(KeyControl.class).volumeDown(null);
        assertTrue(hj.waitFor("key:KEY_VOLDOWN", 5000));
    }

    @Test
    public void hjTvThatRefusesTheRemoteChannelReachesTheAppAsDisconnected() throws Exception {
        SamsungHJTv hj = new SamsungHJTv();
        find(hj);
        device.connect();
        idleUntil("pairing request", () -> events.contains("pairing PIN_CODE"));
        // Refusal is switched on after the PIN request and before the PIN, so the channel opened
        // after pairing is refused; the app then sees a disconnect with no error text.
        hj.setAllow(false);
        device.sendPairingKey(hj.pin);
        idleUntil("refusal", () -> events.contains("disconnected null"));
        assertTrue(!events.contains("ready"));
    }

    /** The client, port and pairing type each model name gets. */
    @Test
    public void seriesChoosesClientPortAndPairing() {
        // Each row is model, expected client class, port and pairing type, and the model is each
        // assertion's message so a failing row names itself; UE40F6400 gets the legacy client on
        // 55000 but UE40F6400VF39S the WebSocket one on 8001.
        String[][] cases = {
                // model, client, port, pairing
                {"UE40ES6100", "SamsungLegacySocketClient", "55000", "FIRST_SCREEN"},
                {"UE40F6400", "SamsungLegacySocketClient", "55000", "FIRST_SCREEN"},
                {"UE40F6400VF39S", "WebSocketSamsungClient", "8001", "FIRST_SCREEN"},
                {"UE48H6400", "SocketIoSamsungClient", "8000", "PIN_CODE"},
                {"UE48J5500", "SocketIoSamsungClient", "8000", "PIN_CODE"},
                {"UE40H6400TH39S", "WebSocketSamsungClient", "8001", "FIRST_SCREEN"},
                {"UE55MU6100", "WebSocketSamsungClient", "8001", "FIRST_SCREEN"},
                {"QE55Q60T", "WebSocketSamsungClient", "8001", "FIRST_SCREEN"},
        };
        for (String[] c : cases) {
            ServiceDescription description = new ServiceDescription(SamsungService.ID, "uuid", "127.0.0.1");
            description.setModelName(c[0]);
            // Building the service sets the port on the description, which is why
            // description.getPort() is checked after it; makeTransport then picks the client for
            // the model.
            SamsungService service = new SamsungService(description, new ServiceConfig("uuid"));
            assertEquals(c[0], c[1], SamsungBuilderSocketClient.getInstance().makeTransport(service).getClass().getSimpleName());
            assertEquals(c[0], Integer.parseInt(c[2]), description.getPort());
            assertEquals(c[0], c[3], service.getPairingType().name());
        }
        assertTrue(SamsungDeviceSeries.isTizenAbove2020("QE55Q60T"));
        assertTrue(!SamsungDeviceSeries.isTizenAbove2020("UE55MU6100"));
    }

    /**
     * Leaves the device ready, so callers can send commands at once.
     */
    private void connect(SamsungStandin standin) throws Exception {
        find(standin);
        device.connect();
        idleUntil("ready", () -> events.contains("ready"));
    }

    /** The Tizen TV's client made as the service makes it; its listener records each call's name. */
    private SamsungSocketClient tizenClient(List<String> calls) throws Exception {
        // Kept in tv so tearDown stops it; device stays null in these tests.
        tv = new SamsungTizenTv();
        tv.start();
        ServiceDescription description = new ServiceDescription(SamsungService.ID, "uuid", "127.0.0.1");
        description.setModelName(tv.modelName);
        SamsungSocketClient client = SamsungBuilderSocketClient.getInstance()
                .makeTransport(new SamsungService(description, new SamsungServiceConfig("uuid")));
        // A dynamic proxy implements every listener method by adding its name to calls, so tests
        // can wait for onConnectSucceeded or check that onClose never came.
        client.setListener((SamsungSocketClientListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SamsungSocketClientListener.class}, (proxy, method, args) -> calls.add(method.getName())));
        return client;
    }

    /** Starts the stand-in and waits until discovery reports it with its SamsungService. */
    private void find(SamsungStandin standin) throws Exception {
        tv = standin;
        tv.start();
        device = discover(SamsungService.class, SSDPDiscoveryProvider.class, standin.friendlyName);
        device.addListener(events);
    }
}
