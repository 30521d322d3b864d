/*
 * Builds the home screen: a navigation drawer, top and bottom menus, a toolbar chip and a vertical
 * page whose sections come from a JSON array. On creation it first restores cached menus, toolbar
 * settings and the saved main page from session preferences. One batched API request then
 * refreshes account data, menus, popups and config, and writes them back. Page rendering waits
 * until the visible top card has a measured width, because banner sizing depends on cardWidth.
 * renderContents then sends each section, by its id, to a view builder, and product sections fetch
 * their vouchers separately.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.jama.carouselview.CarouselView;
import com.mocipay.v2.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.adapter.HomeCategoryAdapter;
import app.adapter.MenuAdapter;
import app.adapter.ProductHorizontalAdapter;
import app.adapter.ProductListAdapter;

import app.core.ApiClient;
import app.core.BottomNavHelper;
import app.core.NavigationHelper;
import app.core.ToastHelper;

import app.dialogs.AlertDialogBuilder;
import app.dialogs.ErrorDialogs;
import app.dialogs.OptionsBottomSheet;
import app.dialogs.OrderCheckout;

import app.model.BannerItem;
import app.model.MenuEntry;
import app.model.Product;
import app.model.Voucher;

import androidx.activity.result.contract.ActivityResultContracts;
import com.squareup.picasso.Callback;
import ui.LoadingDialog;
import com.jama.carouselview.enums.OffsetType;
import com.jama.carouselview.enums.IndicatorAnimationType;
import com.google.android.material.badge.BadgeDrawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * selectContact and setTextKeepCursor, used by the checkout listeners below, are inherited from
 * the superclass chain. The activity also serves as the NavigationView listener for drawer item
 * clicks.
 */
