/*
 * Server stand-in routes of the start, log-in and access jobs (see StubServer).
 */
package stubs.server;

import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.needsLogin;
import static stubs.server.StubServer.ok;
import static stubs.server.StubServer.results;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AuthRoutes {

    private AuthRoutes() {
    }

    static void register(StubServer server) {
        server.route("login", (params, user) -> {
            JSONObject u = server.user(params.getOrDefault("username", ""));
            String password = params.getOrDefault("password", "");
            if (u == null) {
                return fail("Username atau password salah");
            }
            if (!u.optString("otp").isEmpty()) {
                if (!u.optString("otp_code").isEmpty() && u.optString("otp_code").equals(password)) {
                    u.remove("otp_code");
                } else if (u.optString("password").equals(password)) {
                    // The one-time code is only kept on the row as otp_code and is not sent to the
                    // e-mail or phone that the reply names; a later login that gives it as the
                    // password passes and clears it.
                    u.put("otp_code", server.code());
                    String to = u.optString("otp").equals("email") ? u.optString("email") : u.optString("phone");
                    return results(new JSONObject().put("otp", u.optString("otp")).put("otp_value", to));
                } else {
                    return fail("Username atau password salah");
                }
            } else if (!u.optString("password").equals(password)) {
                return fail("Username atau password salah");
            }
            u.put("token", server.newToken());
            return results(new JSONObject().put("otp", "").put("token", u.getString("token")));
        });

        server.route("register-terms", (params, user) -> ok()
                .put("recaptcha_key", server.data.optString("recaptcha_key"))
                .put("tos", new JSONObject().put("content", server.data.optString("tos"))));

        server.route("register", (params, user) -> {
            String username = params.getOrDefault("username", "");
            if (!server.data.optString("recaptcha_key").isEmpty() && params.getOrDefault("token", "").isEmpty()) {
                return fail("Verifikasi captcha gagal");
            }
            if (username.isEmpty() || params.getOrDefault("password", "").isEmpty()) {
                return fail("Username dan password wajib diisi");
            }
            if (server.user(username) != null || server.user(params.getOrDefault("email", "")) != null) {
                return fail("Username atau email sudah terdaftar");
            }
            JSONArray users = server.data.getJSONArray("users");
            users.put(new JSONObject()
                    .put("id", StubServer.nextId(users))
                    .put("username", username)
                    .put("password", params.get("password"))
                    .put("name", params.getOrDefault("name", username))
                    .put("email", params.getOrDefault("email", ""))
                    .put("phone", params.getOrDefault("phone", ""))
                    .put("address", params.getOrDefault("address", ""))
                    .put("balance", 0)
                    .put("verified", new JSONObject()));
            return ok("Pendaftaran berhasil, silakan login");
        });

        server.route("forgot-password", (params, user) -> {
            JSONObject u = server.user(params.getOrDefault("user", ""));
            if (u == null) {
                return fail("Akun tidak ditemukan");
            }
            // Nothing is sent to the address in the reply; the code is only kept on the row as
            // reset_code.
            u.put("reset_code", server.code());
            return ok("Petunjuk reset password telah dikirim ke " + u.optString("email"));
        });

        server.route("validate-pin", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            return user.optString("pin").equals(params.get("pin")) ? ok() : fail("PIN salah");
        });

        server.route("send-verification-code", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            String type = params.getOrDefault("type", "");
            if (!type.equals("phone") && !type.equals("email")) {
                return fail("Jenis verifikasi tidak dikenal");
            }
            // The code is not sent anywhere, though the reply says it was: it is only kept as
            // verification_code_phone or verification_code_email, which verify-code compares and
            // then removes.
            user.put("verification_code_" + type, server.code());
            return ok("Kode verifikasi telah dikirim ke " + user.optString(type));
        });

        server.route("verify-code", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            String type = params.getOrDefault("type", "");
            String code = user.optString("verification_code_" + type);
            if (code.isEmpty() || !code.equals(params.get("code"))) {
                return fail("Kode verifikasi salah");
            }
            user.remove("verification_code_" + type);
            verified(server, user, type);
            return ok("Verifikasi berhasil");
        });

        server.route("ktp-verification", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            if (!params.getOrDefault("nik", "").matches("\\d{16}") || params.getOrDefault("name", "").trim().isEmpty()) {
                return fail("NIK harus 16 angka dan nama wajib diisi");
            }
            user.put("ktp", new JSONObject().put("nik", params.get("nik")).put("name", params.get("name")));
            verified(server, user, "ktp");
            return ok("Data KTP berhasil dikirim");
        });

        server.route("my_verification", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            JSONObject required = server.data.optJSONObject("verification_required");
            return results(new JSONObject()
                    .put("required", required == null ? new JSONObject() : required)
                    .put("verifications", new JSONObject()
                            .put("phone", new JSONObject().put("data", user.optString("phone")).put("verified", StubServer.verification(user, "phone")))
                            .put("email", new JSONObject().put("data", user.optString("email")).put("verified", StubServer.verification(user, "email")))
                            .put("ktp", new JSONObject().put("verified", StubServer.verification(user, "ktp")))));
        });
    }

    /** Marks one verification done; an account whose required verifications are all done is no longer unverified. */
    private static void verified(StubServer server, JSONObject user, String type) throws JSONException {
        if (user.optJSONObject("verified") == null) {
            user.put("verified", new JSONObject());
        }
        user.getJSONObject("verified").put(type, true);
        JSONObject required = server.data.optJSONObject("verification_required");
        boolean done = true;
        for (String kind : new String[]{"phone", "email", "ktp"}) {
            done &= required == null || !required.optBoolean(kind) || StubServer.verification(user, kind);
        }
        if (done) {
            user.remove("unverified");
        }
    }
}
