/*
 * Provides the order screen for one product. It shows that product's vouchers grouped by provider,
 * and collects a phone number and a customer ID before buying. onCreate loads cached vouchers and
 * validators from the session, then defers setupViews, which wires the inputs, the list and the
 * search and fetches fresh data through loadOrderData when the cache is empty. The chosen provider
 * lives in providerId. The user can pick it, an intent extra can lock it, or lookupProvider can
 * infer it from the phone number by validator regexes. filterAndShowProducts then fills the list
 * with that provider's vouchers. Customer IDs can come from contacts, a date picker or a camera
 * barcode scan.
 */
package com.w38s;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mocipay.v2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import app.adapter.ProductListAdapter;
import com.google.zxing.Result;
import app.core.ApiClient;
import app.core.AppDbHelper;
import app.core.ToastHelper;
import app.dialogs.AlertDialogBuilder;
import app.dialogs.ErrorDialogs;
import app.dialogs.OrderCheckout;
import ui.LoadingDialog;
import app.model.Product;
import app.model.Voucher;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends ContactPickerActivity implements ZXingScannerView.ResultHandler {

    ProductListAdapter productAdapter;
    RecyclerView recycler;
    /**
     * Becomes true when the intent carries a non-zero provider_id. While locked, the phone watcher
     * skips provider lookup and the provider field is disabled.
     */
    boolean providerLocked = false;
    /**
     * Parsed from the provider_ids extra in onCreate and null otherwise. It is passed to
     * session.getFilteredVouchers to narrow the cached vouchers.
     */
    LinkedHashMap<String, String> providerIds;
    ArrayList<Voucher> products;
    Product product;
    /**
     * Maps a provider id, as a string, to its name. populateAllProviders rebuilds it from
     * products, and lookupProvider only accepts providers whose id is a key here.
     */
    HashMap<String, String> providerNames;
    ProviderAdapter providerAdapter;
    SQLiteDatabase database;
    GridLayoutManager layoutManager;
    TextInputEditText customerIdInput, phoneInput, searchInput;
    TextInputLayout phoneLayout, customerIdLayout;
    /**
     * Holds the pending debounce timer for phone lookups. Each keystroke cancels it and the next
     * edit schedules a fresh one.
     */
    Timer phoneTimer;
    ZXingScannerView scanner;
    /**
     * The field that handleResult writes a scanned code into. It must be set before the scanner
     * sheet opens.
     */
    EditText targetField;
    /**
     * Set by setupInputs from the product's input label. The checkout dialog also reads them to
     * pick the customer ID icon and picker.
     */
    boolean barcodeMode, dateMode;
    BottomSheetDialog scannerSheet;
    TextWatcher searchWatcher;
    /**
     * Array of objects, each with a "regex" string and a "providers" array of int ids, as read by
     * lookupProvider.
     */
    JSONArray validators;
    /**
     * Zero means no provider is chosen, and filterAndShowProducts returns early for it.
     */
    int providerId = 0;
    AutoCompleteTextView providerInput;
    ImageButton searchButton;
    LinearLayout toolsLayout;
    /**
     * The last phone string that matched a validator. Lookups for longer inputs that start with it
     * are skipped.
     */
    String lastMatchedPhone;
    TabLayout tabs;
    TextView voucherLabel;

    /**
     * Switches the customer ID end icon by label text. A label containing "barcode" or "qrcode"
     * opens the scanner, one containing "tanggal" opens the date picker, and any other label opens
     * the contact picker. The customer ID field stays hidden when the label is null.
     */
    private void setupInputs() {
        if (product.getInputLabel() != null) {
            customerIdLayout.setHint(product.getInputLabel());
            customerIdLayout.setVisibility(View.VISIBLE);
            if (product.getInputLabel().toLowerCase().contains("barcode") || product.getInputLabel().toLowerCase().contains("qrcode")) {
                barcodeMode = true;
                customerIdLayout.setEndIconDrawable(R.drawable.ic_crop_free_primary_24dp);
                customerIdLayout.setEndIconOnClickListener(this::onCustomerBarcodeClick);
            } else if (product.getInputLabel().toLowerCase().contains("tanggal")) {
                dateMode = true;
                customerIdLayout.setEndIconDrawable(R.drawable.ic_date_range_primary_24dp);
                customerIdLayout.setEndIconOnClickListener(this::onCustomerDateClick);
            } else customerIdLayout.setEndIconOnClickListener(this::onCustomerPickClick);
        }
        // The TextInputLayout is two parents above the inner edit text, so the hint and enabled
        // state are set there.
        TextInputLayout layout = (TextInputLayout) providerInput.getParent().getParent();
        layout.setHint(product.getProviderLabel());
        // Only a locked, non-zero provider disables the field, so the user cannot change a
        // provider that came from the intent.
        if (providerLocked && providerId != 0) layout.setEnabled(false);
        voucherLabel = findViewById(R.id.voucherLabel);
        voucherLabel.setText(product.getVoucherLabel());
        phoneLayout.setVisibility(product.isPhoneVisible() ? View.VISIBLE : View.GONE);
        phoneLayout.setEndIconOnClickListener(this::onPhoneIconClick);
        if (getIntent().getStringExtra("phone") != null) {
            phoneInput.setText(getIntent().getStringExtra("phone"));
        }
        if (getIntent().getStringExtra("customer_id") != null)
            customerIdInput.setText(getIntent().getStringExtra("customer_id"));
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancelling on every change drops any lookup still pending from an earlier
                // keystroke.
                if (phoneTimer != null) phoneTimer.cancel();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A locked provider must not be replaced by phone matching.
                if (providerLocked && providerId != 0) return;
                // debounce provider lookup while the user is typing
                phoneTimer = new Timer();
                phoneTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(() -> lookupProvider(normalizePhoneNumber(s.toString())));
                    }
                }, 400);
            }
        });
    }

    /**
     * Builds the product list. Its layout manager comes from the session's image setting. Buy
     * opens ProductDetailsActivity with the current phone, customer ID and voucher, while details
     * opens an in-place OrderCheckout dialog wired back to this activity's pickers.
     */
    private void setupRecycler() {
        recycler = findViewById(R.id.recyclerView);
        recycler.setLayoutManager(layoutManager = session.createProductLayoutManager(session.isProductImageShown()));
        recycler.setItemAnimator(new DefaultItemAnimator());
        productAdapter = new ProductListAdapter(this);
        productAdapter.setActionListener(new ProductListAdapter.ProductActionListener() {
            @Override
            public void onBuy(int position) {
                Intent i = new Intent(context, ProductDetailsActivity.class);
                if (phoneInput.getText() != null)
                    i.putExtra("phoneNumber", phoneInput.getText().toString());
                if (customerIdInput.getText() != null)
                    i.putExtra("customerId", customerIdInput.getText().toString());
                i.putExtra("productModel", productAdapter.getItem(position));
                startActivity(i);
            }

            @Override
            public void onDetails(int position) {
                OrderCheckout oc = new OrderCheckout(OrderActivity.this);
                oc.setVoucher(productAdapter.getItem(position));
                if (phoneInput.getText() != null)
                    oc.setPhone(phoneInput.getText().toString());
                // The icon follows the same mode flags that setupInputs set, so the dialog's
                // customer field offers the same picker as the screen.
                if (customerIdInput.getText() != null) {
                    oc.setCustomerId(customerIdInput.getText().toString());
                    if (barcodeMode)
                        oc.setCustomerIdIcon(ContextCompat.getDrawable(context, R.drawable.ic_crop_free_primary_24dp));
                    else if (dateMode)
                        oc.setCustomerIdIcon(ContextCompat.getDrawable(context, R.drawable.ic_date_range_primary_24dp));
                }
                oc.setOnCheckoutListener(new OrderCheckout.OrderListener() {
                    private void fillCustomerField(TextInputEditText field, String number, String name, String photo) {
                        setTextKeepCursor(field, number);
                    }

                    private void fillPhoneField(TextInputEditText field, String number, String name, String photo) {
                        setTextKeepCursor(field, number);
                    }

                    // After an order is created, this screen is finished so Back from the
                    // transaction details does not return to a completed order form.
                    @Override
                    public void onOrderCreated(int reportID, String phoneNumber) {
                        Intent i = new Intent(context, TransactionDetailsActivity.class);
                        i.putExtra("id", reportID);
                        if (phoneNumber != null) i.putExtra("data", phoneNumber);
                        startActivity(i);
                        finish();
                    }

                    @Override
                    public void onPickPhoneNumber(TextInputEditText field) {
                        selectContact((number, name, photo) -> fillPhoneField(field, number, name, photo));
                    }

                    @Override
                    public void onPickCustomerId(TextInputEditText field) {
                        // For barcode mode the dialog's field becomes targetField, so the scan
                        // result lands in the dialog rather than in the screen's own input.
                        if (barcodeMode) {
                            targetField = field;
                            ensureCameraPermission();
                        } else if (dateMode) {
                            showDatePicker(field);
                        } else
                            selectContact((number, name, photo) -> fillCustomerField(field, number, name, photo));
                    }

                    @Override
                    public void onError(String errorMessage) {
                        ErrorDialogs.showError(context, errorMessage, false);
                    }
                });
                oc.show();
            }

        });
        recycler.setAdapter(productAdapter);
    }

    /**
     * Wires the search button and the image and sort toggles. The image toggle is hidden entirely
     * when the session disables it.
     */
    private void setupSearch() {
        searchInput = findViewById(R.id.search);
        TextInputLayout layout = (TextInputLayout) searchInput.getParent().getParent();
        searchButton.setOnClickListener(v -> openSearch(layout, v));
        if (session.isProductImageButtonShown())
            findViewById(R.id.showHideImage).setOnClickListener(this::toggleImageView);
        else findViewById(R.id.showHideImage).setVisibility(View.GONE);
        findViewById(R.id.sort).setOnClickListener(this::toggleSort);
    }

    /**
     * Removing the watcher before clearing the text keeps setText("") from running the adapter
     * filter. The search box is hidden again and the label, search button and tools row return.
     */
    private void closeSearch() {
        searchInput.removeTextChangedListener(searchWatcher);
        voucherLabel.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        ((TextInputLayout) searchInput.getParent().getParent()).setVisibility(View.GONE);
        searchInput.setText("");
        toolsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The order of calls matters. populateAllProviders can reach filterAndShowProducts, which
     * calls closeSearch, and closeSearch needs voucherLabel from setupInputs and searchInput from
     * setupSearch. Provider setup only runs here when cached vouchers exist. Otherwise
     * loadOrderData fetches them and does it in its callback.
     */
    private void setupViews() {
        setupRecycler();
        setupInputs();
        setupSearch();
        if (products.size() != 0) populateAllProviders(false, true);
        loadOrderData(false);
    }

    // Picks the provider whose validator regex matches the phone number.
    private void lookupProvider(String phone) {
        // Once a prefix matched, typing more digits keeps the current provider. Deleting back
        // below that prefix makes the check fail and the lookup runs again.
        if (lastMatchedPhone != null && phone.startsWith(lastMatchedPhone)) return;
        try {
            // All validators are tested, and the first known provider id across them wins. For
            // example, with providers [5, 7] on a matching regex and only "7" in providerNames,
            // providerMatched becomes 7 and matched holds ["7"].
            int providerMatched = 0;
            List<String> matched = new ArrayList<>();
            for (int i = 0; i < validators.length(); i++) {
                JSONObject validator = validators.getJSONObject(i);
                // find() succeeds if the regex matches anywhere in the phone, not only across the
                // whole string.
                if (Pattern.compile(validator.getString("regex")).matcher(phone).find()) {
                    lastMatchedPhone = phone;
                    JSONArray providers = validator.getJSONArray("providers");
                    for (int j = 0; j < providers.length(); j++) {
                        String pid = String.valueOf(providers.getInt(j));
                        if (providerNames.containsKey(pid)) {
                            if (!matched.contains(pid)) matched.add(pid);
                            if (providerMatched == 0) providerMatched = providers.getInt(j);
                        }
                    }
                }
            }
            if (providerMatched != 0) {
                // For one specific host the dropdown is narrowed to the matched providers. For
                // other hosts it keeps every provider.
                if (session.getHost().equals("reseller-a.example")) populateFilteredProviders(matched);
                providerId = providerMatched;
                providerInput.setText(providerNames.get(String.valueOf(providerId)));
                loadProductsForProvider(providerId);
                tabs.setVisibility(View.GONE);
            } else {
                // Without a match the prefix is forgotten, the provider text and list are cleared,
                // and the next edit looks up again.
                lastMatchedPhone = null;
                if (session.getHost().equals("reseller-a.example")) populateAllProviders(false, false);
                providerInput.setText("");
                productAdapter.clear();
                tabs.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the dropdown with only the matched providers that occur in products, one entry per
     * id in first-seen order. providerNames is left unchanged, so later lookups still see every
     * provider.
     */
    private void populateFilteredProviders(List<String> matchedIds) {
        providerAdapter = new ProviderAdapter();
        providerInput.setAdapter(providerAdapter);
        List<String> addedIds = new ArrayList<>();
        for (int i = 0; i < products.size(); i++) {
            String pid = String.valueOf(products.get(i).getProviderId());
            if (!matchedIds.contains(pid) || addedIds.contains(pid)) continue;
            addedIds.add(pid);
            ProviderItem pi = new ProviderItem();
            pi.setId(products.get(i).getProviderId());
            pi.setName(products.get(i).getProviderName());
            pi.setSelected(false);
            providerAdapter.addItem(pi);
        }
        providerInput.setOnItemClickListener((parent, view, position, id) -> onProviderItemClick(parent, view, position, id));
    }

    /**
     * Rebuilds providerNames and the dropdown from products, keeping the first name seen for each
     * id. The reload flag passes to the selection handler so a re-pick after a refresh reloads the
     * list. A locked provider is shown and loaded right away. Otherwise a phone from the intent
     * can pick the provider.
     */
    private void populateAllProviders(boolean reload, boolean lookupPhone) {
        providerNames.clear();
        providerAdapter = new ProviderAdapter();
        providerInput.setAdapter(providerAdapter);
        for (int i = 0; i < this.products.size(); i++) {
            String providerId = String.valueOf(this.products.get(i).getProviderId());
            if (!providerNames.containsKey(providerId)) {
                providerNames.put(providerId, this.products.get(i).getProviderName());
                ProviderItem p = new ProviderItem();
                p.setId(this.products.get(i).getProviderId());
                p.setName(this.products.get(i).getProviderName());
                p.setSelected(false);
                providerAdapter.addItem(p);
            }
        }
        providerInput.setOnItemClickListener((parent, view, position, id) -> onProviderItemSelected(reload, parent, view, position, id));
        if (providerLocked && providerNames.containsKey(String.valueOf(providerId))) {
            providerInput.setText(providerNames.get(String.valueOf(providerId)));
            loadProductsForProvider(providerId);
        }
        if (lookupPhone && !providerLocked && getIntent().getStringExtra("phone") != null)
            lookupProvider(normalizePhoneNumber(getIntent().getStringExtra("phone")));
    }

    /**
     * Only calls the API when asked to reload or when either cache is empty. The one request asks
     * for balance, validators and the vouchers of this product's code.
     */
    private void loadOrderData(boolean reload) {
        if (reload || products.size() == 0 || validators.length() == 0) {
            LoadingDialog loading = new LoadingDialog.ProgressDialogBuilder(context).setMessage(getString(R.string.loading)).setCancelable(false).build();
            loading.show();
            Map<String, String> params = session.buildRequestParams();
            params.put("requests[0]", "balance");
            params.put("requests[2]", "validators");
            params.put("requests[vouchers][product]", product.getCode());
            new ApiClient(this).request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        loading.dismiss();
                        JSONObject json = new JSONObject(response);
                        if (json.getBoolean("success")) {
                            if (json.has("validators")) {
                                // Fresh validators replace both the field and the session cache,
                                // so later launches can skip the request.
                                validators = json.getJSONObject("validators").getJSONArray("results");
                                session.saveValidators(validators);
                            }
                            if (json.has("vouchers")) {
                                session.saveVouchers(product.getCode(), json.getJSONObject("vouchers").getJSONArray("results"));
                                // Vouchers are saved to the session first and then read back
                                // through getFilteredVouchers, so the same provider_ids filter
                                // applies as in onCreate.
                                products = session.getFilteredVouchers(product.getCode(), providerIds);
                                if (getIntent().getIntExtra("provider_id", 0) != 0) {
                                    providerLocked = true;
                                    providerId = getIntent().getIntExtra("provider_id", 0);
                                }
                                // Resetting the names, the matched prefix, the dropdown and the
                                // list before repopulating keeps entries from the old data set out
                                // of the new one.
                                providerNames = new HashMap<>();
                                lastMatchedPhone = null;
                                providerInput.setAdapter(null);
                                providerInput.setText("");
                                if (productAdapter != null) productAdapter.clear();
                                populateAllProviders(reload, true);
                            }
                        } else ErrorDialogs.showError(context, json.getString("message"), false);
                    } catch (JSONException e) {
                        // Malformed JSON is reported in the same error dialog as a server-side
                        // failure.
                        ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                    }
                }

                @Override
                public void onFailure(String error) {
                    loading.dismiss();
                    ErrorDialogs.showError(context, error, false);
                }
            });
        }
    }

    /**
     * Shows a CalendarView in a dialog. The change listener is bound only once the dialog is
     * showing, and picking a day writes it into target.
     */
    private void showDatePicker(EditText target) {
        CalendarView cal = new CalendarView(context);
        Dialog datePicker = new AlertDialogBuilder(context).setView(cal).create();
        datePicker.setOnShowListener(d -> bindDatePicker(cal, target, d));
        datePicker.show();
    }

    /**
     * From API 23 the camera needs a runtime grant. Request code 101 is matched in
     * onRequestPermissionsResult, which opens the scanner once granted. Earlier versions go
     * straight to the scanner.
     */
    private void ensureCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {Manifest.permission.CAMERA};
            if (checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, 101);
                return;
            }
        }
        showScannerSheet();
    }

    /**
     * Each call builds a new scanner view inside a bottom sheet. The camera starts in the show
     * listener and stops in the dismiss listener.
     */
    private void showScannerSheet() {
        View scanView = View.inflate(context, R.layout.barcode_scanner, null);
        ViewGroup contentFrame = scanView.findViewById(R.id.content_frame);
        scanner = new ZXingScannerView(this);
        contentFrame.addView(scanner);
        scannerSheet = new BottomSheetDialog(context);
        scannerSheet.setContentView(scanView);
        scannerSheet.setOnShowListener(this::onScannerSheetShown);
        scannerSheet.setOnDismissListener(this::onScannerSheetDismissed);
        scannerSheet.show();
    }

    private void onScannerSheetShown(DialogInterface dialog) {
        FrameLayout frameLayout = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
        if (frameLayout != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // A peek height equal to the screen height makes the sheet open fully expanded instead
            // of half-way.
            BottomSheetBehavior.from(frameLayout).setPeekHeight(dm.heightPixels);
            scanner.setResultHandler(this);
            scanner.startCamera();
        }
    }

    private void onScannerSheetDismissed(DialogInterface dialog) {
        if (scanner != null) {
            scanner.stopCamera();
            // Nulling the scanner tells onResume and onPause that no scan is in progress.
            scanner = null;
        }
    }

    /**
     * Keeps its own ProviderItem list and overrides getCount, getItem and getItemId, so the
     * ArrayAdapter's internal list stays empty. getItem returns the name, which is the text the
     * dropdown shows and puts in the field. getItemId returns the provider id, which the click
     * handlers read.
     */
    class ProviderAdapter extends ArrayAdapter {
        private final ArrayList<ProviderItem> items;

        ProviderAdapter() {
            super(context, R.layout.order_provider_list, R.id.name);
            items = new ArrayList<>();
        }

        private void addItem(ProviderItem item) {
            items.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position).getName();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = super.getView(position, convertView, parent);
            // Only the first row shows its divider. Recycled views are reset to GONE so a reused
            // first row does not leave dividers on other rows.
            if (position == 0) convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            else convertView.findViewById(R.id.divider).setVisibility(View.GONE);
            return convertView;
        }
    }

    private void onPhoneIconClick(View v) {
        selectContact(this::fillPhoneNumber);
    }

    private void onCustomerBarcodeClick(View v) {
        targetField = customerIdInput;
        ensureCameraPermission();
    }

    private void onCustomerDateClick(View v) {
        showDatePicker(customerIdInput);
    }

    private void onCustomerPickClick(View v) {
        selectContact((number, name, photo) -> fillCustomerId(customerIdInput, number, name, photo));
    }

    /**
     * Closing the search reloads the full provider list, since the adapter filter may have
     * narrowed it.
     */
    private void onSearchCloseClick(View v) {
        closeSearch();
        loadProductsForProvider(providerId);
    }

    /**
     * Hides the label, tools and search button, opens the keyboard on the search field, and
     * attaches the filter watcher, which closeSearch removes again.
     */
    private void openSearch(TextInputLayout layout, View v) {
        searchButton.setVisibility(View.GONE);
        toolsLayout.setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }
        voucherLabel.setVisibility(View.GONE);
        searchInput.addTextChangedListener(searchWatcher);
        layout.setEndIconOnClickListener(this::onSearchCloseClick);
    }

    /**
     * Flips the saved image setting. A new layout manager and the adapter's grid mode follow it so
     * the list redraws in the other layout.
     */
    private void toggleImageView(View v) {
        if (session.isProductImageShown()) {
            session.saveShowProductImage(false);
            ToastHelper.makeToast(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
        } else {
            session.saveShowProductImage(true);
            ToastHelper.makeToast(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
        }
        recycler.setLayoutManager(layoutManager = session.createProductLayoutManager(session.isProductImageShown()));
        productAdapter.setGridMode(session.isProductImageShown());
    }

    /**
     * Flips the saved sort order, then reloads the list so the new order is applied.
     */
    private void toggleSort(View v) {
        if (session.isSortEnabled()) {
            session.saveSort(false);
            ToastHelper.makeToast(context, getString(R.string.sort_by_name), Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
        } else {
            session.saveSort(true);
            ToastHelper.makeToast(context, getString(R.string.sort_by_low_price), Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();
        }
        loadProductsForProvider(providerId);
    }

    private void loadProductsForProvider(int providerId) {
        filterAndShowProducts(providerId, true);
    }

    /**
     * Sorts the shared products list in place, by ascending price or by name, and then copies only
     * the chosen provider's vouchers into the adapter. The tools row is adjusted only when search
     * is closed, and it is shown only if at least one voucher is listed.
     */
    private void filterAndShowProducts(int providerId, boolean refresh) {
        if (providerId == 0) return;
        if (session.isSortEnabled())
            Collections.sort(products, (a, b) -> compareByPrice(a, b));
        else Collections.sort(products, (a, b) -> compareByName(a, b));
        // Any open search is closed first, so its filter text does not hide the fresh list.
        if (refresh) closeSearch();
        // Reattaches providerAdapter, since loadOrderData and populateFilteredProviders may have
        // swapped or cleared the dropdown's adapter.
        providerInput.setAdapter(providerAdapter);
        productAdapter.clear();
        for (int i = 0; i < products.size(); i++)
            if (products.get(i).getProviderId() == providerId) productAdapter.addItem(products.get(i));
        if (searchButton.getVisibility() == View.VISIBLE)
            toolsLayout.setVisibility(productAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void fillPhoneNumber(final String number, final String name, final String photo) {
        setTextKeepCursor(phoneInput, number);
    }

    private void fillCustomerId(final TextInputEditText field, final String number, final String name, final String photo) {
        setTextKeepCursor(field, number);
    }

    /**
     * Writes the scan into whichever field requested it and dismisses the sheet, whose dismiss
     * listener stops the camera.
     */
    @Override
    public void handleResult(Result result) {
        targetField.setText(result.getText());
        if (scannerSheet != null) scannerSheet.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // An empty results array means the request was interrupted, and it is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) showScannerSheet();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Releases the camera while the activity is in the background. onResume restarts it if the
     * scanner sheet is still open.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (scanner != null) scanner.stopCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scanner != null) {
            scanner.setResultHandler(this);
            scanner.startCamera();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The product key is taken from the first present extra, in order product_id, key, id.
        // Without one the screen closes at once.
        String productKey = getIntent().getStringExtra("product_id") != null ? getIntent().getStringExtra("product_id") : (getIntent().getStringExtra("key") != null ? getIntent().getStringExtra("key") : (getIntent().getStringExtra("id") != null ? getIntent().getStringExtra("id") : null));
        if (productKey == null) {
            onBackPressed();
            return;
        }
        product = session.getProduct(productKey);
        if (product == null) {
            onBackPressed();
            return;
        }
        // A provider_id takes precedence over provider_ids. A value like "3|Alpha;4" yields {"3"
        // -> "Alpha", "4" -> ""}, and split with limit 2 keeps any further '|' inside the name.
        if (getIntent().getIntExtra("provider_id", 0) != 0) {
            providerLocked = true;
            providerId = getIntent().getIntExtra("provider_id", 0);
        } else if (getIntent().hasExtra("provider_ids")) {
            // entries are "id|name" pairs separated by ';'
            String rawIds = getIntent().getStringExtra("provider_ids");
            String[] pairs = rawIds.split(";");
            providerIds = new LinkedHashMap<>();
            for (String pair : pairs) {
                String[] parts = pair.split("\\|", 2);
                providerIds.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.order_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(this::onNavigateUp);
        }
        toolbar.setTitle(product.getTitle());
        database = new AppDbHelper(context).getReadableDatabase();
        providerNames = new HashMap<>();
        providerAdapter = new ProviderAdapter();
        // Cached vouchers and validators are loaded first, so setupViews can show them without
        // waiting for the network.
        products = session.getFilteredVouchers(product.getCode(), providerIds);
        validators = session.getValidators();
        customerIdInput = findViewById(R.id.customerID);
        customerIdLayout = (TextInputLayout) customerIdInput.getParent().getParent();
        phoneInput = findViewById(R.id.phoneNumber);
        phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();
        providerInput = findViewById(R.id.provider);
        toolsLayout = findViewById(R.id.tools);
        searchButton = findViewById(R.id.btnSearch);
        tabs = findViewById(R.id.tabs);
        searchButton.setVisibility(View.VISIBLE);
        // Forwards the search text to the adapter's filter. openSearch attaches it and closeSearch
        // detaches it.
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (productAdapter != null) productAdapter.getFilter().filter(s.toString());
            }
        };
        // setupViews runs 200 ms after onCreate returns, posted on the main thread's handler.
        new Handler().postDelayed(this::setupViews, 200);
        SwipeRefreshLayout swipe = findViewById(R.id.swipeRefreshLayout);
        swipe.setOnRefreshListener(() -> onRefresh(swipe));
    }

    private void onRefresh(SwipeRefreshLayout refreshLayout) {
        loadOrderData(true);
        // The swipe spinner is stopped at once, while loadOrderData shows its own loading dialog
        // for the request.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh button appears only for three specific hosts. Elsewhere swipe-to-refresh is
        // the only way to reload.
        if (session.getHost().equals("reseller-b.example") || session.getHost().equals("reseller-c.example") || session.getHost().equals("reseller-d.example")) {
            MenuItem menuItem = menu.add(R.string.refresh);
            menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_baseline_refresh_white_24);
            menuItem.setOnMenuItemClickListener(this::onRefreshMenuClick);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private boolean onRefreshMenuClick(MenuItem item) {
        loadOrderData(true);
        // Returning false leaves the click unconsumed, so normal menu handling still runs after
        // the reload.
        return false;
    }

    private void onNavigateUp(View view) {
        onBackPressed();
    }

    /**
     * With reload true, picking the already selected provider still refreshes the list, which
     * matters right after fresh data arrives.
     */
    private void onProviderItemSelected(boolean reload, AdapterView parent, View view, int position, long id) {
        int providerId = (int) providerAdapter.getItemId(position);
        if (reload || this.providerId != providerId) {
            this.providerId = providerId;
            loadProductsForProvider(this.providerId);
        }
    }

    private void onProviderItemClick(AdapterView parent, View view, int position, long id) {
        int providerId = (int) providerAdapter.getItemId(position);
        if (this.providerId != providerId) {
            this.providerId = providerId;
            loadProductsForProvider(this.providerId);
        }
    }

    /**
     * Formats the picked day as dd/MM/yyyy. CalendarView months are zero-based, so month index 0
     * becomes "01", and day 9 is padded to "09". The dialog closes right after the first pick.
     */
    private static void setDateText(EditText target, DialogInterface d, CalendarView view, int year, int month, int dayOfMonth) {
        String day = String.valueOf(dayOfMonth);
        String mon = String.valueOf(month + 1);
        String yr = String.valueOf(year);
        if (day.length() == 1) {
            day = "0" + day;
        }
        if (mon.length() == 1) {
            mon = "0" + mon;
        }
        target.setText(day + "/" + mon + "/" + yr);
        d.dismiss();
    }

    private static void bindDatePicker(CalendarView cal, EditText target, DialogInterface d) {
        cal.setOnDateChangeListener((view, year, month, dayOfMonth) -> {
            setDateText(target, d, view, year, month, dayOfMonth);
        });
    }

    /**
     * Orders vouchers by ascending price.
     */
    private static int compareByPrice(Voucher a, Voucher b) {
        return a.getPrice() - b.getPrice();
    }

    /**
     * Orders vouchers by name, using String.compareTo, which is case-sensitive.
     */
    private static int compareByName(Voucher a, Voucher b) {
        return a.getName().compareTo(b.getName());
    }

    /**
     * One dropdown row: a provider id and the display name that ProviderAdapter returns for it.
     */
    private static class ProviderItem {
        private int id;
        private String name;
        private boolean selected;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
