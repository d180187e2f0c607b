package com.connectsdk.service.airplay.mrp;

import com.connectsdk.etc.helper.BytesUtil;

import java.nio.ByteBuffer;

public enum AirPlayMRPVirtualKeyCodes {

	/**
	 * USB HID usage page and usage of each key: page 1 is Generic Desktop, page 12 is Consumer.
	 */
	KEY_UP (1, 0x8C),
	KEY_DOWN (1, 0x8D),
	KEY_LEFT (1, 0x8B),
	KEY_RIGHT (1, 0x8A),
	MENU (1, 0x86),
	SELECT (1, 0x89),
	WAKE_UP (1, 0x83),
	POWER (1, 0x82),
	HOME (12, 0x40),
	VOLUME_UP (12, 0xE9),
	VOLUME_DOWN (12, 0xEA),
	MUTE (12, 0xE2),
	PLAY (12, 0xB0),
	PAUSE (12, 0xB1),
	PLAY_PAUSE (12, 0xCD),
	FAST_FORWARD (12, 0xB3),
	REWIND (12, 0xB4),
	SKIP_FORWARD (12, 0xB5),
	SKIP_BACKWARD (12, 0xB6);

	/**
	 * A raw keyboard IOHIDEvent: an 8-byte timestamp, the event header, then usage page, usage and
	 * the down flag as big-endian 16-bit values, then the trailer.
	 */
	private static final byte[] EVENT_HEADER = BytesUtil.hexStringToByteArray(
			"438922cf080200000000000000000000010000000000000002000000200000000300000001000000000000");
	private static final byte[] EVENT_TRAILER = BytesUtil.hexStringToByteArray("0000000000000001000000");

	private final int usagePage;
	private final int usage;

	AirPlayMRPVirtualKeyCodes(int usagePage, int usage) {
		this.usagePage = usagePage;
		this.usage = usage;
	}

	public byte[] getHidEventData(boolean down) {
		byte[] key = ByteBuffer.allocate(6).putShort((short) usagePage).putShort((short) usage)
		                       .putShort((short) (down ? 1 : 0)).array();
		return BytesUtil.joinBytes(EVENT_HEADER, key, EVENT_TRAILER);
	}
}
