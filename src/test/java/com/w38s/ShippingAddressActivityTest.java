package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.core.AppDbHelper;
import app.model.AppPrefs;

public class ShippingAddressActivityTest extends ServerTestCase {

    @Test
    public void addsWithProvinceAndCityThenUndoesAMenuDelete() throws Exception {
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).saveRegions(server.data.getJSONArray("regional"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShippingAddressActivity.class).putExtra("add", true);
        ShippingAddressActivity activity = Robolectric.buildActivity(ShippingAddressActivity.class, intent).setup().get();
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.name)).setText("Budi");
        ((TextView) add.findViewById(R.id.phoneNumber)).setText("+62 812-3456-7890");
        AutoCompleteTextView province = add.findViewById(R.id.provinsi);
        province.setText("Bali");
        province.getOnItemClickListener().onItemClick(null, null, 0, 0);
        AutoCompleteTextView city = add.findViewById(R.id.kota);
        city.setText("Badung");
        city.getOnItemClickListener().onItemClick(null, null, 1, 1);
        ((TextView) add.findViewById(R.id.kodePos)).setText("80351");
        ((TextView) add.findViewById(R.id.alamat)).setText("Jl. Sunset 5");
        add.findViewById(R.id.saveAddress).performClick();

        android.database.sqlite.SQLiteDatabase db = new AppDbHelper(activity).getReadableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "shipping_address", "city_id=5103 and phone='081234567890'", null));

        ShippingAddressActivity list = Robolectric.buildActivity(ShippingAddressActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(popup.getMenu().getItem(0).getItemId(), 0);
        assertEquals(0, recycler.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(1, recycler.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "shipping_address"));
    }
}
