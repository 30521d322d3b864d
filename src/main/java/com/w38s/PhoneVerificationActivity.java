/*
 * Shows where the code will go, asks the server to send one, and checks the five-box code once it
 * is fully typed. Both requests share post, which shows a blocking progress dialog and sends the
 * type from getVerificationType along with the session parameters. Subclasses change only the type
 * and the layout, so their layout must carry the same view ids that onCreate looks up.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.core.ApiClient;
import app.core.ToastHelper;
import app.dialogs.ErrorDialogs;

import com.google.android.material.button.MaterialButton;
import com.mocipay.v2.R;
import com.mukesh.OtpView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ui.LoadingDialog;

/**
 * Verifies the account's phone number: the server sends a code to the number the hub shows
 * (extra "verification_data"), and the code typed here is checked by the server.
 * EmailVerificationActivity does the same for the e-mail address.
 */
public class PhoneVerificationActivity extends BaseActivity {

    OtpView otpView;
    TextView errorText;

    /** The kind of verification, as the hub's "verifications" data names it. */
    String getVerificationType() {
        return "phone";
    }

    int getLayoutId() {
        return R.layout.phone_verification_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView dataText = findViewById(R.id.data);
        try {
            // Reads verifications.<type>.data from the extra; a JSON error or a null anywhere
            // along that path leaves the label empty.
            JSONObject verificationData = new JSONObject(getIntent().getStringExtra("verification_data"));
            dataText.setText(verificationData.getJSONObject("verifications").getJSONObject(getVerificationType()).getString("data"));
        } catch (JSONException | NullPointerException e) {
            dataText.setText("");
        }

        errorText = findViewById(R.id.error);
        otpView = findViewById(R.id.otp_view);
        // The send button only requests a code; checking starts when the completion listener hands
        // the entered code to checkCode.
        otpView.setItemCount(5);
        otpView.setOtpCompletionListener(this::checkCode);

        MaterialButton sendButton = findViewById(R.id.button);
        sendButton.setOnClickListener(v -> sendCode());
    }

    /**
     * On success the toast shows the server's message, and the code boxes are made visible and
     * focused for typing.
     */
    private void sendCode() {
        Map<String, String> params = session.buildRequestParams();
        params.put("type", getVerificationType());
        post("send-verification-code", params, message -> {
            ToastHelper.makeToast(context, message, Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
            otpView.setVisibility(View.VISIBLE);
            otpView.requestFocus();
        });
    }

    private void checkCode(String code) {
        // The previous inline error is hidden before each attempt.
        errorText.setVisibility(View.GONE);
        Map<String, String> params = session.buildRequestParams();
        params.put("type", getVerificationType());
        params.put("code", code);
        // A correct code shows the server's message as a toast and closes the screen.
        post("verify-code", params, message -> {
            ToastHelper.makeToast(context, message, Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
            finish();
        });
    }

    private interface OnDone {
        void onDone(String message);
    }

    /**
     * The route decides how a false success flag is shown: for verify-code the boxes are cleared
     * and the message appears inline so the code can be typed again, and other routes use an error
     * dialog. Network failures and bad JSON always go to the dialog.
     */
    private void post(String route, Map<String, String> params, OnDone onDone) {
        LoadingDialog dialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false).build();
        dialog.show();

        new ApiClient(this).request(session.buildApiUrl(route), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                dialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        onDone.onDone(json.getString("message"));
                    } else if (route.equals("verify-code")) {
                        otpView.setText("");
                        errorText.setText(json.getString("message"));
                        errorText.setVisibility(View.VISIBLE);
                    } else {
                        ErrorDialogs.showError(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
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
