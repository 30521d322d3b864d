/*
 * Builds a read-only menu item from a server JSON object; the private fields have no setters, so
 * fromJson is the only place they are filled.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuEntry {
    private String title;
    private String url;
    private String image;
    private String color;
    private String badge;

    // A menu item as the server sends it: {"text", "url", "icon", "color", "badge"}
    public static MenuEntry fromJson(JSONObject json) throws JSONException {
        // Each key is read with optString, so a missing key leaves that field empty instead of
        // raising an exception.
        MenuEntry item = new MenuEntry();
        item.title = json.optString("text");
        item.url = json.optString("url");
        item.image = json.optString("icon");
        item.color = json.optString("color");
        item.badge = json.optString("badge");
        return item;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    public String getColor() {
        return color;
    }

    public String getBadge() {
        return badge;
    }
}
