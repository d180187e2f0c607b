// Stand-in for the socket.io 0.9 Java client API (io.socket, Gson flavour), which no registry
// serves: only the members SocketIoSamsungClient calls.
package io.socket;

import com.google.gson.JsonElement;

/**
 * Callbacks of a SocketIO connection; they come from the connection's own thread.
 */
public interface IOCallback {

    void onDisconnect();

    void onConnect();

    void onMessage(String data, IOAcknowledge ack);

    void onMessage(JsonElement json, IOAcknowledge ack);

    void on(String event, IOAcknowledge ack, JsonElement... args);

    void onError(SocketIOException socketIOException);
}
