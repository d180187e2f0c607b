/*
 * Each constant holds the key-code string for one remote button. The constant name and the string
 * often differ, so matching must use getCode, not name().
 */
package com.connectsdk.service.samsung;

/**
 * Key codes sent to the TV. The arrow keys and KEY_HOME, KEY_SEARCH and KEY_MENU are the ones the
 * socket clients look for by name.
 */
public enum SamsungVirtualKeyCodes {
    /**
     * The code is spelled as it stands here, with one N.
     */
    ANTENA("KEY_ANTENA"),
    ASPECT_RATIO("KEY_ASPECT"),
    /**
     * BACK sends KEY_RETURN and OK sends KEY_ENTER, not strings built from their names.
     */
    BACK("KEY_RETURN"),
    /**
     * BLUE sends KEY_CYAN.
     */
    BLUE("KEY_CYAN"),
    CHANNEL_DOWN("KEY_CHDOWN"),
    CHANNEL_UP("KEY_CHUP"),
    CH_LIST("KEY_CH_LIST"),
    EXIT("KEY_EXIT"),
    FAST_FORWARD("KEY_FF"),
    GREEN("KEY_GREEN"),
    GUIDE("KEY_GUIDE"),
    HOME("KEY_HOME"),
    /**
     * Each suffixed constant sends a string different from its unsuffixed partner: KEY_CONTENTS
     * versus KEY_HOME, KEY_MANUAL versus KEY_E_MANUAL, KEY_POWEROFF versus KEY_POWER,
     * KEY_DTV_SIGNAL versus KEY_SEARCH.
     */
    HOME_2015("KEY_CONTENTS"),
    INFO("KEY_INFO"),
    KEY_DOWN("KEY_DOWN"),
    KEY_UP("KEY_UP"),
    KEY_LEFT("KEY_LEFT"),
    KEY_RIGHT("KEY_RIGHT"),
    KEY_HDMI("KEY_HDMI"),
    MANUAL("KEY_E_MANUAL"),
    MANUAL_2014("KEY_MANUAL"),
    MENU("KEY_MENU"),
    MUTE("KEY_MUTE"),
    NUMBER_0("KEY_0"),
    NUMBER_1("KEY_1"),
    NUMBER_2("KEY_2"),
    NUMBER_3("KEY_3"),
    NUMBER_4("KEY_4"),
    NUMBER_5("KEY_5"),
    NUMBER_6("KEY_6"),
    NUMBER_7("KEY_7"),
    NUMBER_8("KEY_8"),
    NUMBER_9("KEY_9"),
    OK("KEY_ENTER"),
    PAUSE("KEY_PAUSE"),
    PLAY("KEY_PLAY"),
    POWER("KEY_POWER"),
    POWER_2014("KEY_POWEROFF"),
    PREVIOUS_CHANNEL("KEY_PRECH"),
    RECORD("KEY_REC"),
    RED("KEY_RED"),
    REPEAT("KEY_REPEAT"),
    REWIND("KEY_REWIND"),
    SEARCH("KEY_SEARCH"),
    SEARCH_2015("KEY_DTV_SIGNAL"),
    /**
     * The trailing underscore makes these strings distinct from REWIND's KEY_REWIND and
     * FAST_FORWARD's KEY_FF.
     */
    SKIP_BACKWARD("KEY_REWIND_"),
    SKIP_FORWARD("KEY_FF_"),
    SOURCE("KEY_SOURCE"),
    STATUS("KEY_MORE"),
    STOP("KEY_STOP"),
    SUBTITLE("KEY_SUB_TITLE"),
    THREED("KEY_3D"),
    TOOLS("KEY_TOOLS"),
    TTX_MIX("KEY_TTX_MIX"),
    VOLUME_DOWN("KEY_VOLDOWN"),
    VOLUME_UP("KEY_VOLUP"),
    WWW("KEY_W_LINK"),
    YELLOW("KEY_YELLOW");

    /**
     * The exact text getCode returns; callers send it unchanged, so a typo here sends a different
     * key.
     */
    private final String code;

    SamsungVirtualKeyCodes(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
