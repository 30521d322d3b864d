/*
 * Holds the transaction-list filter: key, name, sid and a from and to date, all as text. Every
 * setter turns null into an empty string.
 */
package app.model;

public class TransactionFilter {
    private String key;
    private String name;
    private String sid;
    private String fromDate;
    private String toDate;

    // The key is the id of the chosen product
    public String getKey() {
        return key;
    }

    // A missing intent extra (null) means no filter
    public void setKey(String key) {
        // Example: setKey(null) then getKey() gives "". A field that was never set still reads
        // null, since the getters apply no default.
        this.key = key == null ? "" : key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid == null ? "" : sid;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate == null ? "" : fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate == null ? "" : toDate;
    }
}
