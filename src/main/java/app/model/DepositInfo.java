/*
 * A deposit and its state. It holds the amount as a number and as text, and the payment method's
 * id, name and logo. Times are held as text, with one boolean per status: success, in process,
 * waiting for payment, refunded, cancelled and expired. setInProcess and setProcessing both write
 * inProcess. isWaitingPayment and isWaiting both read waitingPayment. setRefund and setRefunded
 * both write refund. Each flag is an independent boolean set on its own.
 */
package app.model;

public class DepositInfo {
    private int id;
    private String invoiceId;
    private int amount;
    private String amountStr;
    private String paymentId;
    private String paymentLogo;
    private String payment;
    /**
     * status is free text kept beside the boolean flags, and nothing here derives one from the
     * other.
     */
    private String status;
    private String expiredTime;
    private String date;
    private boolean success;
    private boolean inProcess;
    private boolean waitingPayment;
    private boolean refund;
    private boolean cancelled;
    private boolean expired;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getAmountStr() {
        return amountStr;
    }

    public void setAmountStr(String amountStr) {
        this.amountStr = amountStr;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public String getPaymentLogo() {
        return paymentLogo;
    }

    public void setPaymentLogo(String paymentLogo) {
        this.paymentLogo = paymentLogo;
    }

    public String getPayment() {
        return payment;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isInProcess() {
        return inProcess;
    }

    public void setInProcess(boolean inProcess) {
        this.inProcess = inProcess;
    }

    /**
     * Writes the same inProcess flag as setInProcess.
     */
    public void setProcessing(boolean processing) {
        this.inProcess = processing;
    }

    public boolean isWaitingPayment() {
        return waitingPayment;
    }

    /**
     * Returns the same waitingPayment flag as isWaitingPayment.
     */
    public boolean isWaiting() {
        return waitingPayment;
    }

    public void setWaitingPayment(boolean waitingPayment) {
        this.waitingPayment = waitingPayment;
    }

    // A failed deposit is refunded
    public boolean isFailed() {
        return refund;
    }

    public void setRefund(boolean refund) {
        this.refund = refund;
    }

    /**
     * Writes the same refund flag as setRefund.
     */
    public void setRefunded(boolean refunded) {
        this.refund = refunded;
    }

    /**
     * Reads the cancelled field written by setCancelled, even though the two method names are
     * spelled differently.
     */
    public boolean isCanceled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}
