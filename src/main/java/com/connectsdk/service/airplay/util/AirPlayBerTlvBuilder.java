package com.connectsdk.service.airplay.util;

import java.io.ByteArrayOutputStream;

/**
 * Writes TLV8: a type byte, a length byte and the value. A value over 255 bytes is split into
 * consecutive items of the same type.
 */
public class AirPlayBerTlvBuilder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public AirPlayBerTlvBuilder addByte(AirPlayBerTag tag, byte value) {
        return addBytes(tag, new byte[]{value});
    }

    public AirPlayBerTlvBuilder addBytes(AirPlayBerTag tag, byte[] value) {
        int offset = 0;
        do {
            int length = Math.min(255, value.length - offset);
            out.write(tag.getCode());
            out.write(length);
            out.write(value, offset, length);
            offset += length;
        } while (offset < value.length);
        return this;
    }

    public byte[] buildArray() {
        return out.toByteArray();
    }
}
