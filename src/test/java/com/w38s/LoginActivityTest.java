/*
 * Drives the login form: logIn fills in the username and password and taps the button, and each
 * test reads the result from dialogs and started intents. A valid login goes through an OTP sheet;
 * after that the startup screen starts and AppPrefs holds the user's name and server token. A name
 * that is too short is stopped on the form, and a wrong password brings back the server's error
 * message.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.model.AppPrefs;

public class LoginActivityTest extends ServerTestCase {

    /**
     * Each test assigns this before calling logIn, which reads views from it.
     */
    private LoginActivity activity;

    private void logIn(String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.button).performClick();
    }

    @Test
    public void logsInWithOtpAndKeepsToken() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("Log in", ((TextView) activity.findViewById(R.id.button)).getText().toString());
        logIn("siti", "rahasia2");
        // The OTP sheet is recognised by its otp_view field, so an earlier dialog does not satisfy
        // the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.otp_view) != null);

        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) sheet.findViewById(R.id.message)).getText().toString().contains("siti@example.com"));
        ((EditText) sheet.findViewById(R.id.otp_view)).setText(server.user("siti").optString("otp_code"));
        // No button is pressed after typing the code; instead, 300 ms of looper time is advanced
        // so that work posted with a delay can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(StartupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        AppPrefs session = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("siti", session.getUsername());
        assertEquals(server.user("siti").optString("token"), session.getToken());
    }

    @Test
    public void refusesShortNameAndWrongPassword() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn("bu", "rahasia1");
        // The username's TextInputLayout sits two parents above the EditText. Its error flag,
        // together with the absence of any dialog, shows the short name was refused on the form.
        assertTrue(((TextInputLayout) activity.findViewById(R.id.username).getParent().getParent()).isErrorEnabled());
        assertNull(ShadowDialog.getLatestDialog());

        logIn("budi", "salah123");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Username atau password salah", message.getText().toString());
    }
}
