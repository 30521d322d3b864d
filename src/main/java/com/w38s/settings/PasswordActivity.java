/*
 * Sends the old and new password to the change-password route and closes with a success toast when
 * the server accepts them; a refusal or a failed request shows an error dialog and keeps the
 * screen open.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.mocipay.v2.R;

import com.w38s.BaseActivity;

import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ApiClient;
import app.core.ToastHelper;
import app.dialogs.ErrorDialogs;
import ui.LoadingDialog;

public class PasswordActivity extends BaseActivity {
    EditText oldPasswordInput;
    EditText newPasswordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        oldPasswordInput = findViewById(R.id.old_password);
        newPasswordInput = findViewById(R.id.new_password);
        findViewById(R.id.button).setOnClickListener(v -> changePassword());
    }

    private void changePassword() {
        Map<String, String> params = session.buildRequestParams();
        // Both texts are sent as typed; no length or match check is made here.
        params.put("old_password", oldPasswordInput.getText().toString());
        params.put("new_password", newPasswordInput.getText().toString());

        LoadingDialog loadingDialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        // The blocking progress dialog is dismissed first in both callbacks.
        loadingDialog.show();

        new ApiClient(this).request(session.buildApiUrl("change-password"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                loadingDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    // A false flag shows the server's message and leaves the fields in place for
                    // another try.
                    if (json.getBoolean("success")) {
                        ToastHelper.makeToast(context, json.getString("message"), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
                        finish();
                    } else {
                        ErrorDialogs.showError(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // A parse error shows its own message.
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String error) {
                loadingDialog.dismiss();
                // A null error only closes the dialog, with no message shown.
                if (error != null) {
                    ErrorDialogs.showError(context, error, false);
                }
            }
        });
    }
}
