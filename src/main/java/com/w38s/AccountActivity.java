/*
 * Shows the signed-in user's account screen, made of a collapsing header, a bottom navigation bar
 * and a two-tab pager holding a menu fragment and a profile fragment. onCreate builds the views
 * and both fragments, then loadAccount sends one batched request. Its response fills the header,
 * the toolbar and both fragments, and refreshes the cached custom bottom menu. The toolbar's edit
 * action only opens the profile editor after that response has set accountDetails, and
 * menuClickListener passes a tapped menu item to NavigationHelper.
 */
package com.w38s;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.mocipay.v2.R;

import java.util.Map;
import java.util.Objects;

import app.adapter.TabPagerAdapter;

import app.dialogs.ErrorDialogs;

import fragment.MenuFragment;
import fragment.ProfileFragment;

import app.model.Account;

import app.core.ApiClient;
import app.core.BottomNavHelper;
import app.core.NavigationHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends BaseActivity {
	ApiClient apiClient;
	TextView nameView, subtitleView;
	/**
	 * Stays null until a successful loadAccount response, and onOptionsItemSelected relies on that
	 * to decide whether the editor can open.
	 */
	Account accountDetails;
	BottomNavigationView bottomNav;
	CollapsingToolbarLayout collapsingToolbar;
	ProfileFragment profileFragment;
	MenuFragment menuFragment;
	
    @Override protected void onCreate(Bundle savedInstanceState) {
        // The tabs' fragments take data from this activity (MenuFragment(Context)); on a recreate (theme change) the page
        // is built and loaded afresh: neither the fragments nor the pager's keys for them are restored
        super.onCreate(null);
        setContentView(R.layout.account_activity);
        collapsingToolbar = findViewById(R.id.toolbar_layout);
        collapsingToolbar.setTitle(getString(R.string.dot3));
        collapsingToolbar.setCollapsedTitleTypeface(getBoldTypeface());
        collapsingToolbar.setExpandedTitleTypeface(getBoldTypeface());
        collapsingToolbar.setExpandedTitleColor(Color.TRANSPARENT);
        overridePendingTransition(0, 0);
        apiClient = new ApiClient(this);
        bottomNav = findViewById(R.id.navigation_bottom);
        // The config value is cast to Boolean. When it is true, the bar is hidden and the scroll
        // view loses its padding, so no space is left for the bar.
        if(!(Boolean)session.getConfigValue("hide_bottom_menu", false)) {
			Menu bottomMenu = bottomNav.getMenu();
	        MenuItem akunitem = bottomMenu.findItem(R.id.navb_akun);
	        akunitem.setChecked(true);	
	        // A custom menu cached by an earlier response is applied at once, so the bar matches
	        // it before the network answers. If the cached JSON fails to parse, the error is only
	        // logged and the default menu stays.
	        if(session.getPrefs().getString("custom_bottom_menu", null) != null) {
	            try {
	                JSONObject menu = new JSONObject(session.getPrefs().getString("custom_bottom_menu", "{}"));
	                BottomNavHelper.setupBottomNav(context, bottomNav, menu);
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
	        }		
			// Fonts are applied after any customization, so every item present at this point gets
			// them.
			for (int i = 0; i < bottomMenu.size(); i++) {
				MenuItem item = bottomMenu.getItem(i);
				applyMenuFont(item);
			}
		} else {
			findViewById(R.id.nestedScrollView).setPadding(0, 0, 0, 0);
			bottomNav.setVisibility(View.GONE);
		}
		
		ViewPager2 pager = findViewById(R.id.pager);
		pager.setSaveEnabled(false);
        TabLayout tabs = findViewById(R.id.tabs);
        menuFragment = new MenuFragment(context);
        profileFragment = new ProfileFragment();
		nameView = findViewById(R.id.header);
		subtitleView = findViewById(R.id.header2);
		// The order of addFragment calls sets the tab positions: the menu is at position 0 and the
		// profile at position 1.
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), getLifecycle());
		adapter.addFragment(menuFragment, null, getResources().getString(R.string.menu));
		adapter.addFragment(profileFragment, null, getResources().getString(R.string.profile));
		pager.setAdapter(adapter);
        new TabLayoutMediator(tabs, pager, (tab, position) -> bindTabTitle(adapter,tab, position)).attach();
		// This runs after attach(), because the mediator is what creates the tabs. The walk goes
		// through the tab strip (the TabLayout's first child) and each tab's child views, and
		// makes any TextView bold.
		ViewGroup tabStrip = (ViewGroup) tabs.getChildAt(0);
	    int tabCount = tabStrip.getChildCount();
	    for (int i = 0; i < tabCount; i++) {
	        ViewGroup child = (ViewGroup) tabStrip.getChildAt(i);
	        int tabChildCount = child.getChildCount();
	        for (int j = 0; j < tabChildCount; j++) {
	            View textView = child.getChildAt(j);
	            if (textView instanceof TextView) {
                    ((TextView) textView).setTypeface(getBoldTypeface(), Typeface.BOLD);
	            }
	        }	        
	    }
		// Called last because the response callback writes into menuFragment, profileFragment,
		// nameView and subtitleView, which must already be assigned.
		loadAccount();
    }
    
    /**
     * Adds a single action item with no id, so onOptionsItemSelected does not need to tell items
     * apart.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Add a menu item programmatically
        MenuItem editProfileItem = menu.add(getString(R.string.edit_profile));
        editProfileItem.setIcon(R.drawable.ic_edit_white_24dp);
        editProfileItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
    
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Before the account has loaded, a selection falls through to default handling instead of
        // opening the editor with no data.
        if (accountDetails != null) {
            Intent intent = new Intent(context, EditProfileActivity.class);
            intent.putExtra("account", accountDetails);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Disables the exit animation, matching the zero transition set in onCreate.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }
    
    private static void bindTabTitle(TabPagerAdapter adapter, TabLayout.Tab tab, int pos) {
        tab.setText(adapter.getSubtitle(pos));
    }
    
    private void loadAccount() {
		 // All five data sets are asked for in one call, and the response holds one object for
		 // each request name.
		 Map<String, String> params = session.buildRequestParams();
		 params.put("requests[0]", "account_details");
		 params.put("requests[1]", "account_menu");
		 params.put("requests[2]", "unread_notification_count");
		 params.put("requests[3]", "bottom_menu");
		 params.put("requests[4]", "settings");
		 apiClient.request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					// When success is false, the server's own message is shown instead of the page
					// being filled.
					if(json.getBoolean("success")) {
						// The account_details results are required, so if they are missing a
						// JSONException is thrown and an error dialog is shown.
						accountDetails = Account.fromJson(json.getJSONObject("account_details").getJSONObject("results"));
	                    menuFragment.setAccount(accountDetails);
	                    Toolbar mToolbar = findViewById(R.id.toolbar);
	                    mToolbar.setTitle(accountDetails.getName());
	                    setSupportActionBar(mToolbar);
	                    // With the bottom bar hidden, the toolbar shows an up arrow whose click
	                    // runs onBackPressed.
	                    if((Boolean)session.getConfigValue("hide_bottom_menu", false)) {
		                    mToolbar.setNavigationOnClickListener(v -> onBackPressed());
		                    if (getSupportActionBar() != null) {
		                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		                    }
	                    }
						collapsingToolbar.setTitle(accountDetails.getName());
                        // If there is no settings key, or its success is false, the fragment gets
                        // the default list ["display","pin","print","security"] as a JSON string.
                        menuFragment.setSettings(json.has("settings") 
                        ? json.getJSONObject("settings").getBoolean("success") ? json.getJSONObject("settings").getJSONArray("results").toString()
                        : new JSONArray().put("display").put("pin").put("print").put("security").toString()
                        : new JSONArray().put("display").put("pin").put("print").put("security").toString());
						menuFragment.setPhotoUrl(accountDetails.getPhotoUrl());
						menuFragment.setBalance(accountDetails.getBalance());
						// Unlike the unread count and the bottom menu, account_menu is read
						// without a has() check, so if it is missing the whole update ends in the
						// error dialog.
						JSONArray menu = json.getJSONObject("account_menu").getJSONArray("results");
						menuFragment.setMenu(menu);
						nameView.setText(accountDetails.getName());
						subtitleView.setText(accountDetails.getEmail());
	                    if(json.has("unread_notification_count")) {
	                        int count = json.getJSONObject("unread_notification_count").getInt("result");
	                        menuFragment.setUnreadCount(count);
	                    }
                        // A successful bottom_menu replaces the cached copy and rebuilds the bar
                        // now. Otherwise the cache is removed, so the next onCreate skips the
                        // custom setup.
                        if (json.has("bottom_menu") && json.getJSONObject("bottom_menu").getBoolean("success")) {
                            JSONObject customMenu = json.getJSONObject("bottom_menu").getJSONObject("results");
                            session.getPrefs().edit().putString("custom_bottom_menu", customMenu.toString()).apply();
                            BottomNavHelper.setupBottomNav(context, bottomNav, customMenu);
                        } else {
                            session.getPrefs().edit().remove("custom_bottom_menu").apply();
                        }
	                    profileFragment.setAccount(accountDetails);
					} else {
						ErrorDialogs.showError(context, json.getString("message"), true);
					}
				} catch(JSONException e) {
                    // JSON parse or lookup failures are reported with the exception's message.
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
			}
			@Override
			public void onFailure(String message) {
                // A failure with a null message is ignored and no dialog appears.
                if(message != null) {
                    ErrorDialogs.showError(context, message, false);
                }
			}
		});
	}
	
    public void menuClickListener(MenuItem item) {
        NavigationHelper.navigateFromBottomMenu(context, item);
    }
    
}
