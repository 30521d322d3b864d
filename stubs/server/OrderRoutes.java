/*
 * Server stand-in routes of the products and ordering jobs (see StubServer).
 * State: "vouchers" (flat list, product.id/provider.id on each), "validators" ({regex, providers[]}),
 * "customers" {voucher id: {customer id: [[label, value], ...]}} for the customer check, "couriers", "coupons"
 * ({code, ref_id, name, description, discount, enabled}), "reviews" ({voucher_id, username, message, date}).
 * An order appends to "transactions" (shape: TransactionRoutes' header) and debits the balance when paid by balance.
 */
package stubs.server;

import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.needsLogin;
import static stubs.server.StubServer.ok;
import static stubs.server.StubServer.results;
import static stubs.server.StubServer.rupiah;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

final class OrderRoutes {

    static final int PAGE_SIZE = 10;

    private OrderRoutes() {
    }

    static JSONObject voucher(StubServer server, String id) throws JSONException {
        JSONArray vouchers = server.array("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            if (String.valueOf(vouchers.getJSONObject(i).optInt("id")).equals(id)) {
                return vouchers.getJSONObject(i);
            }
        }
        return null;
    }

    static JSONObject product(StubServer server, String id) throws JSONException {
        JSONArray products = server.array("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).optString("id").equals(id)) {
                return products.getJSONObject(i);
            }
        }
        return new JSONObject().put("id", id).put("name", id);
    }

    private static JSONObject byKey(JSONArray rows, String key, String value) throws JSONException {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString(key).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Rows of "transactions" (or "reviews") about one voucher, page by page. */
    private static JSONObject pageOf(JSONArray found, Map<String, String> sub) throws JSONException {
        int page = Math.max(1, Integer.parseInt(sub.getOrDefault("page", "1")));
        JSONArray results = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.length(), page * PAGE_SIZE); i++) {
            results.put(found.get(i));
        }
        return results(results).put("pages", (found.length() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private static String masked(String phone) {
        return phone.length() > 4 ? phone.substring(0, phone.length() - 4) + "xxxx" : phone;
    }

    static void register(StubServer server) {
        // requests[vouchers][product]: the vouchers of that product.
        server.getter("vouchers", (sub, user) -> {
            JSONArray vouchers = server.array("vouchers");
            JSONArray found = new JSONArray();
            for (int i = 0; i < vouchers.length(); i++) {
                JSONObject product = vouchers.getJSONObject(i).optJSONObject("product");
                if (product != null && product.optString("id").equals(sub.get("product"))) {
                    found.put(vouchers.getJSONObject(i));
                }
            }
            return results(found);
        });

        // requests[customer_info][provider_id|voucher_id|customer_id|phone_number]: the customer's billing rows.
        server.getter("customer_info", (sub, user) -> {
            JSONObject customers = server.data.optJSONObject("customers");
            JSONObject ofVoucher = customers == null ? null : customers.optJSONObject(sub.getOrDefault("voucher_id", ""));
            String number = sub.getOrDefault("customer_id", "").isEmpty() ? sub.getOrDefault("phone_number", "") : sub.get("customer_id");
            if (ofVoucher == null || !ofVoucher.has(number)) {
                return fail("Nomor pelanggan " + number + " tidak ditemukan");
            }
            return results(ofVoucher.getJSONArray(number));
        });

        // requests[shipping_costs][voucher_id|province_id|city_id|postal_code|quantity]: every courier, with the total to pay.
        server.getter("shipping_costs", (sub, user) -> {
            JSONObject voucher = voucher(server, sub.getOrDefault("voucher_id", ""));
            if (voucher == null) {
                return fail("Produk tidak ditemukan");
            }
            long goods = voucher.optLong("price") * Integer.parseInt(sub.getOrDefault("quantity", "1"));
            JSONArray couriers = server.array("couriers");
            JSONArray results = new JSONArray();
            for (int i = 0; i < couriers.length(); i++) {
                JSONObject c = couriers.getJSONObject(i);
                results.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))
                        .put("cost", c.getLong("cost")).put("cost_str", rupiah(c.getLong("cost"))).put("etd", c.optString("etd"))
                        .put("payment_amount", goods + c.getLong("cost")).put("payment_amount_str", rupiah(goods + c.getLong("cost"))));
            }
            return results(results);
        });

        // requests[coupon][...]: the coupons the shop offers.
        server.getter("coupon", (sub, user) -> {
            JSONArray coupons = server.array("coupons");
            JSONArray results = new JSONArray();
            for (int i = 0; i < coupons.length(); i++) {
                JSONObject c = coupons.getJSONObject(i);
                results.put(new JSONObject().put("code", c.getString("code")).put("ref_id", c.optString("ref_id"))
                        .put("name", c.optString("name")).put("description", c.optString("description"))
                        .put("enabled", c.optBoolean("enabled", true)));
            }
            return results(results);
        });

        // requests[product_details][id]: the voucher with its images, description and counts.
        server.getter("product_details", (sub, user) -> {
            JSONObject voucher = voucher(server, sub.getOrDefault("id", ""));
            if (voucher == null) {
                return fail("Produk tidak ditemukan");
            }
            int sales = 0;
            JSONArray trx = server.array("transactions");
            for (int i = 0; i < trx.length(); i++) {
                if (String.valueOf(trx.getJSONObject(i).getJSONObject("voucher").optInt("id")).equals(sub.get("id"))) {
                    sales++;
                }
            }
            int reviews = 0;
            JSONArray rev = server.array("reviews");
            for (int i = 0; i < rev.length(); i++) {
                if (String.valueOf(rev.getJSONObject(i).optInt("voucher_id")).equals(sub.get("id"))) {
                    reviews++;
                }
            }
            JSONObject details = new JSONObject(voucher.toString())
                    .put("images", new JSONArray().put(voucher.optString("image")))
                    .put("shipping_from", voucher.optString("shipping_from"))
                    .put("total_transactions", sales)
                    .put("total_reviews", reviews);
            return results(details);
        });

        // requests[voucher_transactions][id|page]: who bought that voucher (phone numbers masked).
        server.getter("voucher_transactions", (sub, user) -> {
            JSONArray trx = server.array("transactions");
            JSONArray found = new JSONArray();
            for (int i = trx.length() - 1; i >= 0; i--) {
                JSONObject row = trx.getJSONObject(i);
                if (String.valueOf(row.getJSONObject("voucher").optInt("id")).equals(sub.get("id"))) {
                    JSONObject buyer = server.user(row.optString("username"));
                    found.put(new JSONObject()
                            .put("is_user", user != null && row.optString("username").equalsIgnoreCase(user.optString("username")))
                            .put("name", buyer == null ? row.optString("username") : buyer.optString("name"))
                            .put("phone", masked(row.optString("phone")))
                            .put("customer_id", masked(row.optString("customer_id")))
                            .put("date", row.optString("date")));
                }
            }
            return pageOf(found, sub);
        });

        // requests[voucher_reviews][id|page]: the reviews of that voucher.
        server.getter("voucher_reviews", (sub, user) -> {
            JSONArray rev = server.array("reviews");
            JSONArray found = new JSONArray();
            for (int i = rev.length() - 1; i >= 0; i--) {
                JSONObject row = rev.getJSONObject(i);
                if (String.valueOf(row.optInt("voucher_id")).equals(sub.get("id"))) {
                    JSONObject writer = server.user(row.optString("username"));
                    found.put(new JSONObject()
                            .put("is_user", user != null && row.optString("username").equalsIgnoreCase(user.optString("username")))
                            .put("name", writer == null ? row.optString("username") : writer.optString("name"))
                            .put("phone", writer == null ? "" : masked(writer.optString("phone")))
                            .put("message", row.optString("message"))
                            .put("date", row.optString("date")));
                }
            }
            return pageOf(found, sub);
        });

        // order(voucher_id, id_plgn, phone, quantity, payment, pin?, coupon_code?, shipping[...]?): makes a transaction.
        server.route("order", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            JSONObject voucher = voucher(server, params.getOrDefault("voucher_id", ""));
            if (voucher == null) {
                return fail("Produk tidak ditemukan");
            }
            if (voucher.optInt("status", 1) != 1) {
                return fail("Produk sedang gangguan");
            }
            JSONObject settings = user.optJSONObject("settings");
            boolean pinOn = settings != null && "1".equals(settings.optString("pin_trx"));
            if ((pinOn || params.containsKey("pin")) && !user.optString("pin").equals(params.get("pin"))) {
                return fail("PIN transaksi salah");
            }
            int quantity = Integer.parseInt(params.getOrDefault("quantity", "1"));
            if (quantity < voucher.optInt("min_quantity", 1) || quantity > Math.max(1, voucher.optInt("max_quantity", 1))) {
                return fail("Jumlah harus " + voucher.optInt("min_quantity", 1) + " sampai " + voucher.optInt("max_quantity", 1));
            }
            JSONObject product = product(server, voucher.getJSONObject("product").optString("id"));
            JSONObject labels = product.optJSONObject("labels");
            String customerId = params.getOrDefault("id_plgn", "");
            String phone = params.getOrDefault("phone", "");
            if (labels != null && labels.has("customer_id") && customerId.isEmpty()) {
                return fail(labels.getString("customer_id") + " harus diisi");
            }
            if (product.optBoolean("use_phone_number", true) && phone.isEmpty()) {
                return fail("Nomor HP harus diisi");
            }
            long price = voucher.optLong("price") * quantity;
            JSONObject shipping = null;
            if (params.containsKey("shipping[courier_id]")) {
                JSONObject courier = byKey(server.array("couriers"), "id", params.get("shipping[courier_id]"));
                if (courier == null) {
                    return fail("Kurir tidak tersedia");
                }
                price += courier.getLong("cost");
                JSONObject to = new JSONObject();
                for (String key : new String[] {"name", "phone", "province_id", "city_id", "postal_code", "address"}) {
                    to.put(key, params.getOrDefault("shipping[" + key + "]", ""));
                }
                JSONArray regional = server.array("regional");
                JSONObject from = new JSONObject();
                for (int i = 0; i < regional.length(); i++) {
                    JSONObject province = regional.getJSONObject(i);
                    JSONArray cities = province.getJSONArray("cities");
                    if (i == 0) {
                        from.put("province_id", province.getInt("id")).put("province", province.getString("name"))
                                .put("city_id", cities.getJSONObject(0).getInt("id")).put("city", cities.getJSONObject(0).getString("name"));
                    }
                    if (String.valueOf(province.getInt("id")).equals(to.getString("province_id"))) {
                        to.put("province", province.getString("name"));
                        JSONObject city = byKey(cities, "id", to.getString("city_id"));
                        to.put("city", city == null ? "" : city.getString("name"));
                    }
                }
                shipping = new JSONObject().put("from", from).put("to", to).put("awb_number", "").put("delivery_status", "")
                        .put("courier", new JSONObject().put("id", courier.getString("id")).put("name", courier.getString("name"))
                                .put("cost", courier.getLong("cost")).put("etd", courier.optString("etd")));
            }
            String couponCode = params.getOrDefault("coupon_code", "");
            if (!couponCode.isEmpty()) {
                JSONObject coupon = byKey(server.array("coupons"), "code", couponCode);
                if (coupon == null || !coupon.optBoolean("enabled", true)) {
                    return fail("Kupon " + couponCode + " tidak berlaku");
                }
                price = Math.max(0, price - coupon.optLong("discount"));
            }
            String paymentId = params.getOrDefault("payment", "").isEmpty() ? "balance" : params.get("payment");
            JSONObject payment = byKey(server.array("payments"), "id", paymentId);
            if (payment == null && !paymentId.equals("balance")) {
                return fail("Metode pembayaran tidak tersedia");
            }
            boolean byBalance = paymentId.equals("balance");
            if (byBalance && user.optLong("balance") < price) {
                return fail("Saldo Anda tidak mencukupi untuk transaksi ini (" + rupiah(price) + "), saldo Anda "
                        + rupiah(user.optLong("balance")));
            }
            JSONArray transactions = server.array("transactions");
            int id = StubServer.nextId(transactions);
            boolean choices = voucher.has("product_choices");
            JSONObject row = new JSONObject()
                    .put("id", id)
                    .put("username", user.getString("username"))
                    .put("date", now())
                    .put("status", !byBalance ? "wp" : choices ? "ip" : "ok")
                    .put("product", new JSONObject().put("id", product.optString("id")).put("name", product.optString("name")))
                    .put("provider", voucher.getJSONObject("provider"))
                    .put("voucher", new JSONObject().put("id", voucher.getInt("id")).put("name", voucher.getString("name")))
                    .put("image", voucher.optString("image"))
                    .put("customer_id", customerId)
                    .put("phone", phone)
                    .put("quantity", quantity)
                    .put("weight", "0")
                    .put("price", price)
                    .put("payment", new JSONObject().put("id", paymentId)
                            .put("name", payment == null ? "Saldo" : payment.optString("name")).put("logo", ""))
                    .put("sn", !byBalance || choices ? "" : "SN" + id + server.code());
            if (shipping != null) {
                row.put("shipping", shipping);
            }
            if (!couponCode.isEmpty()) {
                row.put("coupon_code", couponCode);
            }
            if (!params.getOrDefault("sms_notification", "").isEmpty()) {
                row.put("sms_notification", params.get("sms_notification"));
            }
            if (choices) {
                row.put("is_inquiry_product", true)
                        .put("product_choices", new JSONObject(voucher.getJSONObject("product_choices").toString())
                                .put("url", server.url() + "/api/v2/product_choice"));
            }
            transactions.put(row);
            if (byBalance) {
                user.put("balance", user.optLong("balance") - price);
                MoneyRoutes.addBalanceHistory(server, user, price, 0, "Pembelian " + voucher.getString("name") + " #" + id);
            }
            return ok("Transaksi #" + id + " sedang diproses").put("status", true).put("results", new JSONObject().put("id", id));
        });

        // product_choice(transaction_id, id): the pick after an order; the item's amount is paid from the balance.
        server.route("product_choice", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            JSONObject row = TransactionRoutes.find(server, user, params.getOrDefault("transaction_id", ""));
            if (row == null || !row.has("product_choices")) {
                return fail("Transaksi tidak ditemukan");
            }
            JSONObject item = byKey(row.getJSONObject("product_choices").getJSONArray("items"), "id", params.getOrDefault("id", ""));
            if (item == null) {
                return fail("Pilihan tidak tersedia");
            }
            long amount = item.optLong("amount");
            if (user.optLong("balance") < amount) {
                return fail("Saldo Anda tidak mencukupi untuk " + item.getString("name"));
            }
            user.put("balance", user.optLong("balance") - amount);
            MoneyRoutes.addBalanceHistory(server, user, amount, 0, "Pembelian " + item.getString("name") + " #" + row.getInt("id"));
            row.put("price", row.optLong("price") + amount).put("status", "ok").put("sn", "SN" + row.getInt("id") + server.code())
                    .put("voucher", row.getJSONObject("voucher").put("name", item.getString("name")))
                    .remove("product_choices");
            row.remove("is_inquiry_product");
            return ok().put("transaction_id", row.getInt("id"));
        });
    }
}
