/*
 * One balance row as BalanceAdapter displays it. Debit, credit, ending balance and date are held
 * as display text rather than as numbers.
 */
package app.model;

public class BalanceItem {
    private int id;
    /**
     * Amounts are strings so a row shows them exactly as received, with no formatting here.
     */
    private String debit;
    private String credit;
    private String endingBalance;
    private String description;
    private String date;

    public void setId(int id) {
        this.id = id;
    }

    public String getDebit() {
        return debit;
    }

    public void setDebit(String debit) {
        this.debit = debit;
    }

    public String getCredit() {
        return credit;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public String getEndingBalance() {
        return endingBalance;
    }

    public void setEndingBalance(String endingBalance) {
        this.endingBalance = endingBalance;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
