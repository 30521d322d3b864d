/*
 * Holds one notification: id, icon, title, message, link, read, feedback and admin flags, and date
 * text. Several fields can be reached under two accessor names. isSecurity and getSubtitle return
 * the admin flag and the date under other names.
 */
package app.model;

public class NotificationItem {
    private int id;
    private String icon;
    private String title;
    private String message;
    private String link;
    private boolean alreadyRead;
    private boolean feedback;
    private boolean forAdmin;
    private String date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * setTitle and setLabel both write title, so the later call wins: setTitle("A") then
     * setLabel("B") leaves getTitle() returning "B". setMessage/setSummary and setLink/setUrl work
     * the same way.
     */
    public void setLabel(String label) {
        this.title = label;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSummary(String summary) {
        this.message = summary;
    }

    public String getLink() {
        return link;
    }

    public String getUrl() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setUrl(String url) {
        this.link = url;
    }

    public boolean isAlreadyRead() {
        return alreadyRead;
    }

    /**
     * Reads the same flag as isAlreadyRead, which only setAlreadyRead changes.
     */
    public boolean isRead() {
        return alreadyRead;
    }

    public void setAlreadyRead(boolean alreadyRead) {
        this.alreadyRead = alreadyRead;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }

    // Notices from the admin get the security icon
    public boolean isSecurity() {
        return forAdmin;
    }

    /**
     * setForAdmin drives isSecurity; there is no separate security field.
     */
    public void setForAdmin(boolean forAdmin) {
        this.forAdmin = forAdmin;
    }

    public String getDate() {
        return date;
    }

    // The dialog shows the date under the title
    public String getSubtitle() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
