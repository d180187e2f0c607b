// Device stand-in: a Google TV speaking Android TV Remote v1 (_androidtvremote._tcp.local.), for
// GoogleTVV1Service. Pairing (6467) is JSON after a 4-byte length: request (10), option (20) and
// configuration (30) are answered with 11, 20 and 31, then it shows a 4-hex-digit PIN (getPin) and
// answers the secret (40, Base64) with 41 or status 402. Remote (6466) is binary; it sends nothing
// (no pings) and records, as far as the client's blank headers let it tell them apart, keys
// (1,2,...: "key 19 press"), links (1,16,0,length: "link <component>") and anything else as
// "configure <text>".
package tv.standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.SSLSocket;

public class GoogleTvV1 extends GoogleTvStandin {
    public static final String SERVICE_TYPE = "_androidtvremote._tcp.local.";

    public GoogleTvV1(String name) {
        super(SERVICE_TYPE, name);
    }

    @Override
    protected void pair(SSLSocket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        try {
            while (true) {
                byte[] body;
                try {
                    body = new byte[in.readInt()];
                } catch (EOFException e) {
                    return;
                }
                in.readFully(body);
                JSONObject message = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject payload = message.optJSONObject("payload");
                JSONObject answer = new JSONObject().put("protocol_version", 1).put("status", 200);
                switch (message.getInt("type")) {
                    case 10:
                        record("pairing request " + payload.getString("client_name"));
                        send(out, answer.put("type", 11));
                        break;
                    case 20:
                        record("option " + payload.getJSONArray("input_encodings").getJSONObject(0).getInt("type"));
                        send(out, answer.put("type", 20).put("payload", payload));
                        break;
                    case 30:
                        record("configuration " + payload.getJSONObject("encoding").getInt("symbol_length"));
                        // The symbol_length the client configured is only recorded here: the code
                        // is always one byte, so the PIN has four hex digits whatever the client
                        // asked for, whereas a real TV sizes its PIN from the configured encoding.
                        showPin(socket, 1);
                        send(out, answer.put("type", 31));
                        break;
                    case 40:
                        byte[] secret = Base64.getMimeDecoder().decode(payload.getString("secret"));
                        if (isSecretRight(secret)) {
                            record("secret ok");
                            send(out, answer.put("type", 41).put("payload", new JSONObject()
                                    .put("secret", Base64.getEncoder().encodeToString(secret))));
                        } else {
                            record("secret refused");
                            send(out, answer.put("status", 402));
                        }
                        break;
                    default:
                        record("pairing " + message);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void remote(SSLSocket socket) throws IOException {
        InputStream in = socket.getInputStream();
        byte[] chunk = new byte[4096];
        for (int n = in.read(chunk); n >= 0; n = in.read(chunk)) {
            byte[] data = Arrays.copyOf(chunk, n);
            while (data.length > 0) {
                int used = data.length;
                if (data.length >= 20 && data[0] == 1 && data[1] == 2) {
                    record("key " + (data[19] & 0xFF) + (data[15] == 0 ? " press" : " release"));
                    used = 20;
                } else if (data.length >= 4 && data[0] == 1 && data[1] == 16) {
                    used = Math.min(data.length, 4 + (data[3] & 0xFF));
                    record("link " + new String(data, 4, used - 4, StandardCharsets.UTF_8));
                } else {
                    record("configure " + new String(data, StandardCharsets.UTF_8));
                }
                data = Arrays.copyOfRange(data, used, data.length);
            }
        }
    }

    private static void send(OutputStream out, JSONObject message) throws IOException {
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array());
        out.flush();
    }
}
