// Device stand-in for a 2014-2015 (H/J series) Samsung TV (no outside code): PIN pairing over
// HTTP on 127.0.0.1:8080 (the TV's half of the SecurePairingApi stand-in's scheme) and the remote
// channel as socket.io 0.9 on 8000, whose bodies are encrypted with the session key. It records
// what it received.
package tv.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.samsung.smartview.service.pairing.api.SecurePairingApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import static com.samsung.smartview.service.pairing.api.SecurePairingApi.hex;
import static com.samsung.smartview.service.pairing.api.SecurePairingApi.unhex;

public class SamsungHJTv extends SamsungStandin {

    private static final String NAMESPACE = "/com.samsung.companion";

    /** The PIN the TV shows. */
    public volatile String pin = "1234";

    private byte[] clientNonce;
    private byte[] serverNonce;
    private int sessionId;
    private volatile String sessionKey;

    public SamsungHJTv() {
        this("UE48H6400");
    }

    public SamsungHJTv(String modelName) {
        super("[TV] Samsung H/J stand-in", modelName);
    }

    @Override
    protected void open() throws IOException {
        listen(8080, false, this::servePairing);
        listen(8000, false, this::serveSocketIo);
    }

    private synchronized void servePairing(Socket socket, InputStream in, OutputStream out) throws IOException {
        Request request = readRequest(in);
        if (request == null) {
            return;
        }
        String step = request.query("step");
        if (request.method.equals("DELETE") && request.path.startsWith("/ws/apps/CloudPINPage")) {
            record("pin hidden");
            respond(out, 200, "");
        } else if (!request.path.startsWith("/ws/pairing") || step == null) {
            respond(out, 404, "");
        } else if (step.equals("0")) {
            record("pin shown");
            respond(out, allow ? 200 : 403, "");
        } else if (step.equals("1")) {
            clientNonce = unhex(auth(request.body).get("GeneratorClientHello").getAsString());
            serverNonce = new byte[16];
            new SecureRandom().nextBytes(serverNonce);
            JsonObject auth = new JsonObject();
            auth.addProperty("auth_type", "SPC");
            auth.addProperty("ServerHello", hex(serverNonce));
            respond(out, 200, wrap(auth));
        } else if (step.equals("2")) {
            byte[] clientProof = unhex(auth(request.body).get("ClientProof").getAsString());
            if (!MessageDigest.isEqual(clientProof, proof("client"))) {
                record("wrong pin");
                respond(out, 401, "");
                return;
            }
            sessionId++;
            sessionKey = hex(proof("key")).substring(0, 32);
            record("paired");
            JsonObject auth = new JsonObject();
            auth.addProperty("ServerAckMsg", hex(proof("server")));
            auth.addProperty("session_id", String.valueOf(sessionId));
            respond(out, 200, wrap(auth));
        } else {
            respond(out, 404, "");
        }
    }

    private void serveSocketIo(Socket socket, InputStream in, OutputStream out) throws IOException {
        Request request = readRequest(in);
        if (request == null) {
            return;
        }
        if (!request.isWebSocket()) {
            if (request.path.startsWith("/socket.io/1/")) {
                respond(out, 200, "standin" + System.nanoTime() + ":60:60:websocket");
            } else {
                respond(out, 404, "");
            }
            return;
        }
        acceptWebSocket(out, request);
        sendText(out, "1::");
        String packet;
        while ((packet = readText(in, out)) != null) {
            String[] f = packet.split(":", 4);
            if (f[0].equals("1") && f.length > 2 && f[2].equals(NAMESPACE)) {
                record("connect");
                sendText(out, allow && sessionKey != null ? "1::" + NAMESPACE : "7::" + NAMESPACE + ":unauthorized");
            } else if (f[0].equals("3") && f.length > 3) {
                onMessage(JsonParser.parseString(f[3]).getAsJsonObject());
            }
        }
    }

    /** A message is {"name", "args": [{"Session_Id", "body": "[encrypted bytes]"}]}. */
    private void onMessage(JsonObject message) {
        JsonObject args = message.getAsJsonArray("args").get(0).getAsJsonObject();
        if (args.get("Session_Id").getAsInt() != sessionId) {
            record("bad session");
            return;
        }
        JsonArray encrypted = JsonParser.parseString(args.get("body").getAsString()).getAsJsonArray();
        byte[] bytes = new byte[encrypted.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) encrypted.get(i).getAsInt();
        }
        byte[] plain = new SecurePairingApi().decryptbody1(sessionKey.getBytes(StandardCharsets.UTF_8), bytes, bytes.length);
        JsonObject content = JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
        if (message.get("name").getAsString().equals("registerPush")) {
            record("registerPush");
            return;
        }
        JsonObject body = content.getAsJsonObject("body");
        String api = body.get("api").getAsString();
        if (api.equals("SendRemoteKey")) {
            String command = body.get("param2").getAsString();
            JsonElement code = body.get("param3");
            record((command.equals("Release") ? "release:" : command.equals("move") ? "move:" : "key:") + code.getAsString());
        } else if (api.equals("SendKeyString")) {
            byte[] text = Base64.getMimeDecoder().decode(body.get("param2").getAsString());
            record("text:" + new String(text, StandardCharsets.UTF_8));
        } else if (api.equals("SendInputEnd")) {
            record("end");
        }
    }

    private byte[] proof(String label) {
        return SecurePairingApi.proof(pin, label, clientNonce, serverNonce);
    }

    private static JsonObject auth(String body) {
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("auth_Data");
    }

    private static String wrap(JsonObject auth) {
        JsonObject body = new JsonObject();
        body.add("auth_data", auth);
        return body.toString();
    }
}
