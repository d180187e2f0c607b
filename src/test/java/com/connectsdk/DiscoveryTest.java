/*
 * Runs the real SSDP and Zeroconf providers through DiscoveryManager against the roku and fireTv
 * servers on 127.0.0.1. The StandInTvs rule sets the discovery address before the servers start
 * and stops discovery after they stop. The single test repeats the app's start sequence twice and
 * waits until Recorder has seen both names. It then checks each device's details, that each was
 * reported once, and that a later start() and a new listener get the known devices again; find
 * also fails if a name is listed twice.
 */
package com.connectsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.command.ServiceCommandError;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.standin.RokuStandIn;
import tv.standin.ZeroconfStandIn;

/** Discovery through the real providers and DiscoveryManager, against stand-ins on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class DiscoveryTest {
    /**
     * These names build the servers and are also matched against friendly names, so both must
     * agree.
     */
    private static final String ROKU_NAME = "Core Test Roku";
    private static final String FIRETV_NAME = "Core Test FireTV";

    private final RokuStandIn roku = new RokuStandIn(ROKU_NAME, "Roku Ultra", "4800X");
    /**
     * The model entry is what fireDevice.getModelName() is expected to return.
     */
    private final ZeroconfStandIn fireTv = new ZeroconfStandIn("_amzn-wplay._tcp.local.", FIRETV_NAME,
            Collections.singletonMap("model", "AFTMM"));
    /**
     * The rule's before() runs ahead of setUp, so the manager is initialized before the servers
     * start.
     */
    @Rule
    public final StandInTvs standIns = new StandInTvs();

    /** Records onDeviceAdded calls, as the app's lists receive them. */
    private static class Recorder implements DiscoveryManagerListener {
        final List<ConnectableDevice> added = new ArrayList<>();

        @Override
        public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
            added.add(device);
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
        }

        /**
         * Counts repeats as well, so a device reported twice shows as 2.
         */
        int count(String name) {
            int n = 0;
            for (ConnectableDevice device : added) {
                if (name.equals(device.getFriendlyName())) n++;
            }
            return n;
        }
    }

    @Before
    public void setUp() throws Exception {
        roku.start();
        fireTv.start();
    }

    @After
    public void tearDown() {
        roku.stop();
        fireTv.stop();
    }

    private static ConnectableDevice find(String name) {
        ConnectableDevice found = null;
        for (ConnectableDevice device : DiscoveryManager.getInstance().getCompatibleDevices()) {
            if (name.equals(device.getFriendlyName())) {
                // A second device with the same name fails here, since found is no longer null.
                assertEquals("listed once: " + name, null, found);
                found = device;
            }
        }
        return found;
    }

    @Test
    public void findsRokuBySsdpAndFireTvByZeroconfEachOnce() throws Exception {
        DiscoveryManager manager = DiscoveryManager.getInstance();
        Recorder recorder = new Recorder();
        // As BaseActivity does on every start: listener, services (twice), listener again, start.
        for (int round = 0; round < 2; round++) {
            // Added twice per round, four adds in all; later counts of 1 show the duplicates add
            // no callbacks.
            manager.addListener(recorder);
            manager.registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);
            manager.registerDeviceService(FireTVService.class, ZeroconfDiscoveryProvider.class);
            manager.addListener(recorder);
            manager.start();
        }

        // Fails after 60 s if either name never reaches the listener.
        StandInTvs.idleUntil("both TVs", () -> recorder.count(ROKU_NAME) > 0 && recorder.count(FIRETV_NAME) > 0);

        ConnectableDevice rokuDevice = find(ROKU_NAME);
        assertNotNull("Roku stand-in found", rokuDevice);
        assertEquals("Roku Ultra", rokuDevice.getModelName());
        assertEquals("4800X", rokuDevice.getModelNumber());
        assertEquals("127.0.0.1", rokuDevice.getIpAddress());
        assertNotNull(rokuDevice.getServiceByName("Roku"));
        assertEquals(1, rokuDevice.getServices().size());
        // The SSDP server logged a search carrying the ST value the Roku service searches with.
        assertTrue(roku.searches().stream().anyMatch(m -> m.contains("ST: roku:ecp")));

        ConnectableDevice fireDevice = find(FIRETV_NAME);
        assertNotNull("Zeroconf stand-in found", fireDevice);
        assertEquals("AFTMM", fireDevice.getModelName());
        // The port in the service description must equal the port the Zeroconf server listens on.
        assertEquals(fireTv.getPort(), fireDevice.getServiceByName("FireTV").getServiceDescription().getPort());
        assertEquals(1, fireDevice.getServices().size());

        // Found after both start() calls, so each reached the listener once.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, recorder.count(ROKU_NAME));
        assertEquals(1, recorder.count(FIRETV_NAME));

        // start() again re-reports known devices; a new listener hears them at once.
        manager.start();
        Recorder late = new Recorder();
        manager.addListener(late);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, recorder.count(ROKU_NAME));
        assertEquals(1, late.count(ROKU_NAME));
        assertEquals(1, late.count(FIRETV_NAME));
        // The re-reported device keeps the id it had.
        assertEquals(rokuDevice.getId(), find(ROKU_NAME).getId());
    }
}
