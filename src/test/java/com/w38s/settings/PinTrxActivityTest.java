package com.w38s.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mocipay.v2.R;
import com.mukesh.OtpView;
import com.w38s.ServerTestCase;
import com.w38s.StartupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.model.AppPrefs;

public class PinTrxActivityTest extends ServerTestCase {

    @Test
    public void turnsTransactionPinOnWithThePin() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        PinTrxActivity activity = Robolectric.buildActivity(PinTrxActivity.class).setup().get();
        waitFor(() -> activity.pinSwitch.isEnabled());

        activity.pinSwitch.performClick();
        ((OtpView) ShadowDialog.getLatestDialog().findViewById(R.id.otp_view)).setText("1234");
        // idleFor runs main-looper tasks due within the next 400 ms of fake time, so work posted
        // with a delay after the PIN entry gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor(() -> s.isPinEnabled());
        // The server saves pin_trx only when the sent PIN equals the user's stored one, so "1"
        // here shows the typed PIN reached it.
        assertEquals("1", server.user("budi").getJSONObject("settings").getString("pin_trx"));
        assertTrue(activity.pinSwitch.isChecked());

        // the next start saves the server's config: the choice stays
        StartupActivity start = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        assertTrue(s.isPinEnabled());
    }
}
