/*
 * Maps remote-control keys and media commands to small integer codes and wraps a code in the map
 * body of an event message. Key and media constants reuse the same numbers, so KEY_UP and PLAY
 * both carry 1, and only the builder method called gives a code its meaning.
 */
package com.connectsdk.service.airplay.companion;

import java.util.HashMap;

public enum AirPlayCompanionKeyCodes {	
   	
	KEY_UP (1),
	KEY_DOWN (2),
	KEY_LEFT (3),
	KEY_RIGHT (4),
	MENU (5),
	SELECT (6),
	HOME (7),
	VOLUME_UP (8),
	VOLUME_DOWN (9),
	SIRI (10),
	SCREEN_SAVER (11),
	POWER (12),
	WAKE_UP (13),
	PLAY_PAUSE (14),
	CHANNEL_UP (15),	
	CHANNEL_DOWN (16),
	GUIDE (17),
	
	PLAY(1),
	PAUSE(2),
	SKIP_FORWARD(3),
	SKIP_BACKWARD(4),
	GET_VOLUME(5),
	SET_VOLUME(6),
	SKIP_BY(7),
	FAST_FORWARD_BEGIN(8),
	FAST_FORWARD_END(9),
	REWIND_BEGIN(10),
	REWIND_END(11),
	GET_CAPTION_SETTINGS(12),
	SET_CAPTION_SETTINGS(13),
	
	MUTE (18);
	
	private final Integer code;
	AirPlayCompanionKeyCodes(int code) {
		this.code = code;
	}
	
	public HashMap<String, Object> getHidEventDataBody(boolean down) {
		HashMap<String, Object> body = new HashMap<String, Object>();
		
		// A press gives state 1 and a release state 2, so KEY_UP with down true yields {_hBtS=1,
		// _hidC=1}.
		int eventState = down ? 1 : 2;
		body.put("_hBtS", eventState);
		body.put("_hidC", code);
		
		return body;
	}
	
	public HashMap<String, Object> getMediaControlEventDataBody() {
		HashMap<String, Object> body = new HashMap<String, Object>();
		
		body.put("_mcc", code);
		
		return body;
	}
}
