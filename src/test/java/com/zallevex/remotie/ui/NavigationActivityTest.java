/*
 * Walks the app from the launcher intent to a connected remote, with a TV found on loopback. The
 * first-start test goes through welcome, the store in welcome mode, choosing the TV, the remote
 * and a mute key. The later-start test skips welcome, meets the store before connecting, then
 * finds play and app launch held back for the unpaid user. start() resolves and builds the
 * activity, and content() and store() report which fragment the screen shows.
 */
package com.zallevex.remotie.ui;

import static com.connectsdk.StandInTvs.choose;
import static com.connectsdk.StandInTvs.idle;
import static com.connectsdk.StandInTvs.idleUntil;
import static com.connectsdk.StandInTvs.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.connectsdk.StandInTvs;
import com.zallevex.remotie.R;
import com.zallevex.remotie.tools.PreferenceController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import tv.standin.SamsungTizenTv;

/**
 * The app's screens as the launcher starts them, with a Samsung Tizen stand-in TV found by
 * discovery on loopback. The user is not premium throughout.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {

    private final SamsungTizenTv tv = new SamsungTizenTv();
    @Rule
    public final StandInTvs standIns = new StandInTvs();
    /**
     * Kept so that tearDown can pause and stop the activity start() built.
     */
    private ActivityController<NavigationActivity> controller;
    private NavigationActivity activity;

    @Before
    public void setUp() throws Exception {
        tv.start();
    }

    @After
    public void tearDown() {
        // Null when a test fails before start(), so only an activity that was built gets stopped.
        if (controller != null) {
            controller.pause().stop();
        }
        tv.stop();
    }

    @Test
    public void firstStartWelcomesThenStoreThenConnectsTheChosenTvAndSendsAKey() throws Exception {
        start();
        assertTrue(content() instanceof WelcomeFragment);
        idleUntil("continue", () -> activity.findViewById(R.id.btn_continue).isShown());
        activity.findViewById(R.id.btn_continue).performClick();
        // Continuing from welcome opens the store in its welcome mode.
        idleUntil("welcome store", () -> store() != null && store().isWelcomeMode);
        store().getDialog().findViewById(R.id.btn_close).performClick();

        // The store was shown after welcome, so choosing the TV connects at once.
        choose(activity, tv.friendlyName);
        idleUntil("remote", () -> content() instanceof RemotePanelFragment);
        assertEquals(tv.friendlyName, ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        activity.findViewById(R.id.btn_remote_mute).performClick();
        // Waits up to 5000 ms for the TV to log the mute key.
        assertTrue(tv.waitFor("key:KEY_MUTE", 5000));
    }

    @Test
    public void laterStartOffersTheStoreBeforeConnectingGatesPremiumKeysAndListsApps() throws Exception {
        // Marks welcome as already seen, so the start goes straight to discovery.
        PreferenceController.setShouldWelcome(false);
        start();
        choose(activity, tv.friendlyName);
        idleUntil("discover store", () -> store() != null && store().isDiscoverMode);
        // Closing the store still connects.
        store().getDialog().findViewById(R.id.btn_close).performClick();
        idleUntil("remote", () -> content() instanceof RemotePanelFragment);

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Lets the switch to the pager's second page settle before the play button is pressed.
        idle();
        activity.findViewById(R.id.btn_remote_play).performClick();
        // Not in discover mode: this store was opened by the premium-only play button.
        idleUntil("premium store", () -> store() != null && !store().isDiscoverMode);
        store().getDialog().findViewById(R.id.btn_close).performClick();
        // Waits for the store to go before the next click, so the later store() check sees a new
        // one.
        idleUntil("store closed", () -> store() == null);

        activity.findViewById(R.id.btn_remote_apps).performClick();
        // Waiting for the second app's name makes sure the list has filled beyond its first row.
        idleUntil("apps", () -> content() instanceof AppsFragment && texts(content().getView()).contains(SamsungTizenTv.APPS[1][1]));
        assertTrue(texts(content().getView()).contains(SamsungTizenTv.APPS[0][1]));
        // Launching an app is premium too; the store opens at most once a second.
        Thread.sleep(1000);
        ViewGroup apps = activity.findViewById(R.id.rv_apps);
        apps.getChildAt(0).performClick();
        idleUntil("store", () -> store() != null);
        // The store opened instead, and the TV never got a launch command.
        assertFalse(tv.received.toString().contains("launch"));
    }

    /** The launcher intent as the package manager resolves it from the manifest. */
    private void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Proves that the manifest makes NavigationActivity the launcher entry.
        assertEquals(NavigationActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(NavigationActivity.class, launch).setup();
        activity = controller.get();
        // Drains the work posted during creation before the test looks at the screen.
        idle();
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private StoreFragment store() {
        // Null while no store dialog is showing, which the waits in the tests rely on.
        return (StoreFragment) activity.getSupportFragmentManager().findFragmentByTag(StoreFragment.TAG);
    }
}
