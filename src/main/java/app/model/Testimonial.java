/*
 * Holds one testimonial: id, registered-user flag, name, phone, message, date text, published flag
 * and an int timestamp. Some fields have two setter or getter names that share the field.
 */
package app.model;

public class Testimonial {
    private int id;
    private boolean user;
    private String name;
    private String phone;
    private String message;
    private String date;
    private boolean published;
    private int timestamp;

    public void setId(int id) {
        this.id = id;
    }

    // Whether the reviewer is a registered user ("is_user")
    public boolean isRegistered() {
        return user;
    }

    public void setUser(boolean user) {
        this.user = user;
    }

    /**
     * setUser and setIsUser both write the flag read by isRegistered, so the later call wins.
     */
    public void setIsUser(boolean user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same name as getName; getPhone and getPhoneNumber share phone in the same way.
     */
    public String getUserName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneNumber() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * date is text and timestamp a number; the class keeps them apart and never derives one from
     * the other.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }
}
