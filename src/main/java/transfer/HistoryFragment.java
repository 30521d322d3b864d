/*
 * Lists the user's money-transfer history and reports the account balance as a title. One request
 * fetches both the account and the send_money history. The balance_str goes to the TitleListener,
 * and each result row becomes a HistoryItem in the adapter. The info text stands in for the list
 * when there is a server message, no results, a parse error or a transport error. The view and
 * adapter are created once and kept; reload() clears the adapter and fetches again.
 */
package transfer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mocipay.v2.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.HistoryListAdapter;
import app.core.ApiClient;
import app.model.AppPrefs;
import app.model.HistoryItem;

public class HistoryFragment extends Fragment {

    public interface TitleListener {
        void onTitleChanged(String title);
    }

    /**
     * Held from the constructor and used for AppPrefs, the API client and the layout manager.
     */
    private final Activity activity;
    private TitleListener titleListener;
    private View rootView;
    private HistoryListAdapter adapter;

    public HistoryFragment(Activity activity) {
        this.activity = activity;
    }

    public void setTitleListener(TitleListener titleListener) {
        this.titleListener = titleListener;
    }

    public void reload() {
        // Before onCreateView the adapter is also null, so reload does nothing then.
        if (rootView == null) return;
        adapter.clearItems();
        loadHistory();
    }

    private void loadHistory() {
        TextView info = rootView.findViewById(R.id.info);
        // Hides any earlier message so a reload starts clean.
        info.setVisibility(View.GONE);
        rootView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        AppPrefs session = AppPrefs.getInstance(activity);
        Map<String, String> params = session.buildRequestParams();
        // requests[0] asks for the account block, which comes back with send_money in the same
        // response.
        params.put("requests[0]", "account");
        params.put("requests[send_money][action]", "history");

        new ApiClient(activity).request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject resp = new JSONObject(response);
                    if (!resp.getBoolean("success")) {
                        info.setText(resp.getString("message"));
                        info.setVisibility(View.VISIBLE);
                        return;
                    }
                    // The title is set before send_money is checked, so the balance still updates
                    // when the history part fails.
                    if (titleListener != null) {
                        titleListener.onTitleChanged(resp.getJSONObject("account").getJSONObject("results").getString("balance_str"));
                    }
                    JSONObject data = resp.getJSONObject("send_money");
                    if (!data.getBoolean("success")) {
                        info.setText(data.getString("message"));
                        info.setVisibility(View.VISIBLE);
                        return;
                    }
                    JSONArray results = data.getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject r = results.getJSONObject(i);
                        HistoryItem item = new HistoryItem();
                        // Every field is read with getString, so a row missing one of them throws
                        // and ends the loop; rows added before it stay in the list.
                        item.setAmount(r.getString("amount"));
                        item.setAccountNumber(r.getString("account_number"));
                        item.setAccountName(r.getString("account_name"));
                        item.setBank(r.getString("bank"));
                        item.setDate(r.getString("date"));
                        item.setStatus(r.getString("status"));
                        adapter.addItem(item);
                    }
                    // A successful but empty results array shows the not-found text instead of a
                    // blank list.
                    if (results.length() == 0) {
                        info.setText(R.string.transaction_not_found);
                        info.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    info.setText(e.getMessage());
                    info.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(String error) {
                rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                info.setText(error);
                info.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the kept view on re-creation, so the list keeps its loaded items and no new
        // request is made.
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.sm_fragment_history, container, false);

        adapter = new HistoryListAdapter();
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        loadHistory();

        return rootView;
    }
}
