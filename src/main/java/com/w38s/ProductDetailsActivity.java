/*
 * Shows one voucher's details and lets the user buy it, mark it as a favorite, or browse who
 * bought and reviewed it. The voucher comes from a serialized intent extra or, failing that, from
 * the first successful details response. That same "get" API call also fills in the images,
 * shipping city, sales and review counts and the HTML description. Favorites live in a local
 * SQLite "favorites" table keyed by voucher id, and purchases go through an OrderCheckout dialog.
 * The transactions and reviews bottom sheets share one set of paging fields, which each dialog
 * resets when it opens. Those fields must be assigned before fetchReviews or fetchTransactions
 * runs, because their callbacks read them.
 */
package com.w38s;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.jama.carouselview.CarouselView;
import com.mocipay.v2.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.HashMap;
import java.util.Map;

import app.adapter.TestimonialListAdapter;
import app.adapter.TransactionListAdapter;

import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;

import app.core.AppDbHelper;
import app.core.ApiClient;

import app.dialogs.ErrorDialogs;
import app.dialogs.OrderCheckout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Product;
import app.model.Testimonial;
import app.model.Transaction;
import app.model.Voucher;

import com.google.android.material.color.MaterialColors;

import static app.core.ToastHelper.TYPE_ERROR;
import static app.core.ToastHelper.TYPE_INFO;
import static app.core.ToastHelper.makeToast;

/**
 * Uses session, context, selectContact, setTextKeepCursor and getBoldTypeface, which are inherited
 * rather than declared here.
 */
