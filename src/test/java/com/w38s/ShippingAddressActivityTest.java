/*
 * Drives the address screen through its add dialog and its list with Robolectric, then checks the
 * rows written to the shipping_address table. Both tests first load the "regional" array from the
 * server data into AppPrefs, because the province and city fields suggest from those regions. The
 * first test adds one address, reopens the list from the intent that saving starts, deletes the
 * row from its popup menu and restores it with the snackbar action. The second adds addresses
 * through the floating button and checks that only names picked from suggestions save region ids.
 */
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

import com.google.android.material.textfield.TextInputLayout;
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
        // The regions must be saved before the activity is built, since the province and city
        // dropdowns are filled from them during setup.
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).saveRegions(server.data.getJSONArray("regional"));
        // The "add" extra makes the screen open its add dialog right away, which is why the latest
        // dialog is taken without any click.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShippingAddressActivity.class).putExtra("add", true);
        ShippingAddressActivity activity = Robolectric.buildActivity(ShippingAddressActivity.class, intent).setup().get();
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.name)).setText("Budi");
        ((TextView) add.findViewById(R.id.phoneNumber)).setText("+62 812-3456-7890");
        AutoCompleteTextView province = add.findViewById(R.id.provinsi);
        province.setText("Bali");
        // Calling the item-click listener directly with position 0 picks the first suggestion;
        // setting the text alone records no region id, as the second test shows.
        province.getOnItemClickListener().onItemClick(null, null, 0, 0);
        AutoCompleteTextView city = add.findViewById(R.id.kota);
        city.setText("Badung");
        // Position 1 of the city suggestions is picked here, and the query below expects city_id
        // 5103 for it.
        city.getOnItemClickListener().onItemClick(null, null, 1, 1);
        ((TextView) add.findViewById(R.id.kodePos)).setText("80351");
        ((TextView) add.findViewById(R.id.alamat)).setText("Jl. Sunset 5");
        add.findViewById(R.id.saveAddress).performClick();

        android.database.sqlite.SQLiteDatabase db = new AppDbHelper(activity).getReadableDatabase();
        // The number was typed as "+62 812-3456-7890" but is matched as '081234567890', so this
        // count only passes when the phone is stored in that form together with the picked city
        // id.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "shipping_address", "city_id=5103 and phone='081234567890'", null));

        // Saving starts a new ShippingAddressActivity, and building it from that intent shows the
        // saved list.
        ShippingAddressActivity list = Robolectric.buildActivity(ShippingAddressActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        // Measuring and laying out the RecyclerView gives it a size; without one,
        // findViewHolderForAdapterPosition finds no bound row.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The first popup item deletes the row, and the adapter drops it at once, before the undo
        // chance has passed.
        popup.getMenu().performIdentifierAction(popup.getMenu().getItem(0).getItemId(), 0);
        assertEquals(0, recycler.getAdapter().getItemCount());
        // Idling the main looper lets the snackbar show, so its action view can be found and
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(1, recycler.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        // After the undo and another idle, the table still holds exactly one row, so the restored
        // address is kept in the database.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "shipping_address"));
    }

    @Test
    public void savesTheIdsOfThePickedSuggestionsAndNotOfTypedNames() throws Exception {
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).saveRegions(server.data.getJSONArray("regional"));
        // Built without the "add" extra, so each address below is added through the floating
        // button in the add helper.
        ShippingAddressActivity activity = Robolectric.buildActivity(ShippingAddressActivity.class).setup().get();
        android.database.sqlite.SQLiteDatabase db = new AppDbHelper(activity).getReadableDatabase();

        // "Bal" and "Bad" each leave a single suggestion, which is picked, so the row must carry
        // province_id 51 and city_id 5103.
        add(activity, "Bal", "Bali", "Bad", "Badung");
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "shipping_address", "province_id=51 and city_id=5103", null));
        add(activity, "Jaw", "Jawa Barat", "Ban", "Bandung");
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "shipping_address", "province_id=32 and city_id=3273", null));
        // With no typed letters the names are only typed, never picked, so the save is refused:
        // the count stays at 2 and the province field shows its error.
        Dialog typed = add(activity, null, "Bali", null, "Denpasar");
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "shipping_address"));
        // The TextInputLayout is two parents up, because it wraps its AutoCompleteTextView in an
        // inner frame.
        assertEquals(activity.getString(R.string.error_shipping_province),
                ((TextInputLayout) typed.findViewById(R.id.provinsi).getParent().getParent()).getError());
    }

    /** Fills a new address; with typed letters given, the name is picked as the one suggestion they leave, else only typed. */
    private static Dialog add(ShippingAddressActivity activity, String provinceTyped, String province, String cityTyped, String city) {
        activity.findViewById(R.id.fab).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.name)).setText("Budi");
        ((TextView) add.findViewById(R.id.phoneNumber)).setText("081234567890");
        pick(add.findViewById(R.id.provinsi), provinceTyped, province);
        pick(add.findViewById(R.id.kota), cityTyped, city);
        ((TextView) add.findViewById(R.id.kodePos)).setText("80351");
        ((TextView) add.findViewById(R.id.alamat)).setText("Jl. Sunset 5");
        add.findViewById(R.id.saveAddress).performClick();
        return add;
    }

    /**
     * Typing letters first and waiting until the filter leaves one entry makes position 0 that
     * entry. The full name is then set and the click is sent, so the picked suggestion's id is
     * recorded. When typed is null, the name is set without any pick.
     */
    private static void pick(AutoCompleteTextView view, String typed, String name) {
        if (typed != null) {
            view.setText(typed);
            // AutoCompleteTextView filters asynchronously, so the count is waited for rather than
            // read at once.
            waitFor(() -> view.getAdapter().getCount() == 1);
        }
        view.setText(name);
        if (typed != null) {
            view.getOnItemClickListener().onItemClick(null, null, 0, 0);
        }
    }
}
