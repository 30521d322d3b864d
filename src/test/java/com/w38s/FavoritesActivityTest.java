/*
 * Seeds two favourite rows in the app's SQLite table, along with the server's product list and a
 * last-used phone number, then opens the favourites screen. It checks the order of the rows. It
 * then runs the buy flow of the first card through the phone dialog into the checkout dialog.
 * There the favourite button must remove the row from both the database and the screen's list.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.core.AppDbHelper;
import app.model.AppPrefs;

public class FavoritesActivityTest extends ServerTestCase {

    @Test
    public void showsTheKeptFavouritesAndRemovesOneFromTheCheckout() throws Exception {
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveProducts(server.data.getJSONArray("products"));
        s.getPrefs().edit().putString("last_phone", "081234567890").apply();
        SQLiteDatabase db = new AppDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Each id yields its provider_id by integer division, all under product pulsa: 101 gives
        // provider 1 and 201 gives provider 2.
        for (int id : new int[] {101, 201}) {
            ContentValues values = new ContentValues();
            values.put("product_id", "pulsa");
            values.put("provider_id", id / 100);
            values.put("voucher_id", id);
            db.insert("favorites", null, values);
        }

        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        waitFor(() -> activity.adapter.getItemCount() == 2);
        // The row inserted last, voucher 201, is expected at the top.
        assertEquals(201, activity.adapter.getItem(0).getId());

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Measuring and laying out gives the RecyclerView a size so it creates view holders;
        // without this, findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonBuy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog phone = ShadowDialog.getLatestDialog();
        phone.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonFavorite).performClick();

        assertEquals(0, DatabaseUtils.queryNumEntries(db, "favorites", "voucher_id=201", null));
        assertEquals(1, activity.adapter.getItemCount());
        assertEquals(101, activity.adapter.getItem(0).getId());
    }
}
