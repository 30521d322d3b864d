/*
 * Builds a server-defined page made of a header, two menu buttons, a list of linked entries and an
 * optional bottom navigation bar. onCreate sends the user to login when no session is stored;
 * otherwise it reads the "id" extra and passes it to loadMenuListPage, which asks the "get"
 * endpoint for that page. The nested results object goes to populatePage, which stops the loading
 * shimmer and fills each view. Header buttons, menu buttons and list rows each open the URL paired
 * with their label through session.openUrl. Failed or malformed replies end in a toast or an error
 * dialog, in closing the screen, or in both.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.mocipay.v2.R;
import com.squareup.picasso.Picasso;

import java.util.Map;

import app.adapter.NotificationsAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.NotificationItem;

import app.dialogs.ErrorDialogs;

import app.core.ApiClient;
import app.core.BottomNavHelper;
import app.core.NavigationHelper;
import app.core.ToastHelper;

public class MenuListPageActivity extends BaseActivity {

    /**
     * Kept as a field because populatePage attaches the back-navigation listener to it after the
     * reply arrives.
     */
    Toolbar toolbar;

    /**
     * Expects results with title, header, items and options keys; any missing key or wrong type
     * throws JSONException, and the caller turns that into a toast and closes the screen.
     */
    private void populatePage(JSONObject option) throws JSONException {
        ShimmerFrameLayout shimmerFrameLayout = findViewById(R.id.shimmer);
        shimmerFrameLayout.stopShimmer();
        shimmerFrameLayout.setVisibility(View.GONE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(option.getString("title"));
        }

        JSONObject headerObj = option.getJSONObject("header");
        ImageView icon = findViewById(R.id.icon);
        // An empty icon string leaves the image view at its layout visibility; a failed load shows
        // the broken-image drawable instead.
        if (!headerObj.getString("icon").isEmpty()) {
            Picasso.get()
                    .load(headerObj.getString("icon"))
                    .error(R.drawable.image_broken)
                    .into(icon);
            icon.setVisibility(View.VISIBLE);
        }

        TextView label = findViewById(R.id.label);
        // The header text array needs at least two entries: index 0 is the label and index 1 the
        // summary.
        label.setText(headerObj.getJSONArray("text").getString(0));

        TextView summary = findViewById(R.id.summary);
        summary.setText(headerObj.getJSONArray("text").getString(1));

        // The button is optional and shown only when present; its array holds the caption at index
        // 0 and, read on click, the URL at index 1.
        if (headerObj.has("button")) {
            MaterialButton button = findViewById(R.id.button);
            button.setText(headerObj.getJSONArray("button").getString(0));
            button.setOnClickListener((view) -> onButtonClick(headerObj, view));
            button.setVisibility(View.VISIBLE);
        }

        // The menu array must hold two pairs of caption and URL; for [["A","u1"],["B","u2"]],
        // menu1 reads "A" and opens u1, and menu2 reads "B" and opens u2. Both buttons are enabled
        // only here, once the data has arrived.
        JSONArray menuGroup = headerObj.getJSONArray("menu");
        MaterialButton menu1 = findViewById(R.id.menu1);
        menu1.setText(menuGroup.getJSONArray(0).getString(0));
        menu1.setEnabled(true);
        menu1.setOnClickListener((view) -> onMenu1Click(menuGroup, view));

        MaterialButton menu2 = findViewById(R.id.menu2);
        menu2.setText(menuGroup.getJSONArray(1).getString(0));
        menu2.setEnabled(true);
        menu2.setOnClickListener((view) -> onMenu2Click(menuGroup, view));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        NotificationsAdapter notificationAdapter = new NotificationsAdapter();
        notificationAdapter.setOnItemClickListener((view, position) -> onItemClick(notificationAdapter, position));
        recyclerView.setAdapter(notificationAdapter);

        // Every entry needs icon, label, summary and url strings; items keep the server's order,
        // and an empty array leaves the list empty.
        JSONArray options = option.getJSONArray("items");
        for (int i = 0; i != options.length(); i++) {
            JSONObject list = options.getJSONObject(i);

            NotificationItem notificationItem = new NotificationItem();
            notificationItem.setIcon(list.getString("icon"));
            notificationItem.setLabel(list.getString("label"));
            notificationItem.setSummary(list.getString("summary"));
            notificationItem.setUrl(list.getString("url"));
            notificationAdapter.addItem(notificationItem);
        }

        JSONObject viewOptions = option.getJSONObject("options");
        // Without show_back_btn the toolbar gets no navigation listener and no up arrow.
        if (viewOptions.getBoolean("show_back_btn")) {
            toolbar.setNavigationOnClickListener((view) -> onBackClick(view));
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        BottomNavigationView navigationView = findViewById(R.id.navigation_bottom);
        // The bar appears only when the page asks for it and the hide_bottom_menu config value is
        // not true; false is assumed when it is unset.
        if (viewOptions.getBoolean("show_bottom_nav") && !(Boolean)session.getConfigValue("hide_bottom_menu", false)) {

            Menu menu = navigationView.getMenu();
            menu.findItem(R.id.navb_home).setChecked(true);

            // A stored custom_bottom_menu JSON is applied through BottomNavHelper; if it does not
            // parse, the error is only logged and the menu is left as inflated.
            if (session.getPrefs().getString("custom_bottom_menu", null) != null) {
                try {
                    JSONObject customBottomMenu = new JSONObject(session.getPrefs().getString("custom_bottom_menu", "{}"));
                    BottomNavHelper.setupBottomNav(context, navigationView, customBottomMenu);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The font is applied after any custom setup, so every item in the menu at this point
            // gets it, custom ones included.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                this.applyMenuFont(item);
            }

            navigationView.setVisibility(View.VISIBLE);
        } else {
            // When the bar stays hidden, the content's padding is set to zero on all sides.
            View content = findViewById(R.id.content);
            content.setPadding(0, 0, 0, 0);
        }
    }

    private void loadMenuListPage(String pageId) {
        Map<String,String> params = session.buildRequestParams();
        // The page id travels as a nested form key, and the reply carries a matching
        // menu_list_page object with its own success flag and results.
        params.put("requests[menu_list_page][id]", pageId);

        String url = session.buildApiUrl("get");
        new ApiClient(this).request(url, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // A false top-level success only shows a dialog and keeps the screen open;
                    // every other failure path below closes it.
                    if (result.getBoolean("success")) {
                        if (result.has("menu_list_page")) {
                            if (result.getJSONObject("menu_list_page").getBoolean("success")) {
                                JSONObject option = result.getJSONObject("menu_list_page").getJSONObject("results");
                                populatePage(option);
                            } else {
                                ToastHelper.makeToast(context, result.getJSONObject("menu_list_page").getString("message"), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                                onBackPressed();
                                finish();
                            }
                        } else {
                            onBackPressed();
                            finish();
                        }
                    } else {
                        ErrorDialogs.showError(context, result.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ToastHelper.makeToast(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                    onBackPressed();
                    finish();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                ToastHelper.makeToast(context, errorMessage, Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                onBackPressed();
                MenuListPageActivity.this.finish();
            }
        });
    }

    /**
     * The URL is read from the button array at click time; a malformed entry is only logged, and
     * the click does nothing.
     */
    private void onButtonClick(JSONObject headerObj, View view) {
        try {
            session.openUrl(headerObj.getJSONArray("button").getString(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onMenu1Click(JSONArray menuGroup, View view) {
        try {
            session.openUrl(menuGroup.getJSONArray(0).getString(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void onMenu2Click(JSONArray menuGroup, View view) {
        try {
            session.openUrl(menuGroup.getJSONArray(1).getString(1));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The position given by the adapter selects the item, and its stored url is opened.
     */
    private void onItemClick(NotificationsAdapter adapter, int position) {
        NotificationItem notificationItem = adapter.getItem(position);
        session.openUrl(notificationItem.getUrl());
    }

    private void onBackClick(View view) {
        onBackPressed();
    }


    public void menuClickListener(MenuItem item) {
        // Hands the tapped bottom-bar item and this activity to NavigationHelper.
        NavigationHelper.navigateFromBottomMenu(this, item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.menu_list_page_activity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Without a stored username or token the page is not loaded: the screen closes, login
        // opens, and the return skips the request.
        if (session.getUsername().isEmpty() || session.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        // A missing id extra leaves nothing to load, so the screen is left at once.
        String id = getIntent().getStringExtra("id");
        if (id != null) {
            loadMenuListPage(id);
        } else {
            onBackPressed();
            finish();
        }
    }

}
