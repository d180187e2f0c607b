/*
 * Callbacks a remote-control handler uses to report connection, disconnection, failed connects,
 * errors, the current app ID and power status; the v1 remote handler calls only the connect,
 * disconnect and failed-connect ones.
 */
package com.connectsdk.service.googletvv;

import com.connectsdk.service.capability.PowerControl;
import com.connectsdk.service.command.ServiceCommandError;

public interface GoogleTVServiceRemoteListener {
    void remoteDidConnect();
    void remoteDidDisconnect(ServiceCommandError msgError);
    void remoteDidFailConnect(ServiceCommandError error);
    void remoteDidReceiveCurrentAppID(String appId);
    void remoteDidReceiveError(ServiceCommandError error);
    void remoteDidReceivePowerStatus(PowerControl.PowerStatus status);
}
