/*
 * Holds a product or category tile, either filled through setters or parsed by fromJsonArray from
 * a JSON array of tiles. fromJsonArray recurses into options, subcategories and categories, so one
 * tile can carry a tree of nested products with the same shape. Many fields are read or written
 * under several names. For example, id is reached through getId, getCode and getProductId, so
 * changing the field changes what every one of those aliases returns.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

public class Product implements Serializable {
    private String id;
    private String name;
    private String image;
    private String price;
    private String providerLabel;
    private String voucherLabel;
    private boolean usePhoneNumber;
    private String phoneLabel;
    private String customerIdLabel;
    private String phoneInputType;
    private String customerIdInputType;
    private String subtitle;
    private String description;
    /**
     * Starts as an empty string, so getUrl returns non-null text for a product built through
     * setters, since there is no url setter.
     */
    private String url = "";
    private String backgroundColor;
    private ArrayList<Product> options;
    private ArrayList<Product> subcategories;
    private ArrayList<Product> categories;

    // Category tiles of the main page: [{"id", "title", "icon", "link", "background_color", ...}]
    public static ArrayList<Product> fromJsonArray(JSONArray array) throws JSONException {
        ArrayList<Product> list = new ArrayList<>();
        // Each element must be an object: getJSONObject throws JSONException otherwise, and that
        // aborts the whole parse, nested levels included.
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Product item = new Product();
            item.setId(json.optString("id"));
            item.setName(json.optString("title"));
            item.setImage(json.optString("icon"));
            item.url = json.optString("link");
            item.backgroundColor = json.optString("background_color");
            // subtitle and description fall back to null when missing, while the other strings
            // fall back to empty text through optString.
            item.subtitle = json.optString("subtitle", null);
            item.description = json.optString("description", null);
            // Nested lists stay null when the key is absent or isn't an array, so getOptions,
            // getSubcategories and getCategories can return null. Example:
            // [{"id":"pulsa","title":"Pulsa","options":[{"id":"a"}]}] gives one product named
            // "Pulsa" whose options hold one product with id "a" and whose subcategories are null.
            if (json.optJSONArray("options") != null) {
                item.options = fromJsonArray(json.getJSONArray("options"));
            }
            if (json.optJSONArray("subcategories") != null) {
                item.subcategories = fromJsonArray(json.getJSONArray("subcategories"));
            }
            if (json.optJSONArray("categories") != null) {
                item.categories = fromJsonArray(json.getJSONArray("categories"));
            }
            list.add(item);
        }
        return list;
    }

    public String getId() {
        return id;
    }

    /**
     * getCode and getProductId return the same id as getId; setCode and setId both overwrite it.
     */
    public String getCode() {
        return id;
    }

    // For a category tile, the product it opens ("product" or "product/provider ids")
    public String getProductId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.id = code;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return image;
    }

    public String getIcon() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    // Input labels ("labels" of the product)
    public String getProviderLabel() {
        return providerLabel;
    }

    /**
     * Returns the same provider label as getProviderLabel, which is set through setProvider.
     */
    public String getLabel() {
        return providerLabel;
    }

    public void setProvider(String provider) {
        this.providerLabel = provider;
    }

    public String getVoucherLabel() {
        return voucherLabel;
    }

    public void setVoucher(String voucher) {
        this.voucherLabel = voucher;
    }

    public boolean isPhoneRequired() {
        return usePhoneNumber;
    }

    /**
     * isPhoneRequired and isPhoneVisible return one flag, so the two can never differ.
     */
    public boolean isPhoneVisible() {
        return usePhoneNumber;
    }

    public void setUsePhoneNumber(boolean usePhoneNumber) {
        this.usePhoneNumber = usePhoneNumber;
    }

    public String getPhoneLabel() {
        return phoneLabel;
    }

    /**
     * setPhoneNumber stores the text that getPhoneLabel returns; likewise setVoucher feeds
     * getVoucherLabel, and setCustomerId feeds the three customer-id label getters.
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneLabel = phoneNumber;
    }

    // null when the product takes no customer id
    public String getCustomerIdLabel() {
        return customerIdLabel;
    }

    public String getInputLabel() {
        return customerIdLabel;
    }

    public String getCustomerLabel() {
        return customerIdLabel;
    }

    public void setCustomerId(String customerId) {
        this.customerIdLabel = customerId;
    }

    /**
     * fromJsonArray sets neither input type, nor the price or any label; those come only from
     * setters.
     */
    public void setPhoneInputType(String phoneInputType) {
        this.phoneInputType = phoneInputType;
    }

    public void setCustomerIdInputType(String customerIdInputType) {
        this.customerIdInputType = customerIdInputType;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public ArrayList<Product> getOptions() {
        return options;
    }

    public ArrayList<Product> getSubcategories() {
        return subcategories;
    }

    public ArrayList<Product> getCategories() {
        return categories;
    }
}
