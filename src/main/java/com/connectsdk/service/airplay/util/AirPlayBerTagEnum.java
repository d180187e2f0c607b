/*
 * Names the TLV8 type numbers used in pairing messages; getCode gives the number from which an
 * AirPlayBerTag can be built.
 */
package com.connectsdk.service.airplay.util;

/**
 * TLV8 types of the pairing data.
 */
public enum AirPlayBerTagEnum {
    PairingMethod(0x00),
    Username(0x01),
    Salt(0x02),
    PublicKey(0x03),
    Proof(0x04),
    EncryptedData(0x05),
    Sequence(0x06),
    ErrorCode(0x07),
    BackOff(0x08),
    Signature(0x0A),
    AdditionalData(0x11);

    private final int code;

    AirPlayBerTagEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
