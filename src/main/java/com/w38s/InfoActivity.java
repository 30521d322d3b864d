/*
 * Shows the user's notifications in three swipeable tabs and offers toolbar actions to mark them
 * all as read or to delete them. onCreate builds a ViewPager2 with three NotificationFragment
 * pages, and a TabLayoutMediator takes each tab's title from the adapter. The options menu either
 * calls markAllAsRead directly or opens a single-choice dialog that records the choice in
 * deleteType, which deleteNotifications then sends. Both server calls show a blocking progress
 * dialog and, on success, restart this activity so the tabs are built again.
 */
package com.w38s;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.mocipay.v2.R;

import java.util.Map;
import java.util.Objects;

import ui.LoadingDialog;

import app.adapter.TabPagerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import app.dialogs.AlertDialogBuilder;
import app.dialogs.ErrorDialogs;

import app.screens.NotificationFragment;

import app.core.ApiClient;
import app.core.ToastHelper;

public class InfoActivity extends BaseActivity {

    /**
     * Holds the server value for the delete choice, either "already_read" or "all";
     * showDeleteDialog resets it, setDeleteType updates it while the dialog is open, and
     * onDeleteConfirmed reads it.
     */
    String deleteType;

    private void showDeleteDialog() {
        // Reset on every opening so the value matches the preselected first item; without it, a
        // choice of "all" from an earlier cancelled dialog would be sent while the dialog shows
        // the first option checked.
        deleteType = "already_read";
        String[] items = new String[] {
                getString(R.string.delete_already_read_notifications),
                getString(R.string.delete_all_notifications)
        };

        new AlertDialogBuilder(context)
                .setTitle(R.string.delete)
                .setSingleChoiceItems(items, 0, this::setDeleteType)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, InfoActivity::onDeleteCancelled)
                .setPositiveButton(R.string.confirm, this::onDeleteConfirmed)
                .show();
        }

    private void deleteNotifications(String type) {
        // The user cannot dismiss the progress dialog; each callback path dismisses it first,
        // before any parsing that could fail.
        LoadingDialog loadingDialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        loadingDialog.show();

        Map<String,String> params = session.buildRequestParams();
        // The type is the value captured by the dialog, for example "all" when the second item was
        // picked.
        params.put("type", type);

        String url = session.buildApiUrl("delete-notifications");
        new ApiClient(this).request(url, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject data = new JSONObject(response);
                    // A reply without a boolean success key throws JSONException, which ends in
                    // the error dialog below; so does a false success with no message key.
                    if (data.getBoolean("success")) {
                        ToastHelper.makeToast(context, getString(R.string.all_notifications_deleted), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
                        // Relaunching the same intent and finishing this instance rebuilds the
                        // tabs, so they fetch the notifications again after the change.
                        startActivity(getIntent());
                        finish();
                    } else {
                        ErrorDialogs.showError(context, data.getString("message"), false);
                    }

                } catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                loadingDialog.dismiss();
                ErrorDialogs.showError(context, errorMessage, false);
            }
        });
    }

    private void setDeleteType(DialogInterface dialogInterface, int i) {
        // Index 0 maps to "already_read" and any other index to "all"; picking the second item,
        // index 1, yields "all".
        deleteType = i == 0 ? "already_read" : "all";
    }

    private static void onDeleteCancelled(DialogInterface dialog, int which) {
        // Nothing to do
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteNotifications(deleteType);
    }

    private static void bindTabTitle(TabPagerAdapter tabsAdapter, TabLayout.Tab tab, int position) {
        // Titles follow the order the fragments were added, so position 0 gets the all label, 1
        // unread and 2 already_read.
        tab.setText(tabsAdapter.getSubtitle(position));
    }

    private void markAllAsRead() {
        LoadingDialog loadingDialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        loadingDialog.show();

        // Unlike the delete call, only the session's base parameters are sent; no type is added.
        Map<String,String> params = session.buildRequestParams();

        String url = session.buildApiUrl("notifications-mark-as-read");
        new ApiClient(this).request(url, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject data = new JSONObject(response);
                    // Handles the reply the same way as the delete request: success shows a toast
                    // and restarts the screen, and anything else, including a parse error, shows
                    // an error dialog.
                    if (data.getBoolean("success")) {
                        ToastHelper.makeToast(context, getString(R.string.all_notifications_mark_as_read), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
                        startActivity(getIntent());
                        finish();
                    } else {
                        ErrorDialogs.showError(context,data.getString("message"), false);
                    }

                } catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                loadingDialog.dismiss();
                ErrorDialogs.showError(context, errorMessage, false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs' fragments take data from this activity; on a recreate (rotation, theme change) the screen is built and loaded
        // afresh: neither the fragments nor the pager's keys for them are restored
        super.onCreate(null);

        setContentView(R.layout.info_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.pager);
        viewPager.setSaveEnabled(false);
        TabLayout tabLayout = findViewById(R.id.tabs);
        TabPagerAdapter tabsAdapter = new TabPagerAdapter(
                getSupportFragmentManager(), getLifecycle()
        );
        // Each fragment gets this activity and an integer argument; the adapter keeps them in
        // insertion order, which fixes both page order and tab titles.
        tabsAdapter.addFragment(new NotificationFragment(this, 2), null, getString(R.string.all));
        tabsAdapter.addFragment(new NotificationFragment(this, 0), null, getString(R.string.unread));
        tabsAdapter.addFragment(new NotificationFragment(this, 1), null, getString(R.string.already_read));
        viewPager.setAdapter(tabsAdapter);

        // attach() creates one tab per adapter page and keeps tab selection and paging in step; it
        // must run before the styling loop, which walks the tab views it creates.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> bindTabTitle(tabsAdapter, tab, position)).attach();

        // Apply the app typeface in bold to every tab label
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        // The TabLayout's first child holds one view per tab, and only TextView children of each
        // are restyled; the loop runs once, so only the three tabs present now are changed.
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(getBoldTypeface(), Typeface.BOLD);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Supplies the mark_as_read and delete_all items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.notification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mark_as_read) {
            markAllAsRead();
            return true;
        }
        if (item.getItemId() == R.id.delete_all) {
            showDeleteDialog();
            return true;
        }

        // Any other item, including the up arrow enabled in onCreate, is left to the base class.
        return super.onOptionsItemSelected(item);
    }

}
