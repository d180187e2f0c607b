/*
 * Supplies the two pages of the remote panel pager: the remote control at position 0 and the
 * interaction page at position 1.
 */
package com.zallevex.remotie.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zallevex.remotie.ui.InteractionFragment;
import com.zallevex.remotie.ui.RemoteControlFragment;

public class RemotePanelPageAdapter extends FragmentStatePagerAdapter {

    public RemotePanelPageAdapter(@NonNull FragmentManager fm) {
        // With this behavior only the page on screen reaches the resumed state; the off-screen
        // page stays at most started.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return RemoteControlFragment.newInstance();
        } else {
            return InteractionFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
