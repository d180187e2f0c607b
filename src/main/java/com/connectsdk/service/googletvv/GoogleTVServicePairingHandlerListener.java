/*
 * Callbacks through which a pairing handler reports start, a user prompt, failure, or success with
 * the secret bytes.
 */
package com.connectsdk.service.googletvv;

import com.connectsdk.service.command.ServiceCommandError;

public interface GoogleTVServicePairingHandlerListener {
    void pairingDidFail(ServiceCommandError error);
    void pairingDidFinish(byte[] secret);
    void pairingDidStart();
    void pairingNotifyUser();
}
