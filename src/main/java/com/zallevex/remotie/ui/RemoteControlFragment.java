/*
 * Turns taps and presses on a TV remote layout into key commands and analytics events.
 * onCreateView inflates the layout, and onViewCreated passes the view to initializeContent, which
 * registers this fragment three ways: as the click listener for most buttons, as a debounced click
 * listener for volume and channel, and as the touch listener for the four arrows. onClick and
 * onTouch each first fetch the key control, the media control, the host activity and its
 * FirebaseAnalytics, and stop if any of them is null. onClick then matches the view id, logs a
 * named event and sends one command. onTouch sends a press when the finger goes down and a release
 * when it lifts or is cancelled. The only state is the number-panel flag, which swaps two button
 * groups.
 */
package com.zallevex.remotie.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallevex.remotie.BaseActivity;
import com.zallevex.remotie.BaseFragment;
import com.zallevex.remotie.R;
import com.zallevex.remotie.tools.DebounceViewListener;
import com.zallevex.remotie.tools.FirebaseEventsHelper;
import com.zallevex.remotie.tools.PreferenceController;

/**
 * Implements both listener interfaces itself, so one instance serves every button and tells them
 * apart by view id.
 */
public class RemoteControlFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {


    private Button btnRemoteNumberPanel;
    /**
     * Number keys and arrow keys share the same screen space; onClick shows one group and makes
     * the other invisible, which keeps its layout space reserved.
     */
    private Group numberGroup,arrowsGroup;
    /**
     * False means the arrows are showing. Each tap of the number-panel button flips it: false to
     * true shows the numbers, and a second tap restores the arrows.
     */
    private boolean isNumberPanelOpened = false;

