package com.connectsdk.service.airplay.dmap;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a DMAP body: items of a 4-character tag, a 4-byte big-endian length and the value.
 * Values are kept raw; AirPlayResponse reads one as a container, a string or a number when asked.
 */
public class AirPlayResponseParser {

    /**
     * Throws IllegalArgumentException when the data is null or an item runs past its end.
     */
    public static AirPlayResponse performParse(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("No DMAP data");
        }
        Map<String, byte[]> items = new LinkedHashMap<>();
        int pos = 0;
        while (pos < data.length) {
            if (pos + 8 > data.length) {
                throw new IllegalArgumentException("DMAP item header cut at " + pos);
            }
            String tag = new String(data, pos, 4, StandardCharsets.ISO_8859_1);
            long length = ((data[pos + 4] & 0xFFL) << 24) | ((data[pos + 5] & 0xFF) << 16)
                    | ((data[pos + 6] & 0xFF) << 8) | (data[pos + 7] & 0xFF);
            pos += 8;
            if (length > data.length - pos) {
                throw new IllegalArgumentException("DMAP item " + tag + " runs past the end");
            }
            byte[] value = Arrays.copyOfRange(data, pos, pos + (int) length);
            pos += (int) length;
            // a repeated tag keeps its first value
            items.putIfAbsent(tag, value);
        }
        return new AirPlayResponse(items);
    }
}
