/*
 * Checks SMActivity's send-money flow end to end: pick bank and branch from list sheets, check the
 * account number, confirm the shown holder, enter the password, then see the history tab and the
 * balance change on the server. Each step opens a new dialog, so nextDialog waits for a showing
 * dialog other than the previous one and not the loading dialog, and pick opens a field's list
 * sheet from its end icon and taps a row. The @Before method logs budi in, so the activity's
 * requests carry token t1.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mocipay.v2.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.model.AppPrefs;
import transfer.HistoryFragment;

public class SMActivityTest extends ServerTestCase {

    @Before
    public void logIn() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
    }

    /** The latest dialog, once it is not the one given and its show listener has run. */
    private static Dialog nextDialog(Dialog before) {
        // Comparing with the previous dialog skips the one just handled, and the loading dialog is
        // skipped since it shows between steps.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ui.LoadingDialog));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the list sheet from the field's end icon and picks the row at that position. */
    private static Dialog pick(SMActivity activity, int field, int position, Dialog before) {
        // The EditText sits inside the TextInputLayout's inner frame, so the layout is two parents
        // up.
        TextInputLayout layout = (TextInputLayout) activity.findViewById(field).getParent().getParent();
        layout.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        Dialog sheet = nextDialog(before);
        RecyclerView list = sheet.findViewById(R.id.recyclerView);
        // The sheet is not laid out by itself; a fixed 480 by 800 layout makes the row view
        // holders exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return sheet;
    }

    /**
     * Searches all fragments for the history page; returns null until that page's view exists.
     */
    private static RecyclerView history(SMActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HistoryFragment && f.getView() != null) {
                return f.getView().findViewById(R.id.recyclerView);
            }
        }
        return null;
    }

    @Test
    public void checksAccountThenSendsMoneyFromTheBalance() throws Exception {
        ActivityController<SMActivity> controller = Robolectric.buildActivity(SMActivity.class).setup();
        // The content view turns visible after the first load from the server.
        waitFor(() -> controller.get().findViewById(R.id.content) != null && controller.get().findViewById(R.id.content).getVisibility() == View.VISIBLE);
        // a theme change re-makes the screen with its tabs
        SMActivity activity = controller.recreate().get();
        // recreate rebuilds the activity as a theme change would, and the rebuilt screen must not
        // finish itself.
        assertFalse(activity.isFinishing());
        waitFor(() -> activity.findViewById(R.id.content) != null && activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);

        ((TextView) activity.findViewById(R.id.amount)).setText("100000");
        // Row 2 of the bank sheet is BNI; null is passed since no dialog came before.
        Dialog banks = pick(activity, R.id.bank, 2, null);
        assertEquals("BNI", ((TextView) activity.findViewById(R.id.bank)).getText().toString());
        // Passing the bank sheet keeps nextDialog from returning it again.
        Dialog branches = pick(activity, R.id.branch, 2, banks);
        ((TextView) activity.findViewById(R.id.accountNumber)).setText("0987654321");

        activity.findViewById(R.id.button).performClick();
        // Pressing the button checks the account with the server and shows its details.
        Dialog details = nextDialog(branches);
        // The holder name from the server is appended to the number.
        assertEquals("0987654321 - BUDI SANTOSO", ((TextView) details.findViewById(R.id.accountNumber)).getText().toString());
        assertEquals("Denpasar", ((TextView) details.findViewById(R.id.branch)).getText().toString());
        details.findViewById(R.id.button).performClick();
        Dialog password = nextDialog(details);
        ((TextView) password.findViewById(R.id.password)).setText("rahasia1");
        password.findViewById(R.id.button).performClick();

        // A successful transfer switches to the second tab.
        waitFor(() -> activity.tabLayout.getSelectedTabPosition() == 1);
        assertEquals(2, server.data.getJSONArray("send_money_history").length());
        // The history list shows both entries of the server's history.
        waitFor(() -> history(activity) != null && history(activity).getAdapter().getItemCount() == 2);
        // The expression is 43500; the 100000 is the amount typed above.
        assertEquals(150000 - 100000 - 6500, server.user("budi").getLong("balance"));
    }
}
