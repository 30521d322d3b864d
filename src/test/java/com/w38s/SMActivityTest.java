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
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ui.LoadingDialog));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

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
        SMActivity activity = Robolectric.buildActivity(SMActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        waitFor(() -> activity.findViewById(R.id.content) != null && activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);

        ((TextView) activity.findViewById(R.id.amount)).setText("100000");
        TextInputLayout bankLayout = (TextInputLayout) activity.findViewById(R.id.bank).getParent().getParent();
        bankLayout.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        Dialog banks = nextDialog(null);
        RecyclerView bankList = banks.findViewById(R.id.recyclerView);
        bankList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        bankList.layout(0, 0, 480, 800);
        bankList.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("BCA", ((TextView) activity.findViewById(R.id.bank)).getText().toString());
        ((TextView) activity.findViewById(R.id.accountNumber)).setText("1234567890");

        activity.findViewById(R.id.button).performClick();
        Dialog details = nextDialog(banks);
        assertEquals("1234567890 - SITI AMINAH", ((TextView) details.findViewById(R.id.accountNumber)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.branchLayout).getVisibility());
        details.findViewById(R.id.button).performClick();
        Dialog password = nextDialog(details);
        ((TextView) password.findViewById(R.id.password)).setText("rahasia1");
        password.findViewById(R.id.button).performClick();

        waitFor(() -> activity.tabLayout.getSelectedTabPosition() == 1);
        assertEquals(2, server.data.getJSONArray("send_money_history").length());
        waitFor(() -> history(activity) != null && history(activity).getAdapter().getItemCount() == 2);
        assertEquals(150000 - 100000 - 6500, server.user("budi").getLong("balance"));
    }
}
