package com.zallevex.remotie.tools;

/**
 * Process-wide singleton that passes touchpad sensitivity changes to a single listener.
 */
public class TouchpadSensController {

    private static TouchpadSensController instance;

    public OnSensChangeListener onSwipeEnabledListener;

    private TouchpadSensController() {
    }

    public static TouchpadSensController getInstance() {
        if (instance == null) {
            instance = new TouchpadSensController();
        }
        return instance;
    }

    public void notifySensChange(float sens) {
        // With no listener registered, the change is dropped.
        if (onSwipeEnabledListener != null) {
            onSwipeEnabledListener.onSensChanged(sens);
        }
    }

    public void addListener(OnSensChangeListener onSwipeEnabledListener) {
        // Holds one listener only; adding another replaces the previous one.
        this.onSwipeEnabledListener = onSwipeEnabledListener;
    }

    public void removeListener() {
        this.onSwipeEnabledListener = null;
    }

    public interface OnSensChangeListener {
        void onSensChanged(float sens);
    }

}
