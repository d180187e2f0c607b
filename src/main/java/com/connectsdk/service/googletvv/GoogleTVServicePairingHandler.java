/*
 * Declares the outgoing pairing steps a client sends to the TV.
 */
package com.connectsdk.service.googletvv;

public interface GoogleTVServicePairingHandler {
    void sendPairingConfiguration();
    void sendPairingKey(String key);
    void sendPairingOption();
    void sendPairingRequest();
}
