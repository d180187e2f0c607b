/*
 * Holds fixed, human-readable messages as public string constants for failures while pairing or
 * verifying a connection; the class has no behavior and is only read for its fields.
 */
package com.connectsdk.service.airplay;

public class AirPlayErrorCodes {
	public static final String AIRPLAY_ERROR_CONNECT_DURING_PAIRING = "Error occurred during pairing. Any of parameters doesn't fit constraints";
	public static final String AIRPLAY_ERROR_CONNECT_BACK_OFF = "You've attempt to pair too recently. Invalid pin code. Wait some time";
	public static final String AIRPLAY_ERROR_CONNECT_REBOOT = "Try rebooting your Apple TV.";
	public static final String AIRPLAY_ERROR_CONNECT_DURING_VERIFICATION = "Error occurred during verification previous connection";
}
