/*
 * Reads and writes unsigned integers as little-endian groups of 7 bits, where the high bit of each
 * byte says another byte follows, and builds length-prefixed byte arrays and ASCII strings on top
 * of that; size and sizeBytes predict encoded lengths without writing anything.
 */
package com.connectsdk.service.airplay.util;

import android.annotation.SuppressLint;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Variable Length Integer
 */
public class AirPlayVarInt {

    /**
     * Example: 0xAC 0x02 decodes to 0x2C, with the continuation bit set, then 2 << 7 = 256, giving
     * 300.
     */
    public static long decode(ByteBuffer bytes) {
        long int_value = 0;
        int shift = 0;
        long b;
        do {
            b = bytes.get() & 0xFF;
            int_value |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return int_value;
    }

    @SuppressLint("NewApi")
    public static String decodeAscii(ByteBuffer bytes_buffer) {
        return new String(decodeBytes(bytes_buffer), StandardCharsets.US_ASCII);
    }

    public static byte[] decodeBytes(ByteBuffer bytes_buffer) {
        long length = decode(bytes_buffer);
        // The decoded length is checked against the bytes left in the buffer before allocating, so
        // an oversized prefix fails without reading.
        if (length < 0 || length > bytes_buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] bytes = new byte[(int) length];
        bytes_buffer.get(bytes);
        return bytes;
    }

    public static void encode(ByteBuffer bytes_buffer, long int_value) {
        // Example: 300 writes 0xAC (low 7 bits with the continuation bit set), shifts to 2, then
        // writes 0x02.
        while (int_value > 0x7FL) {
            long b = (int_value & 0x7FL) | 0x80L;
            bytes_buffer.put((byte) b);
            int_value >>>= 7;
        }
        bytes_buffer.put((byte) (int_value & 0x7FL));
    }

    @SuppressLint("NewApi")
    public static void encodeAscii(ByteBuffer bytes_buffer, String value) {
        encodeBytes(bytes_buffer, value.getBytes(StandardCharsets.US_ASCII));
    }

    public static void encodeBytes(ByteBuffer bytes_buffer, byte[] value) {
        AirPlayVarInt.encode(bytes_buffer, value.length);
        bytes_buffer.put(value);
    }

    public static int sizeBytes(byte[] value) {
        return AirPlayVarInt.size(value.length) + value.length;
    }

    private AirPlayVarInt() {
    }

    /**
     * Counts the bytes encode would write: 127 needs 1, and 300 needs 2.
     */
    public static int size(long int_value) {
        int bits;
        for (bits = 1; int_value > 0x7FL; int_value >>>= 7) {
            bits += 1;
        }
        return bits;
    }
}
