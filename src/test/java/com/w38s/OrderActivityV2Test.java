/*
 * Checks OrderActivityV2, which takes its providers from a "provider_ids" extra and shows one tab
 * per provider, each with a fragment holding a searchable, sortable voucher list. The test logs
 * user budi in, stores the catalogue, waits for the tabs and for the first page's view, then works
 * that page's search box and sort button.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.model.AppPrefs;

public class OrderActivityV2Test extends ServerTestCase {

    @Test
    public void showsOneTabPerProviderOfTheExtras() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        s.saveProducts(server.data.getJSONArray("products"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderActivityV2.class)
                .putExtra("product_id", "pulsa").putExtra("provider_ids", "1|Telkomsel;2|XL").putExtra("attr_circle_icon", true);
        OrderActivityV2 activity = Robolectric.buildActivity(OrderActivityV2.class, intent).setup().get();
        waitFor(() -> activity.tabs.getTabCount() == 2);
        // Four vouchers in all across both providers, loaded by the time the tabs exist.
        assertEquals(4, activity.items.size());
        assertEquals("Telkomsel", activity.tabs.getTabAt(0).getText().toString());
        assertEquals("XL", activity.tabs.getTabAt(1).getText().toString());

        // a search typed and cleared, then the sort turned: each voucher once
        waitFor(() -> !activity.getSupportFragmentManager().getFragments().isEmpty()
                && activity.getSupportFragmentManager().getFragments().get(0).getView() != null);
        // The fragment's view exists only after the pager attaches it, so its widgets are looked
        // up after the wait above.
        Fragment page = activity.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = page.getView().findViewById(R.id.recyclerView);
        EditText search = page.getView().findViewById(R.id.search);
        // "10" narrows the first tab to one voucher; clearing it restores three.
        search.setText("10");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        search.setText("");
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        List<Integer> inserted = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        // Sorting re-adds the three rows one insertion at a time at positions 0, 1 and 2, with no
        // row added twice.
        page.getView().findViewById(R.id.sort).performClick();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(List.of(0, 1, 2), inserted);
    }
}
