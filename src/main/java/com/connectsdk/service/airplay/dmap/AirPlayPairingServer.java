/*
 * Runs a small HTTP listener on a background thread. start binds the port and loops on accept,
 * handle answers one request per connection, and stopListening closes the socket to end the loop.
 * The volatile socket and stopped flag are shared between the caller's thread and the listener
 * thread. A valid pair request gets a random GUID back, which is then passed to the service's
 * receivedMessage.
 */
package com.connectsdk.service.airplay.dmap;

import android.os.Build;
import android.util.Log;

import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.etc.helper.BytesUtil;
import com.connectsdk.service.AirPlayDMAPService;

import org.bouncycastle.util.Pack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The HTTP server the TV calls to pair: "GET /pair?pairingcode=...&servicename=..." after the user
 * enters the PIN there. It answers with a "cmpa" container holding a new pairing GUID and hands
 * the GUID, in hex, to the service, which then logs in with it.
 */
public class AirPlayPairingServer {
    /**
     * A client that sends no complete request within 5 s makes readLine throw, and the loop moves
     * on to the next connection.
     */
    private static final int READ_TIMEOUT_MS = 5000;

    private final AirPlayDMAPService service;
    private final int port;
    private volatile ServerSocket serverSocket;
    private volatile boolean stopped;

    public AirPlayPairingServer(AirPlayDMAPService service, int port) {
        this.service = service;
        this.port = port;
    }

    public void start() {
        Util.runInBackground(() -> {
            try {
                InetAddress address = Util.getIpAddress(DiscoveryManager.getInstance().getContext());
                ServerSocket listening = new ServerSocket(port, 5, address);
                serverSocket = listening;
                // Checked after publishing the socket. If stopListening ran before serverSocket
                // was set, it found null and closed nothing, so the new socket is closed here and
                // the loop never runs.
                if (stopped) {
                    listening.close();
                }
                while (!listening.isClosed()) {
                    try (Socket socket = listening.accept()) {
                        socket.setSoTimeout(READ_TIMEOUT_MS);
                        handle(socket);
                    } catch (IOException e) {
                        // stopListening closing the socket makes accept throw. A closed socket
                        // means shutdown; any other failure drops only this connection.
                        if (listening.isClosed()) {
                            break;
                        }
                        Log.d(Util.T, "Pairing request failed: " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                // Reached when binding fails, for example when the port is in use; the background
                // task then ends without retrying.
                Log.e(Util.T, "Pairing server failed on port " + port, e);
            }
        });
    }

    public void stopListening() {
        stopped = true;
        ServerSocket socket = serverSocket;
        serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                //ignore
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                StandardCharsets.ISO_8859_1));
        String requestLine = reader.readLine();
        String line;
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            // headers are not needed
        }
        String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "";
        OutputStream out = socket.getOutputStream();
        // Only a target starting with /pair? and containing pairingcode= gets a GUID. Anything
        // else, including a missing request line, gets an empty 404.
        if (!target.startsWith("/pair?") || !target.contains("pairingcode=")) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return;
        }
        byte[] guid = new byte[8];
        new SecureRandom().nextBytes(guid);
        // Example: with Build.MODEL of m bytes, cmpg is 16 bytes, cmnm is 8 + m and cmty is 15, so
        // the cmpa item is 47 + m bytes, which Content-Length reports.
        byte[] body = item("cmpa", BytesUtil.joinBytes(item("cmpg", guid),
                item("cmnm", Build.MODEL.getBytes(StandardCharsets.UTF_8)),
                item("cmty", "Android".getBytes(StandardCharsets.UTF_8))));
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/x-dmap-tagged\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
        // The service hears of the GUID only after the response is flushed, so a failed write
        // above skips this call.
        service.receivedMessage(BytesUtil.toHexString(guid));
    }

    private static byte[] item(String tag, byte[] value) {
        return BytesUtil.joinBytes(tag.getBytes(StandardCharsets.ISO_8859_1),
                Pack.intToBigEndian(value.length), value);
    }
}
