/*
 * Carries one transaction: product, provider and voucher ids and names, payment method, customer
 * and phone, quantity, amount and price text, status text with six boolean status flags, a serial
 * number, billing details, and for shipped goods the origin and destination addresses, courier,
 * awbNumber and delivery status. Many getters read a field under another name, so a getter's name
 * does not always match the field it returns. isPpob is derived from whether an origin address is
 * set.
 */
package app.model;

import org.json.JSONArray;

import java.io.Serializable;

/**
 * Java serialization writes every non-transient field, so the Address and Courier objects
 * referenced here are written along with it.
 */
public class Transaction2 implements Serializable {
    private int id;
    private boolean checked;
    private boolean allowEdit;
    private String image;
    private String productId;
    private String productName;
    private int providerId;
    private String providerName;
    private int voucherId;
    private String voucherName;
    private String weight;
    private String paymentId;
    private String paymentLogo;
    private String paymentName;
    private String customerId;
    private String customer;
    private String phone;
    private int quantity;
    private String originalAmount;
    private String priceStr;
    private String date;
    private String status;
    private String sn;
    /**
     * Marked transient, so serialization skips it; a copy rebuilt from a serialized stream has
     * billingDetails null until it is set again.
     */
    private transient JSONArray billingDetails;
    private String statusInfo;
    private String expiredTime;
    /**
     * Six independent status flags, each with its own setter; the class doesn't keep them mutually
     * exclusive, so more than one can be true at once.
     */
    private boolean success;
    private boolean inProcess;
    private boolean waitingPayment;
    private boolean refund;
    private boolean expired;
    private boolean cancelled;
    private Address shippingFrom;
    private Address shippingTo;
    private Courier courier;
    private String awbNumber;
    private String deliveryStatus;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * setImage and setImageUrl write the same field, which getImage reads back.
     */
    public void setImageUrl(String imageUrl) {
        this.image = imageUrl;
    }

    // The product id names the product type (e.g. "token_pln")
    public String getProductType() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    // The name shown as the product is the voucher's (e.g. "Indosat 15.000"); the brand is the product's (e.g. "Pulsa")
    public String getProductName() {
        return voucherName;
    }

    /**
     * Because getProductName reads voucherName, setProductName changes only what getProduct and
     * getBrandName return.
     */
    public String getProduct() {
        return productName;
    }

    public String getBrandName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProviderId(int providerId) {
        this.providerId = providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public String getProvider() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    /**
     * setProvider and setProviderName both write providerName; getProvider and getProviderName
     * both read it.
     */
    public void setProvider(String provider) {
        this.providerName = provider;
    }

    // The voucher id is what the product page opens
    public int getProductRef() {
        return voucherId;
    }

    /**
     * The voucher id is an int, unlike productId and paymentId, which are strings; getProductRef
     * returns it.
     */
    public void setVoucherId(int voucherId) {
        this.voucherId = voucherId;
    }

    /**
     * Returns the same field as getProductName, so setVoucherName changes both.
     */
    public String getVoucher() {
        return voucherName;
    }

    public void setVoucherName(String voucherName) {
        this.voucherName = voucherName;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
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

    public String getPaymentName() {
        return paymentName;
    }

    public void setPaymentName(String paymentName) {
        this.paymentName = paymentName;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    // The list's destination: the customer id, or the phone number when there is none
    public String getPhoneNumber() {
        return customer;
    }

    /**
     * setCustomer fills the value that getPhoneNumber returns; the phone field behind getPhone and
     * getDestination is separate.
     */
    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public String getPhone() {
        return phone;
    }

    public String getDestination() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Returns originalAmount as stored; no total is computed here, so the value is whatever
     * setOriginalAmount last received.
     */
    public String getTotalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(String originalAmount) {
        this.originalAmount = originalAmount;
    }

    public String getPriceStr() {
        return priceStr;
    }

    /**
     * getPrice, getPriceStr, setPriceStr and setPriceText all share priceStr, so the last setter
     * call wins.
     */
    public String getPrice() {
        return priceStr;
    }

    public void setPriceStr(String priceStr) {
        this.priceStr = priceStr;
    }

    public void setPriceText(String priceText) {
        this.priceStr = priceText;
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

    /**
     * getSn and getSnText both return sn.
     */
    public String getSn() {
        return sn;
    }

    public String getSnText() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setBillingDetails(JSONArray billingDetails) {
        this.billingDetails = billingDetails;
    }

    public String getStatusInfo() {
        return statusInfo;
    }

    public void setStatusInfo(String statusInfo) {
        this.statusInfo = statusInfo;
    }

    // The payment deadline shown in the transfer help
    public String getTransferDate() {
        return expiredTime;
    }

    /**
     * Stored as text, and getTransferDate hands it back with no parsing, so its format is whatever
     * the setter received.
     */
    public void setExpiredTime(String expiredTime) {
        this.expiredTime = expiredTime;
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
     * isWaiting and isCancelable both read waitingPayment, so a transaction reported as waiting is
     * also reported as cancelable.
     */
    public boolean isWaiting() {
        return waitingPayment;
    }

    // Only an unpaid transaction can be cancelled
    public boolean isCancelable() {
        return waitingPayment;
    }

    public void setWaitingPayment(boolean waitingPayment) {
        this.waitingPayment = waitingPayment;
    }

    // A failed transaction is refunded
    public boolean isFailed() {
        return refund;
    }

    public void setRefund(boolean refund) {
        this.refund = refund;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isCanceled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    // The origin of a shipped order; null for a digital (PPOB) product
    public Address getShipping() {
        return shippingFrom;
    }

    public void setShippingFrom(Address shippingFrom) {
        this.shippingFrom = shippingFrom;
    }

    /**
     * True exactly when shippingFrom is null, so it turns false as soon as setShippingFrom gets a
     * non-null address; shippingTo and courier play no part in the test.
     */
    public boolean isPpob() {
        return shippingFrom == null;
    }

    public Address getShippingTo() {
        return shippingTo;
    }

    public void setShippingTo(Address shippingTo) {
        this.shippingTo = shippingTo;
    }

    public Courier getCourier() {
        return courier;
    }

    public void setCourier(Courier courier) {
        this.courier = courier;
    }

    public String getAwbNumber() {
        return awbNumber;
    }

    public void setAwbNumber(String awbNumber) {
        this.awbNumber = awbNumber;
    }

    public String getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setDeliveryStatus(String deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }
}
