/*
 * Round-trips the AirPlay codecs on fixed data: TLV8 building and parsing, including values over
 * 255 bytes split into several items, OPACK packing of maps, numbers, strings, byte arrays and
 * UUIDs, the varint length prefix, and ChaCha sealing and opening. filled() gives each check a
 * repeatable, non-uniform byte pattern, so a value that is reordered, shifted or cut shows as a
 * mismatch.
 */
package com.connectsdk.service.airplay.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import com.connectsdk.etc.helper.BytesUtil;
import com.connectsdk.service.airplay.general.AirPlayChaChaDecoder;
import com.connectsdk.service.airplay.general.AirPlayChaChaEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AirPlayCodecsTest {

    /**
     * Wraps an enum's code as the tag the builder and parser take.
     */
    private static AirPlayBerTag tag(AirPlayBerTagEnum e) {
        return new AirPlayBerTag(e.getCode());
    }

    /**
     * Byte i is i*7+1 cut to a byte, e.g. 1, 8, 15, and index 37 gives 260, which becomes 4; the
     * pattern repeats every 256 bytes.
     */
    private static byte[] filled(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 7 + 1);
        return bytes;
    }

    @Test
    public void tlv8SplitsLongValuesAndJoinsThemAgain() {
        // 384 bytes is more than the 255 one item can hold, so the key must be split; the 64-byte
        // proof fits in one item.
        byte[] key = filled(384);
        byte[] proof = filled(64);
        byte[] data = new AirPlayBerTlvBuilder()
                .addByte(tag(AirPlayBerTagEnum.Sequence), (byte) 3)
                .addBytes(tag(AirPlayBerTagEnum.PublicKey), key)
                .addBytes(tag(AirPlayBerTagEnum.Proof), proof)
                .buildArray();

        // 3 bytes of sequence, then 255 + 129 bytes of key as two items, then the proof
        assertEquals(3 + 2 + 255 + 2 + 129 + 2 + 64, data.length);
        // Index 3 follows the 3-byte sequence item, so it holds the key's tag, asserted as 3, and
        // index 4 holds the first chunk's length, 255.
        assertEquals(3, data[3]);
        assertEquals((byte) 255, data[4]);
        // 3 + 257 = 260 skips the sequence item and the 2 + 255 bytes of the first chunk, landing
        // on the second chunk's tag with its length 129 next, and 255 + 129 = 384.
        assertEquals(3, data[3 + 257]);
        assertEquals((byte) 129, data[3 + 258]);

        AirPlayBerTlvParser parser = new AirPlayBerTlvParser();
        List<AirPlayBerTlv> tlvs = parser.parse(data);
        // The two key chunks come back as one item, so there are three items in all.
        assertEquals(3, tlvs.size());
        assertArrayEquals(key, parser.findTlv(tlvs, tag(AirPlayBerTagEnum.PublicKey)).getBytesValue());
        assertEquals(64, parser.findTlv(tlvs, tag(AirPlayBerTagEnum.Proof)).getBytesValueLength());
        assertArrayEquals(new byte[]{3}, parser.findTlv(tlvs, tag(AirPlayBerTagEnum.Sequence)).getBytesValue());
        // findTlv gives null for a tag that is absent.
        assertNull(parser.findTlv(tlvs, tag(AirPlayBerTagEnum.ErrorCode)));
        // data that ends inside an item is refused
        assertNull(parser.parse(Arrays.copyOf(data, 100)));
    }

    @Test
    public void opackAndVarIntRoundTripWhatTheServicesSend() {
        Map<String, Object> additional = new HashMap<>();
        additional.put("model", "Pixel");
        additional.put("wifiMAC", new byte[]{});
        Map<String, Object> params = new HashMap<>();
        params.put("_pd", filled(400));
        params.put("_pwTy", 1);
        params.put("_idsID", filled(36));
        params.put("_bundleID", "com.example.application.with.long.id");
        params.put("_i", 512);
        params.put("_t", true);
        params.put("_c", additional);

        // .first is the value read; the Pair's second holds any bytes left over.
        Map<?, ?> back = (Map<?, ?>) AirPlayOPACK.unpack(AirPlayOPACK.pack(params)).first;
        assertEquals(params.size(), back.size());
        assertArrayEquals(filled(400), (byte[]) back.get("_pd"));
        assertArrayEquals(filled(36), (byte[]) back.get("_idsID"));
        // Numbers are read through Number, so the check holds whatever integer type unpack
        // returns.
        assertEquals(1, ((Number) back.get("_pwTy")).intValue());
        assertEquals(512, ((Number) back.get("_i")).intValue());
        assertEquals(true, back.get("_t"));
        assertEquals("com.example.application.with.long.id", back.get("_bundleID"));
        Map<?, ?> nested = (Map<?, ?>) back.get("_c");
        assertEquals("Pixel", nested.get("model"));
        // An empty byte array inside a nested map comes back as an empty array.
        assertEquals(0, ((byte[]) nested.get("wifiMAC")).length);

        // MRP frames: a varint length prefix, read back as AirPlayMRPService does
        for (int length : new int[]{0, 127, 128, 300, 70000}) {
            // The buffer is sized by BytesUtil.size for the value being encoded.
            ByteBuffer bb = ByteBuffer.allocate(BytesUtil.size(length));
            AirPlayVarInt.encode(bb, length);
            assertEquals(length, BytesUtil.decode(bb.array()));
            // encode moved the position past the varint; rewind lets AirPlayVarInt.decode read it
            // from the start.
            bb.rewind();
            assertEquals(length, AirPlayVarInt.decode(bb));
        }
    }

    @Test
    public void opackCarriesLongStringsAndBytesUuidsAndTwoByteLengthsFrom0x8000() {
        // over 32767 bytes a string or byte array takes a 3-byte length
        Map<String, Object> params = new HashMap<>();
        // 40000 'a' characters, made by replacing each zero char of a fresh array.
        params.put("text", new String(new char[40000]).replace('\0', 'a'));
        params.put("data", filled(40000));
        Map<?, ?> back = (Map<?, ?>) AirPlayOPACK.unpack(AirPlayOPACK.pack(params)).first;
        assertEquals(params.get("text"), back.get("text"));
        assertArrayEquals(filled(40000), (byte[]) back.get("data"));

        UUID uuid = UUID.fromString("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0");
        // A UUID comes back as an equal UUID object.
        assertEquals(uuid, AirPlayOPACK.unpack(AirPlayOPACK.pack(uuid)).first);

        // a peer's 2-byte length of 0x8000 is read unsigned, and what follows is left over
        Pair<Object, byte[]> read = AirPlayOPACK.unpack(BytesUtil.joinBytes(
                new byte[]{(byte) 0x92, 0x00, (byte) 0x80}, filled(0x8000), new byte[]{0x01}));
        // Bytes 0x00 0x80, low byte first, give 0x8000 = 32768, which a signed 16-bit read would
        // make negative; the value read is a byte array of that length.
        assertArrayEquals(filled(0x8000), (byte[]) read.first);
        // The trailing 0x01 is not part of the value and is returned as read.second.
        assertArrayEquals(new byte[]{0x01}, read.second);
    }

    @Test
    public void chaChaWithA12ByteNonceSealsAndOpensWithoutAssociatedDataAndFailsAsNull() {
        byte[] key = filled(32);
        byte[] nonce = filled(12);
        byte[] sealed = new AirPlayChaChaEncoder(nonce, key).encodeCiphertext("hello".getBytes());
        // Sealing adds 16 bytes to the plaintext, so "hello" gives 5 + 16 = 21.
        assertEquals(5 + 16, sealed.length);
        assertArrayEquals("hello".getBytes(), new AirPlayChaChaDecoder(nonce, key).decodeCiphertext(sealed));

        // a cipher that could not be set up (ChaCha20 takes a 32-byte key) seals nothing
        assertNull(new AirPlayChaChaEncoder(nonce, filled(16)).encodeCiphertext("hello".getBytes(), filled(4)));
    }
}
