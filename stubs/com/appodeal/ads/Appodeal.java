// Stand-in for the Appodeal ads SDK (not served by any registry). It is an ad service stand-in:
// it initialises, but no ad network is behind it, so no ad is ever loaded and none is shown.
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

public class Appodeal {

    public static final int INTERSTITIAL = 3;

    public interface InitializationCallback {
        /**
         * Empty when initialisation succeeded.
         */
        void onInitializationFinished(List<String> errors);
    }

    private static InterstitialCallbacks interstitialCallbacks;

    /**
     * Reports the initialisation, then the failed load of the interstitial, on the main thread.
     */
    public static void initialize(Activity activity, String appKey, int adTypes, InitializationCallback callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            callback.onInitializationFinished(Collections.emptyList());
            if ((adTypes & INTERSTITIAL) != 0 && interstitialCallbacks != null) {
                interstitialCallbacks.onInterstitialFailedToLoad();
            }
        });
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    /**
     * False: there is no loaded ad to show.
     */
    public static boolean show(Activity activity, int adTypes) {
        return false;
    }
}
