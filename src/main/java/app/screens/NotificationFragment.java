/*
 * Shows a paged list of notifications for one status inside a NestedScrollView, loading the next
 * page when the scroll view reaches its bottom or when the list is too short to scroll.
 * loadNotifications sends each list request with the current page, and its callbacks append rows,
 * record totalPages and clear loading. page, totalPages and loading are shared by the two scroll
 * handlers and onRefresh. Tapping a row opens a dialog with its title, subtitle and message and,
 * for an unread notification, asks the server to mark it read, updating the row when that
 * succeeds. Pull-to-refresh clears the list and starts again from page one.
 */
package app.screens;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mocipay.v2.R;

import app.adapter.NotificationsAdapter;
import app.decoration.DividerDecoration;
import app.dialogs.AlertDialogBuilder;
import app.dialogs.ErrorDialogs;
import app.model.AppPrefs;
import app.model.NotificationItem;
import app.core.ApiClient;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationFragment extends Fragment {

    /**
     * Sent as the notifications status filter on every list request.
     */
    private final int status;
    private View rootView;
    private NestedScrollView scrollView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    /**
     * Made once from the activity given to the constructor and used for every list request;
     * markAsRead makes its own client.
     */
    private final ApiClient requestClient;
    private final AppPrefs session = AppPrefs.getInstance(getContext());
    private int page, totalPages, lastVisibleItem, totalItemCount, visibleThreshold;
    /**
     * Adapter and layout manager are made in the constructor, so they and their rows belong to the
     * fragment rather than to one view.
     */
    private final NotificationsAdapter adapter;
    private boolean loading;
    private final LinearLayoutManager layoutManager;

    public NotificationFragment(Activity activity, int status) {
        requestClient = new ApiClient(activity);
        adapter = new NotificationsAdapter();
        layoutManager = new LinearLayoutManager(getContext());
        resetPaging();
        this.status = status;
    }

    private void loadNotifications() {
        // Parameters are built fresh for each call, so only the base parameters, status and page
        // are sent.
        Map<String, String> requestParams = session.buildRequestParams();
        requestParams.put("requests[notifications][status]", String.valueOf(status));
        requestParams.put("requests[notifications][page]", String.valueOf(page));

        requestClient.request(session.buildApiUrl("get"), requestParams, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                // The full-screen progress layout belongs to the first page only; later pages use
                // the small progress bar.
                if(page == 1) {
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }


                try {
                    JSONObject json = new JSONObject(response);

                    if (json.getBoolean("success")) {

                        JSONObject notifications = json.getJSONObject("notifications");
                        // Read on every answer so the scroll handlers compare against the server's
                        // current page count.
                        totalPages = notifications.getInt("pages");

                        JSONArray results = json.getJSONObject("notifications").getJSONArray("results");
                        for (int i=0; i<results.length(); i++) {
                            JSONObject r = results.getJSONObject(i);
                            NotificationItem item = new NotificationItem();
                            item.setId(r.getInt("id"));
                            item.setTitle(r.getString("title"));
                            item.setMessage(r.getString("message"));
                            item.setLink(r.getString("link"));
                            item.setAlreadyRead(r.getBoolean("is_already_read"));
                            item.setFeedback(r.getBoolean("is_feedback"));
                            item.setForAdmin(r.getBoolean("is_for_admin"));
                            item.setDate(r.getString("date"));
                            adapter.addItem(item);
                        }

                        
                        // An empty later page just appends nothing; only an empty first page shows
                        // the info layout.
                        if(page == 1 && results.length() == 0) {
                            rootView.findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
                        }
                        
                        
                    } else {
                        // A refused later page is stepped back so the next scroll to the bottom
                        // asks for it again; page 1 is never lowered.
                        if (page > 1) page--;
                        ErrorDialogs.showError(rootView.getContext(), json.getString("message"), false);
                    }

                } catch (JSONException e) {
                    Objects.requireNonNull(e.getMessage());
                    ErrorDialogs.showError(rootView.getContext(), e.getMessage(), false);
                }


                // Reached after every outcome of the success callback, including a parse error, so
                // scrolling can ask for pages again; this also ends the loading state set by
                // resetPaging.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String error) {
                if(refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                if(page == 1) {
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                else{
                    // Same step back as for a refused answer: if page 4 fails, page returns to 3.
                    page--;
                }
                ErrorDialogs.showError(rootView.getContext(), error, false);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs on every scroll of the NestedScrollView. The bottom is reached when scrollY equals the
     * content height minus the view height; for example, 2400 px of content in a 1600 px view
     * gives 800.
     */
    private void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        View view = v.getChildAt(0);
        int deltaScrollY = view.getMeasuredHeight() - v.getMeasuredHeight();
        if (scrollY == deltaScrollY){
            totalItemCount = layoutManager.getItemCount();
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            // load the next page once the bottom of the scroll view is reached
            if (page < totalPages && !loading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                // loading is set at once, so later scroll events see it before the posted work
                // runs.
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                // Posting lets the progress bar become visible and laid out first, so fullScroll
                // can bring it into view before the page number is raised and the request sent.
                progressBar.post(()-> {
                    scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                    page++;
                    loadNotifications();
                });
            }
        }
    }

    /**
     * A refresh during a page load is cancelled instead, so the answer meant for the old list is
     * not mixed into the cleared one.
     */
    private void onRefresh() {
        if(loading) {
            refreshLayout.setRefreshing(false);
            return;
        }
        // resetPaging sets loading again, which blocks both scroll handlers until this first page
        // returns.
        resetPaging();
        adapter.clearItems();
        rootView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
        rootView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
        loadNotifications();
    }

    /**
     * Runs on a row click; position indexes both the adapter and the layout manager, so the
     * clicked row's view supplies the icon.
     */
    private void showNotificationDialog(View view, int position) {
        final NotificationItem item = adapter.getItem(position);
        final ImageView icon = layoutManager.findViewByPosition(position).findViewById(R.id.icon);
        
        final View alertView = View.inflate(getContext(), R.layout.dialog_text, null);
        ImageView dialogIcon = alertView.findViewById(R.id.icon);
        // newDrawable gives the dialog its own drawable built from the row icon's shared state,
        // rather than putting the same drawable object in two views.
        dialogIcon.setImageDrawable(icon.getDrawable().getConstantState().newDrawable());

        ((TextView) alertView.findViewById(R.id.title)).setText(item.getTitle());
        ((TextView) alertView.findViewById(R.id.subtitle)).setText(item.getSubtitle());
        ((TextView) alertView.findViewById(R.id.message)).setText(item.getMessage());


        AlertDialogBuilder alert = new AlertDialogBuilder(view.getContext());
        alert.setView(alertView);
        alert.withPositiveButton(R.string.close, (dialog, which) -> onDialogClose(dialog, which));
        alert.withNegativeButton(R.string.goto_page, (dialog, which) -> onGoToPageClicked(item, dialog, which));
        alert.create().show();

        // Only unread items trigger a request, so reopening a read notification sends nothing.
        if(!item.isAlreadyRead()){
            markAsRead(position, item.getId());
        }
    }

    private void onGoToPageClicked(NotificationItem item, DialogInterface dialog, int which) {
        session.openUrl(item.getLink());
    }

    private static void onDialogClose(DialogInterface dialog, int which) {
        
    }

    /**
     * position is the one clicked; on success the item there is flagged read and the adapter is
     * told to redraw that row. A failed request or an unreadable answer leaves the item unread and
     * shows nothing.
     */
    private void markAsRead(final int position, int id) {
        if(getActivity() == null) {
            return;
        }

        AppPrefs api = AppPrefs.getInstance(getContext());
        Map<String, String> params = api.buildRequestParams();
        params.put("id", String.valueOf(id));

        new ApiClient(getActivity()).request(api.buildApiUrl("notifications-mark-as-read"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);

                    if (json.getBoolean("success")) {
                        final NotificationItem item = adapter.getItem(position);
                        item.setAlreadyRead(true);
                        adapter.updateItem(item, position);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    /**
     * Used by the constructor and by onRefresh to return to page one with the page count unknown.
     */
    private void resetPaging() {
        page = 1;
        totalPages = 0;
        loading = true; // desabilita o scroll ate terminar a primeira chamada
        // One row of slack: with 15 rows and lastVisibleItem 14, 15 <= 14 + 1 holds, so the next
        // page loads once the last row is visible.
        visibleThreshold = 1;
        totalItemCount = lastVisibleItem = 0;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A recreated view gets the saved root back, so listeners are not added twice and no
        // second first-page request is sent.
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.notifications_fragment, container, false);

        scrollView = rootView.findViewById(R.id.nestedScrollView);
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        progressBar = rootView.findViewById(R.id.progressBar);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(rootView.getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(this::showNotificationDialog);
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) this::onScrollChanged);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
                // Covers a list that is no taller than the scroll view. The scroll view then has
                // nowhere to go and onScrollChanged never sees a bottom, so this listener asks for
                // the next page instead.
                if(page < totalPages  && !loading && recyclerView.getHeight() <= scrollView.getHeight()) {
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.post(this::loadNextPage);
                }
            }

            private void loadNextPage(){
                scrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                page++;
                loadNotifications();
            }
        });

        refreshLayout.setOnRefreshListener(this::onRefresh);
        // First request; loading stays true from resetPaging until it answers.
        loadNotifications();

        return rootView;
    }

    
}
