/*
 * Opens InfoActivity as budi and checks its three tab labels and a first list of ten
 * notifications. It then checks that the mark-as-read menu item marks exactly budi's rows read on
 * the server before the screen finishes.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;
import com.mocipay.v2.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.model.AppPrefs;

public class InfoActivityTest extends ServerTestCase {

    @Test
    public void labelsItsTabsListsAndMarksAllRead() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");

        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, new Intent()).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("All", tabs.getTabAt(0).getText().toString());
        assertEquals("Unread", tabs.getTabAt(1).getText().toString());
        assertEquals("Read", tabs.getTabAt(2).getText().toString());
        // This reuses the notifications test's list helper, which waits for the resumed tab to
        // hold at least ten items.
        assertEquals(10, NotificationsActivityTest.list(activity, 10).getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(R.id.mark_as_read);
        waitFor(activity::isFinishing);
        JSONArray rows = server.data.getJSONArray("notifications");
        for (int i = 0; i < rows.length(); i++) {
            // For each server row, read must equal whether the row is budi's, so rows of other
            // users keep their unread state.
            assertEquals(rows.getJSONObject(i).getString("username").equals("budi"), rows.getJSONObject(i).getBoolean("read"));
        }
    }
}
