/*
 * Immutable carrier for one wizard entry, which WizardRequest builds from a reply's
 * user_widget_id, name, image, html and active fields.
 */
package com.galvitra.app.network;

public class WizardRequestProgress {
    public final int userWidgetId;
    public final String name;
    public final String img;
    public final String html;
    public final int isActive;

    public WizardRequestProgress(int pUserWidgetId, String pName, String pImg, String pHtml, int pIsActive) {
        super();
        userWidgetId = pUserWidgetId;
        name = pName;
        img = pImg;
        html = pHtml;
        isActive = pIsActive;
    }
}
