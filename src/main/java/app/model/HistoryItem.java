package app.model;

public class HistoryItem {
    private String amount;
    private String accountNumber;
    private String accountName;
    private String bank;
    private String date;
    private String status;

    public String getAmount() {
        return amount;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getBank() {
        return bank;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }
}
