package com.connectsdk;

import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.zallevex.remotie.R;
import com.zallevex.remotie.ui.DiscoverFragment;
import com.zallevex.remotie.ui.NavigationActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the tests against stand-in TVs on loopback share: as a @Rule the discovery setting, then
 * waiting, finding a TV, recording its events, reading the screen's texts and choosing a TV in the app.
 */
public class StandInTvs extends ExternalResource {

    /** Records the device callbacks the app's screens get. */
    public static class Events extends CopyOnWriteArrayList<String> implements ConnectableDeviceListener {
        @Override
        public void onDeviceReady(ConnectableDevice device) {
            add("ready");
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device, Error error) {
            add("disconnected " + (error == null ? null : error.getMessage()));
        }

        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            add("pairing " + pairingType);
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            add("failed");
        }
    }

    /** Points discovery at this machine and makes the DiscoveryManager. */
    @Override
    protected void before() {
        System.setProperty(DiscoveryManager.DISCOVERY_ADDRESS_PROPERTY, "127.0.0.1");
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
    }

    /** Stops discovery and drops the setting, after the test's own @After. */
    @Override
    protected void after() {
        DiscoveryManager.getInstance().stop();
        System.clearProperty(DiscoveryManager.DISCOVERY_ADDRESS_PROPERTY);
    }

    /** Runs the main looper's tasks of the next 50 ms, moving its clock on. */
    public static void idle() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds; fails after 60 s. */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            idle();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Discovers the service with pairing on, as the app does, until the TV of that name is listed. */
    public static ConnectableDevice discover(Class<? extends DeviceService> service, Class<?> provider, String name)
            throws InterruptedException {
        DiscoveryManager manager = DiscoveryManager.getInstance();
        manager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
        manager.registerDeviceService(service, provider);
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

    /** Waits until the app's discovery screen lists the TV of that name and taps its row. */
    public static void choose(NavigationActivity activity, String name) throws InterruptedException {
        idleUntil("listed", () -> activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof DiscoverFragment
                && texts(activity.findViewById(R.id.rv_discover)).contains(name));
        ViewGroup list = activity.findViewById(R.id.rv_discover);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
            }
        }
        idle();
    }

    /** The texts of the view and the views in it, as the user reads them. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
