/*
 * Tests the notification list screens against the stub server's notifications array, and shares
 * its helpers with InfoActivityTest and MenuListPageActivityTest. logInBudi runs before each test.
 * shownTab finds the view of the resumed NotificationFragment, and list waits on that view's
 * RecyclerView, so both follow tab switches and recreates. pagesTapsMarksAndDeletes takes the test
 * instance and a screen class, so the same flow can run on any FragmentActivity hosting these
 * tabs. It checks results by reading the server data through rows and readOf.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.model.AppPrefs;
import app.screens.NotificationFragment;

public class NotificationsActivityTest extends ServerTestCase {

    @Before
    public void logIn() throws Exception {
        logInBudi(server);
    }

    /** Logs budi in, then drops the AppPrefs made on the Application so the screen makes it (openUrl starts activities from it). */
    static void logInBudi(stubs.server.StubServer server) throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        java.lang.reflect.Field instance = AppPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Returns the view of the first NotificationFragment that is resumed and has a view, which is
     * the tab on screen. It returns null while no such tab exists, so callers wait on it.
     */
    static View shownTab(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof NotificationFragment && f.isResumed() && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    /**
     * Waits until the shown tab's list holds at least atLeast items, then looks the tab up again
     * so the list returned belongs to the tab showing now.
     */
    static RecyclerView list(FragmentActivity activity, int atLeast) {
        waitFor(() -> shownTab(activity) != null
                && ((RecyclerView) shownTab(activity).findViewById(R.id.recyclerView)).getAdapter().getItemCount() >= atLeast);
        return shownTab(activity).findViewById(R.id.recyclerView);
    }

    /**
     * Counts budi's rows in the server data: all of them, or only the unread ones when unreadOnly
     * is true.
     */
    private int rows(boolean unreadOnly) throws Exception {
        int n = 0;
        JSONArray rows = server.data.getJSONArray("notifications");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            n += r.getString("username").equals("budi") && (!unreadOnly || !r.getBoolean("read")) ? 1 : 0;
        }
        return n;
    }

    /** All tab page by page, a tap marks the row read and goes to its link, mark all read, delete read ones. */
    static void pagesTapsMarksAndDeletes(NotificationsActivityTest t, Class<? extends FragmentActivity> screen) throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
        RecyclerView recyclerView = list(activity, 10);
        NestedScrollView scroll = shownTab(activity).findViewById(R.id.nestedScrollView);
        // Scrolling to the bottom of the scroll view's content is expected to load the next page;
        // the second wait expects 12 rows, two more than the first page.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        recyclerView = list(activity, 12);
        assertEquals(12, recyclerView.getAdapter().getItemCount());

        // newest first: row 1 is id 11, unread, with a link
        recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Info 11", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // Opening the row marks it read on the server, after which two of budi's rows are still
        // unread.
        waitFor(() -> t.readOf(11));
        assertEquals(2, t.rows(true));
        // The negative button is the one that follows the row's link.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(link);
        assertEquals("https://example.com/akun/transaksi", link.getDataString());

        shadowOf(activity).clickMenuItem(R.id.mark_as_read);
        // Marking all read finishes the screen, so a new one is built for the delete step.
        waitFor(activity::isFinishing);
        assertEquals(0, t.rows(true));

        activity = Robolectric.buildActivity(screen, new Intent()).setup().get();
        shadowOf(activity).clickMenuItem(R.id.delete_all);
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity deleting = activity;
        waitFor(deleting::isFinishing);
        // Deleting removes budi's read rows, which after mark all read are all of them; only
        // siti's single row remains.
        assertEquals(0, t.rows(false));
        assertTrue(t.server.user("siti") != null && t.server.data.getJSONArray("notifications").length() == 1);
    }

    /**
     * Returns whether the row with that id is read, or false when no row has that id.
     */
    boolean readOf(int id) {
        JSONArray rows = server.data.optJSONArray("notifications");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.optJSONObject(i).optInt("id") == id) {
                return rows.optJSONObject(i).optBoolean("read");
            }
        }
        return false;
    }

    @Test
    public void listsPagesMarksReadAndDeletes() throws Exception {
        pagesTapsMarksAndDeletes(this, NotificationsActivity.class);
    }

    @Test
    public void tabsComeBackAfterARecreate() {
        for (Class<? extends FragmentActivity> screen : Arrays.asList(NotificationsActivity.class, InfoActivity.class)) {
            // Each screen is recreated after its first page loads, and the tab must show its ten
            // rows again.
            ActivityController<? extends FragmentActivity> controller = Robolectric.buildActivity(screen, new Intent()).setup();
            list(controller.get(), 10);
            assertEquals(10, list(controller.recreate().get(), 10).getAdapter().getItemCount());
        }
    }

    @Test
    public void asksForAPageAgainAfterItFailed() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(NotificationsActivity.class, new Intent()).setup().get();
        list(activity, 10);
        NestedScrollView scroll = shownTab(activity).findViewById(R.id.nestedScrollView);
        // Changing budi's token on the server makes the next page request fail, which is expected
        // to bring up an error AlertDialog.
        server.user("budi").put("token", "t2");
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ShadowDialog.getLatestDialog().dismiss();

        server.user("budi").put("token", "t1");
        // Scrolling back to the top and then to the bottom again gives the scroll view a real
        // change of position, so the failed page is requested again. A second scrollTo to the same
        // bottom position would not move the view.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        assertEquals(12, list(activity, 12).getAdapter().getItemCount());
    }
}
