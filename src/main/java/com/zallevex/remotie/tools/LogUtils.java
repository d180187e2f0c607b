/*
 * Static helpers that write debug and verbose messages under the single tag RemotieLog; the
 * private constructor prevents instantiation.
 */
package com.zallevex.remotie.tools;

import android.util.Log;

public class LogUtils {
    public static final String LOG_TAG = "RemotieLog";

    private LogUtils() {
    }

    public static void LOGD(final String message) {
        Log.d(LOG_TAG, message);
    }

    public static void LOGV(final String message) {
        Log.v(LOG_TAG, message);
    }
}
