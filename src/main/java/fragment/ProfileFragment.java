package fragment;

import androidx.fragment.app.Fragment;

import app.model.Account;

public class ProfileFragment extends Fragment {
    Account account;

    public void setAccount(Account account) {
        this.account = account;
    }
}
