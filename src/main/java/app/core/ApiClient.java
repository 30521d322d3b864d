package app.core;

import android.app.Activity;
import android.content.Context;

import com.mocipay.v2.R;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Route;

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

    public void request(String url, final Map<String, String> params, final ApiCallback callback) {
        final boolean isApi = url.startsWith(AppPrefs.getInstance(context).buildApiUrl("/"));
        executeRequest(url, params, callback, isApi);
    }

    /**
     * Null credentials become empty strings before Credentials.basic runs; the result is built from
     * response.request().newBuilder() with the "Authorization" value set.
     */
    private static Request addAuthHeader(String username, String token, Route route, Response response) {
        if (username == null) {
            username = "";
        }
        if (token == null) {
            token = "";
        }
        String credentials = Credentials.basic(username, token);
        return response.request().newBuilder()
                .header("Authorization", credentials)
                .build();
    }

    /**
     * Same as addAuthHeader but passes username and token to Credentials.basic as given, nulls included.
     */
    private static Request addStrictAuthHeader(String username, String token, Route route, Response response) {
        String credentials = Credentials.basic(username, token);
        return response.request().newBuilder()
                .header("Authorization", credentials)
                .build();
    }

    private void executeRequest(String url, final Map<String, String> params,
                                final ApiCallback callback, boolean isApi) {
        // A missing key gives an empty string, but a key present with a null value gives null.
        final String username = params.containsKey("auth_username") ? params.get("auth_username") : "";
        final String token = params.containsKey("auth_token") ? params.get("auth_token") : "";

        FormBody.Builder formBuilder = new FormBody.Builder();
        // Every entry, auth_username and auth_token included, is added to the FormBody builder, with
        // null values sent as empty strings.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = (entry.getValue() == null) ? "" : entry.getValue();
            formBuilder.add(entry.getKey(), value);
        }
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(formBuilder.build());
        OkHttpClient client;
        Request request = builder.build();
        if (url.contains("https://")) {
            try {
                client = withTimeoutsAndAuth(new OkHttpClient(), username, token);
            } catch (Exception e) {
                // If building the client throws, the error reaches the callback on the UI thread
                // and no request is sent.
                activity.runOnUiThread(() -> notifyError(callback, e));
                return;
            }
        } else {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .authenticator((route, response) -> addAuthHeader(username, token, route, response))
                    .build();
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The message comes from the "http_failure_message" config value, defaulting to
                // the error_connecting string.
                String failureMessage = (String) AppPrefs.getInstance(context)
                        .getConfigValue("http_failure_message",
                                context.getString(R.string.error_connecting));
                activity.runOnUiThread(() -> showError(callback, failureMessage));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.peekBody(Long.MAX_VALUE);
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

            private void handleResponse(ApiCallback callback, ResponseBody body) {
                try {
                    String text = body.string();
                    callback.onSuccess(text);
                    try {
                        // The same body is parsed as JSON only after onSuccess has run; a body
                        // that is not a JSON object is ignored.
                        final JSONObject data = new JSONObject(text);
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

    private static OkHttpClient withTimeoutsAndAuth(OkHttpClient client, String username, String token) {
        // Starts from client.newBuilder() on a new OkHttpClient and applies the same 60-second values and the
        // strict header lambda.
        OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        builder.authenticator((route, response) -> addStrictAuthHeader(username, token, route, response));
        return builder.build();
    }
}
