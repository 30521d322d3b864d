/*
 * Drives OrderCheckout and ProductChoicesDialog end to end against the ServerTestCase server under
 * Robolectric. Most tests save the user's credentials and the server's product list in AppPrefs,
 * open OrderActivity for a product, show a checkout for one voucher and click through its sheets.
 * Each then checks what the UI shows or starts, and what the server recorded in its transactions
 * and balances. Idling the main looper lets posted UI work run, and waitFor is used where a
 * condition depends on the server's reply.
 */
package app.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;
import com.w38s.OrderActivity;
import com.w38s.ServerTestCase;
import com.w38s.TransactionDetailsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.model.AppPrefs;
import app.model.Voucher;

public class OrderCheckoutTest extends ServerTestCase {

    /**
     * Finds a voucher by id in the server's fixture data, or returns null when no voucher has that
     * id.
     */
    private JSONObject voucher(int id) throws Exception {
        JSONArray vouchers = server.data.getJSONArray("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            if (vouchers.getJSONObject(i).getInt("id") == id) {
                return vouchers.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void ordersWithBalanceAndShowsTheServersMessageWhenItIsTooLow() throws Exception {
        // A balance of 1000 is too low for the first buy below.
        JSONObject budi = server.user("budi").put("token", "t1").put("balance", 1000);
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        s.saveProducts(server.data.getJSONArray("products"));
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("product_id", "pulsa")).setup().get();
        int before = server.data.getJSONArray("transactions").length();

        OrderCheckout checkout = new OrderCheckout(activity);
        checkout.setVoucher(Voucher.fromJson(activity, voucher(101)));
        checkout.setPhone("081234567890");
        checkout.show();
        // Idles so the sheet opened by show() exists before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog quantitySheet = checkout.sheet;
        // The latest dialog goes into the failure text to show what was open instead.
        assertTrue(String.valueOf(ShadowDialog.getLatestDialog()), quantitySheet.findViewById(R.id.quantity) != null);
        ((TextView) quantitySheet.findViewById(R.id.quantity)).setText("6");
        quantitySheet.findViewById(R.id.next).performClick();
        // A quantity of 6 does not advance: the quantity sheet is still showing after next.
        assertTrue(quantitySheet.isShowing());
        ((TextView) quantitySheet.findViewById(R.id.quantity)).setText("2");
        quantitySheet.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After a valid quantity of 2, the confirmation sheet is the newest dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("081234567890", ((TextView) sheet.findViewById(R.id.phoneNumber)).getText().toString());

        sheet.findViewById(R.id.buttonBuy).performClick();
        // The server refuses the order and its message appears in a dialog holding
        // android.R.id.message.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Saldo Anda tidak mencukupi"));
        // No transaction is recorded for the refused order.
        assertEquals(before, server.data.getJSONArray("transactions").length());

        // Raising budi's balance on the server and pressing buy again on the same sheet retries
        // the order.
        budi.put("balance", 150000);
        sheet.findViewById(R.id.buttonBuy).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The new transaction sits at index before, the first one appended.
        JSONObject trx = server.data.getJSONArray("transactions").getJSONObject(before);
        assertEquals(trx.getInt("id"), next.getIntExtra("id", 0));
        assertEquals(101, trx.getJSONObject("voucher").getInt("id"));
        assertEquals("081234567890", trx.getString("phone"));
        assertEquals(2, trx.getInt("quantity"));
        // Two vouchers at 10500 each cost 21000, so 150000 - 21000 = 129000 remains.
        assertEquals(150000 - 2 * 10500, budi.getLong("balance"));
    }

    @Test
    public void postsTheProductChoiceToTheGivenUrl() throws Exception {
        // No balance is set here; the final check counts from the fixture's 150000.
        JSONObject budi = server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        s.saveProducts(server.data.getJSONArray("products"));
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("product_id", "emoney")).setup().get();
        OrderCheckout checkout = new OrderCheckout(activity);
        checkout.setVoucher(Voucher.fromJson(activity, voucher(601)));
        checkout.setPhone("081234567890");
        checkout.show();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonBuy).performClick();

