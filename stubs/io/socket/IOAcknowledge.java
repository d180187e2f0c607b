// Stand-in for the socket.io 0.9 Java client API (io.socket, Gson flavour), which no registry
// serves: only the members SocketIoSamsungClient calls.
package io.socket;

import com.google.gson.JsonElement;

/**
 * Answers a message or event that asked for an acknowledgement.
 */
public interface IOAcknowledge {

    void ack(JsonElement... args);
}
