/*
 * Collects the two fields and posts them with the session's request parameters to the
 * ktp-verification route, then closes on success; any failure keeps the screen open.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.core.ApiClient;
import app.core.ToastHelper;
import app.dialogs.ErrorDialogs;

import com.google.android.material.textfield.TextInputEditText;
import com.mocipay.v2.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ui.LoadingDialog;

/** Sends the ID card (KTP) details of the account to the server for its verification. */
public class KtpVerificationActivity extends BaseActivity {

    TextInputEditText nikInput;
    TextInputEditText nameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ktp_verification_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        nikInput = findViewById(R.id.nik);
        nameInput = findViewById(R.id.name);
        findViewById(R.id.button).setOnClickListener(v -> sendKtp());
    }

    private void sendKtp() {
        // The non-cancelable progress dialog blocks input until the request ends; both callbacks
        // dismiss it first, so it also closes when parsing fails.
        LoadingDialog dialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false).build();
        dialog.show();

        Map<String, String> params = session.buildRequestParams();
        // A null Editable is sent as an empty string, and the values go unchecked, so the server
        // decides whether they are valid.
        params.put("nik", nikInput.getText() != null ? nikInput.getText().toString() : "");
        params.put("name", nameInput.getText() != null ? nameInput.getText().toString() : "");

        new ApiClient(this).request(session.buildApiUrl("ktp-verification"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    // Success shows the server's message as a toast and finishes; a false flag
                    // shows the message in an error dialog, so the user can edit the fields and
                    // send again.
                    if (json.getBoolean("success")) {
                        ToastHelper.makeToast(context, json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
                        finish();
                    } else {
                        ErrorDialogs.showError(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // A malformed response shows the parser's message, and valueOf turns a null
                    // message into the text "null".
                    ErrorDialogs.showError(context, String.valueOf(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String error) {
                dialog.dismiss();
                ErrorDialogs.showError(context, error, false);
            }
        });
    }
}
