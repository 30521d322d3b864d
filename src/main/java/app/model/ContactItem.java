/*
 * A list row for a contact or a bank. The with* setters return this so that calls can be chained.
 * Several accessors share one field. getPhone, getPhoneNumber and setDescription all use phone.
 * getPhoto and getPhotoUrl both use photo.
 */
package app.model;

public class ContactItem {
    private String id;
    private String name;
    /**
     * Starts as "" so getPhone returns an empty string, not null, until a value is set.
     */
    private String phone = "";
    private String photo;
    /**
     * Holds a resource id, which is returned by getIconResId.
     */
    private int icon;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ContactItem withName(String name) {
        this.name = name;
        return this;
    }

    // The second line of a list row: a contact's phone number, or a bank's description
    public String getPhone() {
        return phone;
    }

    public String getPhoneNumber() {
        return phone;
    }

    public ContactItem withPhone(String phone) {
        this.phone = phone;
        return this;
    }

    public void setDescription(String description) {
        this.phone = description;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPhotoUrl() {
        return photo;
    }

    public ContactItem withPhoto(String photo) {
        this.photo = photo;
        return this;
    }

    public int getIconResId() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
