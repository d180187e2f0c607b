/*
 * Assigns each message kind, event, request or response, its fixed integer 1, 2 or 3, read through
 * getType.
 */
package com.connectsdk.service.airplay.companion;

public enum AirPlayCompanionMessageType {
	EVENT(1),
	REQUEST(2),
	RESPONSE(3);
	
	private final Integer type;
	AirPlayCompanionMessageType(int type) {
		this.type = type;
	}
	
	public Integer getType() {
		return type;
	}
}
