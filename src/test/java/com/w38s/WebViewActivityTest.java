/*
 * Covers in-app pages under Robolectric. The first test loads an app page through the server's
 * autologin redirect, marks the matching bottom-menu tab and calls JsBridge methods. The second
 * checks that AppPrefs.openUrl sends a lookalike host to an outside browser but keeps a product
 * path in WebViewActivity. The third checks a cancelled file chooser and HTTP errors in the help
 * dialog's WebView. The first test sets the AppPrefs static instance to null by reflection so the
 * activity builds it again. request() makes minimal WebResourceRequest objects for feeding errors
 * to a WebViewClient.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mocipay.v2.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import app.core.JsBridge;
import app.dialogs.HelpDialog;
import app.model.AppPrefs;

// The WebView stand-in of newer SDKs throws on the algorithmic darkening AppPrefs.configureWebView sets
public class WebViewActivityTest extends ServerTestCase {

    @Test
    public void opensAppPageThroughAutologinMarksItsTabAndBridgesToTheApp() throws Exception {
        server.user("budi").put("token", "t1");
        JSONObject bottomMenu = server.data.getJSONObject("bottom_menu");
        // Menu entry 3 now points at the page opened below, and the edited menu is saved as the
        // custom bottom menu so the tab check can match it.
        bottomMenu.getJSONArray("menu").getJSONObject(3).put("url", "/halaman/promo");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        s.getPrefs().edit().putString("custom_bottom_menu", bottomMenu.toString()).apply();
        // as in the app, the kept settings object is made by the first screen (it opens links from that context)
        Field instance = AppPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", server.url() + "/halaman/promo");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        // The user and token travel in the autologin query, and the target page goes in redirect.
        assertTrue(loaded, loaded.startsWith(server.url() + "/api/v2/autologin?auth_username=budi&auth_token=t1&redirect="));
        // the stand-in checks the user and token and sends the browser on to the page
        HttpURLConnection autologin = (HttpURLConnection) new URL(loaded).openConnection();
        // Redirects are not followed, so the 302 status and its Location header can be read
        // directly.
        autologin.setInstanceFollowRedirects(false);
        assertEquals(302, autologin.getResponseCode());
        assertEquals(server.url() + "/halaman/promo", autologin.getHeaderField("Location"));

        // a page of the bottom menu marks its tab
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + "/halaman/promo");
        BottomNavigationView bottom = activity.findViewById(R.id.navigation_bottom);
        // The tab expected for this page is navb_favorite.
        assertTrue(bottom.getMenu().findItem(R.id.navb_favorite).isChecked());

        JsBridge bridge = new JsBridge(activity);
        bridge.showToast("success", "Tersimpan");
        // Idling the main looper runs any posted work before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tersimpan", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        // This user has no favorites, so the bridge returns an empty JSON array.
        assertEquals("[]", bridge.getFavorites());
        bridge.openURL("/blog");
        // A relative /blog link opens the native BlogActivity, started from the application
        // context.
        assertEquals(BlogActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lookalikeHostsOpenInTheBrowserAndProductPagesWithoutIdInTheApp() {
        // AppPrefs is built on a plain Activity; as the checks show, openUrl starts activities
        // from the application.
        AppPrefs s = AppPrefs.getInstance(Robolectric.buildActivity(Activity.class).create().get());
        // "wwwxt.me" is not the trusted t.me
        s.openUrl("https://wwwxt.me/promo");
        Intent out = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://wwwxt.me/promo", out.getDataString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "https://wwwxt.me/promo");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView never loads the outside URL; the activity hands it on as a VIEW intent
        // instead.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // A product path with no id after the operator still opens in WebViewActivity.
        s.openUrl(server.url() + "/produk/pulsa/telkomsel/");
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
    }

    /**
     * Only getUrl and isForMainFrame vary; the other methods return fixed values.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void cancelledRequestsAndFailedPictureOfHelpPage() {
        // With autologin off, the page URL is loaded as given.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", server.url() + "/halaman/promo").putExtra("autologin", false);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // an interrupted permission request answers with no results
        activity.onRequestPermissionsResult(activity.REQUEST_CAMERA, new String[0], new int[0]);
        // The one-slot array lets the lambda store a value. It starts non-null, so a null
        // delivered later can be told apart from no call at all.
        Uri[][] chosen = {new Uri[0]};
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        // createIntent returns pick, and the cancelled result below is delivered for that same
        // intent.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        });
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // A cancelled pick must give the callback null.
        assertNull(chosen[0]);

        HelpDialog help = new HelpDialog(activity);
        help.showHelp("/halaman/bantuan");
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = help.findViewById(R.id.webView);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The same 404 response is used for both calls; only the URL and whether the request is
        // for the main frame differ.
        WebResourceResponse notFound = new WebResourceResponse("image/png", null, 404, "Not Found", null, null);
        client.onReceivedHttpError(page, request(server.url() + "/favicon.ico", false), notFound);
        // A failed sub-resource, such as the icon, leaves the help dialog open.
        assertTrue(help.isShowing());
        client.onReceivedHttpError(page, request(server.url() + "/halaman/bantuan", true), notFound);
        // A failed main page closes the dialog.
        assertFalse(help.isShowing());
    }
}
