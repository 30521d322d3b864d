/*
 * Lists the vouchers whose ids arrive in the "product" extra, fetching them from the "get" API ten
 * ids per request. The first page loads from onCreate. Later pages load when the scroll view
 * reaches its bottom and the last loaded item is visible. The fields currentPage, pageOffset,
 * pageLoadedCount and loading track the paging position between the scroll listener and the
 * request callbacks, and a failed request rewinds them. Adapter actions open voucher details or an
 * OrderCheckout dialog whose contact pickers fill its fields. An options menu switches between
 * grid and list layouts and saves the choice in the session.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.mocipay.v2.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.adapter.ProductListAdapter;
import app.core.ApiClient;
import app.dialogs.ErrorDialogs;
import app.dialogs.OrderCheckout;
import app.model.Voucher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductChoicesActivity extends ContactPickerActivity
{
    GridLayoutManager layoutManager;
    ProductListAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Parsed once in onCreate and never changed, so pageCount stays consistent with it.
     */
    List<String> productIds;
    int pageLoadedCount = 0;
    /**
     * Index into productIds of the last id put into a request; the next page starts one past it.
     */
    int pageOffset = 0;
    int pageSize = 10;
    int currentPage = 1;
    int pageCount = 0;
    /**
     * Set before a scroll-triggered request and cleared in both callbacks, so a second
     * bottom-scroll cannot start an overlapping request.
     */
    boolean loading = false;
    /**
     * With 1, a load starts once the last visible position is at least itemCount - 1, in effect
     * when the last item shows.
     */
    int loadThreshold = 1;
    int totalItemCount = 0, lastVisibleItem = 0;
    ApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both extras are required; without either, the screen backs out before setting any
        // layout.
        if (getIntent().getStringExtra("title") == null || getIntent().getStringExtra("product") == null)
        {
            onBackPressed();
            return;
        }

        setContentView(R.layout.product_choices_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        String ids = getIntent().getStringExtra("product");
        // Drops the first and last characters and splits on ", ", which reads a bracketed list
        // text. For example, "[12, 15, 20]" gives ["12", "15", "20"].
        String idList = ids.substring(1, ids.length() - 1);
        productIds = Arrays.asList(idList.split(", "));
        // Rounds up so a partial last page counts. For example, 23 ids give 3 pages and 10 ids
        // give 1.
        pageCount = (int)Math.ceil((double)productIds.size() / pageSize);
        apiClient = new ApiClient(this);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this::reload);

        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
        recyclerView = findViewById(R.id.recyclerView);
        layoutManager = session.createProductLayoutManager(session.isProductImageShown());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ProductListAdapter(this);
        adapter.setActionListener(new ProductListAdapter.ProductActionListener()
        {
            @Override
            public void onBuy(int position)
            {
                // In the handlers below, onBuy opens ProductDetailsActivity, while onDetails opens
                // the checkout dialog.
                Intent i = new Intent(ProductChoicesActivity.this.context, ProductDetailsActivity.class);
                i.putExtra("productModel", adapter.getItem(position));
                startActivity(i);
            }

            @Override
            public void onDetails(int position)
            {
                OrderCheckout c = new OrderCheckout(ProductChoicesActivity.this);
                c.setVoucher(adapter.getItem(position));
                c.setPhone(null);
                c.setCustomerId(null);
                c.setOnCheckoutListener(new OrderCheckout.OrderListener()
                {
                    @Override
                    public void onOrderCreated(int id, String params)
                    {
                        Intent i = new Intent(context, TransactionDetailsActivity.class);
                        i.putExtra("id", id);
                        if (params != null)
                        {
                            i.putExtra("data", params);
                        }

                        startActivity(i);
                        finish();
                    }

                    @Override
                    public void onPickPhoneNumber(TextInputEditText phoneText)
                    {
                        // The picker fills the field with the contact's phone; the name and image
                        // are ignored.
                        selectContact((phone, name, image) -> fillPhoneField(phoneText, phone, name, image));
                    }

                    private void fillPhoneField(TextInputEditText phoneText, String phone, String name, String image)
                    {
                        setTextKeepCursor(phoneText, phone);
                    }

                    @Override
                    public void onPickCustomerId(TextInputEditText customerText)
                    {
                        selectContact((phone, name, image) -> fillCustomerField(customerText, phone, name, image));
                    }

                    private void fillCustomerField(TextInputEditText customerText, String phone, String name, String image)
                    {
                        setTextKeepCursor(customerText, phone);
                    }

                    @Override
                    public void onError(String message)
                    {
                        ErrorDialogs.showError(context, message, false);
                    }
                });
                c.show();
            }
        });
        recyclerView.setAdapter(adapter);

        // The listener gets the scroll view twice, once captured and once as v, so scrollDown can
        // use it after the post.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)(v, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(nestedScrollView, v, scrollX, scrollY, oldScrollX, oldScrollY));

        loadNextPage();
    }

    private void onScrollChanged(NestedScrollView nestedScrollView, NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
    {
        // Scrolled to the very bottom: load the next page if one is left
        if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()))
        {
            totalItemCount = layoutManager.getItemCount();
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            // A load needs three things: a page is still left, no request is in flight, and the
            // list end is visible. For example, with 10 items and last visible index 9, 10 <= 9 +
            // 1 passes.
            if (currentPage < pageCount && !loading && totalItemCount <= lastVisibleItem + loadThreshold)
            {
                loading = true;
                // The page counter moves forward before the request; onFailure moves it back.
                currentPage++;

                ProgressBar progressBar = findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);

                // The scroll is posted so it runs after the progress bar has become visible and
                // been laid out, which brings the spinner into view.
                progressBar.post(() -> scrollDown(nestedScrollView));

                loadNextPage();
            }
        }
    }

    private static void scrollDown(NestedScrollView v)
    {
        v.fullScroll(View.FOCUS_DOWN);
    }

    private void loadNextPage()
    {
        // Reset each call so onFailure knows how many ids this request added to pageOffset.
        pageLoadedCount = 0;
        if (productIds.size() == 0)
        {
            return;
        }

        // Collect up to pageSize ids after the last loaded one
        int start = pageOffset > 0 ? pageOffset + 1 : 0;
        int end = productIds.size();
        StringBuilder ids = new StringBuilder();
        for (int i = start; i < start + pageSize; i++)
        {
            // The range stops at the list end, so a last page of 23 ids sends only indices 20 to
            // 22.
            if (i < end && pageLoadedCount < pageSize)
            {
                pageLoadedCount++;
                pageOffset = i;
                ids.append(",");
                ids.append(productIds.get(i));
            }
        }

        Map<String, String> params = session.buildRequestParams();
        // The ids are joined with a comma before each one, including the first. For example,
        // ",12,15,20".
        params.put("requests[vouchers_by_id][id]", ids.toString());

        apiClient.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(String result)
            {
                try
                {
                    JSONObject json = new JSONObject(result);

                    if (json.getBoolean("success"))
                    {
                        JSONObject responses = json.getJSONObject("vouchers_by_id");

                        if (responses.getBoolean("success"))
                        {
                            // Each result is added to the adapter in response order, after any
                            // items already loaded.
                            JSONArray results = json.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map<String, String> productDescriptions = new HashMap<>();

                            for (int i = 0; i < results.length(); i++)
                            {
                                JSONObject product = results.getJSONObject(i);

                                // Only results that carry a description are saved, keyed by the id
                                // turned into a string; the rest are still listed.
                                if (product.has("description"))
                                {
                                    int id = product.getInt("id");
                                    String desc = product.getString("description");
                                    productDescriptions.put(String.valueOf(id), desc);
                                }

                                Voucher v = Voucher.fromJson(context, product);
                                adapter.addItem(v);
                            }

                            if (productDescriptions.size() > 0)
                            {
                                session.saveVoucherDescriptions(productDescriptions);
                            }
                        }
                        else
                        {
                            ErrorDialogs.showError(context, json.getJSONObject("vouchers_by_id").getString("message"), false);
                        }
                    }
                    else
                    {
                        ErrorDialogs.showError(context, json.getString("message"), false);
                    }
                }
                catch (JSONException e)
                {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }

                // The flag is cleared after every parsed, rejected or malformed reply, so
                // scrolling can trigger the next page again.
                loading = false;

                // The shimmer placeholder is removed only after the first page's reply; later
                // pages use the bottom progress bar.
                if (currentPage == 1)
                {
                    ShimmerFrameLayout shimmerContainer = findViewById(R.id.shimmer);
                    shimmerContainer.stopShimmer();
                    shimmerContainer.setVisibility(View.GONE);
                }

                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String message)
            {
                // Rewinds the offset by the ids just sent so a retry sends the same ones. For
                // example, 19 - 10 = 9 starts again at index 10. On the first page, 9 - 10 = -1,
                // which still restarts at 0.
                pageOffset -= pageLoadedCount;
                currentPage--;

                // currentPage reaches 0 only when the first page, loaded from onCreate at 1,
                // failed; that is when the shimmer must be removed.
                if (currentPage == 0)
                {
                    ShimmerFrameLayout shimmerContainer = findViewById(R.id.shimmer);
                    shimmerContainer.stopShimmer();
                    shimmerContainer.setVisibility(View.GONE);
                }

                ErrorDialogs.showError(context, message, false);
                loading = false;

                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });
    }

    private void reload()
    {
        // Refresh restarts this activity with the same extras, so paging state and loaded items
        // start over.
        startActivity(getIntent());
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (session.isProductImageButtonShown())
        {
            MenuItem gridButton = menu.add(getString(R.string.show_images));
            gridButton.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem simpleButton = menu.add(getString(R.string.hide_images));
            simpleButton.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

            // Both items are added, but only one is visible, and the saved image preference picks
            // which.
            if (session.isProductImageShown())
            {
                gridButton.setVisible(false);
            }
            else
            {
                simpleButton.setVisible(false);
            }

            gridButton.setOnMenuItemClickListener(m -> switchToGrid(simpleButton, gridButton, m));

            simpleButton.setOnMenuItemClickListener(m -> switchToList(gridButton, simpleButton, m));
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each switch saves the preference, replaces the layoutManager field that the scroll listener
     * reads, sets the adapter mode and swaps which menu item is visible.
     */
    private boolean switchToList(MenuItem gridButton, MenuItem simpleButton, MenuItem m)
    {
        session.saveShowProductImage(false);
        layoutManager = session.createProductLayoutManager(false);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setGridMode(false);
        gridButton.setVisible(true);
        simpleButton.setVisible(false);
        return true;
    }

    private boolean switchToGrid(MenuItem simpleButton, MenuItem gridButton, MenuItem m)
    {
        session.saveShowProductImage(true);
        layoutManager = session.createProductLayoutManager(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter.setGridMode(true);
        simpleButton.setVisible(true);
        gridButton.setVisible(false);
        return true;
    }
}
