/*
 * Reaches the contact picker through SMActivity's account field. Two phone contacts and the
 * READ_CONTACTS permission are set up before the activity. Tapping the field's end icon asks for
 * consent, and accepting opens a sheet that lists the contacts. The test checks that the list is
 * stored in prefs under contact_list and that typing in the search box filters it. It also checks
 * that picking a row writes the number into the account field in local form.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.mocipay.v2.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.model.AppPrefs;

/** ContactPickerActivity from one of its screens (SMActivity: the account field's contacts icon). */
public class ContactPickerActivityTest extends ServerTestCase {

    private AppPrefs session;

    @Before
    public void logIn() throws Exception {
        ContactsProviderStandIn contacts = ContactsProviderStandIn.register();
        // This is the contact picked later: +62 821-9876-5432 must arrive as 082198765432, with
        // the +62 prefix turned into 0 and the spaces and dashes dropped.
        contacts.add("Siti Aminah", "+62 821-9876-5432");
        contacts.add("Andi Wijaya", "0857 1111 2222");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        server.user("budi").put("token", "t1");
        session = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        session.saveUsername("budi");
        session.saveToken("t1");
        session.saveConfig(new JSONObject());
    }

    @Test
    public void asksConsentThenPicksFromTheInAppListWithTheNumberNormalised() {
        SMActivity activity = Robolectric.buildActivity(SMActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.accountNumber) != null);
        // The edit text's grandparent is its TextInputLayout, and the contacts icon is that
        // layout's end icon.
        TextInputLayout accountLayout = (TextInputLayout) activity.findViewById(R.id.accountNumber).getParent().getParent();
        accountLayout.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();

        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sheet is a new dialog, so the test waits until the latest dialog is no longer the
        // consent one.
        waitFor(() -> ShadowDialog.getLatestDialog() != consent);
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertTrue(session.getPrefs().getString("contact_list", "").contains("Siti Aminah"));

        ((TextView) sheet.findViewById(R.id.search)).setText("siti");
        // Searching for siti leaves one match, since the second contact's name does not contain
        // that text.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Measuring and laying out the list at 480 by 800 makes it bind a view holder for position
        // 0, which the click needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("082198765432", ((TextView) activity.findViewById(R.id.accountNumber)).getText().toString());
    }
}
