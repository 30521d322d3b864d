/*
 * Shows the user's transactions in status tabs under a filter read from the launching intent's
 * extras, and lets the user edit that filter in a bottom-sheet search dialog. One filter object is
 * shared: every tab fragment gets the same instance, and the dialog's text watchers and product
 * picker write into it as the user types. Applying the filter, resetting it or toggling product
 * images never updates the page in place. Each puts values into the same intent, starts it again
 * and finishes this instance, so the new instance rebuilds the filter and tabs from the extras in
 * onCreate.
 */
package com.w38s;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mocipay.v2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import app.adapter.TabPagerAdapter;
import app.dialogs.AlertDialogBuilder;
import app.model.Product;
import app.model.TransactionFilter;
import app.screens.TransactionsFragment;
import app.core.BottomNavHelper;
import app.core.NavigationHelper;
import app.core.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsActivity extends ContactPickerActivity {
    /**
     * Names of the intent extras that carry the filter from one instance to the next.
     * FilterWatcher switches on the same literal strings, so a name changed here must also change
     * there.
     */
    final String keyExtra;
    final String nameExtra;
    final String sidExtra;
    final String fromDateExtra;
    final String toDateExtra;

    /**
     * Products saved in the session. They fill the search dialog's product dropdown, and
     * onProductSelected maps a chosen name back to its id.
     */
    ArrayList<Product> products;
    /**
     * Filled from the extras in onCreate, then edited in place by the search dialog until
     * applyFilter copies it back into the extras.
     */
    TransactionFilter filter;

    public TransactionsActivity() {
        keyExtra = "s_key";
        nameExtra = "s_name";
        sidExtra = "s_sid";
        fromDateExtra = "s_from_date";
        toDateExtra = "s_to_date";
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The tabs' fragments take the filter and a listener from this activity; on a recreate the page is built
        // and loaded afresh: neither the fragments nor the pager's keys for them are restored
        super.onCreate(null);
        setContentView(R.layout.transactions_activity);

        // Without a saved token and username the screen goes to login, and the rest of the set-up
        // below is skipped.
        if (session.getToken().isEmpty() || session.getUsername().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            // Both animations are zero, so the restarts done by apply, reset and the image toggles
            // show no transition.
            overridePendingTransition(0, 0);

            final Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            products = session.loadProducts();

            // Each field comes straight from its extra, so after resetFilter all five hold empty
            // strings.
            filter = new TransactionFilter();
            filter.setKey(getIntent().getStringExtra(keyExtra));
            filter.setName(getIntent().getStringExtra(nameExtra));
            filter.setSid(getIntent().getStringExtra(sidExtra));
            filter.setFromDate(getIntent().getStringExtra(fromDateExtra));
            filter.setToDate(getIntent().getStringExtra(toDateExtra));

            final BottomNavigationView bottomNavigationView = findViewById(R.id.navigation_bottom);
            // The config flag chooses between two layouts. When the flag is false, the bottom
            // navigation shows with the transactions item checked. When it is true, the toolbar
            // gets an up arrow that goes back, the bottom bar is removed and the container's
            // padding is set to zero.
            if (!(Boolean) session.getConfigValue("hide_bottom_menu", false)) {
                final Menu menu = bottomNavigationView.getMenu();
                MenuItem activeItem = menu.findItem(R.id.navb_transaksi);
                activeItem.setChecked(true);

                // A layout stored earlier by saveCustomBottomMenu replaces the default menu. A
                // stored string that fails to parse is logged, and the default menu stays.
                if (session.getPrefs().getString("custom_bottom_menu", null) != null) {
                    try {
                        JSONObject bottomMenuObject = new JSONObject(session.getPrefs().getString("custom_bottom_menu", "{}"));
                        BottomNavHelper.setupBottomNav(context, bottomNavigationView, bottomMenuObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Runs after any custom layout is applied, so the font reaches whatever items the
                // menu holds at that point.
                for (int i = 0; i < menu.size(); i++) {
                    applyMenuFont(menu.getItem(i));
                }
            } else {
                toolbar.setNavigationOnClickListener(this::onNavigationClick);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                findViewById(R.id.constraint).setPadding(0, 0, 0, 0);
                bottomNavigationView.setVisibility(View.GONE);
            }

            final ViewPager2 viewPager2 = findViewById(R.id.pager);
            viewPager2.setSaveEnabled(false);
            final TabLayout tabLayout = findViewById(R.id.tabs);
            final TabPagerAdapter fragmentPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), getLifecycle());
            // Only the "all" tab gets a callback. It hands back a response string, which
            // saveCustomBottomMenu parses for a bottom menu layout.
            fragmentPagerAdapter.addFragment(new TransactionsFragment("all", filter, (message) -> { saveCustomBottomMenu(bottomNavigationView, message); }), null, getString(R.string.all));
            fragmentPagerAdapter.addFragment(new TransactionsFragment("ok", filter, null), null, getString(R.string.status_ok));
            fragmentPagerAdapter.addFragment(new TransactionsFragment("ip", filter, null), null, getString(R.string.status_ip));

            // The "wp" tab is left out for one host, so there are four or five tabs and the
            // positions after "ip" shift.
            if (!session.getHost().equals("tenant-one.example")) {
                fragmentPagerAdapter.addFragment(new TransactionsFragment("wp", filter, null), null, getString(R.string.status_wp));
            }

            fragmentPagerAdapter.addFragment(new TransactionsFragment("cl", filter, null), null, getString(R.string.status_cl));
            viewPager2.setAdapter(fragmentPagerAdapter);
            // Each tab's title is taken from the adapter's subtitle at the same position.
            new TabLayoutMediator(tabLayout, viewPager2, (tab, position) -> bindTabTitle(fragmentPagerAdapter, tab, position)).attach();

            // Make the tab titles bold
            ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
            // Runs after attach so the tab views exist. The tab strip is the tab layout's first
            // child, and each TextView inside a tab is set bold.
            int vgTabCount = vg.getChildCount();
            for (int j = 0; j < vgTabCount; j++) {
                ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
                int vgTabChildCount = vgTab.getChildCount();
                for (int i = 0; i < vgTabChildCount; i++) {
                    View tabViewChild = vgTab.getChildAt(i);

                    if (tabViewChild instanceof TextView) {
                        ((TextView) tabViewChild).setTypeface(getBoldTypeface(), Typeface.BOLD);
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item uses a custom view with a badge. The badge is hidden when name, number,
        // from date and to date are all empty, so it marks an active filter.
        final MenuItem searchMenu = menu.add(R.string.search);
        searchMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        View v = View.inflate(context, R.layout.search_menu_item, null);
        if (filter.getName().isEmpty() && filter.getSid().isEmpty() && filter.getFromDate().isEmpty() && filter.getToDate().isEmpty()) {
            v.findViewById(R.id.badge).setVisibility(View.GONE);
        }
        searchMenu.setActionView(v);

        // The click is set on the custom action view, which is what the user actually taps.
        v.setOnClickListener(this::openSearchDialog);

        // The image item appears only when the session allows it. Its label and handler follow the
        // current setting, so tapping it always flips that setting.
        if (session.isProductImageButtonShown()) {
            MenuItem imageMenu;
            if (session.isProductImageShown()) {
                imageMenu = menu.add(getString(R.string.hide_images));
                imageMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                imageMenu.setOnMenuItemClickListener(this::hideImages);
            } else {
                imageMenu = menu.add(getString(R.string.show_images));
                imageMenu.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                imageMenu.setOnMenuItemClickListener(this::showImages);
            }
        }

        return true;
    }

    private static void bindTabTitle(TabPagerAdapter fragmentPagerAdapter, TabLayout.Tab tab, int position) {
        tab.setText(fragmentPagerAdapter.getSubtitle(position));
    }

    private void openSearchDialog(View v) {
        showSearchDialog();
    }

    /**
     * Saves the setting, then restarts the screen through the same intent so the tabs are rebuilt
     * with the new setting. Returning true marks the click as handled.
     */
    private boolean hideImages(MenuItem menu) {
        session.saveShowProductImage(false);
        ToastHelper.makeToast(context, getString(R.string.image_hidden), Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();

        final Intent startIntent = getIntent();
        startIntent.putExtra("animation", "");
        startActivity(startIntent);
        finish();

        return true;
    }

    /**
     * The counterpart of hideImages: it saves true and restarts the screen in the same way.
     */
    private boolean showImages(MenuItem menu) {
        session.saveShowProductImage(true);
        ToastHelper.makeToast(context, getString(R.string.image_showing), Toast.LENGTH_SHORT, ToastHelper.TYPE_DEFAULT).show();

        final Intent startIntent = getIntent();
        startIntent.putExtra("animation", "");
        startActivity(startIntent);
        finish();

        return true;
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    /**
     * Changes the stored layout only when the top-level "success" is true. If "bottom_menu" exists
     * and its own success is true, its "results" object is stored and applied at once. Otherwise
     * the stored layout is removed, so later instances use the default menu. A top-level false
     * leaves the stored value as it is, and parse errors are only logged.
     */
    private void saveCustomBottomMenu(BottomNavigationView bottomNavigationView, String message) {
        try {
            JSONObject response = new JSONObject(message);

            if (response.getBoolean("success")) {
                if (response.has("bottom_menu") && response.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject bottomMenuObject = response.getJSONObject("bottom_menu").getJSONObject("results");

                    session
                            .getPrefs()
                            .edit()
                            .putString("custom_bottom_menu", bottomMenuObject.toString())
                            .apply();

                    BottomNavHelper.setupBottomNav(context, bottomNavigationView, bottomMenuObject);
                } else {
                    session
                            .getPrefs()
                            .edit()
                            .remove("custom_bottom_menu")
                            .apply();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * All five extras become empty strings before the restart, so the new instance has an empty
     * filter and no badge.
     */
    private void resetFilter(DialogInterface dialogInterface, View v) {
        dialogInterface.dismiss();

        final Intent startIntent = getIntent();
        startIntent.putExtra("animation", "");
        startIntent.putExtra(keyExtra, "");
        startIntent.putExtra(nameExtra, "");
        startIntent.putExtra(sidExtra, "");
        startIntent.putExtra(fromDateExtra, "");
        startIntent.putExtra(toDateExtra, "");
        startActivity(startIntent);
        finish();
    }

    /**
     * Runs from the sheet's on-show listener, when the content view has been laid out and its
     * height is known. Setting that height as the peek height lets the sheet open showing all of
     * its content.
     */
    private void fillSearchDialog(View v, DialogInterface dialogInterface) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog)dialogInterface;
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(v.getHeight());
        }

        AutoCompleteTextView spinnerProduk = v.findViewById(R.id.sProduk);
        TextInputEditText numberField = v.findViewById(R.id.sNomor);
        TextInputEditText fromDate = v.findViewById(R.id.sDate1);
        TextInputEditText toDate = v.findViewById(R.id.sDate2);

        ((TextInputLayout)numberField.getParent().getParent()).setEndIconOnClickListener((edit) -> { onContactIconClick(numberField, edit); });

        // Fields are filled before the watchers are added at the end of this method, so these
        // setText calls do not write back into the filter.
        spinnerProduk.setText(filter.getName());
        numberField.setText(filter.getSid());
        fromDate.setText(filter.getFromDate());
        toDate.setText(filter.getToDate());

        // The dropdown lists the "all" label first, then each product name. For example, three
        // products give an array of four entries, with product i at index i+1. With no products,
        // the whole product row three levels up is hidden.
        if (products.size() != 0) {
            String[] filteredProducts = new String[products.size() + 1];
            filteredProducts[0] = getString(R.string.__all__);

            for (int index = 0; index < products.size(); index++) {
                filteredProducts[index + 1] = products.get(index).getName();
            }

            spinnerProduk.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, filteredProducts));
            spinnerProduk.setOnItemClickListener(this::onProductSelected);
        } else {
            ((LinearLayout)spinnerProduk.getParent().getParent().getParent()).setVisibility(View.GONE);
        }

        // The title passed here also tells the listener which date it edits, because onClick
        // compares it with the from_date string.
        fromDate.setOnClickListener(new DateFieldClickListener(fromDate, getResources().getString(R.string.from_date)));
        toDate.setOnClickListener(new DateFieldClickListener(toDate, getResources().getString(R.string.to_date)));

        // The first button applies the edited filter and the second clears it. Both dismiss the
        // sheet and restart the screen.
        v.findViewById(R.id.sButton1).setOnClickListener((e) -> { applyFilter(dialogInterface, e); });
        v.findViewById(R.id.sButton2).setOnClickListener((e) -> { resetFilter(dialogInterface, e); });

        // From here on, every edit to a field is copied into the shared filter under the matching
        // extra name.
        spinnerProduk.addTextChangedListener(new FilterWatcher(nameExtra));
        numberField.addTextChangedListener(new FilterWatcher(sidExtra));
        fromDate.addTextChangedListener(new FilterWatcher(fromDateExtra));
        toDate.addTextChangedListener(new FilterWatcher(toDateExtra));
    }

    /**
     * Copies a field's text into the shared filter after each edit. The key passed in selects the
     * field, and a key matching no case does nothing.
     */
    class FilterWatcher implements TextWatcher {

        String key;

        FilterWatcher(String key) {
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            switch (key) {
                case "s_name":
                    // Picking the "all" entry clears the name. onProductSelected handles the same
                    // pick for the key.
                    if (editable.toString().equals(getResources().getString(R.string.__all__))) {
                        filter.setName("");
                    } else {
                        filter.setName(editable.toString());
                    }
                    break;
                case "s_sid":
                    filter.setSid(editable.toString());
                    break;
                case "s_from_date":
                    filter.setFromDate(editable.toString());
                    break;
                case "s_to_date":
                    filter.setToDate(editable.toString());
                    break;
            }
        }
    }

    /**
     * Only the picked number is used. The name and photo from the picker are ignored.
     */
    private void applyPickedContact(TextInputEditText numberField, String number, String name, String photo) {
        setTextKeepCursor(numberField, number);
    }

    private void onContactIconClick(TextInputEditText numberField, View edit) {
        // The number field's end icon opens the contact picker from ContactPickerActivity. The
        // chosen number is written into the field, and its watcher then copies it into the
        // filter's number.
        selectContact((number, name, photo) -> { applyPickedContact(numberField, number, name, photo); });
    }

    private void onProductSelected(AdapterView parent, View v, int position, long id) {
        // position counts in the suggestions left by what was typed, so the product is found by its name
        filter.setKey("");
        // The key is cleared first, so a name with no matching product, such as the "all" label,
        // leaves the key empty. If names repeat, the first match wins.
        for (Product product : products) {
            if (product.getName().equals(parent.getItemAtPosition(position))) {
                filter.setKey(product.getId());
                break;
            }
        }
    }

    /**
     * Only here do the edited values reach the extras. The new instance reads them back in
     * onCreate, and its tabs load with them.
     */
    private void applyFilter(DialogInterface dialogInterface, View v) {
        dialogInterface.dismiss();

        final Intent startIntent = getIntent();
        startIntent.putExtra("animation", "");
        startIntent.putExtra(keyExtra, filter.getKey());
        startIntent.putExtra(nameExtra, filter.getName());
        startIntent.putExtra(sidExtra, filter.getSid());
        startIntent.putExtra(fromDateExtra, filter.getFromDate());
        startIntent.putExtra(toDateExtra, filter.getToDate());
        startActivity(startIntent);
        finish();
    }

    /**
     * Opens a calendar dialog for one date field. The chosen day is written into that field as
     * text, and the field's watcher stores it in the filter.
     */
    class DateFieldClickListener implements View.OnClickListener {

        TextInputEditText target;
        String title;

        DateFieldClickListener(TextInputEditText target, String title) {
            this.target = target;
            this.title = title;
        }

        /**
         * CalendarView gives a zero-based month, so one is added. Day and month are padded to two
         * digits to match the dd-MM-yyyy pattern that parseDateToMillis reads. For example, d=5
         * and M=0 give day "05" and month "01".
         */
        private void setDateText(DialogInterface dialogInterface, CalendarView calendarView, int y, int M, int d) {
            String day = String.valueOf(d);
            String month = String.valueOf(M + 1);
            String year = String.valueOf(y);
            String dateString = ((day.length() == 1) ? "0" + day : day) + "-" + ((month.length() == 1) ? "0" + month : month) + "-" + year;
            target.setText(dateString);
            dialogInterface.dismiss();
        }

        private void attachDateListener(CalendarView calendarView, DialogInterface dialogInterface) {
            // The listener is attached once the dialog is shown. Tapping any day sets the text and
            // closes the dialog at once, with no confirm step.
            calendarView.setOnDateChangeListener((view, y, M, d) -> setDateText(dialogInterface, view, y, M, d));
        }

        @Override
        public void onClick(View v) {
            // Today is the latest date that can be picked.
            Calendar calendar = Calendar.getInstance();
            CalendarView calendarView = new CalendarView(context);
            calendarView.setMaxDate(calendar.getTimeInMillis());

            long millis;

            // The from-date calendar opens on the stored from date. A result of 0 from
            // parseDateToMillis means the text did not parse, and the calendar's own default is
            // kept.
            if (title.equals(getResources().getString(R.string.from_date))) {
                if (!filter.getFromDate().isEmpty()) {
                    millis = parseDateToMillis(filter.getFromDate());
                    if (millis != 0) {
                        calendarView.setDate(millis);
                    }
                }
            } else {
                // The to-date calendar cannot go earlier than the stored from date. An empty or
                // unparseable from date gives 0, which leaves no lower limit.
                millis = parseDateToMillis(filter.getFromDate());
                if (millis != 0) {
                    calendarView.setMinDate(millis);
                }
                if (!filter.getToDate().isEmpty()) {
                    millis = parseDateToMillis(filter.getToDate());
                    if (millis != 0) {
                        calendarView.setDate(millis);
                    }
                }
            }
            // cleared after the calendar has taken the chosen date from the filter, which the watcher then empties
            target.setText("");

            AlertDialogBuilder dBuilder = new AlertDialogBuilder(context)
                    .setTitle(title)
                    .setView(calendarView);

            final Dialog dialog = dBuilder.create();

            // The listener is attached in on-show so it receives the shown dialog's interface,
            // which setDateText uses to dismiss it.
            dialog.setOnShowListener((dialogInterface) -> { attachDateListener(calendarView, dialogInterface); });

            dialog.show();
        }
    }

    /**
     * Parses text in the dd-MM-yyyy pattern under the configured locale and returns its epoch
     * milliseconds. Text that cannot be parsed returns 0, which callers treat as no date.
     */
    private long parseDateToMillis(String dateString) {
        long returnValue = 0;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);

        try {
            final Date fromDate = simpleDateFormat.parse(dateString);
            Objects.requireNonNull(fromDate);
            returnValue = fromDate.getTime();
        } catch (ParseException ignored) { }

        return returnValue;
    }

    /**
     * A new sheet and view are made on each open. The fields are filled only once the sheet is
     * shown, through fillSearchDialog.
     */
    private void showSearchDialog() {
        View v = View.inflate(context,R.layout.transactions_search_dialog, null);

        TextView title = v.findViewById(R.id.title);
        title.setText(R.string.search);

        BottomSheetDialog bottomSheet = new BottomSheetDialog(context);
        bottomSheet.setContentView(v);

        bottomSheet.setOnShowListener((dialog) -> { fillSearchDialog(v, dialog); });

        bottomSheet.show();
    }

    /**
     * Hands the tapped bottom menu item to NavigationHelper, which chooses where to go.
     */
    public void menuClickListener(MenuItem menuItem) {
        NavigationHelper.navigateFromBottomMenu(context, menuItem);
    }

    /**
     * Goes back without a transition animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }
}
