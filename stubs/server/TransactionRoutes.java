/*
 * Server stand-in routes of the transactions and receipts jobs (see StubServer).
 * The state keeps the transactions under the top-level "transactions" array (one object per transaction,
 * with "username"; the order route writes new ones): status "ok", "ip", "wp" (waiting for payment) or "cl",
 * product/provider/voucher {id,name}, payment {id,name,logo}, price (what was charged), customer_id, phone,
 * quantity, weight, sn, date "yyyy-MM-dd HH:mm:ss", and optional shipping, bank_account, expired_time,
 * product_choices, billing_details, status_info.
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class TransactionRoutes {

    static final int PAGE_SIZE = 10;

    private TransactionRoutes() {
    }

    /** The user's transaction with that id, or null. */
    static JSONObject find(StubServer server, JSONObject user, String id) throws JSONException {
        JSONArray rows = server.array("transactions");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (String.valueOf(row.optInt("id")).equals(id) && row.optString("username").equalsIgnoreCase(user.optString("username"))) {
                return row;
            }
        }
        return null;
    }

    /** The fields both the list and the details read, derived from a stored transaction. */
    static JSONObject view(JSONObject row) throws JSONException {
        String status = row.optString("status", "ip");
        long price = row.optLong("price");
        return new JSONObject()
                .put("id", row.getInt("id"))
                .put("image", row.optString("image"))
                .put("product", row.getJSONObject("product"))
                .put("provider", row.getJSONObject("provider"))
                .put("voucher", row.getJSONObject("voucher"))
                .put("customer_id", row.optString("customer_id"))
                .put("phone", row.optString("phone"))
                .put("price", price)
                .put("price_str", rupiah(price))
                .put("status", status.toUpperCase())
                .put("date", row.optString("date"))
                .put("is_success", status.equals("ok"))
                .put("is_in_process", status.equals("ip"))
                .put("is_waiting_payment", status.equals("wp"))
                .put("is_refund", row.optBoolean("refunded"))
                .put("is_expired", false)
                .put("is_cancel", status.equals("cl"));
    }

    /** dd-MM-yyyy (the app's filter dates) to yyyy-MM-dd, or "" when it is not such a date. */
    private static String isoDate(String date) {
        if (date == null || !date.matches("\\d{2}-\\d{2}-\\d{4}")) {
            return "";
        }
        return date.substring(6) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2);
    }

    /** The row of that array whose "id" is that value, or null. */
    private static JSONObject byId(JSONArray rows, String id) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString("id").equals(id)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The shipping of a stored transaction in the details' shape: from (the shop's city, the first of "regional"),
     * to (the order's recipient, with the province and city names), courier, awb_number and delivery_status.
     */
    private static JSONObject shipping(StubServer server, JSONObject stored) throws JSONException {
        if (stored.has("to")) {
            return stored;
        }
        JSONArray regional = server.array("regional");
        JSONObject shopProvince = regional.length() > 0 ? regional.getJSONObject(0) : new JSONObject().put("id", 0).put("name", "");
        JSONArray shopCities = shopProvince.optJSONArray("cities");
        JSONObject shopCity = shopCities != null && shopCities.length() > 0 ? shopCities.getJSONObject(0) : new JSONObject().put("id", 0).put("name", "");
        JSONObject province = byId(regional, stored.optString("province_id"));
        JSONObject city = province == null ? null : byId(province.optJSONArray("cities"), stored.optString("city_id"));
        JSONObject courier = stored.optJSONObject("courier") == null ? new JSONObject() : stored.getJSONObject("courier");
        JSONObject known = byId(server.array("couriers"), courier.optString("id"));
        return new JSONObject()
                .put("from", new JSONObject().put("province_id", shopProvince.optInt("id")).put("province", shopProvince.optString("name"))
                        .put("city_id", shopCity.optInt("id")).put("city", shopCity.optString("name")))
                .put("to", new JSONObject().put("name", stored.optString("name")).put("phone", stored.optString("phone"))
                        .put("province_id", stored.optInt("province_id")).put("province", province == null ? "" : province.optString("name"))
                        .put("city_id", stored.optInt("city_id")).put("city", city == null ? "" : city.optString("name"))
                        .put("postal_code", stored.optString("postal_code")).put("address", stored.optString("address")))
                .put("courier", new JSONObject().put("id", courier.optString("id")).put("name", courier.optString("name"))
                        .put("cost", rupiah(courier.optLong("cost"))).put("etd", known == null ? "" : known.optString("etd")))
                .put("awb_number", stored.optString("awb_number"))
                .put("delivery_status", stored.optString("delivery_status", "pending"));
    }

    static void register(StubServer server) {
        server.getter("recaptcha_key", (sub, user) -> ok().put("result", server.data.optString("recaptcha_key")));
        server.getter("print_logo", (sub, user) -> ok().put("result", server.data.optBoolean("print_logo")));

        // requests[transactions][page|status|produk|sid|dari_tanggal|ke_tanggal]: the user's transactions, newest first.
        server.getter("transactions", (sub, user) -> {
            if (user == null) {
                return needsLogin();
            }
            String from = isoDate(sub.get("dari_tanggal"));
            String to = isoDate(sub.get("ke_tanggal"));
            JSONArray rows = server.array("transactions");
            List<JSONObject> found = new ArrayList<>();
            for (int i = rows.length() - 1; i >= 0; i--) {
                JSONObject row = rows.getJSONObject(i);
                String day = row.optString("date").length() >= 10 ? row.optString("date").substring(0, 10) : "";
                if (!row.optString("username").equalsIgnoreCase(user.optString("username"))
                        || sub.containsKey("status") && !row.optString("status").equalsIgnoreCase(sub.get("status"))
                        || sub.containsKey("produk") && !row.getJSONObject("product").optString("id").equals(sub.get("produk"))
                        || sub.containsKey("sid") && !String.valueOf(row.optInt("id")).equals(sub.get("sid"))
                                && !row.optString("phone").equals(sub.get("sid")) && !row.optString("customer_id").equals(sub.get("sid"))
                        || !from.isEmpty() && day.compareTo(from) < 0
                        || !to.isEmpty() && day.compareTo(to) > 0) {
                    continue;
                }
                found.add(row);
            }
            found.sort(Comparator.comparing((JSONObject o) -> o.optString("date")).reversed());
            int page = Math.max(1, Integer.parseInt(sub.getOrDefault("page", "1")));
            JSONArray results = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
                results.put(view(found.get(i)));
            }
            return results(results).put("pages", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        });

        // requests[transaction_details][id]: one transaction of the user, with everything the details screen reads.
        server.getter("transaction_details", (sub, user) -> {
            if (user == null) {
                return needsLogin();
            }
            JSONObject row = find(server, user, sub.getOrDefault("id", ""));
            if (row == null) {
                return fail("Transaksi tidak ditemukan");
            }
            JSONObject details = view(row)
                    .put("income", 0)
                    .put("weight", row.optString("weight", "0"))
                    .put("quantity", row.optInt("quantity", 1))
                    .put("original_amount", rupiah(row.optLong("price")))
                    .put("payment", row.getJSONObject("payment"))
                    .put("sn", row.optString("sn"))
                    .put("expired_time", row.optString("expired_time"))
                    .put("shipping", row.has("shipping") ? shipping(server, row.getJSONObject("shipping")) : false);
            JSONObject payment = byId(server.array("payments"), row.getJSONObject("payment").optString("id"));
            if (row.optString("status").equals("wp") && !row.has("bank_account") && payment != null && payment.has("account")) {
                details.put("bank_account", new JSONObject().put("account", payment.getString("account")).put("name", payment.optString("account_name")));
            }
            for (String key : new String[] {"bank_account", "billing_details", "status_info", "product_choices", "is_inquiry_product"}) {
                if (row.has(key)) {
                    details.put(key, row.get(key));
                }
            }
            return results(details);
        });

        // cancel_transaction(id): a transaction waiting for payment ends cancelled and its price goes back to the balance.
        server.route("cancel_transaction", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            JSONObject row = find(server, user, params.getOrDefault("id", ""));
            if (row == null) {
                return fail("Transaksi tidak ditemukan");
            }
            if (!row.optString("status").equals("wp")) {
                return fail("Transaksi tidak dapat dibatalkan");
            }
            row.put("status", "cl");
            // What was taken from the balance for it goes back there (a bank transfer took nothing yet).
            if (row.getJSONObject("payment").optString("id").equals("balance")) {
                long price = row.optLong("price");
                user.put("balance", user.optLong("balance") + price);
                MoneyRoutes.addBalanceHistory(server, user, 0, price, "Pembatalan transaksi #" + row.getInt("id"));
            }
            return ok("Transaksi #" + row.getInt("id") + " telah dibatalkan")
                    .put("balance", user.optLong("balance")).put("balance_str", rupiah(user.optLong("balance")));
        });

        // /payment/<payment>/trx/<id>: the user confirms the transfer of a transaction waiting for payment; banks
        // other than the seven that the app confirms directly need the captcha (money's payment_captcha).
        server.route("payment/trx", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            JSONObject row = find(server, user, params.getOrDefault("id", ""));
            if (row == null || !row.optString("status").equals("wp")) {
                return fail("Transaksi tidak ditemukan");
            }
            if (params.containsKey("captcha") && !MoneyRoutes.captchaPassed(server, params)) {
                return fail("Kode keamanan salah");
            }
            row.put("status", "ok");
            return ok("Pembayaran transaksi #" + row.getInt("id") + " telah diterima");
        });
    }
}
