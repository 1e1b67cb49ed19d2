/*
 * Bundle key names shared between code that puts fragment arguments and code that reads them, such
 * as ActionWizardFragment reading PANEL_ID, WIDGET_ID, WIZARD_NAME and WIZARD_IMG in onCreate. The
 * class has only constants, no state or behaviour. An argument is found only when writer and
 * reader use the same constant.
 */
package com.galvitra.app;

public class ArgsFragment {
    public static final String PANEL_ID = "panelId";
    public static final String WIDGET_ID = "widgetId";
    public static final String WIZARD_NAME = "wizardName";
    public static final String WIZARD_IMG = "wizardImg";
    public static final String CAM_INTIMACY = "intimacy";

    public static final String IS_FULL_SCREEN = "is_full_screen";
    public static final String PHOTO_LIST = "photo_list";
    public static final String SELECTED_PHOTO_INDEX = "selected_photo_index";
    public static final String VIDEO_URL = "video_url";

    public static final String PERIPH_NAME = "periphName";
    public static final String PERIPH_IMG = "periphImg";
    public static final String PERIPH_ID = "periphId";
    public static final String PERIPH_TYPE = "periphType";

    public static final String CTRL_ID = "controllerId";
    public static final String PERIPH_PARAMS = "periphParams";
    public static final String PERIPH_VALUE_STRING = "periphValueString";
    public static final String VALUE_UNIT = "valueUnit";
    public static final String PERIPH_VALUE_TYPE = "periphValueType";
    public static final String PERIPH_BTFL_DATE = "periphBeautifulDate";
    public static final String PERIPH_VALUEDATE_WITHOFFSET = "periphValuDateWithOffset";
    public static final String DISPLAY_NAME = "displayName";

    /**
     * Each value must stay unique across this class, or two arguments in one Bundle would
     * overwrite each other.
     */
    public static final String ZWAVE_IS_SECURE = "isSecure";
    public static final String ZWAVE_IS_INCLUSION = "isInclusion";
}
