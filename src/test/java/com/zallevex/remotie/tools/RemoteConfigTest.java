package com.zallevex.remotie.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * RemoteConfig over the remote-config stand-in: values from xml/remote_config_defaults, the fetch
 * rule and the ad timing rules.
 * A plain Application hosts the tests: these rules need no app start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteConfigTest {

    @Test
    public void readsDefaultsAndFetchesOnce() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        assertTrue(RemoteConfig.isRemoteConfigFetchAllowed());
        RemoteConfig.init();
        ShadowLooper.idleMainLooper();

        assertFalse(RemoteConfig.isRemoteConfigFetchAllowed());
        assertEquals(3, RemoteConfig.getInstallDays());
        assertEquals(5, RemoteConfig.getLaunchTimes());
        assertTrue(RemoteConfig.isRatePopupEnabled());
        assertTrue(RemoteConfig.isAdsEnabled());
        assertEquals(120_000L, RemoteConfig.getFirstAdsInterval());
        assertEquals(300_000L, RemoteConfig.getIntervalBetweenAds());
        assertEquals("", RemoteConfig.getFirebaseRemoteConfig().getString("prod_tv_validate_model_list"));
    }

    @Test
    public void adsWaitForBothIntervals() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        RemoteConfig.init();
        RemoteConfig.firstDeviceConnectedTime = 0;
        RemoteConfig.lastTimeAdsShowed = 0;
        assertTrue(RemoteConfig.isAdsAllowed());

        RemoteConfig.updateDeviceConnectedTime();
        assertFalse(RemoteConfig.isAdsAllowed());
        RemoteConfig.firstDeviceConnectedTime -= 121_000L;
        // Only the first connection counts.
        RemoteConfig.updateDeviceConnectedTime();
        assertTrue(RemoteConfig.isAdsAllowed());

        RemoteConfig.updateLastTimeAdsShowed();
        assertFalse(RemoteConfig.isAdsAllowed());
        RemoteConfig.lastTimeAdsShowed -= 301_000L;
        assertTrue(RemoteConfig.isAdsAllowed());
    }
}
