// Stand-in for the socket.io 0.9 Java client API (io.socket, Gson flavour), which no registry
// serves: only the members SocketIoSamsungClient calls. It speaks socket.io protocol 1 (the
// 0.9 servers): an HTTP handshake, then the websocket transport, on okhttp.
package io.socket;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * One connection to one namespace, the path of the URL. Packets are "type:id:endpoint:data".
 */
public class SocketIO {

    private static final OkHttpClient client = new OkHttpClient();

    private final URL url;
    private final String namespace;
    private IOCallback callback;
    private WebSocket webSocket;
    private volatile boolean connected;
    private boolean closed;

    public SocketIO(String url) throws MalformedURLException {
        this.url = new URL(url);
        String path = this.url.getPath();
        this.namespace = "/".equals(path) ? "" : path;
    }

    public void connect(IOCallback callback) {
        this.callback = callback;
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        String host = url.getHost() + ":" + port;
        Request handshake = new Request.Builder()
                .url(url.getProtocol() + "://" + host + "/socket.io/1/?t=" + System.currentTimeMillis()).build();
        client.newCall(handshake).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(new SocketIOException("handshake failed", e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // "sid:heartbeat timeout:close timeout:transports"
                String[] fields = response.body().string().split(":");
                response.close();
                // Only the websocket transport is taken: a server that offers only polling
                // transports gets a handshake error here, while the socket.io 0.9 Java client can
                // fall back to XHR polling.
                if (!response.isSuccessful() || fields.length < 4 || !Arrays.asList(fields[3].split(",")).contains("websocket")) {
                    callback.onError(new SocketIOException("handshake refused: " + response.code()));
                    return;
                }
                String scheme = url.getProtocol().equals("https") ? "wss" : "ws";
                Request request = new Request.Builder().url(scheme + "://" + host + "/socket.io/1/websocket/" + fields[0]).build();
                webSocket = client.newWebSocket(request, new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        try {
                            onPacket(text);
                        } catch (RuntimeException e) {
                            callback.onError(new SocketIOException("bad packet: " + text, e));
                        }
                    }

                    @Override
                    public void onClosed(WebSocket webSocket, int code, String reason) {
                        closed();
                    }

                    @Override
                    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                        if (!connected && !closed) {
                            callback.onError(new SocketIOException("transport failed", t));
                        }
                        closed();
                    }
                });
            }
        });
    }

    private void onPacket(String packet) {
        String[] f = packet.split(":", 4);
        String type = f[0];
        String id = f.length > 1 ? f[1] : "";
        String endpoint = f.length > 2 ? f[2] : "";
        String data = f.length > 3 ? f[3] : "";
        IOAcknowledge ack = id.endsWith("+") ? args -> {
            JsonArray array = new JsonArray();
            for (JsonElement arg : args) {
                array.add(arg);
            }
            sendPacket("6::" + namespace + ":" + id.substring(0, id.length() - 1) + "+" + array);
        } : null;

        if (type.equals("1") && endpoint.isEmpty() && !namespace.isEmpty()) {
            // the server's own connect; now join the namespace
            sendPacket("1::" + namespace);
            return;
        }
        if (type.equals("2")) {
            sendPacket("2::");
            return;
        }
        if (!endpoint.equals(namespace)) {
            return;
        }
        switch (type) {
            case "0":
                disconnect();
                break;
            case "1":
                connected = true;
                callback.onConnect();
                break;
            case "3":
                callback.onMessage(data, ack);
                break;
            case "4":
                callback.onMessage(JsonParser.parseString(data), ack);
                break;
            case "5": {
                JsonObject event = JsonParser.parseString(data).getAsJsonObject();
                JsonArray args = event.has("args") ? event.getAsJsonArray("args") : new JsonArray();
                JsonElement[] list = new JsonElement[args.size()];
                for (int i = 0; i < list.length; i++) {
                    list[i] = args.get(i);
                }
                callback.on(event.get("name").getAsString(), ack, list);
                break;
            }
            case "7":
                callback.onError(new SocketIOException(data));
                break;
            default:
                break;
        }
    }

    private void sendPacket(String packet) {
        WebSocket socket = webSocket;
        if (socket != null) {
            socket.send(packet);
        }
    }

    private synchronized void closed() {
        boolean wasConnected = connected;
        connected = false;
        if (!closed) {
            closed = true;
            if (wasConnected) {
                callback.onDisconnect();
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void send(String message) {
        sendPacket("3::" + namespace + ":" + message);
    }

    public void disconnect() {
        if (webSocket != null) {
            sendPacket("0::" + namespace);
            webSocket.close(1000, null);
        }
        closed();
    }
}
