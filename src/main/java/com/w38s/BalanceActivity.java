/*
 * Shows the account's balance history in three tabs (all, debit, credit) with a date filter, and
 * lets the user send balance to another user or open the deposit screen. The filter and the send
 * form both live in bottom sheets whose views are wired in the sheets' show listeners. The filter
 * dates sit in one shared BalanceFilter that the date fields' watchers write and every tab
 * fragment reads. Applying or resetting the filter, and a successful transfer, relaunch this
 * activity with its own intent, so the screen is rebuilt from the intent extras.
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
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mocipay.v2.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import ui.LoadingDialog;

import app.adapter.TabPagerAdapter;

import app.dialogs.AlertDialogBuilder;
import app.dialogs.ErrorDialogs;

import app.core.ApiClient;
import app.core.BottomNavHelper;
import app.core.NavigationHelper;
import app.core.ToastHelper;

import app.model.BalanceFilter;

import app.screens.BalanceFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends BaseActivity {
    /**
     * Built on the first transfer and reused afterwards; sendBalance shows it only when it is not
     * already visible.
     */
    LoadingDialog processingDialog;
    /**
     * Holds the filter dates as "dd-MM-yyyy" text. onCreate creates it from the intent extras and
     * hands the same object to the three tab fragments, and the date watchers write into it, so
     * every holder sees the same values.
     */
    BalanceFilter filterState;

    /**
     * Both keys serve as intent extra names and as the DateTextWatcher switch labels; being final
     * and set from literals, they are compile-time constants, which a switch case requires.
     */
    final String fromDateKey = "s_from_date";
    final String toDateKey = "s_to_date";

    private void openDepositFromAdd(View view) {
        startActivity(new Intent(context, DepositActivity.class));
    }

    private void onBalanceClick(View view)  {
        showSendBalanceDialog();
    }

    private void openDepositFromSend(View view)  {
        startActivity(new Intent(context, DepositActivity.class));
    }

    private void onBackClick(View view)  {
        onBackPressed();
    }

    /**
     * Runs on each response handed back by the all tab. A top-level success of false changes
     * nothing. Otherwise a successful bottom_menu has its results cached in prefs and applied to
     * the bar at once, and any other case drops the cache so the next launch uses the stock menu.
     * Malformed JSON is only logged.
     */
    private void applyCustomBottomMenu(BottomNavigationView navView, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getBoolean("success")) {
                if (jsonObject.has("bottom_menu") && jsonObject.getJSONObject("bottom_menu").getBoolean("success")) {
                    JSONObject customBottomMenuObj = jsonObject.getJSONObject("bottom_menu").getJSONObject("results");
                    session.getPrefs().edit().putString("custom_bottom_menu", customBottomMenuObj.toString() ).apply();

                    BottomNavHelper.setupBottomNav(context, navView, customBottomMenuObj);
                } else session.getPrefs().edit().remove("custom_bottom_menu").apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void setTabTitle(TabPagerAdapter pagerAdapter, TabLayout.Tab tab, int position) {
        tab.setText(pagerAdapter.getSubtitle(position));
    }

    private void onFilterClick(View view) {
        showFilterDialog();
    }

    /**
     * Runs every check before deciding, so all errors show together, and calls sendBalance only
     * when none failed. The amount length is checked on the formatted text ("100" passes, "99"
     * fails), and the dots are stripped before sending, so "1.500" goes out as "1500". In kiosk
     * mode no password is asked for or sent.
     */
    private void submitTransfer(View view, EditText amount, TextInputEditText password, TextInputLayout passwordLayout, TextInputEditText receiverNote, View ignorable) {
        TextInputEditText user = view.findViewById(R.id.user);

        boolean formError = false;

        if (user.getText() == null || user.getText().length() < 4) {
            ((TextInputLayout) user.getParent().getParent()).setError(getString(R.string.error_username_length));
            formError = true;
        }

        if (amount.getText() == null || amount.getText().length() < 3) {
            ToastHelper.makeToast(context,getString(R.string.error_transfer_amount), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            formError = true;
        }

        if (!session.isKioskMode() && (password.getText() == null || password.getText().length() < 6))  {
            passwordLayout.setError(getString(R.string.password_length_helper));
            formError = true;
        }

        // The PIN is sent empty from this form.
        if (!formError) sendBalance(
                user.getText().toString(),
                amount.getText().toString().replaceAll("[^\\d]", ""),
                receiverNote.getText() == null ? "" : receiverNote.getText().toString(),
                !session.isKioskMode() && password.getText() != null ? password.getText().toString() : "",
                ""
        );
    }

    /**
     * Called when the send sheet is shown. The peek height is set to the form's height so the
     * collapsed sheet shows the whole form; then the amount formatter and the submit button are
     * wired.
     */
    private void setupSendDialog(View view, TextInputEditText password, TextInputLayout passwordLayout, TextInputEditText receiverNote, DialogInterface dialogInterface) {
        BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(view.getHeight());
        }

        final EditText amount = view.findViewById(R.id.amount);

        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher detaches itself while rewriting the text, because setText would
                // otherwise call afterTextChanged again without end; it reattaches at the end on
                // every path.
                amount.removeTextChangedListener(this);
                try {
                    // Regroups the digits with the Indonesian locale's dot separator, e.g. typing
                    // "15000" shows "15.000" with the cursor at the end. An empty field or a
                    // number above Long.MAX_VALUE makes parseLong throw; the exception is logged
                    // and the text stays as typed.
                    String originalString = s.toString().replaceAll("[^\\d]", "");
                    long longval;
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));

                    formatter.applyPattern("#,##0.###");
                    longval = Long.parseLong(originalString);

                    String formattedString = formatter.format(longval);

                    amount.setText(formattedString);
                    amount.setSelection(amount.getText().length());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                amount.addTextChangedListener(this);
            }
        });

        view.findViewById(R.id.button).setOnClickListener(v -> submitTransfer(view, amount, password, passwordLayout, receiverNote, v));
    }

    /**
     * Relaunches this activity with both date extras emptied, so onCreate builds an unfiltered
     * screen, then finishes the current instance.
     */
    private void resetFilter(DialogInterface dialog, View view) {
        dialog.dismiss();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra(fromDateKey, "");
        intent.putExtra(toDateKey, "");
        startActivity(intent);
        finish();
    }

    /**
     * Called when the filter sheet is shown. The fields are filled from filterState before the
     * watchers are added, so that first setText does not write back into it. After that, every
     * text change, including one made by the picker, is copied into filterState.
     */
    private void setupFilterDialog(View view, DialogInterface dialogInterface) {
        BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(view.getHeight());
        }

        final TextInputEditText fromDate = view.findViewById(R.id.sDate1);
        final TextInputEditText toDate = view.findViewById(R.id.sDate2);

        fromDate.setText(filterState.getFromDate());
        toDate.setText(filterState.getToDate());

        fromDate.setOnClickListener(new DatePickerClickListener(fromDate, getResources().getString(R.string.from_date)));
        toDate.setOnClickListener(new DatePickerClickListener(toDate, getResources().getString(R.string.to_date)));

        view.findViewById(R.id.sButton1).setOnClickListener(v -> applyFilter(dialogInterface, v));

        view.findViewById(R.id.sButton2).setOnClickListener(v -> resetFilter(dialogInterface, v));

        fromDate.addTextChangedListener(new DateTextWatcher(fromDateKey));
        toDate.addTextChangedListener(new DateTextWatcher(toDateKey));
    }

    /**
     * The same relaunch as resetFilter, but it carries the dates the watchers wrote into
     * filterState, and onCreate reads them back into a new BalanceFilter.
     */
    private void applyFilter(DialogInterface dialog, View view) {
        dialog.dismiss();
        Intent intent = getIntent();
        intent.putExtra("animation", "");
        intent.putExtra(fromDateKey, filterState.getFromDate());
        intent.putExtra(toDateKey, filterState.getToDate());
        startActivity(intent);
        finish();
    }

    /**
     * Copies a date field's text into the filterState field chosen by key; a key matching neither
     * constant does nothing.
     */
    class DateTextWatcher implements TextWatcher {
        String key;

        DateTextWatcher(String key) {
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            switch (key) {
                case fromDateKey:
                    filterState.setFromDate(s.toString());
                    break;
                case toDateKey:
                    filterState.setToDate(s.toString());
                    break;
            }

        }
    }

    /**
     * Opens a calendar in an alert dialog for one date field. label is both the dialog title and
     * the way onClick tells the from-date picker from the to-date picker.
     */
    class DatePickerClickListener implements View.OnClickListener {
        String label;
        TextInputEditText target;

        DatePickerClickListener(TextInputEditText target, String label) {
            this.target = target;
            this.label = label;
        }

        /**
         * CalendarView months start at 0, hence the +1. Day and month are zero-padded so the text
         * matches the "dd-MM-yyyy" pattern of parseDateToMillis; e.g. day 5 of month index 2 gives
         * "05-03-" followed by the year. Picking a day closes the dialog.
         */
        private void setPickedDate(DialogInterface dialog, CalendarView view, int year, int month, int day) {
            String dayOfMonth = String.valueOf(day);
            String mMonth = String.valueOf(month+1);
            String mYear = String.valueOf(year);

            if (dayOfMonth.length() == 1){
                dayOfMonth = "0"+dayOfMonth;
            }
            if (mMonth.length() == 1){
                mMonth = "0"+mMonth;
            }

            String selectedDate = dayOfMonth + "-" + mMonth + "-" + mYear;

            target.setText(selectedDate);

            dialog.dismiss();
        }

        /**
         * Registered from the dialog's show listener, which supplies the DialogInterface that
         * setPickedDate dismisses.
         */
        private void listenForChanges(CalendarView view, DialogInterface dialogInterface) {
            view.setOnDateChangeListener((v, year, month, dayOfMonth) -> setPickedDate(dialogInterface, v, year, month, dayOfMonth));
        }

        /**
         * Only today or earlier can be picked; for the to-date picker, a parseable from-date also
         * becomes the earliest allowed day. The calendar opens on the field's current date when
         * that date parses. A 0 from parseDateToMillis means unset or unparseable and leaves the
         * calendar at its default.
         */
        @Override
        public void onClick(View v) {
            CalendarView calendarView = new CalendarView(context);
            calendarView.setMaxDate(Calendar.getInstance().getTimeInMillis());

            long selectedDate = 0;

            if (label.equals(getResources().getString(R.string.from_date))) {
                if (!filterState.getFromDate().isEmpty()) {
                    selectedDate = parseDateToMillis(filterState.getFromDate());
                    if (selectedDate != 0) {
                        calendarView.setDate(selectedDate);
                    }
                }
            } else {
                long minDate = parseDateToMillis(filterState.getFromDate());
                if (minDate != 0) {
                    calendarView.setMinDate(minDate);
                }
                if (!filterState.getToDate().isEmpty()) {
                    selectedDate = parseDateToMillis(filterState.getToDate());
                    if (selectedDate != 0) {
                        calendarView.setDate(selectedDate);
                    }
                }

            }
            // cleared after the calendar has taken the chosen date from the filter, which the watcher then empties
            target.setText("");

            final Dialog dialog = new AlertDialogBuilder(context)
                    .setTitle(label)
                    .setView(calendarView)
                    .create();

            dialog.setOnShowListener(d -> listenForChanges(calendarView, d));

            dialog.show();
        }
    }

    /**
     * Parses "dd-MM-yyyy" text in the device locale into epoch milliseconds, and returns 0 for
     * text that does not parse, such as an empty string; callers read 0 as "no date".
     */
    private long parseDateToMillis(String date) {
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy", getResources().getConfiguration().locale);
        try {
            Date d=f.parse(date);
            long milliseconds = d.getTime();
            return milliseconds;
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Posts the transfer to the send-balance endpoint, adding its fields and submit=send to the
     * session's base request parameters. The non-cancelable loading dialog is dismissed on both
     * callbacks. On success the activity relaunches itself so the balance and history reload. A
     * refusal, an unparseable reply or a network failure shows the message in an error dialog and
     * leaves the sheet open.
     */
    private void sendBalance(String phone_username, String amount, String note, String userPassword, String pin) {
        if (processingDialog == null) {
            processingDialog = new LoadingDialog
                    .ProgressDialogBuilder(context)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        if (!processingDialog.isShowing()) {
            processingDialog.show();
        }

        Map<String, String> params = session.buildRequestParams();

        params.put("receiver", phone_username);
        params.put("amount", amount);
        params.put("note", note);
        params.put("user_password", userPassword);
        params.put("pin", pin);
        params.put("submit", "send");

        new ApiClient(BalanceActivity.this).request(session.buildApiUrl("send-balance"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                processingDialog.dismiss();
                try {
                    JSONObject jo = new JSONObject(response);
                    if (jo.getBoolean( "success")) {
                        ToastHelper.makeToast(context, jo.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_SUCCESS).show();
                        startActivity(getIntent().putExtra("animation", ""));
                        finish();
                    } else {
                        ErrorDialogs.showError(context, jo.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(context, e.getMessage(), false);
                }
            }

            @Override
            public void onFailure(String error) {
                processingDialog.dismiss();
                ErrorDialogs.showError(context, error, false);
            }
        });
    }

    /**
     * The password field and its layout are looked up here and passed through setupSendDialog to
     * submitTransfer, which needs them for validation.
     */
    private void showSendBalanceDialog() {
        View dialogView = View.inflate(context, R.layout.send_balance_dialog, null);

        TextView title = dialogView.findViewById(R.id.title);
        title.setText(R.string.send_balance);

        TextInputEditText receiverNote = dialogView.findViewById(R.id.note);
        TextInputEditText password = dialogView.findViewById(R.id.password);
        TextInputLayout passwordLayout = (TextInputLayout) password.getParent().getParent();

        BottomSheetDialog sheetDialog = new BottomSheetDialog(context);
        sheetDialog.setContentView(dialogView);
        sheetDialog.setOnShowListener(d -> setupSendDialog(dialogView, password, passwordLayout, receiverNote, d));

        sheetDialog.show();
    }

    private void showFilterDialog() {
        View dialogView = View.inflate(context, R.layout.balance_filter_dialog, null);

        TextView title = dialogView.findViewById(R.id.title);
        title.setText(R.string.filter);

        BottomSheetDialog sheetDialog = new BottomSheetDialog(context);
        sheetDialog.setContentView(dialogView);
        sheetDialog.setOnShowListener(d -> setupFilterDialog(dialogView, d));

        sheetDialog.show();
    }

    public void menuClickListener(MenuItem item) {
        NavigationHelper.navigateFromBottomMenu(context, item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //Disable animation
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs' fragments take data from this activity; on a recreate (rotation, theme change) the screen is built and loaded
        // afresh: neither the fragments nor the pager's keys for them are restored
        super.onCreate(null);
        setContentView(R.layout.balance_activity);

        // Without a stored username and token, this screen closes and the login screen opens; the
        // early return skips all setup below.
        if (session.getUsername().isEmpty() || session.getToken().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        overridePendingTransition(0, 0);//Disable animation
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ((TextView) findViewById(R.id.accountBalance)).setText(session.getPrefs().getString("balance_str", getString(R.string.dot3)));

        if (getIntent().getBooleanExtra("transfer", false)) {
            showSendBalanceDialog();
        }

        // The separate add-balance button is hidden and the send button is relabelled to take its
        // place, so both paths open the deposit screen; sending balance is reached by tapping the
        // balance view.
        MaterialButton addBalanceButton = findViewById(R.id.addBalance);
        MaterialButton sendButton = findViewById(R.id.send);
        addBalanceButton.setVisibility(View.GONE);
        sendButton.setText(R.string.add_balance);

        addBalanceButton.setOnClickListener(this::openDepositFromAdd);

        findViewById(R.id.balance).setOnClickListener(this::onBalanceClick);
        sendButton.setOnClickListener(this::openDepositFromSend);

        // The dates come from the extras written by applyFilter or resetFilter; a launch without
        // them passes null.
        filterState = new BalanceFilter();
        filterState.setFromDate( getIntent().getStringExtra(fromDateKey));
        filterState.setToDate( getIntent().getStringExtra(toDateKey));

        BottomNavigationView bottomNav = findViewById(R.id.navigation_bottom);

        // With the bottom menu hidden, the toolbar gets a back arrow and the scroll view loses the
        // padding kept for the bar.
        if ((Boolean) session.getConfigValue("hide_bottom_menu", false)) {
            toolbar.setNavigationOnClickListener(this::onBackClick);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            findViewById(R.id.nestedScrollView).setPadding(0,0,0,0);
            bottomNav.setVisibility(View.GONE);
        } else {
            bottomNav.getMenu().findItem(R.id.navb_saldo).setChecked(true);

            // Applies the menu cached by applyCustomBottomMenu on an earlier launch, until the all
            // tab's fresh response replaces it.
            if (session.getPrefs().getString("custom_bottom_menu", null) != null) {
                try {
                    BottomNavHelper.setupBottomNav(context, bottomNav, new JSONObject(session.getPrefs().getString("custom_bottom_menu", "{}")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            for (int i = 0; i < bottomNav.getMenu().size(); i++) {
                applyMenuFont(bottomNav.getMenu().getItem(i));
            }
        }

        ViewPager2 viewPager = findViewById(R.id.pager);
        viewPager.setSaveEnabled(false);

        TabLayout tabLayout = findViewById(R.id.tabs);

        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), getLifecycle());

        // All three tabs share filterState, and only the all tab gets the callback, so only its
        // responses reach applyCustomBottomMenu.
        pagerAdapter.addFragment(new BalanceFragment("all", filterState, response -> applyCustomBottomMenu(bottomNav, response)), null, getString(R.string.all));
        pagerAdapter.addFragment(new BalanceFragment("debet", filterState, null), null, getString(R.string.debit));
        pagerAdapter.addFragment(new BalanceFragment("kredit", filterState, null), null, getString(R.string.credit));

        viewPager.setAdapter(pagerAdapter);

        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> setTabTitle(pagerAdapter, tab, position)).attach();

        // The TabLayout's first child holds one view per tab, which exist only after the
        // mediator's attach. Each tab's TextView is then set bold with the cached typeface.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = tabStrip.getChildCount();

        for (int i = 0; i < tabsCount; i++) {
            ViewGroup tab =(ViewGroup) tabStrip.getChildAt(i);
            int tabChildsCount = tab.getChildCount();

            for (int j = 0; j < tabChildsCount; j++) {
                View tabViewChild = tab.getChildAt(j);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(getBoldTypeface(), Typeface.BOLD);
                }
            }
        }
    }

    /**
     * Adds the filter as an always-visible action with a custom view, whose badge shows only when
     * at least one filter date is set. The click listener sits on the action view itself, which
     * receives the taps in place of the menu item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem filterItem = menu.add(getString(R.string.filter));
        filterItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

        View actionView = View.inflate(context, R.layout.filter_menu_item, null);

        if (filterState.getFromDate().isEmpty() && filterState.getToDate().isEmpty())
            actionView.findViewById(R.id.badge).setVisibility(View.GONE);

        filterItem.setActionView(actionView);

        actionView.setOnClickListener(this::onFilterClick);

        return true;
    }
}
