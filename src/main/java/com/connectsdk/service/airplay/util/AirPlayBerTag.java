/*
 * Wraps a TLV8 type as a value object whose equality and hash are the code itself, so findTlv can
 * match tags by number.
 */
package com.connectsdk.service.airplay.util;

/**
 * One-byte TLV8 type.
 */
public class AirPlayBerTag {
    private final int code;

    public AirPlayBerTag(int code) {
        // Masking makes a negative byte such as -1 equal the parser's unsigned 255.
        this.code = code & 0xFF;
    }

    public int getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AirPlayBerTag && ((AirPlayBerTag) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }
}
