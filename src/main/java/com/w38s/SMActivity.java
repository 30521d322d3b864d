/*
 * Hosts a three-tab transfer screen (send, history, info) in a ViewPager2; all three fragments are
 * built here with this activity passed to them. The send fragment reports back through a listener:
 * its bank data fills the info fragment, balance updates go into the toolbar menu item, and a
 * successful transfer switches to the history tab and reloads it. The history fragment also writes
 * titles into that same menu item, which exists only after onCreateOptionsMenu runs, so both
 * writers skip while it is null.
 */
package com.w38s;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.mocipay.v2.R;

import app.adapter.TabPagerAdapter;
import app.core.ToastHelper;
import transfer.HistoryFragment;
import app.transfer.InfoFragment;
import app.transfer.SendMoneyFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class SMActivity extends ContactPickerActivity {
    MenuItem actionMenuItem;
    TabLayout tabLayout;

    private void navigateBack(View view) {
        onBackPressed();
    }

    private void setMenuTitle(String title) {
        if (actionMenuItem == null) {
            return;
        }
        actionMenuItem.setTitle(title);
    }

    private static void bindTabTitle(TabPagerAdapter adapterInstance, TabLayout.Tab tab, int position) {
        tab.setText(adapterInstance.getSubtitle(position));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs' fragments take data from this activity; on a recreate (rotation, theme change) the screen is built and loaded
        // afresh: neither the fragments nor the pager's keys for them are restored
        super.onCreate(null);
        setContentView(R.layout.sm_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::navigateBack);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        ViewPager2 viewPager = findViewById(R.id.pager);
        viewPager.setSaveEnabled(false);
        tabLayout = findViewById(R.id.tabs);

        HistoryFragment historyFragment = new HistoryFragment(this);
        historyFragment.setTitleListener(this::setMenuTitle);

        InfoFragment infoFragment = new InfoFragment(this);

        SendMoneyFragment sendMoneyFragment = new SendMoneyFragment(this);
        sendMoneyFragment.setListener(new SendMoneyFragment.SendMoneyListener() {
            @Override
            public void onAccountFieldClick(TextInputEditText accountField) {
                // Opens the contact picker inherited from ContactPickerActivity; only the picked
                // number is written into the tapped account field, and name and photo are ignored.
                selectContact((number, name, photo) -> applyText(accountField, number, name, photo));
            }

            @Override
            public void onBankDataLoaded(JSONObject banks) {
                // Keys are read one by one before populateViews; a missing or mistyped key throws
                // at that point, so earlier setters stay applied and populateViews is not called.
                try {
                    infoFragment.setBankInfo(banks.getJSONObject("banks"));
                    infoFragment.setMinAmount(banks.getLong("min"));
                    infoFragment.setMaxAmount(banks.getLong("max"));
                    infoFragment.setFee(banks.getLong("fee"));
                    infoFragment.setAmountRate(banks.getString("amount_limit"));
                    infoFragment.setAccountRate(banks.getString("account_limit"));
                    infoFragment.setOperationalInfo(banks.getJSONObject("operational_time"));
                    infoFragment.setTosInfo(banks.getJSONObject("tos"));
                    infoFragment.populateViews();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBalanceChanged(String title) {
                if (actionMenuItem != null) {
                    actionMenuItem.setTitle(title);
                }
            }

            @Override
            public void onTransferSuccess(int statusCode, final String message) {
                ToastHelper.makeToast(context, message, Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();

                // Index 1 is the history tab, following the order of the addFragment calls below.
                tabLayout.selectTab(tabLayout.getTabAt(1));

                historyFragment.reload();
            }

            private void applyText(TextInputEditText accountField, String number, String name, String photo) {
                setTextKeepCursor(accountField, number);
            }
        });

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), getLifecycle());
        // Tab positions follow the order of these calls: send 0, history 1, info 2;
        // onTransferSuccess relies on history being at 1.
        adapter.addFragment(sendMoneyFragment, null, getString(R.string.send));

        adapter.addFragment(historyFragment, null, getString(R.string.history));
        adapter.addFragment(infoFragment, null, getString(R.string.info));

        viewPager.setAdapter(adapter);

        new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                bindTabTitle(adapter, tab, position)).attach();

        // Bolds tab titles by walking the tab strip (TabLayout's first child) and each tab view's
        // TextView children; this runs after attach, which has already created the tabs from the
        // adapter.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);

        for (int i = 0, tabCount = tabStrip.getChildCount(); i < tabCount; i++) {
            ViewGroup tabChild = (ViewGroup) tabStrip.getChildAt(i);
            for (int j = 0, tabChildCount = tabChild.getChildCount(); j < tabChildCount; j++) {
                View subChild = tabChild.getChildAt(j);
                if (subChild instanceof TextView) {
                    ((TextView) subChild).setTypeface(getBoldTypeface(), Typeface.BOLD);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A single always-visible, non-checkable item; its title starts as the R.string.dot3 text
        // and is later replaced by balance or history titles.
        actionMenuItem = menu.add(R.string.dot3);
        actionMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        actionMenuItem.setCheckable(false);

        return super.onCreateOptionsMenu(menu);
    }
}
