// Stand-in for Firebase Remote Config's info (not served by any registry): a snapshot of the last
// fetch time.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {

    private final long fetchTimeMillis;

    FirebaseRemoteConfigInfo(long fetchTimeMillis) {
        this.fetchTimeMillis = fetchTimeMillis;
    }

    /**
     * -1 before any fetch.
     */
    public long getFetchTimeMillis() {
        return fetchTimeMillis;
    }
}
