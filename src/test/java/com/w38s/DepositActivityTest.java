/*
 * Checks the deposit screen as budi. It shows 7 history rows and the 150.000 balance in its menu
 * item. It rejects 5000 with a dialog and creates nothing. For 60000 it creates a deposit and
 * opens DepositDetailsActivity with the new id.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.model.AppPrefs;

public class DepositActivityTest extends ServerTestCase {

    @Before
    public void logIn() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
    }

    @Test
    public void checksAmountAgainstTermsThenMakesDepositAndOpensIt() throws Exception {
        DepositActivity activity = Robolectric.buildActivity(DepositActivity.class).setup().get();
        RecyclerView history = activity.findViewById(R.id.recyclerView);
        waitFor(() -> history.getAdapter().getItemCount() == 7);
        waitFor(() -> activity.balanceItem.getTitle().toString().contains("150.000"));
        // Counting first lets the test prove the rejected amount added nothing, and then read the
        // new deposit at exactly this index.
        int deposits = server.data.getJSONArray("deposits").length();

        ((TextView) activity.findViewById(R.id.amount)).setText("5000");
        activity.findViewById(R.id.button).performClick();
        // The dialog is checked with no wait, so the amount is refused on the device before any
        // request is made.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(deposits, server.data.getJSONArray("deposits").length());
        ShadowDialog.getLatestDialog().dismiss();

        ((TextView) activity.findViewById(R.id.amount)).setText("60000");
        activity.findViewById(R.id.button).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DepositDetailsActivity.class.getName(), next.getComponent().getClassName());
        JSONObject made = server.data.getJSONArray("deposits").getJSONObject(deposits);
        assertEquals(made.getInt("id"), next.getIntExtra("id", 0));
        assertEquals(60000, made.getLong("amount"));
        // The test picks no payment method, so bank_bca is the one the screen had selected when
        // the deposit was sent.
        assertEquals("bank_bca", made.getString("payment_id"));
    }
}
