package app.model;

public class BalanceItem {
    private int id;
    private String debit;
    private String credit;
    private String endingBalance;
    private String description;
    private String date;

    public void setId(int id) {
        this.id = id;
    }

    public void setDebit(String debit) {
        this.debit = debit;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public void setEndingBalance(String endingBalance) {
        this.endingBalance = endingBalance;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
