/*
 * Checks ProductDetailsActivity for voucher 101: the sold count, review count, name and price,
 * then the favourite and buy buttons. The expected sold count is not hard-coded but counted from
 * the server's transaction list, so it follows that data.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.TextView;

import com.mocipay.v2.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppDbHelper;
import app.model.AppPrefs;

public class ProductDetailsActivityTest extends ServerTestCase {

    @Test
    public void showsDetailsCountsFavouriteAndBuy() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        s.saveProducts(server.data.getJSONArray("products"));
        int sold = 0;
        JSONArray trx = server.data.getJSONArray("transactions");
        // Counts the transactions whose voucher id is 101.
        for (int i = 0; i < trx.length(); i++) {
            sold += trx.getJSONObject(i).getJSONObject("voucher").getInt("id") == 101 ? 1 : 0;
        }
        // A final copy for the lambda below, since sold changes in the loop.
        int expectedSold = sold;

        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class).putExtra("id", 101)).setup().get();
        // Waits on the sold field, as the count comes from a server answer after the screen opens.
        waitFor(() -> ((TextView) activity.findViewById(R.id.sold)).getText().toString().equals(String.valueOf(expectedSold)));
        assertEquals("2", ((TextView) activity.findViewById(R.id.review)).getText().toString());
        assertEquals("Telkomsel 10.000", ((TextView) activity.findViewById(R.id.voucher)).getText().toString());
        // The price is shown with the "Rp" prefix and a dot as thousands separator.
        assertEquals("Rp10.500", ((TextView) activity.findViewById(R.id.price)).getText().toString());

        activity.findViewById(R.id.buttonFavorite).performClick();
        // The favourite button writes one row for voucher 101 to the local favorites table.
        assertEquals(1, DatabaseUtils.queryNumEntries(new AppDbHelper(activity).getReadableDatabase(), "favorites", "voucher_id=101", null));

        activity.findViewById(R.id.buttonBuy).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The buy dialog carries a quantity field.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.quantity) != null);
    }
}
