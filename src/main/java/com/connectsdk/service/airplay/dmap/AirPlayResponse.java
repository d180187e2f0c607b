package com.connectsdk.service.airplay.dmap;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The items of one DMAP level by tag. A container is parsed when getNested asks for it.
 */
public class AirPlayResponse {
    private final Map<String, byte[]> items;

    AirPlayResponse(Map<String, byte[]> items) {
        this.items = items;
    }

    /**
     * The container under the tag, or null if absent; throws if its content is not DMAP.
     */
    public AirPlayResponse getNested(String tag) {
        byte[] value = items.get(tag);
        return value == null ? null : AirPlayResponseParser.performParse(value);
    }

    /**
     * The UTF-8 string under the tag, or null if absent.
     */
    public String getString(String tag) {
        byte[] value = items.get(tag);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /**
     * The unsigned big-endian number under the tag in decimal, or null if absent.
     */
    public String getNumberString(String tag) {
        byte[] value = items.get(tag);
        return value == null ? null : Long.toUnsignedString(toLong(value));
    }

    /**
     * The unsigned big-endian number under the tag, or 0 if absent.
     */
    public long getNumberLong(String tag) {
        byte[] value = items.get(tag);
        return value == null ? 0 : toLong(value);
    }

    private static long toLong(byte[] value) {
        if (value.length > 8) {
            throw new IllegalArgumentException("DMAP number of " + value.length + " bytes");
        }
        long number = 0;
        for (byte b : value) {
            number = (number << 8) | (b & 0xFF);
        }
        return number;
    }
}
