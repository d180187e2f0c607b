/*
 * Checks K9Billing's premium gate against a billing backend that offers no products and holds no
 * entitlement. Each test builds a billing object on the activity, calls into it, then drains the
 * main looper so that queued callbacks land before the asserts. A premium flag written ahead into
 * the activity's preferences shows the flag being read at construction and then dropped once a
 * check or restore finds no entitlement.
 */
package com.zallevex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The premium gate: only the "premium" entitlement makes a user premium, and the billing stand-in
 * never grants it.
 */
@RunWith(RobolectricTestRunner.class)
public class K9BillingTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void notPremiumUserStaysNotPremium() {
        K9Billing billing = new K9Billing(activity, "test-key");
        List<String> events = new ArrayList<>();
        billing.registerPremiumListener(() -> events.add("granted"));
        billing.checkUserPremium();
        // This purchase callback is expected never to run, because with no product no purchase
        // flow starts.
        billing.makePurchase(activity, "com.zallevex.remotie.subs.weekly", (premium, error) -> events.add("bought"));
        // Drains queued main-thread work, so any listener or callback would already have added to
        // events.
        ShadowLooper.idleMainLooper();
        assertFalse(billing.isPremiumPurchased());
        // The store offers nothing, so prices fall back and no purchase starts.
        assertEquals("def", billing.getPrettyPrice("com.zallevex.remotie.subs.weekly", "def"));
        assertNull(billing.getPriceMicros("com.zallevex.remotie.subs.year"));
        assertEquals(new ArrayList<>(), events);
    }

    @Test
    public void cachedPremiumIsDroppedWithoutEntitlement() {
        // Under Robolectric there is no keystore: Preferences keeps the flag in the activity's own
        // preferences.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("IS_PREMIUM", true).commit();
        K9Billing billing = new K9Billing(activity, "test-key");
        // The constructor picks up the cached flag, so the user counts as premium before any
        // check.
        assertTrue(billing.isPremiumPurchased());
        billing.checkUserPremium();
        ShadowLooper.idleMainLooper();
        assertFalse(billing.isPremiumPurchased());
        // The check clears the stored flag as well as the in-memory one.
        assertFalse(new Preferences(activity).getPremiumFromPreferences());
    }

    @Test
    public void restoreWithNoEntitlementReportsNotPremium() {
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("IS_PREMIUM", true).commit();
        K9Billing billing = new K9Billing(activity, "test-key");
        List<String> results = new ArrayList<>();
        billing.registerPremiumListener(() -> results.add("granted"));
        billing.restorePurchases((premium, error) -> results.add(premium + "/" + error));
        ShadowLooper.idleMainLooper();
        // Premium false and error false: the restore completes but finds nothing, and the premium
        // listener never fires.
        assertEquals(List.of("false/false"), results);
        assertFalse(billing.isPremiumPurchased());
    }
}