public class ProductDetailsActivity extends ContactPickerActivity {
    /**
     * The voucher on screen. It stays null until the intent extra or the details response sets it,
     * and nearly every method after onCreate dereferences it.
     */
    Voucher product;
    /**
     * Catalogue entry looked up by the voucher's product id. When that lookup returns null,
     * populateViews leaves the screen instead of filling the views.
     */
    Product provider;
    /**
     * Optional defaults handed to the checkout dialog; each is null when its intent extra is
     * absent.
     */
    String phoneNumber;
    String customerId;
    /**
     * Mirrors whether the favorites table holds a row for this voucher id. populateViews sets it
     * and toggleFavorite flips it along with the table.
     */
    boolean isFavorite;
    /**
     * Shared client for the paged review and transaction requests.
     */
    ApiClient requestClient;
    BottomSheetDialog bottomSheetDialog;
    WebView descriptionWebView;
    CarouselView carouselView;
    /**
     * Display size in pixels, filled in onCreate. Its width sizes the carousel header and each
     * carousel image.
     */
    Point screenSize;
    /**
     * Both totals stay 0 until the details response arrives, so tapping the sold or review rows
     * before then does nothing.
     */
    private int totalTransactions = 0;
    private int totalReviews = 0;
    /**
     * Page number that marks a list's first request. Only then is the full-panel progressLayout
     * hidden.
     */
    private final int firstPage = 1;
    /**
     * True from the start of a page request until its callback finishes. Both scroll listeners
     * check it so one scroll gesture cannot queue several page loads.
     */
    private boolean isLoading;
    /**
     * More pages are requested only while currentPage is below totalPages, which is read from the
     * response's "pages" field.
     */
    private int currentPage;
    private int totalPages;
    /**
     * Snapshot of the layout manager taken when the scroll view reaches its bottom edge.
     */
    private int totalItemCount;
    private int lastVisiblePosition;
    /**
     * Assigned in the dialog's onShow. loadNextReviewPage and loadNextTransactionPage scroll it to
     * the bottom so the page spinner is visible.
     */
    NestedScrollView scrollView;
    RecyclerView recyclerView;
    TransactionListAdapter transactionAdapter;
    TestimonialListAdapter reviewAdapter;
    /**
     * progressLayout covers the list until the first page answers; progressBar is the small
     * spinner shown for later pages.
     */
    RelativeLayout progressLayout;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same fade pair as onBackPressed, so entering and leaving this screen animate alike.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.product_details_activity);

        // Either extra may be missing; the values are only passed on to checkout as defaults.
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        customerId = getIntent().getStringExtra("customerId");

        requestClient = new ApiClient(this);
        carouselView = findViewById(R.id.carouselView);
        descriptionWebView = findViewById(R.id.webView);
        // Every description load reports this fixed user-agent string.
        descriptionWebView.getSettings().setUserAgentString("WebView");
        // Links tapped inside the description are handed to session.openUrl. Returning true stops
        // the WebView from navigating away from the description itself.
        descriptionWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                session.openUrl(url);
                return true;
            }
        });

        // Disabling the sales summary hides it. Only when the summary stays visible is the
        // separate testimonial setting checked, and that hides just the review block.
        if (!(Boolean) session.getConfigValue("sales_summary", true)) {
            findViewById(R.id.salesSummary).setVisibility(View.GONE);
        } else if ((Boolean) session.getConfigValue("hide_testimonial", false)) {
            findViewById(R.id.layoutReview).setVisibility(View.GONE);
        }

        Display display = getWindowManager().getDefaultDisplay();
        // A screen 1080 pixels wide gives screenSize.x = 1080, so the header below becomes 1079
        // pixels tall.
        display.getSize(screenSize = new Point());

        LinearLayout carouselHeader = findViewById(R.id.carouselHeader);

        // In dark theme the header takes the theme's surface colour, falling back to black. On API
        // 29 and above the WebView is allowed to force dark rendering of the description HTML.
        if (session.isDarkTheme()) {
            carouselHeader.setBackgroundColor(MaterialColors.getColor(context, R.attr.colorSurface, Color.BLACK));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                descriptionWebView.setForceDarkAllowed(true);
            }
        }

        carouselHeader.getLayoutParams().height = screenSize.x - 1;

        // A serialized Voucher extra wins and is drawn at once, before the network answers.
        // Otherwise an int "id" extra is used, and 0 counts as missing: an error toast is shown
        // and the screen closes before any request is made.
        int id;
        if (getIntent().getSerializableExtra("productModel") == null) {
            if (getIntent().getIntExtra("id", 0) == 0) {
                makeToast(context, getString(R.string.error), Toast.LENGTH_SHORT, TYPE_ERROR).show();
                onBackPressed();
                return;
            } else {
                id = getIntent().getIntExtra("id", 0);
            }
        } else {
            product = (Voucher) getIntent().getSerializableExtra("productModel");
            populateViews();
            id = product.getId();
        }

        // The request runs in both cases: it fetches data the serialized voucher lacks, or builds
        // the voucher when only an id was given.
        loadProductDetails(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem;

        // At most one item is added, and only when the session allows the toggle. Its label and
        // handler flip depending on whether images are currently shown.
        if (session.isProductImageButtonShown()) {
            if (session.isProductImageShown()) {
                menuItem = menu.add(getString(R.string.hide_images));
                menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                menuItem.setOnMenuItemClickListener(this::hideImages);
            } else {
                menuItem = menu.add(getString(R.string.show_images));
                menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                menuItem.setOnMenuItemClickListener(this::showImages);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Saves the preference, then relaunches this activity with its own intent and finishes the
     * current one, so onCreate builds the carousel state again. It returns true to consume the
     * menu click.
     */
    private boolean hideImages(MenuItem item) {
        session.saveShowProductImage(false);
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * Mirror of hideImages that turns images back on through the same relaunch.
     */
    private boolean showImages(MenuItem item) {
        session.saveShowProductImage(true);
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        startActivity(intent);
        finish();
        return true;
    }

    /**
     * Asks the "get" endpoint for requests[product_details][id]. The reply nests its own success
     * flag and results under "product_details", separate from the top-level success flag, and the
     * failure branches use the matching message. This call uses a fresh ApiClient rather than
     * requestClient.
     */
    private void loadProductDetails(int id) {
        Map<String, String> requestParams = session.buildRequestParams();
        requestParams.put("requests[product_details][id]", String.valueOf(id));
        new ApiClient(this)
                .request(session.buildApiUrl("get"), requestParams,
                        new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(String result) {
                                // The spinner is hidden on both success and failure, before
                                // parsing starts.
                                ProgressBar progressBar = findViewById(R.id.progressBar);
                                progressBar.setVisibility(View.GONE);
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    if (jsonObject.getBoolean("success")) {
                                        if (jsonObject.getJSONObject("product_details").getBoolean("success")) {
                                            JSONObject productDetails = jsonObject.getJSONObject("product_details").getJSONObject("results");
                                            // The voucher is built from JSON only when no intent
                                            // extra supplied it, so populateViews runs once per
                                            // screen either way.
                                            if (product == null) {
                                                product = Voucher.fromJson(context, productDetails);
                                                populateViews();
                                            }

                                            // Missing keys make getString or getInt throw
                                            // JSONException. That lands in the catch below, which
                                            // toasts the message and keeps the screen open.
                                            if (!productDetails.getString("shipping_from").isEmpty()) {
                                                TextView shippingAddress = findViewById(R.id.shippingAddress);
                                                // The {CITY} placeholder in the string resource is
                                                // replaced with the response's city. The parent row
                                                // starts hidden and is shown only here.
                                                shippingAddress.setText(getString(R.string.shipping_from).replace("{CITY}", productDetails.getString("shipping_from")));
                                                ((RelativeLayout) shippingAddress.getParent()).setVisibility(View.VISIBLE);
                                            }

                                            JSONArray images = productDetails.getJSONArray("images");
                                            // The carousel is shown only when images are enabled
                                            // and the response lists at least one. It gets one
                                            // page per URL, and each page is bound lazily through
                                            // loadImage.
                                            if (session.isProductImageShown() && images.length() > 0) {
                                                carouselView.setSize(images.length());
                                                carouselView.setResource(R.layout.product_details_carousel_item);
                                                carouselView.setAutoPlay(false);
                                                carouselView.enableSnapping(true);
                                                carouselView.setIndicatorAnimationType(IndicatorAnimationType.THIN_WORM);
                                                carouselView.setCarouselOffset(OffsetType.CENTER);
                                                carouselView.setCarouselViewListener((view, position) -> loadImage(images, view, position));
                                                carouselView.show();
                                                carouselView.setVisibility(View.VISIBLE);
                                            }

                                            // These totals gate onSoldClick and onReviewClick as
                                            // well as filling the counters.
                                            totalTransactions = productDetails.getInt("total_transactions");
                                            totalReviews = productDetails.getInt("total_reviews");
                                            ((TextView) findViewById(R.id.sold)).setText(String.valueOf(totalTransactions));
                                            ((TextView) findViewById(R.id.review)).setText(String.valueOf(totalReviews));

                                            // A non-empty description is cached under the voucher
                                            // id so populateViews can show it on later visits
                                            // before any request. The WebView is loaded here only
                                            // if the section is still hidden, which means no
                                            // cached copy was shown. An already-shown cached copy
                                            // is therefore not reloaded, though the fresh text is
                                            // still saved.
                                            if (!productDetails.getString("description").isEmpty()) {
                                                Map<String, String> descriptions = new HashMap<>();
                                                descriptions.put(String.valueOf(id), productDetails.getString("description"));
                                                session.saveVoucherDescriptions(descriptions);
                                                LinearLayout description = findViewById(R.id.description);
                                                if (description.getVisibility() == View.GONE) {
                                                    description.setVisibility(View.VISIBLE);
                                                    session.loadHtmlContent(ProductDetailsActivity.this,
                                                            descriptionWebView, productDetails.getString("description"));
                                                }
                                            }
                                        } else {
                                            // The outer call succeeded but the details part
                                            // failed: its own message is shown and the screen
                                            // closes.
                                            makeToast(context, jsonObject.getJSONObject("product_details").getString("message"), Toast.LENGTH_SHORT, TYPE_ERROR).show();
                                            onBackPressed();
                                        }
                                    } else {
                                        // The whole request failed: the top-level message is shown
                                        // and the screen closes.
                                        makeToast(context, jsonObject.getString("message"), Toast.LENGTH_SHORT, TYPE_ERROR).show();
                                        onBackPressed();
                                    }
                                } catch (JSONException e) {
                                    // Malformed data only raises a toast; whatever was populated
                                    // before the exception stays on screen.
                                    makeToast(context, e.getMessage(), Toast.LENGTH_SHORT, TYPE_ERROR).show();
                                }
                            }

                            // Makes the image as tall as the screen is wide, minus one pixel,
                            // matching the header. Picasso then loads the URL, converted to
                            // absolute form by the session, showing a placeholder while loading
                            // and a broken-image drawable on failure. A JSON error for that
                            // position shows the broken image straight away.
                            private void loadImage(JSONArray images, View view, int position) {
                                ImageView imageView = view.findViewById(R.id.imageView);
                                imageView.getLayoutParams().height = screenSize.x - 1;

                                try {
                                    RequestCreator requestCreator = Picasso.get()
                                            .load(session.toAbsoluteUrl(images.getString(position)));

                                    requestCreator.placeholder(R.drawable.image_default);
                                    requestCreator.error(R.drawable.image_broken);

                                    requestCreator.into(imageView);

                                } catch (JSONException e) {
                                    imageView.setImageResource(R.drawable.image_broken);
                                }
                            }

                            @Override
                            public void onFailure(String error) {
                                // Network or server failure: the spinner is hidden and the error
                                // is shown, but the screen stays open.
                                ProgressBar progressBar = findViewById(R.id.progressBar);
                                progressBar.setVisibility(View.GONE);
                                makeToast(context, error, Toast.LENGTH_SHORT, TYPE_ERROR).show();
                            }
                        });
    }

    /**
     * Requires product to be set. It resolves the catalogue entry, fills the toolbar, labels,
     * price and weight, reads the favorite state, and wires every click handler. When the
     * catalogue entry is missing it closes the screen and skips all of that.
     */
    private void populateViews() {
        provider = session.getProduct(product.getProductId());

        if (provider == null) {
            this.onBackPressed();
        } else {
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle(product.getName());
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setNavigationOnClickListener(this::onNavigateUpClick);

            // Cached description keyed by both product id and voucher id. An empty or absent cache
            // leaves the section hidden for loadProductDetails to fill.
            String description = session.getVoucherDescription(product.getProductId(), product.getId());
            if (description != null && !description.isEmpty()) {
                findViewById(R.id.description).setVisibility(View.VISIBLE);
                session.loadHtmlContent(ProductDetailsActivity.this,
                        descriptionWebView, description);
            }

            // A row count above zero for this voucher id marks it as a favorite. The database
            // opened here stays referenced by the favorite button's listener, which writes through
            // it.
            AppDbHelper dbHelper = new AppDbHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            long count = DatabaseUtils.queryNumEntries(db, "favorites", "voucher_id=" + product.getId(),
                    null);
            isFavorite = count != 0;

            ImageButton buttonFavorite = findViewById(R.id.buttonFavorite);
            // The non-favorite icon is whatever the layout declares, so only the favorite case
            // changes it here.
            if (isFavorite)
                buttonFavorite.setImageDrawable(ContextCompat.getDrawable(context,
                        R.drawable.ic_favorite_primary_24dp));

            // Attach a click event to buttonFavorite and handle its state
            buttonFavorite.setOnClickListener((v) -> toggleFavorite(db, buttonFavorite, v));

            CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
            // A transparent expanded title keeps the name out of the header image; it shows only
            // once the toolbar collapses.
            collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
            collapsingToolbarLayout.setCollapsedTitleTypeface(getBoldTypeface());
            collapsingToolbarLayout.setExpandedTitleTypeface(getBoldTypeface());

            TextView productName = findViewById(R.id.productName);
            // The product row opens the order screen for the whole product, while the provider row
            // further down adds the provider filter.
            productName.setText(session.getProduct(product.getProductId()).getName());
            // set onClickListener for products
            ((RelativeLayout) productName.getParent()).setOnClickListener(this::openProduct);

            TextView providerName = findViewById(R.id.providerName);
            providerName.setText(product.getProviderName());

            ((TextView) findViewById(R.id.voucher)).setText(product.getName());
            ((TextView) findViewById(R.id.price)).setText(product.getPriceString());
            ((TextView) findViewById(R.id.paymentAmount)).setText(product.getPriceString());

            // Show weight only if the voucher has a weight type
            if (product.getWeightType() != 0) {
                // Weight is in grams. Values under 1000 show as-is, so 750 shows "750 gr". Larger
                // values become kilograms rounded to one decimal: 1250 / 1000 = 1.25, then ×10 =
                // 12.5, rounds to 13, then /10 = 1.3, giving "1.3 kg".
                TextView weight = findViewById(R.id.weight);
                weight.setText(product.getWeight() < 1000 ? (product.getWeight() + " gr") :
                        (roundToOneDecimal(product.getWeight() / (double) 1000) + " kg"));
                weight.setVisibility(View.VISIBLE);
            }

            if (provider != null) {
                // Tapping the provider label opens the order screen filtered to this product and
                // provider.
                TextView providerLabel = findViewById(R.id.labelProviderName);
                providerLabel.setText(provider.getLabel());
                // set onClickListener for labels
                ((RelativeLayout) providerLabel.getParent()).setOnClickListener(this::openProductWithProvider);
            }

            MaterialButton buttonBuy = findViewById(R.id.buttonBuy);
            // The first matching rule sets the buy label. Product-id prefixes "rental" or "sewa"
            // come first, then "donasi", then lower-cased voucher-name prefixes "cek" and "bayar".
            // If none match, the layout's own text stays.
            if (product.getProductId().startsWith("rental") || product.getProductId().startsWith("sewa")) {
                buttonBuy.setText(R.string.rent);
            } else if (product.getProductId().startsWith("donasi")) {
                buttonBuy.setText(R.string.donation);
            } else if (product.getName().toLowerCase().startsWith("cek")) {
                buttonBuy.setText(R.string.cek);
            } else if (product.getName().toLowerCase().startsWith("bayar")) {
                buttonBuy.setText(R.string.bayar);
            }
            buttonBuy.setOnClickListener(this::startPurchase);

            // set onClickListener for sold and review section
            findViewById(R.id.layoutSold).setOnClickListener(this::onSoldClick);
            // Both handlers ignore taps while their total is still 0.
            findViewById(R.id.layoutReview).setOnClickListener(this::onReviewClick);
        }
    }

    private void openProductWithProvider(View view) {
        // session.createOrderIntent supplies the target screen; only the ids are added here.
        Intent intent = session.createOrderIntent();
        intent.putExtra("product_id", product.getProductId());
        intent.putExtra("provider_id", product.getProviderId());
        startActivity(intent);
    }

    private void openProduct(View view) {
        Intent intent = session.createOrderIntent();
        intent.putExtra("product_id", product.getProductId());
        startActivity(intent);
    }

    private void startPurchase(View v) {
        // Opens the checkout dialog prefilled with the voucher and any phone or customer id
        // extras. When an order is created, its transaction details screen opens and this screen
        // finishes, so Back does not return to a voucher that was already bought.
        OrderCheckout orderCheckout = new OrderCheckout(this);
        orderCheckout.setVoucher(product);
        orderCheckout.setDefaultCustomerId(customerId);
        orderCheckout.setDefaultPhone(phoneNumber);
        orderCheckout.setOnCheckoutListener(new OrderCheckout.OrderListener() {
            @Override
            public void onOrderCreated(int id, String responsePayload) {
                Intent intent = new Intent(context, TransactionDetailsActivity.class);
                intent.putExtra("id", id);
                // The raw response is attached only when the checkout supplies one; the id is
                // always passed.
                if (responsePayload != null) {
                    intent.putExtra("data", responsePayload);
                }
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(String message) {
                ErrorDialogs.showError(context, message, false);
            }

            // Opens the inherited contact picker and writes the chosen number into the given
            // field; name and photo are ignored.
            @Override
            public void onPickCustomerId(TextInputEditText customerField) {
                selectContact((number, name, photo) ->
                        applyCustomerIdText(customerField, number, name, photo));
            }

            // setTextKeepCursor replaces the field's text with the number.
            private void applyCustomerIdText(TextInputEditText customerField, String number, String name, String photo) {
                setTextKeepCursor(customerField, number);
            }

            @Override
            public void onPickPhoneNumber(TextInputEditText phoneField) {
                selectContact((number, name, photo) ->
                        applyPhoneText(phoneField, number, name, photo));
            }

            private void applyPhoneText(TextInputEditText phoneField, String number, String name, String photo) {
                setTextKeepCursor(phoneField, number);
            }
        });
        orderCheckout.show();
    }

    private void onSoldClick(View v) {
        // Opens the buyers sheet only when the details response reported at least one sale.
        if (totalTransactions != 0) {
            showTransactionsDialog();
        }
    }

    private void onReviewClick(View v) {
        // Opens the review sheet only when at least one review was reported.
        if (totalReviews != 0) {
            showReviewsDialog();
        }
    }

    private void loadMoreReviews() {
        // isLoading is raised before the runnable is posted, so scroll events that arrive before
        // it runs cannot start a second load. Posting to the progress bar defers the page change
        // until after the spinner has been made visible.
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(this::loadNextReviewPage);
    }

    private void loadMoreTransactions() {
        isLoading = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(this::loadNextTransactionPage);
    }

    private void loadNextReviewPage() {
        // Scrolling to the bottom first keeps the freshly shown spinner in view, then the page
        // counter advances and the next page is requested.
        scrollView.fullScroll(View.FOCUS_DOWN);
        currentPage++;
        fetchReviews();
    }

    private void loadNextTransactionPage() {
        scrollView.fullScroll(View.FOCUS_DOWN);
        currentPage++;
        fetchTransactions();
    }

    /**
     * Multiplies by 10, rounds half up to a whole number, then divides by 10. For example 2.345
     * becomes 23.45, rounds to 23, and ends as 2.3.
     */
    private double roundToOneDecimal(double number) {
        double scale = Math.pow(10, 1);
        return (double) Math.round(number * scale) / scale;
    }

    /**
     * The paging fields are shared with the transactions sheet, so they are reset here every time.
     * progressLayout, progressBar, recyclerView and reviewAdapter must be assigned before
     * fetchReviews, whose callbacks use them. The first page is requested before the sheet is even
     * shown.
     */
    private void showReviewsDialog() {
        currentPage = firstPage;
        isLoading = false;
        totalPages = 0;
        lastVisiblePosition = 0;
        totalItemCount = 0;

        final View dialogView = View.inflate(context, R.layout.product_reviews_dialog, null);
        progressLayout = dialogView.findViewById(R.id.progressLayout);
        progressBar = dialogView.findViewById(R.id.progressBar);
        recyclerView = dialogView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        reviewAdapter = new TestimonialListAdapter();
        recyclerView.setAdapter(reviewAdapter);
        fetchReviews();

        bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(dialogView);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    // Setting the peek height to the full content height opens the sheet showing
                    // all of its content instead of a partial peek.
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(dialogView.getHeight());
                }
                // scrollView exists only after onShow. The load-more paths that scroll it are
                // reachable only through the listeners registered here.
                scrollView = dialogView.findViewById(R.id.nestedScrollView);
                scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                        (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                            // The bottom is reached when scrollY equals content height minus
                            // viewport height. For example, with 3000 pixels of content in a
                            // 1200-pixel viewport the bottom is scrollY 1800. The next page loads
                            // only if more pages remain, no request is in flight, and the last
                            // visible item is the last loaded one.
                            if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                                totalItemCount = layoutManager.getItemCount();
                                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                                if (currentPage < totalPages && !isLoading) {
                                    if (totalItemCount <= (lastVisiblePosition + 1)) {
                                        loadMoreReviews();
                                    }
                                }
                            }
                        }
                );
                // Covers a list that is no taller than the scroll view. Then the bottom-edge test
                // above cannot fire, so any RecyclerView scroll triggers the next page instead.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (currentPage < totalPages && !isLoading
                                && recyclerView.getHeight() <= scrollView.getHeight()) {
                            loadMoreReviews();
                        }
                    }
                });

                // Dismisses through the activity field, which holds this same sheet, rather than
                // the local variable that shadows it.
                dialogView.findViewById(R.id.close).setOnClickListener(v -> ProductDetailsActivity.this.bottomSheetDialog.dismiss());
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Same flow as the review sheet, but it pages through buyers with a fresh
     * TransactionListAdapter and reuses the same shared paging fields.
     */
    private void showTransactionsDialog() {
        currentPage = firstPage;
        isLoading = false;
        totalPages = 0;
        lastVisiblePosition = 0;
        totalItemCount = 0;

        final View dialogView = View.inflate(context, R.layout.product_transactions_dialog, null);
        progressLayout = dialogView.findViewById(R.id.progressLayout);
        progressBar = dialogView.findViewById(R.id.progressBar);
        recyclerView = dialogView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        transactionAdapter = new TransactionListAdapter();
        recyclerView.setAdapter(transactionAdapter);
        fetchTransactions();

        bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(dialogView);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    // Opens the sheet at its full content height, as in the review sheet.
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(dialogView.getHeight());
                }
                scrollView = dialogView.findViewById(R.id.nestedScrollView);
                scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                        (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                            // Same bottom-edge test and page guard as the review sheet, but it
                            // loads transactions.
                            if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                                totalItemCount = layoutManager.getItemCount();
                                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                                if (currentPage < totalPages && !isLoading) {
                                    if (totalItemCount <= (lastVisiblePosition + 1)) {
                                        loadMoreTransactions();
                                    }
                                }
                            }
                        }
                );
                // Loads the next page when the list is shorter than the scroll view, so the
                // bottom-edge test never fires.
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (currentPage < totalPages && !isLoading
                                && recyclerView.getHeight() <= scrollView.getHeight()) {
                            loadMoreTransactions();
                        }
                    }
                });

                // Closes the sheet that is currently stored in the activity field.
                dialogView.findViewById(R.id.close).setOnClickListener(v -> ProductDetailsActivity.this.bottomSheetDialog.dismiss());
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Requests requests[voucher_reviews] with the voucher id and currentPage. Items from "results"
     * are appended, never replaced, so pages accumulate in order, and "pages" updates totalPages
     * on every success.
     */
    private void fetchReviews() {
        isLoading = true;

        Map<String, String> requestParams = session.buildRequestParams();
        requestParams.put("requests[voucher_reviews][id]",
                String.valueOf(product.getId()));
        requestParams.put("requests[voucher_reviews][page]",
                String.valueOf(currentPage));

        requestClient.request(session.buildApiUrl("get"), requestParams, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                // Only the first page's answer removes the full-panel loader; later pages use the
                // small spinner.
                if (currentPage == firstPage) {
                    progressLayout.setVisibility(View.GONE);
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        JSONArray reviews = jsonObject.getJSONObject("voucher_reviews")
                                .getJSONArray("results");
                        totalPages = jsonObject.getJSONObject("voucher_reviews").getInt("pages");
                        // A missing key throws JSONException partway through the loop. Reviews
                        // added before it stay in the list, and the rest of that page is dropped.
                        for (int i = 0; i < reviews.length(); i++) {
                            JSONObject review = reviews.getJSONObject(i);
                            Testimonial testimonial = new Testimonial();
                            testimonial.setUser(review.getBoolean("is_user"));
                            testimonial.setName(review.getString("name"));
                            testimonial.setPhone(review.getString("phone"));
                            testimonial.setMessage(review.getString("message"));
                            testimonial.setDate(review.getString("date"));

                            reviewAdapter.addTestimonial(testimonial);
                        }
                    } else {
                        makeToast(context, jsonObject.getString("message"), Toast.LENGTH_SHORT, TYPE_ERROR).show();
                    }
                } catch (JSONException e) {
                    makeToast(context, e.getMessage(), Toast.LENGTH_SHORT, TYPE_ERROR).show();
                }
                // Reset on every path through onSuccess, including parse errors, so scrolling can
                // request again.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String error) {
                // Failure also clears the loading state and both loaders, so the sheet does not
                // keep spinning.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                if (currentPage == firstPage) {
                    progressLayout.setVisibility(View.GONE);
                }
                makeToast(context, error, Toast.LENGTH_SHORT, TYPE_ERROR).show();
            }
        });
    }

    /**
     * Same paging contract as fetchReviews under requests[voucher_transactions]. Each item carries
     * customer_id in place of a review message.
     */
    private void fetchTransactions() {
        isLoading = true;

        Map<String, String> requestParams = session.buildRequestParams();
        requestParams.put("requests[voucher_transactions][id]",
                String.valueOf(product.getId()));
        requestParams.put("requests[voucher_transactions][page]",
                String.valueOf(currentPage));

        requestClient.request(session.buildApiUrl("get"), requestParams, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String result) {
                // As with reviews, only the first page clears the full-panel loader.
                if (currentPage == firstPage) {
                    progressLayout.setVisibility(View.GONE);
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        JSONArray transactions = jsonObject.getJSONObject("voucher_transactions")
                                .getJSONArray("results");
                        totalPages = jsonObject.getJSONObject("voucher_transactions").getInt("pages");
                        // Items from each successful page are appended to the existing list, never
                        // replaced.
                        for (int i = 0; i < transactions.length(); i++) {
                            JSONObject item = transactions.getJSONObject(i);
                            Transaction transaction = new Transaction();
                            transaction.setUser(item.getBoolean("is_user"));
                            transaction.setName(item.getString("name"));
                            transaction.setPhone(item.getString("phone"));
                            transaction.setCustomerId(item.getString("customer_id"));
                            transaction.setDate(item.getString("date"));

                            transactionAdapter.addTransaction(transaction);
                        }
                    } else {
                        makeToast(context, jsonObject.getString("message"), Toast.LENGTH_SHORT, TYPE_ERROR).show();
                    }
                } catch (JSONException e) {
                    makeToast(context, e.getMessage(), Toast.LENGTH_SHORT, TYPE_ERROR).show();
                }
                // Cleared whether or not parsing succeeded.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(String error) {
                // On failure the loading state and both spinners are reset, and the error is
                // shown.
                isLoading = false;
                progressBar.setVisibility(View.GONE);
                if (currentPage == firstPage) {
                    progressLayout.setVisibility(View.GONE);
                }
                makeToast(context, error, Toast.LENGTH_SHORT, TYPE_ERROR).show();
            }
        });
    }

    /**
     * Goes through onBackPressed so the fade transition also applies to the toolbar's up arrow.
     */
    private void onNavigateUpClick(View v) {
        this.onBackPressed();
    }

    /**
     * Flips isFavorite and the table together. Removing deletes every row with this voucher id;
     * adding inserts the product, provider and voucher ids. The icon and an info toast then match
     * the new state. It uses the database opened in populateViews.
     */
    private void toggleFavorite(SQLiteDatabase db, ImageButton buttonFavorite, View v) {
        // check if the product was already favorited
        if (isFavorite) {
            isFavorite = false;
            db.delete("favorites", "voucher_id=" + product.getId(), null);
            buttonFavorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_border_black_24dp));
            makeToast(v.getContext(), v.getContext().getString(R.string.deleted_from_favorites),
                    Toast.LENGTH_SHORT, TYPE_INFO).show();
        } else {
            isFavorite = true;
            ContentValues newValues = new ContentValues();
            newValues.put("product_id", product.getProductId());
            newValues.put("provider_id", product.getProviderId());
            newValues.put("voucher_id", product.getId());
            db.insert("favorites", null, newValues);
            buttonFavorite.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_favorite_primary_24dp));
            makeToast(v.getContext(), v.getContext().getString(R.string.added_to_favorites),
                    Toast.LENGTH_SHORT, TYPE_INFO).show();
        }
    }

    @Override
    public void onBackPressed() {
        // The fade must follow super.onBackPressed so it applies to the transition the back press
        // starts. Error paths in onCreate and the details callback also close the screen through
        // this method.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
