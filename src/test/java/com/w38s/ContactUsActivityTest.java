/*
 * Sends a complaint about one transaction from the contact screen and checks what the server
 * received. The message carries the transaction ID and destination number, and the user's text
 * comes last. A second instance opened afterwards has its send button disabled once
 * last_send_feedback is in prefs.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.mocipay.v2.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.model.AppPrefs;
import app.model.Transaction2;

public class ContactUsActivityTest extends ServerTestCase {

    @Test
    public void sendsTheComplaintAboutTheTransactionAndKeepsTheWait() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        // Only these fields are filled; the transaction is passed whole as an intent extra, and
        // its product name is what the screen shows.
        Transaction2 trx = new Transaction2();
        trx.setId(1001);
        trx.setImage("");
        trx.setProductName("Pulsa");
        trx.setProviderName("Telkomsel");
        trx.setVoucherName("Pulsa 10.000");
        trx.setPhone("081234567890");
        trx.setStatus("ok");

        ContactUsActivity activity = Robolectric.buildActivity(ContactUsActivity.class,
                new Intent().putExtra("transaction", trx)).setup().get();
        assertEquals("Pulsa", ((TextView) activity.findViewById(R.id.product)).getText().toString());
        ((TextView) activity.findViewById(R.id.message)).setText("Pulsa belum masuk");
        activity.findViewById(R.id.button).performClick();
        // Waits for both the server's feedback array and the stored last_send_feedback key, so the
        // second screen below is built after that key exists.
        waitFor(() -> server.data.optJSONArray("feedback") != null && s.getPrefs().contains("last_send_feedback"));
        JSONObject sent = server.data.getJSONArray("feedback").getJSONObject(0);
        assertEquals("budi", sent.getString("username"));
        // The ID and destination number come from the transaction set above, 1001 and
        // 081234567890.
        assertTrue(sent.getString("message").contains("ID Trx: 1001"));
        assertTrue(sent.getString("message").contains("No Tujuan: 081234567890"));
        assertTrue(sent.getString("message").endsWith("Pulsa belum masuk"));

        ContactUsActivity again = Robolectric.buildActivity(ContactUsActivity.class, new Intent()).setup().get();
        assertFalse(again.findViewById(R.id.button).isEnabled());
    }
}
