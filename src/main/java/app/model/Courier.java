/*
 * Serializable shipping option whose accessors overlap on shared fields. getEtd and setEtd use
 * estimation. The String setCost, setCostString, getCost and getCostString all use costString.
 */
package app.model;

import java.io.Serializable;

public class Courier implements Serializable {
    private String id;
    private String name;
    private int cost;
    private String costString;
    private String estimation;
    /**
     * paymentAmount holds the number, and paymentAmountString holds the display text.
     */
    private int paymentAmount;
    private String paymentAmountString;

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

    /**
     * This int overload writes the numeric cost field, which is separate from the text that
     * getCost returns.
     */
    public void setCost(int cost) {
        this.cost = cost;
    }

    // The cost text: set as "cost" (transaction details) or "cost_str" (courier list)
    public String getCost() {
        return costString;
    }

    public void setCost(String cost) {
        this.costString = cost;
    }

    public String getCostString() {
        return costString;
    }

    public void setCostString(String costString) {
        this.costString = costString;
    }

    public String getEstimation() {
        return estimation;
    }

    public void setEstimation(String estimation) {
        this.estimation = estimation;
    }

    public String getEtd() {
        return estimation;
    }

    public void setEtd(String etd) {
        this.estimation = etd;
    }

    public void setPaymentAmount(int paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String getPaymentAmountString() {
        return paymentAmountString;
    }

    public void setPaymentAmountString(String paymentAmountString) {
        this.paymentAmountString = paymentAmountString;
    }
}
