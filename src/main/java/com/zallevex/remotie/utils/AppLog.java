package com.zallevex.remotie.utils;

import com.zallevex.remotie.tools.LogUtils;

/**
 * DiscoverActivity's log, written under LogUtils' shared tag.
 */
public class AppLog {

    public static void log(String message) {
        LogUtils.LOGD(message);
    }
}
