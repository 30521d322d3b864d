/*
 * Shows the terms of service fetched from the API in a WebView, or falls back to opening the terms
 * URL outside the app. onCreate requests "tos". When content comes back, it installs a
 * WebViewClient and loads the HTML through session.loadHtmlContent. When the content is empty or
 * the request fails, it opens the external page and finishes; when the server reports no success,
 * it shows the error message. Swipe to refresh restarts the activity to fetch the terms again.
 */
package com.w38s;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mocipay.v2.R;

import java.util.Map;
import java.util.Objects;

import app.dialogs.ErrorDialogs;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ApiClient;

public class TosActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tos_activity);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(view -> onBackNavigationClick(view));
		if(getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(() -> reloadActivity());

		RelativeLayout progressLayout = findViewById(R.id.progressLayout);
		WebView webView = findViewById(R.id.webView);
		Map<String, String> params = session.buildRequestParams();
    params.put("requests[0]", "tos");
    new ApiClient(TosActivity.this).request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
      @Override
      public void onSuccess(String response) {
        try{
          JSONObject json = new JSONObject(response);
          if(json.getBoolean("success")){
          	JSONObject jsonData = json.getJSONObject("tos");
          	String content = jsonData.getString("content");
          	// No inline content: open the terms page externally instead
          	if(content.isEmpty() || content.equals("null")){
          		session.openUrl(session.resolveUrl("tos"));
          		finish();
          	} else {
		          webView.setWebViewClient(new WebViewClient() {

		          	@Override
		            public void onPageFinished(WebView view, String url) {
		              // When the page finishes, the loading overlay slides down by its own height
		              // over 600 ms. The WebView is shown and the overlay removed only when that
		              // animation ends.
		              progressLayout.animate().translationY(progressLayout.getHeight()).alpha(1.0f)
		                  .setDuration(600).setListener(new Animator.AnimatorListener() {
		                    @Override
		                    public void onAnimationCancel(Animator animator) {
		                    }

		                    @Override
		                    public void onAnimationEnd(Animator animator) {
		                    	webView.setVisibility(View.VISIBLE);
		                      progressLayout.setVisibility(View.GONE);
		                    }

		                    @Override
		                    public void onAnimationRepeat(Animator animator) {
		                    }

		                    @Override
		                    public void onAnimationStart(Animator animator) {
		                    }
		                  });
		            }

		            @Override
		            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		              // Any resource or HTTP error hides the overlay and shows a connection error,
		              // leaving the WebView as it was.
		              progressLayout.setVisibility(View.GONE);
		              ErrorDialogs.showError(context, getString(R.string.error_connecting), false);
		            }

		            @Override
		            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse res) {
		              progressLayout.setVisibility(View.GONE);
		              ErrorDialogs.showError(context, getString(R.string.error_connecting), false);
		            }

		            @Override
		            public boolean shouldOverrideUrlLoading(WebView view, String url) {
		            	session.openUrl(url);
		            	return true;
		            }
		          });
		          // The user agent is replaced with the plain string "WebView" before the content
		          // loads.
		          webView.getSettings().setUserAgentString("WebView");
		          session.loadHtmlContent(TosActivity.this, webView, content);
          	}
          } else {
          	progressLayout.setVisibility(View.GONE);
		        ErrorDialogs.showError(context, json.getString("message"), true);
          }
        } catch(JSONException e){
        	ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
        }
      }

      @Override
      public void onFailure(String error) {
      	// A failed request takes the same fallback as empty content: it opens the external terms
      	// page and closes this screen.
      	session.openUrl(session.resolveUrl("tos"));
      	finish();
      }
    });
	}

	private void onBackNavigationClick(View v){
		onBackPressed();
	}

	/**
	 * Restarting with the same intent runs onCreate again, which requests the terms anew.
	 */
	private void reloadActivity() {
		startActivity(getIntent());
		finish();
	}
}
