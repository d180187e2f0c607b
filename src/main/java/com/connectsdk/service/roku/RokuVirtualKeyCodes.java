/*
 * Maps remote actions to the key name strings returned by getCode. Codes are not unique: PLAY,
 * PAUSE and PLAY_PAUSE all yield Play, and POWER yields PowerOff while POWER_ON yields PowerOn.
 */
package com.connectsdk.service.roku;

public enum RokuVirtualKeyCodes {
    POWER("PowerOff"),
    POWER_ON("PowerOn"),
    ENTER("Enter"),
    CONFIRM("Select"),
    KEY_LEFT("Left"),
    KEY_RIGHT("Right"),
    KEY_UP("Up"),
    KEY_DOWN("Down"),
    HOME("Home"),
    BACK("Back"),
    PLAY("Play"),
    PAUSE("Play"),
    FAST_FORWARD("Fwd"),
    REWIND("Rev"),
    VOLUME_UP("VolumeUp"),
    VOLUME_DOWN("VolumeDown"),
    MUTE("VolumeMute"),
    CHANNEL_UP("ChannelUp"),
    CHANNEL_DOWN("ChannelDown"),
    INFO("Info"),
    HDMI1("InputHDMI1"),
    HDMI2("InputHDMI2"),
    HDMI3("InputHDMI3"),
    HDMI4("InputHDMI4"),
    TV_ANTENNA_CABLE("InputTuner"),
    AV1("InputAV1"),
    SEARCH("Search"),
    REPEAT("InstantReplay"),
    /**
     * Unlike the other codes, this one ends in an underscore rather than naming a whole key.
     */
    LITERAL("Lit_"),
    PLAY_PAUSE("Play"),
    FIND_REMOTE("FindRemote"),
    GUIDE("Guide"),
    BACKSPACE("Backspace");

    private final String code;

    RokuVirtualKeyCodes(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
