/*
 * Shows a deposit form and a paged deposit history, and talks to the server through ApiClient.
 * onCreate wires up the views and calls loadData; that first request also fetches the deposit
 * terms and the balance. The terms response builds the payment drop-down and only then attaches
 * the submit handler. Later history pages load when the outer NestedScrollView reaches its bottom
 * or when the RecyclerView is no taller than it; both paths are guarded by the shared loading flag
 * and the page/pageCount counters. submitDeposit checks the typed amount against the global and
 * per-method limits before posting it, and a successful deposit opens DepositDetailsActivity with
 * the returned id.
 */
package com.w38s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.mocipay.v2.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import app.adapter.DepositAdapter;
import app.core.ApiClient;
import app.dialogs.ErrorDialogs;
import ui.LoadingDialog;
import app.model.DepositInfo;
import app.model.DepositTerms;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The package-private fields are shared by the view listeners and the API callbacks; refresh
 * restarts the activity instead of resetting them in place.
 */
public class DepositActivity extends BaseActivity {
    TextInputEditText amountInput;
    AutoCompleteTextView paymentView;
    MaterialButton submitButton;
    MenuItem balanceItem;
    String balanceTitle;
    ArrayList<String> paymentNames;
    /**
     * selectedPayment indexes both paymentNames and terms.getPayments(). The two stay aligned
     * because the names are copied from that list in the same order, and the default 0 matches the
     * name shown first. balance holds the number from the response that carried it.
     */
    int selectedPayment = 0, balance;
    ProgressBar loadingBar;
    ApiClient api;
    DepositAdapter historyAdapter;
    DepositTerms terms;
    /**
     * page is the next history page to request and starts at 1. pageCount comes from the server's
     * "pages" value and stays 0 until the first response, so no further page can be requested
     * before then.
     */
    int page = 1, pageCount = 0;
    /**
     * Starts true because onCreate's first loadData call is already in flight; every response,
     * success or failure, clears it.
     */
    boolean loading = true;
    /**
     * How close the last visible position may come to the item count and still trigger the next
     * page.
     */
    int prefetchDistance = 1;
    /**
     * Read again from the layout manager each time the outer scroll view reaches its bottom.
     */
    int totalItemCount = 0, lastVisibleItem = 0;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Called on every scroll change of the NestedScrollView. It acts only at the exact bottom
     * offset, and it asks for another page only when pages remain, no load is running and the last
     * visible position is within prefetchDistance of the item count.
     */
    private void handleScroll(LinearLayoutManager layoutManager, NestedScrollView scrollView, NestedScrollView v,
            int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The bottom offset is the content height minus the viewport height. With a 3000 px child
        // in a 1200 px view, only scrollY 1800 passes.
        if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) { //scroll to bottom
            totalItemCount = layoutManager.getItemCount();
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            if (page < pageCount && !loading && totalItemCount <= (lastVisibleItem + prefetchDistance)) {
                loading = true; // Need to start this here to prevent multiple calls
                loadingBar.setVisibility(View.VISIBLE);
                // Posting defers the page load to the message queue, so the progress bar can
                // appear before loadNextPage runs.
                loadingBar.post(() -> loadNextPage(scrollView));
            }
        }
    }

    /**
     * Reformats the amount field as the user types, regrouping its digits with the Indonesian
     * number format.
     */
    private TextWatcher createAmountWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText below fires this watcher again. Detaching first stops that recursion,
                // and the re-attach at the end restores it for the next edit.
                amountInput.removeTextChangedListener(this);
                try {
                    // Strips separators and any other non-digits: "1.234.5a6" becomes "123456",
                    // which is then formatted back as "123.456".
                    String originalString = s.toString().replaceAll("[^\\d]", "");
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                    formatter.applyPattern("#,##0.###");
                    // An empty field (all digits deleted) or a digit run too long for a long
                    // throws NumberFormatException. The exception is caught, so the text stays as
                    // typed.
                    String result = formatter.format(Long.parseLong(originalString));
                    amountInput.setText(result);
                    // Moves the cursor to the end, since replacing the whole text would otherwise
                    // move it.
                    if (amountInput.getText() != null) amountInput.setSelection(amountInput.getText().length());
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                // Reattached on both the normal and the exception path, so formatting keeps
                // working after a parse failure.
                amountInput.addTextChangedListener(this);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
    }

    /**
     * Runs the checks in a fixed order: deposits open, payments present, amount within the global
     * range, amount a whole multiple, amount within the chosen method's limits. It stops at the
     * first failure with an error dialog and sends the request only when every check passes.
     */
    private void submitDeposit() {
        // The submit handler is attached only in setupPaymentOptions, after terms has been
        // assigned, so terms is set whenever this runs from a click.
        if (!terms.isAllowDeposit()) {
            // A stored closing message is preferred; an empty stored value falls back to the
            // default text on the next line.
            String message = (String) session.getConfigValue("deposit_closed_message", getString(R.string.deposit_unavailable));
            ErrorDialogs.showError(context, message.isEmpty() ? getString(R.string.deposit_unavailable) : message, false);
            return;
        }
        // With no payment methods, selectedPayment would have nothing to index in
        // terms.getPayments().
        if (paymentNames.size() == 0) {
            ErrorDialogs.showError(context, getString(R.string.payment_not_found), false);
            return;
        }
        // -1 marks a missing or unparsable amount
        String amountStr = "";
        int amount = -1;
        // The formatting separators are stripped again before parsing. A value beyond int range
        // fails to parse and leaves amount at -1.
        if (amountInput.getText() != null && amountInput.getText().length() != 0) {
            amountStr = amountInput.getText().toString().replaceAll("[^\\d]", "");
            try {
                amount = Integer.parseInt(amountStr);
            } catch (NumberFormatException e) {
                amount = -1;
            }
        }
        // With min 10000 and max 5000000, both 5000 and 6000000 fail here and show the range error
        // with both limits filled into the template.
        if (amount < 0 || amount < terms.getMin() || amount > terms.getMax()) {
            ErrorDialogs.showError(context, getString(R.string.error_deposit_amount).replace("{MIN}", session.formatRupiah(terms.getMin())).replace("{MAX}", session.formatRupiah(terms.getMax())), false);
            return;
        }
        // Integer division followed by multiplication gives back the amount only when it divides
        // evenly. For 25000 with multiple 10000, the quotient is 2 and 2 × 10000 = 20000, which
        // differs, so the multiple error appears.
        int multiple = amount / terms.getMultiple();
        if ((multiple * terms.getMultiple()) != amount) {
            ErrorDialogs.showError(context, getString(R.string.error_deposit_multiple).replace("{AMOUNT}", session.formatRupiah(terms.getMultiple())), false);
            return;
        }
        DepositTerms.PaymentMethod method = terms.getPayments().get(selectedPayment);
        // A method maximum of 0 means no upper limit: only the minimum applies, and the message
        // without a maximum is chosen.
        if (amount < method.getMinAmount() || (amount > method.getMaxAmount() && method.getMaxAmount() != 0)) {
            ErrorDialogs.showError(context, (method.getMaxAmount() == 0 ? getString(R.string.error_deposit_amount2) : getString(R.string.error_deposit_amount3)).replace("{PAYMENT}", method.getName()).replace("{MIN}", session.formatRupiah(method.getMinAmount())).replace("{MAX}", session.formatRupiah(method.getMaxAmount())), false);
            return;
        }
        LoadingDialog dialog = new LoadingDialog.ProgressDialogBuilder(context).setMessage(getString(R.string.processing)).setCancelable(false).build();
        dialog.show();
        // The digit-only string is sent rather than the parsed int, together with the chosen
        // method's id.
        Map<String, String> params = session.buildRequestParams();
        params.put("amount", amountStr);
        params.put("payment", method.getId());
        api.request(session.buildApiUrl("deposit"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject object = new JSONObject(response);
                    // There are two flags. "success" false is a request-level error, and "status"
                    // false is a rejected deposit. Only when both are true does the details screen
                    // open with the new deposit id.
                    if (object.getBoolean("success")) {
                        if (object.getBoolean("status")) {
                            Intent intent = new Intent(context, DepositDetailsActivity.class);
                            JSONObject results = object.getJSONObject("results");
                            intent.putExtra("id", results.getInt("id"));
                            startActivity(intent);
                        } else {
                            ErrorDialogs.showError(context, object.getString("message"), false);
                        }
                    } else {
                        ErrorDialogs.showError(context, object.getString("message"), true);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String error) {
                dialog.dismiss();
                ErrorDialogs.showError(context, error, false);
            }
        });
    }

    /**
     * Fills the drop-down from terms.getPayments() in list order and shows the first name as the
     * default, matching selectedPayment 0. The submit click handler is attached only at this
     * point.
     */
    private void setupPaymentOptions() {
        for (int i = 0; i < terms.getPayments().size(); i++) {
            DepositTerms.PaymentMethod p = terms.getPayments().get(i);
            paymentNames.add(p.getName());
        }
        // With no payment methods the field stays empty, and submitDeposit then reports that no
        // payment was found.
        if (paymentNames.size() > 0) {
            paymentView.setText(paymentNames.get(0));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, paymentNames);
        paymentView.setAdapter(adapter);
        // Picking from the list stores only the position; text typed into the field does not
        // change selectedPayment.
        paymentView.setOnItemClickListener((parent, view, position, id) -> onPaymentSelected(parent, view, position, id));
        submitButton.setOnClickListener(view -> onSubmitClick(view));
    }

    /**
     * Fetches one history page in a single "get" request, plus the terms and balance while terms
     * is still null. Each section is read by key from the response, and swipe-to-refresh is
     * disabled until the response arrives.
     */
    private void loadData() {
        swipeRefresh.setEnabled(false); // Disable refresh while loading
        /* Load payment method data if not set */
        Map<String, String> params = session.buildRequestParams();
        // Terms are requested only once per activity instance, so later pages skip them and
        // setupPaymentOptions never adds duplicate names.
        if (terms == null) {
            params.put("requests[0]", "deposit_terms");
            params.put("requests[1]", "balance");
        }
        params.put("requests[deposit_history][page]", String.valueOf(page));
        api.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The first page replaces the full-screen placeholder; later pages use the small
                // progress bar instead.
                if (page == 1) {
                    ShimmerFrameLayout shimmerLayout = findViewById(R.id.shimmer);
                    shimmerLayout.stopShimmer();
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }

                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getBoolean("success")) {
                        // A missing key or wrong type anywhere in this block throws JSONException.
                        // That skips the rest of the response, including the history, and shows
                        // the exception message.
                        if (obj.has("deposit_terms")) {
                            JSONObject termsJson = obj.getJSONObject("deposit_terms").getJSONObject("results");
                            terms = new DepositTerms();
                            terms.setAllowDeposit(termsJson.getBoolean("allow_deposit"));
                            terms.setMin(termsJson.getInt("min"));
                            terms.setMax(termsJson.getInt("max"));
                            terms.setMultiple(termsJson.getInt("multiple"));

                            JSONObject days = termsJson.getJSONObject("days");
                            DepositTerms.DepositDays depositDays = new DepositTerms.DepositDays();
                            depositDays.setSunday(days.getString("sun"));
                            depositDays.setMonday(days.getString("mon"));
                            depositDays.setTuesday(days.getString("tue"));
                            depositDays.setWednesday(days.getString("wed"));
                            depositDays.setThursday(days.getString("thu"));
                            depositDays.setFriday(days.getString("fri"));
                            depositDays.setSaturday(days.getString("sat"));
                            terms.setDays(depositDays);

                            // Each payment entry becomes a PaymentMethod in server order, and that
                            // order is what selectedPayment indexes.
                            JSONArray payments = termsJson.getJSONArray("payments");
                            ArrayList<DepositTerms.PaymentMethod> paymentMethods = new ArrayList<>();
                            for (int i = 0; i < payments.length(); i++) {
                                JSONObject method = payments.getJSONObject(i);
                                DepositTerms.PaymentMethod paymentMethod = new DepositTerms.PaymentMethod();
                                paymentMethod.setId(method.getString("id"));
                                paymentMethod.setName(method.getString("name"));
                                paymentMethod.setRate(method.getInt("rate"));
                                paymentMethod.setRound(method.getInt("round"));
                                paymentMethod.setMinAmount(method.getInt("min"));
                                paymentMethod.setMaxAmount(method.getInt("max"));
                                paymentMethod.setTemplate(method.getString("template"));

                                paymentMethods.add(paymentMethod);
                            }
                            terms.setPayments(paymentMethods);
                            setupPaymentOptions();
                        }

                        // Present only on the first request. The menu title shows the
                        // server-formatted text, while the field keeps the plain number.
                        if (obj.has("balance")) {
                            JSONObject balanceJson = obj.getJSONObject("balance");
                            balance = balanceJson.getJSONObject("results").getInt("balance");
                            balanceTitle = balanceJson.getJSONObject("results").getString("balance_str");
                            invalidateOptionsMenu();
                        }

                        // History is required in every successful response, and pageCount is
                        // refreshed from it each time.
                        JSONObject depositHistory = obj.getJSONObject("deposit_history");
                        pageCount = depositHistory.getInt("pages");
                        JSONArray results = depositHistory.getJSONArray("results");
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject history = results.getJSONObject(i);
                            DepositInfo depositInfo = new DepositInfo();
                            depositInfo.setId(history.getInt("id"));
                            depositInfo.setAmountStr(history.getString("amount_str"));
                            depositInfo.setPayment(history.getString("payment"));
                            depositInfo.setStatus(history.getString("status"));
                            depositInfo.setDate(history.getString("date"));
                            depositInfo.setSuccess(false);
                            depositInfo.setProcessing(false);
                            depositInfo.setWaitingPayment(false);
                            depositInfo.setRefunded(false);
                            depositInfo.setCancelled(false);

                            // Upper-casing makes the match case-insensitive. Each recognised
                            // status sets exactly one of the five flags cleared above, and an
                            // unknown status leaves them all false.
                            switch (history.getString("status").toUpperCase()) {
                                case "OK":
                                case "SUKSES":
                                    depositInfo.setSuccess(true);
                                    break;
                                case "IP":
                                case "PROSES":
                                    depositInfo.setProcessing(true);
                                    break;
                                case "WP":
                                case "TAGIHAN":
                                case "UNPAID":
                                    depositInfo.setWaitingPayment(true);
                                    break;
                                case "RF":
                                case "REFUND":
                                    depositInfo.setRefunded(true);
                                    break;
                                case "CL":
                                case "BATAL":
                                case "GAGAL":
                                    depositInfo.setCancelled(true);
                                    break;
                            }
                            historyAdapter.addItem(depositInfo);
                        }
                        // The empty notice is shown only when the first page has no items.
                        if (page == 1 && results.length() == 0) {
                            findViewById(R.id.empty).setVisibility(View.VISIBLE);
                        }
                    } else {
                        ErrorDialogs.showError(context, obj.getString("message"), true);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
                // Reached after the JSON handling whether parsing succeeded or not, so a bad
                // response still re-enables refresh and further paging.
                swipeRefresh.setEnabled(true);
                loading = false;
                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String error) {
                // Mirrors the success cleanup, so a failed request never leaves the screen stuck
                // in the loading state.
                loading = false;
                swipeRefresh.setEnabled(true);
                if (page == 1) {
                    ShimmerFrameLayout shimmerLayout = findViewById(R.id.shimmer);
                    shimmerLayout.stopShimmer();
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                loadingBar.setVisibility(View.GONE);
                ErrorDialogs.showError(context, error, false);
            }
        });

    }

    private void onPaymentSelected(AdapterView<?> parent, View view, int position, long id) {
        selectedPayment = position;
    }

    private void onSubmitClick(View view) {
        submitDeposit();
    }

    /**
     * Restarts the activity with its own intent rather than reloading in place, so every field,
     * including page and terms, starts fresh.
     */
    private void refresh() {
        startActivity(getIntent());
        finish();
    }

    /**
     * Advances page before loadData so the request asks for the next page; the caller has already
     * set the loading flag.
     */
    private void loadNextPage(NestedScrollView scrollView) {
        scrollView.fullScroll(View.FOCUS_DOWN);
        page++;
        loadData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deposit_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        amountInput = findViewById(R.id.amount);
        // Only the amount field is reformatted; the payment field takes its values from a fixed
        // list.
        amountInput.addTextChangedListener(createAmountWatcher());
        paymentView = findViewById(R.id.payment);
        submitButton = findViewById(R.id.button);
        loadingBar = findViewById(R.id.progressBar);
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(() -> refresh());
        paymentNames = new ArrayList<>();
        api = new ApiClient(this);
        historyAdapter = new DepositAdapter();
        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(historyAdapter);
        // The explicit listener type selects the NestedScrollView overload. The same layoutManager
        // the RecyclerView uses is passed in so handleScroll can read its positions.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> handleScroll(layoutManager, nestedScrollView, v, scrollX, scrollY, oldScrollX, oldScrollY));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Handles the case where the list is no taller than the outer scroll view, so the
                // bottom check in handleScroll may never fire. The loading flag keeps both
                // triggers from requesting the same page twice.
                if (page < pageCount && !loading && recyclerView.getHeight() <= nestedScrollView.getHeight()) {
                    loading = true; // Need to start this here to prevent multiple calls
                    loadingBar.setVisibility(View.VISIBLE);
                    loadingBar.post(() -> loadMore(nestedScrollView));
                }
            }

            // Same steps as loadNextPage: move the view down, advance page, then load.
            private void loadMore(NestedScrollView scrollView) {
                scrollView.fullScroll(View.FOCUS_DOWN);
                page++;
                loadData();
            }
        });
        // The first request; loading is already true from its field default, so no scroll trigger
        // can start another one.
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A placeholder title until the balance response gives the formatted balance.
        // The item is always shown in the action bar and is not checkable.
        balanceItem = menu.add(balanceTitle == null ? getString(R.string.dot3) : balanceTitle);
        balanceItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        balanceItem.setCheckable(false);
        return super.onCreateOptionsMenu(menu);
    }
}
