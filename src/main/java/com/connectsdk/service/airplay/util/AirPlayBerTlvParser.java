/*
 * Turns a TLV8 byte array into a list of items in arrival order, rejoining long values split
 * across items, and finds the first item of a given type.
 */
package com.connectsdk.service.airplay.util;

import com.connectsdk.etc.helper.BytesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads TLV8. An item of 255 bytes followed by one of the same type is joined with it.
 */
public class AirPlayBerTlvParser {

    /**
     * Returns null when the data is null or ends inside an item.
     */
    public List<AirPlayBerTlv> parse(byte[] data) {
        if (data == null) {
            return null;
        }
        List<AirPlayBerTlv> tlvs = new ArrayList<>();
        int pos = 0;
        int lastCode = -1;
        int lastLength = 0;
        while (pos < data.length) {
            // A type byte with no length byte after it is a cut header.
            if (pos + 2 > data.length) {
                return null;
            }
            int code = data[pos] & 0xFF;
            int length = data[pos + 1] & 0xFF;
            pos += 2;
            if (pos + length > data.length) {
                return null;
            }
            byte[] value = Arrays.copyOfRange(data, pos, pos + length);
            pos += length;
            // The raw length of the previous piece decides the join. For example, type 5 with 255
            // bytes, then type 5 with 10 bytes, gives one 265-byte item. A further piece would
            // join only if the 10 had been 255.
            if (code == lastCode && lastLength == 255) {
                AirPlayBerTlv last = tlvs.remove(tlvs.size() - 1);
                value = BytesUtil.joinBytes(last.getBytesValue(), value);
            }
            tlvs.add(new AirPlayBerTlv(new AirPlayBerTag(code), value));
            lastCode = code;
            lastLength = length;
        }
        return tlvs;
    }

    /**
     * A null list, as parse returns on bad data, reads as a missing item. When a type repeats
     * without joining, the first item wins.
     */
    public AirPlayBerTlv findTlv(List<AirPlayBerTlv> tlvs, AirPlayBerTag tag) {
        if (tlvs == null) {
            return null;
        }
        for (AirPlayBerTlv tlv : tlvs) {
            if (tlv.getTag().equals(tag)) {
                return tlv;
            }
        }
        return null;
    }
}
