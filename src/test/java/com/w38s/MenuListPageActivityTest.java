/*
 * Opens MenuListPageActivity with page id 1 as budi and checks that the server's label, summary
 * and two items are shown. It also checks that tapping the first item starts a view of that item's
 * link.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


public class MenuListPageActivityTest extends ServerTestCase {

    @Test
    public void showsThePageOfItsIdAndItemsOpenTheirLinks() throws Exception {
        NotificationsActivityTest.logInBudi(server);

        MenuListPageActivity activity = Robolectric.buildActivity(MenuListPageActivity.class,
                new Intent().putExtra("id", "1")).setup().get();
        TextView label = activity.findViewById(R.id.label);
        // The label is filled from the server reply, so a non-empty label marks the page as
        // loaded; the screen is also checked not to have finished.
        waitFor(() -> label.getText().length() > 0);
        assertFalse(activity.isFinishing());
        assertEquals("Layanan kami", label.getText().toString());
        assertEquals("Pilih layanan", ((TextView) activity.findViewById(R.id.summary)).getText().toString());
        RecyclerView items = activity.findViewById(R.id.recyclerView);
        assertEquals(2, items.getAdapter().getItemCount());

        items.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.com/tos", link.getDataString());
    }
}
