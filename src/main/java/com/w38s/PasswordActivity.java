/*
 * Shows a password-reset form with one username/email field and sends it to the "forgot-password"
 * API endpoint. Submitting runs local checks first, then shows a non-cancelable loading dialog and
 * posts the request through ApiClient. The callback closes the dialog and reads the JSON reply. On
 * success it shows a toast and leaves the screen in a way chosen by the "referrer" extra; on
 * failure it shows an error dialog.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mocipay.v2.R;

import app.core.ApiClient;
import app.core.ToastHelper;
import app.dialogs.ErrorDialogs;

import java.util.Map;
import java.util.Objects;

import ui.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordActivity extends BaseActivity
{
    private TextInputEditText usernameInput;
    private TextInputLayout inputLayout;
    /**
     * Set once in onCreate from the "referrer" extra; when null, a successful reset goes to
     * LoginActivity.
     */
    private String referrer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.password_activity);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        usernameInput = findViewById(R.id.username);
        // The cast assumes the edit text sits two levels inside a TextInputLayout, as Material's
        // field nesting does. Any other nesting throws ClassCastException when the screen is
        // created.
        inputLayout = (TextInputLayout) usernameInput.getParent().getParent();

        referrer = getIntent().getStringExtra("referrer");
        // Any non-null referrer hides the footer, which is meant to hold the login link wired
        // below.
        if (referrer != null)
        {
            findViewById(R.id.footer).setVisibility(View.GONE);
        }

        findViewById(R.id.button).setOnClickListener(this::onSubmitClick);
        findViewById(R.id.btn_login).setOnClickListener(this::openLogin);
    }

    private void onSubmitClick(View v)
    {
        requestPasswordReset();
    }

    private void openLogin(View v)
    {
        Intent i = new Intent(context, LoginActivity.class);
        i.putExtra("animation", "right");
        startActivity(i);
        finish();
    }

    private void requestPasswordReset()
    {
        // requireNonNull throws a NullPointerException rather than sending a request when the
        // field reports no text.
        String username = Objects.requireNonNull(usernameInput.getText()).toString();
        // The check reads the session's username, not the typed one, so a demo session can never
        // request a reset.
        final boolean isDemo = session.getUsername().equals("demo");

        if (isDemo)
        {
            ToastHelper.makeToast(context, getString(R.string.demo_account_forbidden), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            return;
        }

        // Three or fewer characters, for example "abc", only set the field error; no request is
        // sent.
        if (username.length() < 4)
        {
            inputLayout.setError(getString(R.string.error_usermail_length));
            inputLayout.setErrorEnabled(true);
            return;
        }

        final LoadingDialog loadingDialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.loading))
                .setCancelable(false).build();
        loadingDialog.show();

        String apiUrl = session.buildApiUrl("forgot-password");
        Map<String, String> params = session.buildRequestParams();
        // The session's auth fields are removed, so the request carries only the base parameters
        // plus the typed "user".
        params.remove("auth_username");
        params.remove("auth_token");
        params.put("user", username);

        new ApiClient(this).request(apiUrl, params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(String result)
            {
                loadingDialog.dismiss();

                try
                {
                    JSONObject json = new JSONObject(result);
                    boolean success = json.getBoolean("success");

                    if (success)
                    {
                        String message = json.getString("message");

                        ToastHelper.makeToast(context, message, Toast.LENGTH_LONG, ToastHelper.TYPE_SUCCESS).show();

                        // A null referrer opens login and closes this screen. The value
                        // "forgot_password" goes back instead. Any other referrer leaves the user
                        // here after the toast.
                        if (referrer == null)
                        {
                            Intent i = new Intent(context, LoginActivity.class);
                            i.putExtra("animation", "right");
                            startActivity(i);
                            finish();
                        }
                        else if (referrer.equals("forgot_password"))
                        {
                            onBackPressed();
                            finish();
                        }
                    }
                    else
                    {
                        String message = json.getString("message");
                        showError(message);
                    }
                }
                catch (JSONException e)
                {
                    // A reply that is not valid JSON, or that lacks "success" or "message", ends
                    // here with the parser's message.
                    showError(e.getMessage());
                }
            }

            @Override
            public void onFailure(String message)
            {
                loadingDialog.dismiss();
                showError(message);
            }
        });
    }

    private void showError(String message)
    {
        ErrorDialogs.showError(context, message, false);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Without this, the override would finish with the default exit animation instead of the
        // fade used on entry.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
