/*
 * Names a fixed set of remote-control key commands as enum constants, grouped by comments into
 * power, number pad, directional navigation, menu, media, channel and volume, color and TV keys,
 * with the rest ungrouped after PAP. The enum declares no fields, constructors or methods, so each
 * constant carries nothing beyond its name and its position in declaration order.
 */
package com.connectsdk.service.capability;

/**
 * ordinal(), compareTo and values() follow declaration order, and valueOf(String) needs the exact
 * constant name, so reordering or renaming constants changes anything stored by position or by
 * name, while appending at the end keeps every existing ordinal.
 */
public enum KeyCode {
    
    // Input Commands
    POWER,
    POWER_ON,
    
    // Number Pad Commands
    NUM_0,
    /**
     * Together with NUM_0 just above, the digit keys run contiguously in digit order, so
     * values()[NUM_0.ordinal() + 3] is NUM_3; inserting a constant among them would shift that
     * offset.
     */
    NUM_1,
    NUM_2,
    NUM_3,
    NUM_4,
    NUM_5,
    NUM_6,
    NUM_7,
    NUM_8,
    NUM_9,
    NUMBER_11,
    NUMBER_12,
    DASH, 
    ENTER,
    
    // D-Pad Navigation Commands
    KEY_LEFT,
    KEY_RIGHT,
    KEY_UP,
    KEY_DOWN,
    
    KEY_HDMI,
    
    // Menu Commands
    HOME,
    MENU,
    BACK,
    TOOLS,
    INFO, 
    GUIDE,
    EXIT,
    PREVIOUS_CHANNEL,
    SOURCE,
    SEARCH,
    MANUAL,
    STATUS,
    WWW,
    THREED,
    SUBTITLE,

    // Media Control Commands
    TTX_MIX,
    ANTENA,
    CH_LIST,
    PLAY,
    PAUSE,
    STOP,
    FAST_FORWARD,
    REWIND,
    SKIP_FORWARD,
    SKIP_BACKWARD,
    RECORD,
    REPEAT,
    OPTIONS,
    MEDIA,
    
    // Channel & Volume Commands
    VOLUME_UP,
    VOLUME_DOWN,
    MUTE,
    CHANNEL_UP,
    CHANNEL_DOWN,
    
    // Color Commands
    BLUE,
    GREEN,
    RED,
    YELLOW,
    ENERGY_SAVE,
    
    // TV Commands
    AV_MODE,
    QUICK_MENU,
    PROGRAM_LIST,
    QUICK_VIEW,
    TELE_TEXT,
    TEXT_OPTION,
    MARK,
    SIMPLINK,
    FAVORITE_CHANNEL,
    MY_APPS,
    PICTURE_MODE,
    CONFIRM,
    CLOSED_CAPTION,
    WIDE,
    EPG,
    PAP,
    
    TEN_KEY,
    BSCS,
    DDATA,
    SHOPREMOTECONTROLFORCEDDYNAMIC,
    CS,
    BS,
    DOT,
    MEDIA_AUDIO_TRACK,
    AUDIO,
    TV_ANTENNA_CABLE,
    WAKE_UP,
    SLEEP,
    SLEEP_TIMER,
    DISPLAY,
    JUMP,
    PICOFF,
    PICTUREOFF,    
    AV1,
    COMPONENT1,
    TV,
    TV_INPUT,
    DIGITAL,
    FLASHPLUS,
    FLASHMINUS,
    DEMOMODE,
    ANALOG,
    DIGITALTOGGLE,
    DEMOSURROUND,
    AD_STAR,
    AUDIOMIXUP,
    AUDIOMIXDOWN,
    PHOTOFRAME,
    TV_RADIO,
    SYNC_MENU,
    HDMI1,
    HDMI2,
    HDMI3,
    HDMI4,
    TOP_MENU,
    POPUP_MENU,
    ONETOUCHTIMEREC,
    ONETOUCHVIEW,
    DUX,
    FOOTBALLMODE,
    NETFLIX,
    ASSISTS,
    FEATUREDAPP,
    FEATUREDAPPVOD,
    GOOGLEPLAY,
    ACTIONMENU,
    SETTINGS,
    HELP,
    TV_SATELLITE,
    WIRELESSSUBWOOFER,
    ANDROIDMENU,
    DPAD_CENTER,
    
    KEY_CURSOR_LEFT,
    KEY_CURSOR_RIGHT,
    KEY_CURSOR_UP,
    KEY_CURSOR_DOWN,
    LASTVIEW,
    ASPECT_RATIO,
    ONLINE,
    AMBILIGHTONOFF,
    WATCHTV,
    ADJUST,

    VIEWMODE,

    PLAY_PAUSE,
    BACKSPACE,

    FIND_REMOTE,
    LITERAL,

    COMPONENT2

}
