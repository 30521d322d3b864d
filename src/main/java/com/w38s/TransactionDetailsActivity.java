/*
 * Shows one transaction: it loads the data, renders it, and runs the follow-up actions on it.
 * onCreate takes the JSON passed in the "data" extra, or fetches it by the "id" extra.
 * populateFromJson turns it into the account, transaction, receipt and details fields, then calls
 * bindViews, which decides which buttons, menu items and sections appear. While the transaction is
 * in process, a timer polls its status every 5 seconds for up to 3 minutes and restarts the screen
 * once processing ends. The remaining methods print the receipt over a Bluetooth socket on a
 * background thread, hand it to a share screen, confirm bank payments (with an optional captcha),
 * and post testimonials, complaints and cancellations through ApiClient. pendingAction and
 * permissionAction are shared flags that tell the two result launchers which follow-up to run.
 */
package com.w38s;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.mocipay.v2.R;

import app.adapter.TransactionDetailsAdapter;

import app.dialogs.AlertDialogBuilder;
import app.dialogs.ErrorDialogs;
import app.dialogs.OrderCheckout;
import app.dialogs.ProductChoicesDialog;
import app.dialogs.HelpDialog;

import app.model.Account;
import app.model.Address;
import app.model.Courier;
import app.model.PaymentMethod;
import app.model.Product;
import app.model.Receipt;
import app.model.Testimonial;
import app.model.Transaction2;
import app.model.Voucher;

import app.core.ApiClient;
import app.core.BitmapUtils;
import app.core.BluetoothPrinter;
import app.core.ToastHelper;

import com.squareup.picasso.Callback;

import ui.LoadingDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * session and context are used throughout but not declared here, so they come from
 * ContactPickerActivity; most fields stay null until populateFromJson has parsed a successful
 * response.
 */
public class TransactionDetailsActivity extends ContactPickerActivity {

    /**
     * Created in onCreate and used for every request here except sendTestimonial, which builds its
     * own ApiClient.
     */
    ApiClient apiClient;
    Account account;
    /**
     * Null until populateFromJson succeeds, and set back to null by onBackPressed; nearly every
     * handler reads it, so it must not run before parsing.
     */
    Transaction2 transaction;
    /**
     * Looked up from session by the product id in the response; it supplies the customer label for
     * the rows, and a missing product makes populateFromJson leave the screen.
     */
    Product product;
    /**
     * Stays null when the server has no review for this transaction, and that null check decides
     * between the review dialog and the new-testimonial form.
     */
    Testimonial testimonial;
    /**
     * Always assigned in populateFromJson, either from the server's "receipt" object or from the
     * transaction fields; the 58mm/80mm builders and the share screen both read it.
     */
    Receipt receipt;
    /**
     * Non-null only when the response carries "ppob_product"; it switches bindViews to the
     * pay-amount button and turns off the share/print menu items.
     */
    Voucher ppobProduct;
    BluetoothPrinter printer;
    /**
     * Set when the printer reports a connection and cleared in onConnecting; printInBackground
     * does nothing while it is null.
     */
    BluetoothSocket printSocket;
    /**
     * Each entry is a two-element [label, value] pair, either taken from "content_details" or
     * built by buildTransactionRows/buildDetailRows.
     */
    ArrayList<String[]> details;
    TransactionDetailsAdapter detailsAdapter;
    ProductChoicesDialog productChoices;
    ImageView arrowView;
    LinearLayout detailsContainer;
    /**
     * Stored by onCreateOptionsMenu; bindViews can only add the cancel, share and print items when
     * this is already set.
     */
    Menu optionsMenu;
    SwipeRefreshLayout swipeRefresh;
    ProgressBar progressBar;
    /**
     * These three views belong to the printer dialog; the printer listener checks each for null
     * because it can fire after the dialog has been cancelled.
     */
    TextInputLayout deviceLayout;
    /**
     * One launcher serves both enabling Bluetooth and opening the share screen; pendingAction, set
     * just before each launch, tells the callback how to read the result.
     */
    ActivityResultLauncher<Intent> resultLauncher;
    /**
     * permissionAction decides whether Bluetooth setup is retried (only when every permission was
     * granted) or the share dialog opens (whatever the result).
     */
    ActivityResultLauncher<String[]> permissionLauncher;
    Button printButton;
    MaterialButton confirmButton;
    /**
     * Countdown that keeps the confirm button disabled after a confirmation attempt; it clears
     * itself when it finishes.
     */
    CountDownTimer paymentTimer;
    /**
     * Read from recaptcha_key.result; when it is null or empty, startCaptchaVerification skips
     * verification and asks for a captcha with an empty token.
     */
    String captchaKey;
    /**
     * price comes from the numeric "price" field or from the digits of "price_str"; income is 0
     * unless "price" and "income" are both present.
     */
    long price, income = 0L;
    /**
     * 1 means Bluetooth permissions were requested for printing; 2 means storage permission was
     * requested for sharing.
     */
    int permissionAction = 0;
    private HelpButton helpButton;
    /**
     * pollTimer is non-null only while polling runs; pollCancelled records that the 3-minute limit
     * passed, so onResume does not restart polling; statusRequestPending keeps requests from
     * overlapping.
     */
    Timer pollTimer;
    boolean pollCancelled;
    boolean statusRequestPending;
    Handler handler;
    boolean isClosing = false;
    /**
     * 1 means the Bluetooth enable request is pending, so RESULT_OK initializes the printer; 2
     * means the share screen is open, and its returned image_uri gets shared.
     */
    int pendingAction = 0;
    /**
     * The text that replaces the {HARGA} token in receipt rows; it is set from the print and share
     * dialogs and defaults to the total amount.
     */
    String printPrice;
    /**
     * Defaults to true and is overridden only when the response has "print_logo"; it is passed on
     * to the share screen.
     */
    boolean printLogo = true;
    /**
     * Filled with "account" and "name" entries only when the response has "bank_account"; a
     * non-null value makes bindViews show the transfer section.
     */
    androidx.collection.ArrayMap<String, String> bankAccount;

    /**
     * A transaction id or inline JSON is required: with neither extra it shows "not found" and
     * leaves at once. When both are present, the "data" JSON wins and no request is made.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if(getIntent().getIntExtra("id", 0) == 0 && getIntent().getStringExtra("data") == null) {
            ToastHelper.makeToast(context, getString(R.string.transaction_not_found), Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
            onBackPressed();
        } else {
            setContentView(R.layout.transaction_details_activity);
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle("");
            setSupportActionBar(toolbar);

            if(getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            apiClient = new ApiClient(this);

            swipeRefresh = findViewById(R.id.swipeRefreshLayout);
            // Pulling to refresh relaunches this activity with the same intent and finishes the
            // current one. If that intent carries "data", the same JSON is parsed again and
            // nothing is fetched.
            swipeRefresh.setOnRefreshListener(() -> {
                startActivity(getIntent());
                finish();
            });
            detailsContainer = findViewById(R.id.details);
            // For pendingAction 1, only RESULT_OK initializes the printer, and any other result
            // shows a "Bluetooth disabled" toast. For pendingAction 2, the share screen's result
            // is used only when it is OK and carries an "image_uri" extra.
            resultLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if(pendingAction == 1) {
                            if(result.getResultCode() == RESULT_OK) {
                                printer.initialize(context);
                            } else {
                                ToastHelper.makeToast(context, getString(R.string.bluetooth_disabled), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                            }
                        } else if(pendingAction == 2) {
                            if(result.getResultCode() == RESULT_OK && result.getData() != null) {
                                if(result.getData().getStringExtra("image_uri") != null) {
                                    shareImage(Uri.parse(result.getData().getStringExtra("image_uri")));
                                }
                            }
                        }
                    });

            // Bluetooth setup goes on only when every permission was granted (a refusal asked again
            // would come back at once, for ever), while showShareDialog opens whatever the user chose.
            permissionLauncher = registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    isGranted -> {
                        if (permissionAction == 1) {
                            if (!isGranted.isEmpty() && !isGranted.containsValue(false)) {
                                ensureBluetoothPermissions();
                            }
                        } else if (permissionAction == 2) {
                            showShareDialog();
                        }
                    });

            // Inline JSON, for example handed over by OrderCheckout, skips the network round trip.
            if(getIntent().getStringExtra("data") != null) {
                populateFromJson(getIntent().getStringExtra("data"));
            } else {
                loadTransactionById(getIntent().getIntExtra("id", 0));
            }

            // Clear last trx
            session.getPrefs().edit().remove("last_trx_id").remove("last_trx_data").apply();
        }
    }

    /**
     * Shows a non-cancelable progress dialog during the request. Success hands the body to
     * populateFromJson, and failure shows the error and leaves the screen.
     */
    private void loadTransactionById(int id) {
        // populateFromJson assigns this only when "ppob_product" is present, so clearing it first
        // stops a value from an earlier load from lingering.
        ppobProduct = null;
        LoadingDialog progressDialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false).build();
        progressDialog.show();
        session.requestTransactionDetails(apiClient, id, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseText) {
                progressDialog.dismiss();
                populateFromJson(responseText);
            }

