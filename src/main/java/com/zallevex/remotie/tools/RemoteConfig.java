/*
 * Reads app settings from Firebase Remote Config and uses them to gate ads and the rating prompt.
 * init applies settings and XML defaults; fetchFirebaseRemoteConfig then fetches only when
 * isRemoteConfigFetchAllowed finds the cache absent or stale, and activates values only after a
 * successful fetch. isAdsAllowed combines the enable flag with two time windows. Those windows are
 * measured from the static timestamps firstDeviceConnectedTime and lastTimeAdsShowed, which
 * callers set through the two update methods.
 */
package com.zallevex.remotie.tools;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zallevex.remotie.Constants;
import com.zallevex.remotie.R;

public class RemoteConfig {

    public static long firstDeviceConnectedTime, lastTimeAdsShowed;

    public static void fetchFirebaseRemoteConfig() {
        if (!isRemoteConfigFetchAllowed()) return;
        FirebaseRemoteConfig.getInstance()
                .fetch()
                .addOnCompleteListener((task) -> {
                    if (task.isSuccessful()) {
                        // A failed fetch skips activation, so the previously active values or the
                        // defaults stay in use.
                        FirebaseRemoteConfig.getInstance().activate();
                    }
                });
    }

    public static FirebaseRemoteConfig getFirebaseRemoteConfig() {
        return FirebaseRemoteConfig.getInstance();
    }

    public static long getFirstAdsInterval() {
        long roundedTime = FirebaseRemoteConfig.getInstance().getLong("prod_ad_first_interval");
        // The config value is scaled by Constants.MILLISECONDS_IN_SECOND so it can be compared
        // with differences of currentTimeMillis.
        return roundedTime * Constants.MILLISECONDS_IN_SECOND;
    }

    public static int getInstallDays() {
        return getRatePopupValue("prod_rate_days_until_prompt");
    }

    public static long getIntervalBetweenAds() {
        long roundedTime = FirebaseRemoteConfig.getInstance().getLong("prod_ad_second_interval");
        return roundedTime * Constants.MILLISECONDS_IN_SECOND;
    }

    public static int getLaunchTimes() {
        return getRatePopupValue("prod_rate_uses_until_prompt");
    }

    public static int getRatePopupValue(String key) {
        long result = FirebaseRemoteConfig.getInstance().getLong(key);
        // Values outside the int range fall back to 10: for example, 3000000000 returns 10 instead
        // of wrapping on the cast.
        if (result < Integer.MIN_VALUE || result > Integer.MAX_VALUE) return 10;
        return (int) result;
    }

    public static void init() {
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        RemoteConfig.fetchFirebaseRemoteConfig();
    }

    public static boolean isAdsAllowed() {
        if (!isAdsEnabled()) return false;
        if (!isFirstIntervalSinceLaunchEnded()) return false;
        return isIntervalBetweenAdsEnded();
    }

    public static boolean isAdsEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean("prod_ad_enable");
    }

    public static boolean isFirstIntervalSinceLaunchEnded() {
        // While firstDeviceConnectedTime is still 0 the difference is the whole epoch time, so
        // this check passes until updateDeviceConnectedTime is first called.
        return System.currentTimeMillis() - firstDeviceConnectedTime > getFirstAdsInterval();
    }

    public static boolean isIntervalBetweenAdsEnded() {
        // This check likewise passes before any ad has been shown, since lastTimeAdsShowed starts
        // at 0.
        return System.currentTimeMillis() - lastTimeAdsShowed > getIntervalBetweenAds();
    }

    public static boolean isRatePopupEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean("prod_rate_enable");
    }

    public static boolean isRemoteConfigFetchAllowed() {
        long lastFetch = FirebaseRemoteConfig.getInstance().getInfo().getFetchTimeMillis();
        if (lastFetch == -1) {
            LogUtils.LOGD("NavigationActivity: No fetch attempt has been made yet. Start fetching");
            return true;
        }
        // refetch when the last fetch is older than 12 hours
        if (System.currentTimeMillis() - lastFetch > Constants.REMOTE_CONFIG_CACHE_PERIOD) {
            LogUtils.LOGD("NavigationActivity: Fetched data is outdated... Start fetching");
            return true;
        }
        LogUtils.LOGD("NavigationActivity: Fetched data is OK... Skip fetching");
        return false;
    }

    public static void updateDeviceConnectedTime() {
        // Sets the time only while it is still 0, so later connections keep the first value.
        if (firstDeviceConnectedTime == 0) {
            firstDeviceConnectedTime = System.currentTimeMillis();
        }
    }

    public static void updateLastTimeAdsShowed() {
        lastTimeAdsShowed = System.currentTimeMillis();
    }

}
