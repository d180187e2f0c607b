// Device stand-in for a Samsung Tizen TV (no outside code): the remote-control channel as a
// secure websocket on 127.0.0.1:8002 (a connect event with a token and touch enabled, then keys,
// text, touch and the installed-app list) and app launch by HTTP on 8001. It records what it
// received.
package tv.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public class SamsungTizenTv extends SamsungStandin {

    public static final String TOKEN = "standin-token";

    /** The installed apps the TV lists: id, name. */
    public static final String[][] APPS = {{"111299001912", "YouTube"}, {"3201907018807", "Netflix"}};

    /** Whether the connect event carries a token; 2016 (K series) TVs give none. */
    public volatile boolean givesToken = true;

    /** A 2017 (M series) model: its app list comes from the TV. */
    public SamsungTizenTv() {
        this("UE55MU6100");
    }

    public SamsungTizenTv(String modelName) {
        super("[TV] Samsung Tizen stand-in", modelName);
    }

    @Override
    protected void open() throws IOException {
        listen(8002, true, this::serveChannel);
        listen(8001, false, this::serveHttp);
    }

    private void serveHttp(Socket socket, InputStream in, OutputStream out) throws IOException {
        Request request = readRequest(in);
        if (request == null) {
            return;
        }
        String apps = "/api/v2/applications/";
        if (request.method.equals("POST") && request.path.startsWith(apps)) {
            record("launch:" + request.path.substring(apps.length()));
            respond(out, 200, "true");
        } else {
            respond(out, 404, "");
        }
    }

    private void serveChannel(Socket socket, InputStream in, OutputStream out) throws IOException {
        Request request = readRequest(in);
        if (request == null || !request.isWebSocket() || !request.path.startsWith("/api/v2/channels/samsung.remote.control")) {
            if (request != null) {
                respond(out, 404, "");
            }
            return;
        }
        acceptWebSocket(out, request);
        String token = request.query("token");
        record("connect" + (token == null ? "" : " token=" + token));
        if (!allow) {
            sendText(out, "{\"event\":\"ms.channel.unauthorized\"}");
            // the channel stays open until the app closes it
            while (readText(in, out) != null) {
                // nothing is accepted
            }
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", UUID.randomUUID().toString());
        if (givesToken) {
            data.addProperty("token", TOKEN);
        }
        sendText(out, event("ms.channel.connect", data).toString());
        // the pointer is on, so the app's touchpad moves it
        sendText(out, "{\"event\":\"ms.remote.touchEnable\"}");

        String text;
        while ((text = readText(in, out)) != null) {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            JsonObject params = message.getAsJsonObject("params");
            String method = message.get("method").getAsString();
            if (method.equals("ms.remote.control")) {
                onControl(params);
            } else if (method.equals("ms.channel.emit") && params.get("event").getAsString().equals("ed.installedApp.get")) {
                record("applist");
                JsonArray list = new JsonArray();
                for (String[] app : APPS) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("appId", app[0]);
                    entry.addProperty("name", app[1]);
                    list.add(entry);
                }
                JsonObject appData = new JsonObject();
                appData.add("data", list);
                sendText(out, event("ed.installedApp.get", appData).toString());
            }
        }
        record("closed");
    }

    private void onControl(JsonObject params) {
        String type = params.get("TypeOfRemote").getAsString();
        if (type.equals("SendRemoteKey")) {
            String cmd = params.get("Cmd").getAsString();
            record((cmd.equals("Release") ? "release:" : "key:") + params.get("DataOfCmd").getAsString());
        } else if (type.equals("SendInputString")) {
            byte[] bytes = Base64.getMimeDecoder().decode(params.get("Cmd").getAsString());
            record("text:" + new String(bytes, StandardCharsets.UTF_8));
        } else if (type.equals("SendInputEnd")) {
            record("end");
        } else if (type.equals("ProcessMouseDevice")) {
            JsonObject position = params.getAsJsonObject("Position");
            record("move:" + position.get("x").getAsInt() + "," + position.get("y").getAsInt());
        }
    }

    private static JsonObject event(String name, JsonObject data) {
        JsonObject event = new JsonObject();
        event.addProperty("event", name);
        event.add("data", data);
        return event;
    }
}
