/*
 * Builds a five-slot bottom navigation bar from a JSON config, and picks an icon for a menu title.
 * setupBottomNav requires at least five entries in "menu". It styles each fixed menu id from the
 * entry at the same position: title in the bold asset font, a badge, and an icon loaded
 * asynchronously through Picasso. It then checks the entry that findMenuIndex matches to the
 * current activity, by resolved activity class or by absolute URL. getMenuIcon maps title keywords
 * to drawables using the constructor's context.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mocipay.v2.R;
import com.google.android.material.badge.BadgeDrawable;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AppPrefs;

public class BottomNavHelper {
    /**
     * Read only by getMenuIcon; the static methods receive their own Context.
     */
    private final Context context;

    public BottomNavHelper(Context context) {
        this.context = context;
    }

    /**
     * Throws JSONException if tint_icon is missing or any of the first five entries lacks text,
     * badge, icon or url.
     */
    public static void setupBottomNav(Context context, BottomNavigationView bottomNav, JSONObject json) throws JSONException {
        JSONArray menu = json.getJSONArray("menu");
        // With fewer than five entries the bar is left as inflated, since every step below indexes
        // entries 0 to 4 directly.
        if (menu.length() < 5) return;

        // Clearing the tint list shows the downloaded icons in their own colours.
        if (!json.getBoolean("tint_icon")) bottomNav.setItemIconTintList(null);

        Typeface boldFont = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_bold));
        // Position fixes the mapping: entry 0 styles navb_home, 1 navb_transaksi, 2 navb_saldo, 3
        // navb_favorite, 4 navb_akun.
        styleMenuItem(context, bottomNav, R.id.navb_home, boldFont, menu, 0);
        styleMenuItem(context, bottomNav, R.id.navb_transaksi, boldFont, menu, 1);
        styleMenuItem(context, bottomNav, R.id.navb_saldo, boldFont, menu, 2);
        styleMenuItem(context, bottomNav, R.id.navb_favorite, boldFont, menu, 3);
        styleMenuItem(context, bottomNav, R.id.navb_akun, boldFont, menu, 4);

        // Set selected index
        int index = findMenuIndex(context, context.getClass().getName(), null, json.getJSONArray("menu"));
        // A null url argument means only the activity-class match counts; with no match, navb_akun
        // is checked instead.
        MenuItem selected = index > -1 ? bottomNav.getMenu().getItem(index) : bottomNav.getMenu().findItem(R.id.navb_akun);
        selected.setChecked(true);
    }

    /**
     * Only the first five entries are examined, so a shorter array makes getJSONObject throw. For
     * each entry the URL is made absolute and resolved to an intent, and an activity-name hit
     * returns before the URL comparison is tried.
     */
    public static int findMenuIndex(Context context, String activityName, String url, JSONArray menu) throws JSONException {
        for (int i = 0; i < 5; i++) {
            JSONObject item = menu.getJSONObject(i);
            String itemUrl = AppPrefs.getInstance(context).toAbsoluteUrl(item.getString("url"));
            Intent intent = AppPrefs.getInstance(context).resolveIntent(itemUrl, Uri.parse(itemUrl).getPath());

            // A null intent falls through to the URL comparison.
            if (intent != null && intent.getComponent().getClassName().equals(activityName)) return i;

            // Both sides are compared in absolute form, so a relative entry URL still matches an
            // absolute url argument.
            if (url != null && !url.isEmpty()
                    && url.equals(AppPrefs.getInstance(context).toAbsoluteUrl(item.getString("url"))))
                return i;
        }
        return -1;
    }

    /**
     * Returning true consumes the click, so the menu's own selection handling is skipped. A
     * missing url returns false and lets the default handling run.
     */
    private static boolean handleMenuClick(Context context, JSONObject item, MenuItem menuItem) {
        try {
            AppPrefs.getInstance(context).openUrl(item.getString("url"));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static void styleMenuItem(
            Context context,
            BottomNavigationView bottomNav,
            int id,
            Typeface typeface,
            JSONArray menu,
            int index)
            throws JSONException {
        JSONObject item = menu.getJSONObject(index);
        MenuItem menuItem = bottomNav.getMenu().findItem(id);
        // The placeholder shows until Picasso delivers the real icon.
        menuItem.setIcon(R.drawable.preload_circle);

        SpannableString title = new SpannableString(item.getString("text"));
        // FontSpan sets the typeface directly, so the empty family name plays no part in drawing.
        title.setSpan(new FontSpan("", typeface), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(title);

        BadgeDrawable badge = bottomNav.getOrCreateBadge(id);
        // Longer counts are shortened by the badge, e.g. 1000 shows as 99+.
        badge.setMaxCharacterCount(3);
        // Host-specific badge colour; other hosts keep the theme default.
        if (AppPrefs.getInstance(context).getHost().equals("brand.example")) {
            badge.setBackgroundColor(Color.parseColor("#ED4C67"));
        }

        // A digit-only badge shows its number, any other non-empty text shows a plain dot, and an
        // empty string hides the badge. Digit strings beyond int range make parseInt throw
        // NumberFormatException.
        if (!item.getString("badge").isEmpty()) {
            if (item.getString("badge").matches("[0-9]+")) {
                badge.setNumber(Integer.parseInt(item.getString("badge")));
            } else {
                badge.clearNumber();
            }
            badge.setVisible(true);
        } else {
            badge.setVisible(false);
            badge.clearNumber();
        }

        // A detached ImageView serves only as Picasso's target, so the loaded drawable can be
        // copied onto the menu item.
        ImageView imageView = new ImageView(context);

        Picasso.get()
                .load(item.getString("icon"))
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        menuItem.setIcon(imageView.getDrawable());
                    }

                    @Override
                    public void onError(Exception e) {}
                });

        // Home and account keep the activity's own selection handling; the three middle slots open
        // their configured URL when tapped.
        if (id != R.id.navb_home && id != R.id.navb_akun) {
            menuItem.setOnMenuItemClickListener(clickedItem -> handleMenuClick(context, item, clickedItem));
        }
    }

    /**
     * Checks lowercase substrings in a fixed order and returns the first hit, so "kirim deposit"
     * gets ic_send rather than ic_deposit. With no hit it returns ic_label_outline_black_24dp.
     */
    public Drawable getMenuIcon(String title) {
        title = title.toLowerCase();
        if (title.contains("downline")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_group_black_24dp);
        }
        if (title.contains("whatsapp")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_whatsapp);
        }
        if (title.contains("telegram")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_telegram);
        }
        if (title.contains("reseller")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_reseller);
        }
        if (title.contains("bantuan")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_help_outline_black_24dp);
        }
        if (title.contains("transfer")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_transfer);
        }
        if (title.contains("send")
                || title.contains("kirim")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_send);
        }
        if (title.contains("sms")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_sms);
        }
        if (title.contains("facebook")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_facebook);
        }

        if (title.contains("instagram")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_instagram);
        }

        if (title.contains("android")
                || title.contains("apk")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_android);
        }
        if (title.contains("video")
                || title.contains("vidio")
                || title.contains("youtube")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_play_circle_outline_black_24dp);
        }
        if (title.contains("ticket")
                || title.contains("tiket")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_ticket);
        }
        if (title.contains("harga")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_local_offer_black_24dp);
        }
        if (title.contains("deposit")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_deposit);
        }
        // The leading space stops words such as "online" from matching, and also stops a title
        // that begins with "line".
        if (title.contains(" line")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_line);
        }
        if (title.contains("twitter")) {
            return ContextCompat.getDrawable(context, R.drawable.ic_twitter);
        }
        return ContextCompat.getDrawable(context, R.drawable.ic_label_outline_black_24dp);
    }
}
