// Stand-in for Firebase Crashlytics (not served by any registry): there is no crash backend, so
// the collection switch has nothing to switch.
package com.google.firebase.crashlytics;

import com.google.firebase.FirebaseApp;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    /**
     * Needs the default FirebaseApp, as the SDK does.
     */
    public static FirebaseCrashlytics getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }
}
