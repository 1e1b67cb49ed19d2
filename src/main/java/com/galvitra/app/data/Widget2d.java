/*
 * Describes one widget on the 2D plan: its position and layer, which parts it displays, its
 * colours, size and corner style, and the Periph or Wizard it shows. Gson fills it from JSON
 * through the SerializedName keys. Because a no-argument constructor exists, fields missing from
 * the JSON keep the defaults declared here.
 */
package com.galvitra.app.data;

import com.google.gson.annotations.SerializedName;

public final class Widget2d {

    public static final int MAX_COORDINATE = 2000;

    public static final String FORMAT_SMALL_DECIMAL = "smalldecimal";
    public static final String FORMAT_NORMAL = "normal";

    /**
     * Size codes are positive for the MULTIPLY names, negative for the DIVIDE names and 0 for
     * normal; cornerSize also defaults to SIZE_NORMAL.
     */
    public static final int NO_CORNERS = -1;
    public static final int SIZE_MULTIPLY_2 = 2;
    public static final int SIZE_MULTIPLY_4 = 4;
    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_DIVIDE_2 = -2;
    public static final int SIZE_DIVIDE_4 = -4;

    @SerializedName("user_widget_id")
    public int userWidgetId = 0;

    @SerializedName("x")
    public int x = 0;

    @SerializedName("y")
    public int y = 0;

    @SerializedName("z")
    public int z = 0;

    @SerializedName("display_title")
    public boolean displayTitle = true;

    @SerializedName("display_duration")
    public boolean displayDuration = true;

    @SerializedName("display_icon")
    public boolean displayIcon = true;

    @SerializedName("display_value")
    public boolean displayValue = true;

    @SerializedName("value_format")
    public String valueFormat = FORMAT_SMALL_DECIMAL;

    @SerializedName("background_color")
    public String backgroundColor = "#6d84a3";

    /**
     * The JSON key is "opacity" although the field is named transparencyRate.
     */
    @SerializedName("opacity")
    public int transparencyRate = 80;

    @SerializedName("text_color")
    public String textColor = "#FFFFFF";

    @SerializedName("corner_size")
    public int cornerSize = SIZE_NORMAL;

    @SerializedName("size")
    public int size = SIZE_NORMAL;

    /**
     * Gson maps the periph_id key onto a whole Periph object, so the JSON under it must be an
     * object keyed by Periph's Java field names, which carry no SerializedName; wizard_id and
     * Wizard work the same way.
     */
    @SerializedName("periph_id")
    public Periph periph = null;

    @SerializedName("wizard_id")
    public Wizard wizard = null;

    public Widget2d() {
    }

    /**
     * size comes before cornerSize among the parameters, the reverse of the field order.
     */
    public Widget2d(boolean displayTitle, boolean displayDuration, boolean displayIcon, boolean displayValue, String valueFormat, String backgroundColor, int transparencyRate, String textColor, int size, int cornerSize, int x, int y, int z, int userWidgetId, Periph periph, Wizard wizard) {
        this.displayTitle = displayTitle;
        this.displayDuration = displayDuration;
        this.displayIcon = displayIcon;
        this.displayValue = displayValue;
        this.valueFormat = valueFormat;
        this.backgroundColor = backgroundColor;
        this.transparencyRate = transparencyRate;
        this.textColor = textColor;
        this.cornerSize = cornerSize;
        this.size = size;
        this.x = x;
        this.y = y;
        this.z = z;
        this.userWidgetId = userWidgetId;
        this.periph = periph;
        this.wizard = wizard;
    }

}
