// Stands in for Connect SDK's LaunchSession (com.connectsdk core library, not served by any
// registry): an app launched on the TV, known by its app id. Written from its callers.
package com.connectsdk.service.sessions;

public class LaunchSession {
    protected String appId;

    public LaunchSession() {
    }

    public static LaunchSession launchSessionForAppId(String appId) {
        LaunchSession session = new LaunchSession();
        session.appId = appId;
        return session;
    }

    public String getAppId() {
        return appId;
    }
}
