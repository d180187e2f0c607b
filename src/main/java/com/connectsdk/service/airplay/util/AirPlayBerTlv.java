package com.connectsdk.service.airplay.util;

/**
 * One TLV8 item, its value already joined from the consecutive items of its type.
 */
public class AirPlayBerTlv {
    private final AirPlayBerTag tag;
    private final byte[] value;

    public AirPlayBerTlv(AirPlayBerTag tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public AirPlayBerTag getTag() {
        return tag;
    }

    public byte[] getBytesValue() {
        return value;
    }

    public int getBytesValueLength() {
        return value.length;
    }
}
