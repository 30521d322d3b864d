/*
 * Checks where StartupActivity sends the user after its startup exchange with the test server: to
 * login, home or verifications, depending on the saved session and the user's data there. A
 * logged-in start also stores a main page, regions and a push token that the server keeps as the
 * user's app_reg_id. A rejected token is wiped from AppPrefs. An app PIN, checked either locally
 * or on the server, gates the way home, and a splash image from the server is shown before home
 * opens once its timeout has passed.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import com.mocipay.v2.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.model.AppPrefs;

public class StartupActivityTest extends ServerTestCase {

    @Test
    public void showsSplashThenSyncsAndOpensLogin() {
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class).setup();
        StartupActivity activity = controller.get();
        // The splash layout is visible right after setup, before the server has answered.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashLayout).getVisibility());

        // Inside the wait the intent is only peeked, so it stays queued for getNextStartedActivity
        // below.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Saves a username and token, starts the screen, and returns the class name of the first
     * activity it starts.
     */
    private String startLoggedIn(String username, String token) {
        AppPrefs session = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        session.saveUsername(username);
        session.saveToken(token);
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loggedInUserIsSyncedSendsPushTokenAndOpensHome() throws Exception {
        // Gives the server's user budi the token t1, so the session saved by startLoggedIn matches
        // it.
        server.user("budi").put("token", "t1");
        assertEquals(HomeActivity.class.getName(), startLoggedIn("budi", "t1"));
        AppPrefs session = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(session.getMainPage().isEmpty());
        assertTrue(session.getFcmToken().startsWith("stand-in:"));
        // The push token saved locally must equal the app_reg_id the server stored for budi.
        assertEquals(session.getFcmToken(), server.user("budi").optString("app_reg_id"));
        // the regions kept at the first start stay at the next
        assertFalse(session.getRegions().isEmpty());
        assertEquals(HomeActivity.class.getName(), startLoggedIn("budi", "t1"));
        assertFalse(session.getRegions().isEmpty());
    }

    @Test
    public void unverifiedUserOpensVerifications() throws Exception {
        server.user("andi").put("token", "t3");
        assertEquals(VerificationsActivity.class.getName(), startLoggedIn("andi", "t3"));
    }

    @Test
    public void rejectedTokenIsClearedAndOpensLogin() {
        // "stale" was never given to budi on the server, so the start falls back to login and the
        // saved token becomes "".
        assertEquals(LoginActivity.class.getName(), startLoggedIn("budi", "stale"));
        assertEquals("", AppPrefs.getInstance(RuntimeEnvironment.getApplication()).getToken());
    }

    /**
     * Shared flow for both PIN gates. With a logged-in session the PIN layout shows instead of
     * moving on; a wrong PIN shows the error and starts nothing, and the right one leads home.
     * refusal is the expected error text, or null when it is not checked.
     */
    private void pinGateRefusesWrongPinThenOpensHome(String refusal) throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs session = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        session.saveUsername("budi");
        session.saveToken("t1");
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pinLayout).getVisibility());
        EditText pin = activity.findViewById(R.id.otp_view);
        TextView error = activity.findViewById(R.id.error);

        pin.setText("9999");
        // Setting the text alone triggers the check; no button is pressed.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        if (refusal != null) {
            assertEquals(refusal, error.getText().toString());
        }
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
        // Advances the main looper 600 ms so delayed work queued by the refusal runs before the
        // right PIN is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        pin.setText("1234");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void localPinGate() throws Exception {
        // The local PIN is 1234, the value typed as the right one below; its refusal text is not
        // checked.
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).savePinApp("1234");
        pinGateRefusesWrongPinThenOpensHome(null);
    }

    @Test
    public void serverPinGateChecksWithValidatePin() throws Exception {
        // chosen on the app-PIN screen
        Robolectric.buildActivity(com.w38s.settings.PinAppActivity.class).setup().get().findViewById(R.id.server_pin).performClick();
        // With the server PIN chosen, the refusal text shown is the server's answer, "PIN salah".
        pinGateRefusesWrongPinThenOpensHome("PIN salah");
    }

    @Test
    public void splashImageShowsThenOpensHome() throws Exception {
        server.user("budi").put("token", "t1");
        // The splash entry gives an image path and a timeout of 1; the one-second idle below lets
        // that timeout run out.
        server.data.put("splash_screen", new JSONObject().put("image_url", "/images/telkomsel.png").put("timeout", 1).put("expired", 0));
        AppPrefs session = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        session.saveUsername("budi");
        session.saveToken("t1");
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        ImageView splash = activity.findViewById(R.id.imageView);
        // The placeholder drawable is kept so that a different drawable shows the downloaded image
        // has been set.
        Drawable placeholder = splash.getDrawable();
        // the memory is collected while the image downloads
        waitFor(() -> {
            System.gc();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return splash.getDrawable() != placeholder;
        });
        // One more second of looper time passes the splash timeout, after which home has been
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
