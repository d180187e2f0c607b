package com.connectsdk.service.samsung;

/**
 * A connection to a Samsung TV over one of its remote-control transports. Messages are built by
 * the transport's own SamsungMessageBuilder and handed back to sendData.
 */
public interface SamsungSocketClient {

    void connect();

    void disconnect();

    boolean isConnected();

    /**
     * Null data is ignored.
     */
    void sendData(Object data);

    SamsungMessageBuilder getMessageBuilder();

    /**
     * A null listener stops all callbacks.
     */
    void setListener(SamsungSocketClientListener listener);

    boolean touchEnabled();
}
