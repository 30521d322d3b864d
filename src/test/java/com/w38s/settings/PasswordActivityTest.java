package com.w38s.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.w38s.LoginActivity;
import com.w38s.ServerTestCase;
import com.w38s.StartupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.model.AppPrefs;

public class PasswordActivityTest extends ServerTestCase {

    @Test
    public void serverChecksOldPasswordAndNewOneLogsIn() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();

        activity.oldPasswordInput.setText("salah");
        activity.newPasswordInput.setText("baru123");
        activity.findViewById(com.mocipay.v2.R.id.button).performClick();
        // "salah" differs from the stored "rahasia1", so the server rejects it and the password
        // and screen both stay as they were.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertFalse(activity.isFinishing());
        assertEquals("rahasia1", server.user("budi").getString("password"));

        activity.oldPasswordInput.setText("rahasia1");
        activity.findViewById(com.mocipay.v2.R.id.button).performClick();
        waitFor(activity::isFinishing);
        assertEquals("baru123", server.user("budi").getString("password"));

        // Reaching StartupActivity after logging in with "baru123" shows the new password took
        // effect on the server, not just in the screen.
        Intent login = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("username", "budi").putExtra("password", "baru123");
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        waitFor(() -> shadowOf(loginActivity).peekNextStartedActivity() != null);
        assertEquals(StartupActivity.class.getName(),
                shadowOf(loginActivity).getNextStartedActivity().getComponent().getClassName());
    }
}
