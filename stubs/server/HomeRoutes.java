/*
 * Server stand-in routes of the home, navigation and web page jobs (see StubServer).
 */
package stubs.server;

import static stubs.server.StubServer.fail;
import static stubs.server.StubServer.needsLogin;
import static stubs.server.StubServer.ok;
import static stubs.server.StubServer.results;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

final class HomeRoutes {

    private HomeRoutes() {
    }

    static void register(StubServer server) {
        server.getter("privacy_policy", (sub, user) -> server.data.optString("privacy_policy").isEmpty()
                ? fail("Tidak ada kebijakan privasi") : ok().put("content", server.data.getString("privacy_policy")));

        server.getter("popup", (sub, user) -> server.data.has("popup")
                ? results(server.data.getJSONObject("popup")) : fail("Tidak ada popup"));

        // requests[vouchers_by_id][id] = ",id1,id2,..." → those vouchers of "vouchers", in that order.
        server.getter("vouchers_by_id", (sub, user) -> {
            List<String> ids = Arrays.asList(sub.getOrDefault("id", "").split(","));
            JSONArray vouchers = server.data.optJSONArray("vouchers");
            JSONArray found = new JSONArray();
            for (String id : ids) {
                for (int i = 0; vouchers != null && i < vouchers.length(); i++) {
                    if (!id.isEmpty() && String.valueOf(vouchers.getJSONObject(i).optInt("id")).equals(id)) {
                        found.put(vouchers.getJSONObject(i));
                    }
                }
            }
            return found.length() == 0 ? fail("Produk tidak ditemukan") : results(found);
        });

        // An empty content sends the app to the terms page.
        server.getter("tos", (sub, user) -> ok().put("content", server.data.optString("tos")));

        // GET/POST autologin?auth_username&auth_token&redirect=base64(url): checks the user and redirects to the page.
        server.route("autologin", (params, user) -> {
            if (user == null) {
                return needsLogin();
            }
            String redirect = new String(Base64.getMimeDecoder().decode(params.getOrDefault("redirect", "")),
                    StandardCharsets.UTF_8);
            return new JSONObject().put("location", redirect);
        });
    }
}
