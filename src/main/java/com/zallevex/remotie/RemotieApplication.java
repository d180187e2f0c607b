package com.zallevex.remotie;

import androidx.multidex.MultiDexApplication;

import com.connectsdk.discovery.DiscoveryManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zallevex.remotie.tools.PreferenceController;
import com.zallevex.remotie.tools.RemoteConfig;

/**
 * Extends MultiDexApplication so the app can run with multiple dex files.
 */
public class RemotieApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        DiscoveryManager.init(getApplicationContext());
        // Must run before the Crashlytics call below, which needs the default FirebaseApp to
        // exist.
        FirebaseApp.initializeApp(this);
        PreferenceController.init(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        RemoteConfig.init();
    }
}
