/*
 * Lists devices found by the host activity, which must implement DevicePickerListener and owns the
 * device list; tapping a row passes that device back through onDeviceSelected. A loading group
 * shows while the list is empty and hides when devices arrive or 10 seconds pass. The timeout is
 * removed in onPause and posted again in onResume. The activity calls updateUI on each list
 * change. Phones also get an expandable help section, opened automatically on the first visit
 * only; tablets get a layout without it. Both layouts offer a feedback button that opens an email.
 */
package com.zallevex.remotie.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.zallevex.remotie.BaseFragment;
import com.zallevex.remotie.R;
import com.zallevex.remotie.adapters.DiscoveredDevicesAdapter;
import com.zallevex.remotie.tools.FirebaseEventsHelper;
import com.zallevex.remotie.tools.PreferenceController;
import com.zallevex.remotie.tools.Utils;

import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

public class DiscoverFragment extends BaseFragment {

    private final String TAG        = DiscoverFragment.class.getName();
    /**
     * Handler() with no arguments uses the looper of the thread that creates the fragment; it only
     * ever carries contentLoadingRunnable.
     */
    private final Handler handler   = new Handler();
    private TextView sendUsModelTextView;
    private ImageView ivArrow;
    private Group contentLoadingGroup;
    private ExpandableLayout expandableLayout;
    private RecyclerView rvDiscover;

    private DevicePickerListener discoverFragmentListener;
    private DiscoveredDevicesAdapter discoveredDevicesAdapter;

    public static DiscoverFragment newInstance() {
        return new DiscoverFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discover, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // remove the all callbacks
        handler.removeCallbacks(contentLoadingRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timeout removed in onPause is posted again while the loading state still shows.
        if (contentLoadingGroup.getVisibility() == View.VISIBLE) startContentLoading();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // send firebase analytics
        FirebaseEventsHelper.sendDiscoveryDeviceScreenEvent(getFirebaseAnalytics());

        // The isTablet resource selects the layout path; on tablets ivArrow and expandableLayout
        // are never bound.
        if (getActivity().getResources().getBoolean(R.bool.isTablet)) {
            initContentForTabs(view);
        } else {
            initContent(view);
        }
        // Order matters: initDeviceAdapter sets discoverFragmentListener, which
        // startContentLoading reads.
        initDeviceAdapter();
        startContentLoading();
    }

    private void initContent(View view) {
        this.sendUsModelTextView = view.findViewById(R.id.tv_send_us_model);
        this.ivArrow = view.findViewById(R.id.iv_arrow);
        Button btnSendFeedback = view.findViewById(R.id.btn_send_feedback);
        ConstraintLayout expandContainer = view.findViewById(R.id.expand_container);
        expandableLayout = view.findViewById(R.id.expand_content);
        rvDiscover = view.findViewById(R.id.rv_discover);
        this.contentLoadingGroup = view.findViewById(R.id.content_loading_group);

        btnSendFeedback.setOnClickListener(v -> sendFeedBack());

        expandContainer.setOnClickListener(v -> expandableLayout.toggle());

        // Arrow rotation follows expansion: a fraction of 0.5 gives 90 degrees, and fully open
        // gives 180.
        expandableLayout.setOnExpansionUpdateListener((expansionFraction, state) -> ivArrow.setRotation(expansionFraction * 180));

        this.sendUsModelTextView.setText(getString(R.string.K9_CONNECT_SEND_TV_MODEL_NUMBER_S, "support@remote-app.example"));

        // Expands instantly, without animation, on the first visit and clears the flag, so later
        // visits start collapsed.
        if (PreferenceController.getSharedPreferenceBoolean("discover_screen_first_time", true)) {
            expandableLayout.setExpanded(true, false);
            PreferenceController.setSharedPreferenceBoolean("discover_screen_first_time", false);
        }
    }

    private void initDeviceAdapter() {
        // The host activity must implement DevicePickerListener, or this cast throws
        // ClassCastException.
        this.discoverFragmentListener = (DevicePickerListener) getActivity();
        // The adapter survives view recreation while the fragment instance lives, and is attached
        // to the new RecyclerView below.
        if (this.discoveredDevicesAdapter == null) {
            this.discoveredDevicesAdapter = new DiscoveredDevicesAdapter(this.discoverFragmentListener.getDiscoveredDevicesList(), position -> {
                // Positions are checked against the list as it is now: with 3 devices only 0 to 2
                // are accepted, and anything else is ignored.
                if (position < 0 || position > discoverFragmentListener.getDiscoveredDevicesList().size() - 1) {
                    return;
                }
                ConnectableDevice device = discoverFragmentListener.getDiscoveredDevicesList().get(position);
                discoverFragmentListener.onDeviceSelected(device);
            });
        }
        rvDiscover.setAdapter(this.discoveredDevicesAdapter);
        rvDiscover.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    private void initContentForTabs(View view) {
        this.sendUsModelTextView = view.findViewById(R.id.tv_send_us_model);
        rvDiscover = view.findViewById(R.id.rv_discover);
        this.contentLoadingGroup = view.findViewById(R.id.content_loading_group);

        this.sendUsModelTextView.setText(getString(R.string.K9_CONNECT_SEND_TV_MODEL_NUMBER_S, "support@remote-app.example"));

        View btnSendFeedBack =  view.findViewById(R.id.btn_send_feedback);
        btnSendFeedBack.setOnClickListener(view1 -> sendFeedBack());
    }

    private void sendFeedBack() {
        if (getContext() != null) {
            Utils.composeEmail(getContext());
        }
    }

    private void startContentLoading() {
        // Any pending timeout is cleared first, so repeated calls restart the 10-second window
        // instead of stacking. A non-empty list hides the group at once and posts nothing.
        handler.removeCallbacks(contentLoadingRunnable);
        if (this.discoverFragmentListener.getDiscoveredDevicesList().size() > 0) {
            this.contentLoadingGroup.setVisibility(View.GONE);
        } else {
            this.contentLoadingGroup.setVisibility(View.VISIBLE);
            handler.postDelayed(contentLoadingRunnable, 10000L);
        }
    }

    private final Runnable contentLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            // When it fires while the fragment is not visible or is being removed, the group stays
            // as it is.
            if (isVisible() && !isRemoving()) {
                contentLoadingGroup.setVisibility(View.GONE);
            }
        }
    };

    public void updateUI() {
        // Util.runOnUI runs the block on the UI thread, whatever thread calls updateUI. The
        // loading state is rechecked before the adapter gets the activity's current list.
        Util.runOnUI(() -> {
            List<ConnectableDevice> deviceList = discoverFragmentListener.getDiscoveredDevicesList();
            startContentLoading();
            discoveredDevicesAdapter.updateList(deviceList);
        });
    }
}
