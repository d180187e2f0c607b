/*
 * Hosts a swipeable pager of remote panels and reports which panel the user is viewing.
 * onViewCreated calls initializeContent, which sends the remote-control screen event for the
 * starting page, attaches a RemotePanelPageAdapter built on the child fragment manager and listens
 * for page selection. It then asks the navigation activity to show the device name in the toolbar.
 * Page 0 counts as the remote-control screen; every other page counts as the interaction screen.
 */
package com.zallevex.remotie.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zallevex.remotie.BaseFragment;
import com.zallevex.remotie.R;
import com.zallevex.remotie.adapters.RemotePanelPageAdapter;
import com.zallevex.remotie.tools.FirebaseEventsHelper;
import com.zallevex.remotie.tools.SwipeSwitchableViewPager;

public class RemotePanelFragment extends BaseFragment {

    /**
     * Package-private and set in initializeContent, so both are null until onViewCreated has run.
     */
    RemotePanelPageAdapter remotePanelPagerAdapter;
    SwipeSwitchableViewPager viewPager;

    private void initializeContent(View view) {
        Log.d("ControlFragment", "RemoteControlFragment");
        // Sent here because the listener is added after the adapter, so the initial page never
        // triggers onPageSelected.
        FirebaseEventsHelper.sendRemoteControlScreenEvent(this.getFirebaseAnalytics());
        Log.d("ControlFragment", "RemoteControlFragment");
        viewPager = view.findViewById(R.id.view_pager);
        // Create an adapter that knows which fragment should be shown on each page
        remotePanelPagerAdapter = new RemotePanelPageAdapter(this.getChildFragmentManager());
        // Set the adapter onto the view pager
        viewPager.setAdapter(remotePanelPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any position other than 0 is logged as the interaction screen, so added pages
                // would all count there.
                if (position == 0) {
                    FirebaseEventsHelper.sendRemoteControlScreenEvent(getFirebaseAnalytics());
                    Log.d("ControlFragment", "RemoteControlFragment");
                } else {
                    FirebaseEventsHelper.sendInteractionScreenEvent(getFirebaseAnalytics());
                    Log.d("ControlFragment", "InteractionFragment");
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    public static Fragment newInstance() {
        return new RemotePanelFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_remote_panel, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeContent(view);
        // Runs after initializeContent, so the pager is already set up when the toolbar text
        // changes.
        getNavigationActivity().updateToolbarTextWithDeviceName();
    }
}
