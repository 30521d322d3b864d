/*
 * Shows transfer information supplied through setters: min and max amounts, amount and account
 * rates, terms, operational hours and per-bank fees. populateViews fills the inflated layout and
 * replaces the progress bar with the content. It runs from onCreateView the first time the view is
 * built, and callers may call it again once the data is set. minAmount is the only readiness
 * check, so every other setter must be called before or together with setMinAmount.
 */
package app.transfer;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mocipay.v2.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AppPrefs;

public class InfoFragment extends Fragment {

    private final Activity activity;
    private String accountRate,
            amountRate;
    private Long maxAmount, minAmount, fee;
    private JSONObject bankInfo;
    private View rootView;
    private JSONObject operationalInfo;
    private JSONObject tosInfo;
    /**
     * Set once populateViews gets past its guard; after that, onCreateView no longer calls it.
     */
    private boolean rendered = false;

    private final AppPrefs formatter;

    public InfoFragment(Activity activity) {
        this.activity = activity;
        formatter = AppPrefs.getInstance(activity);
    }

    /**
     * Returns without effect until both the view and minAmount exist. Past that point, maxAmount,
     * amountRate, accountRate, operationalInfo, tosInfo, bankInfo and fee must be non-null, or the
     * calls below throw. Each successful call appends new rows, so a second call adds another set.
     */
    public void populateViews() {
        if (rootView == null || minAmount == null) return;

        // Rates are "value/unit" strings where unit "H" shows Hari and anything else shows Bulan,
        // and a rate without a slash defaults to Hari. E.g. amountRate "5000000/B" shows the
        // formatted 5000000 then " / Bulan", and accountRate "3" shows "3x / Hari".
        rendered = true;

        ((TextView)rootView.findViewById(R.id.min)).setText(formatter.formatRupiah(minAmount));
        ((TextView)rootView.findViewById(R.id.max)).setText(formatter.formatRupiah(maxAmount));
        ((TextView)rootView.findViewById(R.id.amount)).setText(amountRate.contains("/") ? (formatter.formatRupiah(Long.parseLong(amountRate.split("/")[0])) + " / " + (amountRate.split("/")[1].equals("H")?"Hari":"Bulan")) : formatter.formatRupiah(Long.parseLong(amountRate)) + " / Hari");
        ((TextView)rootView.findViewById(R.id.account)).setText(accountRate.contains("/") ? ((accountRate.split("/")[0]) + "x / " + (!accountRate.split("/")[1].equals("H")?"Bulan":"Hari")) : (accountRate) + "x / Hari");

        LinearLayout operationalTime = rootView.findViewById(R.id.operationalTime);
        // The operational-hours iterator is taken before the try but consumed after the terms rows
        // are added.
        Iterator<String> iter = operationalInfo.keys();

        try {
            TextView tosTitle = rootView.findViewById(R.id.tosTitle);
            LinearLayout tosContent = rootView.findViewById(R.id.tosContent);
            tosTitle.setText(tosInfo.getString("title"));
            JSONArray contents = tosInfo.getJSONArray("contents");
            for (int i = 0; i < contents.length(); i++) {
                View child = View.inflate(activity, R.layout.sm_fragment_info_tos_list, null);

                ((TextView)child.findViewById(R.id.text)).setText(contents.getString(i));
                tosContent.addView(child);
            }

            // Each key of operationalInfo becomes a row showing the key and its string value, in
            // the iterator's order.
            while (iter.hasNext()) {
                String key = iter.next();

                View child = View.inflate(activity, R.layout.sm_info_list, null);

                ((TextView)child.findViewById(R.id.text)).setText(key);
                ((TextView)child.findViewById(R.id.text2)).setText(operationalInfo.getString(key));
                operationalTime.addView(child);
            }

            LinearLayout bankFragmentContent = rootView.findViewById(R.id.bank);
            iter = bankInfo.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Only entries whose value is a JSON object are treated as banks; other keys are
                // skipped.
                if (!(bankInfo.get(key) instanceof JSONObject)) continue;

                // Each bank row shows the bank's name and its fee plus this fragment's fee; e.g.
                // 2500 + 1000 shows 3500, formatted.
                View child = View.inflate(activity, R.layout.sm_info_list, null);

                ((TextView)child.findViewById(R.id.text)).setText(bankInfo.getJSONObject(key).getString("name"));
                ((TextView)child.findViewById(R.id.text2)).setText(formatter.formatRupiah(bankInfo.getJSONObject(key).getLong("fee") + fee));
                bankFragmentContent.addView(child);
            }
        } catch (JSONException e) { e.printStackTrace(); }

        // Runs even after a JSONException, which only stops the remaining rows, so the content may
        // appear partly filled.
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.content).setVisibility(View.VISIBLE);
    }

    public void setAccountRate(String accountRate) {
        this.accountRate = accountRate;
    }

    public void setAmountRate(String amountRate) {
        this.amountRate = amountRate;
    }

    public void setBankInfo(JSONObject bankInfo) {
        this.bankInfo = bankInfo;
    }

    public void setFee(Long fee) {
        this.fee = fee;
    }

    public void setMaxAmount(Long maxAmount) {
        this.maxAmount = maxAmount;
    }

    public void setMinAmount(Long minAmount) {
        this.minAmount = minAmount;
    }

    public void setOperationalInfo(JSONObject operationalInfo) {
        this.operationalInfo = operationalInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built once and reused; a later onCreateView returns the same root without
        // repopulating it.
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.sm_fragment_info, container, false);

        // If the setters ran before the view existed, this renders at once; otherwise a later
        // populateViews call does.
        if (!rendered) {
            populateViews();
        }

        return rootView;
    }

    public void setTosInfo(JSONObject tosInfo) {
        this.tosInfo = tosInfo;
    }
}
