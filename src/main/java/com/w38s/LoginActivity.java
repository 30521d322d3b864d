/*
 * Signs a user in with a username and password, or with a one-time code when the server asks for
 * one. Form input passes attemptLogin's length checks and then goes to submitLogin; "username" and
 * "password" intent extras go to submitLogin directly. submitLogin posts to the "login" endpoint
 * and reads the JSON reply. An empty "otp" value stores the token and opens StartupActivity.
 * Otherwise showOtpDialog opens a bottom sheet, and a completed code is kept in otpCode and resent
 * by clicking the login button. The otpView and errorChip fields are set together when the sheet
 * opens and nulled together when it is cancelled, and submitLogin reads otpView to tell whether
 * the sheet is open.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import app.core.ApiClient;
import app.dialogs.ErrorDialogs;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mocipay.v2.R;
import com.mukesh.OtpView;

import java.util.Map;

import ui.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private TextInputLayout usernameLayout;
    private TextInputEditText usernameInput;
    private TextInputLayout passwordLayout;
    private TextInputEditText passwordInput;
    /**
     * Code from a completed OTP entry, waiting for the next attemptLogin. While it is non-null
     * that attempt skips the password check and sends this code as the password; it is then reset
     * to null.
     */
    private String otpCode;
    /**
     * Registered in onCreate, since registerForActivityResult must be called before the activity
     * starts; its results go to handleSignInResult.
     */
    ActivityResultLauncher<Intent> signInLauncher;
    /**
     * Built once on first use and kept, so repeated submissions reuse one dialog; it is shown only
     * if not already showing.
     */
    LoadingDialog progressDialog;
    /**
     * The OTP bottom sheet and its views. Whether otpView is null is how submitLogin chooses
     * between opening the sheet and marking the entered code as wrong.
     */
    BottomSheetDialog otpDialog;
    OtpView otpView;
    Chip errorChip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the layout is set, so a stored session finishes this activity at once; the
        // rest of onCreate still runs after finish().
        redirectIfLoggedIn();

        setContentView(R.layout.login_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        signInLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleSignInResult(result)
        );

        findViewById(R.id.googleSignInLayout).setVisibility(View.GONE);

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        usernameInput = findViewById(R.id.username);
        // The TextInputLayout is reached as the input's grandparent, because a TextInputEditText
        // sits in an inner frame of its layout; the cast fails if the layout nests the field
        // differently.
        usernameLayout = (TextInputLayout) usernameInput.getParent().getParent();
        passwordInput = findViewById(R.id.password);
        passwordLayout = (TextInputLayout) passwordInput.getParent().getParent();

        // A username saved by an earlier successful login reply is prefilled, and focus moves to
        // the password.
        if (!session.getUsername().isEmpty()) {
            usernameInput.setText(session.getUsername());
            passwordInput.requestFocus();
        }

        // Gaining or losing focus both clear the field's error, so an error stays visible only
        // until the user moves between fields.
        usernameInput.setOnFocusChangeListener((view, hasFocus) -> clearUsernameError(view, hasFocus));

        passwordInput.setOnFocusChangeListener((view, hasFocus) -> clearPasswordError(view, hasFocus));

        findViewById(R.id.button).setOnClickListener(view -> onLoginClick(view));
        findViewById(R.id.pwdButton).setOnClickListener(view -> openPasswordActivity(view));
        findViewById(R.id.btn_register).setOnClickListener(view -> openRegisterActivity(view));

        // Both extras must be present. The fields are filled only for display, and the login
        // starts at once without attemptLogin's length checks.
        if (getIntent().getStringExtra("username") != null && getIntent().getStringExtra("password") != null) {
            String username = getIntent().getStringExtra("username");
            String password = getIntent().getStringExtra("password");

            usernameInput.setText(username);
            passwordInput.setText(password);

            // Call submitLogin() with the extracted username and password
            submitLogin(username, password);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so a session completed while another screen was in front
        // also leads to StartupActivity.
        redirectIfLoggedIn();
    }

    private void attemptLogin() {
        // Hides the keyboard from whichever view has focus, so the result or error dialog is not
        // covered.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }

        CharSequence username = usernameInput.getText();
        CharSequence password = passwordInput.getText();
        boolean error = false;

        // The username must be 4 to 16 characters; for example "abc" (3 characters) sets the
        // length error.
        if (username == null || username.length() < 4 || username.length() > 16) {
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getString(R.string.error_username_length));
            error = true;
        }

        // The password length (5 to 32) is checked only when no OTP code is pending; during OTP
        // entry the field's content is ignored.
        if (otpCode == null) {
            if (password == null || password.length() < 5 || password.length() > 32) {
                passwordLayout.setErrorEnabled(true);
                passwordLayout.setError(getString(R.string.password_length_helper));
                error = true;
            }
        }

        // Both errors are cleared only when every check passed; after a failure they stay until a
        // focus change clears them.
        if (!error) {
            usernameLayout.setErrorEnabled(false);
            passwordLayout.setErrorEnabled(false);
            // A completed OTP code is sent in place of the password
            String passwordString;
            if (otpCode != null) {
                passwordString = otpCode;
                // Cleared right after use, so a later button press sends the typed password again
                // and not a used code.
                otpCode = null;
            } else {
                passwordString = password.toString();
            }
            submitLogin(username.toString(), passwordString);
        }
    }

    private void redirectIfLoggedIn() {

        // Username, token and the "web_last_reg" preference must all be non-empty. When they are,
        // the PIN, fingerprint, privacy-policy and "web_last_reg" entries are cleared before
        // StartupActivity opens. Because "web_last_reg" is removed, a later call with the same
        // session does not redirect again until that entry is stored once more.
        if (!session.getUsername().isEmpty() && !session.getToken().isEmpty() && !session.getPrefs().getString("web_last_reg", "").isEmpty()) {
            session.getPrefs().edit()
                    .remove("pref_use_pin_app")
                    .remove("pref_use_pin_trx")
                    .remove("pref_fingerprint")
                    .remove("show_privacy_policy")
                    .remove("web_last_reg")
                    .apply();
            finish();
            startActivity(new Intent(context, StartupActivity.class));
        }
    }

    private void handleSignInResult(ActivityResult result) {
        result.getData();
    }

    private void clearUsernameError(View view, boolean hasFocus) {
        usernameLayout.setErrorEnabled(false);
    }

    private void clearPasswordError(View view, boolean hasFocus) {
        passwordLayout.setErrorEnabled(false);
    }

    private void onLoginClick(View view) {
        attemptLogin();
    }

    /**
     * Finishes after starting the next screen, so Back from there does not return to this form;
     * the register button does the same.
     */
    private void openPasswordActivity(View view) {
        startActivity(new Intent(context, PasswordActivity.class));
        finish();
    }

    private void openRegisterActivity(View view) {
        startActivity(new Intent(context, RegisterActivity.class));
        finish();
    }

    /**
     * The null check covers a sheet closed before the delayed reset from showOtpError fires.
     * Otherwise it clears the entry, refocuses it and restores the normal colour and background.
     */
    private void resetOtpView() {
        if (otpView == null) {
            return;
        }
        otpView.setText("");
        otpView.requestFocus();
        otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
        otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view));
    }

    /**
     * Called 1500 ms after an error is shown, and does nothing if the sheet was closed in the
     * meantime.
     */
    private void hideErrorChip() {
        if (errorChip == null) {
            return;
        }
        errorChip.clearAnimation();
        errorChip.setVisibility(View.GONE);
    }

    /**
     * Goes through the login button's click listener, so a completed OTP follows the same
     * attemptLogin path as a manual tap.
     */
    private void clickLoginButton() {
        findViewById(R.id.button).performClick();
    }

    /**
     * Stores the code, then clicks the login button 200 ms later on the current thread's looper,
     * so attemptLogin sends the code in place of the password.
     */
    private void onOtpCompleted(String code) {
        otpCode = code;
        new Handler().postDelayed(() -> clickLoginButton(), 200);
    }

    /**
     * The button's label gives the current state. When it reads the "show" string (ignoring case),
     * masking is removed; otherwise every digit is masked with a dot.
     */
    private void toggleOtpMask(MaterialButton button, View v) {
        if (button.getText().toString().equalsIgnoreCase(getString(R.string.show))) {
            otpView.setMaskingChar(null);
            button.setText(R.string.hide);
        } else {
            otpView.setMaskingChar("●");
            button.setText(R.string.show);
        }
    }

    /**
     * The fields are nulled before dismissing, so the next OTP reply in submitLogin opens a new
     * sheet instead of marking an error, and pending delayed resets become no-ops.
     */
    private void closeOtpDialog(View v) {
        otpView = null;
        errorChip = null;
        otpDialog.dismiss();
    }

    /**
     * Called from the sheet's show listener. The content view's current height becomes the peek
     * height, so the collapsed sheet shows the whole content. It also removes the dimmed backdrop
     * and keeps the keyboard visible, resizing the window around it.
     */
    private static void setupBottomSheet(View view, DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
        if (dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Sends the credentials with the session's usual request parameters, minus auth_username and
     * auth_token, so no stored login goes with the request. The progress dialog is dismissed in
     * both callbacks before the reply is handled.
     */
    private void submitLogin(String username, String password) {

        if (progressDialog == null) {
            progressDialog = new LoadingDialog.ProgressDialogBuilder(context).setMessage(getString(R.string.processing)).setCancelable(false).build();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        Map<String, String> params = session.buildRequestParams();
        params.remove("auth_username");
        params.remove("auth_token");
        params.put("username", username);
        params.put("password", password);

        new ApiClient(this).request(
                session.buildApiUrl("login"), params, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String result) {

                        progressDialog.dismiss();
                        try {
                            JSONObject response = new JSONObject(result);
                            if (response.getBoolean("success")) {
                                // The username is saved on any successful reply, including one
                                // that then asks for an OTP.
                                session.saveUsername(username);
                                JSONObject results = response.getJSONObject("results");
                                String otp = results.getString("otp");
                                // "otp_value" is optional; without it the sheet's message names
                                // the method itself.
                                String otpValue = results.has("otp_value") ? results.getString("otp_value") : null;
                                // An empty "otp" means no second step: the preferences are reset,
                                // the token is stored and the app PIN is blanked before moving on.
                                // A non-empty value names the OTP method. It opens the sheet the
                                // first time; while the sheet is open, it means the entered code
                                // was not accepted.
                                if (otp.isEmpty()) {
                                    session.getPrefs().edit()
                                            .remove("pref_use_pin_app")
                                            .remove("pref_use_pin_trx")
                                            .remove("pref_fingerprint")
                                            .remove("show_privacy_policy")
                                            .apply();
                                    session.saveToken(results.getString("token"));
                                    session.savePinApp("");
                                    if (otpDialog != null && otpDialog.isShowing()) {
                                        otpDialog.dismiss();
                                    }
                                    startActivity(new Intent(context, StartupActivity.class));
                                    finish();
                                } else {
                                    if (otpView == null) {
                                        showOtpDialog(otp, otpValue);
                                    } else {
                                        showOtpError(getString(R.string.wrong_otp_code));
                                    }
                                }
                            } else {
                                String message = response.getString("message");
                                // A failure message containing "OTP" (case-sensitive) opens the
                                // sheet with the generic text. While the sheet is open, any
                                // failure, whatever its message, is shown as a wrong code on the
                                // sheet instead of in a dialog.
                                if (message.contains("OTP")) {
                                    if (otpView == null) {
                                        showOtpDialog(null, null);
                                    } else {
                                        showOtpError(getString(R.string.wrong_otp_code));
                                    }
                                } else {
                                    if (otpView != null) {
                                        showOtpError(getString(R.string.wrong_otp_code));
                                    } else {
                                        showError(message);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON, or that lacks a required key, shows
                            // the parser's message in an error dialog.
                            showError(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        progressDialog.dismiss();
                        showError(error);
                    }
                }
        );
    }

    /**
     * Does nothing once the sheet is closed. Otherwise the entry turns red and is cleared by
     * resetOtpView 500 ms later, while the chip shows the message with a shake and is hidden after
     * 1500 ms.
     */
    private void showOtpError(String error) {
        if (errorChip == null || otpView == null) {
            return;
        }
        otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view_error));
        new Handler().postDelayed(() -> resetOtpView(), 500);
        errorChip.setText(error);
        errorChip.setVisibility(View.VISIBLE);
        Animation errorShakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
        errorChip.startAnimation(errorShakeAnimation);
        new Handler().postDelayed(() -> hideErrorChip(), 1500);
    }

    private void showError(String message) {
        ErrorDialogs.showError(context, message, false);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("InflateParams")
    private void showOtpDialog(String otpMethod, String otpValue) {
        // The message has three cases. With no method, the generic text is used. With a method and
        // a value, message 2 is used with {SOURCE} set to the value. With a method but no value,
        // message 3 is used with {SOURCE} set to the method name. For example, method "m" with
        // value "v" gives message 2 with "v" in {SOURCE}, unless a custom template exists.
        String message;
        if (otpMethod == null) {
            message = getString(R.string.otp_message_1);
        } else if (otpValue != null) {
            message = getString(R.string.otp_message_2).replace("{SOURCE}", otpValue);
            // A template under "custom_messages" → "otp" keyed by the method replaces message 2;
            // both {EMAIL} and {PHONE_NUMBER} in it become the same value.
            JSONObject customMessages = (JSONObject) session.getConfigValue("custom_messages", new JSONObject());
            if (customMessages.has("otp")) {
                try {
                    JSONObject customMessage = customMessages.getJSONObject("otp");
                    if (customMessage.has(otpMethod)) {
                        message = customMessage.getString(otpMethod)
                                .replace("{EMAIL}", otpValue)
                                .replace("{PHONE_NUMBER}", otpValue);
                    }
                } catch (JSONException e) {
                    // On a malformed entry, message 2 is kept.
                    e.printStackTrace();
                }
            }
        } else {
            message = getString(R.string.otp_message_3).replace("{SOURCE}", otpMethod);
        }

        // A new sheet is built on each call, and the fields below are pointed at its views,
        // replacing any earlier ones.
        otpDialog = new BottomSheetDialog(context);
        @SuppressLint("InflateParams") View dialog = View.inflate(context, R.layout.pin_view, null);
        dialog.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.footer).setVisibility(View.GONE);

        TextView title = dialog.findViewById(R.id.title);
        title.setText(R.string.otp_code);
        TextView info = dialog.findViewById(R.id.message);
        info.setText(message);
        info.setVisibility(View.VISIBLE);

        errorChip = dialog.findViewById(R.id.error);
        otpView = dialog.findViewById(R.id.otp_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        }
        // Five digits; filling the fifth fires onOtpCompleted.
        otpView.setItemCount(5);
        otpView.requestFocus();
        otpView.setOtpCompletionListener(code -> onOtpCompleted(code));

        MaterialButton showOtp = dialog.findViewById(R.id.maskButton);
        showOtp.setOnClickListener(v -> toggleOtpMask(showOtp, v));

        TextView cancel = dialog.findViewById(R.id.cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(v -> closeOtpDialog(v));

        // Back and outside taps cannot close the sheet. The cancel text is the user's way out, and
        // it nulls the OTP fields through closeOtpDialog.
        otpDialog.setCancelable(false);
        otpDialog.setContentView(dialog);

        otpDialog.setOnShowListener(dialogInterface -> setupBottomSheet(dialog, dialogInterface));
        otpDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same fade as on entry.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
