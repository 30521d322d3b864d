/*
 * Walks the blog from list to post and back. The list loads 10 posts and 3 categories, and
 * scrolling the outer NestedScrollView to its bottom loads the other 2. Tapping a post opens
 * BlogSinglePostActivity with its title and category chips. Tapping a chip reopens the list
 * filtered to that category. Each activity is built from the intent the previous one started, so
 * the extras passed between screens are checked as well.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.adapter.BlogAdapter;

// the post's WebView: see HomeActivityTest (webkit's dark-mode check)
public class BlogActivityTest extends ServerTestCase {

    /**
     * Waits until the adapter holds at least atLeast rows, so a list that already has more still
     * passes.
     */
    private static RecyclerView list(BlogActivity activity, int atLeast) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        waitFor(() -> recyclerView.getAdapter().getItemCount() >= atLeast);
        return recyclerView;
    }

    @Test
    public void pagesPostsOpensOneAndItsCategoryLeadsBackToTheList() {
        BlogActivity activity = Robolectric.buildActivity(BlogActivity.class, new Intent()).setup().get();
        RecyclerView recyclerView = list(activity, 10);
        assertEquals(3, ((BlogAdapter) recyclerView.getAdapter()).getCategories().size());
        NestedScrollView scroll = activity.findViewById(R.id.nestedScrollView);
        // The list sits inside a NestedScrollView, so paging is triggered by scrolling the outer
        // view to its last position: content height minus viewport height.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        assertEquals(12, list(activity, 12).getAdapter().getItemCount());

        // newest first: row 1 is "Artikel 11", in category Promo
        recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlogSinglePostActivity.class.getName(), open.getComponent().getClassName());
        BlogSinglePostActivity post = Robolectric.buildActivity(BlogSinglePostActivity.class, open).setup().get();
        ViewGroup categories = post.findViewById(R.id.category);
        waitFor(() -> categories.getChildCount() > 0);
        assertEquals("Artikel 11", post.getSupportActionBar().getTitle().toString());
        assertEquals("Promo", ((TextView) categories.getChildAt(0)).getText().toString());

        categories.getChildAt(0).performClick();
        Intent back = shadowOf(post).getNextStartedActivity();
        // The chip passes the category's lowercase key, not its shown label, and listing by that
        // key yields 6 posts.
        assertEquals("promo", back.getStringExtra("category"));
        BlogActivity promo = Robolectric.buildActivity(BlogActivity.class, back).setup().get();
        assertEquals(6, list(promo, 6).getAdapter().getItemCount());
    }
}
