/*
 * Exercises the transaction list screen against the stub server: pages of 10 rows, the filter
 * sheet that starts a new screen with search extras, opening details, quick repeated refreshes,
 * retrying a page that failed, and recreation. openAll stores a logged-in session and the product
 * list, starts the activity and waits until the list holds a given row count; every test except
 * the first starts from it. Tests that need more than the 4 seeded rows append copies of row 0
 * with new ids to server.data before the screen opens.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.model.AppPrefs;
import stubs.server.StubServer;

public class TransactionsActivityTest extends ServerTestCase {

    @Test
    public void listsPagesFiltersAndOpensDetails() throws Exception {
        // The stub user and the saved session get the same token, so the screen's requests carry
        // the token the server holds for that user.
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        // 4 seeded + 11 more: two pages of 10
        JSONArray rows = server.data.getJSONArray("transactions");
        JSONObject first = rows.getJSONObject(0);
        for (int i = 0; i < 11; i++) {
            // Adds 11 copies with ids 2000 to 2010 and day numbers cycling 1 to 9; for example,
            // i=10 gives day 1 + 10 % 9 = 2. With the 4 seeded rows that makes 15.
            rows.put(new JSONObject(first.toString()).put("id", 2000 + i).put("date", "2026-11-0" + (1 + i % 9) + " 10:00:00"));
        }

        TransactionsActivity activity = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // The first page shows 10 of the 15 rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        // newest first
        list.measure(0, 0);
        // A RecyclerView binds no children until it is measured and laid out; the 4000 px height
        // lets the first rows get view holders.
        list.layout(0, 0, 480, 4000);
        TextView phone = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.phoneNumber);
        // Position 0 must hold the number expected of the newest transaction.
        assertEquals("081300004444", phone.getText().toString());

        list.scrollBy(0, 100);
        // Scrolling toward the end loads page 2 with the remaining 5 rows, for 15 in all.
        waitFor(() -> list.getAdapter().getItemCount() == 15);

        // the filter sheet: number/id 1003 narrows the list to that transaction
        waitFor(() -> activity.findViewById(R.id.badge) != null);
        ((View) activity.findViewById(R.id.badge).getParent()).performClick();
        // The sheet is recognized by its sNomor field, so another dialog is not taken for it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.sNomor) != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The button is clicked only once its click listener has been set.
        waitFor(() -> shadowOf((View) sheet.findViewById(R.id.sButton1)).getOnClickListener() != null);
        ((EditText) sheet.findViewById(R.id.sNomor)).setText("1003");
        sheet.findViewById(R.id.sButton1).performClick();
        Intent filtered = shadowOf(activity).getNextStartedActivity();
        // Applying the filter starts a new TransactionsActivity, with the typed number carried in
        // the s_sid extra.
        assertEquals("1003", filtered.getStringExtra("s_sid"));
        // The started intent is run as a second screen, which must list only that one transaction.
        TransactionsActivity second = Robolectric.buildActivity(TransactionsActivity.class, filtered).setup().get();
        RecyclerView list2 = second.findViewById(R.id.recyclerView);
        waitFor(() -> list2.getAdapter() != null && list2.getAdapter().getItemCount() == 1);
        list2.measure(0, 0);
        list2.layout(0, 0, 480, 4000);
        list2.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent details = shadowOf(second).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The row tap passes the transaction id as an int extra.
        assertEquals(1003, details.getIntExtra("id", 0));
    }

    /**
     * Returns the controller rather than the activity, so a test can recreate it. rows is the
     * count the first load must reach: 4 for the seeded data, or 10 for a full first page.
     */
    private ActivityController<TransactionsActivity> openAll(int rows) throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        // Products are saved too; the product suggestion test depends on them.
        s.saveProducts(server.data.getJSONArray("products"));
        ActivityController<TransactionsActivity> controller = Robolectric.buildActivity(TransactionsActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return controller;
    }

    @Test
    public void twoQuickRefreshesListEachTransactionOnce() throws Exception {
        TransactionsActivity activity = openAll(4).get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // a second refresh before the first one's answer: both answers come, only the last one's rows stay
        activity.findViewById(R.id.buttonRefresh).performClick();
        activity.findViewById(R.id.buttonRefresh).performClick();
        // After at least 4 rows appear, the wait runs one more second so that a late answer has
        // time to add duplicates before the exact count of 4 is checked.
        waitFor(() -> list.getAdapter().getItemCount() >= 4);
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void nextPageThatFailedLoadsOnTheNextScroll() throws Exception {
        JSONArray rows = server.data.getJSONArray("transactions");
        for (int i = 0; i < 11; i++) {
            // Copies with ids 2000 to 2010 make 15 rows, so a second page exists.
            rows.put(new JSONObject(rows.getJSONObject(0).toString()).put("id", 2000 + i));
        }
        TransactionsActivity activity = openAll(10).get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // page 2 is asked of a server that is gone, then asked again once it is back
        StubServer down = StubServer.start();
        System.setProperty(StubServer.ADDRESS_PROPERTY, down.url());
        down.stop();
        list.measure(0, 0);
        // A list 300 px tall shows few rows, so scrolling 10000 px reaches the end and asks for
        // page 2.
        list.layout(0, 0, 480, 300);
        list.scrollBy(0, 10000);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // The failure shows a dialog, which is dismissed before the address is restored.
        ShadowDialog.getLatestDialog().dismiss();
        System.setProperty(StubServer.ADDRESS_PROPERTY, server.url());
        // Scrolling back and forth runs the end-of-list check again, now against the working
        // server, and the list grows to 15.
        list.scrollBy(0, -50);
        list.scrollBy(0, 50);
        waitFor(() -> list.getAdapter().getItemCount() == 15);
    }

    @Test
    public void productPickedFromFilteredSuggestionsIsSearched() throws Exception {
        TransactionsActivity activity = openAll(4).get();
        waitFor(() -> activity.findViewById(R.id.badge) != null);
        ((View) activity.findViewById(R.id.badge).getParent()).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.sProduk) != null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        AutoCompleteTextView product = sheet.findViewById(R.id.sProduk);
        waitFor(() -> product.getOnItemClickListener() != null);
        product.setText("Tok");
        // "Tok" leaves exactly one suggestion in the filtered adapter.
        waitFor(() -> product.getAdapter().getCount() == 1);
        // a tap on the one suggestion left
        product.showDropDown();
        // mPopup is the ListPopupWindow field of AutoCompleteTextView; its list view is where a
        // real tap would land.
        ListView dropDown = ((ListPopupWindow) ReflectionHelpers.getField(product, "mPopup")).getListView();
        // Clicking through the drop-down list reaches the view's item click listener with the
        // filtered item.
        dropDown.performItemClick(product.getAdapter().getView(0, null, dropDown), 0, 0);
        sheet.findViewById(R.id.sButton1).performClick();
        // The search carries the picked product's key, pln, in s_key rather than the typed text.
        assertEquals("pln", shadowOf(activity).getNextStartedActivity().getStringExtra("s_key"));
    }

    @Test
    public void recreatedScreenListsTheTransactionsAgain() throws Exception {
        ActivityController<TransactionsActivity> controller = openAll(4);
        // recreate() destroys and rebuilds the activity, as a configuration change does; the new
        // instance's list must load its 4 rows again.
        RecyclerView list = controller.recreate().get().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
    }
}
