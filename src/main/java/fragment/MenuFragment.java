/*
 * Renders the account menu screen: the balance, the profile photo, a menu list sent by the server,
 * and a list of settings entries. Each setter that calls show() stores its value first, and
 * onViewCreated calls show() too, so data may arrive before or after the view exists. show() does
 * nothing until both a view and an account are present; otherwise it rebuilds both lists from the
 * current fields. Tapping an entry either asks to confirm logout or hands its URL to
 * AppPrefs.openUrl.
 */
package fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.MenuAdapter;
import app.dialogs.LogoutHelper;
import app.model.Account;
import app.model.AppPrefs;
import app.model.MenuEntry;

public class MenuFragment extends Fragment {
    /**
     * Passed in the constructor and used for AppPrefs, the layout manager and navigation.
     */
    Context context;
    Account account;
    /**
     * A JSON array string of group names, such as ["pin","security"]; null is read as an empty
     * array.
     */
    String settings;
    String photoUrl;
    int balance;
    JSONArray menu;
    int unreadCount;

    public MenuFragment(Context context) {
        this.context = context;
    }

    /**
     * Only stores the account and does not call show(), so the screen redraws on the next setter
     * call or when the view is created.
     */
    public void setAccount(Account account) {
        this.account = account;
    }

    public void setSettings(String settings) {
        this.settings = settings;
        show();
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
        show();
    }

    public void setBalance(int balance) {
        this.balance = balance;
        show();
    }

    public void setMenu(JSONArray menu) {
        this.menu = menu;
        show();
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
        show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_menu_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        show();
    }

    private void show() {
        View view = getView();
        if (view == null || account == null) {
            return;
        }
        AppPrefs session = AppPrefs.getInstance(context);
        ((TextView) view.findViewById(R.id.balance)).setText(session.formatRupiah(balance));
        if (photoUrl != null && !photoUrl.isEmpty()) {
            // The photo is loaded only for a non-empty URL; otherwise the layout's own image
            // stays.
            Picasso.get().load(photoUrl).into((ImageView) view.findViewById(R.id.photo));
        }
        try {
            // The server's account menu; the unread count is the badge of the notifications entry.
            MenuAdapter menuAdapter = new MenuAdapter("list", 1, false);
            for (int i = 0; menu != null && i < menu.length(); i++) {
                // Copies the entry through its JSON text, so the badge put below changes only the
                // copy and not the stored menu array.
                JSONObject item = new JSONObject(menu.getJSONObject(i).toString());
                // Example: with an unread count of 3 and a url containing /akun/notifikasi, the
                // entry gets badge "3"; a count of 0 adds no badge.
                if (unreadCount > 0 && item.optString("url").contains("/akun/notifikasi")) {
                    item.put("badge", String.valueOf(unreadCount));
                }
                menuAdapter.addItem(MenuEntry.fromJson(item));
            }
            menuAdapter.setOnItemClickListener(this::openItem);
            setList(view.findViewById(R.id.menu_list), menuAdapter);

            // The settings groups, each with the screens of its group.
            MenuAdapter settingsAdapter = new MenuAdapter("list", 1, false);
            // Names the switch does not list are skipped, so they add no entries.
            JSONArray groups = new JSONArray(settings == null ? "[]" : settings);
            for (int i = 0; i < groups.length(); i++) {
                switch (groups.getString(i)) {
                    case "display":
                        settingsAdapter.addItem(entry(R.string.settings_display, "/in-app/settings"));
                        break;
                    // The "pin" group adds three entries: the app PIN, the transaction PIN and the
                    // PIN editor.
                    case "pin":
                        settingsAdapter.addItem(entry(R.string.settings_pin_app, "/in-app/settings/pin-app"));
                        settingsAdapter.addItem(entry(R.string.settings_pin_trx, "/in-app/settings/pin-trx"));
                        settingsAdapter.addItem(entry(R.string.settings_edit_pin, "/in-app/settings/edit-pin"));
                        break;
                    case "print":
                        settingsAdapter.addItem(entry(R.string.settings_print, "/in-app/settings"));
                        break;
                    case "security":
                        settingsAdapter.addItem(entry(R.string.settings_change_password, "/in-app/settings/change-password"));
                        break;
                }
            }
            settingsAdapter.setOnItemClickListener(this::openItem);
            setList(view.findViewById(R.id.settings_list), settingsAdapter);
        } catch (JSONException e) {
            // The exception is only logged: a list attached before it stays, and the list being
            // built is not attached.
            e.printStackTrace();
        }
    }

    /**
     * Builds a settings entry through the same fromJson path as server entries, with a bundled
     * placeholder icon.
     */
    private MenuEntry entry(int label, String url) throws JSONException {
        return MenuEntry.fromJson(new JSONObject().put("text", getString(label)).put("url", url)
                .put("icon", "file:///android_asset/products/preload_circle.png"));
    }

    private void setList(RecyclerView list, MenuAdapter adapter) {
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
    }

    private void openItem(int pos, MenuEntry item) {
        // Matched on the URL's end, so any entry ending in /user/logout asks to confirm logout
        // instead of opening a page.
        if (item.getUrl().endsWith("/user/logout")) {
            LogoutHelper.showLogoutConfirm(context);
        } else {
            AppPrefs.getInstance(context).openUrl(item.getUrl());
        }
    }
}
