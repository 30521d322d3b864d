/*
 * fromJson reads a server JSON object into a new voucher. It fills most fields once and consults
 * AppPrefs for the image fallback and the favorite flag. After parsing, only expanded, favorite
 * and selected have setters, so the parsed values stay fixed for the object's life.
 */
package app.model;

import android.content.Context;

import org.json.JSONObject;

import java.io.Serializable;

public class Voucher implements Serializable {
    private int id;
    private String name;
    private String productId = "";
    private int providerId;
    private String providerName;
    private int price;
    private String priceString;
    private int status;
    private String imageUrl;
    private int shipping;
    private int minQuantity;
    private int maxQuantity;
    private String checkerLabel;
    private int weightType;
    private int weight;
    private boolean expanded;
    private boolean favorite;
    private boolean selected;

    // A voucher as the server sends it (vouchers, vouchers_by_id, product_details, ppob_product)
    public static Voucher fromJson(Context context, JSONObject json) {
        AppPrefs prefs = AppPrefs.getInstance(context);
        Voucher item = new Voucher();
        item.id = json.optInt("id");
        item.name = json.optString("name");
        // product and provider are nested objects. When one is absent, its fields keep their
        // defaults: productId keeps its initializer, providerId stays 0 and providerName null.
        JSONObject product = json.optJSONObject("product");
        if (product != null) {
            item.productId = product.optString("id");
        }
        JSONObject provider = json.optJSONObject("provider");
        if (provider != null) {
            item.providerId = provider.optInt("id");
            item.providerName = provider.optString("name");
        }
        item.price = json.optInt("price");
        item.priceString = json.optString("price_str");
        item.status = json.optInt("status");
        String image = json.optString("image");
        // An empty image falls back to a path built from the product id and passed through
        // prefs.resolveUrl: product id "pulsa" gives "/assets/pulsa.png". This works only because
        // productId is read before this line.
        item.imageUrl = image.isEmpty() ? prefs.resolveUrl("/assets/" + item.productId + ".png") : image;
        item.shipping = json.optInt("shipping");
        // A missing min_quantity or max_quantity defaults to 1, so both bounds become 1, while the
        // other int fields default to 0.
        item.minQuantity = json.optInt("min_quantity", 1);
        item.maxQuantity = json.optInt("max_quantity", 1);
        // Read with a null fallback, unlike the other strings, so a missing checker_label gives
        // null rather than empty text.
        item.checkerLabel = json.optString("checker_label", null);
        item.weightType = json.optInt("weight_type");
        item.weight = json.optInt("weight");
        // favorite is a snapshot of prefs at parse time; later preference changes show only after
        // setFavorite or a fresh parse.
        item.favorite = prefs.isFavorite(item.id);
        return item;
    }

    public int getId() {
        return id;
    }

    public int getVoucherId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVoucherName() {
        return name;
    }

    public String getProductId() {
        return productId;
    }

    public int getProviderId() {
        return providerId;
    }

    public String getProviderName() {
        return providerName;
    }

    public int getPrice() {
        return price;
    }

    public String getPriceString() {
        return priceString;
    }

    // The amount to pay, as text
    public String getAmountText() {
        return priceString;
    }

    // 1 = available
    public int getStatus() {
        return status;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    // Non-zero for goods that are shipped
    public int getShipping() {
        return shipping;
    }

    public int getMinQuantity() {
        return minQuantity;
    }

    public int getMaxQuantity() {
        return maxQuantity;
    }

    // null when the customer id can't be checked
    public String getCheckerLabel() {
        return checkerLabel;
    }

    public int getWeightType() {
        return weightType;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