        // Buying voucher 601 opens a choices dialog; the wait lasts until its sButton1 exists and
        // the dialog is showing.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.sButton1) != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog choices = ShadowDialog.getLatestDialog();
        RecyclerView list = choices.findViewById(R.id.recyclerView);
        // Measuring and laying out the list creates view holders, so the entry at position 1 can
        // be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        choices.findViewById(R.id.sButton1).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        JSONArray trx = server.data.getJSONArray("transactions");
        JSONObject row = trx.getJSONObject(trx.length() - 1);
        assertEquals(row.getInt("id"), next.getIntExtra("id", 0));
        assertEquals("DANA 50.000", row.getJSONObject("voucher").getString("name"));
        assertEquals("ok", row.getString("status"));
        // The balance falls by 51000 in all: 1000 plus 50000.
        assertEquals(150000 - 1000 - 50000, budi.getLong("balance"));
    }

    @Test
    public void theCouponPickedOnTheCouponSheetGoesWithTheOrder() throws Exception {
        JSONObject budi = server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        s.saveProducts(server.data.getJSONArray("products"));
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("product_id", "pulsa")).setup().get();
        OrderCheckout checkout = new OrderCheckout(activity);
        checkout.setVoucher(Voucher.fromJson(activity, voucher(103)));
        checkout.setPhone("081234567890");
        checkout.show();
        shadowOf(Looper.getMainLooper()).idle();
        // Opens the coupon picker inside the same sheet.
        checkout.sheet.findViewById(R.id.coupon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView coupons = checkout.sheet.findViewById(R.id.recyclerView);
        // Waits until the coupon list has loaded exactly one coupon.
        waitFor(() -> coupons.getAdapter() != null && coupons.getAdapter().getItemCount() == 1);
        coupons.measure(0, 0);
        coupons.layout(0, 0, 480, 800);
        coupons.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HEMAT500", ((TextView) checkout.sheet.findViewById(R.id.coupon)).getText().toString());

        checkout.sheet.findViewById(R.id.buttonBuy).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        JSONArray trx = server.data.getJSONArray("transactions");
        JSONObject row = trx.getJSONObject(trx.length() - 1);
        assertEquals("HEMAT500", row.getString("coupon_code"));
        // Voucher 103 at 5600, less the 500 coupon, costs 5100, so the balance ends at 150000 -
        // 5100 = 144900.
        assertEquals(5600 - 500, row.getLong("price"));
        assertEquals(150000 - 5100, budi.getLong("balance"));
    }

    @Test
    public void aWrongTransactionPinComesBackAsTheServersMessage() throws Exception {
        // Turns on the transaction PIN both on the server and in the local preference, so buying
        // asks for a PIN first.
        JSONObject budi = server.user("budi").put("token", "t1").put("settings", new JSONObject().put("pin_trx", "1"));
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        s.saveProducts(server.data.getJSONArray("products"));
        s.getPrefs().edit().putBoolean("pref_use_pin_trx", true).apply();
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("product_id", "pulsa")).setup().get();
        int before = server.data.getJSONArray("transactions").length();
        OrderCheckout checkout = new OrderCheckout(activity);
        checkout.setVoucher(Voucher.fromJson(activity, voucher(103)));
        checkout.setPhone("081234567890");
        checkout.show();
        shadowOf(Looper.getMainLooper()).idle();
        checkout.sheet.findViewById(R.id.buttonBuy).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TextView pin = ShadowDialog.getLatestDialog().findViewById(R.id.otp_view);
        pin.setText("9999");
        // Setting the text submits with no button press; advancing the looper by 500 ms lets a
        // delayed submit run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The server's own text is shown, no transaction is recorded and the balance stays at
        // 150000.
        assertEquals("PIN transaksi salah", message);
        assertEquals(before, server.data.getJSONArray("transactions").length());
        assertEquals(150000, budi.getLong("balance"));
    }

    @Test
    public void aChoiceThatFailsAfterItsProgressWasDismissedLeavesTheScreenRunning() throws Exception {
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveProducts(server.data.getJSONArray("products"));
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("product_id", "emoney")).setup().get();
        // No credentials are saved in this test; the choices URL points straight at the test
        // server's product_choice endpoint.
        JSONObject choices = new JSONObject(voucher(601).getJSONObject("product_choices").toString())
                .put("url", server.url() + "/api/v2/product_choice");
        ProductChoicesDialog dialog = new ProductChoicesDialog(activity, 1, choices).show();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView list = sheet.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        // With the server stopped, sending the choice fails.
        server.stop();
        sheet.findViewById(R.id.sButton1).performClick();
        // the screen pauses while the choice is sent, as TransactionDetailsActivity.onPause does
        dialog.dismissProgress();
        shadowOf(Looper.getMainLooper()).idle();
        // Sleeps in 20 ms steps, up to 500 times or about 10 s, while the looper has nothing
        // queued, so the failure reply has time to be posted.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The failure that arrives after the progress was dismissed must leave the choices sheet
        // still showing.
        assertTrue(sheet.isShowing());
    }
}
