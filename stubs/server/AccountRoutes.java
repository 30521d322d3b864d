/*
 * Server stand-in routes of the account and settings jobs (see StubServer).
 */
package stubs.server;

import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.needsLogin;
import static stubs.server.StubServer.ok;
import static stubs.server.StubServer.results;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountRoutes {

    private AccountRoutes() {
    }

    static void register(StubServer server) {
        // The user's unread notifications (rows of "notifications" with the user's name and read false).
        server.getter("unread_notification_count", (sub, user) -> {
            if (user == null) {
                return needsLogin();
            }
            int count = 0;
            JSONArray rows = server.data.optJSONArray("notifications");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (row.optString("username").equals(user.optString("username")) && !row.optBoolean("read")) {
                    count++;
                }
            }
            return ok().put("result", count);
        });

        // requests[N]=settings: the settings groups the account page lists.
        // requests[settings][action]=get|set, [key], [value] (+ [pin] where the key needs the PIN).
        server.getter("settings", (sub, user) -> {
            if (sub.isEmpty()) {
                return results(server.data.optJSONArray("settings"));
            }
            if (user == null) {
                return needsLogin();
            }
            JSONObject settings = user.optJSONObject("settings");
            if (settings == null) {
                settings = new JSONObject();
                user.put("settings", settings);
            }
            String key = sub.getOrDefault("key", "");
            String value = sub.getOrDefault("value", "");
            if ("get".equals(sub.get("action"))) {
                return results(settings.optString(key));
            }
            if (!"set".equals(sub.get("action"))) {
                return fail("Aksi tidak dikenal");
            }
            switch (key) {
                case "request_pin_verification_code":
                    // No e-mail is sent, though the reply says one was: the code is only kept on
                    // the user's row as pin_verification_code, which the "pin" case below accepts
                    // in place of the old PIN and removes once the PIN changes.
                    user.put("pin_verification_code", server.code());
                    return ok("Silakan masukkan kode verifikasi yang telah kami kirim ke email " + user.optString("email") + ".");
                case "pin_trx":
                    if (!user.optString("pin").equals(sub.get("pin"))) {
                        return fail("PIN salah");
                    }
                    settings.put(key, value);
                    return ok(value.equals("1") ? "PIN transaksi diaktifkan" : "PIN transaksi dinonaktifkan");
                case "pin":
                    String old = sub.getOrDefault("pin", "");
                    if (old.isEmpty() || !(old.equals(user.optString("pin")) || old.equals(user.optString("pin_verification_code")))) {
                        return fail("PIN lama atau kode verifikasi salah");
                    }
                    if (!value.matches("\\d{4,6}")) {
                        return fail("PIN harus 4-6 angka");
                    }
                    user.put("pin", value);
                    user.remove("pin_verification_code");
                    return ok("PIN berhasil diubah");
                default:
                    return fail("Pengaturan tidak dikenal: " + key);
            }
        });

        server.route("update-profile", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            String name = params.getOrDefault("nama", "");
            if (name.length() < 3) {
                return fail("Nama terlalu pendek");
            }
            user.put("name", name);
            user.put("gender", params.getOrDefault("jenis_kelamin", user.optString("gender")));
            user.put("address", params.getOrDefault("alamat", user.optString("address")));
            user.put("phone", params.getOrDefault("nomor_hp", user.optString("phone")));
            return ok("Profil berhasil diperbarui");
        });

        server.route("change-password", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            if (!user.optString("password").equals(params.get("old_password"))) {
                return fail("Password lama salah");
            }
            String password = params.getOrDefault("new_password", "");
            if (password.length() < 5 || password.length() > 32) {
                return fail("Password harus 5-32 karakter");
            }
            user.put("password", password);
            return ok("Password berhasil diubah");
        });
    }
}
