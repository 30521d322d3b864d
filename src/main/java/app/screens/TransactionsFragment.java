/*
 * Shows a paged list of transactions fetched from the server, filtered by a fixed status string
 * and a TransactionFilter. onCreateView builds the view once, creates the adapter and requests
 * page 1. The scroll listener raises page and calls loadTransactions again, while pull-to-refresh
 * and the retry button go through resetAndLoad to start over from page 1 with a fresh adapter.
 * Every request shares the params map and the page, totalPages and loading fields. The response
 * callbacks parse the JSON into Transaction2 rows appended to the current adapter and switch
 * between the shimmer placeholder, the list and the info view; answers to requests made for an
 * earlier adapter are dropped.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mocipay.v2.R;

import app.decoration.DividerDecoration;

import java.util.Map;
import java.util.Objects;

import app.adapter.TransactionsAdapter;

import app.dialogs.ErrorDialogs;

import app.core.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AppPrefs;
import app.model.Transaction2;
import app.model.TransactionFilter;

public class TransactionsFragment extends Fragment {

    /**
     * Receives the raw body of each successful response, before it is parsed and even when the
     * fragment's activity is already gone.
     */
    public interface ResultCallback {
        void onResult(String result);
    }

    private AppPrefs appSession;
    /**
     * Sent as the status filter; the value "all" leaves the status entry out of the request.
     */
    private final String status;
    /**
     * Empty strings in its product, sid and date fields mean that filter is not sent.
     */
    private final TransactionFilter filter;
    /**
     * May be null; when set, every request also carries the bottom_menu entry and this listener
     * gets each raw successful response.
     */
    private final ResultCallback listener;
    /**
     * Kept after the first onCreateView so later calls return the same view with its rows and
     * paging state, instead of inflating and loading again.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private TransactionsAdapter adapter;
    /**
     * Built once in onCreateView and reused by every request: filter entries are added when
     * present but never removed, and the page entry is overwritten on each call.
     */
    private Map<String, String> params;
    private SwipeRefreshLayout swipeRefresh;
    private ShimmerFrameLayout shimmerLayout;
    private LinearLayout infoLayout;
    private final int startPage = 1;
    /**
     * Page to request next; starts at 1, is raised by the scroll listener and lowered again when
     * that page's request fails.
     */
    private int page;
    /**
     * Page count from the last successful response; it is 0 until then, so the scroll listener's
     * page >= totalPages check blocks paging before page 1 arrives.
     */
    private int totalPages;
    private int lastVisible;
    private int totalItemCount;
    /**
     * Set by the scroll listener while a next-page request is in flight; both callbacks clear it
     * so a later scroll can trigger another page.
     */
    private boolean loading;

    public TransactionsFragment(String status, TransactionFilter filter, ResultCallback listener) {
        this.status = status;
        this.filter = filter;
        this.listener = listener;
    }

    /**
     * Sends one request for the current page with the filter and status entries, then fills the
     * adapter from the response. Page 1 also resets the visible views to the loading placeholder,
     * while later pages leave the existing rows in place and only append.
     */
    private void loadTransactions() {
        // No request is sent when detached, since the client is built from the activity.
        if (getActivity() == null) {
            return;
        }
        // Only the first page hides the list and info views and shows the shimmer layout; later
        // pages keep the rows already shown.
        if (this.page == this.startPage) {
            if (!this.shimmerLayout.isShimmerStarted()) {
                this.shimmerLayout.stopShimmer();
            }
            this.recyclerView.setVisibility(View.GONE);
            this.infoLayout.setVisibility(View.GONE);
            this.shimmerLayout.setVisibility(View.VISIBLE);
        }
        // Each filter field is sent only when it is non-empty.
        if (!this.filter.getKey().isEmpty()) {
            this.params.put("requests[transactions][produk]", this.filter.getKey());
        }
        if (!this.filter.getSid().isEmpty()) {
            this.params.put("requests[transactions][sid]", this.filter.getSid());
        }
        if (!this.filter.getFromDate().isEmpty()) {
            this.params.put("requests[transactions][dari_tanggal]", this.filter.getFromDate());
        }
        if (!this.filter.getToDate().isEmpty()) {
            this.params.put("requests[transactions][ke_tanggal]", this.filter.getToDate());
        }
        if (!this.status.equals("all")) {
            this.params.put("requests[transactions][status]", this.status);
        }
        // Rewritten on every call, e.g. page 3 sends "3" and replaces the previous value in the
        // shared map.
        this.params.put("requests[transactions][page]", String.valueOf(this.page));
        if (this.listener != null) {
            this.params.put("requests[1]", "bottom_menu");
        }
        final TransactionsAdapter requestAdapter = this.adapter;
        new ApiClient(getActivity()).request(this.appSession.buildApiUrl("get"), this.params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The listener runs before the activity check, so it still gets the response after
                // the fragment detaches.
                if (TransactionsFragment.this.listener != null) {
                    TransactionsFragment.this.listener.onResult(response);
                }
                // A refresh has replaced the adapter since this request was sent.
                if (requestAdapter != TransactionsFragment.this.adapter) {
                    return;
                }
                if (TransactionsFragment.this.swipeRefresh.isRefreshing()) {
                    TransactionsFragment.this.swipeRefresh.setRefreshing(false);
                }
                // Cleared before the activity check so it is reset whether or not the views are
                // updated.
                TransactionsFragment.this.loading = false;
                if (TransactionsFragment.this.getActivity() == null) {
                    return;
                }
                TransactionsFragment.this.shimmerLayout.stopShimmer();
                TransactionsFragment.this.shimmerLayout.setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    // A false success flag shows the server's message instead of adding rows.
                    if (json.getBoolean("success")) {
                        JSONObject transactions = json.getJSONObject("transactions");
                        // Stored before rows are added so the scroll listener's page check uses
                        // the newest count.
                        TransactionsFragment.this.totalPages = transactions.getInt("pages");
                        JSONArray results = transactions.getJSONArray("results");
                        // An empty result shows the info view only on page 1; an empty later page
                        // changes nothing visible.
                        if (results.length() <= 0) {
                            if (TransactionsFragment.this.page == TransactionsFragment.this.startPage) {
                                TransactionsFragment.this.recyclerView.setVisibility(View.GONE);
                                TransactionsFragment.this.infoLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject item = results.getJSONObject(i);
                                Transaction2 transaction = new Transaction2();
                                transaction.setId(item.getInt("id"));
                                transaction.setChecked(false);
                                String imageUrl;
                                // The row image is the item's own image when present and
                                // non-empty, otherwise an asset path built from the product id;
                                // e.g. product id 42 gives resolveUrl("/assets/42.png").
                                if (item.has("image")) {
                                    String image = item.getString("image");
                                    if (!image.isEmpty()) {
                                        imageUrl = image;
                                    } else {
                                        imageUrl = TransactionsFragment.this.appSession.resolveUrl("/assets/" + item.getJSONObject("product").getString("id") + ".png");
                                    }
                                } else {
                                    imageUrl = TransactionsFragment.this.appSession.resolveUrl("/assets/" + item.getJSONObject("product").getString("id") + ".png");
                                }
                                transaction.setImageUrl(imageUrl);
                                transaction.setProvider(item.getJSONObject("provider").getString("name"));
                                transaction.setVoucherName(item.getJSONObject("voucher").getString("name"));
                                // Falls back to the phone number when customer_id is an empty
                                // string.
                                transaction.setCustomer(!item.getString("customer_id").isEmpty() ? item.getString("customer_id") : item.getString("phone"));
                                transaction.setPriceText(item.getString("price_str"));
                                transaction.setStatus(item.getString("status").toUpperCase());
                                transaction.setDate(item.getString("date"));
                                // Only is_success is checked; when it exists, the other five flags
                                // must exist too, or getBoolean throws into the JSONException
                                // branch.
                                if (item.has("is_success")) {
                                    transaction.setSuccess(item.getBoolean("is_success"));
                                    transaction.setInProcess(item.getBoolean("is_in_process"));
                                    transaction.setWaitingPayment(item.getBoolean("is_waiting_payment"));
                                    transaction.setRefund(item.getBoolean("is_refund"));
                                    transaction.setExpired(item.getBoolean("is_expired"));
                                    transaction.setCancelled(item.getBoolean("is_cancel"));
                                } else {
                                    transaction.setSuccess(false);
                                    transaction.setInProcess(false);
                                    transaction.setWaitingPayment(false);
                                    transaction.setRefund(false);
                                    transaction.setExpired(false);
                                    transaction.setCancelled(false);
                                }
                                TransactionsFragment.this.adapter.addItem(transaction);
                            }
                            // Reveals the list only for the first page; on later pages it is
                            // already visible.
                            if (TransactionsFragment.this.page == TransactionsFragment.this.startPage) {
                                TransactionsFragment.this.infoLayout.setVisibility(View.GONE);
                                TransactionsFragment.this.recyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // On page 1 the info view replaces the list; on every page the server
                        // message is shown as an error dialog.
                        if (TransactionsFragment.this.page == TransactionsFragment.this.startPage && TransactionsFragment.this.getContext() != null) {
                            TransactionsFragment.this.recyclerView.setVisibility(View.GONE);
                            TransactionsFragment.this.infoLayout.setVisibility(View.VISIBLE);
                        }
                        if (TransactionsFragment.this.getContext() != null) {
                            ErrorDialogs.showError(TransactionsFragment.this.getContext(), json.getString("message"), true);
                        }
                    }
                } catch (JSONException e) {
                    // A missing or mistyped key anywhere in the response ends parsing here; rows
                    // added before the failing item stay in the adapter.
                    if (TransactionsFragment.this.page == TransactionsFragment.this.startPage && TransactionsFragment.this.getContext() != null) {
                        TransactionsFragment.this.recyclerView.setVisibility(View.GONE);
                        TransactionsFragment.this.infoLayout.setVisibility(View.VISIBLE);
                    }
                    if (TransactionsFragment.this.getContext() != null) {
                        ErrorDialogs.showError(TransactionsFragment.this.getContext(), Objects.requireNonNull(e.getMessage()), false);
                    }
                }
                // For later pages, undoes what the scroll listener did before this request: the
                // bottom navigation moves back into place and the progress bar is hidden.
                if (TransactionsFragment.this.page > TransactionsFragment.this.startPage) {
                    ((BottomNavigationView) TransactionsFragment.this.getActivity().findViewById(R.id.navigation_bottom)).animate().translationY(0.0f).alpha(1.0f).setListener(null);
                    TransactionsFragment.this.getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String message) {
                if (requestAdapter != TransactionsFragment.this.adapter) {
                    return;
                }
                // Clears the refresh and loading state the same way as the success path, but the
                // listener gets nothing.
                if (TransactionsFragment.this.swipeRefresh.isRefreshing()) {
                    TransactionsFragment.this.swipeRefresh.setRefreshing(false);
                }
                TransactionsFragment.this.loading = false;
                if (TransactionsFragment.this.getActivity() == null) {
                    return;
                }
                // Only a failed first page replaces the placeholder with the info view; a failed
                // later page keeps the rows already shown.
                if (TransactionsFragment.this.page == TransactionsFragment.this.startPage && TransactionsFragment.this.getContext() != null) {
                    TransactionsFragment.this.shimmerLayout.stopShimmer();
                    TransactionsFragment.this.shimmerLayout.setVisibility(View.GONE);
                    TransactionsFragment.this.recyclerView.setVisibility(View.GONE);
                    TransactionsFragment.this.infoLayout.setVisibility(View.VISIBLE);
                }
                if (TransactionsFragment.this.getContext() != null) {
                    ErrorDialogs.showError(TransactionsFragment.this.getContext(), message, false);
                }
                // Same restore of the bottom navigation and progress bar as on success; the failed
                // page is requested again on the next scroll.
                if (TransactionsFragment.this.page > TransactionsFragment.this.startPage) {
                    ((BottomNavigationView) TransactionsFragment.this.getActivity().findViewById(R.id.navigation_bottom)).animate().translationY(0.0f).alpha(1.0f).setListener(null);
                    TransactionsFragment.this.getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    TransactionsFragment.this.page--;
                }
            }
        });
    }

    /**
     * Bound to the refresh button; turns the swipe indicator on and starts over from page 1.
     */
    private void onRetryClick(View view) {
        this.swipeRefresh.setRefreshing(true);
        resetAndLoad();
    }

    /**
     * Starts over from page 1: clears the paging counters, hides both content views and swaps in a
     * new empty adapter so the old rows are dropped. The adapter field is replaced before
     * loadTransactions runs, so the response callbacks add rows to the new adapter and answers to
     * requests still pending for the old one are dropped. The view is
     * cleared with a null adapter before the new one is attached.
     */
    private void resetAndLoad() {
        this.page = this.startPage;
        this.loading = false;
        this.totalPages = 0;
        this.lastVisible = 0;
        this.totalItemCount = 0;
        this.infoLayout.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.GONE);
        this.shimmerLayout.startShimmer();
        this.adapter = new TransactionsAdapter(this.appSession.isProductImageShown());
        loadTransactions();
        this.recyclerView.setAdapter(null);
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Later calls return the cached view, so no new request is sent and the rows and paging
        // state stay as they were.
        View view = this.rootView;
        if (view != null) {
            return view;
        }
        this.page = this.startPage;
        this.loading = false;
        this.totalPages = 0;
        this.lastVisible = 0;
        this.totalItemCount = 0;
        this.rootView = layoutInflater.inflate(R.layout.transactions_fragment, viewGroup, false);
        this.appSession = AppPrefs.getInstance(getContext());
        this.swipeRefresh = this.rootView.findViewById(R.id.swipeRefreshLayout);
        // Base request entries from AppPrefs; every loadTransactions call keeps adding to this
        // same map.
        this.params = this.appSession.buildRequestParams();
        this.shimmerLayout = this.rootView.findViewById(R.id.shimmer);
        this.recyclerView = this.rootView.findViewById(R.id.recyclerView);
        this.infoLayout = this.rootView.findViewById(R.id.layoutInfo);
        this.adapter = new TransactionsAdapter(this.appSession.isProductImageShown());
        // The first request is sent before the RecyclerView is set up; its rows go into the
        // adapter object that is attached a few lines below.
        loadTransactions();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.addItemDecoration(new DividerDecoration(this.rootView.getContext(), LinearLayoutManager.VERTICAL));
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (TransactionsFragment.this.getActivity() != null) {
                    TransactionsFragment.this.totalItemCount = layoutManager.getItemCount();
                    TransactionsFragment.this.lastVisible = layoutManager.findLastVisibleItemPosition();
                    // Load the next page once the end of the list is reached
                    if (TransactionsFragment.this.swipeRefresh.isRefreshing() || TransactionsFragment.this.page >= TransactionsFragment.this.totalPages || TransactionsFragment.this.loading || TransactionsFragment.this.totalItemCount > TransactionsFragment.this.lastVisible + 1) {
                        return;
                    }
                    // loading is set before page is raised, so repeated scroll events during the
                    // request do not start more pages.
                    TransactionsFragment.this.loading = true;
                    TransactionsFragment.this.page++;
                    TransactionsFragment.this.getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    BottomNavigationView bottomNavigationView = TransactionsFragment.this.getActivity().findViewById(R.id.navigation_bottom);
                    // Moves the bottom navigation down by its own height while the next page
                    // loads; both response callbacks move it back.
                    bottomNavigationView.animate().translationY(bottomNavigationView.getHeight()).alpha(1.0f).setListener(null);
                    TransactionsFragment.this.loadTransactions();
                }
            }
        });
        // Pull-to-refresh also starts over from page 1.
        this.swipeRefresh.setOnRefreshListener(() -> TransactionsFragment.this.resetAndLoad());
        this.rootView.findViewById(R.id.buttonRefresh).setOnClickListener(clicked -> TransactionsFragment.this.onRetryClick(clicked));
        return this.rootView;
    }
}
