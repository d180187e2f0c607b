// Device stand-in: a Google TV speaking Android TV Remote v2 (_androidtvremote2._tcp.local.), for
// GoogleTVV2Service. Messages are the protobufs of src/main/proto/googletvv2, each after a varint
// length. Pairing (6467): request, option and configuration are acknowledged, then it shows a
// 6-hex-digit PIN (getPin) and answers the secret with its ack or STATUS_BAD_SECRET. Remote (6466):
// it sends configure, set-active after the client's configure, RemoteStart started=true and a ping,
// and sendPower sends RemoteStart later. It records e.g. "secret ok", "configure robolectric",
// "set-active 622", "pong 1", "key KEYCODE_DPAD_UP START_LONG", "link vnd.youtube://".
package tv.standin;

import com.connectsdk.etc.helper.BytesUtil;
import com.connectsdk.service.googletvv2.protobuf.PairingMessageOuterClass.PairingConfigurationAck;
import com.connectsdk.service.googletvv2.protobuf.PairingMessageOuterClass.PairingMessage;
import com.connectsdk.service.googletvv2.protobuf.PairingMessageOuterClass.PairingRequestAck;
import com.connectsdk.service.googletvv2.protobuf.PairingMessageOuterClass.PairingSecretAck;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteConfigure;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteDeviceInfo;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteMessage;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemotePingRequest;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteSetActive;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteStart;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.MessageLite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

public class GoogleTvV2 extends GoogleTvStandin {
    public static final String SERVICE_TYPE = "_androidtvremote2._tcp.local.";

    private volatile OutputStream remoteOut;
    private volatile SSLSocket pairingSocket;

    public GoogleTvV2(String name) {
        super(SERVICE_TYPE, name);
    }

    /** A PIN for another code than the one shown: its first byte fits its code, its secret is wrong. */
    public String getWrongPin() throws IOException {
        int code = Integer.parseInt(getPin().substring(2), 16) + 1;
        return pinFor(pairingSocket, new byte[]{(byte) (code >> 8), (byte) code});
    }

    /** Sends RemoteStart with started as the power state to the open remote connection. */
    public void sendPower(boolean started) throws IOException {
        send(remoteOut, RemoteMessage.newBuilder().setRemoteStart(RemoteStart.newBuilder().setStarted(started)).build());
    }

    @Override
    protected void pair(SSLSocket socket) throws IOException {
        pairingSocket = socket;
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        PairingMessage.Builder answer = PairingMessage.newBuilder().setProtocolVersion(2).setStatus(PairingMessage.Status.STATUS_OK);
        for (byte[] data = read(in); data != null; data = read(in)) {
            PairingMessage message = PairingMessage.parseFrom(data);
            if (message.hasPairingRequest()) {
                record("pairing request " + message.getPairingRequest().getClientName());
                send(out, answer.clone().setPairingRequestAck(PairingRequestAck.newBuilder().setServerName("standin")).build());
            } else if (message.hasPairingOption()) {
                record("option " + message.getPairingOption().getInputEncodings(0).getType());
                send(out, answer.clone().setPairingOption(message.getPairingOption()).build());
            } else if (message.hasPairingConfiguration()) {
                record("configuration " + message.getPairingConfiguration().getEncoding().getSymbolLength());
                // The client's symbol_length is only recorded: the code is always two bytes, so
                // the PIN has six hex digits whatever the client configured, unlike a real TV,
                // which follows the configured encoding.
                showPin(socket, 2);
                send(out, answer.clone().setPairingConfigurationAck(PairingConfigurationAck.getDefaultInstance()).build());
            } else if (message.hasPairingSecret()) {
                byte[] secret = message.getPairingSecret().getSecret().toByteArray();
                if (isSecretRight(secret)) {
                    record("secret ok");
                    send(out, answer.clone().setPairingSecretAck(PairingSecretAck.newBuilder().setSecret(ByteString.copyFrom(secret))).build());
                } else {
                    record("secret refused");
                    send(out, PairingMessage.newBuilder().setProtocolVersion(2).setStatus(PairingMessage.Status.STATUS_BAD_SECRET).build());
                }
            }
        }
    }

    @Override
    protected void remote(SSLSocket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        remoteOut = out;
        // The configure message carries fixed values (code1 622, model and vendor "standin"), as
        // does the pairing ack's server name, where a real TV reports its own.
        send(out, RemoteMessage.newBuilder().setRemoteConfigure(RemoteConfigure.newBuilder().setCode1(622)
                .setDeviceInfo(RemoteDeviceInfo.newBuilder().setModel("standin").setVendor("standin"))).build());
        for (byte[] data = read(in); data != null; data = read(in)) {
            RemoteMessage message = RemoteMessage.parseFrom(data);
            if (message.hasRemoteConfigure()) {
                record("configure " + message.getRemoteConfigure().getDeviceInfo().getModel());
                send(out, RemoteMessage.newBuilder().setRemoteSetActive(RemoteSetActive.getDefaultInstance()).build());
            } else if (message.hasRemoteSetActive()) {
                record("set-active " + message.getRemoteSetActive().getActive());
                sendPower(true);
                send(out, RemoteMessage.newBuilder().setRemotePingRequest(RemotePingRequest.newBuilder().setVal1(1)).build());
            } else if (message.hasRemotePingResponse()) {
                record("pong " + message.getRemotePingResponse().getVal1());
            } else if (message.hasRemoteKeyInject()) {
                record("key " + message.getRemoteKeyInject().getKeyCode() + " " + message.getRemoteKeyInject().getDirection());
            } else if (message.hasRemoteAppLinkLaunchRequest()) {
                record("link " + message.getRemoteAppLinkLaunchRequest().getAppLink());
            }
        }
    }

    private static byte[] read(DataInputStream in) throws IOException {
        int first = in.read();
        if (first < 0) return null;
        byte[] data = new byte[CodedInputStream.readRawVarint32(first, in)];
        in.readFully(data);
        return data;
    }

    private static synchronized void send(OutputStream out, MessageLite message) throws IOException {
        byte[] data = message.toByteArray();
        // The length goes out as a single byte. This equals the varint the peer reads only for
        // messages under 128 bytes, so a longer message would be framed differently from a real
        // TV.
        out.write(BytesUtil.joinBytes(new byte[]{(byte) data.length}, data));
        out.flush();
    }
}
