/*
 * Turns a view into a press-and-hold repeat button: on touch down the click listener fires at
 * once, then a Timer keeps firing it every actionDelayTime ms after initialDelay until the finger
 * lifts or the gesture is cancelled. Each static setDebounceListener call creates a fresh
 * instance, so every view gets its own timer state. The touch lambda drives startTriggerLoop and
 * stopTriggerLoop, which share the timer field. With the 250 ms defaults, a press held about 900
 * ms gives clicks at 0, 250, 500 and 750 ms.
 */
package com.zallevex.remotie.tools;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.connectsdk.core.Util;

import java.util.Timer;
import java.util.TimerTask;

public class DebounceViewListener {

    public static String TAG = DebounceViewListener.class.getCanonicalName();
    /**
     * Both values are in milliseconds. Only actionDelayTime can be changed, through the second
     * setDebounceListener, so the first repeat always waits initialDelay.
     */
    private long actionDelayTime = 250, initialDelay = 250;

    /**
     * The field is null when no repeat loop runs. A cancelled Timer cannot be reused, so each
     * start creates a new one.
     */
    private Timer timer;

    public static void setDebounceListener(View view, final View.OnClickListener listener) {
        new DebounceViewListener()
                .setOnTouchListener(view, listener);
    }

    public static void setDebounceListener(View view, long actionDelayTime, final View.OnClickListener listener) {
        DebounceViewListener debounceViewListener = new DebounceViewListener();
        debounceViewListener.actionDelayTime = actionDelayTime;
        debounceViewListener.setOnTouchListener(view, listener);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setOnTouchListener(View view, final View.OnClickListener listener) {
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "setOnTouchListener: ACTION_DOWN");
                    view.setPressed(true);
                    listener.onClick(view);
                    startTriggerLoop(event, view, listener);
                    break;
                case MotionEvent.ACTION_UP:
                    Log.d(TAG, "setOnTouchListener: ACTION_UP");
                    view.setPressed(false);
                    stopTriggerLoop();
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.d(TAG, "setOnTouchListener: ACTION_MOVE");
                    break;
                case MotionEvent.ACTION_CANCEL:
                    Log.d(TAG, "setOnTouchListener: ACTION_CANCEL");
                    stopTriggerLoop();
                    view.setPressed(false);
                    break;
            }
            // Returning true consumes every event, so the view's own touch and click handling does
            // not run. The listener is called only from here and from the timer.
            return true;
        });
    }

    public void startTriggerLoop(MotionEvent event, View view, View.OnClickListener listener) {
        // Cancelling first keeps a second ACTION_DOWN from leaving two loops firing at once.
        if (timer != null) {
            timer.cancel();
        }
        Log.d(TAG, "setOnTouchListener: STARTED");
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Timer tasks run on the Timer's own thread, so each repeat is handed to
                // Util.runOnUI.
                Util.runOnUI(() -> repeatClick(event, view, listener));
            }

            private void repeatClick(MotionEvent event, View view, View.OnClickListener listener) {
                Log.d(TAG, "setOnTouchListener: RUNNING");
                Log.d(TAG, "setOnTouchListener: event: " + event.getAction());
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopTriggerLoop();
                    view.setPressed(false);
                }
                listener.onClick(view);
            }
        }, initialDelay, actionDelayTime);
    }

    public void stopTriggerLoop() {
        Log.d(TAG, "setOnTouchListener: STOPPED");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
