/*
 * Walks the verification hub through its phone and KTP steps against the stub server. The hub
 * shows the account's phone number and opens PhoneVerificationActivity, which asks for a code,
 * shows an error for a wrong one and finishes once the server's code is typed. It then opens
 * KtpVerificationActivity, whose submitted name is checked in the server data. Pausing and
 * resuming the hub lets it show the new state: the chevrons of the two finished steps get a
 * drawable and the middle one stays empty.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.model.AppPrefs;

public class VerificationsActivityTest extends ServerTestCase {

    @Test
    public void verifiesPhoneWithServerCodeAndSendsKtp() throws Exception {
        server.user("andi").put("token", "t3");
        AppPrefs session = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        session.saveUsername("andi");
        session.saveToken("t3");

        ActivityController<VerificationsActivity> hubController = Robolectric.buildActivity(VerificationsActivity.class).setup();
        VerificationsActivity hub = hubController.get();
        waitFor(() -> hub.findViewById(R.id.verificationLayout).getVisibility() == View.VISIBLE);
        assertEquals("085711112222", ((TextView) hub.findViewById(R.id.phoneNumber)).getText().toString());
        // Before any step is done, chevron1 has no drawable.
        assertNull(((ImageView) hub.findViewById(R.id.chevron1)).getDrawable());

        hub.findViewById(R.id.phoneNumberCard).performClick();
        Intent phoneIntent = shadowOf(hub).getNextStartedActivity();
        PhoneVerificationActivity phone = Robolectric.buildActivity(PhoneVerificationActivity.class, phoneIntent).setup().get();
        assertEquals("085711112222", ((TextView) phone.findViewById(R.id.data)).getText().toString());
        phone.findViewById(R.id.button).performClick();
        EditText code = phone.findViewById(R.id.otp_view);
        // Asking for a code makes the code field visible.
        waitFor(() -> code.getVisibility() == View.VISIBLE);

        // Picks a code sure to differ from the server's: 11111 if the server's code is 99999,
        // otherwise 99999.
        code.setText("99999".equals(server.user("andi").optString("verification_code_phone")) ? "11111" : "99999");
        TextView error = phone.findViewById(R.id.error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Kode verifikasi salah", error.getText().toString());
        // No button press follows, so typing the right code alone must complete the step and
        // finish the activity.
        code.setText(server.user("andi").optString("verification_code_phone"));
        waitFor(phone::isFinishing);

        hub.findViewById(R.id.ktpCard).performClick();
        KtpVerificationActivity ktp = Robolectric.buildActivity(KtpVerificationActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        ((EditText) ktp.findViewById(R.id.nik)).setText("3171234567890001");
        ((EditText) ktp.findViewById(R.id.name)).setText("Andi Wijaya");
        ktp.findViewById(R.id.button).performClick();
        waitFor(ktp::isFinishing);
        // The submitted name must reach the user record on the server.
        assertEquals("Andi Wijaya", server.user("andi").getJSONObject("ktp").getString("name"));

        // Running the lifecycle through pause and resume gives the hub the chance to reload its
        // state.
        hubController.pause().resume();
        waitFor(() -> ((ImageView) hub.findViewById(R.id.chevron1)).getDrawable() != null);
        waitFor(() -> ((ImageView) hub.findViewById(R.id.chevron3)).getDrawable() != null);
        // chevron2's step was never done, so it stays empty.
        assertNull(((ImageView) hub.findViewById(R.id.chevron2)).getDrawable());
        assertTrue(server.user("andi").getJSONObject("verified").getBoolean("phone"));
    }
}
