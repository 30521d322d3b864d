/*
 * Drives OrderActivity through Robolectric against the server from ServerTestCase, checking how
 * the voucher list is loaded, narrowed by provider and search text, and kept in step with its
 * adapter. Each test starts from the private open helper, which logs user budi in through
 * AppPrefs, stores the product catalogue and builds the activity with a "pulsa" product id plus
 * the caller's extras. Answers arrive off the main thread, so most checks after a change go
 * through waitFor, which idles the main looper until the adapter or provider field reaches the
 * expected state.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.model.AppPrefs;
import app.model.Voucher;

public class OrderActivityTest extends ServerTestCase {

    @Test
    public void loadsVouchersPicksProviderByPhoneAndSortsByPrice() throws Exception {
        OrderActivity activity = open(new Intent().putExtra("phone", "081234567890"));
        // The list fills only after the server answers, so the test loops the looper until at
        // least one row exists.
        waitFor(() -> activity.productAdapter.getItemCount() > 0);

        // The provider field is filled from the phone number extra alone, with nothing typed.
        assertEquals("Telkomsel", activity.providerInput.getText().toString());
        assertEquals(3, activity.productAdapter.getItemCount());
        // Voucher 103 comes first of the three, which is how the test checks the ordering by
        // price.
        assertEquals(103, activity.productAdapter.getItem(0).getId());
        // The validators the activity stored in AppPrefs must have as many entries as the server
        // sent.
        assertEquals(new JSONArray(AppPrefs.getInstance(RuntimeEnvironment.getApplication()).getValidators().toString()).length(), server.data.getJSONArray("validators").length());

        // a search typed and cleared, then another number: each voucher of its provider once
        activity.searchButton.performClick();
        // "20" leaves one voucher; clearing it must bring back all three, each once.
        activity.searchInput.setText("20");
        waitFor(() -> activity.productAdapter.getItemCount() == 1);
        activity.searchInput.setText("");
        waitFor(() -> activity.productAdapter.getItemCount() == 3);
        // Text that matches nothing empties the list.
        activity.searchInput.setText("zzz");
        waitFor(() -> activity.productAdapter.getItemCount() == 0);
        // Records the start position of each insertion, to show below that the provider switch
        // refills the list in a single insert.
        List<Integer> inserted = new ArrayList<>();
        activity.productAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        // A number from another provider's range makes the screen switch provider by itself.
        activity.phoneInput.setText("081712345678");
        waitFor(() -> "XL".equals(activity.providerInput.getText().toString()));
        assertEquals(1, activity.productAdapter.getItemCount());
        assertEquals(201, activity.productAdapter.getItem(0).getId());
        // The new list arrives as one insertion at position 0, with nothing added twice.
        assertEquals(List.of(0), inserted);
        // the other provider's vouchers are gone, also from a later search
        activity.searchButton.performClick();
        // Searching for the old provider's name finds nothing, so the search runs over XL's
        // vouchers only.
        activity.searchInput.setText("telkomsel");
        waitFor(() -> activity.productAdapter.getItemCount() == 0);
    }

    @Test
    public void removesAndOpensTheVoucherShownAfterTheListChanged() throws Exception {
        OrderActivity activity = open(new Intent().putExtra("phone", "081234567890"));
        waitFor(() -> activity.productAdapter.getItemCount() == 3);

        // removed while a search shows it: that voucher goes, the others come back
        activity.searchButton.performClick();
        activity.searchInput.setText("20");
        waitFor(() -> activity.productAdapter.getItemCount() == 1);
        // Removes the only row the search shows.
        activity.productAdapter.removeItem(0);
        activity.searchInput.setText("");
        // With the search cleared two vouchers remain, so the removal reached the full list, not
        // just the filtered view.
        waitFor(() -> activity.productAdapter.getItemCount() == 2);
        assertEquals(103, activity.productAdapter.getItem(0).getId());
        assertEquals(101, activity.productAdapter.getItem(1).getId());

        // a voucher put in front: a tap on the row below opens that row's voucher
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Inserts voucher 101 (item 1) at the front, giving 101, 103, 101, so position 1 now holds
        // 103.
        activity.productAdapter.insertItem(0, activity.productAdapter.getItem(1));
        // Another simulated second of main-looper work so the list lays out the inserted row
        // before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The tap is on adapter position 1; the details must be for 103, the voucher at that
        // position after the insert.
        activity.recycler.findViewHolderForAdapterPosition(1).itemView
                .findViewById(com.mocipay.v2.R.id.materialCardView).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(103, ((Voucher) details.getSerializableExtra("productModel")).getId());
    }

    @Test
    public void listsEveryProviderOnTheHostThatFiltersThem() throws Exception {
        // Sets the private cached host by reflection so AppPrefs reports this host without going
        // through a login.
        Field host = AppPrefs.class.getDeclaredField("cachedHost");
        host.setAccessible(true);
        host.set(AppPrefs.getInstance(RuntimeEnvironment.getApplication()), "reseller-a.example");
        OrderActivity activity = open(new Intent().putExtra("phone", "089912345678"));
        waitFor(() -> activity.providerInput.getAdapter() != null && activity.providerInput.getAdapter().getCount() > 0);
        // For this number under that host, the provider dropdown offers two entries.
        assertEquals(2, activity.providerInput.getAdapter().getCount());
    }

    private OrderActivity open(Intent extras) throws Exception {
        // The server user and the saved prefs get the same token, so the activity's requests are
        // accepted as user budi.
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        s.saveProducts(server.data.getJSONArray("products"));
        // putExtras copies the caller's extras after product_id, so a caller's value for the same
        // key replaces it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)
                .putExtra("product_id", "pulsa").putExtras(extras);
        // setup runs create, start and resume; the 300 ms idle then lets posted work run before
        // the test reads the views.
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }
}