    /**
     * Runs from onViewCreated, so the view and host activity exist. The number-panel button is
     * null-checked and kept in a field because onClick relabels it later; every other button is
     * used directly and must be present in the inflated layout.
     */
    private void initializeContent(View view) {

        numberGroup = view.findViewById(R.id.number_buttons_group);
        arrowsGroup = view.findViewById(R.id.nav_buttons_group);
        btnRemoteNumberPanel = view.findViewById(R.id.btn_remote_number_panel);
        if (btnRemoteNumberPanel != null) {
            btnRemoteNumberPanel.setOnClickListener(this);
        }
        // Volume and channel buttons are wired through DebounceViewListener with an argument of 50
        // rather than directly, so holding one repeats its click: after 250 ms, then every 50 ms.
        DebounceViewListener.setDebounceListener(view.findViewById(R.id.btn_remote_vol_up), 50, this);
        DebounceViewListener.setDebounceListener(view.findViewById(R.id.btn_remote_vol_down), 50, this);
        DebounceViewListener.setDebounceListener(view.findViewById(R.id.btn_remote_channel_up), 50, this);
        DebounceViewListener.setDebounceListener(view.findViewById(R.id.btn_remote_channel_down), 50, this);
        // The remaining buttons get plain click listeners, so each tap sends one command with no
        // repeat while held.
        view.findViewById(R.id.btn_remote_power_off).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_source).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_mute).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_hdmi).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_menu).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_ch_list).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_tools).setOnClickListener(this);
        // The arrows get a touch listener instead of a click listener so that press and release go
        // out as separate commands for as long as the finger stays down.
        view.findViewById(R.id.btn_remote_nav_up).setOnTouchListener(this);
        view.findViewById(R.id.btn_remote_nav_down).setOnTouchListener(this);
        view.findViewById(R.id.btn_remote_nav_left).setOnTouchListener(this);
        view.findViewById(R.id.btn_remote_nav_right).setOnTouchListener(this);
        view.findViewById(R.id.btn_remote_info).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_ok).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_back).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_exit).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_0).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_1).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_2).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_3).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_4).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_5).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_6).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_7).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_8).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_9).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_picture_size).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_pre_ch).setOnClickListener(this);
        view.findViewById(R.id.btn_remote_guide).setOnClickListener(this);
        // The subtitle button is wired only when the isTablet resource is true for the current
        // configuration; otherwise it is never looked up.
        if (this.getActivity().getResources().getBoolean(R.bool.isTablet)) {
            view.findViewById(R.id.btn_remote_subtitle).setOnClickListener(this);
        }
    }

    /**
     * Returns a fresh instance with no arguments; everything the fragment needs comes from its
     * view and host activity at runtime.
     */
    public static Fragment newInstance() {
        return new RemoteControlFragment();
    }

    @Override
    public void onClick(View v) {
        // Each guard returns before anything is logged, so a tap while any of these is missing
        // sends no command and no event. The number-panel toggle at the end sits behind the same
        // guards, so it also does nothing until all four are available.
        final KeyControl keyControl = getKeyControl();
        if (keyControl == null) {
            return;
        }
        if (getMediaControl() == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        // The cast requires the host to be a BaseActivity; any other host throws
        // ClassCastException here.
        FirebaseAnalytics fa = ((BaseActivity) getActivity()).getFirebaseAnalytics();
        if (fa == null) {
            return;
        }
        // Resource ids are not compile-time constants, so an if-chain is used instead of a switch
        int id = v.getId();
        if (id == R.id.btn_remote_0) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "0");
            // Every command passes a null response listener, so the outcome of a send is never
            // reported back to this fragment.
            keyControl.sendKeyCode(KeyCode.NUM_0, null);
        } else if (id == R.id.btn_remote_1) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "1");
            keyControl.sendKeyCode(KeyCode.NUM_1, null);
        } else if (id == R.id.btn_remote_2) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "2");
            keyControl.sendKeyCode(KeyCode.NUM_2, null);
        } else if (id == R.id.btn_remote_3) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "3");
            keyControl.sendKeyCode(KeyCode.NUM_3, null);
        } else if (id == R.id.btn_remote_4) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "4");
            keyControl.sendKeyCode(KeyCode.NUM_4, null);
        } else if (id == R.id.btn_remote_5) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "5");
            keyControl.sendKeyCode(KeyCode.NUM_5, null);
        } else if (id == R.id.btn_remote_6) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "6");
            keyControl.sendKeyCode(KeyCode.NUM_6, null);
        } else if (id == R.id.btn_remote_7) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "7");
            keyControl.sendKeyCode(KeyCode.NUM_7, null);
        } else if (id == R.id.btn_remote_8) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "8");
            keyControl.sendKeyCode(KeyCode.NUM_8, null);
        } else if (id == R.id.btn_remote_9) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "9");
            keyControl.sendKeyCode(KeyCode.NUM_9, null);
        } else if (id == R.id.btn_remote_source) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Source");
            keyControl.sendKeyCode(KeyCode.SOURCE, null);
        } else if (id == R.id.btn_remote_power_off) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "PowerOff");
            // The power_off preference is written before the command goes out, so it is stored on
            // every power tap regardless of what the TV does.
            PreferenceController.setSharedPreferenceBoolean("power_off", true);
            keyControl.powerOff(null);
        } else if (id == R.id.btn_remote_back) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Back");
            keyControl.back(null);
        } else if (id == R.id.btn_remote_home) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Home");
            keyControl.home(null);
        } else if (id == R.id.btn_remote_vol_down) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "VolumeDown");
            keyControl.volumeDown(null);
        } else if (id == R.id.btn_remote_vol_up) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "VolumeUp");
            keyControl.volumeUp(null);
        } else if (id == R.id.btn_remote_mute) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "VolumeMute");
            keyControl.sendKeyCode(KeyCode.MUTE, null);
        } else if (id == R.id.btn_remote_info) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Info");
            keyControl.info(null);
        } else if (id == R.id.btn_remote_channel_up) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "ChannelUp");
            keyControl.channelUp(null);
        } else if (id == R.id.btn_remote_channel_down) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "ChannelDown");
            keyControl.channelDown(null);
        } else if (id == R.id.btn_remote_exit) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Exit");
            keyControl.sendKeyCode(KeyCode.EXIT, null);
        } else if (id == R.id.btn_remote_menu) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Menu");
            keyControl.sendKeyCode(KeyCode.MENU, null);
        } else if (id == R.id.btn_remote_guide) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Guide");
            keyControl.sendKeyCode(KeyCode.GUIDE, null);
        } else if (id == R.id.btn_remote_ch_list) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "ChaneelList");
            keyControl.sendKeyCode(KeyCode.CH_LIST, null);
        } else if (id == R.id.btn_remote_subtitle) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Subtitle");
            keyControl.sendKeyCode(KeyCode.SUBTITLE, null);
        } else if (id == R.id.btn_remote_hdmi) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "HDMI");
            keyControl.sendKeyCode(KeyCode.KEY_HDMI, null);
        } else if (id == R.id.btn_remote_pre_ch) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "PreviousChannel");
            keyControl.sendKeyCode(KeyCode.PREVIOUS_CHANNEL, null);
        } else if (id == R.id.btn_remote_tools) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Tools");
            keyControl.sendKeyCode(KeyCode.TOOLS, null);
        } else if (id == R.id.btn_remote_search) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Search");
            keyControl.sendKeyCode(KeyCode.SEARCH, null);
        } else if (id == R.id.btn_remote_picture_size) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "PictureSize");
            keyControl.sendKeyCode(KeyCode.ASPECT_RATIO, null);
        } else if (id == R.id.btn_remote_nav_up) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Up");
            keyControl.sendKeyCode(KeyCode.KEY_UP, null);
        } else if (id == R.id.btn_remote_nav_down) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Down");
            keyControl.sendKeyCode(KeyCode.KEY_DOWN, null);
        } else if (id == R.id.btn_remote_ok) {
            // prepareAds on the navigation activity runs before the Select event and the OK
            // command on each OK tap.
            getNavigationActivity().prepareAds();
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Select");
            keyControl.ok(null);
        } else if (id == R.id.btn_remote_nav_left) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Left");
            keyControl.sendKeyCode(KeyCode.KEY_LEFT, null);
        } else if (id == R.id.btn_remote_nav_right) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Right");
            keyControl.sendKeyCode(KeyCode.KEY_RIGHT, null);
        } else if (id == R.id.btn_remote_number_panel) {
            // Flip first, then apply the new state. True shows the number group and labels the
            // button with the arrows string, so the label names what the next tap brings back.
            isNumberPanelOpened = !isNumberPanelOpened;
            if (isNumberPanelOpened) {
                btnRemoteNumberPanel.setText(R.string.arrows);
                numberGroup.setVisibility(View.VISIBLE);
                arrowsGroup.setVisibility(View.INVISIBLE);
            } else {
                // Back to the arrows: the button offers the numbers again and the number group
                // stops receiving taps.
                btnRemoteNumberPanel.setText(R.string.number_123);
                numberGroup.setVisibility(View.INVISIBLE);
                arrowsGroup.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_remote_control, container, false);
    }

    /**
     * Handles only the four arrow buttons. Every path returns false, so the event is never
     * consumed and the button still runs its own touch handling, such as its pressed state.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        final KeyControl keyControl = getKeyControl();
        if (keyControl == null) {
            return false;
        }
        if (getMediaControl() == null) {
            return false;
        }
        if (getActivity() == null) {
            return false;
        }
        FirebaseAnalytics fa = ((BaseActivity) getActivity()).getFirebaseAnalytics();
        if (fa == null) {
            return false;
        }
        // ACTION_UP and ACTION_CANCEL release the key and ACTION_DOWN presses it; moves and other
        // actions send nothing.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            int id = view.getId();
            if (id == R.id.btn_remote_nav_up) {
                keyControl.sendReleaseKeyCode(KeyCode.KEY_UP, null);
            } else if (id == R.id.btn_remote_nav_down) {
                keyControl.sendReleaseKeyCode(KeyCode.KEY_DOWN, null);
            } else if (id == R.id.btn_remote_nav_left) {
                // Releases the key the press below sent, which is swapped when isLeftToRight is false.
                keyControl.sendReleaseKeyCode(getResources().getBoolean(R.bool.isLeftToRight) ? KeyCode.KEY_LEFT : KeyCode.KEY_RIGHT, null);
            } else if (id == R.id.btn_remote_nav_right) {
                // Mirror of the left case: with isLeftToRight false, this button releases the left
                // key it pressed on touch down.
                keyControl.sendReleaseKeyCode(getResources().getBoolean(R.bool.isLeftToRight) ? KeyCode.KEY_RIGHT : KeyCode.KEY_LEFT, null);
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // On press, up and down are sent as raw key codes, while the sideways buttons call
            // left() or right() chosen by isLeftToRight. For example, with isLeftToRight false,
            // touching the left arrow logs Right and calls right(), and lifting releases
            // KEY_RIGHT.
            int id = view.getId();
            if (id == R.id.btn_remote_nav_up) {
                keyControl.sendKeyCode(KeyCode.KEY_UP, null);
                FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Up");
            } else if (id == R.id.btn_remote_nav_down) {
                keyControl.sendKeyCode(KeyCode.KEY_DOWN, null);
                FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Down");
            } else if (id == R.id.btn_remote_nav_left) {
                if (getResources().getBoolean(R.bool.isLeftToRight)) {
                    FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Left");
                    keyControl.left(null);
                } else {
                    FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Right");
                    keyControl.right(null);
                }
            } else if (id == R.id.btn_remote_nav_right) {
                if (getResources().getBoolean(R.bool.isLeftToRight)) {
                    FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Right");
                    keyControl.right(null);
                } else {
                    FirebaseEventsHelper.sendRemoteSignalSendEvent(fa, "Left");
                    keyControl.left(null);
                }
            }
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // super runs first and the buttons are wired afterwards, so every listener is in place
        // before the view is shown.
        super.onViewCreated(view, savedInstanceState);
        initializeContent(view);
    }

}
