/*
 * Holds a buyer entry: a registered flag, name, phone, customer id and date, each written by a
 * setter and read back by a getter with a different name.
 */
package app.model;

public class Transaction {
    private boolean user;
    private String name;
    private String phone;
    private String customerId;
    private String date;

    // Whether the buyer is a registered user ("is_user")
    public boolean isRegistered() {
        return user;
    }

    public void setUser(boolean user) {
        this.user = user;
    }

    public String getUserName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Returns the value given to setCustomerId, just as getUserName pairs with setName and
     * getPhoneNumber with setPhone.
     */
    public String getCustomerNumber() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
