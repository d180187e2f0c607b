// Stand-in for the socket.io 0.9 Java client API (io.socket, Gson flavour), which no registry
// serves: only the members SocketIoSamsungClient calls.
package io.socket;

public class SocketIOException extends Exception {

    public SocketIOException(String message) {
        super(message);
    }

    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
