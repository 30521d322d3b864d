/*
 * Holds one history row as six strings: amount, account number, account name, bank, date and
 * status. Each setter stores its value unchanged, and the matching getter returns it.
 */
package app.model;

public class HistoryItem {
    /**
     * Amount and date are kept as text, so this class does no number or date parsing or
     * formatting.
     */
    private String amount;
    private String accountNumber;
    private String accountName;
    private String bank;
    private String date;
    private String status;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
