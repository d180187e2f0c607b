/*
 * Checks RemoteConfig's values once the application has started, and its ad-timing gate. The gate
 * allows ads only after enough time has passed since the first device connection and since the
 * last ad shown. The timing test moves the stored timestamps back by hand instead of waiting.
 */
package com.zallevex.remotie.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * RemoteConfig as RemotieApplication starts it, over the remote-config stand-in: values from
 * xml/remote_config_defaults, one fetch, and the ad timing rules.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void appStartReadsDefaultsAndFetchesOnce() {
        // Expected false because the start's fetch has already been made.
        assertFalse(RemoteConfig.isRemoteConfigFetchAllowed());
        assertEquals(3, RemoteConfig.getInstallDays());
        assertEquals(5, RemoteConfig.getLaunchTimes());
        assertTrue(RemoteConfig.isRatePopupEnabled());
        assertTrue(RemoteConfig.isAdsEnabled());
        // 120 000 ms is two minutes after the first connection, and 300 000 ms is five minutes
        // between ads.
        assertEquals(120_000L, RemoteConfig.getFirstAdsInterval());
        assertEquals(300_000L, RemoteConfig.getIntervalBetweenAds());
        assertEquals("", RemoteConfig.getFirebaseRemoteConfig().getString("prod_tv_validate_model_list"));
    }

    @Test
    public void adsWaitForBothIntervals() {
        RemoteConfig.firstDeviceConnectedTime = 0;
        RemoteConfig.lastTimeAdsShowed = 0;
        assertTrue(RemoteConfig.isAdsAllowed());

        RemoteConfig.updateDeviceConnectedTime();
        assertFalse(RemoteConfig.isAdsAllowed());
        // Moving the first connection 121 s into the past puts it one second beyond the 120 s
        // interval.
        RemoteConfig.firstDeviceConnectedTime -= 121_000L;
        // Only the first connection counts.
        RemoteConfig.updateDeviceConnectedTime();
        assertTrue(RemoteConfig.isAdsAllowed());

        RemoteConfig.updateLastTimeAdsShowed();
        assertFalse(RemoteConfig.isAdsAllowed());
        // Likewise, 301 s after the last ad is one second over the 300 s gap.
        RemoteConfig.lastTimeAdsShowed -= 301_000L;
        assertTrue(RemoteConfig.isAdsAllowed());
    }
}
