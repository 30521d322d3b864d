package app.core;

import android.app.Activity;
import android.content.Context;

import com.mocipay.v2.R;

import e8.b0_2;
import e8.d0_2;
import e8.e_2;
import e8.f0_2;
import e8.f_2;
import e8.g0_2;
import e8.h0_2;
import e8.q_2;
import e8.u_2;

import java.io.EOFException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.AppPrefs;

public class ApiClient {
    public interface ApiCallback {
        void onSuccess(String response);
        void onFailure(String error);
    }

    private final Activity activity;
    private final Context context;

    public ApiClient(Activity activity) {
        this.activity = activity;
        // The application context is kept for resources and AppPrefs; the activity is kept for
        // runOnUiThread.
        this.context = activity.getApplicationContext();
    }

    private static void notifyError(ApiCallback callback, Exception exception) {
        // Forwards only the message, which may be null for exceptions created without one.
        callback.onFailure(exception.getMessage());
    }

    public void request(String str, final Map<String, String> params, final ApiCallback callback) {
        final boolean isApi = str.startsWith(AppPrefs.getInstance(context).buildApiUrl("/"));
        executeRequest(str, params, callback, isApi);
    }

    /**
     * Null credentials become empty strings before q_2.a runs; the result is built from
     * response.c0().i() with the "Authorization" value set.
     */
    private static d0_2 addAuthHeader(String username, String token, h0_2 route, f0_2 response) {
        if (username == null) {
            username = "";
        }
        if (token == null) {
            token = "";
        }
        String credentials = q_2.a(username, token);
        return response.c0().i()
                .d("Authorization", credentials)
                .a();
    }

    /**
     * Same as addAuthHeader but passes username and token to q_2.a as given, nulls included.
     */
    private static d0_2 addStrictAuthHeader(String username, String token, h0_2 route, f0_2 response) {
        String credentials = q_2.a(username, token);
        return response.c0().i()
                .d("Authorization", credentials)
                .a();
    }

    private void executeRequest(String str, final Map<String, String> params,
                                final ApiCallback callback, boolean isApi) {
        // A missing key gives an empty string, but a key present with a null value gives null.
        final String username = params.containsKey("auth_username") ? params.get("auth_username") : "";
        final String token = params.containsKey("auth_token") ? params.get("auth_token") : "";

        u_2.a_2 headersBuilder = new u_2.a_2();
        // Every entry, auth_username and auth_token included, is added to the u_2 builder, with
        // null values sent as empty strings.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = (entry.getValue() == null) ? "" : entry.getValue();
            headersBuilder.a(entry.getKey(), value);
        }
        d0_2.a_2 builder = new d0_2.a_2()
                .n(str)
                .g(headersBuilder.b());
        b0_2 client;
        d0_2 request = builder.a();
        if (str.contains("https://")) {
            try {
                client = withTimeoutsAndAuth(new b0_2(), username, token);
            } catch (Exception e) {
                // If building the client throws, the error reaches the callback on the UI thread
                // and no request is sent.
                activity.runOnUiThread(() -> notifyError(callback, e));
                return;
            }
        } else {
            client = new b0_2.a_2()
                    .d(60, TimeUnit.SECONDS)
                    .L(60, TimeUnit.SECONDS)
                    .X(60, TimeUnit.SECONDS)
                    .a((route, response) -> addAuthHeader(username, token, route, response))
                    .b();
        }

        client.b(request).y(new f_2() {
            @Override
            public void a(e_2 call, IOException e) {
                // The message comes from the "http_failure_message" config value, defaulting to
                // the error_connecting string.
                String failureMessage = (String) AppPrefs.getInstance(context)
                        .getConfigValue("http_failure_message",
                                context.getString(R.string.error_connecting));
                activity.runOnUiThread(() -> showError(callback, failureMessage));
            }

            @Override
            public void b(e_2 call, f0_2 response) throws EOFException {
                g0_2 body = response.Y(Long.MAX_VALUE);
                activity.runOnUiThread(() -> handleResponse(callback, body));
                response.close();
            }

            private void showError(ApiCallback callback, String message) {
                // An empty configured message falls back to error_connecting, so onFailure never
                // gets an empty string from here.
                if (message.isEmpty()) {
                    message = context.getString(R.string.error_connecting);
                }
                callback.onFailure(message);
            }

            private void handleResponse(ApiCallback callback, g0_2 body) {
                try {
                    callback.onSuccess(body.o());
                    try {
                        // The same body is parsed as JSON only after onSuccess has run; a body
                        // that is not a JSON object is ignored.
                        final JSONObject data = new JSONObject(body.o());
                        if(data.has("new_token")){
                            AppPrefs.getInstance(activity).saveToken(data.getString("new_token"));
                        }
                    } catch (JSONException ignore) { }
                } catch (IOException e) {
                    // An IOException while reading the body is reported through onFailure.
                    callback.onFailure(e.getMessage());
                }
            }
        });
    }

    private static b0_2 withTimeoutsAndAuth(b0_2 client, String username, String token) {
        // Starts from client.B() on a new b0_2 and applies the same 60-second values and the
        // strict header lambda.
        b0_2.a_2 builder = client.B();
        builder.d(60, TimeUnit.SECONDS);
        builder.L(60, TimeUnit.SECONDS);
        builder.X(60, TimeUnit.SECONDS);
        builder.a((route, response) -> addStrictAuthHeader(username, token, route, response));
        return builder.b();
    }
}
