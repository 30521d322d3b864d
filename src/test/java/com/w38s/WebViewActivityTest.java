package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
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

import app.core.JsBridge;
import app.model.AppPrefs;

// The WebView stand-in of newer SDKs throws on the algorithmic darkening AppPrefs.configureWebView sets
public class WebViewActivityTest extends ServerTestCase {

    @Test
    public void opensAppPageThroughAutologinMarksItsTabAndBridgesToTheApp() throws Exception {
        server.user("budi").put("token", "t1");
        JSONObject bottomMenu = server.data.getJSONObject("bottom_menu");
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
        assertTrue(loaded, loaded.startsWith(server.url() + "/api/v2/autologin?auth_username=budi&auth_token=t1&redirect="));
        // the stand-in checks the user and token and sends the browser on to the page
        HttpURLConnection autologin = (HttpURLConnection) new URL(loaded).openConnection();
        autologin.setInstanceFollowRedirects(false);
        assertEquals(302, autologin.getResponseCode());
        assertEquals(server.url() + "/halaman/promo", autologin.getHeaderField("Location"));

        // a page of the bottom menu marks its tab
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url() + "/halaman/promo");
        BottomNavigationView bottom = activity.findViewById(R.id.navigation_bottom);
        assertTrue(bottom.getMenu().findItem(R.id.navb_favorite).isChecked());

        JsBridge bridge = new JsBridge(activity);
        bridge.showToast("success", "Tersimpan");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tersimpan", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        assertEquals("[]", bridge.getFavorites());
        bridge.openURL("/blog");
        assertEquals(BlogActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
