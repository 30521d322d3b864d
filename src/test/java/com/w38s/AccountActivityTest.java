/*
 * Drives the account screen against the test server as user budi. The setup seeds the server with
 * a matching token and one unread notification, saves the same login in prefs, builds the
 * activity, and waits until the header shows the server's full name. The first test reads the menu
 * page: e-mail, notification badge, balance and six settings rows. It then moves the pager to the
 * profile page and recreates the activity. The second test taps the logout row and confirms its
 * dialog.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.mocipay.v2.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.model.AppPrefs;

public class AccountActivityTest extends ServerTestCase {

    private ActivityController<AccountActivity> controller;
    private AccountActivity activity;

    @Before
    public void logIn() throws Exception {
        // The server record must exist before setup(), so the screen's first requests are answered
        // with budi's data.
        server.user("budi").put("token", "t1");
        server.data.put("notifications", new JSONArray()
                .put(new JSONObject().put("username", "budi").put("title", "Halo").put("read", false)));
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        // The saved token must equal the one on the server user, otherwise the header would never
        // fill and the wait below would time out.
        s.saveToken("t1");
        controller = Robolectric.buildActivity(AccountActivity.class).setup();
        activity = controller.get();
        // The waits below rely on this: once the header reads the server's name, the profile
        // response has been applied.
        waitFor(() -> "Budi Santoso".equals(((TextView) activity.findViewById(R.id.header)).getText().toString()));
    }

    @Test
    public void showsHeaderMenuSettingsAndProfile() {
        assertEquals("budi@example.com", ((TextView) activity.findViewById(R.id.header2)).getText().toString());
        RecyclerView menu = activity.menuFragment.getView().findViewById(R.id.menu_list);
        // Rows are bound later than setup, so the test waits for the view holder at position 1
        // before reading its badge. The badge shows 1 because exactly one unread notification was
        // seeded.
        waitFor(() -> menu.findViewHolderForAdapterPosition(1) != null);
        assertEquals("1", ((TextView) menu.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.badge)).getText().toString());
        assertTrue(((TextView) activity.menuFragment.getView().findViewById(R.id.balance)).getText().toString().contains("150.000"));
        RecyclerView settings = activity.menuFragment.getView().findViewById(R.id.settings_list);
        assertEquals(6, settings.getAdapter().getItemCount());

        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        waitFor(() -> activity.profileFragment.getView() != null);
        assertEquals("081234567890", ((TextView) activity.profileFragment.getView().findViewById(R.id.phone)).getText().toString());

        // a theme change (Settings > theme) re-makes the page behind it
        activity = controller.recreate().get();
        waitFor(() -> "Budi Santoso".equals(((TextView) activity.findViewById(R.id.header)).getText().toString()));
    }

    @Test
    public void logoutFromTheServerMenuOpensLogin() {
        RecyclerView menu = activity.menuFragment.getView().findViewById(R.id.menu_list);
        waitFor(() -> menu.findViewHolderForAdapterPosition(2) != null);
        // Position 2 is the logout row; clicking it opens a confirmation AlertDialog, and only its
        // positive button logs out.
        menu.findViewHolderForAdapterPosition(2).itemView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted logout work before the started activity and the
        // cleared token are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", AppPrefs.getInstance(activity).getToken());
    }
}
