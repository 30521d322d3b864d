/*
 * Checks that tapping the catalog screen's floating action button shows a Snackbar with its text.
 * The looper is idled first, so the Snackbar is attached to the decor view before it is looked up
 * there.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CatalogActivityTest extends ServerTestCase {

    @Test
    public void buttonShowsItsMessage() {
        CatalogActivity activity = Robolectric.buildActivity(CatalogActivity.class, new Intent()).setup().get();
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        TextView text = root.findViewById(R.id.snackbar_text);
        assertEquals("Replace with your own action", text.getText().toString());
    }
}
