/*
 * Fetches the FAQ list from the "get" API with a "faqs" request when the screen is created. It
 * shows the list in an expandable list view, one entry per result, each with an id, title and
 * content. A loading dialog covers the request, and showMessage reports any server, parsing or
 * network error.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.ExpandableListView;

import androidx.appcompat.widget.Toolbar;

import com.mocipay.v2.R;

import java.util.ArrayList;
import java.util.Map;

import app.adapter.FaqAdapter;
import app.core.ApiClient;
import app.dialogs.ErrorDialogs;
import app.model.Faq;
import ui.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqActivity extends BaseActivity {

    private void loadFaqs() {
        LoadingDialog loadingDialog = new LoadingDialog.ProgressDialogBuilder(this.context)
                .setMessage(this.getString(R.string.loading))
                .setCancelable(false)
                .build();
        loadingDialog.show();

        Map<String, String> params = session.buildRequestParams();
        params.put("requests[0]", "faqs");

        new ApiClient(this).request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();

                try {
                    JSONObject json = new JSONObject(response);

                    if (json.getBoolean("success")) {
                        ArrayList<Faq> faqs = new ArrayList<>();
                        // A missing key or wrong type anywhere in faqs.results throws
                        // JSONException, which is reported as a message.
                        JSONArray results = json.getJSONObject("faqs").getJSONArray("results");

                        for (int i=0; i < results.length(); ++i) {
                            JSONObject faq = results.getJSONObject(i);
                            Faq f = new Faq();
                            f.setId(faq.getInt("id"));
                            f.setTitle(faq.getString("title"));
                            f.setContent(faq.getString("content"));
                            faqs.add(f);
                        }

                        // The adapter is attached only after every result has parsed. One bad
                        // entry leaves the list empty.
                        FaqAdapter adapter = new FaqAdapter(faqs);
                        ExpandableListView expandableListView = findViewById(R.id.expandableListView);
                        expandableListView.setAdapter(adapter);
                    }
                    else {
                        // Server-reported failures pass true as the close flag, while parsing and
                        // network errors pass false.
                        showMessage(json.getString("message"), true);
                    }
                }
                catch (JSONException e) {
                    showMessage(e.getMessage(), false);
                }
            }

            @Override
            public void onFailure(String error) {
                loadingDialog.dismiss();
                showMessage(error, false);
            }
        });
    }

    /**
     * Every error path uses this one dialog, passing the close flag through.
     */
    private void showMessage(String message, boolean isClose) {
        ErrorDialogs.showError(this.context, message, isClose);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        loadFaqs();
    }
}
