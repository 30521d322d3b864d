/*
 * Serializable account profile built by fromJson from a JSON object. Every field is read with an
 * opt getter, so a missing key gives 0, "" or false instead of an exception. The optional "data"
 * object fills a nested AccountVerification. When "data" is absent, verification stays null.
 */
package app.model;

import org.json.JSONObject;

import java.io.Serializable;

public class Account implements Serializable {
    private int id;
    private String username;
    private String name;
    private String email;
    private String gender;
    private String phone;
    private String address;
    private String photoUrl;
    /**
     * balance is the numeric amount from "balance", while balanceStr holds the text form from
     * "balance_str".
     */
    private int balance;
    private String balanceStr;
    private String status;
    private String type;
    private AccountVerification verification;
    private int totalTrx;
    private String regDate;

    // The "account_details" result
    public static Account fromJson(JSONObject json) {
        Account account = new Account();
        // optInt also converts a numeric string, so "12" gives 12, and it gives 0 for a value that
        // is not a number.
        account.setId(json.optInt("id"));
        account.setUsername(json.optString("username"));
        account.setName(json.optString("name"));
        account.setEmail(json.optString("email"));
        account.setGender(json.optString("gender"));
        account.setPhone(json.optString("phone"));
        account.setAddress(json.optString("address"));
        // There is no setter for photoUrl, so the field is assigned directly, and its JSON key is
        // "photo".
        account.photoUrl = json.optString("photo");
        account.setBalance(json.optInt("balance"));
        account.setBalanceStr(json.optString("balance_str"));
        account.setStatus(json.optString("status"));
        account.setType(json.optString("type"));
        // optJSONObject returns null when "data" is missing or is not an object, which skips the
        // whole verification block.
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            AccountVerification verification = new AccountVerification();
            // optBoolean gives false for a missing key and also accepts the strings "true" and
            // "false".
            verification.setPhoneVerified(data.optBoolean("phone_verified"));
            verification.setEmailVerified(data.optBoolean("email_verified"));
            verification.setKtpVerified(data.optBoolean("ktp_verified"));
            verification.setOtp(data.optString("otp"));
            verification.setLoginNotify(data.optBoolean("login_notify"));
            verification.setOrderVerifyPassword(data.optBoolean("order_verify_password"));
            account.setVerification(verification);
        }
        account.setTotalTrx(json.optInt("total_trx"));
        account.setRegDate(json.optString("reg_date"));
        return account;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the same single name field as getName.
     */
    public String getFullName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setBalanceStr(String balanceStr) {
        this.balanceStr = balanceStr;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVerification(AccountVerification verification) {
        this.verification = verification;
    }

    public void setTotalTrx(int totalTrx) {
        this.totalTrx = totalTrx;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    /**
     * Flags and settings read from the account's "data" object. It is Serializable so that an
     * Account can be serialized together with it.
     */
    public static class AccountVerification implements Serializable {
        private boolean phoneVerified;
        private boolean emailVerified;
        private boolean ktpVerified;
        private String otp;
        private boolean loginNotify;
        private boolean orderVerifyPassword;

        public void setPhoneVerified(boolean phoneVerified) {
            this.phoneVerified = phoneVerified;
        }

        public void setEmailVerified(boolean emailVerified) {
            this.emailVerified = emailVerified;
        }

        public void setKtpVerified(boolean ktpVerified) {
            this.ktpVerified = ktpVerified;
        }

        public void setOtp(String otp) {
            this.otp = otp;
        }

        public void setLoginNotify(boolean loginNotify) {
            this.loginNotify = loginNotify;
        }

        public void setOrderVerifyPassword(boolean orderVerifyPassword) {
            this.orderVerifyPassword = orderVerifyPassword;
        }
    }
}
