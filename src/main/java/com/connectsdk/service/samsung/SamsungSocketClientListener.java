/*
 * Callbacks a SamsungSocketClient uses to report the connect outcome, pairing, keyboard state, the
 * app list, closing and errors. A listener that updates views must hand that work to the main
 * thread.
 */
package com.connectsdk.service.samsung;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.TextInputStatusInfo;

import java.util.List;

/**
 * Callbacks of a SamsungSocketClient. They come from the socket's own thread.
 */
public interface SamsungSocketClientListener {

    void onConnectSucceeded();

    void onConnectDenied();

    void onConnectTimeout();

    void onPairingRequired();

    void onOpenKeyboard(TextInputStatusInfo status);

    void onCloseKeyboard(TextInputStatusInfo status);

    void onAppsReceived(List<AppInfo> appList);

    void onClose();

    void onError(Exception error);
}
