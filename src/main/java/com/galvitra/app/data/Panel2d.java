/*
 * Gson model of a two-dimensional panel. Each field reads the JSON key named in its SerializedName
 * annotation, and widget_list becomes a list of Widget2d.
 */
package com.galvitra.app.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Panel2d {
	
	public final static String BACK_POSITION_STRETCH = "stretch";
	public final static String BACK_POSITION_ADJUST = "adjust";

	@SerializedName("panel_id")
	public int panelId;
	@SerializedName("panel_type_id")
	public int panelType;
	@SerializedName("background_color")
	public String backgroundColor;
	@SerializedName("background_image")
	public String backgroundImage;
	@SerializedName("background_position")
	public String backgroundPosition;
	@SerializedName("widget_list")
	public List<Widget2d> widgetList;
	
	/**
	 * Gson uses this no-argument constructor when one exists, so a payload without
	 * background_position keeps "stretch" rather than null.
	 */
	public Panel2d() {
		this.panelId = 0;
		this.backgroundColor = null;
		this.backgroundImage = null;
		this.backgroundPosition = BACK_POSITION_STRETCH;
		this.widgetList = null;
	}
	/**
	 * Takes no panel type, so panelType stays 0.
	 */
	public Panel2d(int panelId, String backgroundColor, String backgroundImage, String backgroundPosition, List<Widget2d> widgetList) {
		this.panelId = panelId;
		this.backgroundColor = backgroundColor;
		this.backgroundImage = backgroundImage;
		this.backgroundPosition = backgroundPosition;
		this.widgetList = widgetList;
	}
}
