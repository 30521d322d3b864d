/*
 * Shows testimonials page by page from the API and loads further pages as the user scrolls.
 * loadTestimonials requests the current page and appends each result to the adapter. Two scroll
 * hooks call loadMore when another page exists; loadMore shows the progress bar before
 * loadNextPage advances the page and requests again. The page, totalPages and loading fields are
 * shared by these paths: loading blocks overlapping requests and is cleared when a response or
 * failure arrives.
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

import com.mocipay.v2.R;

import java.util.Map;
import java.util.Objects;

import app.adapter.TestimonialListAdapter;

import app.dialogs.ErrorDialogs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Testimonial;

import app.core.ApiClient;

public class TestimonialActivity extends BaseActivity{
	ApiClient apiClient;
	ProgressBar progressBar;
	NestedScrollView nestedScrollView;
	RecyclerView recyclerView;
	TestimonialListAdapter adapter;
	/**
	 * page is the last requested page and starts at 1. totalPages is 0 until the first response
	 * sets it, so no further page is requested before then.
	 */
	int page = 1, totalPages = 0;
	boolean loading = false;
	LinearLayoutManager layoutManager;
  /**
   * This is how close to the end of the list the last visible item must be before the next page is
   * fetched.
   */
  int loadThreshold = 1;
  int totalItemCount = 0, lastVisibleItem = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testimonial_activity);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
		if(getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		apiClient = new ApiClient(TestimonialActivity.this);
		SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(() -> reloadActivity());
		progressBar = findViewById(R.id.progressBar);
		nestedScrollView = findViewById(R.id.nestedScrollView);
		recyclerView = findViewById(R.id.recyclerView);
		layoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		adapter = new TestimonialListAdapter();
		recyclerView.setAdapter(adapter);
		nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(view, scrollX, scrollY, oldScrollX, oldScrollY));
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // List does not fill the scroll view yet: keep loading pages
        if (
        	page < totalPages && !loading && 
        	recyclerView.getHeight() <= nestedScrollView.getHeight()
        ) {
          // loading is set before loadMore so that further scroll callbacks during the request
          // skip this branch.
          loading = true;
          loadMore();
        }
      }
    });
		loadTestimonials();
	}

	private void onNavigationClick(View v){
		onBackPressed();
	}

	private void reloadActivity() {
		startActivity(getIntent());
		finish();
	}

	private void onScrollChanged(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY){
		// Scrolled to the bottom: fetch the next page if one is left
		if (scrollY == (view.getChildAt(0).getMeasuredHeight() - view.getMeasuredHeight())) {
			totalItemCount = layoutManager.getItemCount();
			lastVisibleItem = layoutManager.findLastVisibleItemPosition();

			// With a threshold of 1 and 10 items, the last visible position must be at least 9,
			// the last item, for 10 <= 9 + 1 to hold.
			if (page < totalPages && !loading && totalItemCount <= lastVisibleItem + loadThreshold) {
				loading = true;
				loadMore();
			}
		} 
	}

	private void loadMore(){
		progressBar.setVisibility(View.VISIBLE);
		// Posting defers the page change until after the progress bar is shown, so the scroll to
		// the bottom includes it.
		progressBar.post(() -> loadNextPage());
	}

	private void loadNextPage(){
		nestedScrollView.fullScroll(View.FOCUS_DOWN);
		page++;
		loadTestimonials();
	}

	private void loadTestimonials(){
		Map<String, String> params = session.buildRequestParams();
		params.put("requests[testimonial][page]", String.valueOf(page));
    apiClient.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
      @Override
      public void onSuccess(String response) {
        // progressLayout covers the screen only for the first page; later pages use the small
        // progressBar.
        if(page == 1){ findViewById(R.id.progressLayout).setVisibility(View.GONE); }
        try{
          JSONObject json = new JSONObject(response);
          if(json.getBoolean("success")){
          	JSONObject jsonData = json.getJSONObject("testimonial");
          	// totalPages is refreshed from every response, so the page < totalPages checks always
          	// use the server's latest count.
          	totalPages = jsonData.getInt("pages");
          	JSONArray jsonResults = jsonData.getJSONArray("results");
          	for(int i = 0; i < jsonResults.length(); i++){
          		JSONObject jsonObject = jsonResults.getJSONObject(i);
          		Testimonial testimonial = new Testimonial();
          		testimonial.setIsUser(jsonObject.getBoolean("is_user"));
          		testimonial.setName(jsonObject.getString("name"));
          		testimonial.setPhone(jsonObject.getString("phone"));
          		testimonial.setMessage(jsonObject.getString("message"));
          		testimonial.setDate(jsonObject.getString("date"));
          		adapter.addTestimonial(testimonial);
          	}
          } else {
	          ErrorDialogs.showError(context, json.getString("message"), false);
          }
        } catch(JSONException e){
        	ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
        }
        // This is reached after a success, a server error or a parse error alike, so a bad
        // response never leaves loading stuck at true.
        loading = false;
        progressBar.setVisibility(View.GONE);
      }

      @Override
      public void onFailure(String error) {
        if(page == 1){
          findViewById(R.id.progressLayout).setVisibility(View.GONE);
        } else {
        	// A failed later page is rolled back, so the next scroll to the bottom requests the
        	// same page again.
        	page = (page - 1);
        }
        ErrorDialogs.showError(context, error, false);
        loading = false;
        progressBar.setVisibility(View.GONE);
      }
    });
	}
}
