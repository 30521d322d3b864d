/*
 * Checks ProductChoicesActivity, which takes a JSON array of voucher ids, looks them up in the
 * stored catalogue and shows them in pages of ten, loading more when the scroll view reaches its
 * bottom. The first test fills a page, scrolls, then taps Buy on the first row; the second stops
 * the server before opening and checks that the loading shimmer is hidden once the error dialog
 * shows.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.model.AppPrefs;

public class ProductChoicesActivityTest extends ServerTestCase {

    @Test
    public void loadsTenAtATimeAsTheListScrolls() throws Exception {
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveProducts(server.data.getJSONArray("products"));
        // Twelve ids, repeats included, so the first page holds ten and the next page the last
        // two.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductChoicesActivity.class).putExtra("title", "Pulsa")
                .putExtra("product", "[101, 102, 103, 201, 401, 501, 601, 101, 102, 103, 201, 401]");
        ProductChoicesActivity activity = Robolectric.buildActivity(ProductChoicesActivity.class, intent).setup().get();
        waitFor(() -> activity.adapter.getItemCount() == 10);
        // Position 2 is the third id of the array, so the order of the extra is kept.
        assertEquals(103, activity.adapter.getItem(2).getId());

        View root = activity.getWindow().getDecorView();
        // Robolectric does not lay out the window by itself; measuring at 480 by 800 gives the
        // scroll view real heights.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        NestedScrollView scroll = activity.findViewById(R.id.nestedScrollView);
        // Child height minus viewport height is the largest scroll offset, so this scrolls to the
        // very bottom and triggers the next page.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        waitFor(() -> activity.adapter.getItemCount() == 12);
        // The twelfth row is 401, the last id of the extra.
        assertEquals(401, activity.adapter.getItem(11).getId());

        // A zero spec is UNSPECIFIED, so the list takes its full height and row 0 gets a view
        // holder to click.
        activity.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        activity.recyclerView.layout(0, 0, 480, activity.recyclerView.getMeasuredHeight());
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonBuy).performClick();
        // Buy opens a dialog.
        assertEquals(true, org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedFirstPageStopsTheShimmer() throws Exception {
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).saveProducts(server.data.getJSONArray("products"));
        // With the server down, the first page request fails.
        server.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductChoicesActivity.class).putExtra("title", "Pulsa")
                .putExtra("product", "[101, 102]");
        ProductChoicesActivity activity = Robolectric.buildActivity(ProductChoicesActivity.class, intent).setup().get();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.shimmer).getVisibility());
    }
}
