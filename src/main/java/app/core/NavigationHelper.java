/*
 * Routes navigation. Menu taps go to their activities, with slide-direction extras. Catalogue
 * products open an options sheet, a subcategory screen, the order screen or a URL. Configured
 * menus with more than five entries get an overflow dialog. navigateFromBottomMenu handles menu
 * taps. For the account item it reads custom_bottom_menu from AppPrefs and shows the dialog, opens
 * entry 4's URL, or falls back to AccountActivity. The animation extra follows the bar order home,
 * transactions, balance, favorites, account: a target to the right of the current screen gets
 * "left", one to its left gets "right".
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;
import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.DepositActivity;
import com.w38s.FavoritesActivity;
import com.w38s.HomeActivity;
import com.w38s.NotificationsActivity;
import com.w38s.SubcategoryActivity;
import com.w38s.TransactionsActivity;

import app.adapter.MenuAdapter;
import app.dialogs.AlertDialogBuilder;
import app.dialogs.OptionsBottomSheet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AppPrefs;
import app.model.MenuEntry;
import app.model.Product;

public class NavigationHelper {
    /**
     * The left animation is added only when coming from one of the other four bar screens; from
     * elsewhere no animation extra is set.
     */
    private static void openAccount(Context context, String activityName) {
        Intent intent = new Intent(context, AccountActivity.class);

        if (activityName.equals(HomeActivity.class.getName())
                || activityName.equals(TransactionsActivity.class.getName())
                || activityName.equals(BalanceActivity.class.getName())
                || activityName.equals(FavoritesActivity.class.getName())) {
            intent.putExtra("animation", "left");
        }
        context.startActivity(intent);
    }

    /**
     * The overflow dialog is closed before the tapped entry's URL is opened.
     */
    private static void dismissAndOpenUrl(AlertDialog dialog, Context context, int position, MenuEntry menuItem) {
        dialog.dismiss();
        AppPrefs.getInstance(context).openUrl(menuItem.getUrl());
    }

    /**
     * Runs from the dialog's show listener, so item clicks are wired once the dialog is on screen.
     */
    private static void setupDialogItems(MenuAdapter menuAdapter, AlertDialog dialog, Context context, DialogInterface dialogInterface) {
        menuAdapter.setOnItemClickListener((position, menuItem) -> dismissAndOpenUrl(dialog, context, position, menuItem));
    }

    /**
     * Same as openCategoryDetail without copying icon and title into the order intent.
     */
    public static void openCategory(Activity activity, boolean circleIcon, Product item) {
        openCategoryDetail(activity, circleIcon, item, false);
    }

    /**
     * The first case that applies wins. A non-empty option list shows a bottom sheet, and
     * subcategories open SubcategoryActivity in its default layout. Categories open it with type
     * "grid". Otherwise an empty URL opens the order screen and a non-empty one goes to
     * AppPrefs.openUrl.
     */
    public static void openCategoryDetail(Activity activity, boolean circleIcon, Product product, boolean saveAttributes) {
        if (product.getOptions() != null && product.getOptions().size() > 0) {
            new OptionsBottomSheet.Builder(activity, product.getTitle(), product.getOptions(), circleIcon).build().show();
        } else {
            Intent intent;
            if (product.getSubcategories() != null && product.getSubcategories().size() > 0) {
                intent = new Intent(activity, SubcategoryActivity.class);
                intent.putExtra("title", product.getTitle());
                intent.putExtra("categories", product.getSubcategories());
            } else if (product.getCategories() != null && product.getCategories().size() > 0) {
                intent = new Intent(activity, SubcategoryActivity.class);
                intent.putExtra("title", product.getTitle());
                intent.putExtra("categories", product.getCategories());
                intent.putExtra("type", "grid");
            } else {
                if (product.getUrl().isEmpty()) {
                    intent = AppPrefs.getInstance(activity).createOrderIntent();
                    intent.putExtra("attr_circle_icon", circleIcon);

                    if (saveAttributes) {
                        intent.putExtra("attr_icon", product.getIcon());
                        intent.putExtra("attr_title", product.getTitle());
                    }

                    if (product.getBackgroundColor() != null && !product.getBackgroundColor().isEmpty()) {
                        intent.putExtra("attr_background_color", product.getBackgroundColor());
                    }

                    // An id with a slash carries a provider part. "12/5" gives product_id "12" and
                    // int provider_id 5, and "12/5;7" passes "5;7" as the string provider_ids.
                    // Segments after a second slash are dropped, and a non-numeric provider
                    // without ';' throws NumberFormatException.
                    if (product.getProductId().contains("/")) {
                        String[] parts = product.getProductId().split("/");
                        intent.putExtra("product_id", parts[0]);

                        if (parts[1].contains(";")) {
                            intent.putExtra("provider_ids", parts[1]);
                        } else {
                            intent.putExtra("provider_id", Integer.parseInt(parts[1]));
                        }
                    } else {
                        intent.putExtra("product_id", product.getProductId());
                    }

                    // CLEAR_TOP brings an existing order activity in the task forward by finishing
                    // the activities above it.
                    activity.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    AppPrefs.getInstance(activity).openUrl(product.getUrl());
                }
                // The order and URL paths return here so the subcategory extras below are not
                // added.
                return;
            }
            intent.putExtra("circle_icon", circleIcon);
            intent.putExtra("animation", "left");
            activity.startActivity(intent);
        }
    }

    private static void showCustomMenuDialog(Context context, JSONObject navb) throws JSONException {
        View nvi = View.inflate(context, R.layout.nav_other_dialog, null);
        JSONArray menu = navb.getJSONArray("menu");
        // Returns without showing anything unless there are more than five entries, matching the
        // caller's own check.
        if (menu.length() <= 5) return;
        // Defaults are a grid with 3 columns; any layout_type other than "list" gives a grid.
        String layoutType = navb.has("layout_type") ? navb.getString("layout_type") : "grid";
        int spanCount = navb.has("span_count") ? navb.getInt("span_count") : 3;
        RecyclerView recyclerView = nvi.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutType.equals("list") ? new LinearLayoutManager(context) : new GridLayoutManager(context, spanCount));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        MenuAdapter adapter = new MenuAdapter(layoutType, spanCount, AppPrefs.getInstance(context).isDarkTheme());
        recyclerView.setAdapter(adapter);

        // Add other pages to list
        String title = context.getString(R.string.other);
        // Entries 0 to 3 are skipped. Entry 4 supplies the dialog title in place of
        // R.string.other, and entries from 5 on become dialog items. With 8 entries, items 5, 6
        // and 7 are listed under entry 4's text.
        for (int i = 0; i < menu.length(); i++) {
            if (i == 4) title = menu.getJSONObject(i).getString("text");
            if (i < 5) continue;
            adapter.addItem(MenuEntry.fromJson(menu.getJSONObject(i)));
        }

        ((TextView) nvi.findViewById(R.id.title)).setText(title);
        // show_title set to false hides the title; missing or true keeps it shown.
        if (navb.has("show_title") && !navb.getBoolean("show_title")) {
            nvi.findViewById(R.id.title).setVisibility(View.GONE);
        } else {
            ((TextView) nvi.findViewById(R.id.title)).setText(title);
        }

        AlertDialogBuilder alertBuilder = new AlertDialogBuilder(context);
        alertBuilder.setView(nvi);
        alertBuilder.withCancelable(true);

        AlertDialog dialog = alertBuilder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // Anchors the dialog to the bottom of the screen.
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);

        dialog.setOnShowListener(dialogInterface -> setupDialogItems(adapter, dialog, context, dialogInterface));

        // A transparent window background lets the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Builds an intent for the tapped id and starts it at the end. The account item and
     * unrecognised ids return early instead.
     */
    public static void navigateFromBottomMenu(Context context, MenuItem item) {
        Intent intent = null;
        String activityName = context.getClass().getName();
        // Each navt_ item opens its screen with CLEAR_TOP and no animation extra.
        if (item.getItemId() == R.id.navt_saldo) {
            intent = new Intent(context, BalanceActivity.class);
            intent = intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (item.getItemId() == R.id.navt_deposit) {
            intent = new Intent(context, DepositActivity.class);
            intent = intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (item.getItemId() == R.id.navt_notifikasi) {
            intent = new Intent(context, NotificationsActivity.class);
            intent = intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (item.getItemId() == R.id.navb_home) {
            // Home is started without CLEAR_TOP, unlike the other bar screens.
            intent = new Intent(context, HomeActivity.class);

            if (activityName.equals(TransactionsActivity.class.getName())
                    || activityName.equals(BalanceActivity.class.getName())
                    || activityName.equals(FavoritesActivity.class.getName())
                    || activityName.equals(AccountActivity.class.getName())) {
                intent.putExtra("animation", "right");
            }
        } else if (item.getItemId() == R.id.navb_transaksi) {
            intent = new Intent(context, TransactionsActivity.class);

            if (activityName.equals(HomeActivity.class.getName())) {
                intent.putExtra("animation", "left");
            } else if (activityName.equals(BalanceActivity.class.getName())
                    || activityName.equals(FavoritesActivity.class.getName())
                    || activityName.equals(AccountActivity.class.getName())) {
                intent.putExtra("animation", "right");
            }

            intent = intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (item.getItemId() == R.id.navb_saldo) {
            intent = new Intent(context, BalanceActivity.class);

            if (activityName.equals(AccountActivity.class.getName())
                    || activityName.equals(FavoritesActivity.class.getName())) {
                intent.putExtra("animation", "right");
            } else if (activityName.equals(HomeActivity.class.getName())
                    || activityName.equals(TransactionsActivity.class.getName())) {
                intent.putExtra("animation", "left");
            }

            intent = intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (item.getItemId() == R.id.navb_favorite) {
            intent = new Intent(context, FavoritesActivity.class);

            if (activityName.equals(AccountActivity.class.getName())) {
                intent.putExtra("animation", "right");
            } else if (activityName.equals(HomeActivity.class.getName())
                    || activityName.equals(TransactionsActivity.class.getName())
                    || activityName.equals(BalanceActivity.class.getName())) {
                intent.putExtra("animation", "left");
            }

            intent = intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (item.getItemId() == R.id.navb_akun) {
            String navb = AppPrefs.getInstance(context).getPrefs().getString("custom_bottom_menu", null);

            if (navb != null) {
                try {
                    JSONObject json = new JSONObject(navb);
                    // More than five entries opens the overflow dialog, otherwise entry 4's URL is
                    // opened. Fewer than five entries throws JSONException and falls back to
                    // AccountActivity.
                    if (json.getJSONArray("menu").length() > 5) {
                        showCustomMenuDialog(context, json);
                        return;
                    } else {
                        AppPrefs.getInstance(context).openUrl(json.getJSONArray("menu").getJSONObject(4).getString("url"));
                        return;
                    }
                } catch (JSONException ex) {
                    // Invalid json
                }
            }

            // Reached when no menu is stored or its JSON is malformed.
            openAccount(context, activityName);

            return;
        } else {
            // Unrecognised ids do nothing.
            return;
        }
        // intent is non-null here because every branch that does not return assigns it.
        context.startActivity(intent);
    }
}
