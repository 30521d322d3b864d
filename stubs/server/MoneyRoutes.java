/*
 * Server stand-in routes of the balance, deposit, transfer and contacts jobs (see StubServer).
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

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import javax.imageio.ImageIO;

final class MoneyRoutes {

    static final int PAGE_SIZE = 10;

    private MoneyRoutes() {
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** The top-level array of that name, made empty if the state has none. */
    /**
     * Writes one balance_history row for a balance change that the caller has already made
     * (saldo_akhir is the user's balance now). debet = money out, kredit = money in.
     */
    static void addBalanceHistory(StubServer server, JSONObject user, long debet, long kredit, String keterangan) throws JSONException {
        JSONArray history = server.array("balance_history");
        int id = StubServer.nextId(history);
        history.put(new JSONObject()
                .put("id", id)
                .put("username", user.getString("username"))
                .put("debet", debet)
                .put("kredit", kredit)
                .put("saldo_akhir", user.optLong("balance"))
                .put("keterangan", keterangan)
                .put("tanggal", now()));
    }

    /** dd-MM-yyyy (the app's filter dates) to yyyy-MM-dd, or "" when it is not such a date. */
    private static String isoDate(String date) {
        if (date == null || !date.matches("\\d{2}-\\d{2}-\\d{4}")) {
            return "";
        }
        return date.substring(6) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2);
    }

    /** The user with that username, e-mail or phone number, or null. */
    private static JSONObject findUser(StubServer server, String name) {
        JSONObject u = server.user(name);
        JSONArray users = server.data.optJSONArray("users");
        for (int i = 0; u == null && users != null && i < users.length(); i++) {
            if (!name.isEmpty() && users.optJSONObject(i).optString("phone").equals(name)) {
                u = users.optJSONObject(i);
            }
        }
        return u;
    }

    private static long amount(String value) {
        try {
            return Long.parseLong(value == null ? "" : value.replaceAll("[^\\d]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Payment ids that DepositDetailsActivity confirms without the captcha step (DepositDetailsActivity.onConfirmClick). */
    static final List<String> NO_CAPTCHA = Arrays.asList("bank_bca", "bank_bri", "bank_bni", "bank_mandiri", "bank_jatim",
            "bank_danamon", "bank_muamalat");

    /** The user's deposit with that id, or null. */
    static JSONObject deposit(StubServer server, JSONObject user, String id) throws JSONException {
        JSONArray rows = server.array("deposits");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (String.valueOf(row.optInt("id")).equals(id) && row.optString("username").equalsIgnoreCase(user.optString("username"))) {
                return row;
            }
        }
        return null;
    }

    /** The deposit_terms payment method with that id, or null. */
    static JSONObject depositMethod(StubServer server, String id) throws JSONException {
        JSONArray payments = server.data.getJSONObject("deposit_terms").getJSONArray("payments");
        for (int i = 0; i < payments.length(); i++) {
            if (payments.getJSONObject(i).optString("id").equals(id)) {
                return payments.getJSONObject(i);
            }
        }
        return null;
    }

    /** Issues an image captcha: keeps its code under a new key in the state "captchas". */
    static JSONObject newCaptcha(StubServer server) throws JSONException {
        String key = server.newToken();
        String code = server.code();
        if (!server.data.has("captchas")) {
            server.data.put("captchas", new JSONObject());
        }
        server.data.getJSONObject("captchas").put(key, code);
        BufferedImage image = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 50);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 32));
        g.drawString(code, 18, 36);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return results(new JSONObject()
                .put("token", Base64.getEncoder().encodeToString(("captcha_key:" + key).getBytes(StandardCharsets.UTF_8)))
                .put("captcha", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray())));
    }

    /** True when params "captcha_key" and "captcha" match an issued captcha; each captcha can be used once. */
    static boolean captchaPassed(StubServer server, java.util.Map<String, String> params) throws JSONException {
        JSONObject captchas = server.data.optJSONObject("captchas");
        String key = params.getOrDefault("captcha_key", "");
        if (captchas == null || !captchas.has(key)) {
            return false;
        }
        return captchas.remove(key).equals(params.getOrDefault("captcha", ""));
    }

    private static JSONObject depositView(StubServer server, JSONObject row) throws JSONException {
        JSONObject method = depositMethod(server, row.optString("payment_id"));
        String status = row.optString("status");
        long amount = row.optLong("amount");
        return new JSONObject()
                .put("id", row.getInt("id"))
                .put("invoice_id", row.optString("invoice_id"))
                .put("amount", amount)
                .put("amount_str", rupiah(amount))
                .put("payment_id", row.optString("payment_id"))
                .put("payment_logo", method == null ? "" : method.optString("logo"))
                .put("payment", method == null ? row.optString("payment_id") : method.optString("name"))
                .put("status", status)
                .put("expired_time", row.optString("expired_time"))
                .put("is_success", status.equals("OK"))
                .put("is_in_process", status.equals("IP"))
                .put("is_waiting_payment", status.equals("WP"))
                .put("is_refund", status.equals("RF"))
                .put("is_expired", status.equals("WP") && row.optString("expired_time").compareTo(now()) < 0)
                .put("date", row.optString("date"));
    }

    static void register(StubServer server) {
        server.getter("balance", (sub, user) -> {
            if (user == null) {
                return needsLogin();
            }
            long balance = user.optLong("balance");
            return results(new JSONObject().put("balance", balance).put("balance_str", rupiah(balance)));
        });

        // requests[balance_history][page|jenis (debet/kredit)|dari_tanggal|ke_tanggal (dd-MM-yyyy)], newest first
        server.getter("balance_history", (sub, user) -> {
            if (user == null) {
                return needsLogin();
            }
            String type = sub.getOrDefault("jenis", "");
            String from = isoDate(sub.get("dari_tanggal"));
            String to = isoDate(sub.get("ke_tanggal"));
            JSONArray rows = new JSONArray();
            JSONArray history = server.array("balance_history");
            for (int i = history.length() - 1; i >= 0; i--) {
                JSONObject r = history.getJSONObject(i);
                String day = r.optString("tanggal").length() >= 10 ? r.optString("tanggal").substring(0, 10) : "";
                if (!r.optString("username").equalsIgnoreCase(user.optString("username"))
                        || (type.equals("debet") && r.optLong("debet") == 0)
                        || (type.equals("kredit") && r.optLong("kredit") == 0)
                        || (!from.isEmpty() && day.compareTo(from) < 0)
                        || (!to.isEmpty() && day.compareTo(to) > 0)) {
                    continue;
                }
                rows.put(r);
            }
            int page = Math.max(1, (int) amount(sub.getOrDefault("page", "1")));
            JSONArray results = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i < rows.length() && i < page * PAGE_SIZE; i++) {
                JSONObject r = rows.getJSONObject(i);
                results.put(new JSONObject()
                        .put("id", r.getInt("id"))
                        .put("debet", r.optLong("debet") == 0 ? "-" : rupiah(r.optLong("debet")))
                        .put("kredit", r.optLong("kredit") == 0 ? "-" : rupiah(r.optLong("kredit")))
                        .put("saldo_akhir", rupiah(r.optLong("saldo_akhir")))
                        .put("keterangan", r.optString("keterangan"))
                        .put("tanggal", r.optString("tanggal")));
            }
            return ok().put("pages", (rows.length() + PAGE_SIZE - 1) / PAGE_SIZE).put("results", results);
        });

        server.route("send-balance", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            JSONObject receiver = findUser(server, params.getOrDefault("receiver", "").trim());
            long amount = amount(params.get("amount"));
            if (receiver == null) {
                return fail("Pengguna penerima tidak ditemukan");
            }
            if (receiver == user) {
                return fail("Tidak dapat mengirim saldo ke akun sendiri");
            }
            if (amount <= 0) {
                return fail("Jumlah saldo tidak valid");
            }
            if (!user.optString("password").equals(params.getOrDefault("user_password", ""))) {
                return fail("Password salah");
            }
            if (user.optLong("balance") < amount) {
                return fail("Saldo Anda tidak mencukupi");
            }
            String note = params.getOrDefault("note", "");
            user.put("balance", user.optLong("balance") - amount);
            receiver.put("balance", receiver.optLong("balance") + amount);
            addBalanceHistory(server, user, amount, 0, "Kirim saldo ke " + receiver.getString("username")
                    + (note.isEmpty() ? "" : " (" + note + ")"));
            addBalanceHistory(server, receiver, 0, amount, "Terima saldo dari " + user.getString("username")
                    + (note.isEmpty() ? "" : " (" + note + ")"));
            return ok("Saldo " + rupiah(amount) + " berhasil dikirim ke " + receiver.getString("username"));
        });
        // requests[deposit_history][page]: the user's deposits, newest first
        server.getter("deposit_history", (sub, user) -> {
            if (user == null) {
                return needsLogin();
            }
            JSONArray rows = server.array("deposits");
            JSONArray mine = new JSONArray();
            for (int i = rows.length() - 1; i >= 0; i--) {
                if (rows.getJSONObject(i).optString("username").equalsIgnoreCase(user.optString("username"))) {
                    mine.put(rows.getJSONObject(i));
                }
            }
            int page = Math.max(1, (int) amount(sub.getOrDefault("page", "1")));
            JSONArray results = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i < mine.length() && i < page * PAGE_SIZE; i++) {
                JSONObject v = depositView(server, mine.getJSONObject(i));
                results.put(new JSONObject().put("id", v.get("id")).put("amount_str", v.get("amount_str"))
                        .put("payment", v.get("payment")).put("status", v.get("status")).put("date", v.get("date")));
            }
            return ok().put("pages", (mine.length() + PAGE_SIZE - 1) / PAGE_SIZE).put("results", results);
        });

        // deposit(amount, payment): checked against deposit_terms, made waiting for payment (status WP)
        server.route("deposit", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            JSONObject terms = server.data.getJSONObject("deposit_terms");
            JSONObject method = depositMethod(server, params.getOrDefault("payment", ""));
            long amount = amount(params.get("amount"));
            String refused = null;
            if (!terms.optBoolean("allow_deposit")) {
                refused = "Deposit sedang ditutup";
            } else if (method == null) {
                refused = "Metode pembayaran tidak ditemukan";
            } else if (amount < terms.optLong("min") || amount > terms.optLong("max")
                    || amount < method.optLong("min") || (method.optLong("max") != 0 && amount > method.optLong("max"))) {
                refused = "Jumlah deposit di luar batas";
            } else if (terms.optLong("multiple") > 0 && amount % terms.optLong("multiple") != 0) {
                refused = "Jumlah deposit harus kelipatan " + rupiah(terms.optLong("multiple"));
            }
            if (refused != null) {
                return ok(refused).put("status", false);
            }
            JSONArray rows = server.array("deposits");
            int id = StubServer.nextId(rows);
            rows.put(new JSONObject()
                    .put("id", id)
                    .put("username", user.getString("username"))
                    .put("invoice_id", String.format("DEP%04d", id))
                    .put("amount", amount)
                    .put("payment_id", method.getString("id"))
                    .put("status", "WP")
                    .put("date", now())
                    .put("expired_time", LocalDateTime.now().plusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
            return ok("Deposit berhasil dibuat").put("status", true).put("results", new JSONObject().put("id", id));
        });

        // requests[deposit_details][id]
        server.getter("deposit_details", (sub, user) -> {
            if (user == null) {
                return needsLogin();
            }
            JSONObject row = deposit(server, user, sub.getOrDefault("id", ""));
            if (row == null) {
                return fail("Deposit tidak ditemukan");
            }
            JSONObject details = depositView(server, row);
            JSONObject method = depositMethod(server, row.optString("payment_id"));
            if (row.optString("status").equals("WP") && method != null && !method.optString("account").isEmpty()) {
                details.put("bank_account", new JSONObject().put("account", method.optString("account")).put("name", method.optString("account_name")));
            }
            details.put("content_details", new JSONArray()
                    .put(new JSONArray().put("Tanggal").put(details.getString("date")))
                    .put(new JSONArray().put("ID Deposit").put(String.valueOf(details.getInt("id"))))
                    .put(new JSONArray().put("Pembayaran").put(details.getString("payment")))
                    .put(new JSONArray().put("Status").put(details.getString("status")))
                    .put(new JSONArray().put("Jumlah").put(details.getString("amount_str"))));
            return results(details);
        });

        server.route("cancel_deposit", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            JSONObject row = deposit(server, user, params.getOrDefault("id", ""));
            if (row == null) {
                return fail("Deposit tidak ditemukan");
            }
            if (!row.optString("status").equals("WP")) {
                return fail("Deposit tidak dapat dibatalkan");
            }
            row.put("status", "CL");
            return ok("Deposit #" + row.getInt("id") + " telah dibatalkan");
        });

        // requests[payment_captcha][payment|token]: an image code for confirming a payment (deposits and transactions)
        server.getter("payment_captcha", (sub, user) -> user == null ? needsLogin() : newCaptcha(server));

        // /payment/<payment>/deposit/<id>?format=json: the transfer is taken as found; the deposit is paid into the balance
        server.route("payment/deposit", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            JSONObject row = deposit(server, user, params.getOrDefault("id", ""));
            if (row == null || !row.optString("status").equals("WP")) {
                return fail("Deposit tidak ditemukan");
            }
            if (!NO_CAPTCHA.contains(row.optString("payment_id")) && !captchaPassed(server, params)) {
                return fail("Kode keamanan salah");
            }
            long amount = row.optLong("amount");
            row.put("status", "OK");
            user.put("balance", user.optLong("balance") + amount);
            JSONObject method = depositMethod(server, row.optString("payment_id"));
            addBalanceHistory(server, user, 0, amount, "Deposit #" + row.getInt("id") + " via "
                    + (method == null ? row.optString("payment_id") : method.optString("name")));
            return ok("Pembayaran deposit telah diterima");
        });
        // requests[send_money][action=get|check|send|history, amount, bank, branch, account_number, password]:
        // money to a bank account; the settings and known accounts are the state's "send_money" (accounts "bank:number" → name)
        server.getter("send_money", (sub, user) -> {
            if (user == null) {
                return needsLogin();
            }
            JSONObject settings = server.data.getJSONObject("send_money");
            String action = sub.getOrDefault("action", "get");
            if (action.equals("get")) {
                JSONObject results = new JSONObject(settings.toString());
                results.remove("accounts");
                return results(results);
            }
            if (action.equals("history")) {
                JSONArray rows = server.array("send_money_history");
                JSONArray results = new JSONArray();
                for (int i = rows.length() - 1; i >= 0; i--) {
                    JSONObject r = rows.getJSONObject(i);
                    if (r.optString("username").equalsIgnoreCase(user.optString("username"))) {
                        results.put(new JSONObject()
                                .put("id", r.getInt("id"))
                                .put("amount", rupiah(r.optLong("amount")))
                                .put("account_number", r.optString("account_number"))
                                .put("account_name", r.optString("account_name"))
                                .put("bank", settings.getJSONObject("banks").getJSONObject(r.getString("bank")).optString("name"))
                                .put("date", r.optString("date"))
                                .put("status", r.optString("status")));
                    }
                }
                return results(results);
            }
            long amount = amount(sub.get("amount"));
            String bank = sub.getOrDefault("bank", "");
            JSONObject bankInfo = settings.getJSONObject("banks").optJSONObject(bank);
            if (bankInfo == null || !bankInfo.optString("status").equals("OPERATIONAL")) {
                return fail("Bank tidak tersedia");
            }
            if (amount < settings.optLong("min") || amount > settings.optLong("max")) {
                return fail("Jumlah transfer harus antara " + rupiah(settings.optLong("min")) + " dan " + rupiah(settings.optLong("max")));
            }
            String number = sub.getOrDefault("account_number", "");
            String name = settings.getJSONObject("accounts").optString(bank + ":" + number, "INVALID_ACCOUNT_NUMBER");
            if (action.equals("check")) {
                return results(new JSONObject().put("account_name", name));
            }
            if (!action.equals("send")) {
                return fail("Aksi tidak dikenal");
            }
            if (name.equals("INVALID_ACCOUNT_NUMBER")) {
                return fail("Nomor rekening tidak valid");
            }
            if (!user.optString("password").equals(sub.getOrDefault("password", ""))) {
                return fail("Password salah");
            }
            long fee = bankInfo.optLong("fee") + settings.optLong("fee");
            if (user.optLong("balance") < amount + fee) {
                return fail("Saldo Anda tidak mencukupi");
            }
            JSONArray rows = server.array("send_money_history");
            int id = StubServer.nextId(rows);
            rows.put(new JSONObject()
                    .put("id", id)
                    .put("username", user.getString("username"))
                    .put("amount", amount)
                    .put("fee", fee)
                    .put("bank", bank)
                    .put("branch", sub.getOrDefault("branch", ""))
                    .put("account_number", number)
                    .put("account_name", name)
                    .put("date", now())
                    .put("status", "SUKSES"));
            user.put("balance", user.optLong("balance") - amount - fee);
            addBalanceHistory(server, user, amount + fee, 0, "Kirim uang ke " + bankInfo.optString("name") + " " + number + " a.n. " + name);
            return results(new JSONObject().put("id", id)
                    .put("message", "Transfer " + rupiah(amount) + " ke " + name + " berhasil"));
        });
    }
}
