// Device stand-in for a legacy (2012-2013, E/F series) Samsung TV (no outside code): the remote
// protocol on TCP 127.0.0.1:55000. Each frame is 0x00, the app string and the payload, each with a
// two-byte little-endian length. It grants (or denies) access and records keys, text and touch.
package tv.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SamsungLegacyTv extends SamsungStandin {

    private static final byte[] APP = "iapp.samsung".getBytes(StandardCharsets.ISO_8859_1);

    public SamsungLegacyTv() {
        this("UE40F6400");
    }

    public SamsungLegacyTv(String modelName) {
        super("[TV] Samsung legacy stand-in", modelName);
    }

    @Override
    protected void open() throws IOException {
        listen(55000, false, this::serve);
    }

    private void serve(Socket socket, InputStream in, OutputStream out) throws IOException {
        int first;
        while ((first = in.read()) >= 0) {
            if (first != 0x00) {
                continue;
            }
            readFully(in, readShort(in));
            int length = readShort(in);
            byte[] head = readFully(in, 2);
            if (head[0] == 0x01 && head[1] == 0x00) {
                // text: its length field counts the characters, so the base64 length is used
                byte[] base64 = readFully(in, readShort(in));
                String text = new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
                record("text:" + text);
                continue;
            }
            byte[] rest = readFully(in, length - 2);
            if (head[0] == 0x64 && head[1] == 0x00) {
                record("auth");
                out.write(frame(new byte[]{0x64, 0x00, (byte) (allow ? 0x01 : 0x00), 0x00}));
                out.flush();
            } else if (head[0] == 0x00 && head[1] == 0x00) {
                int size = (rest[1] & 0xff) | ((rest[2] & 0xff) << 8);
                byte[] code = Base64.getMimeDecoder().decode(new String(rest, 3, size, StandardCharsets.ISO_8859_1));
                record("key:" + new String(code, StandardCharsets.UTF_8));
            } else if (head[0] == 0x04) {
                record("end");
            } else if (head[0] == 0x07 && rest[0] == 0x0d) {
                record("move:" + intAt(rest, 4) + "," + intAt(rest, 8));
            } else if (head[0] == 0x07 && rest[0] == 0x0c) {
                record("release");
            }
        }
    }

    /** The little-endian int at offset, as the touch frames carry x and y. */
    private static int intAt(byte[] b, int offset) {
        return ByteBuffer.wrap(b, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static int readShort(InputStream in) throws IOException {
        byte[] b = readFully(in, 2);
        return (b[0] & 0xff) | ((b[1] & 0xff) << 8);
    }

    private static byte[] frame(byte[] payload) {
        byte[] frame = new byte[1 + 2 + APP.length + 2 + payload.length];
        frame[1] = (byte) APP.length;
        System.arraycopy(APP, 0, frame, 3, APP.length);
        frame[3 + APP.length] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 5 + APP.length, payload.length);
        return frame;
    }
}
