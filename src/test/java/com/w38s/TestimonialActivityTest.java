package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.Map;

import app.core.ApiClient;
import app.model.AppPrefs;

/**
 * Checks the testimonial list. It loads pages of ten rows, asks for the next page when scrolled to
 * the bottom or when a page is shorter than the screen, and binds guest rows differently from user
 * rows. A testimonial sent through the send-testimonial request appears first when the list is
 * opened again.
 */
public class TestimonialActivityTest extends ServerTestCase {

    /**
     * Waits until the adapter holds at least atLeast rows, since pages arrive from the server
     * after setup.
     */
    private static RecyclerView list(TestimonialActivity activity, int atLeast) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        waitFor(() -> recyclerView.getAdapter().getItemCount() >= atLeast);
        return recyclerView;
    }

    @Test
    public void pagesTheListAndListsASentTestimonial() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");

        TestimonialActivity activity = Robolectric.buildActivity(TestimonialActivity.class, new Intent()).setup().get();
        list(activity, 10);
        NestedScrollView scroll = activity.findViewById(R.id.nestedScrollView);
        // Scrolling to the last pixel (content height minus view height) asks for page 2, which
        // brings the total to the 12 rows asserted below.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        RecyclerView recyclerView = list(activity, 12);
        assertEquals(12, recyclerView.getAdapter().getItemCount());
        // row 0 is testimonial 12, from a guest
        assertEquals("Guest", ((TextView) recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.user)).getText().toString());
        // the guest row's holder bound again to row 1, a registered user's, loses the guest tint and icon
        RecyclerView.ViewHolder guest = recyclerView.findViewHolderForAdapterPosition(0);
        ((RecyclerView.Adapter) recyclerView.getAdapter()).onBindViewHolder(guest, 1);
        // The tint list and the icon drawable both being null show that binding a user row clears
        // what the guest binding set, rather than leaving it on the reused holder.
        assertNull(guest.itemView.findViewById(R.id.left).getBackgroundTintList());
        assertNull(((ImageView) guest.itemView.findViewById(R.id.icon)).getDrawable());

        // what the transaction details screen posts
        Map<String, String> params = s.buildRequestParams();
        params.put("message", "Cepat dan murah");
        params.put("transaction_id", "1001");
        // A one-element array lets the anonymous callback hand back the answer. Success or failure
        // both end the wait; the outcome is checked through the list instead.
        String[] answer = new String[1];
        new ApiClient(activity).request(s.buildApiUrl("send-testimonial"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                answer[0] = response;
            }

            @Override
            public void onFailure(String error) {
                answer[0] = error;
            }
        });
        waitFor(() -> answer[0] != null);

        // A new activity reloads page 1, where the newly sent testimonial is row 0.
        TestimonialActivity again = Robolectric.buildActivity(TestimonialActivity.class, new Intent()).setup().get();
        RecyclerView fresh = list(again, 10);
        TextView message = fresh.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.message);
        assertEquals("Cepat dan murah", message.getText().toString());
    }

    @Test
    @Config(qualifiers = "h3000dp")
    public void aShortListAsksForTheNextPageOnceWhileItLoads() throws Exception {
        JSONArray rows = server.data.getJSONArray("testimonials");
        // Adds copies of row 0 with ids 13 to 35, so there are enough rows for a third page and a
        // second request would show up in the count.
        for (int i = 13; i <= 35; i++) {
            rows.put(new JSONObject(rows.getJSONObject(0).toString()).put("id", i));
        }
        TestimonialActivity activity = Robolectric.buildActivity(TestimonialActivity.class, new Intent()).setup().get();
        RecyclerView recyclerView = list(activity, 10);
        // ten rows are shorter than the screen: two scroll callbacks while page 2 is asked for
        Method scrolled = RecyclerView.class.getDeclaredMethod("dispatchOnScrolled", int.class, int.class);
        scrolled.setAccessible(true);
        scrolled.invoke(recyclerView, 0, 0);
        scrolled.invoke(recyclerView, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // page being 2 and not 3 shows the second callback did not ask again while the first
        // request was loading; 20 rows are exactly two pages.
        assertEquals(2, activity.page);
        assertEquals(20, list(activity, 20).getAdapter().getItemCount());
    }
}
