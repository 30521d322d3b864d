/*
 * Keeps app-wide settings and session data in the default SharedPreferences and serves them
 * through a single shared instance. Server responses (config, payments, vouchers, regions,
 * products, main page) are stored as JSON strings and parsed back into model objects each time
 * they are read. Token, username, app PIN, host and validators are also held in memory and
 * refreshed by their save methods. The class builds site and API URLs from a decoded base URL, and
 * sends any URL to a native activity, an in-app WebView or an external viewer.
 */
package app.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.mocipay.v2.R;
import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.BlogActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.ContactUsActivity;
import com.w38s.DepositActivity;
import com.w38s.EditProfileActivity;
import com.w38s.FaqActivity;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.LoginActivity;
import com.w38s.NotificationsActivity;
import com.w38s.OrderActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.SettingsActivity;
import com.w38s.TestimonialActivity;
import com.w38s.TransactionsActivity;
import com.w38s.VerificationsActivity;
import com.w38s.WebViewActivity;
import com.w38s.settings.EditPinActivity;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ApiClient;
import app.core.AppDbHelper;
import app.core.BitmapUtils;
import app.core.JsBridge;
import app.core.StringCodec;

/**
 * Only getInstance can create it. Every caller shares the same prefs handle, product cache and
 * cached session values.
 */
public class AppPrefs {
    public final static String[] trustedHosts = {"t.me", "telegram.org", "shop.example"};
    @SuppressLint("StaticFieldLeak")
    private static AppPrefs instance;
    /**
     * Guards only the lazy creation in getInstance. The other methods and caches use no locking.
     */
    private static final Object lock = new Object();
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Maps a product id to a Product parsed from the "products" pref. getProduct fills it lazily,
     * and nothing in this class removes entries.
     */
    private final HashMap<String, Product> productCache;
    /**
     * Null means the value has not been read yet, and the getter then loads it from prefs once.
     * saveToken updates it, but writes made straight through getPrefs() to the same key are not
     * seen here.
     */
    private String cachedToken;
    private String cachedUsername;
    private String cachedHost;
    /**
     * Filled by getPinApp and overwritten by savePinApp, so the saved PIN is returned without
     * another prefs read.
     */
    private String cachedPinApp;
    /**
     * Set from the "validators" pref on first read or by saveValidators. clearValidators resets it
     * to null so the next read parses the pref again.
     */
    private JSONArray cachedValidators;

    /**
     * Keeps the context exactly as passed. Because the instance is created once, every later
     * getInstance call reuses the context from the first call.
     */
    private AppPrefs(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        productCache = new HashMap<>();
    }

    /**
     * Download handler for configureWebView. It passes the download URL to ACTION_VIEW so another
     * app on the device handles the file.
     */
    private static void openExternalUrl(Activity context, String url, String contentDisposition, String mimeType, String contentLength, long contentLengthLong) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Shortcut that always asks WebViewActivity to auto-login.
     */
    private void openWebView(String url) {
        openWebViewWithAutoLogin(url, true);
    }

