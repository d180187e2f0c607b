/*
 * Logs a SESSION_START event with no parameters and sets the analytics user id. Both go through
 * FirebaseAnalytics.getInstance, which gives the app-wide instance for any Context.
 */
package com.zallevex.remotie.utils;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallevex.remotie.tools.FirebaseEventsHelper;

/**
 * The analytics session, through the app's FirebaseAnalytics.
 */
public class SessionUtils {

    public static void startSession(Context context) {
        FirebaseEventsHelper.saveLogEvent(FirebaseAnalytics.getInstance(context), "SESSION_START", null);
    }

    public static void setUserId(Context context, String userId) {
        FirebaseAnalytics.getInstance(context).setUserId(userId);
    }
}
