/*
 * Opens the transaction details screen for transactions in the server data and checks what each
 * state offers. A done transaction links to buying the product again and to a complaint form. A
 * waiting-payment transaction shows transfer details and can be cancelled, and an in-process
 * transaction polls its status. logIn runs before each test, saving the session and the product
 * list, and open() builds the screen while holding the server object's lock.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;

import com.mocipay.v2.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.model.AppPrefs;
import app.model.Transaction2;

public class TransactionDetailsActivityTest extends ServerTestCase {

    @Before
    public void logIn() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        // Saved products let the screen resolve the transaction's product; the buy-again intent
        // below carries product id 101.
        s.saveProducts(server.data.getJSONArray("products"));
    }

    private TransactionDetailsActivity open(int id) {
        TransactionDetailsActivity activity;
        // the server answers only after one frame, so the toolbar menu exists before the answer adds the
        // transaction's items to it (as on a device)
        synchronized (server) {
            activity = Robolectric.buildActivity(TransactionDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class).putExtra("id", id)).setup().get();
            // While the lock is held, the looper advances 100 ms so the menu is created before the
            // server can answer.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        // The transaction being set and the content being visible together mean the answer has
        // been applied.
        waitFor(() -> activity.transaction != null && activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsDoneTransactionBuyAgainAndComplain() {
        TransactionDetailsActivity activity = open(1001);
        assertEquals("Telkomsel 10.000", text(activity, R.id.voucher));
        assertEquals("Pulsa / Telkomsel", text(activity, R.id.provider));
        assertEquals("R2612010915ABC", activity.transaction.getSn());
        assertEquals("OK", activity.transaction.getStatus());

        activity.findViewById(R.id.productLayout).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(101, buy.getIntExtra("id", 0));
        assertEquals("081234567890", buy.getStringExtra("phoneNumber"));

        activity.findViewById(R.id.help2).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        // The help dialog's option gets its click listener only later, so the test waits for it
        // before clicking.
        waitFor(() -> shadowOf((View) help.findViewById(R.id.help4)).getOnClickListener() != null);
        help.findViewById(R.id.help4).performClick();
        Intent complain = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactUsActivity.class.getName(), complain.getComponent().getClassName());
        assertEquals(1001, ((Transaction2) complain.getSerializableExtra("transaction")).getId());
    }

    @Test
    public void waitingPaymentShowsTransferAndCancels() throws Exception {
        // without bank_bca among the payments the confirm button (and its endless arrow animation, which
        // Robolectric's looper would run for ever) stays hidden
        org.json.JSONArray payments = server.data.getJSONArray("payments");
        // The loop runs backwards so that remove(i) does not shift entries still to be checked.
        for (int i = payments.length() - 1; i >= 0; i--) {
            if (payments.getJSONObject(i).getString("id").equals("bank_bca")) {
                payments.remove(i);
            }
        }
        TransactionDetailsActivity activity = open(1003);
        assertEquals("1234567890", text(activity, R.id.account));
        assertEquals("PT Toko Pulsa", text(activity, R.id.accountName));
        assertEquals("Rp20.500", text(activity, R.id.paymentAmount));

        MenuItem cancel = null;
        for (int i = 0; i < activity.optionsMenu.size(); i++) {
            if (activity.optionsMenu.getItem(i).getTitle().toString().equals(activity.getString(R.string.cancel_transaction))) {
                cancel = activity.optionsMenu.getItem(i);
            }
        }
        assertNotNull(cancel);
        ((MenuItemImpl) cancel).invoke();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(TransactionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After the cancel, the row at index 2 must hold status "cl" and budi's balance must be
        // 150000.
        JSONObject row = server.data.getJSONArray("transactions").getJSONObject(2);
        assertEquals("cl", row.getString("status"));
        assertEquals(150000, server.user("budi").getLong("balance"));
    }

    @Test
    public void backWhileStatusPollIsAnsweredLeavesQuietly() throws Exception {
        TransactionDetailsActivity activity = open(1002);
        // the in-process transaction's status is asked every 5 s; back is pressed before the answer comes
        synchronized (server) {
            long end = System.currentTimeMillis() + 15000;
            // Waits up to 15 s for a status poll to be sent, because polls go out every five
            // seconds.
            while (!activity.statusRequestPending && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals(true, activity.statusRequestPending);
            activity.onBackPressed();
        }
        // Once the lock is released the answer arrives, and the flag must clear after the activity
        // has been left.
        waitFor(() -> !activity.statusRequestPending);
    }

    @Test
    public void deniedBluetoothPermissionsAreNotAskedForAgainAtOnce() {
        // With Bluetooth switched on, the print item goes as far as asking for permissions.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TransactionDetailsActivity activity = open(1001);
        ShareActivityTest.clickMenu(activity, R.string.print);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // assertSame shows that no new request followed the denial, because the last request is
        // still the same object.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }
}
