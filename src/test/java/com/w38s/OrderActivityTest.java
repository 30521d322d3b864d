package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.model.AppPrefs;

public class OrderActivityTest extends ServerTestCase {

    @Test
    public void loadsVouchersPicksProviderByPhoneAndSortsByPrice() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        s.saveProducts(server.data.getJSONArray("products"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)
                .putExtra("product_id", "pulsa").putExtra("phone", "081234567890");
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> activity.productAdapter.getItemCount() > 0);

        assertEquals("Telkomsel", activity.providerInput.getText().toString());
        assertEquals(3, activity.productAdapter.getItemCount());
        assertEquals(103, activity.productAdapter.getItem(0).getId());
        assertEquals(new JSONArray(s.getValidators().toString()).length(), server.data.getJSONArray("validators").length());

        // a search typed and cleared, then another number: each voucher of its provider once
        activity.searchButton.performClick();
        activity.searchInput.setText("20");
        waitFor(() -> activity.productAdapter.getItemCount() == 1);
        activity.searchInput.setText("");
        waitFor(() -> activity.productAdapter.getItemCount() == 3);
        activity.phoneInput.setText("081712345678");
        waitFor(() -> "XL".equals(activity.providerInput.getText().toString()));
        assertEquals(1, activity.productAdapter.getItemCount());
        assertEquals(201, activity.productAdapter.getItem(0).getId());
    }
}
