/*
 * Lazily created singleton that relays touchpad sensitivity changes to at most one listener.
 * addListener replaces any earlier listener, and notifySensChange does nothing when none is set.
 */
package com.zallevex.remotie.tools;

public class TouchpadSensController {

    private static TouchpadSensController instance;

    public OnSensChangeListener onSensChangeListener;

    private TouchpadSensController() {
    }

    public static TouchpadSensController getInstance() {
        if (instance == null) {
            instance = new TouchpadSensController();
        }
        return instance;
    }

    public void notifySensChange(float sens) {
        if (onSensChangeListener != null) {
            onSensChangeListener.onSensChanged(sens);
        }
    }

    public void addListener(OnSensChangeListener onSensChangeListener) {
        // Replaces rather than adds: a second registration silently drops the first listener.
        this.onSensChangeListener = onSensChangeListener;
    }

    public void removeListener() {
        this.onSensChangeListener = null;
    }

    public interface OnSensChangeListener {
        void onSensChanged(float sens);
    }

}
