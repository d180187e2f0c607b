package com.connectsdk.service.airplay.companion;

/**
 * Each constant's number is the frame type byte that getValue returns.
 */
public enum AirPlayCompanionFrameType {
	PS_Start(3),
	PS_Next(4),
	PV_Start(5),
	PV_Next(6),
	E_OPACK(8);

	private final int value;
	AirPlayCompanionFrameType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
