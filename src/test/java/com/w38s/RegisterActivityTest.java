/*
 * Checks sign-up through to a logged-in start: RegisterActivity shows a terms sheet and fetches a
 * reCAPTCHA key, rejects a taken username or email with the server's message, and on success opens
 * LoginActivity with the new name. That LoginActivity then logs in with no input and opens
 * StartupActivity, storing the server's token. The fill helper works on the shared activity field,
 * so the test sets that field before calling it.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.model.AppPrefs;

// SDK 32: the terms sheet's WebView dark-mode call needs a WebView APK on newer SDKs (see HomeActivityTest)
public class RegisterActivityTest extends ServerTestCase {

    private RegisterActivity activity;

    /**
     * Types the given name and email, a fixed phone and password, then presses submit; the phone
     * +6281300001111 is stored by the server as 081300001111, with +62 turned into 0.
     */
    private void fill(String username, String email) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.phoneNumber)).setText("+6281300001111");
        ((EditText) activity.findViewById(R.id.password)).setText("rahasia9");
        activity.findViewById(R.id.button).performClick();
    }

    @Test
    public void registersThroughCaptchaAndLogsIn() {
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The terms dialog is open right after setup, so its WebView can be read at once.
        WebView terms = activity.termsDialog.findViewById(R.id.webView);
        // The key arrives from the server; the form is used only after it is set.
        waitFor(() -> activity.recaptchaKey != null);
        waitFor(() -> shadowOf(terms).getLastLoadDataWithBaseURL() != null);
        // The sheet's HTML must include the server's terms text.
        assertTrue(shadowOf(terms).getLastLoadDataWithBaseURL().data.contains(server.data.optString("tos")));
        // Closed so the clicks below reach the form.
        activity.termsDialog.dismiss();

        // "budi" already exists on the server, so this is refused.
        fill("budi", "budi2@example.com");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        assertEquals("Username atau email sudah terdaftar",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        fill("dewi", "dewi@example.com");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dewi", next.getStringExtra("username"));
        // The server now holds a record for dewi, with the phone in local form.
        assertNotNull(server.user("dewi"));
        assertEquals("081300001111", server.user("dewi").optString("phone"));

        // Built from the intent LoginActivity was started with; with no further input it opens
        // StartupActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(StartupActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The token saved on the device matches the one the server gave dewi.
        assertEquals(server.user("dewi").optString("token"), AppPrefs.getInstance(RuntimeEnvironment.getApplication()).getToken());
    }
}
