/*
 * Shows a paged list of blog posts from the API, optionally narrowed to the category passed in the
 * launching intent's "category" extra. loadPosts requests the current page, turns the JSON
 * response into BlogPost and BlogCategory objects, and appends them to the adapter. Two scroll
 * listeners detect when the end of the list is reached and call startLoadMore, which posts
 * loadNextPage; that method bumps page and calls loadPosts again. The page, totalPages and loading
 * fields are shared by the listeners and the request callbacks, so only one request runs at a time
 * and no page past the last is asked for. Pull-to-refresh relaunches the activity with the same
 * intent.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.BlogAdapter;
import app.core.ApiClient;
import app.dialogs.ErrorDialogs;
import app.model.BlogCategory;
import app.model.BlogPost;

import com.mocipay.v2.R;

import app.decoration.DividerDecoration;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogActivity extends BaseActivity
{
    ApiClient client;
    BlogAdapter adapter;
    NestedScrollView nestedScrollView;
    RecyclerView recyclerView;
    ProgressBar progressBar;

    /**
     * One-based number of the page most recently requested; onFailure steps it back so a failed
     * page is asked for again on the next scroll.
     */
    int page = 1;
    /**
     * Replaced by the "pages" value of each successful response; while it is still 0, every page <
     * totalPages check is false, so no next page is requested before the first response arrives.
     */
    int totalPages = 0;
    /**
     * Set by startLoadMore and cleared when either callback finishes, so scroll events during a
     * pending request do not start a second one.
     */
    boolean loading = false;

    /**
     * How close to the end the last visible item must be for onScroll to load more; with 1,
     * itemCount 10 triggers once position 9, the final item, is visible.
     */
    int loadThreshold = 1;
    int totalItemCount = 0;
    int lastVisibleItem = 0;

    /**
     * Sets up the toolbar, pull-to-refresh, and the RecyclerView inside a NestedScrollView with
     * both scroll listeners, then requests page 1.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        client = new ApiClient(this);

        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Refresh does not clear the adapter here; reload restarts the activity, which resets
        // page, totalPages and the list together.
        swipeRefreshLayout.setOnRefreshListener(this::reload);

        nestedScrollView = findViewById(R.id.nestedScrollView);
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(this, 1));
        adapter = new BlogAdapter();
        recyclerView.setAdapter(adapter);

        // The cast picks the NestedScrollView listener type for the lambda; scroll changes of the
        // outer view drive paging because the inner list is laid out at full height.
        nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> onScroll(layoutManager, v, scrollX, scrollY, oldScrollX, oldScrollY));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // Karena NestedScrollView, maka harus manual check disini untuk onScroll
                if (page < totalPages && !loading)
                {
                    // When the whole list fits inside the scroll view, the outer view cannot
                    // scroll and onScroll never fires, so the next page is loaded straight away.
                    if (recyclerView.getHeight() <= nestedScrollView.getHeight())
                    {
                        startLoadMore();
                    }
                }
            }
        });

        loadPosts();
    }

    private void loadPosts()
    {
        Map<String, String> params = session.buildRequestParams();
        // Categories are asked for only while the adapter has none, so later page requests leave
        // out "requests[0]".
        if (adapter.getCategories() == null)
        {
            params.put("requests[0]", "blog_category");
        }
        params.put("requests[blog][page]", String.valueOf(page));
        // The filter is whatever the extra holds, for example a category slug or the
        // "uncategorized" value that BlogSinglePostActivity sends.
        if (getIntent().getStringExtra("category") != null)
        {
            params.put("requests[blog][category]", getIntent().getStringExtra("category"));
        }

        client.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(String body)
            {
                // The full-screen progress layout covers only the first load; later pages use the
                // small progressBar instead.
                if (page == 1)
                {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }

                try
                {
                    JSONObject nodes = new JSONObject(body);
                    boolean success = nodes.getBoolean("success");

                    if (success)
                    {
                        if (nodes.has("blog_category"))
                        {
                            ArrayList<BlogCategory> data = new ArrayList<>();

                            JSONArray categories = nodes.getJSONObject("blog_category").getJSONArray("results");
                            for (int i = 0; i < categories.length(); i++)
                            {
                                JSONObject obj = categories.getJSONObject(i);

                                BlogCategory blogCategory = new BlogCategory();
                                blogCategory.setId(obj.getInt("id"));
                                blogCategory.setName(obj.getString("name"));
                                blogCategory.setSlug(obj.getString("slug"));
                                blogCategory.setTotalPosts(obj.getInt("total_posts"));

                                data.add(blogCategory);
                            }

                            adapter.setCategories(data);
                        }

                        // Read from every successful response, so the paging limit follows the
                        // server's latest count.
                        totalPages = nodes.getJSONObject("blog").getInt("pages");
                        JSONArray results = nodes.getJSONObject("blog").getJSONArray("results");
                        for (int i = 0; i < results.length(); i++)
                        {
                            JSONObject obj = results.getJSONObject(i);

                            BlogPost data = new BlogPost();
                            data.setId(obj.getInt("id"));
                            data.setTitle(obj.getString("title"));
                            data.setContent(obj.getString("content"));
                            data.setSlug(obj.getString("slug"));
                            data.setAuthor(obj.getString("author"));
                            data.setThumbnail(obj.getString("thumbnail"));
                            JSONArray categories = obj.getJSONArray("category");
                            ArrayList<String> categoryName = new ArrayList<>();
                            for (int j = 0; j < categories.length(); j++)
                            {
                                categoryName.add(categories.getString(j));
                            }
                            data.setCategories(categoryName);
                            data.setTotalComments(obj.getInt("total_comments"));
                            data.setDate(obj.getString("date"));

                            // Posts are appended, so the adapter accumulates all loaded pages in
                            // order.
                            adapter.addPost(data);
                        }
                    }
                    else
                    {
                        ErrorDialogs.showError(context, nodes.getString("message"), false);
                    }
                }
                catch (JSONException e)
                {
                    // Objects.requireNonNull throws if the exception has no message.
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }

                // Cleared on every success-path outcome, including server errors and parse errors,
                // so scrolling can trigger a request again.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String error)
            {
                if (page == 1)
                {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                else
                {
                    // Undoes the increment from loadNextPage so the same page is retried; page 1
                    // is never decremented because it is not requested through loadNextPage.
                    page--;
                }
                ErrorDialogs.showError(context, error, false);

                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Scrolls the outer view to its bottom, then advances page before requesting it; onFailure
     * relies on this increment having happened.
     */
    private void loadNextPage()
    {
        nestedScrollView.fullScroll(View.FOCUS_DOWN);
        page++;
        loadPosts();
    }

    /**
     * Relaunching with the same intent keeps the category filter while every field starts fresh;
     * finish removes the old instance from the back stack.
     */
    private void reload()
    {
        startActivity(getIntent());
        finish();
    }

    /**
     * Fires only when scrollY equals the content height minus the viewport height, i.e. the view
     * is scrolled fully down; for example, content 3000 px and viewport 1000 px match only at
     * scrollY 2000.
     */
    private void onScroll(LinearLayoutManager layoutManager, NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY)
    {
        // Pastikan isLastItemDisplaying dulu, baru load next page
        if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()))
        {
            totalItemCount = layoutManager.getItemCount();
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            if (page < totalPages && !loading)
            {
                if (totalItemCount <= (lastVisibleItem + loadThreshold))
                {
                    startLoadMore();
                }
            }
        }
    }

    /**
     * loading is set before the request is posted so scroll events arriving in between are
     * ignored; loadNextPage then runs on a later pass of the UI message queue.
     */
    private void startLoadMore()
    {
        loading = true;

        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(this::loadNextPage);
    }
}
