/*
 * Drives DiscoverActivity against TVs served on loopback. setUp starts the PIN-pairing TV and
 * waits until it appears in the device list, recording its row in position. The tests then either
 * click that row to pair and reach NavigationActivity, or plant a recent-device id so that a
 * later-found TV is first tried for reconnect and listed when it refuses. A third test blocks a
 * model through the remote-config defaults so that the click is refused.
 */
package com.zallevex.remotie.ui;

import static com.connectsdk.StandInTvs.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.connectsdk.StandInTvs;
import com.connectsdk.device.ConnectableDevice;
import com.zallevex.remotie.R;
import com.zallevex.remotie.RemotieApplication;
import com.zallevex.remotie.tools.PreferenceController;
import com.zallevex.remotie.tools.RemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import tv.standin.SamsungHJTv;
import tv.standin.SamsungLegacyTv;

/**
 * DiscoverActivity as the host starts it, finding the H/J stand-in TV (which asks for a PIN) by
 * SSDP on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverActivityTest {

    private final SamsungHJTv tv = new SamsungHJTv();
    @Rule
    public final StandInTvs standIns = new StandInTvs();
    /**
     * The list row of tv, set by setUp's search and used by each test's click.
     */
    private DiscoverActivity activity;
    private ListView list;
    private int position;

    @Before
    public void setUp() throws Exception {
        tv.start();
        activity = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        list = activity.findViewById(R.id.list);
        idleUntil("listed", () -> {
            // The adapter can be null before discovery fills the list, so each pass of the loop
            // checks it.
            for (position = 0; list.getAdapter() != null && position < list.getAdapter().getCount(); position++) {
                // getView with no recycled view inflates a fresh row to read the device name from.
                TextView row = list.getAdapter().getView(position, null, list).findViewById(R.id.device_name);
                // Returning here leaves position at the matching row; after a full miss it equals
                // the count, and the next poll searches again.
                if (tv.friendlyName.equals(row.getText().toString())) return true;
            }
            return false;
        });
    }

    @After
    public void tearDown() {
        tv.stop();
    }

    @Test
    public void listedTvConnectsPairsByPromptAndOpensTheRemote() throws Exception {
        // Taken before the click, to compare with the device NavigationActivity ends up holding.
        ConnectableDevice device = (ConnectableDevice) list.getAdapter().getItem(position);

        // No row view is needed, and the position doubles as the row id.
        list.performItemClick(null, position, position);
        idleUntil("PIN prompt", () -> ShadowDialog.getLatestDialog() != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.pin_input)).setText(tv.pin);
        prompt.findViewById(R.id.btn_ok).performClick();

        // Peeking leaves the intent queued, so getNextStartedActivity below can still take it.
        idleUntil("remote", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent remote = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), remote.getComponent().getClassName());
        // Starts the remote screen from the recorded intent to check which device it receives.
        NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, remote).setup().get();
        assertEquals(device, navigation.getActiveDevice());
        assertTrue(device.isConnected());
        assertTrue(tv.received.contains("paired"));
    }

    @Test
    public void recentTvFoundLaterIsListedWhenItsReconnectIsRefused() throws Exception {
        SamsungLegacyTv recent = new SamsungLegacyTv();
        // The TV refuses access, so the reconnect attempt to it fails.
        recent.setAllow(false);
        // The id discovery gives a TV on loopback, from its address and name.
        String id = UUID.nameUUIDFromBytes(("connectsdk-device:127.0.0.1|" + recent.friendlyName).getBytes(StandardCharsets.UTF_8)).toString();
        // Marks this TV as the last one used, so the new activity tries to reconnect to it first.
        PreferenceController.setSharedPreferenceString("RECENT_DEVICE_ID", id);
        // Built before the TV starts, so the TV only turns up through a later discovery.
        DiscoverActivity again = Robolectric.buildActivity(DiscoverActivity.class).setup().get();
        ListView relisted = again.findViewById(R.id.list);
        recent.start();
        try {
            idleUntil("reconnect refused", () -> recent.received.contains("auth"));
            // After the refused reconnect the TV must be the list's only row, under the same id.
            idleUntil("listed", () -> relisted.getAdapter().getCount() == 1
                    && id.equals(((ConnectableDevice) relisted.getAdapter().getItem(0)).getId()));
        } finally {
            // This TV is not the field's, so tearDown would not stop it.
            recent.stop();
        }
    }

    @Test
    public void blockedModelIsRefusedWithoutConnecting() throws Exception {
        // Puts a model into the blocked list through the remote-config defaults; the click below
        // is expected to be refused for the listed TV.
        RemoteConfig.getFirebaseRemoteConfig().setDefaultsAsync(Collections.singletonMap("prod_tv_validate_model_list", "h6400"));

        list.performItemClick(null, position, position);
        // Runs the click's posted work so that its dialog is shown.
        ShadowLooper.idleMainLooper();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.title);
        assertEquals(activity.getString(R.string.incompatible_tv), message.getText().toString());
        // connectDevice would have made it the app's connected device at once.
        assertNull(((RemotieApplication) activity.getApplication()).getConnectedDevice());
    }
}