            @Override
            public void onFailure(String errorMessage) {
                progressDialog.dismiss();
                ToastHelper.makeToast(context, errorMessage, Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
                onBackPressed();
            }
        });
    }

    /**
     * Adds host-specific items, then keeps the menu so bindViews can add transaction items later.
     * Returning true makes the menu display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // For this host, a home item clears the task and opens HomeActivity fresh, showing the
        // refresh spinner while it does.
        if(session.getHost().equals("brand-one.example")) {
            MenuItem homeItem = menu.add(R.string.home);
            homeItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            homeItem.setIcon(R.drawable.ic_baseline_home_24_w);
            homeItem.setOnMenuItemClickListener(itm -> {
                if(swipeRefresh != null) {
                    swipeRefresh.setRefreshing(true);
                }
                Intent i = new Intent(context, HomeActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);
                return true;
            });
        }

        // For this host, a refresh item restarts the activity the same way the pull-to-refresh
        // gesture does.
        if(session.getHost().equals("brand-two.example")) {
            MenuItem refreshItem = menu.add(R.string.refresh);
            refreshItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            refreshItem.setIcon(R.drawable.ic_baseline_refresh_white_24);
            refreshItem.setOnMenuItemClickListener(itm -> {
                if(swipeRefresh != null) {
                    swipeRefresh.setRefreshing(true);
                }
                startActivity(getIntent());
                finish();
                return true;
            });
        }
        optionsMenu = menu;
        return true;
    }

    /**
     * On Android 12 (API S) and newer, both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted.
     * If either is missing, it requests both and returns, and the permission callback calls back
     * into this method. On older versions it goes straight to the enable request.
     */
    private void ensureBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionAction = 1;
                permissionLauncher.launch(new String[] {
                        Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN
                });
                return;
            }
        }
        requestBluetoothEnable();
    }

    /**
     * pendingAction is set before launching because the shared launcher callback relies on it to
     * treat RESULT_OK as "initialize the printer".
     */
    private void requestBluetoothEnable() {
        pendingAction = 1;
        resultLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }


    /**
     * Printing always starts by connecting; the printer dialog opens only after the printer
     * reports it is ready.
     */
    private boolean onPrintMenuClick(MenuItem menuItem) {
        connectPrinter();
        return true;
    }

    /**
     * Sets permissionAction before launching so the shared permission callback opens the share
     * dialog afterwards.
     */
    private boolean onShareMenuClick(MenuItem menuItem) {
        permissionAction = 2;
        permissionLauncher.launch(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
        return true;
    }

    /**
     * Resumes polling when the screen returns while the transaction is still in process and the
     * 3-minute window has not closed. The null check keeps a second timer from starting; the first
     * poll comes 5000 ms after scheduling, then every 5000 ms.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (transaction != null
                && transaction.isInProcess() && !pollCancelled) {
            if (pollTimer == null) {
                pollTimer = new Timer();
                pollTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        pollTransactionStatus(transaction.getId());
                    }
                }, 5000, 5000); // every 5 seconds
            }
        }
    }

    /**
     * Stops the poll timer through cancelTimer, which leaves pollCancelled unset, so onResume can
     * restart polling later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (productChoices != null && productChoices.isLoading()) {
            productChoices.dismissProgress();
        }
        if (handler != null) {
            handler.removeCallbacks(null);
            handler = null;
        }
        cancelTimer();
    }

    /**
     * Repeats the onPause cleanup, so the timer and product-choice progress are released even if
     * onStop runs without that state being cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (productChoices != null && productChoices.isLoading()) {
            productChoices.dismissProgress();
        }
        if (handler != null) {
            handler.removeCallbacks(null);
            handler = null;
        }
        cancelTimer();
    }

    /**
     * Closes the printer socket and adapter and drops the printer, so a new activity instance
     * starts Bluetooth from scratch.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (printer != null) {
            printer.closeSocket();
            printer.releaseAdapter();
            printer = null;
        }
        cancelTimer();
    }

    /**
     * Also used to leave the screen after load errors. Any exception from the superclass is
     * printed and not rethrown, so the cleanup below still runs and releases the transaction,
     * printer and timer.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }

        transaction = null;
        if(printer != null) {
            printer.closeSocket();
            printer.releaseAdapter();
            printer = null;
        }
        cancelTimer();
    }

    /**
     * Expects a root object with "success", "recaptcha_key", "account", "transaction_details",
     * "testimonial" and "payments". Any missing required key throws JSONException, whose message
     * is shown before leaving. Only the fully parsed path returns early; every other path ends in
     * onBackPressed.
     */
    private void populateFromJson(String dataStr) {
        try {
            JSONObject json = new JSONObject(dataStr);
            if(json.getBoolean("success")) {
                captchaKey = json.getJSONObject("recaptcha_key")
                        .getString("result");

                JSONObject accountJson = json.getJSONObject("account")
                        .getJSONObject("results");
                account = new Account();
                account.setId(accountJson.getInt("id"));
                account.setUsername(accountJson.getString("username"));
                account.setName(accountJson.getString("name"));
                account.setEmail(accountJson.getString("email"));
                account.setPhone(accountJson.getString("phone"));
                // Balance is read as an int while balance_str keeps the server's formatted text.
                account.setBalance(accountJson.getInt("balance"));
                account.setBalanceStr(accountJson.getString("balance_str"));

                JSONObject transactionDetails = json.getJSONObject("transaction_details");
                if(transactionDetails.getBoolean("success")) {
                    // Optional flag; when absent, printLogo keeps its current value.
                    if(json.has("print_logo")) {
                        printLogo = json.getJSONObject("print_logo").getBoolean("result");
                    }
                    JSONObject results = transactionDetails.getJSONObject("results");
                    JSONObject payments = results.getJSONObject("payment");
                    JSONObject products = results.getJSONObject("product");
                    JSONObject providers = results.getJSONObject("provider");
                    JSONObject vouchers = results.getJSONObject("voucher");
                    // Both "text" and "url" are required once help_button exists; without it
                    // helpButton is reset to null, so the fallback help link stays hidden.
                    if(results.has("help_button")) {
                        helpButton = new HelpButton();
                        helpButton.text = results.getJSONObject("help_button")
                                .getString("text");
                        helpButton.url = results.getJSONObject("help_button")
                                .getString("url");
                    } else {
                        helpButton = null;
                    }
                    // The dialog is only created when the choices have at least one item;
                    // otherwise productChoices keeps its earlier value, null on a fresh activity.
                    if (results.has("product_choices")) {
                        if(results.getJSONObject("product_choices")
                                .getJSONArray("items").length() > 0) {
                            productChoices = new ProductChoicesDialog(this, results.getInt("id"),
                                    results.getJSONObject("product_choices"));
                        }
                    }

                    // A testimonial is built only when "results" is a JSON object; any other value
                    // leaves testimonial null, which later opens the form instead of the review.
                    if(json.getJSONObject("testimonial").getBoolean("success")) {
                        if(json.getJSONObject("testimonial").get("results") instanceof JSONObject) {
                            JSONObject testimonialJson = json.getJSONObject("testimonial")
                                    .getJSONObject("results");
                            testimonial = new Testimonial();
                            testimonial.setId(testimonialJson.getInt("id"));
                            testimonial.setName(testimonialJson.getString("name"));
                            testimonial.setPhone(testimonialJson.getString("phone"));
                            testimonial.setPublished(testimonialJson.getBoolean("is_published"));
                            testimonial.setMessage(testimonialJson.getString("message"));
                            testimonial.setTimestamp(testimonialJson.getInt("timestamp"));
                            testimonial.setDate(testimonialJson.getString("date"));
                        }
                    }

                    // The product must be known to the session; if not, an error toast is shown
                    // and the screen closes before any transaction fields are touched.
                    product = session.getProduct(products.getString("id"));

                    if (product == null) {
                        ToastHelper.makeToast(context, getString(R.string.error), Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
                        onBackPressed();
                        return;
                    }

                    // When numeric fields are missing, the price is rebuilt from the display
                    // string by dropping every non-digit. For example, "Rp 12.500" becomes
                    // "12500", giving 12500, and income falls back to 0.
                    if(results.has("price") && results.has("income")) {
                        price = results.getLong("price");
                        income = results.getLong("income");
                    } else {
                        price = Long.parseLong(results.getString("price_str")
                                .replaceAll("[^\\d]", ""));
                        income = 0L;
                    }

                    // The transaction is created anew on each parse, and editing is always
                    // disabled for this screen.
                    transaction = new Transaction2();
                    transaction.setId(results.getInt("id"));
                    transaction.setAllowEdit(false);
                    String image = results.getString("image");
                    // An empty image falls back to "/assets/<product id>.png", resolved against
                    // the session host.
                    if(image.isEmpty()) {
                        transaction.setImage(session.resolveUrl("/assets/" +
                                products.getString("id") + ".png"));
                    } else {
                        transaction.setImage(image);
                    }
                    transaction.setProductId(products.getString("id"));
                    transaction.setProductName(products.getString("name"));
                    transaction.setProviderId(providers.getInt("id"));
                    transaction.setProviderName(providers.getString("name"));
                    transaction.setVoucherId(vouchers.getInt("id"));
                    transaction.setVoucherName(vouchers.getString("name"));
                    transaction.setWeight(results.getString("weight"));
                    transaction.setPaymentId(payments.getString("id"));
                    transaction.setPaymentLogo(payments.getString("logo"));
                    transaction.setPaymentName(payments.getString("name"));
                    transaction.setCustomerId(results.getString("customer_id"));
                    transaction.setPhone(results.getString("phone"));
                    transaction.setQuantity(results.getInt("quantity"));
                    transaction.setWeight(results.getString("weight"));
                    transaction.setOriginalAmount(results.getString("original_amount"));
                    transaction.setPriceStr(results.getString("price_str"));
                    transaction.setDate(results.getString("date"));
                    transaction.setStatus(results.getString("status"));
                    transaction.setSn(results.getString("sn"));
                    if(results.has("billing_details")) {
                        transaction.setBillingDetails(results.getJSONArray("billing_details"));
                    }
                    // Status info is taken from the first key present in the order status_info,
                    // gg, error; with none of them it is left unset.
                    if(results.has("status_info")) {
                        transaction.setStatusInfo(results.getString("status_info"));
                    } else if(results.has("gg")) {
                        transaction.setStatusInfo(results.getString("gg"));
                    } else if(results.has("error")) {
                        transaction.setStatusInfo(results.getString("error"));
                    }
                    transaction.setExpiredTime(results.getString("expired_time"));
                    transaction.setSuccess(results.getBoolean("is_success"));
                    transaction.setInProcess(results.getBoolean("is_in_process"));
                    transaction.setWaitingPayment(results.getBoolean("is_waiting_payment"));
                    transaction.setRefund(results.getBoolean("is_refund"));
                    transaction.setExpired(results.getBoolean("is_expired"));
                    // Only "account" and "name" are copied out; their presence drives the transfer
                    // section in bindViews.
                    if (results.has("bank_account")) {
                        bankAccount = new androidx.collection.ArrayMap<>();
                        bankAccount.put("account", results.getJSONObject("bank_account").getString("account"));
                        bankAccount.put("name", results.getJSONObject("bank_account").getString("name"));
                    }
                    // Shipping data is read only when it is an object. It fills the origin
                    // (province and city), the full recipient address, the courier with cost and
                    // ETD, the airway bill number and the delivery status.
                    if (results.get("shipping") instanceof JSONObject) {
                        JSONObject obj = results.getJSONObject("shipping");
                        JSONObject from = obj.getJSONObject("from");
                        Address shippingLocation = new Address();
                        shippingLocation.setProvinceId(from.getInt("province_id"));
                        shippingLocation.setProvince(from.getString("province"));
                        shippingLocation.setCityId(from.getInt("city_id"));
                        shippingLocation.setCity(from.getString("city"));
                        transaction.setShippingFrom(shippingLocation);
                        JSONObject to = obj.getJSONObject("to");
                        shippingLocation = new Address();
                        shippingLocation.setName(to.getString("name"));
                        shippingLocation.setPhone(to.getString("phone"));
                        shippingLocation.setProvinceId(to.getInt("province_id"));
                        shippingLocation.setProvince(to.getString("province"));
                        shippingLocation.setCityId(to.getInt("city_id"));
                        shippingLocation.setCity(to.getString("city"));
                        shippingLocation.setPostalCode(to.getString("postal_code"));
                        shippingLocation.setAddress(to.getString("address"));
                        transaction.setShippingTo(shippingLocation);
                        JSONObject courierJson = obj.getJSONObject("courier");
                        Courier courier = new Courier();
                        courier.setId(courierJson.getString("id"));
                        courier.setName(courierJson.getString("name"));
                        courier.setCost(courierJson.getString("cost"));
                        courier.setEtd(courierJson.getString("etd"));
                        transaction.setCourier(courier);
                        transaction.setAwbNumber(obj.getString("awb_number"));
                        transaction.setDeliveryStatus(obj.getString("delivery_status"));
                    }

                    // PPOB Product
                    if(results.has("ppob_product")) {
                        // The product's description is saved under its id as a string before the
                        // Voucher is built from the same object.
                        JSONObject obj = results.getJSONObject("ppob_product");
                        Map<String, String> desc = new HashMap<>();
                        desc.put(String.valueOf(obj.getInt("id")),
                                obj.getString("description"));
                        session.saveVoucherDescriptions(desc);
                        ppobProduct = Voucher.fromJson(context, obj);
                    }
                    // Server receipt rows must each be an array of exactly two strings, read as
                    // label then value.
                    if (results.has("receipt")) {
                        JSONArray rows;
                        ArrayList<String[]> items = new ArrayList<>();
                        JSONObject obj = results.getJSONObject("receipt");
                        rows = obj.getJSONArray("body");
                        for(int i = 0; i < rows.length(); i++) {
                            JSONArray row = rows.getJSONArray(i);
                            items.add(new String[]{row.getString(0), row.getString(1)});
                        }
                        receipt = new Receipt();
                        receipt.setDate(obj.getString("date"));
                        receipt.setTitle(obj.getString("title"));
                        receipt.setSubtitle(obj.getString("subtitle"));
                        receipt.setItems(items);
                        // An "sn" array with at least two entries gives the label and value, and a
                        // third entry gives the style. For example, ["SN","ABC","2h"] gives label
                        // SN, value ABC and style 2h, while a two-entry array uses style "normal".
                        if (obj.has("sn") && obj.get("sn") instanceof JSONArray) {
                            if (obj.getJSONArray("sn").length() >= 2) {
                                receipt.setSnLabel(obj.getJSONArray("sn").getString(0));
                                receipt.setSnValue(obj.getJSONArray("sn").getString(1));
                                if (obj.getJSONArray("sn").length() == 3) {
                                    receipt.setStyle(obj.getJSONArray("sn").getString(2));
                                } else {
                                    receipt.setStyle("normal");
                                }
                            } else {
                                // With a short or missing "sn" array, the label becomes the token
                                // label for product type "token_pln" and the serial-number label
                                // otherwise, and the value is the transaction's sn.
                                receipt.setSnLabel(transaction.getProductType().equals("token_pln") ? getString(R.string._token_) : getString(R.string._serial_number_));
                                receipt.setSnValue(transaction.getSn());
                                receipt.setStyle("normal");
                            }
                        } else {
                            receipt.setSnLabel(transaction.getProductType().equals("token_pln") ? getString(R.string._token_) : getString(R.string._serial_number_));
                            receipt.setSnValue(transaction.getSn());
                            receipt.setStyle("normal");
                        }
                        // The footer is required whenever a server receipt is given; a missing key
                        // aborts the whole parse.
                        receipt.setFooter(obj.getString("footer"));
                    } else {
                        // Without a server receipt, the rows are assembled here. A non-shipping
                        // transaction gets id, product, optional customer, phone and price. A
                        // shipping transaction gets price, recipient, phone, address, weight,
                        // quantity, courier, shipping cost and total. The {HARGA} token is swapped
                        // for printPrice when the receipt is printed.
                        ArrayList<String[]> items = new ArrayList<>();
                        items.add(new String[] { getString(R.string.id), String.valueOf(transaction.getId()) });
                        items.add(new String[] { getString(R.string.product), String.valueOf(transaction.getProductName()) });
                        if(transaction.getShipping() == null) {
                            // The customer row appears only when there is a customer id and the
                            // product defines a label for it.
                            if(!transaction.getCustomerId().isEmpty() &&
                                    product.getCustomerLabel() != null) {
                                items.add(new String[] { product.getCustomerLabel(), String.valueOf(transaction.getCustomerId()) });
                            }
                            items.add(new String[] { getString(R.string.phone_number), transaction.getPhone() });
                            items.add(new String[] { getString(R.string.price), "{HARGA}" });
                        } else {
                            items.add(new String[] { getString(R.string.price), transaction.getPriceStr() });
                            items.add(new String[] { getString(R.string.recipient), transaction.getShippingTo().getName() });
                            items.add(new String[] { getString(R.string.phone_number), transaction.getShippingTo().getPhone() });
                            String address = transaction.getShippingTo().getAddress() + " " +
                                    transaction.getShippingTo().getCity() + " - " +
                                    transaction.getShippingTo().getProvince() + " " +
                                    transaction.getShippingTo().getPostalCode();
                            items.add(new String[] { getString(R.string.address), address });
                            items.add(new String[] { getString(R.string.weight), transaction.getWeight() });
                            items.add(new String[] { getString(R.string.quantity), String.valueOf(transaction.getQuantity()) });
                            items.add(new String[] { getString(R.string.delivery_service), transaction.getCourier().getName() });
                            items.add(new String[] { getString(R.string.shipping_amount), transaction.getCourier().getCost() });
                            items.add(new String[] { "Total Pembayaran", "{HARGA}" });
                        }
                        receipt = new Receipt();
                        receipt.setDate(transaction.getDate());
                        receipt.setTitle(getString(R.string.print_header));
                        receipt.setSubtitle("");
                        receipt.setItems(items);
                        // For non-shipping transactions, an isPpob() transaction with a non-empty
                        // sn uses the serial-number label. Otherwise "token_pln" selects the token
                        // label and anything else the serial-number label. Shipping receipts leave
                        // both label and value blank.
                        if(transaction.getShipping() == null) {
                            receipt.setSnLabel(transaction.isPpob() && !transaction.getSn().isEmpty() ?
                                    getString(R.string._serial_number_) : (transaction.getProductType().equals("token_pln") ?
                                    getString(R.string._token_) : getString(R.string._serial_number_)));
                            receipt.setSnValue(transaction.getSn());
                        } else {
                            receipt.setSnLabel("");
                            receipt.setSnValue("");
                        }
                        receipt.setStyle("normal");
                        receipt.setFooter(getString(R.string.print_footer));
                    }

                    // Content Details
                    if(results.has("content_details")) {
                        JSONArray rows;
                        details = new ArrayList<>();
                        rows = results.getJSONArray("content_details");
                        for(int i = 0; i < rows.length(); i++) {
                            JSONArray row = rows.getJSONArray(i);
                            details.add(new String[]{row.getString(0), row.getString(1)});
                        }
                    } else {
                        // The shipping layout gets the weight/quantity/total rows, and everything
                        // else gets the product/customer/status rows.
                        if(transaction.getShipping() != null) {
                            details = buildDetailRows();
                        } else {
                            details = buildTransactionRows();
                        }
                    }
                    // Save payments as JSON
                    JSONArray resultList = json.getJSONObject("payments").getJSONArray("results");
                    // The payment list is stored before bindViews, whose isBankAvailable check
                    // reads the session's payment list.
                    session.savePayments(resultList);
                    bindViews();
                    // The timer first fires 5 seconds after starting, then every 5 seconds. The
                    // posted stopPolling runs after 180000 ms (3 minutes); it cancels the timer
                    // and sets pollCancelled, so onResume will not restart it.
                    if (transaction.isInProcess()) {
                        pollTimer = new Timer();
                        pollTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                pollTransactionStatus(transaction.getId());
                            }
                        }, 5000, 5000); // every 5 seconds
                        pollCancelled = false;
                        new Handler().postDelayed(()
                                -> stopPolling(), 180000); // only for 3 minutes
                    }
                    return;
                }
                // Reached when the outer response succeeded but transaction_details reported
                // failure.
                ToastHelper.makeToast(context, getString(R.string.transaction_not_found), Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
            } else {
                ToastHelper.makeToast(context, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
            }
            onBackPressed();
        } catch (JSONException e) {
            ToastHelper.makeToast(context, e.getMessage(), Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
            onBackPressed();
        }
    }

    /**
     * Handles the older permission-request path. Request code 1 with the first permission granted
     * opens the share dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showShareDialog();
        }
    }

    /**
     * Builds the product name so the provider and brand each appear once, using case-insensitive
     * containment. For example, product "Pulsa 10", provider "Alpha" and brand "Beta" give "Alpha
     * Pulsa 10" and then "Beta Alpha Pulsa 10". A product already named "alpha pulsa" would keep
     * its name at the first step.
     */
    private ArrayList<String[]> buildTransactionRows() {
        ArrayList<String[]> rows = new ArrayList<>();
        rows.add(new String[] { getString(R.string.date), transaction.getDate() });
        rows.add(new String[] { getString(R.string.transaction_id), String.valueOf(transaction.getId()) });
        String productName = transaction.getProductName().toLowerCase().contains(transaction.getProviderName().toLowerCase()) ?
                transaction.getProductName() : transaction.getProviderName() + " " + transaction.getProductName();
        productName = productName.toLowerCase().contains(transaction.getBrandName().toLowerCase()) ?
                productName : transaction.getBrandName() + " " + productName;
        rows.add(new String[] { getString(R.string.product), productName });
        // The customer row uses the product's own label and appears only when a customer id
        // exists.
        if (!transaction.getCustomerId().isEmpty()) {
            rows.add(new String[] { product.getCustomerLabel(), transaction.getCustomerId() });
        }
        rows.add(new String[] { getString(R.string.phone_number), transaction.getPhone() });
        rows.add(new String[] { getString(R.string.payment), transaction.getPaymentName() });
        rows.add(new String[] { getString(R.string.status), transaction.getStatus() });
        // An isPpob() transaction shows its serial/reference when present. A non-ppob transaction
        // instead shows status info when it is non-empty. The price is always the last row, as the
        // {HARGA} token.
        if(transaction.isPpob() && !transaction.getSn().isEmpty()) {
            rows.add(new String[] { getString(R.string.sn_ref), transaction.getSn() });
        } else if(!transaction.isPpob() && (transaction.getStatusInfo() != null && !transaction.getStatusInfo().isEmpty())) {
            rows.add(new String[] { getString(R.string.status_info), transaction.getStatusInfo() });
        }
        rows.add(new String[] { getString(R.string.price), "{HARGA}" });
        return rows;
    }

    /**
     * Rows for shipped goods, with price and total taken directly from the server strings instead
     * of the {HARGA} token.
     */
    private ArrayList<String[]> buildDetailRows() {
        ArrayList<String[]> rows = new ArrayList<>();
        rows.add(new String[] { getString(R.string.date), transaction.getDate() });
        rows.add(new String[] { getString(R.string.transaction_id), String.valueOf(transaction.getId()) });
        rows.add(new String[] { getString(R.string.product), transaction.getProductName() });
        rows.add(new String[] { getString(R.string.weight), transaction.getWeight() });
        rows.add(new String[] { getString(R.string.price), transaction.getPriceStr() });
        rows.add(new String[] { getString(R.string.quantity), String.valueOf(transaction.getQuantity()) });
        rows.add(new String[] { getString(R.string.payment), transaction.getPaymentName() });
        rows.add(new String[] { getString(R.string.total_amount), transaction.getTotalAmount() });
        return rows;
    }

    /**
     * Decides the whole visible layout from the transaction flags, the product choices and the
     * session config, then wires every click handler. It can finish the activity instead of
     * rendering. Several branches write the same button, help and footer views, so their order
     * decides which one wins.
     */
    private void bindViews() {
        String[] payments = new String[] {
                "bank_bca", "bank_bri", "bank_bri2", "bank_bris", "bank_bni", "bank_mandiri",
                "bank_bsm", "bank_permata", "bank_muamalat", "bank_danamon", "bank_cimb",
                "bank_jatim", "bank_bjb"
        };
        // A cancelable transaction is handled in-app only for the listed bank payment codes; any
        // other payment opens the web transaction page and closes this screen.
        if(transaction.isCancelable() && !Arrays.asList(payments).contains(transaction.getPaymentId())) {
            session.openUrl(session.resolveUrl("akun/riwayat-transaksi/view/" + transaction.getId()));
            finish();
            return;
        }
        LinearLayout help = findViewById(R.id.help);
        RelativeLayout footer = findViewById(R.id.footerContent);
        View view = findViewById(R.id.content);
        // The content view becomes visible only once parsing has succeeded.
        view.setVisibility(View.VISIBLE);
        view = findViewById(R.id.productLayout);
        view.setOnClickListener(this::onProductClick);
        TextView textView;
        textView = findViewById(R.id.voucher);
        textView.setText(transaction.getProductName());
        String productTitle = transaction.getBrandName() + " / " + transaction.getProviderName();
        textView = findViewById(R.id.provider);
        textView.setText(productTitle);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter gets the rows together with the price formatted as rupiah.
        detailsAdapter = new TransactionDetailsAdapter(details, session.formatRupiah(price));
        recyclerView.setAdapter(detailsAdapter);
        // Shipping transactions add the shipping card to the details container; otherwise that
        // container is hidden entirely.
        if (transaction.getShipping() != null) {
            addShippingSection();
        } else {
            view = findViewById(R.id.details);
            view.setVisibility(View.GONE);
        }
        MaterialButton button = findViewById(R.id.productChoicesBtn);
        // For isPpob() transactions, the footer replaces the help row; help2 opens the help
        // dialog, and the testimonial entry follows the hide_testimonial config.
        if (transaction.isPpob()) {
            footer.setVisibility(View.VISIBLE);
            help.setVisibility(View.GONE);
            view = findViewById(R.id.help2);
            view.setOnClickListener(this::onHelpDialogClick);
            // An existing testimonial swaps the icon, but the click still goes to
            // onTestimonialClick, which picks review or form.
            if (testimonial != null) {
                ImageView icon = findViewById(R.id.testimonialIcon);
                icon.setImageDrawable(ContextCompat
                        .getDrawable(context, R.drawable.ic_comment_black_24dp));
            }
            view = findViewById(R.id.testimonial);
            view.setOnClickListener(this::onTestimonialClick);
            Boolean hideTestimonial = (Boolean) session
                    .getConfigValue("hide_testimonial", false);
            view = findViewById(R.id.testimonial);
            if (hideTestimonial) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
            // A pending product to pay for replaces the footer and help with a pay button.
            // performClick opens the checkout immediately on arrival.
            if(ppobProduct != null) {
                button.setText(getString(R.string.pay_amount_btn).replace("{AMOUNT}",
                        ppobProduct.getAmountText()));
                button.setOnClickListener(this::onPayAmountClick);
                help.setVisibility(View.GONE);
                footer.setVisibility(View.GONE);
                button.setVisibility(View.VISIBLE);
                button.performClick();
            }
        } else {
            help.setOnClickListener(this::onHelpClick);
        }
        // Only cancelable transactions get the cancel menu item, the bank transfer details and, if
        // the bank is active, the confirm-payment section.
        if (transaction.isCancelable()) {
            if (optionsMenu != null) {
                MenuItem menu = optionsMenu.add(getString(R.string.cancel_transaction));
                menu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                menu.setOnMenuItemClickListener(this::onCancelTransactionClick);
            }
            if (bankAccount != null) {
                TextView paymentName = findViewById(R.id.paymentName);
                paymentName.setText(transaction.getPaymentName());
                if (!transaction.getPaymentLogo().isEmpty()) {
                    ImageView paymentLogo = findViewById(R.id.paymentLogo);
                    // The payment logo replaces the payment name only after it loads; on error the
                    // name stays visible.
                    com.squareup.picasso.Picasso.get()
                            .load(session.appendThemeParam(transaction.getPaymentLogo()))
                            .into(paymentLogo, new Callback() {
                                @Override
                                public void onSuccess() {
                                    paymentLogo.setVisibility(View.VISIBLE);
                                    paymentName.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {
                                    // Do nothing
                                }
                            });
                }
                TextView account = findViewById(R.id.account);
                account.setText(bankAccount.get("account"));
                // Tapping the account number or the amount copies it to the clipboard; the amount
                // is copied as digits only.
                account.setOnClickListener(this::copyAccountNumber);
                TextView accountName = findViewById(R.id.accountName);
                accountName.setText(bankAccount.get("name"));
                TextView amount = findViewById(R.id.paymentAmount);
                amount.setText(transaction.getTotalAmount());
                amount.setOnClickListener(this::copyTransferAmount);
                TextView transferHelp = findViewById(R.id.transfer_help);
                // The {DATE} placeholder in the help text is replaced with the transfer deadline.
                transferHelp.setText(getResources().getString(R.string.transfer_help)
                        .replace("{DATE}", transaction.getTransferDate()));
                findViewById(R.id.bankAccount).setVisibility(View.VISIBLE);
            }
            // Confirmation is offered only when the payment code is active in the saved payment
            // list. The arrow animation is posted so it runs after layout, when the arrow's height
            // is known.
            if(isBankAvailable(transaction.getPaymentId())) {
                arrowView = findViewById(R.id.arrow);
                arrowView.post(this::startArrowAnimation);
                confirmButton = findViewById(R.id.confirm_button);
                confirmButton.setOnClickListener(this::onConfirmPaymentClick);
                // Resend confirm payment
                long timeNow = System.currentTimeMillis() / 1000L;
                // A confirmation attempt locks the button for 30 seconds across restarts. For
                // example, a last confirmation at 1000 with the time now at 1010 gives pastTime
                // 980, and 1000 - 980 leaves 20 seconds to count down.
                long pastTime = timeNow - 30L;
                if(session.getLastConfirmPayment() > pastTime) {
                    int timeRemaining = (int)(session.getLastConfirmPayment() - pastTime);
                    startConfirmCountdown(timeRemaining);
                }
                findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
            }
        } else if (transaction.isPpob()
                && ppobProduct == null
                && !transaction.getProductName().toLowerCase().startsWith("cek")) {
            if (optionsMenu != null) {
                MenuItem menu = optionsMenu.add(getString(R.string.share));
                menu.setIcon(R.drawable.ic_share_white_24dp);
                menu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.setOnMenuItemClickListener(this::onShareMenuClick);
                if (optionsMenu != null) {
                    menu = optionsMenu.add(getString(R.string.print));
                    menu.setIcon(R.drawable.ic_print_white_24dp);
                    menu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menu.setOnMenuItemClickListener(this::onPrintMenuClick);
                }
            }
        }
        // Product choices take over the main button; performClick opens the choice list at once
        // and hides help and footer.
        if (productChoices != null && transaction.isPpob() && ppobProduct == null) {
            button.setText(productChoices.getShowListText());
            button.setOnClickListener(this::onProductChoiceClick);
            button.performClick();
            help.setVisibility(View.GONE);
            footer.setVisibility(View.GONE);
            button.setVisibility(View.VISIBLE);
        }
        // When all three actions ended up hidden, a server-provided help link is shown in the help
        // row instead, if one exists.
        if (button.getVisibility() == View.GONE
                && help.getVisibility() == View.GONE
                && footer.getVisibility() == View.GONE) {
            if(helpButton != null) {
                TextView textView1 = findViewById(R.id.help1Text);
                textView1.setText(helpButton.text);
                help.setOnClickListener(this::onHelpLinkClick);
                help.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens the product page prefilled with this transaction's phone, customer id (only when
     * non-empty) and product reference.
     */
    private void onProductClick(View view) {
        Intent i = new Intent(context, ProductDetailsActivity.class);
        i.putExtra("phoneNumber", transaction.getPhone());
        if (!transaction.getCustomerId().isEmpty()) {
            i.putExtra("customerId", transaction.getCustomerId());
        }
        i.putExtra("id", transaction.getProductRef());
        startActivity(i);
    }

    /**
     * A JSONException from malformed choices is only printed, so the tap then does nothing.
     */
    private void onProductChoiceClick(View view) {
        try {
            productChoices.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens checkout for the pending product, prefilled from this transaction. The serial number
     * set last wins: getSnText() when non-null, otherwise getSn().
     */
    private void onPayAmountClick(View view) {
        OrderCheckout checkout = new OrderCheckout(this);
        checkout.setVoucher(ppobProduct);
        checkout.setCheckerResult(transaction.getSn());
        checkout.setPhone(transaction.getPhone());
        checkout.setCustomerId(transaction.getCustomerId());
        checkout.setCheckerResult(transaction.getSnText() != null ? transaction.getSnText() : transaction.getSn());
        checkout.setOnCheckoutListener(new OrderCheckout.OrderListener() {
            @Override
            public void onOrderCreated(int id, String data) {
                Intent i = new Intent(context, TransactionDetailsActivity.class);
                i.putExtra("id", id);
                if (data != null) {
                    i.putExtra("data", data);
                }
                startActivity(i);
                finish();
            }

            @Override
            public void onPickPhoneNumber(TextInputEditText field) {
                field.setText(transaction.getPhone());
            }

            @Override
            public void onPickCustomerId(TextInputEditText field) {
                field.setText(transaction.getCustomerId());
            }

            @Override
            public void onError(String message) {
                ErrorDialogs.showError(context, message, false);
            }
        });
        checkout.show();
    }

    /**
     * Both help entry points open the same dialog; they differ only in which view carries them.
     */
    private void onHelpClick(View view) {
        showHelpDialog();
    }

    private void onHelpDialogClick(View view) {
        showHelpDialog();
    }

    /**
     * Loads the delivery tracking page for this transaction and airway bill number in a bottom
     * sheet. Returning true from shouldOverrideUrlLoading tells the WebView not to load link
     * navigations, so taps inside the page go nowhere.
     */
    private void showDeliveryStatus() {
        View dialogView = View.inflate(context, R.layout.delivery_status_dialog,
                null);
        WebView webView = dialogView.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        session.configureWebView(this, webView);
        String url = session.resolveUrl("status-pengiriman/trx/" +
                transaction.getId() + "/" + transaction.getAwbNumber());
        webView.loadUrl(url);
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(dialogView);
        // Sheet setup waits for onShow, when the inflated view has been measured, so its height
        // and the close button are available.
        dialog.setOnShowListener((di) -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) di).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior behavior =
                        BottomSheetBehavior.from(bottomSheet);
                behavior.setPeekHeight(dialogView.getHeight());
            }
            dialogView.findViewById(R.id.close).setOnClickListener((view) -> di.dismiss());
        });
        dialog.show();
    }

    /**
     * Fills the shipping card and appends it to the details container. It calls getShipping,
     * getCourier and getShippingTo without null checks, so it is only reached when getShipping()
     * is non-null.
     */
    private void addShippingSection() {
        View dialogView = View.inflate(context, R.layout.transaction_details_with_shipping,
                null);
        String text = transaction.getShipping().getCity() + " - " +
                transaction.getShipping().getProvince();
        TextView textView = dialogView.findViewById(R.id.shippingFrom);
        textView.setText(text);
        textView = dialogView.findViewById(R.id.courierName);
        textView.setText(transaction.getCourier().getName());
        textView = dialogView.findViewById(R.id.shippingAmount);
        textView.setText(transaction.getCourier().getCost());
        text = getString(R.string.estimation_)
                .replace("{EST}", transaction.getCourier().getEtd());
        textView = dialogView.findViewById(R.id.etd);
        textView.setText(text);
        textView = dialogView.findViewById(R.id.awbNumber);
        textView.setText(transaction.getAwbNumber());
        // The delivery status is turned into a label by replacing underscores and uppercasing; for
        // example, "in_transit" becomes "IN TRANSIT".
        text = transaction.getDeliveryStatus().replace("_", " ").toUpperCase();
        textView = dialogView.findViewById(R.id.status);
        textView.setText(text);
        dialogView.findViewById(R.id.viewStatus).setOnClickListener(this::onViewStatusClick);
        textView = dialogView.findViewById(R.id.shippingReceiver);
        textView.setText(transaction.getShippingTo().getName());
        textView = dialogView.findViewById(R.id.shippingPhone);
        textView.setText(transaction.getShippingTo().getPhone());
        text = transaction.getShippingTo().getAddress() + " " +
                transaction.getShippingTo().getCity() + " - " +
                transaction.getShippingTo().getProvince() + " " +
                transaction.getShippingTo().getPostalCode();
        textView = dialogView.findViewById(R.id.shippingAddress);
        textView.setText(text);
        detailsContainer.addView(dialogView);
    }

    private void onViewStatusClick(View view) {
        showDeliveryStatus();
    }

    /**
     * The review dialog is dismissed before the edit dialog opens, so the two never stack.
     */
    private void onEditTestimonialClick(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
        showEditTestimonialDialog();
    }

    /**
     * Shows the existing testimonial with close and edit buttons; the buttons are wired in onShow
     * through setupTestimonialButtons.
     */
    private void showTestimonialReview() {
        View view = View.inflate(context, R.layout.transaction_review_dialog, null);

        TextView user = view.findViewById(R.id.user);
        TextView phoneNumber = view.findViewById(R.id.phoneNumber);
        TextView date = view.findViewById(R.id.date);
        TextView message = view.findViewById(R.id.message);
        user.setText(testimonial.getName());
        phoneNumber.setText(testimonial.getPhone());
        date.setText(testimonial.getDate());
        message.setText(testimonial.getMessage());

        MaterialButton closeButton = view.findViewById(R.id.close);
        MaterialButton editButton = view.findViewById(R.id.edit);

        // 24 * 2 * 3600 is 172800 seconds. A testimonial stamped 1,000,000 stays editable until
        // 1,172,800, and the edit button is hidden after that.
        long timeNow = System.currentTimeMillis() / 1000L;
        // Testimoni bisa diedit dalam kurun waktu 48 jam
        if (testimonial.getTimestamp() + (24 * 2 * 3600) < timeNow) {
            editButton.setVisibility(View.GONE);
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.setOnShowListener((di) -> setupTestimonialButtons(closeButton, editButton, di));
        dialog.show();
    }

    /**
     * Copies the bank account number from bankAccount; nothing happens if the clipboard service is
     * unavailable.
     */
    private void copyAccountNumber(View view) {
        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(getString(R.string.account_number),
                    bankAccount.get("account"));
            clipboard.setPrimaryClip(clip);
            ToastHelper.makeToast(context, getString(R.string.account_number_copied), Toast.LENGTH_SHORT,
                    ToastHelper.TYPE_SUCCESS).show();
        }
    }

    /**
     * Copies the total with every non-digit removed, so "Rp 150.000" is copied as "150000", ready
     * to paste as a transfer amount.
     */
    private void copyTransferAmount(View view) {
        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData
                    .newPlainText(getString(R.string.transfer_amount), transaction
                            .getTotalAmount().replaceAll("[^\\d]", ""));
            clipboard.setPrimaryClip(clip);
            ToastHelper.makeToast(context, getString(R.string.transfer_amount_copied), Toast.LENGTH_SHORT,
                    ToastHelper.TYPE_SUCCESS).show();
        }
    }

    /**
     * Starts an endless bounce: each 600 ms move schedules the opposite one from its end listener,
     * between the arrow's own height and 0.
     */
    private void startArrowAnimation() {
        animateArrowUp(arrowView.getHeight());
    }

    private void animateArrowUp(final int translationY) {
        arrowView.animate().translationY(translationY).alpha(1.0f)
                .setDuration(600).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        animateArrowDown(translationY);
                    }
                });
    }

    private void animateArrowDown(final int translationY) {
        arrowView.animate().translationY(0).alpha(1.0f)
                .setDuration(600).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        animateArrowUp(translationY);
                    }
                });
    }

    /**
     * The button stays disabled until the timer ends and each tick shows the whole seconds left;
     * for example, 20 gives a 20000 ms timer ticking every 1000 ms. The callbacks touch
     * confirmButton, so it must already be assigned.
     */
    private void startConfirmCountdown(int timeRemaining) {
        confirmButton.setEnabled(false);
        paymentTimer = new CountDownTimer(timeRemaining * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                String label = getString(R.string.payment_confirm) + " (" + seconds + ")";
                confirmButton.setText(label);
            }

            @Override
            public void onFinish() {
                confirmButton.setText(R.string.payment_confirm);
                confirmButton.setEnabled(true);
                // Clearing the field on finish lets callers tell whether a countdown is still
                // running.
                paymentTimer = null;
            }
        }.start();
    }

    /**
     * An empty url makes the tap do nothing. Otherwise the id is appended as a query parameter:
     * "page" becomes "page?id=42" and "page?a=1" becomes "page?a=1&id=42" for transaction 42.
     */
    private void onHelpLinkClick(View view) {
        if (!helpButton.url.isEmpty()) {
            String url = helpButton.url;
            // Append the transaction id as a query parameter
            url = url + (url.contains("?") ? "&id=" : "?id=") + transaction.getId();
            new HelpDialog(this).showHelp(url);
        }
    }

    /**
     * These payment codes confirm straight away; every other active bank first goes through
     * captcha verification.
     */
    private void onConfirmPaymentClick(View view) {
        String transactionPaymentId = transaction.getPaymentId();
        switch (transactionPaymentId) {
            case "bank_mandiri":
            case "bank_bni":
            case "bank_bri":
            case "bank_bca":
            case "bank_jatim":
            case "bank_danamon":
            case "bank_muamalat":
                confirmPayment(null, null, null);
                break;
            default:
                startCaptchaVerification();
        }
    }

    /**
     * Requests a captcha for this payment, using the verification token, which may be empty. The
     * result's "token" is Base64-decoded and split on ":", and its first two parts become the
     * extra request parameter name and value later sent with the confirmation. Both server and
     * parse errors are shown in an error dialog.
     */
    private void requestPaymentCaptcha(String token) {
        LoadingDialog progressDialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false).build();
        progressDialog.show();
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[payment_captcha][payment]", transaction.getPaymentId());
        params.put("requests[payment_captcha][token]", token);
        apiClient.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseText) {
                progressDialog.dismiss();
                try {
                    JSONObject root = new JSONObject(responseText);
                    if (root.getBoolean("success")) {
                        root = root.getJSONObject("payment_captcha");
                        if (root.getBoolean("success")) {
                            byte[] data = Base64.decode(root.getJSONObject("results")
                                    .getString("token"), Base64.DEFAULT);
                            String[] parts = new String(data).split(":");
                            String captcha = root.getJSONObject("results")
                                    .getString("captcha");
                            String paramName = parts[0];
                            String paramValue = parts[1];
                            showCaptchaDialog(captcha, paramName, paramValue);
                        } else {
                            ErrorDialogs.showError(context,
                                    root.getString("message"), false);
                        }
                    } else {
                        ErrorDialogs.showError(context,
                                root.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                progressDialog.dismiss();
                ErrorDialogs.showError(context, errorMessage, false);
            }
        });
    }

    /**
     * Accepts only data-URI images: the png or jpeg prefix is stripped and the rest decoded into a
     * bitmap. The dialog cannot be dismissed by tapping outside, and any other captcha format only
     * shows an error toast.
     */
    private void showCaptchaDialog(String captcha, String paramName, String paramValue) {
        if (captcha.startsWith("data:image/")) {
            View dialogView = View.inflate(context, R.layout.captcha_dialog, null);
            ImageView imageView = dialogView.findViewById(R.id.image);
            TextInputEditText codeField = dialogView.findViewById(R.id.code);
            captcha = captcha.replace("data:image/png;base64,", "");
            captcha = captcha.replace("data:image/jpeg;base64,", "");
            byte[] imageBytes = Base64.decode(captcha, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            imageView.setImageBitmap(bitmap);
            new AlertDialogBuilder(context)
                    .withTitleRes(R.string.security_code)
                    .setMessage(getString(R.string.security_code_message))
                    .setView(dialogView)
                    .withPositiveButton(R.string.send, (dialog, whichButton) -> onCaptchaSubmit(codeField, paramName, paramValue, dialog, whichButton))
                    .withNegativeButton(R.string.cancel, (dialog, whichButton) -> ignoreCaptchaCancel(dialog, whichButton))
                    .withCancelable(false)
                    .show();
        } else {
            ToastHelper.makeToast(context, getString(R.string.error), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
        }
    }

    /**
     * Codes shorter than three characters are rejected with a toast, and nothing is sent.
     */
    private void onCaptchaSubmit(TextInputEditText editText, String paramName,
                                 String paramValue, DialogInterface dialog, int whichButton) {
        if (editText.getText() != null && editText.getText().length() >= 3) {
            confirmPayment(editText.getText().toString(), paramName, paramValue);
        } else {
            ToastHelper.makeToast(context, getString(R.string.incorrect_security_code), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
        }
    }

    /**
     * Posts the confirmation to the payment-specific path, with the captcha code and the decoded
     * name/value pair when present. A "success": true reply restarts the screen to show the new
     * state. Every other outcome, including a parse error or network failure, stores the time and
     * starts the same 30-second lockout.
     */
    private void confirmPayment(String captcha, String paramName, String paramValue) {
        LoadingDialog progressDialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false).build();
        progressDialog.show();
        Map<String, String> params = session.buildRequestParams();
        if(captcha != null) {
            params.put("captcha", captcha);
        }
        if(paramName != null && paramValue != null) {
            params.put(paramName, paramValue);
        }
        apiClient.request(session.resolveUrl("/payment/" +
                        transaction.getPaymentId() + "/trx/" +
                        transaction.getId() + "?format=json"),
                params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseText) {
                progressDialog.dismiss();
                try {
                    JSONObject root = new JSONObject(responseText);
                    if (root.getBoolean("success")) {
                        startActivity(getIntent());
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                session.saveLastConfirmPayment(System.currentTimeMillis() / 1000L);
                startConfirmCountdown(30);
                ToastHelper.makeToast(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, ToastHelper.TYPE_INFO).show();
            }

            @Override
            public void onFailure(String errorMessage) {
                progressDialog.dismiss();
                session.saveLastConfirmPayment(System.currentTimeMillis() / 1000L);
                startConfirmCountdown(30);
                ToastHelper.makeToast(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, ToastHelper.TYPE_INFO).show();
            }
        });
    }

    /**
     * The form dialog is non-cancelable, so only its close or send buttons end it; both are wired
     * in onShow.
     */
    private void showTestimonialForm() {
        View view = View.inflate(context, R.layout.form_testimonial_dialog, null);
        TextInputEditText message = view.findViewById(R.id.message);

        MaterialButton closeButton = view.findViewById(R.id.close);
        MaterialButton sendButton = view.findViewById(R.id.send);

        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setView(view);
        builder.withCancelable(false);
        Dialog dialog = builder.create();
        dialog.setOnShowListener((di) -> setupTestimonialForm(closeButton, sendButton, message, di));
        dialog.show();
    }

    /**
     * Close only dismisses; edit dismisses and then opens the prefilled edit dialog.
     */
    private void setupTestimonialButtons(MaterialButton closeButton, MaterialButton editButton, DialogInterface dialog) {
        closeButton.setOnClickListener((view) -> dialog.dismiss());
        editButton.setOnClickListener((view) -> onEditTestimonialClick(dialog, view));
    }

    private void setupTestimonialForm(MaterialButton closeButton, MaterialButton sendButton, TextInputEditText message, DialogInterface dialog) {
        closeButton.setOnClickListener((view) -> dialog.dismiss());
        sendButton.setOnClickListener((view) -> onSubmitTestimonial(message, dialog, view));
    }

    /**
     * The third help item sends a complaint directly and is active only for isPpob() transactions;
     * otherwise it stays visible but disabled. Every item dismisses the dialog before acting.
     */
    private void setupHelpDialog(View view, androidx.appcompat.app.AlertDialog dialog, DialogInterface di) {
        view.findViewById(R.id.help1).setOnClickListener((v) ->
                onHelpItem1Click(dialog, v));
        view.findViewById(R.id.help2).setOnClickListener((v) ->
                onHelpItem2Click(dialog, v));
        LinearLayout help3 = view.findViewById(R.id.help3);
        if (transaction.isPpob()) {
            help3.setOnClickListener((v) ->
                    onHelpItem3Click(dialog, v));
        } else {
            help3.setEnabled(false);
        }
        view.findViewById(R.id.help4).setOnClickListener((v) ->
                onHelpItem4Click(dialog, v));
        view.findViewById(R.id.close).setOnClickListener((v) -> dialog.dismiss());
    }

    /**
     * An existing testimonial opens read-only review (with edit within 48 hours); otherwise the
     * empty form opens.
     */
    private void onTestimonialClick(View view) {
        if(testimonial != null) {
            showTestimonialReview();
        } else {
            showTestimonialForm();
        }
    }

    /**
     * At least two characters are required. The error goes on the view two levels above the field,
     * which is cast to TextInputLayout to match the layout's nesting.
     */
    private void onSubmitTestimonial(TextInputEditText message, DialogInterface dialog, View view) {
        if (message.getText() != null && message.getText().length() >= 2) {
            dialog.dismiss();
            sendTestimonial(message.getText().toString());
        } else {
            TextInputLayout messageLayout = (TextInputLayout) message.getParent().getParent();
            messageLayout.setError(getString(R.string.error_testimonial_message));
            messageLayout.setErrorEnabled(true);
        }
    }

    /**
     * Sends the fixed help text prefixed with the transaction id as feedback, with invoice_id "0".
     * A success stores the send time, which showBankComplaintDialog uses for its 120-second limit.
     */
    private void sendComplaint(String message) {
        message = "Komplain Transaksi ID: " + transaction.getId()
                + " > " + message;
        String feedbackTo = (String) session.getConfigValue("trx_help_wa", "");
        LoadingDialog progressDialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false).build();
        progressDialog.show();
        Map<String, String> params = session.buildRequestParams();
        params.put("message", message);
        params.put("invoice_id", "0");
        apiClient.request(session.buildApiUrl("send-feedback"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseText) {
                progressDialog.dismiss();
                try {
                    JSONObject root = new JSONObject(responseText);
                    if (root.getBoolean("success")) {
                        session.saveLastSendFeedback(System.currentTimeMillis() / 1000L);
                        ToastHelper.makeToast(context, root.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_SUCCESS).show();
                    } else {
                        ErrorDialogs.showError(context,
                                root.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                progressDialog.dismiss();
                ErrorDialogs.showError(context, errorMessage, false);
            }
        });
    }

    /**
     * Resending text identical to the existing testimonial is skipped without a request. On
     * success the screen finishes and relaunches so the new testimonial is loaded.
     */
    private void sendTestimonial(String message) {
        if (testimonial != null && testimonial.getMessage().equals(message)) {
            return;
        }
        LoadingDialog progressDialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false).build();
        progressDialog.show();
        Map<String, String> params = session.buildRequestParams();
        params.put("message", message);
        params.put("transaction_id", String.valueOf(transaction.getId()));
        new ApiClient(this).request(session.buildApiUrl("send-testimonial"), params,
                new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseText) {
                progressDialog.dismiss();
                try {
                    JSONObject root = new JSONObject(responseText);
                    if (root.getBoolean("success")) {
                        ToastHelper.makeToast(context, root.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_SUCCESS).show();
                        finish();
                        startActivity(getIntent());
                    } else {
                        ErrorDialogs.showError(context,
                                root.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                progressDialog.dismiss();
                ErrorDialogs.showError(context, errorMessage, false);
            }
        });
    }

    /**
     * Matches devices only by exact address string; an empty list returns false.
     */
    final boolean containsDevice(ArrayList<BluetoothDevice> array, String mac) {
        for(BluetoothDevice device : array) {
            if(device.getAddress().equals(mac)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the printer and its listener once per activity, then re-initializes on every call.
     * The initialize outcome arrives through the listener: onReady opens the device dialog, and
     * the disabled, no-permission and no-adapter cases all go back through
     * ensureBluetoothPermissions.
     */
    private void connectPrinter() {
        if (printer == null) {
            printer = new BluetoothPrinter();
            printer.setListener(new BluetoothPrinter.PrinterListener() {
                private void handleConnected(BluetoothSocket socket) {
                    // The connected device's address is saved as print_device so the next printer
                    // dialog reconnects to it automatically.
                    session.getPrefs().edit()
                            .putString("print_device", socket.getRemoteDevice().getAddress()).apply();
                    printSocket = socket;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (printButton != null) {
                        printButton.setEnabled(true);
                    }
                    if (deviceLayout != null) {
                        deviceLayout.setErrorEnabled(false);
                        deviceLayout.setEnabled(true);
                    }
                }

                private void handleConnectFailed() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (deviceLayout != null) {
                        deviceLayout.setError(getString(R.string.connecting_failed));
                        deviceLayout.setErrorEnabled(true);
                        deviceLayout.setEnabled(true);
                    }
                }

                @Override
                public void onConnectFailed(BluetoothDevice device, IOException e) {
                    // Connect results are moved onto the UI thread with runOnUiThread before any
                    // view is touched.
                    runOnUiThread(() -> handleConnectFailed());
                }

                @Override
                public void onBluetoothDisabled() {
                    ensureBluetoothPermissions();
                }

                @Override
                public void onConnectionPermissionDenied() {
                    ensureBluetoothPermissions();
                }

                @Override
                public void onBluetoothUnsupported() {
                    ToastHelper.makeToast(context, getString(R.string.bluetooth_not_supported), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                }

                @Override
                public void onConnected(BluetoothSocket socket) {
                    runOnUiThread(() -> handleConnected(socket));
                }

                @Override
                public void onAdapterReady(BluetoothAdapter adapter) {
                    showPrinterDialog(printer.getBondedDevices());
                }

                @Override
                public void onScanPermissionDenied() {
                    ensureBluetoothPermissions();
                }

                // The socket is cleared while a connection is being made, so printing is refused
                // until onConnected supplies a new socket.
                @Override
                public void onConnecting() {
                    printSocket = null;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (printButton != null) {
                        printButton.setEnabled(false);
                    }
                    if (deviceLayout != null) {
                        deviceLayout.setErrorEnabled(false);
                        deviceLayout.setEnabled(false);
                    }
                }
            });
        }
        printer.initialize(context);
    }

    /**
     * Fills the print dialog from saved preferences and auto-connects. A device already connected
     * is only selected, while the saved print_device gets a fresh connection after any open socket
     * is closed and discovery is cancelled. Print and search buttons get null click listeners
     * here; their handling is set up by PrintSettingsDialogListener when the dialog shows.
     */
    @SuppressLint("MissingPermission")
    private void showPrinterDialog(final ArrayList<BluetoothDevice> deviceList) {
        String paperSize;
        View view = View.inflate(context, R.layout.print_share_dialog, null);
        final TextInputEditText price = view.findViewById(R.id.price);
        final AutoCompleteTextView paperSizeSpinner = view.findViewById(R.id.paperSize);
        final TextInputEditText header = view.findViewById(R.id.header);
        final TextInputEditText footer = view.findViewById(R.id.footer);
        if (session.getPrefs().getBoolean("print_show_form", true)) {
            TextInputLayout layout = (TextInputLayout) paperSizeSpinner.getParent().getParent();
            layout.setVisibility(View.VISIBLE);
            layout = (TextInputLayout) header.getParent().getParent();
            layout.setVisibility(View.VISIBLE);
            layout = (TextInputLayout) footer.getParent().getParent();
            layout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.nestedScrollView).setScrollbarFadingEnabled(false);
        }
        // An earlier price typed in the share dialog is kept; only a null or empty printPrice
        // falls back to the total amount.
        printPrice = printPrice != null && !printPrice.isEmpty() ?
                printPrice : transaction.getTotalAmount();
        price.setText(printPrice);
        final AutoCompleteTextView deviceSpinner = view.findViewById(R.id.devices);
        deviceLayout = (TextInputLayout) deviceSpinner.getParent().getParent();
        deviceLayout.setVisibility(View.VISIBLE);
        progressBar = view.findViewById(R.id.progressBar);
        String printDevice = session.getPrefs().getString("print_device", "");
        paperSize = session.getPrefs().getString("print_size", "58mm");
        String printHeader = session.getPrefs().getString("print_header", "");
        String printFooter = session.getPrefs().getString("print_footer", "");
        paperSizeSpinner.setText(paperSize);
        paperSizeSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, session.getPaperSizes()));
        header.setText(printHeader);
        footer.setText(printFooter);
        final ArrayList<String> deviceName = new ArrayList<>();
        // deviceName is built in the same order as deviceList, so a dropdown position indexes both
        // lists. Devices without a name are listed by address.
        for(int i = 0; i < deviceList.size(); i++) {
            deviceName.add(deviceList.get(i).getName() != null ? 
                    deviceList.get(i).getName() : deviceList.get(i).getAddress());
            if(printSocket != null && printSocket.isConnected() && printSocket
                    .getRemoteDevice().getAddress().equals(deviceList.get(i).getAddress())) {
                deviceSpinner.setText(deviceName.get(i));
            } else if(deviceList.get(i).getAddress().equals(printDevice)) {
                deviceSpinner.setText(deviceName.get(i));
                if(printSocket != null && printSocket.isConnected()) {
                    printer.closeSocket();
                }
                if (printer.getAdapter().isDiscovering()) {
                    printer.getAdapter().cancelDiscovery();
                }
                printer.connect(deviceList.get(i));
            }
        }
        // With no bonded devices, the device field is disabled and the dialog can only search or
        // cancel.
        if (deviceName.size() == 0) {
            deviceLayout.setEnabled(false);
        }
        deviceSpinner.setAdapter(new ArrayAdapter<>(context, 
                android.R.layout.simple_spinner_dropdown_item, deviceName));
        deviceSpinner.setOnItemClickListener((parent, view1, position, id) -> onDeviceSelected(deviceSpinner, deviceName, deviceList, parent, view1, position, id));
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.withCancelable(false);
        builder.setView(view);
        builder.withNeutralButton(R.string.search2, null);
        builder.withNegativeButton(R.string.cancel, (dialog, whichButton) -> onDeviceDialogCancel(dialog, whichButton));
        builder.withPositiveButton(R.string.print, null);
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new PrintSettingsDialogListener(this, deviceName, deviceSpinner, view,
                dialog, deviceList, price, paperSizeSpinner, header, footer));
        dialog.show();
    }

    /**
     * Shows progress, rebuilds the dropdown from the full name list, stops any discovery, then
     * connects to the device at the same position in deviceList.
     */
    private void onDeviceSelected(AutoCompleteTextView deviceSpinner, ArrayList<String> deviceName, ArrayList<BluetoothDevice> deviceList, AdapterView<?> parent, View view1, int position, long id) {
        progressBar.setVisibility(View.VISIBLE);
        deviceSpinner.setAdapter(new ArrayAdapter<>(context, 
                android.R.layout.simple_spinner_dropdown_item, deviceName));
        if (printer.getAdapter().isDiscovering()) {
            printer.getAdapter().cancelDiscovery();
        }
        printer.connect(deviceList.get(position));
    }

    /**
     * Dropping deviceLayout stops later printer callbacks from writing errors into the dismissed
     * dialog; discovery is cancelled so it does not keep scanning.
     */
    private void onDeviceDialogCancel(DialogInterface dialog, int whichButton) {
        deviceLayout = null;
        if (printer.getAdapter().isDiscovering()) {
            printer.getAdapter().cancelDiscovery();
        }
    }

    /**
     * Socket writes happen on a new thread. The saved print_size picks the layout: "58mm" uses the
     * 32-column builder, and any other value uses the 44-column one.
     */
    final void printInBackground() {
        if (printSocket != null) {
            new Thread() {
                @Override
                public void run() {
                    String size = session.getPrefs().getString("print_size", "58mm");
                    if (size.equals("58mm")) {
                        printReceipt58mm(session.getPrefs().getString("print_header", ""),
                                session.getPrefs().getString("print_footer", ""));
                    } else {
                        printReceipt80mm(session.getPrefs().getString("print_header", ""),
                                session.getPrefs().getString("print_footer", ""));
                    }
                }
            }.start();
        }
    }

    /**
     * Removing the logo preferences means later prints skip the logo that failed; the toast runs
     * on the UI thread.
     */
    private void onLogoPrintError58mm() {
        session.getPrefs().edit().remove("logo")
                .remove("print_use_logo").apply();
        ToastHelper.makeToast(context, "Logo tidak dapat dicetak!", Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
    }

    /**
     * The logo, if enabled and loadable, gets 66 px of right padding and 20 px of bottom padding
     * before the text. A logo failure is caught on its own, so the receipt text is still sent. Any
     * IOException resets the printer on the UI thread.
     */
    private void printReceipt58mm(String header, String footer) {
        try {
            OutputStream out = printSocket.getOutputStream();
            Bitmap logo;
            if (session.getPrefs().getBoolean("print_use_logo", false) &&
                    (logo = session.loadLogo(1)) != null) {
                logo = BitmapUtils.addRightPadding(logo, 66);
                logo = BitmapUtils.addBottomPadding(logo, 20);
                try {
                    out.write(BitmapUtils.toPrinterBytes(logo));
                } catch (Exception e) {
                    runOnUiThread(this::onLogoPrintError58mm);
                }
            }
            out.write(buildReceipt58mm(header, footer).getBytes());
            out.write("\n\n".getBytes());
            out.write(BluetoothPrinter.PrinterCommands.alignLeft);
        } catch (final IOException e) {
            runOnUiThread(() -> onPrintError58mm(e));
        }
    }

    /**
     * Closes and releases the printer, then initializes it again, so the user goes back through
     * device selection with a fresh connection.
     */
    private void onPrintError58mm(IOException e) {
        printer.closeSocket();
        printer.releaseAdapter();
        printer.initialize(context);
        ToastHelper.makeToast(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
    }

    private void onLogoPrintError80mm() {
        session.getPrefs().edit().remove("logo")
                .remove("print_use_logo").apply();
        ToastHelper.makeToast(context, "Logo tidak dapat dicetak!", Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
    }

    /**
     * Same flow as the 58mm print, but the logo gets 163 px of right padding to suit the wider
     * 80mm paper.
     */
    private void printReceipt80mm(String header, String footer) {
        try {
            OutputStream out = printSocket.getOutputStream();
            Bitmap logo;
            if (session.getPrefs().getBoolean("print_use_logo", false) &&
                    (logo = session.loadLogo(1)) != null) {
                logo = BitmapUtils.addRightPadding(logo, 163);
                logo = BitmapUtils.addBottomPadding(logo, 20);
                try {
                    out.write(BitmapUtils.toPrinterBytes(logo));
                } catch (Exception e) {
                    runOnUiThread(this::onLogoPrintError80mm);
                }
            }

            out.write(buildReceipt80mm(header, footer).getBytes());
            out.write("\n\n".getBytes());
            out.write(BluetoothPrinter.PrinterCommands.alignLeft);
        } catch (final IOException e) {
            runOnUiThread(() -> onPrintError80mm(e));
        }
    }

    /**
     * Same recovery as the 58mm path: close, release, re-initialize and show the IOException
     * message.
     */
    private void onPrintError80mm(IOException e) {
        printer.closeSocket();
        printer.releaseAdapter();
        printer.initialize(context);
        ToastHelper.makeToast(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
    }

    /**
     * Builds a 32-column receipt as text mixed with printer command bytes. The layout runs: header
     * (the uppercased account name when empty), subtitle, double-height title, date, items, an
     * optional note, the receipt footer and the user footer, ending with "-----". Two-element
     * items become label/value lines with {HARGA} replaced by printPrice. Any other item prints
     * its first cell cut to 32 characters, so a 40-character line keeps its first 32.
     */
    private String buildReceipt58mm(String header, String footer) {
        StringBuilder sb = new StringBuilder();
        sb.append(new String(BluetoothPrinter.PrinterCommands.alignCenter)).append("\n");
        sb.append(new String(BluetoothPrinter.PrinterCommands.alignLeft));
        sb.append(BluetoothPrinter.wrapText32(header.isEmpty() ? account.getName()
                .toUpperCase() : header));
        sb.append("\n").append(receipt.getSubtitle()).append("\n\n");
        sb.append(new String(BluetoothPrinter.PrinterCommands.alignCenter));
        // Title and date
        sb.append(new String(BluetoothPrinter.PrinterCommands.fontDoubleHeight));
        sb.append(receipt.getTitle());
        sb.append(new String(BluetoothPrinter.PrinterCommands.fontNormal));
        if (!receipt.getDate().isEmpty()) {
            sb.append("\n").append(BluetoothPrinter.wrapText32(receipt.getDate()));
        }
        sb.append("\n\n");
        sb.append(new String(BluetoothPrinter.PrinterCommands.alignLeft));
        // Print items
        for(int i = 0; i < receipt.getItems().size(); i++) {
            if(receipt.getItems().get(i).length == 2) {
                sb.append(BluetoothPrinter.formatLabelAndValue11(receipt.getItems().get(i)[0],
                        receipt.getItems().get(i)[1].replace("{HARGA}", printPrice)));
            } else {
                int len = receipt.getItems().get(i)[0].length();
                sb.append(BluetoothPrinter.wrapText32(receipt.getItems().get(i)[0]
                        .substring(0, len > 32 ? 32 : len))).append("\n");
            }
        }
        // Print note
        if(!receipt.getNote().isEmpty()) {
            sb.append("\n");
            sb.append(new String(BluetoothPrinter.PrinterCommands.alignCenter));
            sb.append(receipt.getNoteTitle());
            sb.append("\n");
            // Note style "2h" prints double height and "2wh" uses the double-width command; any
            // other value stays normal, and normal size is always restored afterwards.
            if(receipt.getNoteStyle().equals("2h")) {
                sb.append(new String(BluetoothPrinter.PrinterCommands.fontDoubleHeight));
            } else if(receipt.getNoteStyle().equals("2wh")) {
                sb.append(new String(BluetoothPrinter.PrinterCommands.fontDoubleWidth));
            } else {
                sb.append(new String(BluetoothPrinter.PrinterCommands.fontNormal));
            }
            sb.append(BluetoothPrinter.wrapText32(receipt.getNote()));
            sb.append(new String(BluetoothPrinter.PrinterCommands.fontNormal));
            sb.append("\n");
        }
        sb.append("\n");
        sb.append(new String(BluetoothPrinter.PrinterCommands.alignCenter));
        sb.append(BluetoothPrinter.wrapText32(receipt.getFooter()));
        sb.append("\n\n");
        sb.append(new String(BluetoothPrinter.PrinterCommands.alignCenter));
        // The user footer is printed only when non-empty.
        if(!footer.isEmpty()) {
            sb.append(BluetoothPrinter.wrapText32(footer));
            sb.append("\n\n");
        }
        sb.append(new String(BluetoothPrinter.PrinterCommands.alignCenter)).append("-----");
        return sb.toString();
    }

    /**
     * Same layout as the 58mm builder but at 44 columns. Single-cell items are cut to 44
     * characters, and the subtitle goes through the padded 44-column wrapper.
     */
    private String buildReceipt80mm(String header, String footer) {
        StringBuilder sb = new StringBuilder();
        sb.append(new String(BluetoothPrinter.PrinterCommands.alignCenter)).append("\n");
        sb.append(new String(BluetoothPrinter.PrinterCommands.alignLeft));
        sb.append(BluetoothPrinter.wrapText44(header.isEmpty() ? account.getName()
                .toUpperCase() : header, false));
        sb.append("\n").append(BluetoothPrinter.wrapTextPadded44(receipt.getSubtitle())).append("\n\n");
        sb.append(new String(BluetoothPrinter.PrinterCommands.alignCenter));
        // Title and date
        sb.append(new String(BluetoothPrinter.PrinterCommands.fontDoubleHeight));
        sb.append(BluetoothPrinter.wrapText44(receipt.getTitle(), true));
        sb.append(new String(BluetoothPrinter.PrinterCommands.fontNormal));
        if (!receipt.getDate().isEmpty()) {
            sb.append("\n").append(BluetoothPrinter.wrapText44(receipt.getDate(), true));
        }
        sb.append("\n\n");
        sb.append(new String(BluetoothPrinter.PrinterCommands.alignLeft));
        // Print items
        for(int i = 0; i < receipt.getItems().size(); i++) {
            if(receipt.getItems().get(i).length == 2) {
                sb.append(BluetoothPrinter.formatLabelAndValue14(receipt.getItems().get(i)[0],
                        receipt.getItems().get(i)[1].replace("{HARGA}", printPrice)));
            } else {
                int len = receipt.getItems().get(i)[0].length();
                sb.append(BluetoothPrinter.wrapText44(receipt.getItems().get(i)[0]
                        .substring(0, len > 44 ? 44 : len), true)).append("\n");
            }
        }
        // Print note
        if(!receipt.getNote().isEmpty()) {
            sb.append("\n");
            sb.append(new String(BluetoothPrinter.PrinterCommands.alignCenter));
            sb.append(BluetoothPrinter.wrapText44(receipt.getNoteTitle(), true));
            sb.append("\n");
            if(receipt.getNoteStyle().equals("2h")) {
                sb.append(new String(BluetoothPrinter.PrinterCommands.fontDoubleHeight));
            } else if(receipt.getNoteStyle().equals("2wh")) {
                sb.append(new String(BluetoothPrinter.PrinterCommands.fontDoubleWidth));
            } else {
                sb.append(new String(BluetoothPrinter.PrinterCommands.fontNormal));
            }
            sb.append(BluetoothPrinter.wrapText44(receipt.getNote(), true));
            sb.append(new String(BluetoothPrinter.PrinterCommands.fontNormal));
            sb.append("\n");
        }
        sb.append("\n");
        sb.append(new String(BluetoothPrinter.PrinterCommands.alignCenter));
        sb.append(BluetoothPrinter.wrapText44(receipt.getFooter(), true));
        sb.append("\n\n");
        sb.append(new String(BluetoothPrinter.PrinterCommands.alignCenter));
        if(!footer.isEmpty()) {
            sb.append(BluetoothPrinter.wrapText44(footer, true));
            sb.append("\n\n");
        }
        sb.append(new String(BluetoothPrinter.PrinterCommands.alignCenter)).append("-----");
        return sb.toString();
    }

    /**
     * Reuses the print dialog layout without the device and paper fields. Unlike the printer
     * dialog, it always resets printPrice to the total amount. Next passes the entered values to
     * savePrintSettings.
     */
    private void showShareDialog() {
        View view = View.inflate(context, R.layout.print_share_dialog, null);
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.share);
        ImageView icon = view.findViewById(R.id.icon);
        icon.setImageDrawable(ContextCompat
                .getDrawable(context, R.drawable.ic_share_white_24dp));
        TextInputEditText price = view.findViewById(R.id.price);
        TextInputEditText header = view.findViewById(R.id.header);
        TextInputEditText footer = view.findViewById(R.id.footer);
        if (session.getPrefs().getBoolean("print_show_form", true)) {
            TextInputLayout layout = (TextInputLayout) header.getParent().getParent();
            layout.setVisibility(View.VISIBLE);
            layout = (TextInputLayout) footer.getParent().getParent();
            layout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.nestedScrollView).setScrollbarFadingEnabled(false);
        }
        printPrice = transaction.getTotalAmount();
        price.setText(printPrice);
        // The cursor is placed after the prefilled price so typing appends to it.
        price.setSelection(printPrice.length());
        header.setText(session.getPrefs().getString("print_header", ""));
        footer.setText(session.getPrefs().getString("print_footer", ""));
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setView(view);
        builder.withNegativeButton(R.string.cancel, (di, i) -> ignoreDialogClick(di, i));
        builder.withPositiveButton(R.string.next, (di, i) -> savePrintSettings(price, header, footer, di, i));
        builder.show();
    }

    private static void ignoreDialogClick(DialogInterface dialog, int whichButton) {
        // Do nothing
    }

    /**
     * A non-empty price overrides printPrice. Non-empty header and footer are cut to 32 and 160
     * characters and saved as preferences. An empty field removes its saved value and
     * passes "" on, so the share screen falls back to the account name. For example, a
     * 40-character header is saved as its first 32 characters.
     */
    private void savePrintSettings(TextInputEditText price, TextInputEditText header, TextInputEditText footer, DialogInterface dialog, int whichButton) {
        if(price.getText() != null && !price.getText().toString().isEmpty()) {
            printPrice = price.getText().toString();
        }
        String headerStr = "";
        String footerStr = "";
        if(header.getText() != null) {
            headerStr = header.getText().length() > 32 ? header.getText().toString()
                    .substring(0, 32) : header.getText().toString();
            if(!headerStr.isEmpty()) {
                session.getPrefs().edit().putString("print_header", headerStr).apply();
            } else {
                session.getPrefs().edit().remove("print_header").apply();
            }
        }
        if(footer.getText() != null) {
            footerStr = footer.getText().length() > 160 ? footer.getText().toString()
                    .substring(0, 160) : footer.getText().toString();
            if(!footerStr.isEmpty()) {
                session.getPrefs().edit().putString("print_footer", footerStr).apply();
            } else {
                session.getPrefs().edit().remove("print_footer").apply();
            }
        }
        openShareScreen(headerStr, footerStr);
    }

    /**
     * requestPaymentCaptcha is called only when result.getTokenResult() is non-null and non-empty; otherwise a
     * generic "cannot verify" error is shown.
     */
    private void onCaptchaVerified(com.google.android.gms.safetynet.SafetyNetApi.RecaptchaTokenResponse captchaResult) {
        if (captchaResult.getTokenResult() != null && !captchaResult.getTokenResult().isEmpty()) {
            requestPaymentCaptcha(captchaResult.getTokenResult());
        } else {
            ErrorDialogs.showError(context, getString(R.string.cannot_verify_request), false);
        }
    }

    /**
     * The ApiException error type maps to the generic message; any other error shows its own message,
     * which must be non-null.
     */
    private void onCaptchaError(Exception error) {
        if (error instanceof com.google.android.gms.common.api.ApiException) {
            ErrorDialogs.showError(context, getString(R.string.cannot_verify_request), false);
        } else {
            ErrorDialogs.showError(context, Objects.requireNonNull(error.getMessage()), false);
        }
    }

    /**
     * Without a captcha key, it goes straight to requestPaymentCaptcha with an empty token. With a
     * key, success and error are routed to onCaptchaVerified and onCaptchaError, tied to this
     * activity.
     */
    private void startCaptchaVerification() {
        if (captchaKey != null && !captchaKey.isEmpty()) {
            com.google.android.gms.safetynet.SafetyNet.getClient(context)
                    .verifyWithRecaptcha(captchaKey)
                    .addOnSuccessListener(this, result -> {
                        onCaptchaVerified(result);
                    })
                    .addOnFailureListener(this, error -> {
                        onCaptchaError(error);
                    });
        } else {
            requestPaymentCaptcha("");
        }
    }

    /**
     * Sends the image URI through a chooser; from Android N on, the read-URI grant lets the
     * receiving app open it.
     */
    private void shareImage(Uri uri) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        i.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(i, getString(R.string.share)));
    }

    /**
     * Hands the receipt, header (the uppercased account name when empty), footer, price and logo
     * flag to ShareActivity. It is launched through the shared launcher with pendingAction 2, so a
     * returned image_uri is passed to shareImage.
     */
    private void openShareScreen(String header, String footer) {
        Intent i = new Intent(this, ShareActivity.class);
        i.putExtra("file_name", getString(R.string.transaction_details)
                + "-" + transaction.getId() + ".png");
        i.putExtra("header", header.isEmpty() ? account.getName().toUpperCase() : header);
        i.putExtra("footer", footer);
        i.putExtra("harga", printPrice);
        i.putExtra("data", receipt);
        i.putExtra("print_logo", printLogo);
        pendingAction = 2;
        resultLauncher.launch(i);
    }

    /**
     * Unlike cancelTimer, this also sets pollCancelled, so neither onResume nor anything else
     * restarts polling for this instance.
     */
    private void stopPolling() {
        this.pollCancelled = true;
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }

    /**
     * Cancels and purges without touching pollCancelled, so a pause-time stop can later be
     * resumed.
     */
    private void cancelTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }

    /**
     * Called from the Timer thread every 5 seconds. statusRequestPending skips a tick while an
     * earlier request is still outstanding. Only is_in_process is read from the reply. Once
     * processing ends and the timer is still running, the timer is cancelled and the screen
     * restarts with just the id, which forces a fresh fetch. JSON errors are only printed.
     */
    private void pollTransactionStatus(int id) {
        if (statusRequestPending) {
            return;
        }
        statusRequestPending = true;
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[transaction_details][id]", String.valueOf(id));
        apiClient.request(session.buildApiUrl("get"), params,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String responseText) {
                        statusRequestPending = false;
                        // onBackPressed has released the transaction while this request was out
                        if (transaction == null) {
                            return;
                        }
                        try {
                            JSONObject root = new JSONObject(responseText);
                            if (root.getBoolean("success")) {
                                JSONObject transactionObj =
                                        root.getJSONObject("transaction_details");
                                if (transactionObj.getBoolean("success")) {
                                    transactionObj = transactionObj.getJSONObject("results");
                                    transaction.setInProcess(
                                            transactionObj.getBoolean("is_in_process"));
                                    if (!transaction.isInProcess()) {
                                        if (pollTimer != null) {
                                            pollTimer.cancel();
                                            pollTimer = null;
                                            Intent i = new Intent(context, TransactionDetailsActivity.class);
                                            i.putExtra("id", transaction.getId());
                                            startActivity(i);
                                            finish();
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        // Clearing the pending flag on failure lets the next tick try again.
                        statusRequestPending = false;
                    }
                });
    }

    /**
     * Prefills the current message with the cursor at its end and renames send to save; the
     * non-cancelable dialog is wired in onShow.
     */
    private void showEditTestimonialDialog() {
        View view = View.inflate(context, R.layout.form_testimonial_dialog, null);
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.edit_testimonial);
        TextInputEditText message = view.findViewById(R.id.message);
        message.setText(testimonial.getMessage());
        message.setSelection(testimonial.getMessage().length());
        MaterialButton closeButton = view.findViewById(R.id.close);
        MaterialButton sendButton = view.findViewById(R.id.send);
        sendButton.setText(R.string.save);
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setView(view);
        builder.withCancelable(false);
        Dialog dialog = builder.create();
        dialog.setOnShowListener((di) -> setupEditTestimonialButtons(closeButton, sendButton, message, di));
        dialog.show();
    }

    private void setupEditTestimonialButtons(MaterialButton closeButton, MaterialButton sendButton, TextInputEditText message, DialogInterface dialog) {
        closeButton.setOnClickListener((view) -> dialog.dismiss());
        sendButton.setOnClickListener((view) -> onSendTestimonial(message, dialog, view));
    }

    /**
     * Same two-character rule as a new testimonial; sendTestimonial then drops the request when
     * the text is unchanged.
     */
    private void onSendTestimonial(TextInputEditText message, DialogInterface dialog, View view) {
        if (message.getText() != null && message.getText().length() >= 2) {
            dialog.dismiss();
            sendTestimonial(message.getText().toString());
        } else {
            TextInputLayout messageLayout = (TextInputLayout) message.getParent().getParent();
            messageLayout.setError(getString(R.string.error_testimonial_message));
            messageLayout.setErrorEnabled(true);
        }
    }

    /**
     * The first two help items open the bank complaint form with different explanatory text; each
     * dismisses the help dialog first.
     */
    private void onHelpItem1Click(androidx.appcompat.app.AlertDialog dialog, View view) {
        dialog.dismiss();
        showBankComplaintDialog(getString(R.string.transaction_help1));
    }

    private void onHelpItem2Click(androidx.appcompat.app.AlertDialog dialog, View view) {
        dialog.dismiss();
        showBankComplaintDialog(getString(R.string.transaction_help2));
    }

    /**
     * Sends the third help text directly as a complaint, without any form.
     */
    private void onHelpItem3Click(androidx.appcompat.app.AlertDialog dialog, View view) {
        dialog.dismiss();
        String message = getResources()
                .getString(R.string.transaction_help3);
        sendComplaint(message);
    }

    /**
     * Opens the contact screen with the whole transaction attached as an extra.
     */
    private void onHelpItem4Click(androidx.appcompat.app.AlertDialog dialog, View view) {
        dialog.dismiss();
        Intent i = new Intent(context, ContactUsActivity.class);
        i.putExtra("transaction", transaction);
        startActivity(i);
    }

    /**
     * The help items are wired in onShow because setupHelpDialog needs the created dialog to
     * dismiss it.
     */
    private void showHelpDialog() {
        View dialogView = View.inflate(context, R.layout.transaction_help_dialog, null);
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setView(dialogView);
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener((di) -> setupHelpDialog(dialogView, dialog, di));
        dialog.show();
    }

    /**
     * Allows one feedback per 120 seconds. For example, a last send at 1000 blocks a request at
     * 1100 (1000 > 980) and allows one at 1121 (1000 > 1001 is false). The transfer date field
     * takes no typed input; focusing it opens a calendar instead.
     */
    private void showBankComplaintDialog(String message) {
        if (session.getLastSendFeedback() > (System.currentTimeMillis() / 1000L) - 120L) {
            ToastHelper.makeToast(context, getString(R.string.send_feedback_notice), Toast.LENGTH_LONG, ToastHelper.TYPE_WARNING).show();
            return;
        }
        View view = View.inflate(context, R.layout.payment_help_dialog, null);
        TextView messageView = view.findViewById(R.id.message);
        messageView.setText(message);
        AutoCompleteTextView bankName = view.findViewById(R.id.bankName);
        TextInputEditText accountName = view.findViewById(R.id.accountName);
        TextInputEditText accountNumber = view.findViewById(R.id.accountNumber);
        TextInputEditText amount = view.findViewById(R.id.amount);
        TextInputEditText transferDate = view.findViewById(R.id.date);
        MaterialButton sendButton = view.findViewById(R.id.button);
        String[] bankNames = new String[] {
                "BANK BRI",
                "BANK MANDIRI",
                "BANK BCA",
                "BANK BNI",
                "BANK BTN",
                "BANK CIMB NIAGA",
                "BANK OCBC NISP",
                "BANK MAYBANK",
                "BANK DANAMON",
                "BANK PERMATA",
                "BANK BJB",
                "BANK HSBC",
                "BANK DBS",
                "BANK BUKOPIN",
                "BANK MAYAPADA",
                "BANK MEGA"
        };
        bankName.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, bankNames));
        transferDate.setInputType(InputType.TYPE_NULL);
        transferDate.setOnFocusChangeListener((v, hasFocus) -> onDateFieldFocus(transferDate, v, hasFocus));
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        dialog.setOnShowListener((di) -> setupBankComplaintSheet(view, sendButton, message, bankName, accountName, accountNumber, amount, transferDate, di));
        dialog.show();
    }

    /**
     * Sizing and buttons wait for onShow, when the sheet container exists and the content view has
     * its measured height.
     */
    private void setupBankComplaintSheet(View view, MaterialButton sendButton, String message, AutoCompleteTextView bankName, TextInputEditText accountName, TextInputEditText accountNumber, TextInputEditText amount, TextInputEditText transferDate, DialogInterface di) {
        BottomSheetDialog dialog = (BottomSheetDialog) di;
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior behavior =
                    BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(view.getHeight());
        }
        view.findViewById(R.id.close).setOnClickListener((v) -> dialog.dismiss());
        sendButton.setOnClickListener((v) ->
                submitBankComplaint(message, bankName, accountName,
                        accountNumber, amount, transferDate, di, v));
    }

    /**
     * Builds a multi-line complaint: the transaction id and chosen help text, then bank, name,
     * account number, amount and date. requireNonNull throws if a field's text is null. The sheet
     * closes only on success, so the entered details survive an error.
     */
    private void submitBankComplaint(String message, AutoCompleteTextView bankName, TextInputEditText accountName, TextInputEditText accountNumber, TextInputEditText amount, TextInputEditText transferDate, DialogInterface dialog, View v) {
        message = "Komplain Transaksi ID: " + transaction.getId()
                + " > " + message +
                "\n" +
                "BANK: " + bankName.getText().toString() +
                "\n" +
                "NAMA: " + Objects.requireNonNull(accountName.getText()) +
                "\n" +
                "NO. REK: " + Objects.requireNonNull(accountNumber.getText()) +
                "\n" +
                "JUMLAH: " + Objects.requireNonNull(amount.getText()) +
                "\n" +
                "TANGGAL: " + Objects.requireNonNull(transferDate.getText());
        String feedbackTo = (String) session.getConfigValue("trx_help_wa", "");

        LoadingDialog progressDialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false).build();
        progressDialog.show();
        Map<String, String> params = session.buildRequestParams();
        params.put("message", message);
        params.put("invoice_id", "0");

        apiClient.request(session.buildApiUrl("send-feedback"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseText) {
                progressDialog.dismiss();
                try {
                    JSONObject root = new JSONObject(responseText);
                    if (root.getBoolean("success")) {
                        dialog.dismiss();
                        session.saveLastSendFeedback(System.currentTimeMillis() / 1000L);
                        ToastHelper.makeToast(context, root.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_SUCCESS).show();
                    } else {
                        ErrorDialogs.showError(context,
                                root.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                progressDialog.dismiss();
                ErrorDialogs.showError(context, errorMessage, false);
            }
        });
    }

    /**
     * Dates after today cannot be picked. Dismissing the picker clears the field's focus, so
     * focusing it again reopens the calendar.
     */
    private void onDateFieldFocus(TextInputEditText transferDate, View v, boolean hasFocus) {
        if (hasFocus) {
            CalendarView calendarView = new CalendarView(context);
            calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());
            Dialog dialog = new AlertDialogBuilder(context)
                    .withTitleRes(R.string.transfer_date)
                    .setView(calendarView)
                    .withDismissListener((di) -> clearFocusOnDismiss(transferDate, di))
                    .create();
            dialog.setOnShowListener((di) -> setupDateListener(calendarView, transferDate, di));
            dialog.show();
        }
    }

    private static void clearFocusOnDismiss(TextInputEditText transferDate, DialogInterface di) {
        transferDate.clearFocus();
    }

    private static void setupDateListener(CalendarView calendarView, TextInputEditText transferDate, DialogInterface di) {
        calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> applyPickedDate(transferDate, di, view, year, month, dayOfMonth));
    }

    /**
     * The calendar month is zero-based, so 1 is added; day and month are zero-padded to two
     * digits. For example, dayOfMonth 5 and month 0 give "05" and "01", joined as dd-MM-yyyy.
     */
    private static void applyPickedDate(TextInputEditText transferDate, DialogInterface di, CalendarView view, int year, int month, int dayOfMonth) {
        String strDay = String.valueOf(dayOfMonth);
        String strMonth = String.valueOf(month + 1);
        String strYear = String.valueOf(year);
        strDay = strDay.length() == 1 ? "0" + strDay : strDay;
        strMonth = strMonth.length() == 1 ? "0" + strMonth : strMonth;
        transferDate.setText(strDay + "-" + strMonth + "-" + strYear);
        di.dismiss();
    }

    private boolean onCancelTransactionClick(MenuItem menuItem) {
        confirmCancelTransaction();
        return true;
    }

    /**
     * Cancellation always asks for confirmation first; "no" leaves everything unchanged.
     */
    private void confirmCancelTransaction() {
        new AlertDialogBuilder(context)
                .setTitle(getString(R.string.cancel_transaction))
                .setMessage(getString(R.string.cancel_transaction_message))
                .withPositiveButton(R.string.yes, (dialog, whichButton) -> cancelTransaction(dialog, whichButton))
                .withNegativeButton(R.string.no, (dialog, whichButton) -> ignoreCancelClick(dialog, whichButton))
                .show();
    }

    /**
     * Posts the transaction id to the cancel endpoint. On success it shows the server message,
     * opens the transactions list and closes this screen; server or network errors keep the screen
     * open and show an error dialog.
     */
    private void cancelTransaction(DialogInterface dialog, int whichButton) {
        LoadingDialog progressDialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false).build();
        progressDialog.show();
        Map<String, String> params = session.buildRequestParams();
        params.put("id", String.valueOf(transaction.getId()));

        apiClient.request(session.buildApiUrl("cancel_transaction"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String responseText) {
                progressDialog.dismiss();
                try {
                    JSONObject root = new JSONObject(responseText);
                    if (root.getBoolean("success")) {
                        ToastHelper.makeToast(context, root.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_SUCCESS).show();
                        startActivity(new Intent(context, TransactionsActivity.class));
                        finish();
                    } else {
                        ErrorDialogs.showError(context,
                                root.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                progressDialog.dismiss();
                ErrorDialogs.showError(context, errorMessage, false);
            }
        });
    }

    private static void ignoreCancelClick(DialogInterface dialog, int whichButton) {
        // Do nothing
    }

    /**
     * True only when some saved payment method has exactly this code and is active; an empty list
     * gives false.
     */
    private boolean isBankAvailable(String code) {
        ArrayList<PaymentMethod> payments = session.getPayments();
        for (int i = 0; i < payments.size(); i++) {
            if (payments.get(i).getCode().equals(code) && payments.get(i).isActive()) {
                return true;
            }
        }
        return false;
    }

    private static void ignoreCaptchaCancel(DialogInterface dialog, int whichButton) {
        // Do nothing
    }

    /**
     * Server-defined help link: text is the row label and url is opened with the transaction id
     * appended; an empty url makes the link do nothing.
     */
    static class HelpButton {
        String text;
        String url;
    }
}