    /**
     * Both the URL and the auto-login flag go to WebViewActivity as intent extras; how the flag is
     * used is up to that activity.
     */
    private void openWebViewWithAutoLogin(String url, boolean autologin) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("autologin", autologin);
        context.startActivity(intent);
    }

    /**
     * Resizes the logo to a fixed width of 252 px and keeps the aspect ratio. For example, a
     * 504x252 image has ratio 2.0, giving 252x126. Passing false as the filter flag turns bilinear
     * filtering off.
     */
    private Bitmap scaleLogo(Bitmap image) {
        // The float cast stops integer division, which would turn ratios such as 0.5 into 0.
        float aspectRatio = image.getWidth() / ((float) image.getHeight());
        int newWidth = 252;
        int newHeight = Math.round(newWidth / aspectRatio);
        return Bitmap.createScaledBitmap(image, newWidth, newHeight, false);
    }

    /**
     * Decodes the base URL with StringCodec on every call, with no caching. Only getHost keeps a
     * derived value.
     */
    private String getBaseUrl() {
        Object decoded = StringCodec.decode("66a14b7fb2891b64", "YWM8YEM9Gdb3RyH0QMjzN/44YEFGmaytuM1y37rl75ROSBlZRdMjpZpgfNnwkx+k");
        String baseUrl = decoded.toString();
        return baseUrl;
    }

    /**
     * Double-checked creation is avoided by doing the null check and the assignment while holding
     * the lock.
     */
    public static AppPrefs getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new AppPrefs(context);
            }
            return instance;
        }
    }

    /**
     * Splits the query on "&" and decodes keys and values as UTF-8. When a key repeats, the first
     * one wins: "a=1&a=2&b" gives {a=1, b=""}. A pair with no "=", or with "=" first, keeps the
     * whole pair as the undecoded key. A URL with no query makes getQuery return null, so split
     * throws NullPointerException, which resolveIntent catches.
     */
    public static Map<String, String> parseQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        String q = url.getQuery();
        String[] pairs = q.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
            if (!query_pairs.containsKey(key)) {
                // An "=" at the end with nothing after it, as in "a=", stores an empty string
                // instead of calling substring on an empty tail.
                query_pairs.put(key, idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : "");
            }
        }
        return query_pairs;
    }

    /**
     * Creating the order screen intent here lets resolveIntent add deep-link extras to it.
     */
    public Intent createOrderIntent() {
        return new Intent(context, OrderActivity.class);
    }

    public void loadHtmlContent(Activity context, WebView webView, String htmlContent) {
        configureWebView(context, webView);
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html lang=\"en\"><head>");
        sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">");
        sb.append("<link rel=\"stylesheet\" href=\"file:///android_asset/css/bootstrap.min.css\">");
        sb.append("<style type=\"text/css\">@font-face{font-family: 'OpenSans-Regular'; src: url('file:///android_asset/fonts/OpenSans-Regular.ttf');}*{font-family: 'OpenSans-Regular';}</style>");
        sb.append("</head><body><div class=\"container\" style=\"padding-right:2px;padding-left:2px;\">").append(htmlContent).append("</div></body></html>");
        // Passing null as the history URL means the base URL is used as the history entry.
        webView.loadDataWithBaseURL("file:///android_asset/", sb.toString(), "text/html", "UTF-8", null);
    }

    /**
     * On the host "reseller.example" the length is fixed at 6. Anywhere else it comes from the
     * stored config key "max_pin_length", falling back to 4.
     */
    public int getMaxPinLength() {
        if (getHost().equals("reseller.example")) {
            return 6;
        }
        return (int) getConfigValue("max_pin_length", 4);
    }

    /**
     * Enables JavaScript, exposes a JsBridge to page scripts under the name "w38s", routes
     * downloads to openExternalUrl and makes WebView dark mode follow the system night mode. Call
     * it before loading content, as loadHtmlContent does.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void configureWebView(Activity context, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        // Replaces the whole default user-agent string with the single word "WebView".
        settings.setUserAgentString("WebView");
        webView.addJavascriptInterface(new JsBridge(context), "w38s");
        webView.setDownloadListener(((url, contentDisposition, mimeType, contentLength, contentLengthLong)
                -> openExternalUrl(context, url, contentDisposition, mimeType, contentLength,
                contentLengthLong)));

        // If FORCE_DARK is unsupported, all dark-mode handling is skipped, including the
        // algorithmic-darkening branch.
        if (!WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            return;
        }
        // Masking uiMode leaves only the night bits. Undefined is treated like light mode, so the
        // WebView stays light unless the system is clearly in night mode.
        switch (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            case Configuration.UI_MODE_NIGHT_NO:
                // Below Android Q the old force-dark setting is used. From Q on, algorithmic
                // darkening is used only when the WebView reports support for it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // noinspection deprecation
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
                } else if (WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, false);
                }
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    // noinspection deprecation
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON);
                } else if (WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, true);
                }
                break;
        }
    }

    /**
     * Parses the "payments" pref into PaymentMethod objects. The try wraps the whole loop, so a
     * malformed entry stops parsing but keeps the items already added. An empty or missing pref
     * gives an empty list.
     */
    public ArrayList<PaymentMethod> getPayments() {
        ArrayList<PaymentMethod> list = new ArrayList<>();
        String payments = getPrefs().getString("payments", "[]");
        try {
            JSONArray jsonArray = new JSONArray(payments);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                PaymentMethod item = new PaymentMethod();
                item.setId(jsonObj.getString("id"));
                item.setName(jsonObj.getString("name"));
                item.setTemplate(jsonObj.getString("template"));
                item.setRate(jsonObj.getInt("rate"));
                item.setRound(jsonObj.getInt("round"));
                // A missing "confirm_button" counts as true. Every other field here is required
                // and throws if absent.
                item.setConfirmButton(!jsonObj.has("confirm_button") || jsonObj.getBoolean("confirm_button"));
                item.setDisabled(jsonObj.getBoolean("disabled"));
                list.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns "" when no PIN was saved. The value read is cached, so later changes made directly
     * to "pin_app" are not seen.
     */
    public String getPinApp() {
        if (cachedPinApp != null) {
            return cachedPinApp;
        }
        return cachedPinApp = prefs.getString("pin_app", "");
    }

    public String[] getPaperSizes() {
        return new String[]{"58mm", "80mm"};
    }

    /**
     * First looks in the voucher list stored under the service code for an entry with this id that
     * has a "description". Otherwise it falls back to the separate id-to-description map, so it
     * can return null.
     */
    public String getVoucherDescription(String code, int voucherId) {
        String vouchers = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject vouchersObj = new JSONObject(vouchers);
            if (vouchersObj.has(code)) {
                JSONArray vouchersArr = vouchersObj.getJSONArray(code);
                for (int i = 0; i < vouchersArr.length(); i++) {
                    JSONObject jsonObj = vouchersArr.getJSONObject(i);
                    int id = jsonObj.getInt("id");
                    if (id == voucherId && jsonObj.has("description")) {
                        return jsonObj.getString("description");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getVoucherDescriptionById(voucherId);
    }

    public String getProductLayout() {
        return prefs.getString("product_layout", "list");
    }

    /**
     * Only the "grid" layout on a tablet gets two columns. Every other case, including "list", is
     * a one-column GridLayoutManager, so callers always get the same manager type.
     */
    public GridLayoutManager createProductLayoutManager(boolean tablet) {
        if (getProductLayout().equals("grid")) {
            if (tablet) {
                return new GridLayoutManager(context, 2);
            }
            return new GridLayoutManager(context, 1);
        }
        return new GridLayoutManager(context, 1);
    }

    /**
     * Reads the "vouchers" pref, which maps a service code to a voucher array. A null serviceCode
     * gathers vouchers from every code, and a code that is not present gives an empty list.
     */
    public ArrayList<Voucher> getVouchers(String serviceCode) {
        // [service code] => [ list of vouchers ]
        ArrayList<Voucher> list = new ArrayList<>();
        String vouchers = getPrefs().getString("vouchers", "{}");
        try {
            JSONObject vouchersObj = new JSONObject(vouchers);
            // Returns early for an unknown code, so the loop below only runs when it can find a
            // match.
            if (serviceCode != null && !vouchersObj.has(serviceCode)) {
                return list;
            }
            for (Iterator<String> iter = vouchersObj.keys(); iter.hasNext(); ) {
                String key = iter.next();
                if (serviceCode != null && !serviceCode.equals(key)) {
                    continue;
                }
                JSONArray vouchersArr = vouchersObj.getJSONArray(key);
                for (int i = 0; i < vouchersArr.length(); i++) {
                    JSONObject jsonObj = vouchersArr.getJSONObject(i);
                    list.add(Voucher.fromJson(context, jsonObj));
                }
            }
        } catch (JSONException ignored) {
        }
        return list;
    }

    /**
     * Keeps only vouchers whose provider id, turned into a String, is a key in providerIds; the
     * map's values are not checked. A null map returns the unfiltered list, while an empty map
     * returns an empty list.
     */
    public ArrayList<Voucher> getFilteredVouchers(String serviceCode, LinkedHashMap<String, String> providerIds) {
        ArrayList<Voucher> vouchers = getVouchers(serviceCode);
        if (providerIds == null) {
            return vouchers;
        }
        ArrayList<Voucher> list = new ArrayList<>();
        for (int i = 0; i < vouchers.size(); i++) {
            String id = String.valueOf(vouchers.get(i).getProviderId());
            if (providerIds.containsKey(id)) {
                list.add(vouchers.get(i));
            }
        }
        return list;
    }

    /**
     * Builds provinces with their cities from the "regional" pref. Every listed field is required.
     * On a parse error, provinces finished before the bad one are kept.
     */
    public ArrayList<Province> getRegions() {
        ArrayList<Province> list = new ArrayList<>();
        String regional = getPrefs().getString("regional", "[]");
        try {
            JSONArray arr = new JSONArray(regional);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                JSONArray cities = obj.getJSONArray("cities");
                ArrayList<City> cityList = new ArrayList<>();
                for (int j = 0; j < cities.length(); j++) {
                    JSONObject cityObj = cities.getJSONObject(j);
                    City city = new City();
                    city.setId(cityObj.getInt("id"));
                    city.setName(cityObj.getString("name"));
                    city.setPostalCode(cityObj.getInt("postal_code"));
                    cityList.add(city);
                }
                Province province = new Province();
                province.setId(obj.getInt("id"));
                province.setName(obj.getString("name"));
                province.setCities(cityList);
                list.add(province);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Looks the id up as a string key in the "vouchers_description" map. It returns null when the
     * key is missing or the stored JSON cannot be parsed.
     */
    public String getVoucherDescriptionById(int voucherId) {
        String descriptions = getPrefs().getString("vouchers_description", "{}");
        try {
            String id = String.valueOf(voucherId);
            JSONObject jsonObj = new JSONObject(descriptions);
            if (jsonObj.has(id)) {
                return jsonObj.getString(id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins a route to the base URL with exactly one "/" added by this method. For example, "faq"
     * and "/faq" both give base + "/faq", and null gives the base URL itself.
     */
    public String resolveUrl(String route) {
        if (route != null) {
            if (route.startsWith("/")) {
                return getBaseUrl() + route;
            }
            return getBaseUrl() + "/" + route;
        }
        return getBaseUrl();
    }

    /**
     * The order is system default, light, dark, and the index matters to whoever maps a chosen
     * option back to a mode.
     */
    public String[] getThemeOptions() {
        return new String[]{context.getString(R.string.default_system),
                context.getString(R.string.light), context.getString(R.string.dark)};
    }

    /**
     * Returns "" when no one is logged in. The value is cached until saveToken replaces it.
     */
    public String getToken() {
        if (cachedToken != null) {
            return cachedToken;
        }
        return cachedToken = prefs.getString("token", "");
    }

    /**
     * Builds one batched request to the "get" API route on top of the common auth and device
     * parameters. The indexed keys list plain resources, and the named keys carry the transaction
     * id for the testimonial and transaction-details parts.
     */
    public void requestTransactionDetails(ApiClient apiClient, int transactionId, ApiClient.ApiCallback callback) {
        Map<String, String> params = buildRequestParams();
        params.put("requests[0]", "recaptcha_key");
        params.put("requests[1]", "account");
        params.put("requests[2]", "print_logo");
        params.put("requests[3]", "payments");
        params.put("requests[testimonial][transaction_id]", String.valueOf(transactionId));
        params.put("requests[transaction_details][id]", String.valueOf(transactionId));
        params.put("requests[transaction_details][product_choices_support]", "1");
        apiClient.request(buildApiUrl("get"), params, callback);
    }

    /**
     * Same caching rule as getToken; saveUsername keeps the cache and the pref in step.
     */
    public String getUsername() {
        if (cachedUsername != null) {
            return cachedUsername;
        }
        return cachedUsername = prefs.getString("username", "");
    }

    /**
     * Parses the "validators" pref once and caches the result. Unparseable data is cached as an
     * empty array, so it is not parsed again until clearValidators or saveValidators runs.
     */
    public JSONArray getValidators() {
        if (cachedValidators != null) {
            return cachedValidators;
        }
        String value = getPrefs().getString("validators", "[]");
        try {
            return cachedValidators = new JSONArray(value);
        } catch (JSONException e) {
            return cachedValidators = new JSONArray();
        }
    }

    /**
     * Returns true only if every listed permission is granted. A null context or null array, or an
     * empty list, also gives true.
     */
    public boolean hasPermissions(String... permissions) {
        if (context == null || permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Read from a string resource, so it follows the resource configuration and not any stored
     * pref.
     */
    public boolean isDarkTheme() {
        return context.getResources().getString(R.string.app_theme).equals("dark");
    }

    /**
     * The stored config value is cast straight to boolean; the default is true when the key is
     * absent.
     */
    public boolean isProductImageButtonShown() {
        return (boolean) getConfigValue("show_hide_product_image_button", true);
    }

    /**
     * Opens a readable database for each call, counts the "favorites" rows for this voucher id and
     * closes the database before returning.
     */
    public boolean isFavorite(int voucherId) {
        SQLiteDatabase db = new AppDbHelper(context).getReadableDatabase();
        boolean exists = DatabaseUtils.queryNumEntries(db, "favorites", "voucher_id=" + voucherId, null) != 0;
        db.close();
        return exists;
    }

    /**
     * Whether a transaction PIN is asked before an order is sent (prefs "pref_use_pin_trx", which a
     * fresh login removes).
     */
    public boolean isPinEnabled() {
        return getPrefs().getBoolean("pref_use_pin_trx", false);
    }

    /**
     * Whether the start-up PIN gate checks the PIN with the server ("validate-pin") rather than
     * against the local pin_app (prefs "pref_use_pin_app", which a fresh login removes).
     */
    public boolean usesServerPin() {
        return getPrefs().getBoolean("pref_use_pin_app", false);
    }

    /**
     * Images show only if the server config allows them ("show_product_image", default true) and
     * the user's own pref of the same name is true.
     */
    public boolean isProductImageShown() {
        if ((boolean) getConfigValue("show_product_image", true)) {
            return prefs.getBoolean("show_product_image", true);
        }
        return false;
    }

    public boolean isSortEnabled() {
        return prefs.getBoolean("sort", true);
    }

    public boolean isOfflineMode() {
        return false;
    }

    public boolean isKioskMode() {
        return false;
    }

    public String appendThemeParam(String url) {
        String themeParam = "ui_mode=" + context.getString(R.string.app_theme);
        if (url.contains(themeParam)) {
            return url;
        }
        if (url.contains("?")) {
            return url + "&" + themeParam;
        }
        return url + "?" + themeParam;
    }

    @SuppressLint("MissingPermission")
    public void ensurePermissions() {
    }

    public void openUrl(String url) {
        url = toAbsoluteUrl(url);
        Intent intent;
        try {
            // The URL is lowercased only so host and path can be matched. The original-case string
            // is what gets passed on to the WebView or the external viewer.
            URI u = new URI(url.toLowerCase());
            String host = u.getHost();
            if (host != null && (host.replaceFirst("^www\\.", "").equals(getHost())
                    || Arrays.asList(trustedHosts).contains(host.replaceFirst("^www\\.", "")))) {
                if (u.getPath() == null) {
                    openWebView(url);
                    return;
                }
                intent = resolveIntent(url, u.getPath().toLowerCase());
                if (intent == null) {
                    openWebView(url);
                    return;
                }
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
        } catch (URISyntaxException e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // Uses the context stored in the singleton, so the activity starts from whichever context
        // was first passed to getInstance.
        context.startActivity(intent);
    }

    /**
     * Each clear method removes only its own key. apply() writes to disk in the background, but
     * the in-memory prefs change at once.
     */
    public void clearProducts() {
        getPrefs().edit().remove("products").apply();
    }

    public void clearMainPageData() {
        getPrefs().edit().remove("main_page").apply();
    }

    public void clearRegionalData() {
        getPrefs().edit().remove("regional").apply();
    }

    public void clearPaymentData() {
        getPrefs().edit().remove("payments").apply();
    }

    public void clearVouchers() {
        getPrefs().edit().remove("vouchers").apply();
    }

    public void clearVoucherDescriptions() {
        getPrefs().edit().remove("vouchers_description").apply();
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * The cache is reset too, so getValidators does not keep returning the old array.
     */
    public void clearValidators() {
        cachedValidators = null;
        getPrefs().edit().remove("validators").apply();
    }

    public String toAbsoluteUrl(String url) {
        if (url.contains("http://") || url.contains("https://")) {
            return url;
        }
        return resolveUrl(url);
    }

    public void saveProducts(JSONArray products) {
        getPrefs().edit().putString("products", products.toString()).apply();
    }

    /**
     * Formats with the Indonesian currency locale and then removes every ",00". For example, 15000
     * formatted as "Rp15.000,00" becomes "Rp15.000", while 1234.5 keeps ",50".
     */
    public String formatRupiah(double number) {
        Locale indonesia = new Locale("in", "ID");
        NumberFormat fmt = NumberFormat.getCurrencyInstance(indonesia);
        return fmt.format(number).replace(",00", "");
    }

    /**
     * Stores response.config.results as the "config" pref and sets "custom_contact_list" to true
     * when the server omits it. It then stores "main_page_bgcolor" or removes it. With no "config"
     * in the response, the stored config holds only custom_contact_list and the colour is removed.
     * A missing "results" throws JSONException to the caller.
     */
    public void saveConfig(JSONObject response) throws JSONException {
        if (response.has("config")) {
            JSONObject config = response.getJSONObject("config").getJSONObject("results");
            if (!config.has("custom_contact_list")) {
                config.put("custom_contact_list", true);
            }
            getPrefs().edit().putString("config", config.toString()).apply();
            // An empty colour string counts as absent and removes the pref, so getMainPageBgColor
            // returns null and never "".
            if (config.has("main_page_bgcolor") && !config.getString("main_page_bgcolor").isEmpty()) {
                saveMainPageBgColor(config.getString("main_page_bgcolor"));
            } else {
                saveMainPageBgColor(null);
            }
        } else {
            JSONObject config = new JSONObject().put("custom_contact_list", true);
            getPrefs().edit().putString("config", config.toString()).apply();
            saveMainPageBgColor(null);
        }
    }

    /**
     * Same joining rule as resolveUrl under "/api/v2". For example, "get" gives base +
     * "/api/v2/get", and null gives base + "/api/v2".
     */
    public String buildApiUrl(String route) {
        if (route != null) {
            if (route.startsWith("/")) {
                return getBaseUrl() + "/api/v2" + route;
            }
            return getBaseUrl() + "/api/v2/" + route;
        }
        return getBaseUrl() + "/api/v2";
    }

    public void saveFcmToken(String token) {
        prefs.edit().putString("fcm_token", token).apply();
    }

    /**
     * Reads one key from the "app_config" JSON pref. It returns the raw JSON value (Boolean,
     * Integer, String, nested object and so on), or defaultValue when the key is missing or the
     * JSON is invalid.
     */
    public Object getAppConfigValue(String name, Object defaultValue) {
        try {
            String value = prefs.getString("app_config", new JSONObject().toString());
            JSONObject appConfig = new JSONObject(value);
            if (appConfig.has(name)) {
                return appConfig.get(name);
            }
        } catch (JSONException e) {
            return defaultValue;
        }
        return defaultValue;
    }

    /**
     * Stored as a string, which is why getLastConfirmPayment parses it with Long.parseLong.
     */
    public void saveLastConfirmPayment(long time) {
        prefs.edit().putString("last_confirm_payment", String.valueOf(time)).apply();
    }

    /**
     * The redirect target is made absolute, Base64 encoded and then URL encoded. Base64.DEFAULT
     * adds line breaks, which Uri.encode turns into %0A. Username and token go in as given on the
     * "autologin" API route.
     */
    public String buildAutoLoginUrl(String route) {
        String redirect = Base64.encodeToString(toAbsoluteUrl(route).getBytes(), Base64.DEFAULT);
        return buildApiUrl("autologin?auth_username=" + getUsername() + "&auth_token=" + getToken() + "&redirect=" + Uri.encode(redirect));
    }

    public void saveLastSendFeedback(long time) {
        prefs.edit().putString("last_send_feedback", String.valueOf(time)).apply();
    }

    /**
     * Parses the "products" pref into Products. A missing pref gives an empty list. "labels" with
     * "provider" and "voucher" is required, while phone number, customer id and input types are
     * optional. A parse error keeps the products read before it.
     */
    public ArrayList<Product> loadProducts() {
        ArrayList<Product> list = new ArrayList<>();
        String products = getPrefs().getString("products", null);
        if (products == null) {
            return list;
        }
        try {
            JSONArray jsonArray = new JSONArray(products);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                JSONObject labels = jsonObj.getJSONObject("labels");
                Product item = new Product();
                item.setId(jsonObj.getString("id"));
                item.setName(jsonObj.getString("name"));
                item.setImage(jsonObj.getString("image"));
                item.setProvider(labels.getString("provider"));
                item.setVoucher(labels.getString("voucher"));
                // A missing "use_phone_number" counts as true, the same rule getPayments uses for
                // confirm_button.
                item.setUsePhoneNumber(!jsonObj.has("use_phone_number") || jsonObj.getBoolean("use_phone_number"));
                if (labels.has("phone_number")) {
                    item.setPhoneNumber(labels.getString("phone_number"));
                }
                if (labels.has("customer_id")) {
                    item.setCustomerId(labels.getString("customer_id"));
                }
                if (jsonObj.has("input_types")) {
                    if (jsonObj.getJSONObject("input_types").has("phone_number")) {
                        item.setPhoneInputType(jsonObj.getJSONObject("input_types").getString("phone_number"));
                    }
                    if (jsonObj.getJSONObject("input_types").has("customer_id")) {
                        item.setCustomerIdInputType(jsonObj.getJSONObject("input_types").getString("customer_id"));
                    }
                }
                list.add(item);
            }
        } catch (JSONException ignored) {
        }
        return list;
    }

    /**
     * A null colour removes the key instead of storing null, so getMainPageBgColor returns its
     * null default.
     */
    public void saveMainPageBgColor(String color) {
        (color == null ? prefs.edit().remove("main_page_bgcolor") : prefs.edit().putString(
                "main_page_bgcolor", color)).apply();
    }

    /**
     * On a cache miss, parses every stored product into productCache and then looks again. It
     * returns null if the id is still missing. A hit skips parsing, so products saved later under
     * an id that is already cached are not picked up.
     */
    public Product getProduct(String id) {
        if (!productCache.containsKey(id)) {
            for (ArrayList<Product> products = loadProducts(); true;) {
                for (int i = 0, l = products.size(); i < l; i++) {
                    Product product = products.get(i);
                    productCache.put(product.getId(), product);
                }
                if (productCache.containsKey(id)) {
                    break;
                }
                return null;
            }
        }
        return productCache.get(id);
    }

    public void saveMainPage(JSONArray categories) {
        getPrefs().edit().putString("main_page", categories.toString()).apply();
    }

    /**
     * Same lookup as getAppConfigValue but on the "config" pref written by saveConfig. Callers
     * cast the result, for example getMaxPinLength to int.
     */
    public Object getConfigValue(String name, Object defaultValue) {
        try {
            String value = prefs.getString("config", new JSONObject().toString());
            JSONObject config = new JSONObject(value);
            if (config.has(name)) {
                return config.get(name);
            }
        } catch (JSONException e) {
            return defaultValue;
        }
        return defaultValue;
    }

    public void savePayments(JSONArray payments) {
        getPrefs().edit().putString("payments", payments.toString()).apply();
    }

    public void savePinApp(String pinApp) {
        cachedPinApp = pinApp;
        prefs.edit().putString("pin_app", cachedPinApp).apply();
    }

    /**
     * Returns a new mutable map on each call, so callers such as requestTransactionDetails can add
     * their own keys. It carries the auth, app version, push token, stored location and theme. If
     * the package lookup fails, both version fields stay "".
     */
    public Map<String, String> buildRequestParams() {
        String versionCode = "";
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionCode is the deprecated int field, written out in decimal.
            versionCode = String.valueOf(pInfo.versionCode);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        params.put("auth_username", getUsername());
        params.put("auth_token", getToken());
        params.put("app_version_code", versionCode);
        params.put("app_version_name", versionName);
        params.put("app_reg_id", getFcmToken());
        params.put("longitude", prefs.getString("longitude", ""));
        params.put("latitude", prefs.getString("latitude", ""));
        params.put("ui_mode", context.getString(R.string.app_theme));
        // Fixed flag values sent with every request; this class never changes them.
        params.put("c_rswa", "0");
        params.put("c_gg", "0");
        params.put("c_rc", "0");
        params.put("c_pn", "0");
        params.put("c_h2w", "0");
        params.put("vss", "1");
        return params;
    }

    /**
     * Merges one service code's voucher array into the "vouchers" map and replaces any earlier
     * array for that code. If the stored map cannot be parsed, the error is logged and nothing is
     * saved.
     */
    public void saveVouchers(String code, JSONArray vouchers) {
        String currentData = getPrefs().getString("vouchers", null);
        try {
            JSONObject jsonObj;
            if (currentData == null) {
                jsonObj = new JSONObject();
            } else {
                jsonObj = new JSONObject(currentData);
            }
            jsonObj.put(code, vouchers);
            getPrefs().edit().putString("vouchers", jsonObj.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getHost() {
        if (cachedHost != null) {
            return cachedHost;
        }
        try {
            URI uri = new URI(getBaseUrl());
            return cachedHost = uri.getHost().toLowerCase().replaceFirst("^www\\.", "");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return cachedHost;
    }

    public void saveProductLayout(String type) {
        prefs.edit().putString("product_layout", type).apply();
    }

    /**
     * Built-in home page layout with one section of twelve product tiles. Every tile has id
     * "pulsa", an empty link and an icon from the app's assets. It throws only if the literal is
     * malformed.
     */
    public JSONArray getDefaultCategories() throws JSONException {
        String defaultCategories = "[" +
                "{" +
                "\"title\":\"Kategori Produk\"," +
                "\"contents\":[" +
                "{" +
                "\"id\":\"pulsa\"," +
                "\"title\":\"Telkomsel\"," +
                "\"background_color\":\"#fe0022\"," +
                "\"icon\":\"file:///android_asset/products/telkomsel.png\"," +
                "\"link\":\"\"" +
                "}," +
                "{" +
                "\"id\":\"pulsa\"," +
                "\"title\":\"Indosat\"," +
                "\"background_color\":\"#fed500\"," +
                "\"icon\":\"file:///android_asset/products/indosat.png\"," +
                "\"link\":\"\"" +
                "}," +
                "{" +
                "\"id\":\"pulsa\"," +
                "\"title\":\"XL Axiata\"," +
                "\"background_color\":\"#1c3771\"," +
                "\"icon\":\"file:///android_asset/products/xl.png\"," +
                "\"link\":\"\"" +
                "}," +
                "{" +
                "\"id\":\"pulsa\"," +
                "\"title\":\"AXIS\"," +
                "\"background_color\":\"#712c92\"," +
                "\"icon\":\"file:///android_asset/products/axis.png\"," +
                "\"link\":\"\"" +
                "}," +
                "{" +
                "\"id\":\"pulsa\"," +
                "\"title\":\"Three\"," +
                "\"background_color\":\"#b02e7f\"," +
                "\"icon\":\"file:///android_asset/products/three.png\"," +
                "\"link\":\"\"" +
                "}," +
                "{" +
                "\"id\":\"pulsa\"," +
                "\"title\":\"Smartfren\"," +
                "\"background_color\":\"#ff0f57\"," +
                "\"icon\":\"file:///android_asset/products/smartfren.png\"," +
                "\"link\":\"\"" +
                "}," +
                "{" +
                "\"id\":\"pulsa\"," +
                "\"title\":\"Token PLN\"," +
                "\"background_color\":\"#006492\"," +
                "\"icon\":\"file:///android_asset/products/pln.png\"," +
                "\"link\":\"\"" +
                "}," +
                "{" +
                "\"id\":\"pulsa\"," +
                "\"title\":\"Gojek\"," +
                "\"background_color\":\"#00ac0b\"," +
                "\"icon\":\"file:///android_asset/products/gojek.png\"," +
                "\"link\":\"\"" +
                "}," +
                "{" +
                "\"id\":\"pulsa\"," +
                "\"title\":\"OVO\"," +
                "\"background_color\":\"#4d2ca1\"," +
                "\"icon\":\"file:///android_asset/products/ovo.png\"," +
                "\"link\":\"\"" +
                "}," +
                "{" +
                "\"id\":\"pulsa\"," +
                "\"title\":\"DANA\"," +
                "\"background_color\":\"#339fed\"," +
                "\"icon\":\"file:///android_asset/products/dana.png\"," +
                "\"link\":\"\"" +
                "}," +
                "{" +
                "\"id\":\"pulsa\"," +
                "\"title\":\"ShopeePay\"," +
                "\"background_color\":\"#ee4b2b\"," +
                "\"icon\":\"file:///android_asset/products/shopeepay.png\"," +
                "\"link\":\"\"" +
                "}," +
                "{" +
                "\"id\":\"pulsa\"," +
                "\"title\":\"Maxim\"," +
                "\"background_color\":\"#ffcd00\"," +
                "\"icon\":\"file:///android_asset/products/maxim.png\"," +
                "\"link\":\"\"" +
                "}" +
                "]}" +
                "]";

        return new JSONArray(defaultCategories);
    }

    public void saveRegions(JSONArray regional) {
        getPrefs().edit().putString("regional", regional.toString()).apply();
    }

    public String getFcmToken() {
        return prefs.getString("fcm_token", "");
    }

    public void saveShowProductImage(boolean status) {
        getPrefs().edit().putBoolean("show_product_image", status).apply();
    }

    /**
     * Merges the given id-to-description pairs into the stored map, with new values replacing old
     * ones. Each pair is also printed to standard output. If the stored map cannot be parsed,
     * nothing is written.
     */
    public void saveVoucherDescriptions(Map<String, String> descriptions) {
        String vouchersDescription = getPrefs().getString("vouchers_description", "{}");
        try {
            String key;
            JSONObject vouchersDescriptionObj = new JSONObject(vouchersDescription);
            for (Map.Entry<String, String> entry : descriptions.entrySet()) {
                key = entry.getKey();
                System.out.println(key + " = " + entry.getValue());
                if (vouchersDescriptionObj.has(key)) {
                    vouchersDescriptionObj.remove(key);
                }
                vouchersDescriptionObj.put(key, entry.getValue());
            }
            getPrefs().edit().putString("vouchers_description", vouchersDescriptionObj.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a lowercased site path to a native screen, or returns null so openUrl falls back to the
     * WebView. Matching uses startsWith and runs in order, so the specific "/in-app/settings/..."
     * checks must stay above the general "/in-app/settings" one. Unknown "/in-app/" paths also
     * return null.
     */
    public Intent resolveIntent(String url, String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("/in-app/")) {
            if (path.startsWith("/in-app/edit-profile")) {
                return new Intent(context, EditProfileActivity.class);
            }
            if (path.startsWith("/in-app/order-page")) {
                // Needs a "product" query value. provider_id, read as an int, takes precedence
                // over the provider_ids string. A URL with no query leads to the caught
                // NullPointerException and a null result.
                try {
                    URL u = new URL(toAbsoluteUrl(url));
                    Map<String, String> query = parseQuery(u);
                    if (!query.containsKey("product")) {
                        return null;
                    }
                    Intent intent = createOrderIntent();
                    intent.putExtra("product_id", query.get("product"));
                    if (query.containsKey("provider_id")) {
                        String providerId = query.get("provider_id");
                        Objects.requireNonNull(providerId);
                        intent.putExtra("provider_id", Integer.parseInt(providerId));
                    } else if (query.containsKey("provider_ids")) {
                        String providerIds = query.get("provider_ids");
                        Objects.requireNonNull(providerIds);
                        intent.putExtra("provider_ids", providerIds);
                    }
                    if (query.containsKey("phone")) {
                        intent.putExtra("phone", query.get("phone"));
                    }
                    if (query.containsKey("customer_id")) {
                        intent.putExtra("customer_id", query.get("customer_id"));
                    }
                    if (query.containsKey("voucher_id")) {
                        intent.putExtra("voucher_id", query.get("voucher_id"));
                    }
                    return intent;
                } catch (UnsupportedEncodingException | MalformedURLException ignored) {
                } catch (NullPointerException ignored) {
                }
                return null;
            }
            // Opens a share chooser with the "message" text and uses "title" as the chooser title
            // when it is present. Without a message, it returns null.
            if (path.startsWith("/in-app/share")) {
                try {
                    URL u = new URL(toAbsoluteUrl(url));
                    Map<String, String> query = parseQuery(u);
                    if (!query.containsKey("message")) {
                        return null;
                    }
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, query.get("message"));
                    intent.setType("text/plain");
                    return Intent.createChooser(intent, query.containsKey("title") ? query
                            .get("title") : null);
                } catch (UnsupportedEncodingException | MalformedURLException ignored) {
                } catch (NullPointerException ignored) {
                }
                return null;
            }
            if (path.startsWith("/in-app/favorites")) {
                return new Intent(context, FavoritesActivity.class);
            }
            if (path.startsWith("/in-app/settings/change-password")) {
                return new Intent(context, PasswordActivity.class);
            }
            if (path.startsWith("/in-app/settings/pin-app")) {
                return new Intent(context, PinAppActivity.class).putExtra("action", "pin-app");
            }
            if (path.startsWith("/in-app/settings/pin-trx")) {
                return new Intent(context, PinTrxActivity.class).putExtra("action", "pin-trx");
            }
            if (path.startsWith("/in-app/settings/edit-pin")) {
                return new Intent(context, EditPinActivity.class).putExtra("action", "edit-pin");
            }
            if (path.startsWith("/in-app/settings")) {
                return new Intent(context, SettingsActivity.class);
            }
            return null;
        }
        if (path.startsWith("/user/login")) {
            return new Intent(context, LoginActivity.class);
        }
        if (path.startsWith("/user/forgot-password")) {
            return new Intent(context, com.w38s.PasswordActivity.class);
        }
        if (path.startsWith("/faq")) {
            return new Intent(context, FaqActivity.class);
        }
        if (path.startsWith("/akun/verifikasi")) {
            return new Intent(context, VerificationsActivity.class);
        }
        if (path.startsWith("/akun/profil")
                || path.startsWith("/user/logout")) {
            return new Intent(context, AccountActivity.class);
        }
        if (path.startsWith("/akun/riwayat-saldo")) {
            return new Intent(context, BalanceActivity.class);
        }
        if (path.startsWith("/akun/notifikasi")) {
            return new Intent(context, NotificationsActivity.class);
        }
        if (path.startsWith("/akun/transfer-saldo")) {
            return new Intent(context, BalanceActivity.class).putExtra("transfer", true);
        }
        // Exact match here, unlike the prefix checks around it, so "/akun/deposit/x" does not open
        // the deposit screen.
        if (path.equals("/akun/deposit")) {
            return new Intent(context, DepositActivity.class).putExtra("transfer", true);
        }
        if (path.equals("/akun/riwayat-transaksi")) {
            return new Intent(context, TransactionsActivity.class).putExtra("transfer", true);
        }
        if (path.startsWith("/akun/pengaturan")) {
            return new Intent(context, SettingsActivity.class);
        }
        if (path.startsWith("/akun/contact-us")) {
            return new Intent(context, ContactUsActivity.class);
        }
        if (path.startsWith("/testimonial")) {
            return new Intent(context, TestimonialActivity.class);
        }
        if (path.startsWith("/blog")) {
            // "/blog/my-post" opens the single post with slug "my-post". "/blog/" also matches,
            // with a null slug. "/blog" and deeper paths such as "/blog/a/b" open the blog list.
            Pattern blog = Pattern.compile("^/blog/([-a-z0-9]+)?$");
            Matcher m = blog.matcher(path);
            if (m.matches()) {
                return new Intent(context, BlogSinglePostActivity.class).putExtra("slug", m.group(1));
            }
            return new Intent(context, BlogActivity.class);
        }
        if (path.equals("/")) {
            return new Intent(context, HomeActivity.class);
        }
        // The last segment must end in "-" followed by digits. The id is the text after the final
        // "-" in the path. For example, "/produk/cat/prov/item-name-123" gives id 123.
        if (path.matches("^/produk/([-a-z0-9_]+)/([-a-z0-9]+)/([-a-z0-9#]*-[0-9]+)$")) {
            String[] paths = path.split("-");
            String productId = paths[paths.length - 1];
            Intent intent = new Intent(context, ProductDetailsActivity.class);
            intent.putExtra("id", Integer.valueOf(productId));
            return intent;
        }
        return null;
    }

    public void saveSort(boolean sort) {
        prefs.edit().putBoolean("sort", sort).apply();
    }

    /**
     * The value is saved as a string, and "0" means no time was recorded yet.
     */
    public long getLastConfirmPayment() {
        String value = prefs.getString("last_confirm_payment", "0");
        return Long.parseLong(value);
    }

    public void saveToken(String token) {
        cachedToken = token;
        prefs.edit().putString("token", token).apply();
    }

    public long getLastSendFeedback() {
        String value = prefs.getString("last_send_feedback", "0");
        return Long.parseLong(value);
    }

    public void saveUsername(String username) {
        cachedUsername = username;
        prefs.edit().putString("username", username).apply();
    }

    /**
     * Prefers the "logo" pref, scaled to 252 px wide when size is 1 and full size otherwise. It
     * falls back to "print_logo" at full size whatever the size, and returns null if neither is
     * stored.
     */
    public Bitmap loadLogo(int size) {
        String logo = getPrefs().getString("logo", null);
        if (logo != null) {
            if (size == 1) {
                return scaleLogo(BitmapUtils.decodeBase64Bitmap(logo));
            }
            return BitmapUtils.decodeBase64Bitmap(logo);
        }
        logo = getPrefs().getString("print_logo", null);
        if (logo != null) {
            return BitmapUtils.decodeBase64Bitmap(logo);
        }
        return null;
    }

    /**
     * Updates the cache as well, so getValidators returns this array without parsing it again.
     */
    public void saveValidators(JSONArray validators) {
        cachedValidators = validators;
        getPrefs().edit().putString("validators", validators.toString()).apply();
    }

    public String getMainPageBgColor() {
        return prefs.getString("main_page_bgcolor", null);
    }

    /**
     * The raw JSON string, with "[]" when saveMainPage has not run or clearMainPageData removed
     * it.
     */
    public String getMainPage() {
        return getPrefs().getString("main_page", "[]");
    }
}
