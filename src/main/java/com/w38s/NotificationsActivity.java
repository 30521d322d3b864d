/*
 * Lists notifications in three tabs, each a NotificationFragment built with 2, 0 or 1, and offers
 * two menu actions. Mark-as-read posts to "notifications-mark-as-read". Delete first asks in a
 * single-choice dialog whether to remove read notifications or all of them; the choice is kept in
 * selectedDeleteType and posted as "type" to "delete-notifications". Both requests show a progress
 * dialog that cannot be cancelled. On success they restart the activity with its own intent so
 * every tab loads again. Error replies, unparsable replies and request failures go to an error
 * dialog.
 */
package com.w38s;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import app.adapter.TabPagerAdapter;
import app.core.ApiClient;
import app.core.ToastHelper;
import app.dialogs.AlertDialogBuilder;
import app.dialogs.ErrorDialogs;
import app.screens.NotificationFragment;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.mocipay.v2.R;

import java.util.Map;
import java.util.Objects;

import ui.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends BaseActivity {

    /**
     * The current choice in the delete dialog, "already_read" or "all".
     */
    String selectedDeleteType;

    private void showDeleteDialog() {
        // Reset each time the dialog opens so it matches the preselected first item, even if an
        // earlier dialog ended on "all".
        selectedDeleteType = "already_read";
        String[] items = new String[]{getString(R.string.delete_already_read_notifications), getString(R.string.delete_all_notifications)};
        new AlertDialogBuilder(context)
                .withTitleRes(R.string.delete)
                .setSingleChoiceItems(items, 0, (dialogInterface, i) -> onDeleteTypeSelected(dialogInterface, i))
                .withCancelable(false)
                .withNegativeButton(R.string.cancel, (dialogInterface, i) -> onDeleteCancelled(dialogInterface, i))
                .withPositiveButton(R.string.confirm, (dialogInterface, i) -> onDeleteConfirmed(dialogInterface, i))
                .show();
    }

    private void onDeleteTypeSelected(DialogInterface dialogInterface, int i) {
        // Index 0 is the read-notifications item; any other index means all.
        selectedDeleteType = i == 0 ? "already_read" : "all";
    }

    /**
     * Nothing to do on cancel; the stored choice is reset the next time the dialog opens.
     */
    private static void onDeleteCancelled(DialogInterface dialogInterface, int i) {
    }

    private void onDeleteConfirmed(DialogInterface dialogInterface, int i) {
        deleteNotifications(selectedDeleteType);
    }

    private void deleteNotifications(String type) {

        // A new dialog per request, dismissed first in either callback.
        LoadingDialog progressDialog = new LoadingDialog.ProgressDialogBuilder(context).setMessage(getString(R.string.processing)).setCancelable(false).build();
        progressDialog.show();

        Map<String, String> params = session.buildRequestParams();
        params.put("type", type);

        new ApiClient(this).request(
                session.buildApiUrl("delete-notifications"), params, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String result) {

                        progressDialog.dismiss();
                        try {
                            JSONObject response = new JSONObject(result);
                            if (response.getBoolean("success")) {
                                // The same toast text is shown for either delete type. Starting
                                // this intent again and finishing rebuilds the tabs, so their
                                // lists load afresh.
                                ToastHelper.makeToast(context, getString(R.string.all_notifications_deleted), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
                                startActivity(getIntent());
                                finish();
                            } else {
                                ErrorDialogs.showError(context, response.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        progressDialog.dismiss();
                        ErrorDialogs.showError(context, error, false);
                    }
                }
        );
    }

    private void markAllAsRead() {

        LoadingDialog progressDialog = new LoadingDialog.ProgressDialogBuilder(context).setMessage(getString(R.string.processing)).setCancelable(false).build();
        progressDialog.show();

        // Only the session's standard parameters are sent; no notification ids or type.
        Map<String, String> params = session.buildRequestParams();

        new ApiClient(this).request(
                session.buildApiUrl("notifications-mark-as-read"), params, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String result) {

                        progressDialog.dismiss();
                        try {
                            JSONObject response = new JSONObject(result);
                            if (response.getBoolean("success")) {
                                ToastHelper.makeToast(context, getString(R.string.all_notifications_mark_as_read), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
                                // Same restart as after a delete, so the unread and read tabs
                                // reflect the change.
                                startActivity(getIntent());
                                finish();
                            } else {
                                ErrorDialogs.showError(context, response.getString("message"), false);
                            }
                        } catch (JSONException e) {
                            ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        progressDialog.dismiss();
                        ErrorDialogs.showError(context, error, false);
                    }
                }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs' fragments take data from this activity; on a recreate (rotation, theme change) the screen is built and loaded
        // afresh: neither the fragments nor the pager's keys for them are restored
        super.onCreate(null);
        setContentView(R.layout.notifications_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ViewPager2 viewPager = findViewById(R.id.pager);
        viewPager.setSaveEnabled(false);
        TabLayout tabLayout = findViewById(R.id.tabs);

        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), getLifecycle());
        // Tab order is all, unread, already read, with 2, 0 and 1 passed in that order; the tab
        // labels come from the adapter's subtitles.
        adapter.addFragment(new NotificationFragment(this, 2), null, getString(R.string.all));
        adapter.addFragment(new NotificationFragment(this, 0), null, getString(R.string.unread));
        adapter.addFragment(new NotificationFragment(this, 1), null, getString(R.string.already_read));
        viewPager.setAdapter(adapter);

        // Attaching creates one tab per adapter page, labelled through configureTab; the loop
        // below runs after attach so those tab views already exist.
        TabLayoutMediator layoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> configureTab(adapter, tab, position));
        layoutMediator.attach();

        // The TabLayout's first child holds one view per tab; every TextView directly inside a tab
        // view is set to the bold typeface.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    TextView textView = ((TextView) tabViewChild);
                    textView.setTypeface(getBoldTypeface(), Typeface.BOLD);
                }
            }
        }
    }

    private static void configureTab(TabPagerAdapter adapter, TabLayout.Tab tab, int position) {
        tab.setText(adapter.getSubtitle(position));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notification, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; other items, such as the Up arrow, go to the superclass.
        if (item.getItemId() == R.id.mark_as_read) {
            markAllAsRead();
            return true;
        }
        if (item.getItemId() == R.id.delete_all) {
            showDeleteDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
