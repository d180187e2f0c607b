/*
 * Shows a remote-control screen whose buttons send key and media commands to the active device
 * through Connect SDK capabilities, whose touch area turns gestures into pointer moves, arrow keys
 * or OK presses, and whose edit field relays typed text. Clicks other than back, home and apps,
 * and touches on the touch area, first check K9Billing and open the store screen when premium is
 * not purchased. The touch listener picks one gesture detector per event from the device model's
 * series; on the pairing path the fields keyCode and direction are shared between the scroll
 * handler and the release on finger up. Text input status from the device, subscribed in onResume,
 * drives the edit field's visibility. Views and detectors are rebuilt on every configuration
 * change.
 */
package com.zallevex.remotie.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.KeyCode;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.samsung.SamsungDeviceSeries;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallevex.billing.K9Billing;
import com.zallevex.remotie.BaseActivity;
import com.zallevex.remotie.BaseFragment;
import com.zallevex.remotie.Constants;
import com.zallevex.remotie.R;
import com.zallevex.remotie.tools.DebounceViewListener;
import com.zallevex.remotie.tools.FirebaseEventsHelper;
import com.zallevex.remotie.tools.LogUtils;
import com.zallevex.remotie.tools.PreferenceController;
import com.zallevex.remotie.tools.SoftKeyboardStateWatcher;
import com.zallevex.remotie.tools.TouchpadSensController;
import com.zallevex.remotie.tools.Utils;

import java.util.List;

/**
 * Registered as the click listener of every remote button, so onClick dispatches on the clicked
 * view's id.
 */
