/*
 * Opens the subcategory screen with a title and three categories built from JSON, filters them
 * through the search box, and opens the order screen from the one row left. The id "data/1;2" is
 * split at the slash, giving product_id "data" and provider_ids "1;2". Without its extras, the
 * screen finishes at once.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.model.Product;

public class SubcategoryActivityTest extends ServerTestCase {

    @Test
    public void filtersChildrenAndOpensTheOrderScreen() throws Exception {
        JSONArray children = new JSONArray("[{\"id\":\"pulsa\",\"title\":\"Pulsa\",\"icon\":\"\"},"
                + "{\"id\":\"pln\",\"title\":\"Token PLN\",\"icon\":\"\"},{\"id\":\"data/1;2\",\"title\":\"Paket Data\",\"icon\":\"\"}]");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubcategoryActivity.class)
                .putExtra("title", "Isi Ulang").putExtra("categories", Product.fromJsonArray(children));
        SubcategoryActivity activity = Robolectric.buildActivity(SubcategoryActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(3, list.getAdapter().getItemCount());

        ((EditText) activity.findViewById(R.id.search)).setText("paket");
        // "paket" matches only "Paket Data" even though the case differs; the count is waited for
        // because the filter may not apply at once.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Measuring and laying out gives the list a size, so the row's view holder exists to be
        // clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("data", next.getStringExtra("product_id"));
        assertEquals("1;2", next.getStringExtra("provider_ids"));
    }

    @Test
    public void withoutItsExtrasTheScreenCloses() {
        // A plain Intent carries neither the title nor the categories.
        assertTrue(Robolectric.buildActivity(SubcategoryActivity.class, new Intent()).setup().get().isFinishing());
    }
}
