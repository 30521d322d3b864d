/*
 * Shows a single blog post selected by the launching intent's "id" or "slug" extra. onCreate puts
 * placeholder toolbar text from any title, author and date extras, then calls fetchPost. fetchPost
 * asks for the post and the category list together; on exactly one result it fills post and
 * categories and calls bindPost. bindPost reveals the content with an animation, loads the post
 * HTML into a WebView, and adds one button per matching category that opens the blog list filtered
 * to it. Every error path shows a toast and leaves through onBackPressed, which also plays the
 * exit transition.
 */
package com.w38s;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.core.ApiClient;
import app.core.JsBridge;
import app.core.ToastHelper;
import app.model.AppPrefs;
import app.model.BlogCategory;
import app.model.BlogPost;

import com.google.android.material.button.MaterialButton;
import com.mocipay.v2.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogSinglePostActivity extends BaseActivity
{
    /**
     * Filled by fetchPost before bindPost reads it.
     */
    BlogPost post;
    ArrayList<BlogCategory> categories;
    // Category ids as strings, matched against the post's category list
    ArrayList<String> categoryIds;

    /**
     * Slides the blank cover down by its own height over 600 ms, and only when the animation ends
     * shows the content view and removes the cover.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void bindPost()
    {
        View blank = findViewById(R.id.blank);
        blank.animate().translationY(blank.getHeight()).setDuration(600).alpha(1.0f).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                findViewById(R.id.content).setVisibility(View.VISIBLE);
                blank.setVisibility(View.GONE);
            }
        });

        // Built in the same order as categories, so an index found here is also the index into
        // categories; ids 4 and 7 give ["4","7"], and a post category "7" maps to
        // categories.get(1).
        categoryIds = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++)
        {
            categoryIds.add(String.valueOf(categories.get(i).getId()));
        }

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle(post.getTitle());
            // The posted_by string's {AUTHOR} and {DATE} placeholders are replaced with the
            // fetched values, overwriting the placeholder subtitle from onCreate.
            getSupportActionBar().setSubtitle(
                    getResources().getString(R.string.posted_by)
                            .replace("{AUTHOR}", post.getAuthor())
                            .replace("{DATE}", post.getDate())
            );
        }

        WebView webView = findViewById(R.id.webView);
        // The post HTML runs with JavaScript on, and JsBridge is exposed to page scripts under the
        // name "w38s"; the user agent string is set to "WebView".
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(this), "w38s");
        webView.getSettings().setUserAgentString("WebView");
        webView.setWebViewClient(new WebViewClient()
        {
            // Returning true stops the WebView from navigating, so every link is passed to
            // AppPrefs.openUrl and the post stays on screen.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                AppPrefs helper = AppPrefs.getInstance(view.getContext());
                helper.openUrl(url);

                return true;
            }
        });
        session.loadHtmlContent(this, webView, post.getContent());

        ViewGroup category = findViewById(R.id.category);
        // A post with no categories gets a single "uncategorized" button, which opens the list
        // with that literal filter value.
        if (post.getCategories().size() == 0)
        {
            @SuppressLint("InflateParams") MaterialButton button = (MaterialButton) View.inflate(context, R.layout.category, null);
            button.setText(R.string.uncategorized);
            button.setOnClickListener(this::onUncategorizedClick);
            category.addView(button);
        }
        else
        {
            for (int i = 0; i < post.getCategories().size(); i++)
            {
                // Post categories whose id is not in the fetched category list get no button.
                int position = categoryIds.indexOf(post.getCategories().get(i));
                if (position >= 0)
                {
                    @SuppressLint("InflateParams") MaterialButton button = (MaterialButton) View.inflate(context, R.layout.category, null);
                    button.setText(categories.get(position).getName());
                    button.setOnClickListener((v) -> onCategoryClick(position, v));
                    category.addView(button);
                }
            }
        }
    }

    /**
     * type "slug" sends the value as the slug key, and any other type sends it as the id key; the
     * category list is always requested too, since bindPost needs it to label the buttons.
     */
    private void fetchPost(String value, String type)
    {
        AppPrefs appPrefs = AppPrefs.getInstance(this);
        Map<String, String> params = appPrefs.buildRequestParams();
        params.put("requests[0]", "blog_category");
        params.put((type.equals("slug") ? "requests[blog][slug]" : "requests[blog][id]"), value);

        ApiClient client = new ApiClient(this);
        client.request(appPrefs.buildApiUrl("get"), params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(String body)
            {
                try
                {
                    JSONObject nodes = new JSONObject(body);
                    boolean success = nodes.getBoolean("success");

                    if (success)
                    {
                        if (nodes.has("blog_category"))
                        {
                            JSONArray categories = nodes.getJSONObject("blog_category").getJSONArray("results");
                            BlogSinglePostActivity.this.categories = new ArrayList<>();
                            for (int i = 0; i < categories.length(); i++)
                            {
                                JSONObject obj = categories.getJSONObject(i);

                                BlogCategory blogCategory = new BlogCategory();
                                blogCategory.setId(obj.getInt("id"));
                                blogCategory.setName(obj.getString("name"));
                                blogCategory.setSlug(obj.getString("slug"));
                                blogCategory.setTotalPosts(obj.getInt("total_posts"));

                                BlogSinglePostActivity.this.categories.add(blogCategory);
                            }
                        }

                        JSONArray results = nodes.getJSONObject("blog").getJSONArray("results");

                        // Exactly one post is required; zero or several results are treated as an
                        // error.
                        if (results.length() == 1)
                        {
                            JSONObject obj = results.getJSONObject(0);

                            BlogSinglePostActivity.this.post = new BlogPost();
                            BlogSinglePostActivity.this.post.setId(obj.getInt("id"));
                            BlogSinglePostActivity.this.post.setTitle(obj.getString("title"));
                            BlogSinglePostActivity.this.post.setContent(obj.getString("content"));
                            BlogSinglePostActivity.this.post.setSlug(obj.getString("slug"));
                            BlogSinglePostActivity.this.post.setAuthor(obj.getString("author"));
                            BlogSinglePostActivity.this.post.setThumbnail(obj.getString("thumbnail"));
                            JSONArray categories = obj.getJSONArray("category");
                            ArrayList<String> categoryName = new ArrayList<>();
                            for (int j = 0; j < categories.length(); j++)
                            {
                                categoryName.add(categories.getString(j));
                            }
                            BlogSinglePostActivity.this.post.setCategories(categoryName);
                            BlogSinglePostActivity.this.post.setTotalComments(obj.getInt("total_comments"));
                            BlogSinglePostActivity.this.post.setDate(obj.getString("date"));

                            bindPost();
                            // Returning here skips the onBackPressed below, which every other
                            // outcome of this callback reaches.
                            return;
                        }
                        else
                        {
                            ToastHelper.makeToast(context, getResources().getString(R.string.error), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                        }
                    }
                    else
                    {
                        ToastHelper.makeToast(
                                context,
                                nodes.getString("message"),
                                Toast.LENGTH_SHORT,
                                ToastHelper.TYPE_ERROR
                        ).show();
                    }
                }
                catch (JSONException e)
                {
                    ToastHelper.makeToast(
                            context,
                            e.getMessage(),
                            Toast.LENGTH_SHORT,
                            ToastHelper.TYPE_ERROR
                    ).show();
                }

                // Reached after a toast for a wrong result count, a success false response or a
                // parse error, and closes the screen.
                onBackPressed();
            }

            @Override
            public void onFailure(String error)
            {
                ToastHelper.makeToast(
                        context,
                        error,
                        Toast.LENGTH_SHORT,
                        ToastHelper.TYPE_ERROR
                ).show();

                onBackPressed();
            }
        });
    }

    /**
     * Opens the list filtered to posts without a category and finishes this screen, so the post is
     * replaced rather than kept beneath the list.
     */
    private void onUncategorizedClick(View v)
    {
        Intent intent = new Intent(context, BlogActivity.class);
        intent.putExtra("category", "uncategorized");
        startActivity(intent);
        finish();
    }

    /**
     * position indexes categories, as matched through categoryIds in bindPost; the list is
     * filtered by that category's slug.
     */
    private void onCategoryClick(int position, View v)
    {
        Intent intent = new Intent(context, BlogActivity.class);
        intent.putExtra("category", categories.get(position).getSlug());
        startActivity(intent);
        finish();
    }

    private void onNavigateBack(View v)
    {
        onBackPressed();
    }

    /**
     * Both the user's back action and every error exit come through here, so the slide-right
     * transition plays in all cases.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Plays the slide-left entry transition and shows the title and subtitle from extras, or the
     * dot3 placeholder, until fetchPost replaces them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_single_post_activity);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        Intent intent = getIntent();

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (intent.getStringExtra("title") != null)
            {
                getSupportActionBar().setTitle(intent.getStringExtra("title"));
            }
            else
            {
                getSupportActionBar().setTitle(R.string.dot3);
            }

            // A subtitle is built only when both author and date are given, so the requireNonNull
            // calls below cannot throw.
            if (intent.getStringExtra("author") != null && intent.getStringExtra("date") != null)
            {
                getSupportActionBar().setSubtitle(
                        getResources().getString(R.string.posted_by)
                                .replace("{AUTHOR}", Objects.requireNonNull(intent.getStringExtra("author")))
                                .replace("{DATE}", Objects.requireNonNull(intent.getStringExtra("date")))
                );
            }
            else
            {
                getSupportActionBar().setSubtitle(R.string.dot3);
            }
        }

        String value;
        String type = "id";

        // An id of 0 counts as absent because 0 is also the default; a non-zero id wins over a
        // slug, so id 12 with slug "x" fetches by id "12".
        if (intent.getIntExtra("id", 0) != 0)
        {
            value = String.valueOf(intent.getIntExtra("id", 0));
        }
        else if (intent.getStringExtra("slug") != null)
        {
            type = "slug";
            value = intent.getStringExtra("slug");
        }
        else
        {
            // With neither id nor slug there is nothing to fetch, so the screen closes and the
            // return skips fetchPost.
            ToastHelper.makeToast(context, getResources().getString(R.string.error), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            onBackPressed();
            return;
        }

        fetchPost(value, type);
    }
}
