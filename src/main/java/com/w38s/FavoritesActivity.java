/*
 * Lists the user's favourite vouchers: ids come from the local favorites table, one request
 * fetches their details from the server, and the adapter shows them. Tapping an item opens either
 * the product screen or a checkout dialog whose contact pickers come from ContactPickerActivity,
 * and unfavouriting in that dialog removes the row here. The bottom bar is either hidden in favour
 * of an up arrow or marked on its favourites tab, depending on config.
 */
package com.w38s;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.mocipay.v2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import app.adapter.ProductListAdapter;
import app.core.ApiClient;
import app.core.AppDbHelper;
import app.core.BottomNavHelper;
import app.core.NavigationHelper;
import app.dialogs.ErrorDialogs;
import app.dialogs.OrderCheckout;
import app.model.Voucher;

public class FavoritesActivity extends ContactPickerActivity {

    ProductListAdapter adapter;
    SQLiteDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.favorites);
        setSupportActionBar(toolbar);

        BottomNavigationView bottomNav = findViewById(R.id.navigation_bottom);
        // With hide_bottom_menu set, the screen acts as a sub-page with a toolbar back arrow and
        // no bottom bar.
        if ((Boolean) session.getConfigValue("hide_bottom_menu", false)) {
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            bottomNav.setVisibility(View.GONE);
        } else {
            bottomNav.getMenu().findItem(R.id.navb_favorite).setChecked(true);
            // A stored custom menu replaces the default items; because of the null check, the "{}"
            // default below is never used, and bad JSON is only printed, leaving the bar as
            // inflated.
            if (session.getPrefs().getString("custom_bottom_menu", null) != null) {
                try {
                    BottomNavHelper.setupBottomNav(context, bottomNav, new JSONObject(session.getPrefs().getString("custom_bottom_menu", "{}")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The readable database is kept in the field for loadFavorites, which runs at the end of
        // onCreate once the adapter is attached.
        database = new AppDbHelper(context).getReadableDatabase();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(session.createProductLayoutManager(session.isProductImageShown()));
        adapter = new ProductListAdapter(this);
        adapter.setActionListener(new ProductListAdapter.ProductActionListener() {
            @Override
            public void onBuy(int position) {
                startActivity(new Intent(context, ProductDetailsActivity.class).putExtra("productModel", adapter.getItem(position)));
            }

            @Override
            public void onDetails(int position) {
                // The checkout dialog gets the tapped voucher, a favourite listener and an order
                // listener.
                OrderCheckout checkout = new OrderCheckout(FavoritesActivity.this);
                checkout.setVoucher(adapter.getItem(position));
                checkout.setOnFavoriteListener((voucherId, isFavorite) -> onFavoriteChanged(voucherId, isFavorite));
                checkout.setOnCheckoutListener(new OrderCheckout.OrderListener() {
                    @Override
                    public void onOrderCreated(int id, String data) {
                        // A created order opens its transaction details by id; the raw data extra
                        // is added only when it is non-null.
                        Intent intent = new Intent(context, TransactionDetailsActivity.class);
                        intent.putExtra("id", id);
                        if (data != null) intent.putExtra("data", data);
                        startActivity(intent);
                    }

                    @Override
                    public void onPickPhoneNumber(TextInputEditText input) {
                        // Both pickers fill the field with the chosen contact's number through
                        // setTextKeepCursor; name and photo are ignored.
                        selectContact((number, name, photo) -> setTextKeepCursor(input, number));
                    }

                    @Override
                    public void onPickCustomerId(TextInputEditText input) {
                        selectContact((number, name, photo) -> setTextKeepCursor(input, number));
                    }

                    @Override
                    public void onError(String message) {
                        ErrorDialogs.showError(context, message, false);
                    }
                });
                checkout.show();
            }
        });
        recyclerView.setAdapter(adapter);
        loadFavorites();
    }

    // The favourites kept in SQLite, shown with their vouchers from the server
    private void loadFavorites() {
        // Ids are joined with a leading comma, so voucher ids 5 then 3 give ",5,3", and the string
        // is sent in that form; the newest favourite comes first because of the descending id
        // order.
        StringBuilder ids = new StringBuilder();
        Cursor cursor = database.rawQuery("select voucher_id from favorites order by id desc", null);
        while (cursor.moveToNext()) {
            ids.append(",").append(cursor.getInt(0));
        }
        cursor.close();
        // An empty table skips the request and only shows the empty view.
        if (ids.length() == 0) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            return;
        }
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[vouchers_by_id][id]", ids.toString());
        new ApiClient(this).request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // vouchers_by_id is read before any success check, so a response without it
                    // lands in the catch and shows the JSON error text.
                    JSONObject vouchers = json.getJSONObject("vouchers_by_id");
                    // Both the outer and the inner success flags must be true, and items are added
                    // in the order of results; on failure the inner message is preferred, falling
                    // back to the top-level one.
                    if (json.getBoolean("success") && vouchers.getBoolean("success")) {
                        JSONArray results = vouchers.getJSONArray("results");
                        for (int i = 0; i < results.length(); i++) {
                            adapter.addItem(Voucher.fromJson(context, results.getJSONObject(i)));
                        }
                    } else {
                        ErrorDialogs.showError(context, vouchers.optString("message", json.optString("message")), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(context, String.valueOf(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String message) {
                ErrorDialogs.showError(context, message, false);
            }
        });
    }

    // Removing the favourite (the checkout's heart button) takes the voucher off the list
    private void onFavoriteChanged(int voucherId, boolean isFavorite) {
        // Only a removal matters: the first row with that voucher id goes, and the empty view
        // appears once no rows remain.
        if (isFavorite) return;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getId() == voucherId) {
                adapter.removeItem(i);
                break;
            }
        }
        if (adapter.getItemCount() == 0) findViewById(R.id.empty).setVisibility(View.VISIBLE);
    }

    public void menuClickListener(MenuItem item) {
        NavigationHelper.navigateFromBottomMenu(context, item);
    }
}
