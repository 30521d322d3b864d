/*
 * Exercises the balance history screen as budi: paging, date filtering, retrying a failed page,
 * and the transfer sheet. The history is read through static helpers that look up the RecyclerView
 * inside whichever BalanceFragment currently has a view. Paging is driven by scrolling the list
 * far past its end, which loads the next page. The first page holds 10 entries and the whole
 * history 12.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.model.AppPrefs;
import app.screens.BalanceFragment;

public class BalanceActivityTest extends ServerTestCase {

    @Before
    public void logIn() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
    }

    /**
     * Waits until some BalanceFragment has a view and its adapter is non-empty, then looks the
     * list up again rather than keeping an earlier reference.
     */
    private static RecyclerView allTab(BalanceActivity activity) {
        waitFor(() -> list(activity) != null && list(activity).getAdapter().getItemCount() > 0);
        return list(activity);
    }

    /**
     * Searches the fragment manager on each call, because a recreated activity has new fragment
     * instances. Returns null while no BalanceFragment has a view yet.
     */
    private static RecyclerView list(BalanceActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BalanceFragment && f.getView() != null) {
                return f.getView().findViewById(R.id.recyclerView);
            }
        }
        return null;
    }

    @Test
    public void showsHistoryPageByPageAndNarrowsItByDate() {
        BalanceActivity activity = Robolectric.buildActivity(BalanceActivity.class, new Intent()).setup().get();
        RecyclerView list = allTab(activity);
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollBy(0, 5000);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("Rp150.000", ((TextView) activity.findViewById(R.id.accountBalance)).getText().toString());

        // Dates are day-month-year strings passed as extras; the range 01-12-2026 to 18-12-2026
        // leaves 4 rows, and recreating the activity must keep that filter.
        Intent filtered = new Intent().putExtra("s_from_date", "01-12-2026").putExtra("s_to_date", "18-12-2026");
        ActivityController<BalanceActivity> controller = Robolectric.buildActivity(BalanceActivity.class, filtered).setup();
        assertEquals(4, allTab(controller.get()).getAdapter().getItemCount());

        // a theme change re-makes the screen with its tabs
        assertEquals(4, allTab(controller.recreate().get()).getAdapter().getItemCount());
    }

    @Test
    public void asksForAPageAgainAfterItFailed() throws Exception {
        BalanceActivity activity = Robolectric.buildActivity(BalanceActivity.class, new Intent()).setup().get();
        RecyclerView list = allTab(activity);
        // The server token no longer matches the saved t1, so the next page request fails and the
        // screen reports it with an AlertDialog.
        server.user("budi").put("token", "t2");
        list.scrollBy(0, 5000);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // With the token restored, scrolling up and back down must request the same page again;
        // reaching 12 rows shows the failed page was not counted as loaded.
        server.user("budi").put("token", "t1");
        list.scrollBy(0, -5000);
        list.scrollBy(0, 5000);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void sendsBalanceAndShowsTheServersRefusal() throws Exception {
        // The transfer extra makes the screen open the send sheet itself, and idling the looper
        // lets that sheet show.
        BalanceActivity activity = Robolectric.buildActivity(BalanceActivity.class,
                new Intent().putExtra("transfer", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((TextView) sheet.findViewById(R.id.user)).setText("siti");
        ((TextView) sheet.findViewById(R.id.amount)).setText("25000");
        ((TextView) sheet.findViewById(R.id.password)).setText("salah123");
        sheet.findViewById(R.id.button).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The server's refusal text is shown as the dialog message; the sheet stays open, so the
        // same fields are reused for the second try.
        assertEquals("Password salah", message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        ((TextView) sheet.findViewById(R.id.password)).setText("rahasia1");
        sheet.findViewById(R.id.button).performClick();
        waitFor(activity::isFinishing);
        // Worked numbers: budi had Rp150.000 and sends 25000, leaving 125000; siti ends at 45000,
        // so she held 20000 before the transfer.
        assertEquals(125000, server.user("budi").getLong("balance"));
        assertEquals(45000, server.user("siti").getLong("balance"));
        assertTrue(server.data.getJSONArray("balance_history").toString().contains("Terima saldo dari budi"));
    }
}
