/*
 * Drives HomeActivity against the stub server with a logged-in user. It covers the header name,
 * the balance and unread badge, the laid-out main page blocks, the category grid and its filter,
 * and the horizontal product strips. It also covers the drawer, bottom and top menus, the privacy
 * sheet, the server popup and the notification permission path. logIn seeds budi's token on the
 * server and in AppPrefs, then clears AppPrefs' static instance so the next screen creates it from
 * its own context. startHome adds the notification grant and a kept top menu and waits for seven
 * page blocks; strip then waits for one of those blocks to bind its first card.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.mocipay.v2.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import app.adapter.HomeCategoryAdapter;
import app.adapter.ProductHorizontalAdapter;
import app.dialogs.OptionsBottomSheet;
import app.model.AppPrefs;
import app.model.Voucher;

// The WebView stand-in of newer SDKs throws on the algorithmic darkening the web blocks set (AppPrefs.configureWebView)
public class HomeActivityTest extends ServerTestCase {

    /**
     * Returns the AppPrefs obtained before the reset; callers keep using it to write shared
     * preferences before the screen starts.
     */
    private AppPrefs logIn() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        // as in the app, the kept settings object is made by the first screen (it opens links from that context)
        Field instance = AppPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the receiver passed to set is null.
        instance.set(null, null);
        return s;
    }

    @Test
    public void refreshShowsAccountBadgeAndMainPageBlocks() throws Exception {
        // Of the three notifications only one is both budi's and unread, so the badge below must
        // show 1; budi's read row and siti's unread row must not count.
        server.data.put("notifications", new JSONArray()
                .put(new JSONObject().put("username", "budi").put("read", false))
                .put(new JSONObject().put("username", "budi").put("read", true))
                .put(new JSONObject().put("username", "siti").put("read", false)));
        // As after an earlier session: the top menu card is kept, so the page is laid out in it
        logIn().getPrefs().edit().putBoolean("show_privacy_policy", false)
                .putString("custom_top_menu", server.data.getJSONObject("top_menu").toString()).apply();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

        NavigationView nav = activity.findViewById(R.id.nav_view);
        TextView name = nav.getHeaderView(0).findViewById(R.id.navHeaderName);
        // The header name comes from the account reply, so it is awaited before the balance and
        // badge are read.
        waitFor(() -> "Budi Santoso".equals(name.getText().toString()));
        BottomNavigationView top = activity.findViewById(R.id.navigation_top);
        // The balance is expected formatted with the Rp prefix and a dot as the thousands
        // separator.
        assertEquals("Rp150.000", top.getMenu().findItem(R.id.navt_saldo).getTitle().toString());
        assertNotNull(top.getBadge(R.id.navt_notifikasi));
        assertEquals(1, top.getBadge(R.id.navt_notifikasi).getNumber());

        LinearLayout pages = activity.findViewById(R.id.pages);
        // Seven blocks is what this fixture lays out. strip and the getChildAt calls address
        // blocks by index, so a change in the server's page order changes which block they reach.
        waitFor(() -> pages.getChildCount() == 7);
        assertEquals("Selamat datang", ((TextView) activity.findViewById(R.id.tmText2)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.info)).getText().toString().contains("Promo pulsa hari ini"));

        // the category grid shows 3 of 4 items and an "other" cell that opens the sheet with all of them
        RecyclerView grid = pages.getChildAt(0).findViewById(R.id.recyclerView);
        // The four adapter items are the three categories plus the other cell at position 3, which
        // the click below targets.
        assertEquals(4, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof OptionsBottomSheet);
        // The sheet is dismissed so it is not left showing for the checks that follow.
        ShadowDialog.getLatestDialog().dismiss();
        // a keyword that fewer items match than the grid shows leaves just those items
        ((HomeCategoryAdapter) grid.getAdapter()).getFilter().filter("pulsa");
        // Android's Filter publishes its result later on the main thread, so the new count is
        // awaited rather than read at once.
        waitFor(() -> grid.getAdapter().getItemCount() == 1 && grid.findViewHolderForAdapterPosition(0) != null);

        // swipe refresh restarts the page
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // There is no public way to fire the refresh listener, so reflection reads
        // SwipeRefreshLayout's private mListener and calls onRefresh directly, as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Advancing the main looper by two seconds runs posted and delayed work; after that the
        // screen must be finishing and must have started a new HomeActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private HomeActivity startHome() throws Exception {
        // POST_NOTIFICATIONS is granted up front, so no permission request or refusal dialog gets
        // in the way of these tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // show_privacy_policy is set to false so the privacy sheet does not open over the page, as
        // it does when the key is unset.
        logIn().getPrefs().edit().putBoolean("show_privacy_policy", false)
                .putString("custom_top_menu", server.data.getJSONObject("top_menu").toString()).apply();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        LinearLayout pages = activity.findViewById(R.id.pages);
        waitFor(() -> pages.getChildCount() == 7);
        return activity;
    }

    /**
     * Returns the RecyclerView inside the page block at index once it has items and a holder for
     * position 0, so callers can click its first card straight away.
     */
    private static RecyclerView strip(HomeActivity activity, int index) {
        LinearLayout pages = activity.findViewById(R.id.pages);
        RecyclerView list = pages.getChildAt(index).findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    @Test
    public void horizontalStripCardOpensDetailsAndBuyOpensCheckout() throws Exception {
        HomeActivity activity = startHome();
        // Block 3 is a horizontal product strip in this fixture, and its first card is expected to
        // be voucher 101.
        RecyclerView list = strip(activity, 3);
        View item = list.findViewHolderForAdapterPosition(0).itemView;

        item.findViewById(R.id.materialCardView).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(101, ((Voucher) details.getSerializableExtra("productModel")).getId());

        item.findViewById(R.id.buttonBuy).performClick();
        // Buy opens a dialog in place rather than starting an activity, so no started intent is
        // expected.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // the first row's holder bound again as the "more" row, and back: one end panel at a time
        ProductHorizontalAdapter adapter = (ProductHorizontalAdapter) list.getAdapter();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        // With 20 items and a threshold of 2, the same holder is bound at position 1 and then back
        // at 0. This checks that each bind sets both end panels afresh: at 1 the left panel is
        // gone, and at 0 the right one is.
        adapter.setItemCount(20);
        adapter.setThreshold(2);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.leftLayout).getVisibility());
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.rightLayout).getVisibility());
    }

    @Test
    public void categorySettingWithoutACategorySectionKeepsTheHome() throws Exception {
        // The server config turns xproducts on while the kept main page holds only a text marquee,
        // so there is no category section for the setting to act on.
        server.data.getJSONObject("config").put("xproducts", new JSONObject().put("show", true));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppPrefs s = logIn();
        s.getPrefs().edit().putBoolean("show_privacy_policy", false)
                .putString("main_page", "[{\"id\":\"text_marquee\",\"text\":\"Halo\"}]").apply();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The config value is awaited so the check runs after the server config is applied; the
        // looper is then idled to run anything it posted.
        waitFor(() -> AppPrefs.getInstance(activity).getConfigValue("xproducts", null) != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void drawerServerMenuAndBottomBarOpenTheirScreens() throws Exception {
        // an absolute link for the home tab: the current tab is found from the link's path
        server.data.getJSONObject("bottom_menu").getJSONArray("menu").getJSONObject(0).put("url", server.url() + "/");
        HomeActivity activity = startHome();
        BottomNavigationView bottom = activity.findViewById(R.id.navigation_bottom);
        // The bottom tab title comes from the server's bottom menu, so waiting for it ensures the
        // menu is built before its checked state is read.
        waitFor(() -> "Beranda".equals(bottom.getMenu().findItem(R.id.navb_home).getTitle().toString()));
        assertTrue(bottom.getMenu().findItem(R.id.navb_home).isChecked());

        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.navd_blog, 0);
        assertEquals(BlogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Server-defined drawer items are found by their title, since the loop does not look them
        // up by id.
        MenuItem deposit = null;
        for (int i = 0; i < nav.getMenu().size(); i++) {
            if ("Deposit Saldo".equals(String.valueOf(nav.getMenu().getItem(i).getTitle()))) {
                deposit = nav.getMenu().getItem(i);
            }
        }
        assertNotNull(deposit);
        ((MenuItemImpl) deposit).invoke();
        assertEquals(DepositActivity.class.getName(), nextStarted().getComponent().getClassName());

        bottom.findViewById(R.id.navb_transaksi).performClick();
        assertEquals(TransactionsActivity.class.getName(), nextStarted().getComponent().getClassName());
        BottomNavigationView top = activity.findViewById(R.id.navigation_top);
        top.findViewById(R.id.navt_notifikasi).performClick();
        assertEquals(NotificationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The showing dialog of that type, or null. */
    private static Dialog shown(Class<? extends Dialog> type) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(d) && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    /**
     * Reads the next started intent through the application's shadow instead of a given
     * activity's. This lets tests see starts made from a context other than HomeActivity, as with
     * openUrl.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void openUrlRoutesAppLinksPagesAndOtherHosts() throws Exception {
        logIn();
        // After logIn cleared the instance, AppPrefs is created here from a bare created Activity,
        // so openUrl has an activity context to start screens from.
        AppPrefs s = AppPrefs.getInstance(Robolectric.buildActivity(Activity.class).create().get());
        // Each openUrl call is followed by exactly one read of the started intent, so each check
        // sees only the start caused by the call just before it.
        s.openUrl("/akun/notifikasi");
        assertEquals(NotificationsActivity.class.getName(), nextStarted().getComponent().getClassName());
        s.openUrl("/blog/promo-pulsa");
        Intent blog = nextStarted();
        assertEquals(BlogSinglePostActivity.class.getName(), blog.getComponent().getClassName());
        assertEquals("promo-pulsa", blog.getStringExtra("slug"));
        // A full link on the server's own host is routed like a relative one, and the trailing 101
        // of the product slug becomes the id extra.
        s.openUrl(server.url() + "/produk/pulsa/telkomsel/telkomsel-10000-101");
        Intent product = nextStarted();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(101, product.getIntExtra("id", 0));
        // A path with no screen of its own opens in WebViewActivity, with the relative path joined
        // to the server's address.
        s.openUrl("/halaman/cara-deposit");
        Intent page = nextStarted();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.url() + "/halaman/cara-deposit", page.getStringExtra("url"));
        // A link to another host leaves the app as an ACTION_VIEW intent that carries the link
        // unchanged.
        s.openUrl("https://example.org/x");
        Intent out = nextStarted();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/x", out.getDataString());
    }

    @Test
    public void privacySheetAgreeHidesItForGoodAndDrawerShowsItAgain() throws Exception {
        // show_privacy_policy is left unset here, so the sheet is expected to appear at start.
        logIn().getPrefs().edit()
                .putString("custom_top_menu", server.data.getJSONObject("top_menu").toString()).apply();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> shown(BottomSheetDialog.class) != null);
        Dialog sheet = shown(BottomSheetDialog.class);
        // The first time it shows, the sheet offers a disagree button; when it is reopened from
        // the drawer after agreeing, that button is expected to be gone.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.disagree).getVisibility());
        sheet.findViewById(R.id.agree).performClick();
        assertFalse(sheet.isShowing());
        // Reading with a default of true shows the flag was written as false, not merely left
        // absent.
        assertFalse(AppPrefs.getInstance(activity).getPrefs().getBoolean("show_privacy_policy", true));

        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.navd_privacy, 0);
        waitFor(() -> shown(BottomSheetDialog.class) != null);
        assertEquals(View.GONE, shown(BottomSheetDialog.class).findViewById(R.id.disagree).getVisibility());
    }

    @Test
    public void productImageButtonKeepsTheChoice() throws Exception {
        HomeActivity activity = startHome();
        LinearLayout pages = activity.findViewById(R.id.pages);
        // strip waits until block 4 is bound, and that is the block whose showHideImage button is
        // clicked below.
        strip(activity, 4);
        AppPrefs s = AppPrefs.getInstance(activity);
        // Each click flips the kept setting, so two clicks bring it back to shown.
        assertTrue(s.isProductImageShown());
        pages.getChildAt(4).findViewById(R.id.showHideImage).performClick();
        assertFalse(s.isProductImageShown());
        pages.getChildAt(4).findViewById(R.id.showHideImage).performClick();
        assertTrue(s.isProductImageShown());
    }

    @Test
    public void serverPopupShowsItsDialog() throws Exception {
        // The popup button's relative link, /blog, is expected to open BlogActivity once the popup
        // closes.
        server.data.put("popup", new JSONObject().put("icon", "").put("title", "Promo Akhir Pekan")
                .put("message", "Diskon 10%").put("button", new JSONObject().put("text", "Lihat").put("url", "/blog")));
        HomeActivity activity = startHome();
        waitFor(() -> shown(AlertDialog.class) != null);
        Dialog popup = shown(AlertDialog.class);
        assertEquals("Promo Akhir Pekan", ((TextView) popup.findViewById(R.id.title)).getText().toString());
        popup.findViewById(R.id.button).performClick();
        assertFalse(popup.isShowing());
        assertEquals(BlogActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void refusedNotificationPermissionOffersTheSettings() throws Exception {
        AppPrefs s = logIn();
        // Unlike startHome, POST_NOTIFICATIONS is not granted here, so the screen asks for it at
        // start.
        s.getPrefs().edit().putBoolean("show_privacy_policy", false)
                .putString("main_page", "[{\"id\":\"text_marquee\",\"text\":\"Halo\"}]").apply();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The refusal is fed back directly through onRequestPermissionsResult with the request's
        // own code, as the system would report it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) shown(AlertDialog.class);
        // The intents queued so far, including the one recorded for the permission request, are
        // drained so the next read sees only the settings screen.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission request
        }
        assertEquals("Buka Pengaturan", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button is expected to open the app's notification settings page.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
