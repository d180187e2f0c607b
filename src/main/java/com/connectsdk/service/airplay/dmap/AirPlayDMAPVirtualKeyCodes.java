package com.connectsdk.service.airplay.dmap;

import java.nio.charset.StandardCharsets;

/**
 * DACP control commands. The first group is sent as "ctrl-int/1/{code}"; SELECT, MENU and
 * TOP_MENU go in a "cmbe" item to controlpromptentry, and PROMPT_UPDATE heads a text entry.
 */
public enum AirPlayDMAPVirtualKeyCodes {
	PLAY ("play"),
	PAUSE ("pause"),
	PLAY_PAUSE ("playpause"),
	PLAY_RESUME ("playresume"),
	STOP ("stop"),
	SKIP_FORWARD ("nextitem"),
	SKIP_BACKWARD ("previtem"),
	VOLUME_UP ("volumeup"),
	VOLUME_DOWN ("volumedown"),
	MUTE ("mutetoggle"),

	SELECT ("select"),
	MENU ("menu"),
	TOP_MENU ("topmenu"),
	PROMPT_UPDATE ("PromptUpdate");

	private final String code;
	AirPlayDMAPVirtualKeyCodes(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public byte[] getBytes() {
		return code.getBytes(StandardCharsets.UTF_8);
	}
}
