package fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;

import app.model.Account;

public class MenuFragment extends Fragment {
    Context context;
    Account account;
    String settings;
    String photoUrl;
    int balance;
    JSONArray menu;
    int unreadCount;

    public MenuFragment(Context context) {
        this.context = context;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setMenu(JSONArray menu) {
        this.menu = menu;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
