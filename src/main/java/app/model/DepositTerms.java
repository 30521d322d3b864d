/*
 * Holds deposit terms: an on/off flag, int min, max and multiple limits, per-weekday DepositDays
 * text, and a list of payment methods that each carry their own amount limits. Every field is
 * filled through a plain setter with no checks, so values stay exactly as the caller gives them.
 * The nested types are separate data holders, attached to the outer object through setDays and
 * setPayments.
 */
package app.model;

import java.util.ArrayList;

public class DepositTerms {
    private boolean allowDeposit;
    /**
     * min, max and multiple are stored as given; this class doesn't check that min is at most max
     * or that multiple is positive.
     */
    private int min;
    private int max;
    private int multiple;
    private DepositDays days;
    /**
     * PaymentMethod here is the nested DepositTerms.PaymentMethod, because a member class shadows
     * app.model.PaymentMethod of the same package, so lists of the two types can't be exchanged.
     */
    private ArrayList<PaymentMethod> payments;

    public boolean isAllowDeposit() {
        return allowDeposit;
    }

    public void setAllowDeposit(boolean allowDeposit) {
        this.allowDeposit = allowDeposit;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getMultiple() {
        return multiple;
    }

    public void setMultiple(int multiple) {
        this.multiple = multiple;
    }

    public void setDays(DepositDays days) {
        this.days = days;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this object.
     */
    public ArrayList<PaymentMethod> getPayments() {
        return payments;
    }

    public void setPayments(ArrayList<PaymentMethod> payments) {
        this.payments = payments;
    }

    /**
     * One String per weekday, each set on its own; the text is kept as given, with no parsing.
     */
    public static class DepositDays {
        private String sunday;
        private String monday;
        private String tuesday;
        private String wednesday;
        private String thursday;
        private String friday;
        private String saturday;

        public void setSunday(String sunday) {
            this.sunday = sunday;
        }

        public void setMonday(String monday) {
            this.monday = monday;
        }

        public void setTuesday(String tuesday) {
            this.tuesday = tuesday;
        }

        public void setWednesday(String wednesday) {
            this.wednesday = wednesday;
        }

        public void setThursday(String thursday) {
            this.thursday = thursday;
        }

        public void setFriday(String friday) {
            this.friday = friday;
        }

        public void setSaturday(String saturday) {
            this.saturday = saturday;
        }
    }

    public static class PaymentMethod {
        private String id;
        private String name;
        private int rate;
        private int round;
        /**
         * minAmount and maxAmount bound this one method and are separate from the outer class's
         * min and max.
         */
        private int minAmount;
        private int maxAmount;
        private String template;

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

        public void setRate(int rate) {
            this.rate = rate;
        }

        public void setRound(int round) {
            this.round = round;
        }

        public int getMinAmount() {
            return minAmount;
        }

        public void setMinAmount(int minAmount) {
            this.minAmount = minAmount;
        }

        public int getMaxAmount() {
            return maxAmount;
        }

        public void setMaxAmount(int maxAmount) {
            this.maxAmount = maxAmount;
        }

        public void setTemplate(String template) {
            this.template = template;
        }
    }
}
