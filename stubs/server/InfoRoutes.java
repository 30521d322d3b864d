/*
 * Server stand-in routes of the notifications, blog, FAQ, contact, testimonials and other pages jobs (see StubServer).
 * State: "notifications" rows {id, username, title, message, link, read, is_feedback, is_for_admin, date},
 * "blog_categories" {id, name, slug}, "blog_posts" {id, title, content, slug, author, thumbnail, category [ids as
 * strings], total_comments, date}, "faqs" (served as is by get), "feedback" (what send-feedback stores),
 * "testimonials" {id, username, transaction_id, name, phone, message, is_published, timestamp, date},
 * "menu_list_pages" {id, title, header, items, options}.
 */
package stubs.server;

import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.needsLogin;
import static stubs.server.StubServer.ok;
import static stubs.server.StubServer.results;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

final class InfoRoutes {

    static final int PAGE_SIZE = 10;

    private InfoRoutes() {
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static boolean has(JSONArray values, String value) {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    static boolean mine(JSONObject row, JSONObject user) {
        return row.optString("username").equalsIgnoreCase(user.optString("username"));
    }

    /** One page (1-based) of rows as {success, pages, results}. */
    static JSONObject page(List<JSONObject> rows, String page) throws JSONException {
        int p = Math.max(1, page == null || page.isEmpty() ? 1 : Integer.parseInt(page));
        JSONArray out = new JSONArray();
        for (int i = (p - 1) * PAGE_SIZE; i < Math.min(rows.size(), p * PAGE_SIZE); i++) {
            out.put(rows.get(i));
        }
        return results(out).put("pages", (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    static void register(StubServer server) {
        // requests[notifications][status]=2 all, 0 unread, 1 read; [page]; newest first.
        server.getter("notifications", (sub, user) -> {
            if (user == null) {
                return needsLogin();
            }
            int status = Integer.parseInt(sub.getOrDefault("status", "2"));
            JSONArray rows = server.array("notifications");
            List<JSONObject> list = new ArrayList<>();
            for (int i = rows.length() - 1; i >= 0; i--) {
                JSONObject row = rows.getJSONObject(i);
                boolean read = row.optBoolean("read");
                if (mine(row, user) && (status == 2 || (status == 1) == read)) {
                    list.add(new JSONObject()
                            .put("id", row.getInt("id"))
                            .put("title", row.optString("title"))
                            .put("message", row.optString("message"))
                            .put("link", row.optString("link"))
                            .put("is_already_read", read)
                            .put("is_feedback", row.optBoolean("is_feedback"))
                            .put("is_for_admin", row.optBoolean("is_for_admin"))
                            .put("date", row.optString("date")));
                }
            }
            return page(list, sub.get("page"));
        });

        // id: that notification; no id: all the user's notifications.
        server.route("notifications-mark-as-read", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            String id = params.getOrDefault("id", "");
            JSONArray rows = server.array("notifications");
            boolean found = id.isEmpty();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (mine(row, user) && (id.isEmpty() || id.equals(row.optString("id")))) {
                    row.put("read", true);
                    found = true;
                }
            }
            return found ? ok("Notifikasi ditandai sudah dibaca") : fail("Notifikasi tidak ditemukan");
        });

        // type=already_read | all
        server.route("delete-notifications", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            String type = params.getOrDefault("type", "");
            if (!type.equals("already_read") && !type.equals("all")) {
                return fail("Jenis tidak valid");
            }
            JSONArray rows = server.array("notifications");
            for (int i = rows.length() - 1; i >= 0; i--) {
                JSONObject row = rows.getJSONObject(i);
                if (mine(row, user) && (type.equals("all") || row.optBoolean("read"))) {
                    rows.remove(i);
                }
            }
            return ok("Notifikasi dihapus");
        });

        server.getter("blog_category", (sub, user) -> {
            JSONArray categories = server.array("blog_categories");
            JSONArray posts = server.array("blog_posts");
            JSONArray out = new JSONArray();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject c = categories.getJSONObject(i);
                int total = 0;
                for (int j = 0; j < posts.length(); j++) {
                    JSONArray cat = posts.getJSONObject(j).optJSONArray("category");
                    total += has(cat, String.valueOf(c.getInt("id"))) ? 1 : 0;
                }
                out.put(new JSONObject(c.toString()).put("total_posts", total));
            }
            return results(out);
        });

        // requests[blog][id] | [slug] (one post) or [page] (+ [category] = a category's slug, or "uncategorized").
        server.getter("blog", (sub, user) -> {
            JSONArray posts = server.array("blog_posts");
            String categoryId = null;
            String category = sub.getOrDefault("category", "");
            JSONArray categories = server.array("blog_categories");
            for (int i = 0; i < categories.length(); i++) {
                if (categories.getJSONObject(i).optString("slug").equals(category)) {
                    categoryId = String.valueOf(categories.getJSONObject(i).getInt("id"));
                }
            }
            List<JSONObject> list = new ArrayList<>();
            for (int i = posts.length() - 1; i >= 0; i--) {
                JSONObject post = posts.getJSONObject(i);
                JSONArray cat = post.optJSONArray("category");
                boolean keep;
                if (sub.containsKey("id")) {
                    keep = sub.get("id").equals(post.optString("id"));
                } else if (sub.containsKey("slug")) {
                    keep = sub.get("slug").equals(post.optString("slug"));
                } else if (category.equals("uncategorized")) {
                    keep = cat == null || cat.length() == 0;
                } else {
                    keep = category.isEmpty() || has(cat, categoryId);
                }
                if (keep) {
                    list.add(post);
                }
            }
            return page(list, sub.get("page"));
        });

        server.getter("menu_list_page", (sub, user) -> {
            JSONArray pages = server.array("menu_list_pages");
            for (int i = 0; i < pages.length(); i++) {
                if (pages.getJSONObject(i).optString("id").equals(sub.get("id"))) {
                    return results(pages.getJSONObject(i));
                }
            }
            return fail("Halaman tidak ditemukan");
        });

        // message (+ invoice_id from the deposit complaint).
        server.route("send-feedback", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            String message = params.getOrDefault("message", "").trim();
            if (message.isEmpty()) {
                return fail("Pesan tidak boleh kosong");
            }
            JSONArray rows = server.array("feedback");
            rows.put(new JSONObject()
                    .put("id", StubServer.nextId(rows))
                    .put("username", user.optString("username"))
                    .put("message", message)
                    .put("invoice_id", params.getOrDefault("invoice_id", ""))
                    .put("transaction_id", params.getOrDefault("transaction_id", ""))
                    .put("date", now()));
            return ok("Terima kasih, pesan kamu sudah kami terima");
        });

        // message, transaction_id: adds or updates the user's testimonial of that transaction.
        server.route("send-testimonial", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            String message = params.getOrDefault("message", "").trim();
            if (message.isEmpty()) {
                return fail("Testimoni tidak boleh kosong");
            }
            String trx = params.getOrDefault("transaction_id", "");
            JSONArray rows = server.array("testimonials");
            JSONObject row = null;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject r = rows.getJSONObject(i);
                if (mine(r, user) && r.optString("transaction_id").equals(trx)) {
                    row = r;
                }
            }
            if (row == null) {
                row = new JSONObject().put("id", StubServer.nextId(rows)).put("username", user.optString("username"))
                        .put("transaction_id", trx);
                rows.put(row);
            }
            row.put("name", user.optString("name"))
                    .put("phone", user.optString("phone"))
                    .put("message", message)
                    .put("is_published", true)
                    .put("timestamp", System.currentTimeMillis() / 1000)
                    .put("date", now());
            return ok("Terima kasih, testimoni kamu sudah terkirim");
        });

        // requests[testimonial][transaction_id]: the user's testimonial of that transaction (or false);
        // requests[testimonial][page]: the published testimonials, newest first.
        server.getter("testimonial", (sub, user) -> {
            JSONArray rows = server.array("testimonials");
            if (sub.containsKey("transaction_id")) {
                if (user == null) {
                    return needsLogin();
                }
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject r = rows.getJSONObject(i);
                    if (mine(r, user) && r.optString("transaction_id").equals(sub.get("transaction_id"))) {
                        return results(new JSONObject()
                                .put("id", r.getInt("id"))
                                .put("name", r.optString("name"))
                                .put("phone", r.optString("phone"))
                                .put("is_published", r.optBoolean("is_published"))
                                .put("message", r.optString("message"))
                                .put("timestamp", r.optLong("timestamp"))
                                .put("date", r.optString("date")));
                    }
                }
                return results(false);
            }
            List<JSONObject> list = new ArrayList<>();
            for (int i = rows.length() - 1; i >= 0; i--) {
                JSONObject r = rows.getJSONObject(i);
                if (r.optBoolean("is_published")) {
                    list.add(new JSONObject()
                            .put("is_user", !r.optString("username").isEmpty())
                            .put("name", r.optString("name"))
                            .put("phone", r.optString("phone"))
                            .put("message", r.optString("message"))
                            .put("date", r.optString("date")));
                }
            }
            return page(list, sub.get("page"));
        });
    }
}
