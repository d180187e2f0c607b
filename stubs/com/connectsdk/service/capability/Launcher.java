// Stands in for Connect SDK's Launcher capability (com.connectsdk core library, not served by any
// registry). Written from the services that implement it and the screens that call it.
package com.connectsdk.service.capability;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.List;

public interface Launcher extends CapabilityMethods {
    interface AppLaunchListener extends ResponseListener<LaunchSession> {
    }

    interface AppListListener extends ResponseListener<List<AppInfo>> {
    }

    interface AppInfoListener extends ResponseListener<AppInfo> {
    }

    interface AppStateListener extends ResponseListener<AppState> {
    }

    /** Used only as a type argument: no service reports an app state. */
    class AppState {
    }

    Launcher getLauncher();

    CapabilityPriorityLevel getLauncherCapabilityLevel();

    void launchApp(String appId, AppLaunchListener listener);

    void launchAppWithInfo(AppInfo appInfo, AppLaunchListener listener);

    /** Services without their own version launch the app without the params. */
    default void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
        launchAppWithInfo(appInfo, listener);
    }

    void launchBrowser(String url, AppLaunchListener listener);

    void launchYouTube(String contentId, AppLaunchListener listener);

    void launchYouTube(String contentId, float startTime, AppLaunchListener listener);

    void launchNetflix(String contentId, AppLaunchListener listener);

    /** Not every service can launch Hulu; those report not supported. */
    default void launchHulu(String contentId, AppLaunchListener listener) {
        Util.postError(listener, ServiceCommandError.notSupported());
    }

    void launchAppStore(String appId, AppLaunchListener listener);

    void launchAmazonPrime(String contentId, AppLaunchListener listener);

    void closeApp(LaunchSession launchSession, ResponseListener<Object> listener);

    void getAppList(AppListListener listener);

    void getRunningApp(AppInfoListener listener);

    ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener);

    void getAppState(LaunchSession launchSession, AppStateListener listener);

    ServiceSubscription<AppStateListener> subscribeAppState(LaunchSession launchSession, AppStateListener listener);
}
