/*
 * Sets up shared services once at process start, then acts as the app-wide holder for the
 * connected device, a flag telling whether navigation is in front, and a single listener told of
 * each activity change. Preference and remote-config access here delegates to static helpers,
 * which is why their init calls must run in onCreate before any activity reads a preference.
 */
package com.zallevex.remotie;

import android.app.Activity;

import androidx.multidex.MultiDexApplication;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.zallevex.remotie.tools.PreferenceController;
import com.zallevex.remotie.tools.RemoteConfig;
import com.zallevex.remotie.ui.NavigationActivity;

public class RemotieApplication extends MultiDexApplication {

    public interface ActivityChangeListener {
        void onActivityChanged(Activity activity);
    }

    private ActivityChangeListener activityChangeListener;
    /**
     * Shared slot for the device in use; it stays null until setConnectedDevice is called.
     */
    private ConnectableDevice connectedDevice;
    private boolean navigationActive;

    @Override
    public void onCreate() {
        super.onCreate();
        DiscoveryManager.init(getApplicationContext());
        // FirebaseApp is initialized before the Crashlytics instance is fetched below, so this
        // order matters.
        FirebaseApp.initializeApp(this);
        PreferenceController.init(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        RemoteConfig.init();
    }

    /**
     * BaseActivity calls this on each resume, so the listener hears which activity came to front.
     */
    public void onActivityChanged(Activity activity) {
        // The flag is updated before the listener is called, so a listener reading
        // isNavigationActive sees the new value. Any activity other than NavigationActivity clears
        // it.
        navigationActive = activity instanceof NavigationActivity;
        if (activityChangeListener != null) activityChangeListener.onActivityChanged(activity);
    }

    /**
     * Only one listener is kept: setting another replaces it, and passing null silences
     * notifications.
     */
    public void setActivityChangeListener(ActivityChangeListener activityChangeListener) {
        this.activityChangeListener = activityChangeListener;
    }

    /**
     * True while NavigationActivity is the last activity resumed.
     */
    public boolean isNavigationActive() {
        return navigationActive;
    }

    public ConnectableDevice getConnectedDevice() {
        return connectedDevice;
    }

    public void setConnectedDevice(ConnectableDevice connectedDevice) {
        this.connectedDevice = connectedDevice;
    }

    public boolean getBooleanPref(String key, boolean defaultValue) {
        return PreferenceController.getSharedPreferenceBoolean(key, defaultValue);
    }

    public void putBooleanPref(String key, boolean value) {
        PreferenceController.setSharedPreferenceBoolean(key, value);
    }

    public String getStringPref(String key, String defaultValue) {
        return PreferenceController.getSharedPreferenceString(key, defaultValue);
    }

    public void putStringPref(String key, String value) {
        PreferenceController.setSharedPreferenceString(key, value);
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return RemoteConfig.getFirebaseRemoteConfig();
    }
}
