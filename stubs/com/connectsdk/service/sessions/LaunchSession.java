// Stands in for Connect SDK's LaunchSession (com.connectsdk core library, not served by any
// registry). The callers use only the type.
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