public class HomeActivity extends ContactPickerActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * First created in onCreate and replaced by a fresh instance in showPrivacyPolicy. Every
     * request in this class goes through it, so no section builder may run before onCreate assigns
     * it.
     */
    ApiClient apiClient;
    /**
     * Position of the last unselected tab. onTabSelected compares it with the new position to pick
     * the slide direction. It is shared by every tabs section on the page.
     */
    int selectedTab;
    /**
     * Loaded from the session in onCreate. addCategory copies these when a category entry has no
     * contents of its own.
     */
    ArrayList<Product> categories;
    Menu drawerMenu;
    TextView navHeaderName, navHeaderEmail;
    /**
     * Null until onCreateOptionsMenu runs. The account response styles and shows the toolbar chip
     * only when this is already set.
     */
    MenuItem toolbarButton;
    /**
     * Snapshot of the session's layout settings, taken in onCreate. The horizontal product builder
     * reads these copies to choose which measured width applies. The show/hide button updates the
     * session, not these fields.
     */
    String displayMode;
    boolean imagesHidden, showHideEnabled;
    /**
     * Measured once per activity and shared by all horizontal product sections. The first section
     * to get a non-zero frame or shimmer width stores it, and later sections reuse the stored
     * value. Zero means not yet measured.
     */
    int gridWidth, listWidth;
    /**
     * Pixel width of whichever top card is visible. It is set before the page renders, and
     * createBannerView shrinks any banner wider than this.
     */
    long cardWidth;
    Menu topNavMenu;
    /**
     * Cap on product ids sent per section request. For example, 12 ids send only the first 10, and
     * the vertical builder then shows a view-more button.
     */
    final int maxItems = 10;
    /**
     * True for 2000 ms after a first back press. A second press inside that window exits.
     */
    boolean exitPending = false;
    ActivityResultLauncher<String[]> notificationPermissionLauncher;
    /**
     * Compared with pendingPermissionCode so checkNotificationPermission only reacts to a request
     * launched in onCreate. pendingPermissionCode stays -1 when no request was made.
     */
    static int permissionRequestCode;
    int pendingPermissionCode = -1;
    /**
     * categoriesAdded is set by addCategories, and categorySectionShown by any category entry.
     * fetchConfig compares them with the xproducts show flag and restarts the activity when they
     * disagree.
     */
    boolean categoriesAdded = false;
    boolean categorySectionShown = false;

    @SuppressLint({"NotifyDataSetChanged"})
    private View createHorizontalProductView(final String title, final List<Integer> productId)  {
        View view = View.inflate(this.context, R.layout.home_product_content_horizontal, null);
        TextView textView = view.findViewById(R.id.title);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        final ShimmerFrameLayout shimmer = view.findViewById(R.id.shimmer);
        final FrameLayout frameLayout = view.findViewById(R.id.frameLayout);
        textView.setText(title);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context,
                RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final ProductHorizontalAdapter adapter = new ProductHorizontalAdapter(HomeActivity.this);
        // The adapter gets the full id count and the threshold maxItems, although only the first
        // maxItems ids are requested below. The more action passes the full list on.
        adapter.setItemCount(productId.size());
        adapter.setThreshold(maxItems);
        // List mode item width comes from the shimmer placeholder
        shimmer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A layout pass can run before the shimmer has a size, so the listener stays
                // registered until a non-zero width can be stored.
                if (listWidth == 0) {
                    if (shimmer.getWidth() != 0) {
                        listWidth = shimmer.getWidth();
                        shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // listWidth applies unless displayMode is grid and imagesHidden is true.
                        // That is exactly the case the frame listener below handles, so each
                        // section takes its width from one of the two listeners.
                        if (!displayMode.equals("grid") || !imagesHidden) {
                            adapter.setItemWidth(listWidth);
                            // Vouchers usually arrive later through the request callback. An
                            // adapter with no items needs no rebind yet.
                            if (adapter.getItemCount() != 0)
                               adapter.notifyDataSetChanged();
                        }
                    }
                }else {
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!displayMode.equals("grid") || !imagesHidden) {
                        adapter.setItemWidth(listWidth);
                        if (adapter.getItemCount() != 0)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // Grid mode item width comes from the surrounding frame
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Same pattern as the shimmer listener, but it stores the frame's width as
                // gridWidth and applies it only for grid mode with imagesHidden true.
                if (gridWidth == 0) {
                    if (frameLayout.getWidth() != 0) {
                        gridWidth = frameLayout.getWidth();
                        frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (displayMode.equals("grid") && imagesHidden) {
                            adapter.setItemWidth(gridWidth);
                            if (adapter.getItemCount() != 0)
                               adapter.notifyDataSetChanged();

                        }
                    }
                }else {
                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (displayMode.equals("grid") && imagesHidden) {
                        adapter.setItemWidth(gridWidth);
                        if (adapter.getItemCount() != 0)
                            adapter.notifyDataSetChanged();

                    }
                }
            }
        });
        adapter.setListener(new ProductHorizontalAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(int position) {
                Intent intent = new Intent(context, ProductChoicesActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("product", productId.toString());
                startActivity(intent);
            }

            @Override
            public void onBuy(int position) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("productModel", adapter.getItem(position));
                startActivity(intent);
            }

            @Override
            public void onDetails(int position) {
                // Checkout starts with no phone number or customer id prefilled. The listener
                // handles order creation, contact picking and errors.
                OrderCheckout orderCheckout = new OrderCheckout(HomeActivity.this);
                orderCheckout.setVoucher(adapter.getItem(position));
                orderCheckout.setPhone(null);
                orderCheckout.setCustomerId(null);
                orderCheckout.setOnCheckoutListener(new OrderCheckout.OrderListener() {
                    @Override
                    public void onOrderCreated(int id, String number) {
                        // Opens the transaction screen with the new order id, and with the number
                        // as data when the server returned one. The home activity then finishes.
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", id);
                        if (number != null) {
                            intent.putExtra("data", number);
                        }
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onPickPhoneNumber(TextInputEditText field) {
                        // Only the picked contact's phone number is written into the field,
                        // keeping the cursor position. Name and email are ignored.
                        selectContact((phone, name, email) -> {
                            fillPhoneField(field, phone, name, email);
                        });
                    }

                    private void fillPhoneField(TextInputEditText field, String phone, String name, String email) {
                        setTextKeepCursor(field, phone);
                    }

                    @Override
                    public void onPickCustomerId(TextInputEditText field) {
                        selectContact((phone, name, email) -> {
                            fillCustomerField(field, phone, name, email);
                        });
                    }

                    private void fillCustomerField(TextInputEditText field, String phone, String name, String email) {
                        setTextKeepCursor(field, phone);
                    }

                    @Override
                    public void onError(String message) {
                        ErrorDialogs.showError(context, message, false);
                    }
                });
                orderCheckout.show();
            }
        });
        recyclerView.setAdapter(adapter);
        if (showHideEnabled) {
            view.findViewById(R.id.showHideImage).setOnClickListener(v-> {
                // Toggling does nothing until both gridWidth and listWidth are measured, since
                // either one may be applied.
                if (!(gridWidth == 0 || listWidth == 0)) {
                    // Flips the session's image setting. Hiding switches to listWidth and non-grid
                    // mode. Showing picks gridWidth or listWidth from the saved product layout.
                    // The setting persists through the session for other screens.
                    if (session.isProductImageShown()) {
                        session.saveShowProductImage(false);
                        adapter.setItemWidth(listWidth);
                        adapter.setGridMode(false);
                        ToastHelper.makeToast(context, getString(R.string.image_hidden),
                                Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
                    }else {
                        session.saveShowProductImage(true);
                        if (session.getProductLayout().equals("grid")) {
                            adapter.setItemWidth(gridWidth);
                        } else {
                            adapter.setItemWidth(listWidth);
                        }
                        adapter.setGridMode(true);
                        ToastHelper.makeToast(context,  getString(R.string.image_showing),
                                Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
                    }
                }
            });
        }else {
            view.findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }
        // Each id is prefixed with a comma, so ids [5, 7, 9] become the string ,5,7,9. Ids past
        // the first maxItems are skipped.
        StringBuilder request = new StringBuilder();
        for (int x = 0; x < productId.size(); x++) {
            if (x < maxItems) {
                request.append(",");
                request.append(productId.get(x));
            }
        }
        // The request uses the named key vouchers_by_id, so the response holds a vouchers_by_id
        // object with its own success flag and results array.
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", request.toString());
        apiClient.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The UI update is posted 400 ms later, and the shimmer keeps animating until
                // then.
                new Handler().postDelayed(() -> {
                    recyclerView.setVisibility(View.VISIBLE);
                    shimmer.stopShimmer();
                    shimmer.setVisibility(View.GONE);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Both the batch and the vouchers_by_id part must report success.
                        // Otherwise, or on malformed JSON, the whole section is hidden rather than
                        // left empty.
                        if (jsonObject.getBoolean("success") && jsonObject.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray data = jsonObject.getJSONObject("vouchers_by_id").getJSONArray("results");
                            // Descriptions are keyed by the voucher id as a string and saved in
                            // one call after the loop. A result set without any description writes
                            // nothing.
                            Map<String, String> descList = new HashMap<>();
                            for (int x = 0; x < data.length(); x++) {
                                JSONObject child = data.getJSONObject(x);
                                if (child.has("description")) {
                                    descList.put(String.valueOf(child.getInt("id")), child.getString("description"));
                                }
                                adapter.addItem(Voucher.fromJson(context, child));
                            }
                            if (descList.size() > 0) {
                                session.saveVoucherDescriptions(descList);
                            }
                        }else {
                            view.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        view.setVisibility(View.GONE);
                    }
                }, 400);
            }

            @Override
            public void onFailure(String errorMessage) {
                // On request failure the whole section disappears, and the recycler stays
                // invisible.
                shimmer.stopShimmer();
                view.setVisibility(View.GONE);
            }
        });
        return view;
    }

    /**
     * Builds a vertical product section with the session's layout manager. Unlike the horizontal
     * builder, it needs no width measuring, shows its vouchers without delay, and adds a view-more
     * button for long id lists.
     */
    private View createProductView(String title, List<Integer> productId) {
        View view = View.inflate(context, R.layout.home_product_content, null);
        TextView textView = view.findViewById(R.id.title);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        ShimmerFrameLayout shimmer = view.findViewById(R.id.shimmer);
        textView.setText(title);
        // The layout manager depends on whether product images are shown. That is why the toggle
        // below swaps in a new manager instead of just rebinding.
        recyclerView.setLayoutManager(session.createProductLayoutManager(session.isProductImageShown()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ProductListAdapter adapter = new ProductListAdapter(HomeActivity.this);
        adapter.setActionListener(new ProductListAdapter.ProductActionListener() {
            @Override
            public void onBuy(int position) {
                Intent intent = new Intent(context, ProductDetailsActivity.class);
                intent.putExtra("productModel", adapter.getItem(position));
                startActivity(intent);
            }

            @Override
            public void onDetails(int position) {
                OrderCheckout orderCheckout = new OrderCheckout(HomeActivity.this);
                orderCheckout.setVoucher(adapter.getItem(position));
                orderCheckout.setPhone(null);
                orderCheckout.setCustomerId(null);
                orderCheckout.setOnCheckoutListener(new OrderCheckout.OrderListener() {
                    @Override
                    public void onOrderCreated(int id, String number) {
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", id);
                        if (number != null) {
                            intent.putExtra("data", number);
                        }
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onPickPhoneNumber(TextInputEditText field) {
                        selectContact((phone, name, email) -> {
                            fillPhoneField(field, phone, name, email);
                        });
                    }

                    private void fillPhoneField(TextInputEditText field, String phone, String name, String email) {
                        setTextKeepCursor(field, phone);
                    }

                    @Override
                    public void onPickCustomerId(TextInputEditText field) {
                        selectContact((phone, name, email) -> {
                            fillCustomerField(field, phone, name, email);
                        });
                    }

                    private void fillCustomerField(TextInputEditText field, String phone, String name, String email) {
                        setTextKeepCursor(field, phone);
                    }

                    @Override
                    public void onError(String message) {
                        ErrorDialogs.showError(context, message, false);
                    }
                });
                orderCheckout.show();
            }
        });
        recyclerView.setAdapter(adapter);
        if (showHideEnabled) {
            view.findViewById(R.id.showHideImage).setOnClickListener(v-> {
                // Flips and persists the image setting. It then replaces the layout manager and
                // grid mode to match.
                if (session.isProductImageShown()) {
                    session.saveShowProductImage(false);
                    recyclerView.setLayoutManager(session.createProductLayoutManager(false));
                    adapter.setGridMode(false);
                    ToastHelper.makeToast(context, getString(R.string.image_hidden),
                            Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
                }else {
                    session.saveShowProductImage(true);
                    recyclerView.setLayoutManager(session.createProductLayoutManager(true));
                    adapter.setGridMode(true);
                    ToastHelper.makeToast(context,  getString(R.string.image_showing),
                            Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
                }
            });
        }else {
            view.findViewById(R.id.showHideImage).setVisibility(View.GONE);
        }
        StringBuilder request = new StringBuilder();
        for (int x = 0; x < productId.size(); x++) {
            if (x < maxItems) {
                request.append(",");
                request.append(productId.get(x));
            }
        }
        // View more appears only when the section lists more ids than were requested, for example
        // 11 ids with maxItems 10. The label puts the lower-cased title into the {NAME}
        // placeholder of view_more.
        if (productId.size() > maxItems) {
            MaterialButton materialButton = view.findViewById(R.id.viewMore);
            materialButton.setText(getString(R.string.view_more)
                    .replace("{NAME}", title.toLowerCase()));
            materialButton.setVisibility(View.VISIBLE);
            materialButton.setOnClickListener(v-> {
                Intent intent = new Intent(context, ProductChoicesActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("product", productId.toString());
                startActivity(intent);
            });
        }
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", request.toString());
        apiClient.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The recycler is revealed before parsing. A failed parse or a failure flag
                // therefore hides the whole section rather than showing an empty list.
                recyclerView.setVisibility(View.VISIBLE);
                shimmer.stopShimmer();
                shimmer.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success") && jsonObject.getJSONObject("vouchers_by_id").getBoolean("success")) {
                        JSONArray data = jsonObject.getJSONObject("vouchers_by_id").getJSONArray("results");
                        Map<String, String> descList = new HashMap<>();
                        for (int x = 0; x < data.length(); x++) {
                            JSONObject child = data.getJSONObject(x);
                            if (child.has("description")) {
                                descList.put(String.valueOf(child.getInt("id")), child.getString("description"));
                            }
                            adapter.addItem(Voucher.fromJson(context, child));
                        }
                        if (descList.size() > 0) {
                            session.saveVoucherDescriptions(descList);
                        }
                    }else {
                        view.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                shimmer.stopShimmer();
                view.setVisibility(View.GONE);
            }
        });
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private View createWebView(String url) {
        View view = View.inflate(context, R.layout.home_webview_content, null);
        WebView webView = view.findViewById(R.id.webView);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // Both URLs get a trailing slash and are compared in lower case. A section url
                // ending in /promo therefore matches a link ending in /Promo/ and stays in place,
                // while any other link returns true after opening elsewhere.
                String mainUrl = session.toAbsoluteUrl(url).toLowerCase();
                if (!mainUrl.endsWith("/"))
                    mainUrl += "/";
                if (!link.endsWith("/"))
                    link += "/";
                if (link.toLowerCase().equals(mainUrl)) {
                    return false;
                }
                session.openUrl(link);
                return true;
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                // Any load or HTTP error, including one for a sub-resource, hides the whole
                // section.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest request, WebResourceResponse errorResponse) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // The session username and token are given as HTTP auth credentials only when the
                // challenge comes from the API's own host. Challenges from any other host are
                // cancelled.
                if (isAppHost(host)) {
                    handler.proceed(session.getUsername(), session.getToken());
                } else {
                    handler.cancel();
                }
            }
        });
        session.configureWebView(this, webView);
        webView.loadUrl(session.buildAutoLoginUrl(url));
        return view;
    }

    private boolean isAppHost(String host) {
        // The host comes from the API get URL. A null on either side gives false, and the
        // comparison ignores case.
        String appHost = Uri.parse(session.buildApiUrl("get")).getHost();
        return host != null && appHost != null && appHost.equalsIgnoreCase(host);
    }

    /**
     * Runs on every resume to refresh and save the config alone. If a category entry was rendered
     * and the xproducts show flag now differs from categoriesAdded, the activity restarts without
     * animation so the page is built again.
     */
    private void fetchConfig() {
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[0]", "config");
        apiClient.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                 JSONObject jsonObject = new JSONObject(response);
                 if (jsonObject.getBoolean("success")) {
                     session.saveConfig(jsonObject);
                     JSONObject xproducts = (JSONObject) session.getConfigValue("xproducts", new JSONObject());
                     if (xproducts.has("show")) {
                         // Restart when the category setting no longer matches what is shown
                         if (categorySectionShown && xproducts.getBoolean("show") != categoriesAdded) {
                             startActivity(getIntent().putExtra(
                                     "animation", "none"));
                             finish();
                         }
                     }
                 }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });
    }

    /**
     * Fetches products, main page, menus and config in one request behind a non-cancelable loading
     * dialog. It caches each part in session preferences and renders the main page into the pages
     * container. onCreate calls it only when the cached main page is empty or unusable.
     */
    private void loadHomeContent() {
        LoadingDialog.ProgressDialogBuilder builder = new LoadingDialog.ProgressDialogBuilder(context);
        final LoadingDialog dialog = builder
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        dialog.show();
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[0]", "products");
        params.put("requests[1]", "main_page");
        params.put("requests[2]", "top_menu");
        params.put("requests[3]", "bottom_menu");
        params.put("requests[4]", "config");
        apiClient.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        // The whole response goes to saveConfig. Product results are cached
                        // through saveProducts, which later launches read back in onCreate.
                        session.saveConfig(jsonObject);
                        JSONObject products = jsonObject.getJSONObject("products");
                        session.saveProducts(products.getJSONArray("results"));
                        // other_menu is stored as a raw JSON array string whenever the response
                        // carries it.
                        if (jsonObject.has("other_menu")) {
                            JSONObject otherMenu = jsonObject.getJSONObject("other_menu");
                            session.getPrefs().edit().putString("other_menu",
                                    otherMenu.getJSONArray("results").toString()).apply();
                        }
                        // A successful top_menu is cached and shown in the configured card. An
                        // absent or failed one removes the cache, so the next launch falls back to
                        // the default card. Bottom menu caching follows the same rule.
                        if (jsonObject.has("top_menu") &&
                                jsonObject.getJSONObject("top_menu").getBoolean("success")) {
                            JSONObject topMenu = jsonObject.getJSONObject("top_menu").getJSONObject("results");
                            session.getPrefs().edit().putString("custom_top_menu", topMenu.toString()).apply();
                            applyTopMenu(topMenu);
                            MaterialCardView materialCardView = findViewById(R.id.cardView);
                            MaterialCardView materialCardView2 = findViewById(R.id.cardView2);
                            showTopMenuCard(materialCardView, materialCardView2);
                        }else {
                            session.getPrefs().edit().remove("custom_top_menu").apply();
                        }
                        if (jsonObject.has("bottom_menu") &&
                                jsonObject.getJSONObject("bottom_menu").getBoolean("success")) {
                            JSONObject bottomMenu = jsonObject.getJSONObject("bottom_menu").getJSONObject("results");
                            session.getPrefs().edit().putString("custom_bottom_menu", bottomMenu.toString()).apply();
                            BottomNavigationView bottomNav = findViewById(R.id.navigation_bottom);
                            BottomNavHelper.setupBottomNav(context, bottomNav, bottomMenu);
                        } else {
                            session.getPrefs().edit().remove("custom_bottom_menu").apply();
                        }
                        JSONObject mainPage = jsonObject.getJSONObject("main_page");
                        JSONArray main = mainPage.getJSONArray("results");
                        // An empty page shows an error and leaves the container and the cached
                        // page untouched. Otherwise the cache is replaced, and the container is
                        // cleared first so partly rendered or older sections do not stack.
                        if (main.length() == 0) {
                            ErrorDialogs.showError(context, "Tidak ada konten yang ditampilkan.", false);
                        } else {
                            session.saveMainPage(main);
                            LinearLayout linearLayout = findViewById(R.id.pages);
                            linearLayout.removeAllViews();
                            renderContents(linearLayout, main);
                        }
                    } else {
                        ErrorDialogs.showError(context, jsonObject.getString("message"), true);
                    }
                } catch (JSONException e) {
                    // A JSON error shows the exception message, or the generic connection error
                    // when the exception has none.
                    ErrorDialogs.showError(context, e.getMessage() != null ? e.getMessage() : getString(R.string.error_connecting), false);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                dialog.dismiss();
                ErrorDialogs.showError(context, errorMessage == null ?
                        getString(R.string.error_connecting) : errorMessage, false);

            }
        });
    }

    /**
     * Builds a tab strip whose tabs each carry a contents array rendered by renderContents. The
     * first tab's contents render at once, so an empty tabs array throws JSONException to the
     * caller.
     */
    private View createTabsView(JSONArray tabs) throws JSONException {
        View view = View.inflate(context, R.layout.home_tabs_content, null);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        for (int x = 0; x < tabs.length(); x++) {
            JSONObject tab = tabs.getJSONObject(x);
            TabLayout.Tab child = tabLayout.newTab();
            child.setText(tab.getString("title"));
            tabLayout.addTab(child);
        }
        // The TabLayout's first child is its internal strip of tab views. Each tab view gets 8 dp
        // side margins, which is 16 px at density 2.
        for (int x = 0; x < tabLayout.getTabCount(); x++) {
            View tabView = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(x);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) tabView.getLayoutParams();
            p.setMargins(dpToPx(8), 0, dpToPx(8), 0);
            tabView.requestLayout();
        }
        LinearLayout linearLayout = view.findViewById(R.id.content);
        JSONArray contents = tabs.getJSONObject(0).getJSONArray("contents");
        renderContents(linearLayout, contents);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    // Each selection clears the container and renders that tab's JSON again.
                    // Nested product sections therefore send a new request on every switch.
                    linearLayout.removeAllViews();
                    JSONObject tabObject = tabs.getJSONObject(tab.getPosition());
                    JSONArray tabContents = tabObject.getJSONArray("contents");
                    renderContents(linearLayout, tabContents);
                    Animation animation;
                    // TabLayout reports the old tab as unselected before the new one is selected,
                    // so selectedTab still holds the previous position here. Going from tab 0 to
                    // tab 2 uses trans_left_in, and going back uses trans_right_in, each over 200
                    // ms.
                    if (selectedTab < tab.getPosition()) {
                        animation = AnimationUtils.loadAnimation(
                                getApplicationContext(), R.anim.trans_left_in);
                    }else {
                        animation = AnimationUtils.loadAnimation(
                                getApplicationContext(), R.anim.trans_right_in);
                    }
                    animation.setDuration(200);
                    linearLayout.startAnimation(animation);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Remember the previous tab to pick the slide direction
                selectedTab = tab.getPosition();
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Walks every tab view and gives its TextView children the bold font asset named by
        // font_bold.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(Typeface
                            .createFromAsset(getAssets(), getString(R.string.font_bold)));
                }
            }
        }
        return view;
    }

    /**
     * Builds a titled grid of category items, four per row. more is a two-element array of label
     * and url: the label shows on a chip, and a non-empty url opens on click. An empty title hides
     * the header row and the divider.
     */
    private View createCategoryView(String title, JSONArray more, ArrayList<Product> contents, int maxVisibleItems, boolean isCircle, boolean isDefault) throws JSONException {
        View view = View.inflate(context, R.layout.home_category_content, null);
        if (!title.isEmpty()) {
            TextView textView = view.findViewById(R.id.title);
            textView.setText(title);
            if (more != null) {
                Chip chip = view.findViewById(R.id.more);
                chip.setText(more.getString(0));
                chip.setVisibility(View.VISIBLE);
                if (!more.getString(1).isEmpty()) {
                    chip.setOnClickListener(v-> {
                        try {
                            session.openUrl(more.getString(1));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        }else {
            ((RelativeLayout)view.findViewById(R.id.title).getParent()).setVisibility(View.GONE);
            view.findViewById(R.id.divider).setVisibility(View.GONE);
        }
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // maxVisibleItems and isCircle go straight to the adapter. The primary action opens the
        // tapped category, and the secondary one lists all contents in an options sheet.
        HomeCategoryAdapter adapter = new HomeCategoryAdapter(contents, maxVisibleItems, isCircle, false);
        adapter.setListener(new HomeCategoryAdapter.CategoryClickListener() {
            @Override
            public void onPrimaryAction(int position) {
                NavigationHelper.openCategoryDetail(HomeActivity.this, isCircle, adapter.getItem(position), isDefault);
            }

            @Override
            public void onSecondaryAction(int position) {
                new OptionsBottomSheet.Builder(HomeActivity.this, title, contents, isCircle).build().show();
            }
        });
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        return view;
    }

    /**
     * Builds an image carousel. Missing config keys are first filled with defaults, written into
     * the passed config object itself, before any value is read.
     */
    private View createBannerView(ArrayList<BannerItem> bannerItems, JSONObject config) throws JSONException {
        if (!config.has("offset_type"))
            config.put("offset_type", "left");
        if (!config.has("scale_on_scroll"))
            config.put("scale_on_scroll", false);
        if (!config.has("auto_play"))
            config.put("auto_play", false);
        if (!config.has("hide_indicator"))
            config.put("hide_indicator", true);
        if (!config.has("current_item"))
            config.put("current_item", 0);
        if (!config.has("width"))
            config.put("width", 280);
        if (!config.has("height"))
            config.put("height", 120);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Density is truncated to an int. At density 2.75, a 280 dp banner therefore becomes 280 *
        // 2 = 560 px.
        int deviceDensity = (int) (displayMetrics.density);
        int width = config.getInt("width") * deviceDensity;
        int height = config.getInt("height") * deviceDensity;
        boolean scaleOnScroll = config.getBoolean("scale_on_scroll");
        // Scale-on-scroll forces centred items. Otherwise offset_type left gives START, and any
        // other value gives CENTER.
        OffsetType offset = scaleOnScroll ? OffsetType.CENTER
                : config.getString("offset_type").equals("left") ?
                OffsetType.START : OffsetType.CENTER;
        View view = View.inflate(context, R.layout.home_banner_content, null);
        CarouselView carouselView = view.findViewById(R.id.carouselView);
        // Shrink the banner to the card width, keeping the aspect ratio
        if (width > cardWidth) {
            // The aspect ratio is rounded to two decimals first. A 840 x 360 px banner on a 700 px
            // card gives 2.333, which rounds to 2.33, so the banner becomes 700 x 300 px.
            double aspectRatio = (double) width / height;
            BigDecimal bigDecimal = new BigDecimal(String.valueOf(aspectRatio)).setScale(2, RoundingMode.HALF_UP);
            double ratio = bigDecimal.doubleValue();
            width = (int) cardWidth;
            height = (int) (cardWidth / ratio);
        }
        int itemWidth = width;
        int itemHeight = height;
        carouselView.setSize(bannerItems.size());
        carouselView.setResource(R.layout.center_carousel_item);
        carouselView.setIndicatorAnimationType(IndicatorAnimationType.THIN_WORM);
        carouselView.setCarouselOffset(offset);
        carouselView.setSpacing(0);
        carouselView.setAutoPlay(config.getBoolean("auto_play"));
        carouselView.hideIndicator(config.getBoolean("hide_indicator"));
        carouselView.enableSnapping(true);
        carouselView.setScaleOnScroll(scaleOnScroll);
        carouselView.setCarouselViewListener((itemView, position) -> {
            MaterialCardView materialCardView = itemView.findViewById(R.id.materialCardView);
            ImageView imageView = itemView.findViewById(R.id.imageView);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) materialCardView.getLayoutParams();
            // Every item gets the same pixel size. With START offset, the first item's left margin
            // and the last item's right margin are doubled from the layout's value, while scaling
            // carousels drop the side margins.
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            if (scaleOnScroll) {
                layoutParams.leftMargin = 0;
                layoutParams.rightMargin = 0;
            }else if (offset == OffsetType.START) {
                if (position == 0) {
                    layoutParams.leftMargin *= 2;
                }
                if (position == bannerItems.size() - 1) {
                    layoutParams.rightMargin *= 2;
                }
            }
            // Image URLs pass through appendThemeParam and fall back to a broken-image drawable.
            // Only items with a non-empty url become clickable.
            RequestCreator requestCreator = Picasso.get().load(session.appendThemeParam(bannerItems.get(position).getImage()));
            requestCreator.error(R.drawable.image_broken);
            requestCreator.into(imageView);
            if (!bannerItems.get(position).getUrl().isEmpty())
                materialCardView.setOnClickListener(v-> {
                    session.openUrl(bannerItems.get(position).getUrl());
                });
        });
        carouselView.show();
        // current_item is 1-based: 3 selects index 2, and 0 or a negative value selects the first
        // item.
        carouselView.setCurrentItem(config.getInt("current_item") > 0 ? config.getInt("current_item") - 1 : 0);
        return view;
    }

    /**
     * Builds a one-line scrolling strip from HTML text. Colours default to a white background and
     * black text, and apply only outside dark theme, where the layout's own colours stay.
     */
    private View createTextMarqueeView(String text, JSONObject config) throws JSONException {
        if (!config.has("background_color"))
            config.put("background_color", "#ffffff");
        if (!config.has("text_color"))
            config.put("text_color", "#000000");
        View view = View.inflate(context, R.layout.home_text_marquee_content, null);
        MaterialCardView materialCardView = view.findViewById(R.id.materialCardView);
        TextView textView = view.findViewById(R.id.text);
        if (!session.isDarkTheme()) {
            materialCardView.setCardBackgroundColor(Color.parseColor(config.getString("background_color")));
            textView.setTextColor(Color.parseColor(config.getString("text_color")));
        }
        CharSequence message;
        // The Html.fromHtml overload with a mode flag exists from API 24 on. Older versions use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            message = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        }else {
            message = Html.fromHtml(text);
        }
        textView.setText(message);
        // A TextView marquee only scrolls while the view is selected and shown on a single line.
        textView.setSelected(true);
        textView.setSingleLine();
        return view;
    }

    /**
     * Adds one category section from a page entry. If data is an object, it supplies max_visible
     * and circle_icon; any other value gives 0 and circular icons. An entry without a non-empty
     * contents array falls back to the cached categories.
     */
    private void addCategory(LinearLayout linearLayout, JSONObject data) throws JSONException {
        boolean isCircle;
        int maxVisibleItems;
        String title = data.has("title") ?
                data.getString("title") : getString(R.string.category);
        if (data.get("data") instanceof JSONObject) {
            JSONObject children = data.getJSONObject("data");
            maxVisibleItems = children.getInt("max_visible");
            isCircle = children.getBoolean("circle_icon");
        }else {
            maxVisibleItems = 0;
            isCircle = true;
        }
        boolean isData = data.has("contents") && data.getJSONArray("contents").length() > 0;
        ArrayList<Product> contents = new ArrayList<>();
        JSONArray more = null;
        if (isData) {
            // more is read only together with real contents, so the fallback never shows a more
            // chip.
            if (data.has("more"))
                more = data.getJSONArray("more");
            contents = Product.fromJsonArray(data.getJSONArray("contents"));
        }else {
            // Fall back to copies of the cached categories without images
            for (Product category : categories) {
                Product copy = new Product();
                copy.setName(category.getName());
                copy.setCode(category.getCode());
                copy.setPrice(category.getPrice());
                copy.setImage("");
                contents.add(copy);
            }
        }
        View child = createCategoryView(title, more, contents, maxVisibleItems, isCircle, false);
        linearLayout.addView(child);
    }

    /**
     * Turns each entry of a page array into a view by its id and appends the views in order.
     * Unknown ids, empty product or banner data, and product entries for the demo user add
     * nothing. Category entries add their own views and skip the shared addView at the end.
     */
    private void renderContents(LinearLayout linearLayout, JSONArray contents) throws JSONException {
        for (int x = 0; x < contents.length(); x++) {
            JSONObject child = contents.getJSONObject(x);
            View view;
            switch (child.getString("id")) {
                case "category":
                    JSONObject config = (JSONObject) session
                            .getConfigValue("xproducts", new JSONObject());
                    // When xproducts.show is present, it decides between the default category sets
                    // and this entry's own categories. Without it, the default sets appear only
                    // for the demo username.
                    boolean showCategory = config.has("show") ? config.getBoolean("show") : session.getUsername()
                            .equalsIgnoreCase("demo");
                    if (showCategory) {
                        addCategories(linearLayout);
                    } else {
                        addCategory(linearLayout, child);
                    }
                    // Recorded so fetchConfig can tell that a category entry was rendered and
                    // restart when the show flag changes.
                    categorySectionShown = true;
                    continue;
                case "product":
                    if (session.getUsername().equalsIgnoreCase("demo")) {
                        continue;
                    }
                    JSONArray data = child.getJSONArray("data");
                    if (data.length() <= 0) {
                        continue;
                    }
                    List<Integer> productId = new ArrayList<>();
                    for (int y = 0; y < data.length(); y++) {
                        // data must hold integer ids. A non-numeric entry throws, and the
                        // JSONException stops the loop for all remaining entries.
                        productId.add(y, data.getInt(y));
                    }
                    String orientation = child.getString("orientation");
                    String title = child.getString("title");
                    // Orientation horizontal selects the horizontal builder. Any other value gets
                    // the vertical list.
                    view = orientation.equals("horizontal") ?
                            createHorizontalProductView(title, productId) :
                            createProductView(title, productId);
                    break;
                case "tabs":
                    view = createTabsView(child.getJSONArray("contents"));
                    break;
                case "webview":
                    view = createWebView(child.getString("data"));
                    break;
                case "banner":
                    JSONArray bannerContent = child.getJSONArray("data");
                    // A banner entry with no items is skipped. Each item must have image and url
                    // strings.
                    if (bannerContent.length() > 0) {
                        ArrayList<BannerItem> bannerItems = new ArrayList<>();
                        for (int y = 0; y < bannerContent.length(); y++) {
                            JSONObject banner = bannerContent.getJSONObject(y);
                            BannerItem itemModel = new BannerItem();
                            itemModel.setImage(banner.getString("image"));
                            itemModel.setUrl(banner.getString("url"));
                            bannerItems.add(itemModel);
                        }
                        view = createBannerView(bannerItems, child.has("config") ?
                                child.getJSONObject("config") : new JSONObject());
                    } else {
                        continue;
                    }
                    break;
                case "text_marquee":
                    view = createTextMarqueeView(child.getString("text"), child.has("config") ?
                            child.getJSONObject("config") : new JSONObject());
                    break;
                default:
                    continue;
            }
            linearLayout.addView(view);
        }
    }

    /**
     * Uses the system display density rather than the activity's resources. 8 dp at density 2.0
     * gives 16 px, truncated toward zero.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Adds every default category set from the session once per activity. Later category entries,
     * including ones re-rendered by tab switches, add nothing more. Each set shows up to 32
     * circular items and is flagged as default for navigation.
     */
    private void addCategories(LinearLayout linearLayout) throws JSONException {
        if (!categoriesAdded) {
            JSONArray categories = session.getDefaultCategories();
            for (int x = 0; x < categories.length(); x++) {
                ArrayList<Product> contents = Product
                        .fromJsonArray(categories.getJSONObject(x).getJSONArray("contents"));
                View view = createCategoryView(categories.getJSONObject(x).getString("title"),
                        null, contents, 32, true, true);
                linearLayout.addView(view);
            }
        }
        categoriesAdded = true;
    }

    /**
     * Shows the built-in top card and its layout, and hides the configured card; showTopMenuCard
     * does the reverse. After either call exactly one card is visible, and onCreate measures that
     * one.
     */
    private void showDefaultTopMenu(MaterialCardView materialCardView, MaterialCardView materialCardView2) {
        materialCardView.setVisibility(View.VISIBLE);
        findViewById(R.id.topLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.topLayout2).setVisibility(View.GONE);
        materialCardView2.setVisibility(View.GONE);
    }

    private void showTopMenuCard(MaterialCardView materialCardView, MaterialCardView materialCardView2) {
        materialCardView.setVisibility(View.GONE);
        findViewById(R.id.topLayout).setVisibility(View.GONE);
        findViewById(R.id.topLayout2).setVisibility(View.VISIBLE);
        materialCardView2.setVisibility(View.VISIBLE);
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void showPopupWebView(String url) {
        View view = View.inflate(context, R.layout.home_webview_content, null);
        WebView webView = view.findViewById(R.id.webView);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        session.configureWebView(this, webView);
        webView.loadUrl(session.buildAutoLoginUrl(url));
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setView(view);
        builder.withPositiveButton(R.string.close, HomeActivity::ignoreDialogClick);
        builder.create().show();
    }

    // A popup has the flash info's shape: icon, title, message, button{text, url}
    private void showPopup(JSONObject jsonObject) {
        // A missing icon becomes an empty string, which showInfoDialog treats as no icon. A
        // missing title, message or button aborts the popup and is only logged.
        try {
            showInfoDialog(jsonObject.optString("icon"), jsonObject.getString("title"), jsonObject.getString("message"),
                    jsonObject.getJSONObject("button").getString("text"), jsonObject.getJSONObject("button").getString("url"), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the refresh spinner, restarts with the same intent plus animation none, and finishes
     * the current instance.
     */
    private void reloadActivity(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setRefreshing(false);
        startActivity(getIntent().putExtra(
                "animation", "none"));
        finish();
    }

    private void onRefreshRequested(SwipeRefreshLayout swipeRefreshLayout) {
        // Waits one second before restarting, so the spinner from the pull gesture stays visible
        // meanwhile.
        new Handler().postDelayed(() -> {
            reloadActivity(swipeRefreshLayout);
        }, 1000);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.navd_profile:
                intent = new Intent(HomeActivity.this, AccountActivity.class);
                startActivity(intent);
                break;
            case R.id.navd_testimonial:
                intent = new Intent(HomeActivity.this, TestimonialActivity.class);
                startActivity(intent);
                break;
            case R.id.navd_blog:
                intent = new Intent(HomeActivity.this, BlogActivity.class);
                startActivity(intent);
                break;
            case R.id.navd_tos:
                intent = new Intent(HomeActivity.this, TosActivity.class);
                startActivity(intent);
                break;
            case R.id.navd_privacy:
                showPrivacyPolicy();
                break;
            case R.id.navd_faq:
                intent = new Intent(HomeActivity.this, FaqActivity.class);
                startActivity(intent);
                break;
            case R.id.navd_contact_us:
                intent = new Intent(HomeActivity.this, ContactUsActivity.class);
                startActivity(intent);
                break;
            case R.id.navd_transaction:
                intent = new Intent(HomeActivity.this, TransactionsActivity.class);
                startActivity(intent);
                break;
            case R.id.navd_balance:
                intent = new Intent(HomeActivity.this, BalanceActivity.class);
                startActivity(intent);
                break;
            case R.id.navd_notification:
                intent = new Intent(HomeActivity.this, NotificationsActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void menuClickListener(MenuItem menuItem) {
        // The home item is ignored. Every other bottom menu item goes to NavigationHelper.
        if (menuItem.getItemId() != R.id.navb_home)
        NavigationHelper.navigateFromBottomMenu(context, menuItem);
    }

    @SuppressLint({"WrongConstant", "ShowToast"})
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise the first press shows a hint and sets
        // exitPending for 2000 ms, and a second press within that time exits through ExitActivity.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (exitPending) {
                ExitActivity.exit(context);
            }else {
                exitPending = true;
                Toast.makeText(HomeActivity.this, getString(R.string.click2exit), 2000).show();
                new Handler().postDelayed(this::resetExitFlag, 2000);
            }
        }
    }

    private void resetExitFlag() {
        exitPending = false;
    }

    /**
     * Sets up the drawer, menus and cached content, then sends one batched account request. Page
     * rendering waits until the top card is measured. Finally it handles at most one extra from
     * the launching intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        // Zero transition animations, so restarts from reloadActivity and fetchConfig show no
        // animation.
        overridePendingTransition(0, 0);
        // The launcher is registered in onCreate. It is launched only on API 33 and later when
        // notification permission is missing, and the result goes to checkNotificationPermission.
        notificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                this::checkNotificationPermission);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !session.hasPermissions(Manifest.permission.POST_NOTIFICATIONS)) {
            pendingPermissionCode = permissionRequestCode;
            notificationPermissionLauncher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS});
        }
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> onRefreshRequested(swipeRefreshLayout));
        // A configured background colour applies only in light theme, and dark theme makes the
        // container transparent. A null colour leaves the layout's default.
        String bgColorStr = session.getMainPageBgColor();
        if (bgColorStr != null) {
            if (!session.isDarkTheme()) {
                swipeRefreshLayout.setBackgroundColor(Color.parseColor(bgColorStr));
            } else {
                swipeRefreshLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        categories = session.loadProducts();
        displayMode = session.getProductLayout();
        imagesHidden = session.isProductImageShown();
        showHideEnabled = session.isProductImageButtonShown();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        // These flags come from the config as last saved by saveConfig, so they reflect the
        // previous response until the request below saves a new one.
        if ((boolean) session.getConfigValue("hide_testimonial", false)) {
            navigationView.getMenu().findItem(R.id.navd_testimonial).setVisible(false);
        } else {
            navigationView.getMenu().findItem(R.id.navd_testimonial).setVisible(true);
        }
        navigationView.setNavigationItemSelectedListener(this);
        drawerMenu = navigationView.getMenu();
        for (int x = 0; x < drawerMenu.size(); x++) {
            applyMenuFont(drawerMenu.getItem(x));
        }
        // Hiding the sidebar only removes the toolbar's drawer icon. The drawer stays attached.
        if ((boolean) session.getConfigValue("hide_sidebar_menu", false)) {
            toolbar.setNavigationIcon(null);
        }
        BottomNavigationView bottomNavigationView = findViewById(R.id.navigation_bottom);
        if (!(boolean) session.getConfigValue("hide_bottom_menu", false)) {
            Menu menu = bottomNavigationView.getMenu();
            // A cached custom bottom menu is applied before any network response. A malformed
            // cache is only logged.
            if (session.getPrefs().getString("custom_bottom_menu", null) != null) {
                try {
                    BottomNavHelper.setupBottomNav(context, bottomNavigationView,
                            new JSONObject(session.getPrefs().getString("custom_bottom_menu", "{}")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            menu.findItem(R.id.navb_home).setChecked(true);
            for (int x = 0; x < menu.size(); x++) {
                applyMenuFont(menu.getItem(x));
            }
        } else {
            bottomNavigationView.setVisibility(View.GONE);
        }
        View headerLayout = navigationView.getHeaderView(0);
        navHeaderName = headerLayout.findViewById(R.id.navHeaderName);
        navHeaderEmail = headerLayout.findViewById(R.id.navHeaderEmail);
        BottomNavigationView topNavigationView = findViewById(R.id.navigation_top);
        // When the app has a custom_top_menu_1 drawable, icon tinting is turned off so the top
        // icons keep their own colours.
        if (getResources().getIdentifier("custom_top_menu_1", "drawable", getPackageName()) != 0) {
            topNavigationView.setItemIconTintList(null);
        }
        topNavMenu = topNavigationView.getMenu();
        topNavMenu.findItem(R.id.navt_hidden).setChecked(true);
        // The last cached balance, name and email, or dot placeholders, show until the account
        // response arrives.
        topNavMenu.findItem(R.id.navt_saldo).setTitle(session.getPrefs().getString("balance_str", getString(R.string.dot3)));
        navHeaderName.setText(session.getPrefs().getString("user_name", getString(R.string.dot3)));
        navHeaderEmail.setText(session.getPrefs().getString("user_email", getString(R.string.dot3)));
        for (int x = 0; x < topNavMenu.size(); x++) {
            applyMenuFont(topNavMenu.getItem(x));
        }
        MaterialCardView materialCardView = findViewById(R.id.cardView);
        MaterialCardView materialCardView2 = findViewById(R.id.cardView2);
        // A cached top menu selects the configured card, and a missing or unparsable cache falls
        // back to the default card. This choice decides which card is measured for cardWidth
        // below.
        if (session.getPrefs().getString("custom_top_menu", null) != null) {
            try {
                applyTopMenu(new JSONObject(session.getPrefs().getString("custom_top_menu", "{}")));
                showTopMenuCard(materialCardView, materialCardView2);
            } catch (JSONException e) {
                showDefaultTopMenu(materialCardView, materialCardView2);
            }
        }else {
            showDefaultTopMenu(materialCardView, materialCardView2);
        }
        Map<String, String> params = session.buildRequestParams();
        apiClient = new ApiClient(this);
        params.put("requests[0]", "account");
        params.put("requests[1]", "navigation_menu");
        params.put("requests[2]", "unread_notification_count");
        params.put("requests[3]", "payments");
        params.put("requests[4]", "popup");
        // privacy_policy is requested only until the user agrees to it. When it is not requested,
        // index 5 is simply absent from the params.
        if (session.getPrefs().getBoolean("show_privacy_policy", true)) {
            params.put("requests[5]", "privacy_policy");
        }
        params.put("requests[6]", "toolbar_button");
        params.put("requests[7]", "top_menu");
        params.put("requests[8]", "bottom_menu");
        params.put("requests[9]", "config");
        apiClient.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        // The account results must be present. Without them a JSONException skips
                        // everything after, including menus, payments and popups.
                        session.saveConfig(jsonObject);
                        JSONObject results = jsonObject.getJSONObject("account").getJSONObject("results");
                        navHeaderName.setText(results.getString("name"));
                        // The header's second line shows the phone number here, while before the
                        // response it shows the cached user_email value.
                        navHeaderEmail.setText(results.getString("phone"));
                        // The chip is styled only if the options menu already exists. The values
                        // are also stored under tb_ keys, so onCreateOptionsMenu can restore them
                        // on later launches.
                        if (jsonObject.has("toolbar_button") && toolbarButton != null) {
                            JSONObject toolbarButtonResults = jsonObject.getJSONObject("toolbar_button").getJSONObject("results");
                            String iconUrl = toolbarButtonResults.has("icon") ? toolbarButtonResults.getString("icon") : "";
                            String bgColor = toolbarButtonResults.getJSONObject("colors").getString("background");
                            String strokeColor = toolbarButtonResults.getJSONObject("colors").getString("stroke");
                            String textColor = toolbarButtonResults.getJSONObject("colors").getString("text");
                            session.getPrefs().edit().putString("tb_label", toolbarButtonResults.getString("label"))
                                    .putString("tb_url", toolbarButtonResults.getString("url"))
                                    .putString("tb_icon", iconUrl)
                                    .putString("tb_bg_c", bgColor)
                                    .putString("tb_stroke_c", strokeColor)
                                    .putString("tb_text_c", textColor)
                                    .apply();
                            Chip chip = toolbarButton.getActionView().findViewById(R.id.chip);
                            chip.setText(toolbarButtonResults.getString("label"));
                            if (!iconUrl.isEmpty()) {
                                // Picasso loads the icon into an off-screen ImageView, and its
                                // drawable is copied to the chip on success. A failure clears the
                                // chip icon.
                                ImageView imageView = new ImageView(context);
                                RequestCreator requestCreator = Picasso.get()
                                        .load(session.appendThemeParam(iconUrl));
                                requestCreator.into(imageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        chip.setChipIcon(imageView.getDrawable());
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        chip.setChipIcon(null);
                                    }
                                });
                            }
                            // Server colours apply in light theme only. Dark theme uses fixed
                            // resource colours instead.
                            if (!session.isDarkTheme()) {
                                chip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor(bgColor)));
                                chip.setChipStrokeColor(ColorStateList.valueOf(Color.parseColor(strokeColor)));
                                chip.setTextColor(Color.parseColor(textColor));
                            } else {
                                chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.primaryToDark)));
                                chip.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.whiteToDark)));
                                chip.setTextColor(getResources().getColor(R.color.whiteToDark));
                            }
                            toolbarButton.setVisible(true);
                            String primaryButtonUrl = toolbarButtonResults.getString("url");
                            if (!primaryButtonUrl.isEmpty()) {
                                chip.setOnClickListener(v-> {
                                    openToolbarLink(primaryButtonUrl, v);
                                });
                            }
                        }
                        if (jsonObject.has("unread_notification_count")) {
                            int count = jsonObject.getJSONObject("unread_notification_count").getInt("result");
                            // A zero count adds no badge. A non-zero count creates or reuses the
                            // badge on the notifications item.
                            if (count != 0) {
                                BadgeDrawable badge = topNavigationView.getOrCreateBadge(R.id.navt_notifikasi);
                                badge.setBadgeGravity(BadgeDrawable.TOP_START);
                                badge.setNumber(count);
                            }
                        }
                        if (jsonObject.has("top_menu") &&
                                jsonObject.getJSONObject("top_menu").getBoolean("success")) {
                            JSONObject topMenu = jsonObject.getJSONObject("top_menu").getJSONObject("results");
                            session.getPrefs().edit().putString("custom_top_menu", topMenu.toString()).apply();
                            applyTopMenu(topMenu);
                            showTopMenuCard(materialCardView, materialCardView2);
                        }else {
                            session.getPrefs().edit().remove("custom_top_menu").apply();
                        }
                        if (jsonObject.has("bottom_menu") &&
                                jsonObject.getJSONObject("bottom_menu").getBoolean("success")) {
                            JSONObject bottomMenu = jsonObject.getJSONObject("bottom_menu").getJSONObject("results");
                            session.getPrefs().edit().putString("custom_bottom_menu", bottomMenu.toString()).apply();
                            BottomNavHelper.setupBottomNav(context, bottomNavigationView, bottomMenu);
                        } else {
                            session.getPrefs().edit().remove("custom_bottom_menu").apply();
                        }
                        // popup must be an object whose success is true. Any other shape is
                        // ignored.
                        if (jsonObject.has("popup") && jsonObject.get("popup") instanceof JSONObject &&
                                jsonObject.getJSONObject("popup").getBoolean("success")) {
                            showPopup(jsonObject.getJSONObject("popup").getJSONObject("results"));
                        }
                        // Cached so the next onCreate can show these values before its own
                        // response arrives.
                        session.getPrefs().edit()
                                .putString("balance_str", results.getString("balance_str"))
                                .putString("user_name", results.getString("name"))
                                .putString("user_email", results.getString("email"))
                                .putString("user_phone", results.getString("phone"))
                                .apply();
                        MenuItem menuItem = topNavMenu.findItem(R.id.navt_saldo);
                        menuItem.setTitle(results.getString("balance_str"));
                        applyMenuFont(menuItem);
                        if (jsonObject.has("navigation_menu") &&
                                jsonObject.getJSONObject("navigation_menu").getBoolean("success")) {
                            if (jsonObject.getJSONObject("navigation_menu").has("override")) {
                                jsonObject.getJSONObject("navigation_menu").getBoolean("override");
                            }
                            // Server navigation entries are appended to the drawer menu each time
                            // this response succeeds.
                            buildNavigationMenu(jsonObject.getJSONObject("navigation_menu").getJSONArray("results"));
                        }
                        // payments results must be present. A missing payments object throws after
                        // the drawer entries are added, which skips the privacy and review step.
                        session.savePayments(jsonObject.getJSONObject("payments")
                                .getJSONArray("results"));
                        // One response gives either the privacy sheet or the review prompt, never
                        // both.
                        if (jsonObject.has("privacy_policy")) {
                            showPrivacyPolicySheet(jsonObject.getJSONObject("privacy_policy")
                                    .getString("content"), true);
                        }else {
                            // Ask users with a positive balance for an in-app review
                            if (results.getLong("balance") > 0) {
                                // The review flow is requested first and launched only when that
                                // request succeeds. The completion result is not used.
                                ReviewManager manager = ReviewManagerFactory.create(HomeActivity.this);
                                manager.requestReviewFlow().addOnSuccessListener(info ->
                                        requestReview(manager, info));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            private void requestReview(ReviewManager manager, ReviewInfo reviewInfo) {
                manager.launchReviewFlow(HomeActivity.this, reviewInfo)
                        .addOnSuccessListener(result -> onReviewComplete(result));
            }

            private void onReviewComplete(Void result) {

            }

            @Override
            public void onFailure(String errorMessage) {

            }
        });
        // Measures whichever top card was made visible above.
        MaterialCardView card = materialCardView.getVisibility() != View.VISIBLE ? materialCardView2 : materialCardView;
        // Page content is built once the card width is known
        card.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Width zero means no layout yet, so the listener waits for a real width and then
                // removes itself, making the page render once.
                if (card.getWidth() != 0) {
                    card.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    cardWidth = card.getWidth();
                    try {
                        // The cached main page renders immediately. An empty or unparsable cache,
                        // or a JSONException thrown while rendering it, falls back to
                        // loadHomeContent, which clears the container first.
                        String mainPage = session.getMainPage();
                        LinearLayout linearLayout = findViewById(R.id.pages);
                        JSONArray main = new JSONArray(mainPage);
                        if (main.length() == 0) {
                            loadHomeContent();
                        }else {
                            renderContents(linearLayout, main);
                        }
                    } catch (JSONException e) {
                        loadHomeContent();
                    }
                }
            }
        });
        // Forces a layout pass so the listener above fires.
        card.requestLayout();
        // Only the first matching extra among webview, popup_webview, popup and share_message is
        // handled. Each is removed after use, so restarts that reuse getIntent do not repeat it.
        if (getIntent().hasExtra("webview")) {
            session.openUrl(getIntent().getStringExtra("webview"));
            getIntent().removeExtra("webview");
        }else if (getIntent().hasExtra("popup_webview")) {
            showPopupWebView(getIntent().getStringExtra("popup_webview"));
            getIntent().removeExtra("popup_webview");
        }else {
            if (getIntent().hasExtra("popup")) {
                try {
                    String popup = getIntent().getStringExtra("popup");
                    if (popup != null) {
                        showPopup(new JSONObject(popup));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                getIntent().removeExtra("popup");
            }else {
                if (getIntent().hasExtra("share_message")) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("share_message"));
                    sendIntent.setType("text/plain");
                    // share_title becomes the chooser title when present. Otherwise the chooser
                    // has no title.
                    Intent shareIntent = Intent.createChooser(sendIntent, getIntent()
                            .hasExtra("share_title") ? getIntent()
                            .getStringExtra("share_title") : null);
                    getIntent().removeExtra("share_message");
                    if (getIntent().hasExtra("share_title"))
                        getIntent().removeExtra("share_title");
                    startActivity(shareIntent);
                }
            }
        }
    }

    /**
     * Acts only on the request launched from onCreate, and only when notification permission was
     * explicitly denied. The dialog is built non-cancelable and offers the app's notification
     * settings or a close button.
     */
    private void checkNotificationPermission(Map<String, Boolean> map) {
        if (pendingPermissionCode == permissionRequestCode) {
            if (Boolean.FALSE.equals(map.get(Manifest.permission.POST_NOTIFICATIONS))) {
                AlertDialogBuilder builder = new AlertDialogBuilder(context);
                builder.setTitle(getString(R.string.info));
                builder.withCancelable(false);
                builder.setMessage(getString(R.string.notification_alert_message)
                        .replace("{APP_NAME}", getString(R.string.app_name)));
                builder.setPositiveButton("Buka Pengaturan", this::openNotificationSettings);
                builder.withNegativeButton(R.string.close, HomeActivity::ignoreDialogClick);
                AlertDialog alertDialog = builder.create();
                alertDialog.setOnShowListener(dialogInterface -> setMaxBrightness(alertDialog, dialogInterface));
                alertDialog.show();
            }
        }
    }

    /**
     * Keeps the screen on and forces full brightness while the dialog is shown. requireNonNull
     * throws if the dialog has no window.
     */
    private static void setMaxBrightness(AlertDialog alertDialog, DialogInterface dialogInterface) {
        Objects.requireNonNull(alertDialog.getWindow()).addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        alertDialog.getWindow().setAttributes(lp);
    }

    private static void ignoreDialogClick(DialogInterface dialogInterface, int i) {

    }

    /**
     * Opens the app's notification settings in a new task. Package and uid are given both as
     * app_package and app_uid extras and as Settings.EXTRA_APP_PACKAGE, so settings screens that
     * read either form find the app.
     */
    private void openNotificationSettings(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("app_package", getPackageName());
        intent.putExtra("app_uid", getApplicationInfo().uid);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

    /**
     * Adds a hidden toolbar item whose action view is a chip. If an earlier account response
     * cached a label, it restores label, icon, colours and link from the tb_ preferences and shows
     * the item. Null colours are skipped, keeping the layout's defaults.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        toolbarButton = menu.add(R.string.dot3);
        toolbarButton.setActionView(R.layout.toolbar_button);
        toolbarButton.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        toolbarButton.setVisible(false);
        if (!session.getPrefs().getString("tb_label", "").isEmpty()) {
            Chip chip = toolbarButton.getActionView().findViewById(R.id.chip);
            chip.setText(session.getPrefs().getString("tb_label", ""));
            String iconUrl = session.getPrefs().getString("tb_icon", null);
            String bgColor = session.getPrefs().getString("tb_bg_c", null);
            String strokeColor = session.getPrefs().getString("tb_stroke_c", null);
            String textColor = session.getPrefs().getString("tb_text_c", null);
            if (iconUrl != null) {
                if (!iconUrl.isEmpty()) {
                    ImageView imageView = new ImageView(context);
                    RequestCreator requestCreator = Picasso.get().load(session
                            .appendThemeParam(iconUrl));
                    requestCreator.into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            chip.setChipIcon(imageView.getDrawable());
                        }

                        @Override
                        public void onError(Exception e) {
                            chip.setChipIcon(null);
                        }
                    });
                }
            }
            if (!session.isDarkTheme()) {
                if (bgColor != null) {
                    chip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor(bgColor)));
                }
                if (strokeColor != null) {
                    chip.setChipStrokeColor(ColorStateList.valueOf(Color.parseColor(strokeColor)));
                }
                if (textColor != null) {
                    chip.setTextColor(Color.parseColor(textColor));
                }
            } else {
                chip.setChipBackgroundColor(ColorStateList.valueOf(getResources().getColor(R.color.primaryToDark)));
                chip.setChipStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.whiteToDark)));
                chip.setTextColor(getResources().getColor(R.color.whiteToDark));
            }
            toolbarButton.setVisible(true);
            String primaryButtonUrl = session.getPrefs().getString("tb_url", "");
            if (!primaryButtonUrl.isEmpty()) {
                chip.setOnClickListener(v-> {
                    openToolbarLink(primaryButtonUrl, v);
                });
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void openToolbarLink(String primaryButtonUrl, View v) {
        session.openUrl(primaryButtonUrl);
    }

    /**
     * Each resume resets the top menu selection to the hidden item and refreshes the config, which
     * may restart the activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        topNavMenu.findItem(R.id.navt_hidden).setChecked(true);
        fetchConfig();
    }

    /**
     * Fills the configured top card from a top menu object: icon, two optional text lines, a
     * button, a menu grid and an optional flash info strip. Missing icon, text, button or menu
     * keys throw JSONException to the caller.
     */
    private void applyTopMenu(JSONObject jsonObject) throws JSONException {
        Picasso.get().load(session.appendThemeParam(jsonObject.getString("icon")))
                .into(((ImageView) findViewById(R.id.tmIcon)));
        TextView tvMessage = findViewById(R.id.tmText1);
        TextView tvMessage2 = findViewById(R.id.tmText2);
        // text needs exactly two entries to show anything. Each empty entry hides its own line,
        // and any other length hides both lines.
        if (jsonObject.getJSONArray("text").length() == 2) {
            if (jsonObject.getJSONArray("text").getString(0).isEmpty()) {
                tvMessage.setVisibility(View.GONE);
            }else {
                tvMessage.setText(jsonObject.getJSONArray("text").getString(0));
                tvMessage.setVisibility(View.VISIBLE);
            }
            if (jsonObject.getJSONArray("text").getString(1).isEmpty()) {
                tvMessage2.setVisibility(View.GONE);
            }else {
                tvMessage2.setText(jsonObject.getJSONArray("text").getString(1));
                tvMessage2.setVisibility(View.VISIBLE);
            }
        }else {
            tvMessage.setVisibility(View.GONE);
            tvMessage2.setVisibility(View.GONE);
        }
        MaterialButton button = findViewById(R.id.button);
        // An empty button text hides the button. On click, the button url is read again from the
        // same object.
        if (!jsonObject.getJSONObject("button").getString("text").isEmpty()) {
            button.setText(jsonObject.getJSONObject("button").getString("text"));
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(v-> {
                openButtonLink(jsonObject, v);
            });
        }else {
            button.setVisibility(View.GONE);
        }
        RecyclerView menuRecycler = findViewById(R.id.tmMenu);
        // Columns default to 4 unless span_count is given, and the adapter gets the same count.
        int spanCount = 4;
        if (jsonObject.has("span_count")) {
            spanCount = jsonObject.getInt("span_count");
        }
        menuRecycler.setLayoutManager(new GridLayoutManager(HomeActivity.this, spanCount));
        menuRecycler.setItemAnimator(new DefaultItemAnimator());
        MenuAdapter adapter = new MenuAdapter("grid", spanCount, session.isDarkTheme());
        adapter.setOnItemClickListener((position, item) -> {
            openMenuItemLink(position, item);
        });
        menuRecycler.setAdapter(adapter);
        JSONArray jsonArray = jsonObject.getJSONArray("menu");
        for (int x = 0; x < jsonArray.length(); x++) {
            MenuEntry itemModel = MenuEntry.fromJson(jsonArray.getJSONObject(x));
            adapter.addItem(itemModel);
        }
        if (jsonObject.has("flash_info")) {
            JSONObject flashInfo = jsonObject.getJSONObject("flash_info");
            TextView infoText = findViewById(R.id.info);
            String icon = flashInfo.getString("icon");
            String title = flashInfo.getString("title");
            String message = flashInfo.getString("message");
            String buttonText = flashInfo.getJSONObject("button").getString("text");
            String url = flashInfo.getJSONObject("button").getString("url");
            // Title and message join into one HTML line. For example, title Promo and message
            // Today give <b>Promo</b>, four non-breaking spaces, then <i>Today</i>. The values are
            // inserted as they are.
            String html = "<b>" + title + "</b>&nbsp;&nbsp;&nbsp;&nbsp;" +
                    "<i>" + message + "</i>";
            CharSequence charSequence;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                charSequence = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
            }else {
                charSequence = Html.fromHtml(html);
            }
            infoText.setText(charSequence);
            infoText.setSelected(true);
            if (!icon.isEmpty()) {
                Picasso.get().load(session.appendThemeParam(icon)).into(((ImageView) findViewById(R.id.infoIcon)));
            }
            // Tapping the strip opens the full flash info in a dialog. Without flash_info, the
            // strip and its divider are hidden.
            findViewById(R.id.infoLayout).setOnClickListener(v-> {
                showInfoDialog(icon, title, message, buttonText, url, v);
            });
        }else {
            findViewById(R.id.infoDivider).setVisibility(View.GONE);
            findViewById(R.id.infoLayout).setVisibility(View.GONE);
        }
    }

    /**
     * Shows a transparent-background dialog with icon, title, message and one button. The button
     * listener is attached when the dialog is shown. A tap dismisses the dialog, then opens url
     * unless it is empty.
     */
    private void showInfoDialog(String icon, String title, String message, String buttonText, String url, View v) {
        View view = View.inflate(context, R.layout.popup_text_info_dialog, null);
        if (!icon.isEmpty()) {
            Picasso.get().load(session.appendThemeParam(icon))
                    .into(((ImageView) view.findViewById(R.id.infoIcon)));
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        TextView titleText = view.findViewById(R.id.title);
        titleText.setText(title);
        TextView messageText = view.findViewById(R.id.message);
        messageText.setText(message);
        MaterialButton materialButton = view.findViewById(R.id.button);
        materialButton.setText(buttonText);
        builder.setView(view);
        builder.withCancelable(true);
        AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(dialogInterface -> materialButton.setOnClickListener(clicked->
                dismissAndOpen(alertDialog, url, clicked)));
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    private void dismissAndOpen(AlertDialog alertDialog, String url, View v) {
        alertDialog.dismiss();
        if (!url.isEmpty()) {
            session.openUrl(url);
        }
    }

    private void openMenuItemLink(int position, MenuEntry item) {
        session.openUrl(item.getUrl());
    }

    /**
     * The url is read at click time. A missing url is only logged.
     */
    private void openButtonLink(JSONObject jsonObject, View v) {
        try {
            session.openUrl(jsonObject.getJSONObject("button").getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows privacy policy HTML in a non-cancelable bottom sheet. With confirmation the user must
     * agree or disagree, and disagreeing exits the app. Without it, the agree button becomes a
     * full-width close. Agree stays disabled until the page finishes loading.
     */
    private void showPrivacyPolicySheet(String content, boolean confirmation) {
        View sheetView = View.inflate(context, R.layout.tos_bottomsheetdialog, null);
        TextView title = sheetView.findViewById(R.id.title);
        title.setText(R.string.privacy_policy);
        WebView webView = sheetView.findViewById(R.id.webView);
        if (!confirmation) {
            sheetView.findViewById(R.id.disagree).setVisibility(View.GONE);
            MaterialButton materialButton = sheetView.findViewById(R.id.agree);
            materialButton.setText(R.string.close);
            materialButton.setLayoutParams(new RelativeLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        View progressBar = sheetView.findViewById(R.id.progressLayout);
        progressBar.setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                sheetView.findViewById(R.id.agree).setEnabled(true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                webView.setVisibility(View.GONE);
            }
        });
        // The user agent is set and the page loaded while agree is still enabled. The line after
        // loadHtmlContent disables agree until onPageFinished fires.
        webView.getSettings().setUserAgentString("WebView");
        session.loadHtmlContent(this, webView, content);
        sheetView.findViewById(R.id.agree).setEnabled(false);
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(sheetView);
        bottomSheetDialog.setCancelable(false);
        bottomSheetDialog.setOnShowListener(dialogInterface -> setupPrivacySheet(sheetView, dialogInterface));
        bottomSheetDialog.show();
    }

    /**
     * Runs once the sheet is shown. It binds agree and disagree, clears the background dim, and
     * sets the peek height to the sheet's measured height so the sheet opens at full content
     * height.
     */
    private void setupPrivacySheet(View sheetView, DialogInterface dialogInterface) {
        sheetView.findViewById(R.id.disagree).setOnClickListener(v-> {
            exitApp(dialogInterface, v);
        });
        sheetView.findViewById(R.id.agree).setOnClickListener(v-> {
            disablePrivacyPrompt(dialogInterface, v);
        });
        BottomSheetDialog bottomSheetInternal = (BottomSheetDialog) dialogInterface;
        if (bottomSheetInternal.getWindow() != null) {
            bottomSheetInternal.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        FrameLayout bottomSheet = bottomSheetInternal.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setPeekHeight(sheetView.getHeight());
        }
    }

    private void exitApp(DialogInterface dialogInterface, View v) {
        dialogInterface.dismiss();
        ExitActivity.exit(context);
    }

    /**
     * Any agree tap, including the close button in non-confirmation mode, stops onCreate from
     * requesting the policy again.
     */
    private void disablePrivacyPrompt(DialogInterface dialogInterface, View v) {
        dialogInterface.dismiss();
        session.getPrefs().edit().putBoolean("show_privacy_policy", false).apply();
    }

    /**
     * Fetches the policy for the drawer item and shows it as a closable sheet. If content is
     * missing, the response cannot be parsed, or the request fails, it opens the privacy_url
     * config value, defaulting to privacy-policy. A response with success false only closes the
     * loading dialog.
     */
    private void showPrivacyPolicy() {
        Map<String, String> data = session.buildRequestParams();
        apiClient = new ApiClient(this);
        LoadingDialog.ProgressDialogBuilder builder = new LoadingDialog.ProgressDialogBuilder(context);
        final LoadingDialog dialog = builder
                .setMessage(getString(R.string.loading))
                .setCancelable(false)
                .build();
        data.put("requests[0]", "privacy_policy");
        dialog.show();
        apiClient.request(session.buildApiUrl("get"), data, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.has("privacy_policy")) {
                            showPrivacyPolicySheet(jsonObject.getJSONObject("privacy_policy")
                                    .getString("content"), false);
                        }else {
                            session.openUrl(session.getConfigValue("privacy_url", "privacy-policy")
                                    .toString());
                        }
                    }
                } catch (JSONException e) {
                    session.openUrl(session.getConfigValue("privacy_url", "privacy-policy")
                            .toString());
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                dialog.dismiss();
                session.openUrl(session.getConfigValue("privacy_url", "privacy-policy")
                        .toString());
            }
        });
    }

    /**
     * Adds server-provided drawer entries. An entry whose label equals the contact_us string
     * reuses the existing contact item with its url. Any other label becomes a new item with an
     * icon chosen by label. A malformed entry stops the loop, keeping entries already added.
     */
    private void buildNavigationMenu(JSONArray navigationMenuResults) {
        if (navigationMenuResults.length() > 0) {
            try {
                BottomNavHelper bottomNavHelper = new BottomNavHelper(context);
                for (int x = 0; x < navigationMenuResults.length(); x++) {
                    JSONObject child = navigationMenuResults.getJSONObject(x);
                    String url = child.getString("url");
                    String label = child.getString("label");
                    if (label.equals(getString(R.string.contact_us))) {
                        MenuItem menuItem = drawerMenu.findItem(R.id.navd_contact_us);
                        menuItem.setOnMenuItemClickListener(item ->
                                onContactUsClicked(url, item));
                        applyMenuFont(menuItem);
                    } else {
                        MenuItem menuItem = drawerMenu.add(label);
                        menuItem.setIcon(bottomNavHelper.getMenuIcon(label));
                        menuItem.setOnMenuItemClickListener(item ->
                                onMenuItemClicked(url, item));
                        applyMenuFont(menuItem);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returning true consumes the click, so onNavigationItemSelected is not called for these items
     * and the drawer is closed here instead. Urls are made absolute before opening.
     */
    private boolean onMenuItemClicked(String url, MenuItem item) {
        session.openUrl(session.toAbsoluteUrl(url));
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Same handling as onMenuItemClicked. For the contact item it replaces the ContactUsActivity
     * branch of onNavigationItemSelected.
     */
    private boolean onContactUsClicked(String url, MenuItem item) {
        session.openUrl(session.toAbsoluteUrl(url));
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }
}
