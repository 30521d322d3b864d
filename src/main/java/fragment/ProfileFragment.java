/*
 * Shows the account's name, email, phone, gender and address. setAccount and onViewCreated both
 * call show(), which does nothing until both the view and the account exist, so the two may come
 * in either order.
 */
package fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mocipay.v2.R;

import app.model.Account;

public class ProfileFragment extends Fragment {
    Account account;

    public void setAccount(Account account) {
        this.account = account;
        show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.account_profile_fragment, container, false);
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
        ((TextView) view.findViewById(R.id.name)).setText(account.getName());
        ((TextView) view.findViewById(R.id.email)).setText(account.getEmail());
        ((TextView) view.findViewById(R.id.phone)).setText(account.getPhone());
        ((TextView) view.findViewById(R.id.gender)).setText(account.getGender().equals("female")
                ? getString(R.string.female) : account.getGender().equals("male") ? getString(R.string.male) : account.getGender());
        ((TextView) view.findViewById(R.id.address)).setText(account.getAddress());
    }
}
