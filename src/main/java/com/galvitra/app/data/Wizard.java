/*
 * Plain data holder for a wizard shown by a Widget2d, filled either by the constructor or by Gson
 * through its field names.
 */
package com.galvitra.app.data;

public class Wizard {

    public int id = 0;
    public int userWidgetId = 0;
    public String name = null;
    public String img = null;
    public String html = null;
    public int isActive = 0;

    public Wizard() {
    }

    public Wizard(int id, int userWidgetId, String name, String img, String html, int isActive) {
        this.id = id;
        this.userWidgetId = userWidgetId;
        this.name = name;
        this.img = img;
        this.html = html;
        this.isActive = isActive;
    }
}
