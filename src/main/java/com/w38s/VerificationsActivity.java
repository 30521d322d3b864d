/*
 * Fetches the user's phone, email and ktp verification status from the server and shows each as a
 * card, with an optional HTML notice taken from config. The fetch runs in onCreate and again in
 * every onResume, so returning from a verification screen shows the fresh status. A verified card
 * shows a check icon. An unverified card opens its verification screen and passes along the whole
 * fetched results object as JSON. Back always returns to the startup screen in a cleared task.
 */
package com.w38s;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.card.MaterialCardView;
import com.mocipay.v2.R;

import java.util.Objects;

import app.core.ApiClient;
import app.dialogs.ErrorDialogs;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationsActivity extends BaseActivity {
    /**
     * Holds the "results" object of the latest successful fetch. It is set before
     * bindVerificationData attaches the card listeners that serialize it.
     */
    JSONObject verificationData;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        setContentView(R.layout.verifications_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The custom notice is HTML taken from config. Newer systems use the mode-taking fromHtml
        // call. LinkMovementMethod makes links in the notice respond to taps.
        final JSONObject customMessages = (JSONObject) session.getConfigValue("custom_messages", new JSONObject());
        if (customMessages.has("verification")) {
            try {
                final TextView messageText = findViewById(R.id.message);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    messageText.setText(Html.fromHtml(customMessages.getString("verification"), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    messageText.setText(Html.fromHtml(customMessages.getString("verification")));
                }

                messageText.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        loadVerifications();
    }

    private void loadVerifications() {
        final ApiClient apiClient = new ApiClient(this);

        // A response with "success" true stores the results and binds them. A false one shows the
        // server's message. A response that fails to parse shows the parse error's message.
        apiClient.request(session.buildApiUrl("my_verification"), session.buildRequestParams(), new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.getBoolean("success")) {
                        verificationData = responseObject.getJSONObject("results");
                        bindVerificationData();
                    } else {
                        ErrorDialogs.showError(context, responseObject.getString("message"), true);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String error) {
                ErrorDialogs.showError(context, error, true);
            }
        });
    }

    private void openPhoneVerification(View v) {
        startActivity(new Intent(context, PhoneVerificationActivity.class).putExtra("verification_data", verificationData.toString()));
    }

    private void openEmailVerification(View v) {
        startActivity(new Intent(context, EmailVerificationActivity.class).putExtra("verification_data", verificationData.toString()));
    }

    private void openKtpVerification(View v) {
        startActivity(new Intent(context, KtpVerificationActivity.class).putExtra("verification_data", verificationData.toString()));
    }

    private void goHome(View v) {
        onBackPressed();
    }

    /**
     * Each key is read with a get call, so a missing key throws. onSuccess catches that and shows
     * an error, while the progress bar stays in place.
     */
    private void bindVerificationData() throws JSONException {
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final NestedScrollView verificationLayout = findViewById(R.id.verificationLayout);
        final MaterialCardView phoneNumberCard = findViewById(R.id.phoneNumberCard);
        final TextView phoneNumberText = findViewById(R.id.phoneNumber);
        final TextView phoneNumberInfoText = findViewById(R.id.phoneNumberInfo);
        final MaterialCardView emailCard = findViewById(R.id.emailCard);
        final TextView emailText = findViewById(R.id.email);
        final TextView emailInfoText = findViewById(R.id.emailInfo);
        final MaterialCardView ktpCard = findViewById(R.id.ktpCard);
        final TextView ktpInfoText = findViewById(R.id.ktpInfo);

        // The config flag hides the ktp card, but its text and status below are still filled.
        if ((Boolean) session.getConfigValue("hide_ktp_verification_button", false)) {
            ktpCard.setVisibility(View.GONE);
        }

        JSONObject requiredData = verificationData.getJSONObject("required");
        JSONObject verificationsData = verificationData.getJSONObject("verifications");

        phoneNumberText.setText(verificationsData.getJSONObject("phone").getString("data"));
        // Each item's "required" flag picks its label, either required or optional.
        phoneNumberInfoText.setText(requiredData.getBoolean("phone") ? getString(R.string.required) : getString(R.string.option));

        if (verificationsData.getJSONObject("phone").getBoolean("verified")) {
            ImageView chevron1 = findViewById(R.id.chevron1);
            chevron1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_success_24dp));
            chevron1.setImageTintList(null);
        } else {
            phoneNumberCard.setOnClickListener(this::openPhoneVerification);
        }

        emailText.setText(verificationsData.getJSONObject("email").getString("data"));
        emailInfoText.setText(requiredData.getBoolean("email") ? getString(R.string.required) : getString(R.string.option));

        if (verificationsData.getJSONObject("email").getBoolean("verified")) {
            ImageView chevron2 = findViewById(R.id.chevron2);
            chevron2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_success_24dp));
            chevron2.setImageTintList(null);
        } else {
            emailCard.setOnClickListener(this::openEmailVerification);
        }

        // When ktp is not required, one host shows it as optional and every other host shows it as
        // not required.
        ktpInfoText.setText(requiredData.getBoolean("ktp") ? getString(R.string.required) : getString(session.getHost().equals("tenant-two.example") ? R.string.option : R.string.not_required));

        if (verificationsData.getJSONObject("ktp").getBoolean("verified")) {
            ImageView chevron3 = findViewById(R.id.chevron3);
            chevron3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_check_circle_success_24dp));
            chevron3.setImageTintList(null);
        } else {
            ktpCard.setOnClickListener(this::openKtpVerification);
        }

        // For these two hosts only the phone card stays visible, whatever the server returned.
        if (session.getHost().equals("tenant-three.example") || session.getHost().equals("tenant-four.example")) {
            emailCard.setVisibility(View.GONE);
            ktpCard.setVisibility(View.GONE);
        }

        findViewById(R.id.buttonHome).setOnClickListener(this::goHome);

        // The content replaces the progress bar only after every field has bound.
        progressBar.setVisibility(View.GONE);
        verificationLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadVerifications();
    }

    /**
     * This does not call through to the default back handling. Starting the startup screen with
     * the clear-task and new-task flags empties the current task, which closes this screen along
     * with the others.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(context, com.w38s.StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
