/*
 * Opens the terms screen twice. With the server's tos text, it loads that text into its WebView;
 * with tos set empty, it finishes and starts WebViewActivity on the server's /tos page instead.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;

// The WebView stand-in of newer SDKs throws on the algorithmic darkening AppPrefs.configureWebView sets
public class TosActivityTest extends ServerTestCase {

    @Test
    public void showsTheServersTermsOrOpensTheTermsPage() throws Exception {
        TosActivity activity = Robolectric.buildActivity(TosActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The data is loaded only after the server answers, so the test waits for it.
        waitFor(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Saldo yang sudah dibeli"));

        server.data.put("tos", "");
        TosActivity empty = Robolectric.buildActivity(TosActivity.class).setup().get();
        // The test waits for the screen to finish before reading the intent it started.
        waitFor(empty::isFinishing);
        Intent page = shadowOf(empty).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.url() + "/tos", page.getStringExtra("url"));
    }
}
