/*
 * Changes the PIN through the generic get route with a settings request: action set, key pin, the
 * new value and the current PIN. The outcome is shown as a toast, and the screen closes on
 * success.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.mocipay.v2.R;

import com.w38s.BaseActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ApiClient;
import app.core.ToastHelper;
import ui.LoadingDialog;

public class EditPinActivity extends BaseActivity {
    EditText currentPinInput;
    EditText newPinInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_pin_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        currentPinInput = findViewById(R.id.current_pin);
        newPinInput = findViewById(R.id.new_pin);
        findViewById(R.id.button).setOnClickListener(v -> savePin());
    }

    // The transaction PIN is changed with the current PIN (or the code PinVerificationRequester had sent)
    private void savePin() {
        // refresh is sent as "0", and both texts are sent as typed with no local check.
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", "pin");
        params.put("requests[settings][value]", newPinInput.getText().toString());
        params.put("requests[settings][pin]", currentPinInput.getText().toString());
        params.put("requests[settings][refresh]", "0");

        LoadingDialog loadingDialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        // The dialog is not cancelable, and both callbacks dismiss it before anything else.
        loadingDialog.show();

        new ApiClient(this).request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    // Success needs both the top-level flag and the settings flag; a missing
                    // settings object throws and ends in the catch.
                    if (json.getBoolean("success") && json.getJSONObject("settings").getBoolean("success")) {
                        ToastHelper.makeToast(context, json.getJSONObject("settings").optString("message"), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
                        finish();
                    } else {
                        // A top-level message takes precedence over the settings one; if neither
                        // has a message, optString gives an empty toast, and a missing settings
                        // object reaches the catch.
                        ToastHelper.makeToast(context, json.has("message") ? json.getString("message")
                                : json.getJSONObject("settings").optString("message"), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                    }
                } catch (JSONException e) {
                    // Failures here use error toasts rather than the error dialogs used by the
                    // other screens.
                    ToastHelper.makeToast(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                }
            }

            @Override
            public void onFailure(String error) {
                loadingDialog.dismiss();
                ToastHelper.makeToast(context, error, Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            }
        });
    }
}
