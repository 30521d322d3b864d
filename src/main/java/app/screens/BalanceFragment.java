/*
 * Shows a paged balance history for one entry type and date range, along with the account balance
 * in the host activity's own view. onCreateView sets up the list and asks for page one. Scrolling
 * to the last row asks for the next page, and pull-to-refresh or the refresh button start again
 * from page one with a new adapter. loadBalance sends each request, and its callbacks fill the
 * adapter, the balance text and the page count. page, totalPages and loading are shared by the
 * callbacks and the scroll listener and decide when another page may be requested; the raw
 * response also goes to the optional callback.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mocipay.v2.R;

import java.util.Map;
import java.util.Objects;

import app.adapter.BalanceAdapter;
import app.core.ApiClient;
import app.decoration.DividerDecoration;
import app.dialogs.ErrorDialogs;
import app.model.AppPrefs;
import app.model.BalanceFilter;
import app.model.BalanceItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceFragment extends Fragment {

    /**
     * Entry type sent as the jenis filter; the value "all" sends no type filter.
     */
    private final String type;
    private final BalanceFilter filter;
    /**
     * page is the last page asked for, starting at firstPage. totalPages comes from each answer
     * and stays 0 until the first one arrives, which keeps the scroll listener from asking for
     * more before then.
     */
    private int page, totalPages, lastVisibleItem, totalItemCount;
    private final int firstPage = 1;
    /**
     * Set by the scroll listener when it asks for a later page and cleared by both callbacks, so
     * the listener waits for that answer before asking again.
     */
    private boolean loading;
    private View rootView;
    /**
     * Lives in the host activity's layout, not in rootView, so it is looked up through
     * getActivity().
     */
    private TextView balanceText;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private AppPrefs session;
    /**
     * Built once in onCreateView and reused by every request, so a key put by an earlier call
     * stays in the map; the page key is overwritten on each call.
     */
    private Map<String, String> params;
    private BalanceAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private ShimmerFrameLayout shimmer;
    /**
     * Optional; when set, bottom_menu is requested too and the raw response is passed on before it
     * is parsed.
     */
    BalanceCallback listener;

    public BalanceFragment(String type, BalanceFilter filter, BalanceCallback listener) {
        this.type = type;
        this.filter = filter;
        this.listener = listener;
    }

    private void loadBalance() {
        if(getActivity() == null) return;



        // Only the first page replaces the whole list area with the shimmer placeholder; later
        // pages keep the rows already shown and use the activity's progress bar instead.
        if (page == firstPage) {
            if(!shimmer.isShimmerStarted()){
                shimmer.stopShimmer();
            }

            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            shimmer.setVisibility(View.VISIBLE);
        }

        if (!filter.getStartDate().isEmpty()) params.put("requests[balance_history][dari_tanggal]", filter.getStartDate());

        if (!filter.getEndDate().isEmpty()) params.put("requests[balance_history][ke_tanggal]", filter.getEndDate());

        if (!type.equals("all")) params.put("requests[balance_history][jenis]", type);

        // Example: a first load with a start date and a type set sends dari_tanggal, jenis, page 1
        // and requests[0] = balance on top of the base parameters from buildRequestParams.
        params.put("requests[balance_history][page]", String.valueOf(page));
        params.put("requests[0]", "balance");
        if(listener != null) {
            params.put("requests[1]", "bottom_menu");
        }


        // A refresh makes a new adapter; an answer asked for the old one is dropped
        final BalanceAdapter target = adapter;
        new ApiClient(getActivity()).request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                if (target != adapter) return;
                // Set only when a successful answer has been put on screen; a later page that
                // failed leaves it false.
                boolean pageShown = false;
                if(listener != null){
                    listener.onResult(response);
                }
                // These run before the activity check, so the refresh indicator and loading are
                // reset even when the fragment is no longer attached.
                if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                loading = false;

                if(getActivity() == null) return;

                shimmer.stopShimmer();
                shimmer.setVisibility(View.GONE);

                try {
                    JSONObject json = new JSONObject(response);

                    if (json.getBoolean("success")) {
                        JSONObject balanceHistory = json.getJSONObject("balance_history");

                        //Get the account balance
                        JSONObject balance = json.getJSONObject("balance");
                        // The balance sits one level deeper, under balance.results, and
                        // balance_str is shown as given.
                        balance = balance.getJSONObject("results");
                        balanceText.setText(balance.getString("balance_str"));

                        // Updated on every page, so the scroll listener's page < totalPages check
                        // uses the latest count from the server.
                        totalPages = balanceHistory.getInt("pages");
                        JSONArray results = balanceHistory.getJSONArray("results");

                        // Rows are appended to the adapter, so later pages add below earlier ones;
                        // an empty results array only changes the view on the first page.
                        if (results.length() > 0) {
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject r = results.getJSONObject(i);
                                BalanceItem item = new BalanceItem();
                                item.setId(r.getInt("id"));
                                item.setDebit(r.getString("debet"));
                                item.setCredit(r.getString("kredit"));
                                item.setEndingBalance(r.getString("saldo_akhir"));
                                item.setDescription(r.getString("keterangan"));
                                item.setDate(r.getString("tanggal"));
                                adapter.addItem(item);
                            }
                            // Later pages leave visibility alone because the list is already
                            // showing.
                            if (page == firstPage) {
                                emptyLayout.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }


                        } else {
                            if (page == firstPage) {
                                recyclerView.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                        pageShown = true;

                    } else {
                        // An unsuccessful answer shows the server's message in an error dialog; on
                        // the first page the empty layout takes the list's place.
                        if (page == firstPage && getContext() != null) {
                            recyclerView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }

                        if(getContext() != null) {


                            ErrorDialogs.showError(getContext(), json.getString("message"), true);

                        }
                    }

                } catch (JSONException e) {

                    // A malformed or incomplete answer is handled like an unsuccessful one, but
                    // the dialog gets the parser's message.
                    if (page == firstPage && getContext() != null) {

                        recyclerView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }

                    if(getContext() != null){
                        Objects.requireNonNull(e.getMessage());
                        ErrorDialogs.showError(getContext(), e.getMessage(), false);
                    }

                }


                // Undoes what the scroll listener did for a later page: the bottom navigation
                // slides back into place and the progress bar hides.
                if (page > firstPage) {
                    BottomNavigationView bottomNavigation = getActivity().findViewById(R.id.navigation_bottom);
                    bottomNavigation.animate().translationY(0).alpha(1.0f).setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    // a later page that failed is asked for again on the next scroll
                    if (!pageShown) page--;
                }
            }

            @Override
            public void onFailure(String error) {
                // Same stale-answer check as in onSuccess.
                if (target != adapter) return;
                if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
                loading = false;

                if(getActivity() == null) return;

                if (page == firstPage && getContext() !=null) {
                    shimmer.stopShimmer();
                    shimmer.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                }
                if(getContext() != null){
                    ErrorDialogs.showError(getContext(), error, false);
                }
                // Example: if page 3 fails, page goes back to 2, so the next scroll to the bottom
                // with totalPages 5 raises it to 3 again.
                if (page > firstPage) {
                    BottomNavigationView bottomNavigation = getActivity().findViewById(R.id.navigation_bottom);
                    bottomNavigation.animate().translationY(0).alpha(1.0f).setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    page--;
                }
            }
        });
    }

    public interface BalanceCallback {
        void onResult(String result);
    }

    /**
     * Returns the saved view when the fragment's view is created again, so paging state, adapter
     * and listeners survive and no new request is sent.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuse the view if it was already created
        if (rootView != null) return rootView;

        page = firstPage;
        loading = false;
        totalPages = 0;
        lastVisibleItem = totalItemCount = 0;


        rootView = inflater.inflate(R.layout.balance_fragment, container, false);


        // The base parameter map comes from the session here, and loadBalance keeps adding to it.
        session = AppPrefs.getInstance(getContext());
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        params = session.buildRequestParams();

        if(getActivity() != null) {
            balanceText = getActivity().findViewById(R.id.accountBalance);
        }


        shimmer = rootView.findViewById(R.id.shimmer);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        emptyLayout = rootView.findViewById(R.id.layoutInfo);

        // The adapter must exist before loadBalance, which captures it as the target its answer is
        // checked against.
        adapter = new BalanceAdapter();
        loadBalance();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(rootView.getContext(), LinearLayoutManager.VERTICAL));


        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(getActivity() != null) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Asks for the next page when the last row is visible: with 20 rows and
                    // lastVisibleItem 19, 20 <= 20 holds. Skipped while a refresh runs, while a
                    // later page is loading, or once page has reached totalPages.
                    if (!refreshLayout.isRefreshing() && page < totalPages && !loading && totalItemCount <= lastVisibleItem + 1) {
                        loading = true;
                        // page is raised before the request so loadBalance sends the new number;
                        // the callbacks step it back if that page fails.
                        page++;
                        getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        BottomNavigationView bottomNavigation = getActivity().findViewById(R.id.navigation_bottom);
                        // Slides the bottom navigation down by its own height while the progress
                        // bar shows.
                        bottomNavigation.animate().translationY(bottomNavigation.getHeight()).alpha(1.0f).setListener(null);
                        loadBalance();
                    }
                }
            }
        });

        // Starting over resets paging and swaps in a new adapter before loadBalance, so the
        // request captures the new adapter and any answer still on its way for the old one is
        // dropped.
        refreshLayout.setOnRefreshListener(() -> {
            page = firstPage;
            loading = false;
            totalPages = 0;
            totalItemCount = lastVisibleItem = 0;
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            shimmer.startShimmer();

            adapter = new BalanceAdapter();
            loadBalance();
            // The view switches to the new, empty adapter, so rows from the old one are not shown
            // again.
            recyclerView.setAdapter(null);
            recyclerView.setAdapter(adapter);
        });

        rootView.findViewById(R.id.buttonRefresh).setOnClickListener(v -> {
            // Same reset as pull-to-refresh, but it turns the refresh indicator on itself, so the
            // callbacks have it to turn off and the scroll listener stays idle meanwhile.
            refreshLayout.setRefreshing(true);
            page = firstPage;
            loading = false;
            totalPages = 0;
            totalItemCount = lastVisibleItem = 0;
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            shimmer.startShimmer();

            adapter = new BalanceAdapter();
            loadBalance();
            recyclerView.setAdapter(null);
            recyclerView.setAdapter(adapter);
        });

        return rootView;
    }

}
