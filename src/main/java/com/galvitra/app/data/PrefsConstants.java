/*
 * String constants collected in one place, most of them worded as keys for stored settings; the
 * class holds no state or logic. Periph reads PERIPH_VALUE_STRING from the default
 * SharedPreferences. Anything saved under an old value of a constant is no longer found through
 * that constant once the value changes, so these strings must stay stable across releases.
 */
package com.galvitra.app.data;

public class PrefsConstants {
    public static final String TIME_OFFSET = "tz_offset";
    public static final String ICON_BG = "icon_bg";
    public static final String DEVICE_IP = "ip";
    public static final String BOX_IP = "box_ip";
    public static final String DATABASE_LOADED = "db_loaded";
    public static final String APP_VERSION = "version";
    public static final String SERVER_LAST_MODIF = "server_last_modif";
    public static final String GROUP_ID = "group_id";
    public static final String THEME = "theme";
    public static final String LANGUAGE = "lng";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    /**
     * This key contains a space; keys are matched as exact strings, so it must be kept exactly as
     * written.
     */
    public static final String PASSWORD_LENGTH = "password length";
    public static final String USERID = "user_id";
    public static final String RIGHTS = "rights";
    public static final String LAN = "lanmode";
    public static final String NOTIF = "notifications";
    public static final String SAVE = "save";
    public static final String SERVER_DOMAIN = "server_domain";
    public static final String NOW_SERVER = "now_server";
    public static final String HAS_SHOWN_WELCOME = "has_shown_welcome";
    /**
     * Periph reads this entry in getSmartValueString and getSmartImg to stand in for an empty list
     * value when matching valuelist rows.
     */
    public static final String PERIPH_VALUE_STRING = "periph_value_string";
    public static final String GPS_REC = "gps_rec";
    public static final String GPS_REC_LASTFREQ = "gps_rec_lastfreq";
    public static final String GPS_REC_LASTDURATION = "gps_rec_lastdur";
    public static final String GPS_REC_END = "gps_rec_end";
    public static final String FAVORITE = "favorite";
    public static final String THEME_PREF = "tem";
    public static final String BOX_IP_ADDRESS_ = "box_ip_address_";
    public static final String SESSION_ = "php_session_";

    public static final String DEVICE_MACHINE = "m";
    public static final String DEVICE_SHARD = "s";

    /**
     * Each MODE2D_ name maps to a string starting with "plan_", with separate landscape and
     * portrait entries for master visibility.
     */
    public static final String MODE2D_MASTER_VISIBLE_LANDSCAPE = "plan_master_visible_landscape";
    public static final String MODE2D_MASTER_VISIBLE_PORTRAIT = "plan_master_visible_portrait";
    public static final String MODE2D_LAST_BACK_COLOR = "plan_last_back_color";
    public static final String MODE2D_LAST_WIDGET_BACK_COLOR = "plan_last_widget_back_color";
    public static final String MODE2D_LAST_WIDGET_TEXT_COLOR = "plan_last_widget_text_color";

    /**
     * These three are short codes rather than key-like strings.
     */
    public static final String SERVER_DOMAIN_PROD = "prd";
    public static final String SERVER_DOMAIN_DEV = "dev";
    public static final String SERVER_DOMAIN_REC = "rec";

}
