package com.zallevex.remotie;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static int anim_in_bottom_to_top = 2130771980;
        public static int anim_in_right_to_left = 2130771981;
        public static int anim_out_top_to_bottom = 2130771982;
    }

    public static final class animator {
        private animator() {
        }

        public static int btn_shadow_5_animator = 2130837504;
    }

    public static final class attr {
        private attr() {
        }

        public static int delimiterSize = 2130969028;
        public static int itemSize = 2130969280;
    }

    public static final class bool {
        private bool() {
        }

        public static int isLeftToRight = 2131034117;
        public static int isTablet = 2131034118;
    }

    public static final class color {
        private color() {
        }

        public static int background_color = 2131099714;
        public static int background_color_2 = 2131099715;
        public static int blue_transparent_30 = 2131099721;
        public static int colorAccent = 2131099740;
        public static int colorPrimary = 2131099741;
        public static int colorPrimaryDark = 2131099742;
        public static int color_blue = 2131099743;
        public static int color_blue_1 = 2131099744;
        public static int color_blue_2 = 2131099745;
        public static int color_blue_4 = 2131099746;
        public static int color_dark_1 = 2131099747;
        public static int color_dark_2 = 2131099748;
        public static int color_dark_4 = 2131099749;
        public static int color_green = 2131099750;
        public static int color_green_2 = 2131099751;
        public static int color_red = 2131099752;
        public static int color_yellow = 2131099753;
        public static int color_yellow_2 = 2131099754;
        public static int green_2 = 2131099838;
        public static int green_3 = 2131099839;
        public static int green_4 = 2131099840;
        public static int grey_1 = 2131099841;
        public static int grey_2 = 2131099842;
        public static int grey_3 = 2131099843;
        public static int grey_4 = 2131099844;
        public static int grey_color_2 = 2131099845;
        public static int main_blue = 2131100309;
        public static int main_store_color = 2131100310;
        public static int main_store_color_pressed = 2131100311;
        public static int rate_popup_button_text_color = 2131100631;
        public static int rate_popup_text_color = 2131100632;
        public static int textColorWhite = 2131100646;
        public static int white = 2131100703;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int store_fragment_margin_0dp = 2131166345;
        public static int store_fragment_margin_5dp = 2131166346;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int backround_premium = 2131230989;
        public static int blue_circle = 2131231117;
        public static int btn_remote_nav_backward_selector = 2131231126;
        public static int btn_remote_nav_forward_selector = 2131231127;
        public static int btn_remote_nav_left_selector = 2131231128;
        public static int btn_remote_nav_play_selector = 2131231129;
        public static int btn_remote_nav_up_selector = 2131231130;
        public static int btn_remote_normal = 2131231131;
        public static int btn_remote_normal_2 = 2131231132;
        public static int btn_remote_normal_3 = 2131231133;
        public static int btn_remote_normal_4 = 2131231134;
        public static int btn_remote_pressed = 2131231135;
        public static int btn_remote_pressed_2 = 2131231136;
        public static int btn_remote_pressed_3 = 2131231137;
        public static int btn_remote_pressed_4 = 2131231138;
        public static int btn_remote_selector = 2131231139;
        public static int btn_remote_selector_2 = 2131231140;
        public static int btn_remote_selector_3 = 2131231141;
        public static int btn_remote_selector_4 = 2131231142;
        public static int btn_send_feedback = 2131231143;
        public static int dots_selector = 2131231183;
        public static int ic_app_item = 2131231318;
        public static int ic_arrow_up = 2131231320;
        public static int ic_backward = 2131231321;
        public static int ic_chevron = 2131231328;
        public static int ic_chevron_down = 2131231329;
        public static int ic_close_store = 2131231332;
        public static int ic_crown = 2131231333;
        public static int ic_disconnect = 2131231334;
        public static int ic_enter = 2131231335;
        public static int ic_fast_backward_normal = 2131231336;
        public static int ic_fast_backward_pressed = 2131231337;
        public static int ic_fast_forward_normal = 2131231338;
        public static int ic_fast_forward_pressed = 2131231339;
        public static int ic_feature_apps = 2131231340;
        public static int ic_feature_colored = 2131231341;
        public static int ic_feature_keyboard = 2131231342;
        public static int ic_feature_playback = 2131231343;
        public static int ic_feature_remove_ads = 2131231344;
        public static int ic_feature_touchpad = 2131231345;
        public static int ic_forward = 2131231346;
        public static int ic_info_square = 2131231347;
        public static int ic_launcher_background = 2131231349;
        public static int ic_like = 2131231350;
        public static int ic_logo = 2131231351;
        public static int ic_logo_premium = 2131231352;
        public static int ic_menu = 2131231356;
        public static int ic_minus = 2131231357;
        public static int ic_monitor = 2131231358;
        public static int ic_nav_left_normal = 2131231364;
        public static int ic_nav_left_pressed = 2131231365;
        public static int ic_nav_up_normal = 2131231366;
        public static int ic_nav_up_pressed = 2131231367;
        public static int ic_pause = 2131231368;
        public static int ic_play_interaction = 2131231369;
        public static int ic_play_normal = 2131231370;
        public static int ic_play_pressed = 2131231371;
        public static int ic_plus = 2131231372;
        public static int ic_power = 2131231373;
        public static int ic_privacy = 2131231374;
        public static int ic_radio_normal = 2131231375;
        public static int ic_radio_selected = 2131231376;
        public static int ic_slice_center = 2131231378;
        public static int ic_slice_left_shape = 2131231379;
        public static int ic_slice_right_shape = 2131231380;
        public static int ic_star = 2131231381;
        public static int ic_touch = 2131231382;
        public static int ic_touch_area = 2131231383;
        public static int ic_welcome = 2131231384;
        public static int ic_widget_3x1 = 2131231385;
        public static int ic_widget_3x2 = 2131231386;
        public static int ic_widget_amazon = 2131231387;
        public static int ic_widget_apple_tv = 2131231388;
        public static int ic_widget_disney = 2131231389;
        public static int ic_widget_netflix = 2131231390;
        public static int ic_widget_spotify = 2131231391;
        public static int ic_widget_youtube = 2131231392;
        public static int item_ripple_shape = 2131231405;
        public static int nav_item_ripple = 2131231716;
        public static int ripple_circle = 2131231734;
        public static int ripple_default = 2131231735;
        public static int seekbar_background = 2131231736;
        public static int selector_store_button_v1 = 2131231737;
        public static int shape_btn_ripple = 2131231738;
        public static int shape_expand = 2131231739;
        public static int shape_input = 2131231740;
        public static int shape_item_app_ripple = 2131231741;
        public static int shape_rounded_grey_for_text = 2131231742;
        public static int shape_rounded_v1_normal = 2131231743;
        public static int shape_rounded_v1_pressed = 2131231744;
        public static int shape_send_feedback_normal = 2131231745;
        public static int shape_send_feedback_pressed = 2131231746;
        public static int store_checked_btn_selector = 2131231747;
        public static int tab_default_dot = 2131231748;
        public static int tab_selected_dot = 2131231749;
    }

    public static final class font {
        private font() {
        }

        public static int open_sans_bold = 2131296265;
        public static int open_sans_extrabold = 2131296266;
        public static int open_sans_light = 2131296267;
        public static int open_sans_regular = 2131296268;
        public static int open_sans_semibold = 2131296269;
        public static int roboto_bold = 2131296270;
        public static int roboto_condensed_bold = 2131296271;
        public static int roboto_light = 2131296272;
    }

    public static final class id {
        private id() {
        }

        public static int btn_amazon = 2131362011;
        public static int btn_apple_tv = 2131362012;
        public static int btn_cancel = 2131362013;
        public static int btn_close = 2131362015;
        public static int btn_close_purchased = 2131362016;
        public static int btn_continue = 2131362017;
        public static int btn_disconnect = 2131362021;
        public static int btn_disney = 2131362022;
        public static int btn_interaction_keypad = 2131362024;
        public static int btn_menu = 2131362025;
        public static int btn_netflix = 2131362026;
        public static int btn_ok = 2131362027;
        public static int btn_premium = 2131362028;
        public static int btn_privacy = 2131362029;
        public static int btn_rate_app = 2131362030;
        public static int btn_remote_0 = 2131362031;
        public static int btn_remote_1 = 2131362032;
        public static int btn_remote_2 = 2131362033;
        public static int btn_remote_3 = 2131362034;
        public static int btn_remote_4 = 2131362035;
        public static int btn_remote_5 = 2131362036;
        public static int btn_remote_6 = 2131362037;
        public static int btn_remote_7 = 2131362038;
        public static int btn_remote_8 = 2131362039;
        public static int btn_remote_9 = 2131362040;
        public static int btn_remote_apps = 2131362041;
        public static int btn_remote_back = 2131362042;
        public static int btn_remote_blue = 2131362043;
        public static int btn_remote_ch_list = 2131362044;
        public static int btn_remote_channel_down = 2131362045;
        public static int btn_remote_channel_up = 2131362046;
        public static int btn_remote_exit = 2131362047;
        public static int btn_remote_fast_forward = 2131362048;
        public static int btn_remote_green = 2131362049;
        public static int btn_remote_guide = 2131362050;
        public static int btn_remote_hdmi = 2131362051;
        public static int btn_remote_home = 2131362052;
        public static int btn_remote_info = 2131362053;
        public static int btn_remote_menu = 2131362054;
        public static int btn_remote_mute = 2131362055;
        public static int btn_remote_nav_down = 2131362056;
        public static int btn_remote_nav_left = 2131362057;
        public static int btn_remote_nav_right = 2131362058;
        public static int btn_remote_nav_up = 2131362059;
        public static int btn_remote_number_panel = 2131362060;
        public static int btn_remote_ok = 2131362061;
        public static int btn_remote_pause = 2131362062;
        public static int btn_remote_picture_size = 2131362063;
        public static int btn_remote_play = 2131362064;
        public static int btn_remote_power_off = 2131362065;
        public static int btn_remote_pre_ch = 2131362066;
        public static int btn_remote_red = 2131362067;
        public static int btn_remote_rewind = 2131362068;
        public static int btn_remote_search = 2131362069;
        public static int btn_remote_source = 2131362070;
        public static int btn_remote_subtitle = 2131362071;
        public static int btn_remote_tools = 2131362072;
        public static int btn_remote_vol_down = 2131362073;
        public static int btn_remote_vol_up = 2131362074;
        public static int btn_remote_web = 2131362075;
        public static int btn_remote_yellow = 2131362076;
        public static int btn_send_feedback = 2131362079;
        public static int btn_spotify = 2131362081;
        public static int btn_week_selector = 2131362082;
        public static int btn_year_selector = 2131362084;
        public static int btn_youtube = 2131362085;
        public static int center_view = 2131362098;
        public static int center_view_fixed = 2131362099;
        public static int constraintLayout = 2131362133;
        public static int container = 2131362134;
        public static int container_premium_purchased = 2131362136;
        public static int content = 2131362137;
        public static int content_loading_animation_1 = 2131362140;
        public static int content_loading_animation_2 = 2131362141;
        public static int content_loading_group = 2131362142;
        public static int description = 2131362162;
        public static int device_name = 2131362169;
        public static int dots_indicator = 2131362197;
        public static int drawer_layout = 2131362211;
        public static int editField = 2131362219;
        public static int expand_container = 2131362292;
        public static int expand_content = 2131362293;
        public static int features_viewpager = 2131362298;
        public static int guideline_left = 2131362338;
        public static int guideline_right = 2131362339;
        public static int horizontal_separator = 2131362350;
        public static int imageView11 = 2131362418;
        public static int imageView3 = 2131362419;
        public static int imageView4 = 2131362420;
        public static int imageView5 = 2131362421;
        public static int imageView6 = 2131362422;
        public static int imageView7 = 2131362423;
        public static int iv_app = 2131362547;
        public static int iv_arrow = 2131362548;
        public static int iv_chevron_premium = 2131362549;
        public static int iv_chevron_rate = 2131362550;
        public static int iv_disconnect = 2131362551;
        public static int iv_feature = 2131362553;
        public static int iv_feedback = 2131362554;
        public static int iv_info = 2131362557;
        public static int iv_monitor = 2131362560;
        public static int iv_premium_logo = 2131362561;
        public static int iv_privacy = 2131362562;
        public static int iv_rate = 2131362563;
        public static int iv_touchpad = 2131362565;
        public static int iv_touchpad_description = 2131362566;
        public static int iv_touchpad_title = 2131362567;
        public static int list = 2131362568;
        public static int main_description = 2131362603;
        public static int main_layout = 2131362604;
        public static int main_title = 2131362605;
        public static int menu_premium = 2131362818;
        public static int my_toolbar = 2131362859;
        public static int nav_buttons_group = 2131362878;
        public static int nav_subtitle = 2131362879;
        public static int nav_title = 2131362880;
        public static int number_buttons_group = 2131362901;
        public static int number_panel = 2131362902;
        public static int pin_input = 2131362941;
        public static int policy_container = 2131362943;
        public static int progressBar2 = 2131362953;
        public static int reconnect_content = 2131362963;
        public static int rv_apps = 2131362985;
        public static int rv_discover = 2131362986;
        public static int sb_sens = 2131362990;
        public static int skeleton_1 = 2131363021;
        public static int skeleton_2 = 2131363022;
        public static int skeleton_3 = 2131363023;
        public static int skeleton_4 = 2131363024;
        public static int skeleton_5 = 2131363025;
        public static int skeleton_6 = 2131363026;
        public static int skeleton_7 = 2131363027;
        public static int space_1 = 2131363039;
        public static int space_2 = 2131363040;
        public static int space_3 = 2131363041;
        public static int space_4 = 2131363042;
        public static int space_5 = 2131363043;
        public static int space_6 = 2131363044;
        public static int space_left = 2131363045;
        public static int space_right = 2131363046;
        public static int store_stub = 2131363089;
        public static int strech_space_1 = 2131363090;
        public static int tbProgressAction = 2131363114;
        public static int textView15 = 2131363123;
        public static int textView17 = 2131363124;
        public static int textView2 = 2131363125;
        public static int textView3 = 2131363126;
        public static int textView6 = 2131363127;
        public static int textView7 = 2131363128;
        public static int title = 2131363144;
        public static int toolbar_subtitle = 2131363150;
        public static int toolbar_title = 2131363151;
        public static int touch_area = 2131363155;
        public static int tv_ads_description = 2131363174;
        public static int tv_ads_title = 2131363175;
        public static int tv_app_name = 2131363177;
        public static int tv_apps_description = 2131363178;
        public static int tv_apps_title = 2131363179;
        public static int tv_colored_description = 2131363180;
        public static int tv_colored_title = 2131363181;
        public static int tv_connection = 2131363184;
        public static int tv_description = 2131363187;
        public static int tv_description_year = 2131363188;
        public static int tv_discount = 2131363189;
        public static int tv_keyboard_description = 2131363194;
        public static int tv_keyboard_title = 2131363195;
        public static int tv_playback_description = 2131363196;
        public static int tv_playback_title = 2131363197;
        public static int tv_policy = 2131363198;
        public static int tv_price_weekly = 2131363199;
        public static int tv_price_year = 2131363200;
        public static int tv_send_us_model = 2131363201;
        public static int tv_terms = 2131363204;
        public static int tv_title = 2131363205;
        public static int tv_touchpad_sensitivity = 2131363206;
        public static int tv_try_it = 2131363207;
        public static int txt_reconnect_to_device_name = 2131363208;
        public static int view = 2131363225;
        public static int view2 = 2131363226;
        public static int view_circle = 2131363227;
        public static int view_pager = 2131363229;
        public static int week_container = 2131363257;
        public static int year_container = 2131363270;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_discover = 2131558428;
        public static int activity_navigation = 2131558429;
        public static int dialog_info_view = 2131558615;
        public static int dialog_pin_view = 2131558616;
        public static int discovered_device_item = 2131558617;
        public static int fragment_apps = 2131558631;
        public static int fragment_discover = 2131558632;
        public static int fragment_interaction = 2131558633;
        public static int fragment_remote_control = 2131558634;
        public static int fragment_remote_panel = 2131558635;
        public static int fragment_store = 2131558636;
        public static int fragment_welcome = 2131558637;
        public static int item_app = 2131558653;
        public static int item_feature = 2131558654;
        public static int navigation_view = 2131558792;
        public static int reconnect_view = 2131558809;
        public static int toolbar_view = 2131558814;
        public static int view_premium_purchased = 2131558815;
        public static int widget_layout_3_1 = 2131558816;
        public static int widget_layout_3_2 = 2131558817;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_round = 2131755010;
    }

    public static final class string {
        private string() {
        }

        public static int K9_CONNECT_ACCESS_NOT_ALLOWED_GO_MENU = 2131951617;
        public static int K9_CONNECT_CONFIRM_PAIRING_ON_TV = 2131951618;
        public static int K9_CONNECT_CONNECTING = 2131951619;
        public static int K9_CONNECT_DISCOVERED_DEVICES = 2131951620;
        public static int K9_CONNECT_ENTER_PIN = 2131951621;
        public static int K9_CONNECT_IMPOSSIBLE_SUBMIT_CONNECTION = 2131951622;
        public static int K9_CONNECT_NOT_SUPPORTED_DEVICES_2014 = 2131951623;
        public static int K9_CONNECT_NOT_SUPPORTED_DEVICES_2015 = 2131951624;
        public static int K9_CONNECT_NOT_SUPPORTED_DEVICES_2016 = 2131951625;
        public static int K9_CONNECT_PAIRING_DEVICES = 2131951626;
        public static int K9_CONNECT_SAMSUNG_LIMITATIONS = 2131951627;
        public static int K9_CONNECT_SEND_TV_MODEL_NUMBER_S = 2131951628;
        public static int K9_CONNECT_TV_MODELS_NOT_SUPPORT_WI_FI = 2131951629;
        public static int K9_CONNECT_UNSUPPORTED_TVS = 2131951630;
        public static int K9_CONNECT_WRONG_PIN = 2131951631;
        public static int K9_GLOBAL_APPLICATIONS = 2131951632;
        public static int K9_GLOBAL_CANCEL = 2131951633;
        public static int K9_GLOBAL_OK = 2131951634;
        public static int K9_GLOBAL_PRIVACY_SHORT = 2131951635;
        public static int K9_GLOBAL_TERMS_SHORT = 2131951636;
        public static int K9_SETTINGS_CONNECTION = 2131951637;
        public static int K9_SETTINGS_DISCONNECT = 2131951638;
        public static int K9_SETTINGS_RATE = 2131951639;
        public static int K9_SETTINGS_SEND_FEEDBACK = 2131951640;
        public static int K9_SETTINGS_TOUCHPAD_SENSIVITY = 2131951641;
        public static int K9_STORE_COLORED_BUTTONS = 2131951642;
        public static int K9_STORE_CONGRATS_PREMIUM_USER = 2131951643;
        public static int K9_STORE_CONTINUE_CAPS = 2131951644;
        public static int K9_STORE_DISCOUNT_PERCENTAGES_S = 2131951645;
        public static int K9_STORE_GET_ACCESS_ALL_FEATURES_TWO_LINES = 2131951646;
        public static int K9_STORE_KEYBOARD = 2131951647;
        public static int K9_STORE_LAUNCH_APPS = 2131951648;
        public static int K9_STORE_ONLY_S_MONTH = 2131951649;
        public static int K9_STORE_OPEN_LIST_OF_APPS = 2131951650;
        public static int K9_STORE_PER_WEEK = 2131951651;
        public static int K9_STORE_PER_YEAR = 2131951652;
        public static int K9_STORE_PLAYBACK_CONTROL = 2131951653;
        public static int K9_STORE_PLAY_PAUSE_REWIND = 2131951654;
        public static int K9_STORE_PREMIUM_REMOTE = 2131951655;
        public static int K9_STORE_QUICK_TYPING_TV_BROWSER = 2131951656;
        public static int K9_STORE_REMOVE_ADS = 2131951657;
        public static int K9_STORE_THREE_DAY_TRIAL_CANCEL_ANYTIME = 2131951658;
        public static int K9_STORE_TOUCHPAD = 2131951659;
        public static int K9_STORE_TRY_FREE = 2131951660;
        public static int K9_STORE_TURN_MOBILE_DEVICE_INTO_REMOTE = 2131951661;
        public static int K9_STORE_USE_COLORED_BUTTONS = 2131951662;
        public static int K9_STORE_USE_TOUCHPAD_SENSITIVITY = 2131951663;
        public static int K9_STORE_YOUR_PREMIUM_FEATURES = 2131951664;
        public static int K9_STORE_YOUR_SUPPORT_ALLOW_US = 2131951665;
        public static int K9_WELCOME_DOWNLOADS_CAPS = 2131951666;
        public static int K9_WELCOME_MILLIONS = 2131951667;
        public static int K9_WELCOME_RATING = 2131951668;
        public static int K9_WELCOME_VERSATILE_REMOTE_SAMSUNG = 2131951669;
        public static int K9_WELCOME_WELCOME_TO_REMOTIE = 2131951670;
        public static int K9_WELCOME_WORLDWIDE = 2131951671;
        public static int admob_app_id = 2131951701;
        public static int app_name = 2131951766;
        public static int appodeal_sdk_key = 2131951782;
        public static int arrows = 2131951784;
        public static int button_apps = 2131951830;
        public static int ch_list = 2131951841;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131951846;
        public static int conecting = 2131951847;
        public static int connection_denied = 2131951848;
        public static int connection_failed = 2131951849;
        public static int connection_timeout = 2131951850;
        public static int default_web_client_id = 2131951874;
        public static int default_week_price = 2131951875;
        public static int default_year_price = 2131951876;
        public static int discovered_devices = 2131951877;
        public static int exit = 2131951902;
        public static int feedback_subject = 2131951963;
        public static int firebase_database_url = 2131951964;
        public static int gcm_defaultSenderId = 2131951972;
        public static int google_api_key = 2131951973;
        public static int google_app_id = 2131951974;
        public static int google_crash_reporting_api_key = 2131951975;
        public static int google_storage_bucket = 2131951976;
        public static int guide = 2131951977;
        public static int hdmi = 2131951980;
        public static int incompatible_tv = 2131951981;
        public static int info = 2131951994;
        public static int keypad = 2131952000;
        public static int letter_a = 2131952001;
        public static int letter_b = 2131952002;
        public static int letter_c = 2131952003;
        public static int letter_d = 2131952004;
        public static int menu = 2131952077;
        public static int mute = 2131952169;
        public static int navigation_drawer_close = 2131952173;
        public static int navigation_drawer_open = 2131952174;
        public static int number_0 = 2131952181;
        public static int number_1 = 2131952182;
        public static int number_123 = 2131952183;
        public static int number_2 = 2131952184;
        public static int number_3 = 2131952185;
        public static int number_4 = 2131952186;
        public static int number_5 = 2131952187;
        public static int number_6 = 2131952188;
        public static int number_7 = 2131952189;
        public static int number_8 = 2131952190;
        public static int number_9 = 2131952191;
        public static int p_size = 2131952200;
        public static int pair_error = 2131952201;
        public static int pre_ch = 2131952206;
        public static int project_id = 2131952207;
        public static int return_btn = 2131952214;
        public static int roboto_medium = 2131952215;
        public static int search = 2131952226;
        public static int source = 2131952233;
        public static int subtitle = 2131952235;
        public static int test_3_days = 2131952238;
        public static int tools = 2131952239;
        public static int web = 2131952393;
    }

    public static final class style {
        private style() {
        }

        public static int AlertDialogStyle = 2132017154;
        public static int AppTheme = 2132017198;
        public static int BottomTopAnimation = 2132017477;
        public static int FullScreenDialogWithAnimation = 2132017531;
        public static int RightToLeftAnimation = 2132017588;
        public static int RightToLeftDialogWithAnimation = 2132017589;
        public static int SeekBarStyle = 2132017607;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int ViewPagerIndicator_delimiterSize = 0;
        public static int ViewPagerIndicator_itemSize = 1;
        public static int[] ViewPagerIndicator = {2130969028, 2130969280};
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2132148227;
        public static int remote_config_defaults = 2132148228;
        public static int widget_info_3_1 = 2132148229;
        public static int widget_info_3_2 = 2132148230;
    }
}