public class InteractionFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Legacy-series scroll distances are doubled before being added to the accumulated pointer
     * position.
     */
    private static final int POINTERMOVEMULTIPLIER = 2;
    /**
     * One detector per device path; all are recreated in initializeContent, so each orientation
     * change replaces them together with the views.
     */
    private GestureDetectorCompat legacyGestureDetectorCompat;
    private GestureDetectorCompat pairingGestureDetectorCompat;
    private GestureDetector pairingTapGestureDetector;
    private GestureDetectorCompat tizenGestureDetectorCompat;
    private GestureDetectorCompat swipeGestureDetectorCompat;
    private EditText editText;

    /**
     * Holds the stored sensitivity preference plus one, so a stored 0 still gives a factor of 1;
     * later values arrive through TouchpadSensController.
     */
    private float touchPadSensitivity;

    /**
     * Arrow key currently held on pairing-series devices; set by handleMove, then released and
     * cleared on finger up or cancel.
     */
    private KeyCode keyCode = null;
    /**
     * Accumulated pointer position for legacy-series devices; it is only ever added to here, so it
     * carries across gestures and is what release sends on finger up.
     */
    private PointF point = new PointF(0, 0);
    /**
     * Last drag direction seen on pairing-series devices; a change releases the previous key
     * before a new one is sent.
     */
    private Utils.Direction direction = Utils.Direction.UNKNOWN;

    /**
     * True between onResume and onPause; lets device-driven text focus open the edit field only
     * while the screen is shown.
     */
    private boolean isVisible = false;

    //  ================================================================================================
    //  Public Methods
    //  ================================================================================================

    public static Fragment newInstance() {
        // No arguments to pass
        return new InteractionFragment();
    }

    //  ================================================================================================
    //  Fragment Methods
    //  ================================================================================================

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // No options
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare FrameLayout is the root so populateViewForOrientation can swap its children later
        // while getView keeps returning the same container.
        FrameLayout fragmentView = new FrameLayout(getActivity());
        populateViewForOrientation(inflater, fragmentView);
        return fragmentView;

    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onResume() {
        super.onResume();
        // Set before subscribing so a status callback arriving right away can already open the
        // edit field.
        isVisible = true;

        // Only subscribes when the active device offers text input control; the listener then
        // keeps the edit field in step with the device's focused input.
        if(getTextInputControl()!=null)
            getTextInputControl().subscribeTextInputStatus(textInputStatusListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;

        // Closes the keyboard, then hideEditField clears and collapses the field, so no typed text
        // survives into the next resume.
        hideSoftKeyboard();
        hideEditField();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-inflates into the existing root so orientation-specific resources apply; this also
        // recreates the detectors and the editText reference and hides the edit field, dropping
        // any typed text.
        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());

    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup fragmentView) {
        // Clears the previous layout first so only one copy exists; inflate with a root attaches
        // the layout and returns that root, so initializeContent searches the whole container.
        fragmentView.removeAllViewsInLayout();
        View subview = inflater.inflate(R.layout.fragment_interaction, fragmentView);
        initializeContent(subview);
    }


    //  ================================================================================================
    //  Implementation of View.OnClickListener
    //  ================================================================================================

    @Override
    public void onClick(View v) {

        // Back, home and apps work without premium; any other button opens the store instead when
        // K9Billing reports no purchase.
        if ((v.getId() != R.id.btn_remote_back)&&(v.getId() != R.id.btn_remote_home)&&(v.getId() != R.id.btn_remote_apps)) {
            if (!K9Billing.getInstance().isPremiumPurchased()) {
                LogUtils.LOGD("InteractionFragment, isPremiumMode() false");
                getNavigationActivity().showStoreFragment();
                return;
            }
        }

        // Both capabilities must exist before any button acts, even buttons that use only one; a
        // device lacking either makes every click do nothing.
        KeyControl keyControl = getKeyControl();
        if (keyControl == null) {
            return;
        }

        MediaControl mediaControl = getMediaControl();
        if (mediaControl == null) {
            return;
        }

        if(getActivity()==null)
            return;
        // Analytics comes from the hosting BaseActivity; without it the click is dropped, so each
        // command that is sent has been logged first.
        FirebaseAnalytics mFirebaseAnalytics =((BaseActivity)getActivity()).getFirebaseAnalytics();
        if(mFirebaseAnalytics == null)
            return;

        // Each branch logs an event with the button's label and sends one command with no response
        // listener.
        int id = v.getId();
        if (id == R.id.btn_remote_back) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(mFirebaseAnalytics,"Back");
            keyControl.back(null);
        } else if (id == R.id.btn_remote_rewind) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(mFirebaseAnalytics,"Rev");
            mediaControl.rewind(null);
        } else if (id == R.id.btn_remote_play) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(mFirebaseAnalytics,"Play");
            mediaControl.play(null);
        } else if (id == R.id.btn_remote_pause) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(mFirebaseAnalytics,"Pause");
            mediaControl.pause(null);
        } else if (id == R.id.btn_remote_fast_forward) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(mFirebaseAnalytics,"Fwd");
            mediaControl.fastForward(null);
        } else if (id == R.id.btn_remote_search) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(mFirebaseAnalytics,"Search");
            keyControl.sendKeyCode(KeyCode.SEARCH, null);
        } else if (id == R.id.btn_remote_apps) {
            // Sends no key directly; getApps chooses between opening the apps screen and falling
            // back to the home key.
            getApps();
        } else if (id == R.id.btn_remote_red) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(mFirebaseAnalytics,"Red");
            keyControl.sendKeyCode(KeyCode.RED, null);
        } else if (id == R.id.btn_remote_green) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(mFirebaseAnalytics,"Green");
            keyControl.sendKeyCode(KeyCode.GREEN, null);
        } else if (id == R.id.btn_remote_yellow) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(mFirebaseAnalytics,"Yellow");
            keyControl.sendKeyCode(KeyCode.YELLOW, null);
        } else if (id == R.id.btn_remote_blue) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(mFirebaseAnalytics,"Blue");
            keyControl.sendKeyCode(KeyCode.BLUE, null);
        } else if (id == R.id.btn_remote_home) {
            sendHome();
        } else if (id == R.id.btn_remote_exit) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(mFirebaseAnalytics,"Exit");
            keyControl.sendKeyCode(KeyCode.EXIT, null);
        } else if (id == R.id.btn_remote_web) {
            FirebaseEventsHelper.sendRemoteSignalSendEvent(mFirebaseAnalytics,"Web");
            keyControl.sendKeyCode(KeyCode.WWW, null);
        } else if (id == R.id.btn_interaction_keypad) {
            FirebaseEventsHelper.sendKeyboardShowEvent(mFirebaseAnalytics);
            // The keypad button toggles the edit field based on its current visibility.
            if (isOpenKeyboard()) {
                hideEditField();
            } else {
                showEditField();
            }
        }
    }

    /**
     * Repeats onClick's capability and analytics checks because it is also reached from getApps'
     * callbacks, outside onClick.
     */
    private void sendHome() {
        KeyControl keyControl = getKeyControl();
        if (keyControl == null) {
            return;
        }

        MediaControl mediaControl = getMediaControl();
        if (mediaControl == null) {
            return; }
        if(getActivity()==null)
            return;
        FirebaseAnalytics mFirebaseAnalytics =((BaseActivity)getActivity()).getFirebaseAnalytics();
        if(mFirebaseAnalytics == null)
            return;
        FirebaseEventsHelper.sendRemoteSignalSendEvent(mFirebaseAnalytics, "Home");
        keyControl.home(null);
    }


    //  ================================================================================================
    //  Private Methods
    //  ================================================================================================

    private boolean isOpenKeyboard() {
        // Treats the edit field's visibility as the keyboard state, so editText must already be
        // bound by initKeyboard.
        return editText.getVisibility() == View.VISIBLE;
    }

    private void hideEditField() {
        LogUtils.LOGD("Hide EditField local");
        if (editText == null) {
            return;
        }
        // Clearing before hiding keeps text from a previous session out of the next showEditField.
        clearLocalText();
        editText.setVisibility(View.GONE);
        hideSoftKeyboard();
    }

    private void showEditField() {
        LogUtils.LOGD("Show EditField local");
        if (editText == null) {
            return;
        }
        editText.setVisibility(View.VISIBLE);
        // Focus is given to the field before showSoftInput, since the input method targets the
        // focused view.
        editText.requestFocus();
        showSoftKeyboard();
    }

    private void showSoftKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT requests the keyboard without forcing it, so the system may decline to
            // show it.
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideSoftKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (editText != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * Empties only the local edit field; nothing is sent to the device.
     */
    void clearLocalText() {
        if (editText != null) {
            editText.setText("");
        }
    }

    private void getApps() {
        // Without a launcher capability the apps button does nothing.
        if (getLauncher() != null) {
            getLauncher().getAppList(new Launcher.AppListListener() {

                @Override
                public void onSuccess(List<AppInfo> appList) {
                    // The callback can arrive after the fragment left the screen, so it stops when
                    // the fragment is being removed, hidden or no longer has a context.
                    if (isRemoving() || isHidden() || getContext() == null) {
                        return;
                    }

                    // A non-empty list opens the apps screen; a null or empty list falls back to
                    // the home key.
                    if ((appList != null) && (appList.size() > 0)) {
                        getNavigationActivity().showAppsFragment();
                    } else {
                        sendHome();
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    // Errors fall back to the home key as well; unlike onSuccess, no
                    // fragment-state check is made first.
                    sendHome();
                }
            });
        }
    }

    private void initializeContent(View fragmentView) {

        // Setup all the remote control buttons
        fragmentView.findViewById(R.id.btn_remote_back).setOnClickListener(this);
        fragmentView.findViewById(R.id.btn_remote_home).setOnClickListener(this);
        // Rewind and fast forward go through DebounceViewListener with 300, unlike the plain
        // listeners on the other buttons.
        DebounceViewListener.setDebounceListener(fragmentView.findViewById(R.id.btn_remote_rewind), 300, this);
        DebounceViewListener.setDebounceListener(fragmentView.findViewById(R.id.btn_remote_fast_forward), 300, this);
        fragmentView.findViewById(R.id.btn_remote_pause).setOnClickListener(this);
        fragmentView.findViewById(R.id.btn_remote_play).setOnClickListener(this);
        fragmentView.findViewById(R.id.btn_remote_search).setOnClickListener(this);
        fragmentView.findViewById(R.id.btn_interaction_keypad).setOnClickListener(this);
        fragmentView.findViewById(R.id.btn_remote_apps).setOnClickListener(this);
        fragmentView.findViewById(R.id.btn_remote_search).setOnClickListener(this);
        fragmentView.findViewById(R.id.btn_remote_red).setOnClickListener(this);
        fragmentView.findViewById(R.id.btn_remote_green).setOnClickListener(this);
        fragmentView.findViewById(R.id.btn_remote_yellow).setOnClickListener(this);
        fragmentView.findViewById(R.id.btn_remote_blue).setOnClickListener(this);
        // Exit and web are looked up and null-checked before wiring, so a layout without them
        // still works.
        View buttonExit = fragmentView.findViewById(R.id.btn_remote_exit);
        View buttonWeb = fragmentView.findViewById(R.id.btn_remote_web);
        if (buttonExit != null) buttonExit.setOnClickListener(this);
        if (buttonWeb != null) buttonWeb.setOnClickListener(this);

        // tap gesture
        pairingTapGestureDetector =  new GestureDetector(getContext(),pairingTapGestureDetectorListener);

        // Set up the gesture recognition for pairing
        legacyGestureDetectorCompat = new GestureDetectorCompat(getContext(), legacyGestureListener);
        // The pairing detector is never passed ACTION_UP or ACTION_CANCEL by the touch listener,
        // so its tap and fling callbacks cannot fire; taps on that path come from
        // pairingTapGestureDetector.
        pairingGestureDetectorCompat = new GestureDetectorCompat(getContext(), pairingGestureListener);

        tizenGestureDetectorCompat = new GestureDetectorCompat(getContext(),tizenGestureListener);

        // Set up the gesture recognition for swiping
        swipeGestureDetectorCompat = new GestureDetectorCompat(getContext(), swipeGestureListener);

        // Runs before the touch area is wired, binding editText and hiding the field for the fresh
        // layout.
        initKeyboard(fragmentView); // Keyboard setup

        // Touchpad control
        initTouchArea(fragmentView);
        // Reads the stored sensitivity and adds one; the listener below applies the same +1 to
        // later changes so both sources agree.
        touchPadSensitivity = PreferenceController.getSharedPreferenceFloat("TOUCH_PAD_SENSITIVITY", Constants.TOUCH_PAD_SENSITIVITY_DEFAULT)+1;
        // Adds a listener to the shared controller each time content is initialized; each one
        // keeps touchPadSensitivity one above the reported value.
        TouchpadSensController.getInstance().addListener(touchPadSensitivity -> this.touchPadSensitivity = touchPadSensitivity+1);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTouchArea(@NonNull View view) {
        view.findViewById(R.id.touch_area).setOnTouchListener((v, event) -> {
            // Touches are consumed and the store is shown when premium is missing; unlike onClick,
            // this also requires a navigation activity.
            if(!K9Billing.getInstance().isPremiumPurchased() && getNavigationActivity()!=null){
                LogUtils.LOGD("InteractionFragment, isPremiumMode() false");
                getNavigationActivity().showStoreFragment();
                return true;
            }
            // Asks ancestors not to intercept the rest of this gesture, so drags stay with the
            // touch area.
            ViewParent parent = view.findViewById(R.id.touch_area).getParent();
            if(parent != null)
                parent.requestDisallowInterceptTouchEvent(true);
            // The series is derived from the active device's model name on every event; with no
            // active device the touch is consumed and ignored.
            ConnectableDevice connectableDevice = getNavigationActivity().getActiveDevice();
            if (connectableDevice != null) {
                SamsungDeviceSeries series = SamsungDeviceSeries.series(connectableDevice.getModelName());
                int action = event.getAction();

                // Legacy path: up or cancel releases at the accumulated point, and every other
                // event feeds the scroll detector that moves it.
                if (SamsungDeviceSeries.isLegacy(series)) {
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        getMouseControl().release(point.x, point.y);
                    } else {
                        legacyGestureDetectorCompat.onTouchEvent(event);
                    }
                } else if (SamsungDeviceSeries.requiresPairing(series)) {
                    // Pairing path: finger up releases the held arrow key and resets both
                    // trackers, so the next drag starts from UNKNOWN and sends a fresh key.
                    if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
                        getMouseControl().release(keyCode);
                        keyCode = null;
                        direction = Utils.Direction.UNKNOWN;
                    } else {
                        pairingGestureDetectorCompat.onTouchEvent(event);
                    }
                    // Receives every event, including up, so onSingleTapConfirmed can detect a tap
                    // and send OK.
                    pairingTapGestureDetector.onTouchEvent(event);
                } else if(SamsungDeviceSeries.isTizen(series)) {
                    // Tizen path: when the mouse control reports touch enabled, drags move the
                    // pointer; otherwise the swipe detector turns flings into arrow keys.
                    if((getMouseControl()!=null)&&(getMouseControl().touchEnabled())){
                        tizenGestureDetectorCompat.onTouchEvent(event);
                    }else {
                        swipeGestureDetectorCompat.onTouchEvent(event);
                    }
                }
            }
            // Returning true keeps later events of the gesture coming to this listener.
            return true;
        });
    }




    //  ================================================================================================
    //  GestureDetector.OnGestureListener Implementations
    //  ================================================================================================

    GestureDetector.OnGestureListener legacyGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false here does not stop GestureDetector from delivering scrolls for the
            // same gesture.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {


            // Each scroll event adds twice the finger's movement to the running point. Scroll
            // distances are previous minus current position, so they are negated. Example: a
            // move of 10.6 to the right (distanceX = -10.6) adds (int) 21.2 = 21 to point.x.
            int x = (int) (-distanceX * POINTERMOVEMULTIPLIER);
            int y = (int) (-distanceY * POINTERMOVEMULTIPLIER);

            // The running sum, not this event's delta, is stored and passed to move; release on
            // finger up uses the same point.
            point = new PointF(x + point.x, y + point.y);
            getMouseControl().move(point);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * onSingleTapConfirmed fires only once a double tap is ruled out, so OK is sent a short time
     * after the tap.
     */
    GestureDetector.SimpleOnGestureListener pairingTapGestureDetectorListener = new GestureDetector.SimpleOnGestureListener() {


        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            KeyControl kc = getKeyControl();
            if (kc != null) {
                kc.ok(null);
            }
            return true;
        }

    };

    /**
     * Drives pairing-series arrow keys: a drag is classified by direction and the matching key is
     * held until the finger lifts.
     */
    GestureDetector.OnGestureListener pairingGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        // Not reached from the touch listener, which never passes ACTION_UP to this detector.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // single tap up is executed
            KeyControl kc = getKeyControl();
            kc.ok(null);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // scroll is executed
            handleMove(e1, e2);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        // Flings are detected on ACTION_UP, which this detector never receives, so this branch is
        // not reached from the touch listener.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // fling is executed
            handleMove(e1, e2);
            return true;
        }

        private void handleMove(MotionEvent e1, MotionEvent e2) {
            MouseControl mc = getMouseControl();

            KeyCode newKeyCode = null;
            // Any direction not listed in the switch leaves newKeyCode null.
            Utils.Direction newDirection = Utils.getSlope(e1.getX(), e1.getY(), e2.getX(), e2.getY());

            switch (newDirection) {
                case UP:
                    newKeyCode = KeyCode.KEY_UP;
                    break;

                case RIGHT:
                    newKeyCode = KeyCode.KEY_RIGHT;
                    break;

                case LEFT:
                    newKeyCode = KeyCode.KEY_LEFT;
                    break;

                case DOWN:
                    newKeyCode = KeyCode.KEY_DOWN;
                    break;
            }

            // The old key is released before the new one is moved; example: a drag turning from
            // RIGHT to UP releases KEY_RIGHT, then sends KEY_UP.
            if (newDirection != direction) {
                if (mc != null) {
                    mc.release(keyCode);
                }
                direction = newDirection;
            }

            // Further scroll steps in the same direction send nothing, so each key is sent once
            // per direction change.
            if (newKeyCode != keyCode) {
                if (mc != null) {
                    mc.move(newKeyCode);
                }
                keyCode = newKeyCode;
            }
        }

    };

    /**
     * Maps drags to relative pointer moves scaled by touchPadSensitivity and the touch area's
     * size, and taps to OK.
     */
    GestureDetector.OnGestureListener tizenGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Returning true claims the gesture from its first event.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        // Reached because the Tizen path passes every event, including ACTION_UP, to this
        // detector.
        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            KeyControl kc = getKeyControl();
            kc.ok(null);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Looks up the touch area on each scroll so scaling uses its current measured size,
            // which changes after rotation.
            View touchArea = getView().findViewById(R.id.touch_area);
            // Scroll distances are previous minus current position, so they are negated to move
            // the pointer with the finger. They are scaled by sensitivity and by the touch area's
            // size relative to 1920x1080. Example: sensitivity 3, distanceX = 10, width 960 gives
            // 3*10*960/1920 = 15, sent as -15. The cast truncates before negation, so moves under
            // one unit become 0.
            int x = (int) (touchPadSensitivity*distanceX*touchArea.getWidth()/1920f) * -1;
            int y = (int) (touchPadSensitivity*distanceY*touchArea.getHeight()/1080f) * -1;
            getMouseControl().move(x,y);
        return true;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are ignored; only scrolls move the pointer.
            return false;
        }
    };

    /**
     * Used on Tizen devices without touch support: a fling sends one arrow key, a tap sends OK,
     * and scrolls do nothing.
     */
    GestureDetector.OnGestureListener swipeGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            KeyControl kc = getKeyControl();
            if (kc != null) {
                kc.ok(null);
            }
            // Returns false even after sending OK; the touch listener ignores the detector's
            // result, so this has no effect.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            KeyControl keyControl = getKeyControl();
            if(keyControl == null){
                return false;
            }
            // Both endpoints are needed to compute the direction, so a fling missing either is
            // ignored.
            if (e1 == null || e2 == null) {
                return false;
            }

            // One arrow command per fling; example: a fling classified as LEFT calls left once and
            // reports the gesture consumed.
            Utils.Direction newDirection = Utils.getSlope(e1.getX(), e1.getY(), e2.getX(), e2.getY());

            switch (newDirection) {
                case UP:
                    keyControl.up(null);
                    return true;


                case RIGHT:
                    keyControl.right(null);

                    return true;

                case LEFT:
                    keyControl.left(null);

                    return true;

                case DOWN:
                    keyControl.down(null);
                    return true;
            }

            // Any other direction sends nothing and reports the fling unhandled.
            return false;
        }

    };

    /**
     * Mirrors the device's text input state: a focused input shows the edit field with the
     * device's current text, and an unfocused one hides the field and clears local text.
     */
    TextInputControl.TextInputStatusListener textInputStatusListener = new TextInputControl.TextInputStatusListener() {
        @Override
        public void onSuccess(TextInputStatusInfo textInputStatusInfo) {
            if(textInputStatusInfo!=null){
                LogUtils.LOGD("InteractionFragment, TextInputStatusInfo. Success: "+textInputStatusInfo.toString());
                if(textInputStatusInfo.isFocused()){
                    // Opens the field only while the fragment is visible and the field is not
                    // already open, so repeated updates do not re-request focus.
                    if(!isOpenKeyboard()&&isVisible)
                        showEditField();
                    String text = textInputStatusInfo.getContent();
                    if(text!=null){
                        // Replaces local text with the device content and puts the cursor at the
                        // end, so typing continues after it.
                        editText.setText(text);
                        editText.setSelection(text.length());
                    }
                }else{
                    // Loss of focus on the device closes the field and clears local text.
                    hideEditField();
                }
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            // Errors are only logged; the field keeps its state.
            if(error!=null){
                LogUtils.LOGD("InteractionFragment, TextInputStatusInfo. Error: "+error.getLocalizedMessage());
            }
        }
    };

    /**
     * Binds editText and hooks keyboard state; must run before isOpenKeyboard is called, since
     * that reads editText directly.
     */
    private void initKeyboard(@NonNull View view) {

        // Keyboard hooks
        editText = view.findViewById(R.id.editField);
        // Watches main_layout; whenever the keyboard closes, the edit field is also hidden and
        // cleared.
        SoftKeyboardStateWatcher softKeyboardStateWatcher = new SoftKeyboardStateWatcher(view.findViewById(R.id.main_layout));
        softKeyboardStateWatcher.addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeightInPx) {
                LogUtils.LOGD("InteractionFragment, onSoftKeyboardOpened");
            }

            @Override
            public void onSoftKeyboardClosed() {
                LogUtils.LOGD("InteractionFragment, onSoftKeyboardClosed");
                hideEditField();
            }
        });

        // The field starts hidden each time the layout is rebuilt.
        hideEditField();
        // On any editor action the whole field content is sent, followed by enter; the field
        // itself is left as it is.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if ((getTextInputControl() != null)) {
                getTextInputControl().sendText(editText.getText().toString());
                getTextInputControl().sendEnter();
            }
            // Returning false lets the default editor action handling run as well.
            return false;
        });
    }
}
