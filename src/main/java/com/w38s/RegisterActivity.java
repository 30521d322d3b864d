/*
 * Runs the sign-up screen. On creation it shows a non-cancelable bottom sheet with the terms of
 * service, fetched from the "register-terms" endpoint together with a reCAPTCHA site key. The form
 * button runs validateForm, which stops at the first invalid field; a valid form goes to
 * runRecaptcha, which gets a SafetyNet token (or uses an empty one when no key was received) and
 * passes it to submitRegistration. A successful "register" response opens LoginActivity with the
 * entered username and password, while disagreeing with the terms or tapping the login link opens
 * LoginActivity and finishes this screen.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mocipay.v2.R;

import java.util.Map;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import app.core.ApiClient;
import app.core.ToastHelper;
import app.dialogs.ErrorDialogs;
import com.google.android.gms.common.api.ApiException;
import ui.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    /**
     * Each token is sent under two parameter names ("etoken"/"email_token",
     * "ptoken"/"phone_token"); a null value is sent as an empty string.
     */
    String emailToken = null;
    String phoneToken = null;
    /**
     * When non-empty, setupForm writes this into the email field and disables that field.
     */
    String prefilledEmail = null;
    /**
     * Set from the terms response; it stays null if that request fails or its JSON has no
     * "recaptcha_key", and runRecaptcha then submits with an empty token.
     */
    String recaptchaKey = null;
    BottomSheetDialog termsDialog;
    LoadingDialog progressDialog;
    MaterialButton registerButton;
    TextInputLayout usernameLayout;
    TextInputEditText usernameInput;
    TextInputEditText addressInput;
    WebView termsWebView;
    TextInputLayout addressLayout;
    TextInputLayout phoneLayout;
    TextInputEditText phoneInput;
    TextInputLayout emailLayout;
    TextInputEditText emailInput;
    TextInputLayout passwordLayout;
    TextInputEditText passwordInput;
    TextInputLayout refLayout;
    TextInputEditText refInput;
    ApiClient apiClient;

    /**
     * Runs each time the terms sheet is shown. Disagree leaves for login and agree only closes the
     * sheet. The dim behind the window is removed, and the peek height is set to the sheet view's
     * laid-out height so the collapsed state shows the sheet at its full height.
     */
    private void configureTermsSheet(View sheetView, DialogInterface dialogInterface) {
        sheetView.findViewById(R.id.disagree).setOnClickListener(v -> onTermsDisagree(dialogInterface, v));
        sheetView.findViewById(R.id.agree).setOnClickListener(v -> dismissSheet(dialogInterface, v));

        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        FrameLayout sheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (sheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(sheet);
            behavior.setPeekHeight(sheetView.getHeight());
        }
    }

    /**
     * Declining the terms abandons registration: the sheet is dismissed, login is launched with
     * the "right" animation extra, and this activity finishes.
     */
    private void onTermsDisagree(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
        startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
        finish();
    }

    private void openLogin(View view) {
        startActivity(new Intent(context, LoginActivity.class).putExtra("animation", "right"));
        finish();
    }

    /**
     * Sends the form to the "register" endpoint with the given reCAPTCHA token. The button stays
     * disabled for the whole request and is re-enabled on every failure path: a server-reported
     * failure, unparseable JSON or a transport error. The progress dialog is built once and reused
     * on later attempts.
     */
    private void submitRegistration(final String token) {
        registerButton.setEnabled(false);
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.ProgressDialogBuilder(context)
                    .setMessage(getString(R.string.processing))
                    .setCancelable(false)
                    .build();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // Starts from the session's common request parameters; a null Editable becomes an empty
        // string, so no value put into the map is null.
        final Map<String, String> params = session.buildRequestParams();
        params.put("username", usernameInput.getText() != null ? usernameInput.getText().toString() : "");
        params.put("email", emailInput.getText() != null ? emailInput.getText().toString() : "");
        // Trace: "+62 812 345" is reduced to "62812345", then its leading "628" becomes "08",
        // giving "0812345".
        params.put("phone", normalizePhone(phoneInput.getText() != null ? phoneInput.getText().toString() : ""));
        params.put("password", passwordInput.getText() != null ? passwordInput.getText().toString() : "");
        params.put("address", addressInput.getText() != null ? addressInput.getText().toString() : "");
        // Referral is sent empty here; the referral field's text is not read.
        params.put("ref", "");
        params.put("etoken", emailToken == null ? "" : emailToken);
        params.put("email_token", emailToken == null ? "" : emailToken);
        params.put("ptoken", phoneToken == null ? "" : phoneToken);
        params.put("phone_token", phoneToken == null ? "" : phoneToken);
        params.put("token", token);

        apiClient.request(session.buildApiUrl("register"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // On success the "show_privacy_policy" preference is removed, and login
                        // opens with the credentials taken from params, so they match exactly what
                        // was sent.
                        session.getPrefs().edit().remove("show_privacy_policy").apply();
                        ToastHelper.makeToast(context, getString(R.string.registration_successfull), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();

                        Intent intent = new Intent(context, LoginActivity.class)
                                .putExtra("username", params.get("username"))
                                .putExtra("password", params.get("password"));
                        startActivity(intent);
                        finish();
                        return;
                    }

                    registerButton.setEnabled(true);
                    // A false "success" shows the server's "message"; if that key is absent,
                    // getString throws and the catch below shows the exception text instead.
                    ErrorDialogs.showError(context, json.getString("message"), false);
                } catch (JSONException e) {
                    registerButton.setEnabled(true);
                    ErrorDialogs.showError(
                            context,
                            e.getMessage() != null ? e.getMessage() : getString(R.string.cannot_verify_request),
                            false
                    );
                }
            }

            @Override
            public void onFailure(String error) {
                progressDialog.dismiss();
                registerButton.setEnabled(true);
                ErrorDialogs.showError(context, error, false);
            }
        });
    }

    /**
     * Removes every character except digits and dots, then rewrites a leading "628" to "08". For
     * example, "+62 812-3456" becomes "628123456" and then "08123456". An empty string is returned
     * unchanged.
     */
    public String normalizePhone(String phone) {
        if (!phone.isEmpty()) {
            phone = phone.replaceAll("[^\\d.]", "");
            if (phone.length() >= 3 && phone.startsWith("628")) {
                // convert +628... to 08... style
                phone = "08" + phone.substring(3);
            }
        }
        return phone;
    }

    private void submitWithToken(String token) {
        submitRegistration(token);
    }

    /**
     * Without a key the reCAPTCHA step is skipped. Otherwise SafetyNet runs the challenge, and its
     * listeners, scoped to this activity, continue in onRecaptchaToken or onRecaptchaError.
     */
    private void runRecaptcha() {
        if (recaptchaKey == null || recaptchaKey.isEmpty()) {
            submitWithToken("");
            return;
        }
        SafetyNet.getClient(context)
                .verifyWithRecaptcha(recaptchaKey)
                .addOnSuccessListener(this, response -> onRecaptchaToken(response))
                .addOnFailureListener(this, error -> onRecaptchaError(error));
    }

    private void onRecaptchaToken(SafetyNetApi.RecaptchaTokenResponse response) {
        // A null or empty token counts as a failed check and nothing is sent; the button was never
        // disabled, so the user can tap it again.
        if (response.getTokenResult() == null || response.getTokenResult().isEmpty()) {
            ErrorDialogs.showError(context, getString(R.string.cannot_verify_request), false);
            return;
        }

        submitWithToken(response.getTokenResult());
    }

    private void onRecaptchaError(Exception error) {
        // An ApiException from SafetyNet gets the generic verification message; any other
        // exception shows its own message when it has one.
        if (error instanceof ApiException) {
            ErrorDialogs.showError(context, getString(R.string.cannot_verify_request), false);
        } else {
            ErrorDialogs.showError(
                    context,
                    error.getMessage() != null ? error.getMessage() : getString(R.string.cannot_verify_request),
                    false
            );
        }
    }

    /**
     * Configures the form: username, email and password are shown, address and referral are
     * hidden, and the phone field gets its hint and icon. The help text defaults to
     * R.string.register_help and is replaced by the "register" entry of the session's
     * "custom_messages" config when present; a JSONException keeps the default.
     */
    private void setupForm() {
        usernameLayout.setVisibility(View.VISIBLE);
        phoneLayout.setHint(R.string.phone_number);
        phoneLayout.setStartIconDrawable(R.drawable.ic_phone_black_24dp);

        TextView message = findViewById(R.id.message);
        message.setText(R.string.register_help);
        JSONObject customMessages = (JSONObject) session.getConfigValue("custom_messages", new JSONObject());
        if (customMessages.has("register")) {
            try {
                message.setText(customMessages.getString("register"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        registerButton.setText(R.string.register);
        emailLayout.setVisibility(View.VISIBLE);
        passwordLayout.setVisibility(View.VISIBLE);
        addressLayout.setVisibility(View.GONE);
        refLayout.setVisibility(View.GONE);
        if (prefilledEmail != null && !prefilledEmail.isEmpty()) {
            emailInput.setText(prefilledEmail);
            emailInput.setEnabled(false);
        }

        refLayout.setVisibility(View.GONE);

        registerButton.setOnClickListener(this::validateForm);

        // Referral input is forced to upper case and capped at 20 characters.
        refInput.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(20)});
    }

    private static void dismissSheet(DialogInterface dialogInterface, View view) {
        dialogInterface.dismiss();
    }

    /**
     * Clears earlier errors, then checks username, email, phone and password in that order and
     * shows only the first failure. Allowed lengths are username 4–32, email at least 4, phone at
     * least 4 (raw text, before normalizePhone) and password 6–32. For example, a 3-character
     * username stops here even if the password is also too short.
     */
    private void validateForm(View v) {
        usernameLayout.setErrorEnabled(false);
        emailLayout.setErrorEnabled(false);
        phoneLayout.setErrorEnabled(false);
        passwordLayout.setErrorEnabled(false);
        if (usernameInput.getText() == null || usernameInput.getText().length() < 4 || usernameInput.getText().length() > 32) {
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getString(R.string.error_username_length));
            return;
        }
        if (emailInput.getText() == null || emailInput.getText().length() < 4) {
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.error_email));
            return;
        }

        if (phoneInput.getText() == null || phoneInput.getText().length() < 4) {
            phoneLayout.setErrorEnabled(true);
            phoneLayout.setError(getString(R.string.error_phone));
            return;
        }
        if (passwordInput.getText() == null || passwordInput.getText().length() < 6 || passwordInput.getText().length() > 32) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.password_length_helper));
            return;
        }
        runRecaptcha();
    }

    /**
     * Order matters here: apiClient must exist before the terms request, the fields must be bound
     * before setupForm uses them, and the sheet's progress layout stays visible until the terms
     * request answers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = new ApiClient(this);

        setContentView(R.layout.register_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        final View sheetView = View.inflate(context, R.layout.tos_bottomsheetdialog, null);
        // Agree stays disabled until the terms WebView's onPageFinished enables it.
        sheetView.findViewById(R.id.agree).setEnabled(false);
        termsWebView = sheetView.findViewById(R.id.webView);

        usernameInput = findViewById(R.id.username);
        // Each TextInputLayout is reached as its input's grandparent, because TextInputLayout
        // wraps its edit text in an inner frame; the cast fails if the layout nests them
        // differently.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        addressInput = findViewById(R.id.address);
        addressLayout = (TextInputLayout) addressInput.getParent().getParent();
        phoneInput = findViewById(R.id.phoneNumber);
        phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();
        emailInput = findViewById(R.id.email);
        emailLayout = (TextInputLayout) emailInput.getParent().getParent();
        passwordInput = findViewById(R.id.password);
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();
        refInput = findViewById(R.id.ref);
        refLayout = (TextInputLayout) refInput.getParent().getParent();

        registerButton = findViewById(R.id.button);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            phoneInput.setDefaultFocusHighlightEnabled(false);
            passwordInput.setDefaultFocusHighlightEnabled(false);
        }

        // One request supplies both the terms and the reCAPTCHA key; every outcome hides the
        // progress layout and loads something into the WebView.
        apiClient.request(session.buildApiUrl("register-terms"), session.buildRequestParams(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                sheetView.findViewById(R.id.progressLayout).setVisibility(View.GONE);

                termsWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true cancels every navigation started from the terms page, so
                        // links inside it go nowhere.
                        return true;
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        termsWebView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        sheetView.findViewById(R.id.agree).setEnabled(true);
                    }
                });

                session.configureWebView(RegisterActivity.this, termsWebView);

                try {
                    JSONObject json = new JSONObject(response);
                    recaptchaKey = json.getString("recaptcha_key");
                    JSONObject tos = json.getJSONObject("tos");
                    String content = tos.getString("content");
                    // Inline HTML is used only for real content; an empty value or the literal
                    // string "null" falls back to loading the "tos" URL with the padding removed.
                    if (!content.isEmpty() && !content.equals("null")) {
                        session.loadHtmlContent(RegisterActivity.this, termsWebView, content);
                    } else {
                        termsWebView.setPadding(0, 0, 0, 0);
                        termsWebView.loadUrl(session.resolveUrl("tos"));
                    }
                } catch (JSONException e) {
                    termsWebView.setPadding(0, 0, 0, 0);
                    termsWebView.loadUrl(session.resolveUrl("tos"));
                }
            }

            @Override
            public void onFailure(String error) {
                sheetView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                termsWebView.setPadding(0, 0, 0, 0);
                termsWebView.loadUrl(session.resolveUrl("tos"));
            }
        });

        termsDialog = new BottomSheetDialog(context);
        termsDialog.setContentView(sheetView);
        // Non-cancelable, so back press and outside taps cannot close the sheet; only agree or
        // disagree closes it.
        termsDialog.setCancelable(false);
        termsDialog.setOnShowListener(dialogInterface -> configureTermsSheet(sheetView, dialogInterface));
        termsDialog.show();

        findViewById(R.id.btn_login).setOnClickListener(this::openLogin);

        setupForm();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
