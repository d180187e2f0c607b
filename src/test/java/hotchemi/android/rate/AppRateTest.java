/*
 * Checks, under Robolectric, when AppRate shows its rate dialog and how each button changes later
 * checks. Every test first sets the conditions through configure, with launch times fixed at 2, so
 * two monitor calls reach the launch count. click then presses a button on the latest dialog, and
 * the shared clicks list shows what the listener received.
 */
package hotchemi.android.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The rate dialog's conditions as AppRate joins them with the dialog of DialogManager and the
 * settings of DialogOptions.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRateTest {

    private Activity activity;
    private final List<Integer> clicks = new ArrayList<>();
    /**
     * Records each value AppRate passes the listener; the tests expect one entry per press,
     * holding the pressed button's DialogInterface constant.
     */
    private final OnClickButtonListener listener = clicks::add;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // AppCompat's AlertDialog needs an AppCompat-based theme on its activity, so without this
        // the dialog could not be built.
        activity.setTheme(com.zallevex.remotie.R.style.AppTheme);
    }

    /**
     * Returns the configured AppRate so a test chooses whether to call monitor and count a launch
     * or only change settings.
     */
    private AppRate configure(int installDays, int remindInterval) {
        return AppRate.with(activity)
                .setInstallDays(installDays)
                .setLaunchTimes(2)
                .setRemindInterval(remindInterval)
                .setShowLaterButton(true)
                .setStoreType(StoreType.GOOGLEPLAY)
                .setDebug(false)
                .setOnClickButtonListener(listener);
    }

    private void click(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        // Runs what the click posted to the main looper before the test inspects clicks or checks
        // the conditions again.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void showsAfterLaunchTimesAndLaterWaitsForRemindInterval() {
        configure(0, 2).monitor();
        assertFalse(AppRate.showRateDialogIfMeetsConditions(activity));
        configure(0, 2).monitor();
        assertTrue(AppRate.showRateDialogIfMeetsConditions(activity));
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(List.of(DialogInterface.BUTTON_NEUTRAL), clicks);
        assertFalse(AppRate.showRateDialogIfMeetsConditions(activity));
        // No monitor call here, so only the remind interval changes; at zero the dialog shows
        // again right after Later.
        configure(0, 0);
        assertTrue(AppRate.showRateDialogIfMeetsConditions(activity));
    }

    @Test
    public void installDaysMustPassAndNoEndsAsking() {
        configure(1, 0).monitor();
        configure(1, 0).monitor();
        assertFalse(AppRate.showRateDialogIfMeetsConditions(activity));
        configure(0, 0);
        assertTrue(AppRate.showRateDialogIfMeetsConditions(activity));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE), clicks);
        assertFalse(AppRate.showRateDialogIfMeetsConditions(activity));
    }

    @Test
    public void rateWithNoAppForTheStorePageStillEndsAsking() {
        // Robolectric now throws when no activity handles a started intent, so the Amazon store
        // page cannot open, yet Rate still ends the asking.
        shadowOf(activity.getApplication()).checkActivities(true);
        configure(0, 0).monitor();
        configure(0, 0).setStoreType(StoreType.AMAZON).monitor();
        assertTrue(AppRate.showRateDialogIfMeetsConditions(activity));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);
        assertFalse(AppRate.showRateDialogIfMeetsConditions(activity));
    }
}
