/*
 * Runs a callback only if more than 1000 ms have passed since the last accepted call; one static
 * timestamp serves all callers.
 */
package com.zallevex.remotie.tools;

public class Debouncer {

    public interface CallBack {
        void debouncedCallback();
    }

    private static long lastCalled;

    public static void call(CallBack callBack) {
        if (lastCalled + 1000 < System.currentTimeMillis()) {
            lastCalled = System.currentTimeMillis();
            callBack.debouncedCallback();
        }
    }

}
