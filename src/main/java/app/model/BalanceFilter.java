/*
 * Date range for a balance filter. getStartDate and getEndDate return the same fields as
 * getFromDate and getToDate.
 */
package app.model;

public class BalanceFilter {
    private String fromDate;
    private String toDate;

    public String getFromDate() {
        return fromDate;
    }

    public String getStartDate() {
        return fromDate;
    }

    // A missing intent extra (null) means no filter
    public void setFromDate(String fromDate) {
        this.fromDate = fromDate == null ? "" : fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public String getEndDate() {
        return toDate;
    }

    /**
     * As in setFromDate, null becomes "", so toDate reads as "" rather than null once set.
     */
    public void setToDate(String toDate) {
        this.toDate = toDate == null ? "" : toDate;
    }
}
