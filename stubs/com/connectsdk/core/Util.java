// Stands in for Connect SDK's Util (com.connectsdk core library, not served by any registry):
// main-thread and background execution, null-safe listener posting, a stable id and the local
// address. Written from its callers.
package com.connectsdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    /** Log tag used throughout. */
    public static final String T = "Connect SDK";

    private static final String PREFS = "connectsdk_util";
    private static final String KEY_UNIQUE_ID = "uniqueID";

    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "connectsdk-bg-" + THREAD_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private static Handler handler;
    private static String uniqueId;

    private Util() {
    }

    private static synchronized Handler getHandler() {
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /** Posts the runnable to the main (UI) thread. */
    public static void runOnUI(Runnable runnable) {
        getHandler().post(runnable);
    }

    /** Runs the runnable on a background thread. */
    public static void runInBackground(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    /** Calls listener.onSuccess(object) on the main thread; a null listener is ignored. */
    public static <T> void postSuccess(final ResponseListener<T> listener, final T object) {
        if (listener == null) {
            return;
        }
        runOnUI(() -> listener.onSuccess(object));
    }

    /** Calls listener.onError(error) on the main thread; a null listener is ignored. */
    public static void postError(final ResponseListener<?> listener, final ServiceCommandError error) {
        if (listener == null) {
            return;
        }
        runOnUI(() -> listener.onError(error));
    }

    /**
     * An id for this phone that stays the same across calls and, once DiscoveryManager has a
     * context, across restarts (kept in shared preferences).
     */
    public static synchronized String uniqueID() {
        if (uniqueId != null) {
            return uniqueId;
        }
        SharedPreferences prefs = null;
        DiscoveryManager manager = DiscoveryManager.peekInstance();
        if (manager != null && manager.getContext() != null) {
            prefs = manager.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            uniqueId = prefs.getString(KEY_UNIQUE_ID, null);
        }
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            if (prefs != null) {
                prefs.edit().putString(KEY_UNIQUE_ID, uniqueId).apply();
            }
        }
        return uniqueId;
    }

    /** The address the system property {@code connectsdk.discovery.address} names, or null when unset. */
    public static InetAddress getDiscoveryAddress() throws UnknownHostException {
        String configured = System.getProperty(DiscoveryManager.DISCOVERY_ADDRESS_PROPERTY);
        return configured != null && !configured.isEmpty() ? InetAddress.getByName(configured) : null;
    }

    /**
     * The address this phone is reached at: the discovery address when the system property
     * {@code connectsdk.discovery.address} is set, otherwise the Wi-Fi address, or null when
     * there is none.
     */
    public static InetAddress getIpAddress(Context context) {
        try {
            InetAddress configured = getDiscoveryAddress();
            if (configured != null) {
                return configured;
            }
            if (context == null) {
                return null;
            }
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null || wifi.getConnectionInfo() == null) {
                return null;
            }
            int ip = wifi.getConnectionInfo().getIpAddress();
            if (ip == 0) {
                return null;
            }
            byte[] bytes = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
