/*
 * Covers the remote's other flows, with NavigationActivity built from the launcher intent and TVs
 * served on loopback. Each test starts its TVs through running(), which queues their stop for
 * tearDown. Most tests then call openRemote to start the app, make the user premium by reflection
 * and choose the TV. Touch helpers send raw MotionEvents to views, while moves() and messages()
 * read back what the TV logged and which info dialogs appeared. tearDown stops the activity and
 * every queued TV, then resets the billing singleton's premium flag, so no test carries state into
 * the next.
 */
package com.zallevex.remotie.ui;

import static com.connectsdk.StandInTvs.choose;
import static com.connectsdk.StandInTvs.idle;
import static com.connectsdk.StandInTvs.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.connectsdk.StandInTvs;
import com.zallevex.billing.K9Billing;
import com.zallevex.remotie.Constants;
import com.zallevex.remotie.R;
import com.zallevex.remotie.WidgetProvider3x2;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tv.standin.RokuStandIn;
import tv.standin.SamsungHJTv;
import tv.standin.SamsungLegacyTv;
import tv.standin.SamsungStandin;
import tv.standin.SamsungTizenTv;

/**
 * The remote's other jobs, with NavigationActivity started from the launcher intent and stand-in
 * TVs found by discovery on loopback: pairing failures, reconnect at start, touchpad and text,
 * app launch from an intent and from a home-screen widget, the drawer, and a Roku sent to the
 * other app.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {

    @Rule
    public final StandInTvs standIns = new StandInTvs();
    /**
     * Stop actions for each TV a test starts, run by tearDown even when the test fails.
     */
    private final List<Runnable> stops = new ArrayList<>();
    private ActivityController<NavigationActivity> controller;
    private NavigationActivity activity;

    @Before
    public void setUp() {
        // Skips welcome, so every start goes straight to reconnect or discovery.
        PreferenceController.setShouldWelcome(false);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop();
        }
        stops.forEach(Runnable::run);
        // The billing singleton is null when nothing created it; otherwise its premium flag is
        // reset so that the next test starts unpaid.
        if (K9Billing.getInstance() != null) {
            setPremium(false);
        }
    }

    @Test
    public void wrongPinShowsItsMessage() throws Exception {
        SamsungHJTv tv = running(new SamsungHJTv());
        start();
        // Premium, so choosing the TV goes straight to connecting without the store in between.
        setPremium(true);
        choose(activity, tv.friendlyName);
        // Waits for the PIN prompt itself, recognised by its input field, rather than for any
        // dialog.
        idleUntil("PIN prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.pin_input) != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.pin_input)).setText("0000");
        prompt.findViewById(R.id.btn_ok).performClick();
        // The PIN 0000 set above is one the TV is expected to reject.
        idleUntil("wrong PIN message", () -> messages().contains(activity.getString(R.string.K9_CONNECT_WRONG_PIN)));
        assertTrue(tv.received.contains("wrong pin"));
        // The failed pairing leaves the user on discovery.
        assertTrue(content() instanceof DiscoverFragment);
    }

    @Test
    public void tizenAsksToConfirmOnTheTvAndARefusalShowsItsMessage() throws Exception {
        SamsungTizenTv tv = running(new SamsungTizenTv());
        // The TV will refuse access when the app asks for it.
        tv.setAllow(false);
        start();
        setPremium(true);
        choose(activity, tv.friendlyName);
        idleUntil("refusal message", () -> messages().contains(activity.getString(R.string.K9_CONNECT_ACCESS_NOT_ALLOWED_GO_MENU)));
        // The ask-to-confirm message was shown before the refusal.
        assertTrue(messages().contains(activity.getString(R.string.K9_CONNECT_CONFIRM_PAIRING_ON_TV)));
        assertNull(activity.getActiveDevice());
    }

    @Test
    public void premiumTouchpadFollowsTheSensitivityTextReachesTheTvAndAnIntentLaunchesAnApp() throws Exception {
        SamsungTizenTv tv = running(new SamsungTizenTv());
        openRemote(tv);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();

        // Baseline: the pointer move for one 100 px drag at the default sensitivity.
        int normal = drag(tv);
        // The drawer's bar dragged to its end: sensitivity 5 instead of 2, a pointer step of 6 instead of 3.
        View bar = activity.findViewById(R.id.sb_sens);
        swipe(bar, bar.getWidth());
        int fast = drag(tv);
        // Double the baseline, with one extra unit allowed for rounding: a baseline of 3 allows 6
        // or 7.
        assertTrue(normal + " then " + fast, normal > 0 && fast >= 2 * normal && fast <= 2 * normal + 1);

        // Opens the keypad field for typed text.
        activity.findViewById(R.id.btn_interaction_keypad).performClick();
        EditText field = activity.findViewById(R.id.editField);
        field.setText("hello");
        // Pressing Done on the keyboard sends the field's text to the TV.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(tv.waitFor("text:hello", 5000));
        // After the text, the TV also logs an end entry.
        assertTrue(tv.waitFor("end", 5000));

        // A 2017 model takes the app's id from before 2020.
        controller.newIntent(new Intent(Constants.AppNames.APP_NETFLIX.name()));
        assertTrue(tv.waitFor("launch:" + Constants.AppNames.APP_NETFLIX.appIdBelow2020, 5000));
    }

    @Test
    @Config(qualifiers = "iw")
    public void arrowButtonsReleaseTheKeyTheyPressedRightToLeft() throws Exception {
        SamsungTizenTv tv = running(new SamsungTizenTv());
        openRemote(tv);

        // Hebrew is laid out right to left: the left arrow presses the right key and releases it.
        touch(activity.findViewById(R.id.btn_remote_nav_left));
        assertTrue(tv.waitFor("key:KEY_RIGHT", 5000));
        // The release names the same key as the press.
        assertTrue(tv.waitFor("release:KEY_RIGHT", 5000));
    }

    @Test
    public void legacyTouchpadMovesThePointerByTheDrag() throws Exception {
        SamsungLegacyTv tv = running(new SamsungLegacyTv());
        openRemote(tv);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();

        // 100 px to the right, then 100 px back: the pointer returns to where it started.
        swipe(activity.findViewById(R.id.touch_area), 110);
        // Drags from x 10 to -90, which is 100 px back. Each 100 px drag moves the logged pointer
        // position by 200, so the log reads 200 and then 0.
        swipe(activity.findViewById(R.id.touch_area), -90);
        // Waits for exactly two moves, so both drags are logged before the comparison.
        idleUntil("pointer moves", () -> moves(tv).size() == 2);
        assertEquals(List.of("move:200,0", "move:0,0"), moves(tv));
    }

    @Test
    public void aWidgetButtonLaunchesItsAppOnTheConnectedTv() throws Exception {
        SamsungTizenTv tv = running(new SamsungTizenTv());
        openRemote(tv);

        // The manifest registers the provider with its widget_info.
        ActivityInfo receiver = activity.getPackageManager().getReceiverInfo(
                new ComponentName(activity, WidgetProvider3x2.class), PackageManager.GET_META_DATA);
        // The receiver's metadata names the 3x2 widget description.
        assertEquals(R.xml.widget_info_3_2, receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        // Creates a widget from the provider with the 3x2 layout, whose button click is expected
        // to open NavigationActivity.
        int widget = widgets.createWidget(WidgetProvider3x2.class, R.layout.widget_layout_3_2);
        widgets.getViewFor(widget).findViewById(R.id.btn_disney).performClick();
        // The tap's start is read from the application's shadow, where starts made outside the
        // activity are recorded.
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), tap.getComponent().getClassName());
        // The action carries the app's enum name, the same form the intent test used.
        assertEquals(Constants.AppNames.APP_DISNEY.name(), tap.getAction());
        // singleTop hands the tap to the running activity.
        controller.newIntent(tap);
        assertTrue(tv.waitFor("launch:" + Constants.AppNames.APP_DISNEY.appIdBelow2020, 5000));
    }

    @Test
    public void laterStartReconnectsTheLastTvWhoseTouchpadIsPremiumAndDisconnectReturnsToDiscovery() throws Exception {
        SamsungTizenTv tv = running(new SamsungTizenTv());
        openRemote(tv);
        // Records the device's listener events, so the wait below can see the disconnect.
        StandInTvs.Events closed = new StandInTvs.Events();
        activity.getActiveDevice().addListener(closed);
        // Ends the whole activity while the stored recent device is kept for the next start.
        controller.pause().stop().destroy();
        // The stop's disconnect reaches the device's listeners before the next start.
        idleUntil("disconnected", () -> closed.stream().anyMatch(event -> event.startsWith("disconnected")));

        // The new start's premium check finds the user unpaid.
        start();
        // A stored recent device makes the start show the reconnect screen first.
        assertTrue(activity.findViewById(R.id.reconnect_content).isShown());
        idleUntil("remote", () -> content() instanceof RemotePanelFragment);
        assertEquals(tv.friendlyName, activity.getActiveDevice().getFriendlyName());

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        // A touchpad drag is premium, so the unpaid user gets the store instead.
        swipe(activity.findViewById(R.id.touch_area), 110);
        idleUntil("store", () -> store() != null);
        store().getDialog().findViewById(R.id.btn_close).performClick();
        idleUntil("store closed", () -> store() == null);

        activity.findViewById(R.id.btn_disconnect).performClick();
        idleUntil("discovery", () -> content() instanceof DiscoverFragment);
        assertNull(activity.getActiveDevice());
        assertEquals("", PreferenceController.getRecentDeviceId());
        // No drag reached the TV, because the touchpad sent no move while the user was unpaid.
        assertTrue(tv.received.stream().noneMatch(entry -> entry.startsWith("move:")));
    }

    @Test
    public void reconnectFallsBackToDiscoveryAfterTenSecondsWhenTheTvIsGone() {
        // An id that no discovered TV will have, so the reconnect cannot succeed.
        PreferenceController.setSharedPreferenceString(Constants.RECENT_DEVICE_ID, "a TV that is gone");
        start();
        assertTrue(activity.findViewById(R.id.reconnect_content).isShown());
        // Advances the main looper's clock by 10 s, the reconnect's time limit, without waiting in
        // real time.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(content() instanceof DiscoverFragment);
        // The content container is visible again in place of the reconnect screen.
        assertTrue(activity.findViewById(R.id.content).isShown());
    }

    @Test
    public void drawerMailsFeedbackAndOpensThePrivacyPage() throws Exception {
        // Registers handlers for mail and web links so that the drawer's intents resolve to an
        // activity.
        installed(Intent.ACTION_SENDTO, "mailto");
        installed(Intent.ACTION_VIEW, "https");
        start();

        activity.findViewById(R.id.btn_send_feedback).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // A bare mailto: address, because the recipients come from the EMAIL extra.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(Constants.FEEDBACK_EMAILS, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        activity.findViewById(R.id.btn_privacy).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Only the path is checked, not the host.
        assertEquals("/privacy/", page.getData().getPath());
    }

    @Test
    public void chosenRokuSendsTheUserToTheOtherApp() throws Exception {
        RokuStandIn roku = new RokuStandIn("Roku stand-in", "Roku Ultra", "4800X");
        roku.start();
        stops.add(roku::stop);
        // A handler for market links, so the store link can be opened.
        installed(Intent.ACTION_VIEW, "market");
        start();
        choose(activity, "Roku stand-in");
        Intent other = shadowOf(activity).getNextStartedActivity();
        // The store page of the other remote app.
        assertEquals("market://details?id=com.example.rokuremote", other.getDataString());
        // The TV was never connected, because the user is sent away instead.
        assertNull(activity.getActiveDevice());
    }

    private <T extends SamsungStandin> T running(T tv) throws Exception {
        tv.start();
        // Queues the stop before returning, so tearDown stops the TV even if the test fails later.
        stops.add(tv::stop);
        return tv;
    }

    /** The launcher intent as the package manager resolves it from the manifest. */
    private void start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // No idle here; callers that need the start's work done idle through setPremium or a wait.
        controller = Robolectric.buildActivity(NavigationActivity.class, launch).setup();
        activity = controller.get();
    }

    /** Starts the app, makes the user premium and picks tv in the discovery list, up to the remote. */
    private void openRemote(SamsungStandin tv) throws Exception {
        start();
        setPremium(true);
        choose(activity, tv.friendlyName);
        idleUntil("remote", () -> content() instanceof RemotePanelFragment);
    }

    /** Another app on the device that handles the action for the scheme. */
    private static void installed(String action, String scheme) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A component in a package of its own, named after the scheme, such as
        // other.mailto.Handler.
        ComponentName handler = new ComponentName("other." + scheme, "other." + scheme + ".Handler");
        packages.addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        // The default category lets an implicit startActivity intent match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(handler, filter);
    }

    /** Sets paid in the billing gate, as only a test may, after the start's own premium check. */
    private static void setPremium(boolean paid) throws Exception {
        // Idles first so that the start's premium check cannot overwrite the flag set here.
        idle();
        // isPremium is private to K9Billing, so it is set on the singleton by reflection.
        Field premium = K9Billing.class.getDeclaredField("isPremium");
        premium.setAccessible(true);
        premium.set(K9Billing.getInstance(), paid);
    }

    /** Drags the touchpad 100 px to the right; the x the TV's pointer moved by. */
    private int drag(SamsungStandin tv) throws InterruptedException {
        // Counts the earlier moves, so the wait and the read below pick the first new one.
        int seen = moves(tv).size();
        swipe(activity.findViewById(R.id.touch_area), 110);
        idleUntil("pointer move", () -> moves(tv).size() > seen);
        // An entry such as move:6,0 splits on ':' and ',' into move, 6 and 0, and index 1 is the
        // x.
        return Integer.parseInt(moves(tv).get(seen).split("[:,]")[1]);
    }

    /** A finger down at x 10, moved to x and up. */
    private static void swipe(View view, int x) {
        long down = SystemClock.uptimeMillis();
        // Down at x 10, a move to x, and up at x, all at y 10, so an x of 110 makes a 100 px drag.
        int[][] events = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, x}, {MotionEvent.ACTION_UP, x}};
        for (int i = 0; i < events.length; i++) {
            // The events are 20 ms apart and share the down time as their gesture start.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, events[i][0], events[i][1], 10, 0));
        }
    }

    /** A finger down on the view, then up again. */
    private static void touch(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static List<String> moves(SamsungStandin tv) {
        List<String> moves = new ArrayList<>();
        // Holds the list's lock while streaming it, because entries may be added while the test
        // reads.
        synchronized (tv.received) {
            tv.received.stream().filter(entry -> entry.startsWith("move:")).forEach(moves::add);
        }
        return moves;
    }

    /** The messages of the info dialogs shown so far. */
    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        // Goes through every dialog shown so far and skips those without a title view.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(R.id.title);
            if (title != null) {
                messages.add(title.getText().toString());
            }
        }
        return messages;
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private StoreFragment store() {
        return (StoreFragment) activity.getSupportFragmentManager().findFragmentByTag(StoreFragment.TAG);
    }
}
