/*
 * Shows a single deposit fetched by the id passed in the Intent and lets the user act on it.
 * onCreate calls loadDepositDetails, which fills the deposit, bankAccount, recaptchaKey and
 * detailRows fields and the saved payment list, then calls bindViews. bindViews either hands off
 * to a web page or builds the detail list, the bank transfer block, the cancel menu item and the
 * confirm button. Confirming goes either straight to submitPayment or through verifyRecaptcha,
 * requestCaptcha and an image code dialog first. Cooldowns for confirming and for complaints are
 * kept as epoch seconds in the session, so they survive restarts of the screen.
 */
package com.w38s;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.mocipay.v2.R;
import com.squareup.picasso.Picasso;

import com.squareup.picasso.Callback;

import ui.LoadingDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Objects;

import app.adapter.TransactionDetailsAdapter;

import app.dialogs.ErrorDialogs;
import app.dialogs.AlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.DepositInfo;
import app.model.PaymentMethod;

import app.core.ApiClient;
import app.core.ToastHelper;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNet;

import com.google.android.gms.common.api.ApiException;

public class DepositDetailsActivity extends BaseActivity {

    /**
     * Built fresh in loadDepositDetails from the response; it is null until that response arrives,
     * so every handler that reads it relies on bindViews having run.
     */
    DepositInfo deposit;
    /**
     * Set only when the deposit results contain bank_account; while it stays null, bindViews keeps
     * the bank transfer block hidden and attaches no copy listeners.
     */
    androidx.collection.ArrayMap<String, String> bankAccount;
    /**
     * Comes from the same combined request as the deposit; if it is null or empty, verifyRecaptcha
     * skips the verifier and asks for an image code with an empty token.
     */
    String recaptchaKey;
    /**
     * Label and value pairs for TransactionDetailsAdapter, taken from the server's content_details
     * or, when that key is missing, built from five deposit fields.
     */
    ArrayList<String[]> detailRows;
    ApiClient apiClient;
    ImageView arrowImage;
    MaterialButton confirmButton;
    CountDownTimer countdownTimer;
    /**
     * Assigned in onCreateOptionsMenu, which adds the cancel item once bindViews has shown a deposit
     * waiting for payment.
     */
    Menu optionsMenu;
    SwipeRefreshLayout refreshLayout;

    /**
     * Sends the verifier token (an empty string when there is no recaptchaKey) with the deposit's
     * payment id. When both the outer and the inner payment_captcha success flags are true, it
     * shows the returned image.
     */
    void requestCaptcha(String token) {
        LoadingDialog loading = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        loading.show();

        Map<String, String> data = session.buildRequestParams();
        data.put("requests[payment_captcha][payment]", deposit.getPaymentId());
        data.put("requests[payment_captcha][token]", token);

        apiClient.request(session.buildApiUrl("get"), data, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(body);
                    if (json.getBoolean("success")) {
                        JSONObject payment_captcha = json.getJSONObject("payment_captcha");
                        if (payment_captcha.getBoolean("success")) {
                            // The results token is Base64 text; after decoding, it is split on ':'
                            // and the first two parts become the key and value that submitPayment
                            // later adds as one extra form field.
                            byte[] decode = Base64.decode(payment_captcha.getJSONObject("results").getString("token"), Base64.DEFAULT);
                            String[] parts = new String(decode).split(":");
                            showCaptchaDialog(payment_captcha.getJSONObject("results").getString("captcha"), parts[0], parts[1]);
                        } else {
                            ErrorDialogs.showError(context, payment_captcha.getString("message"), false);
                        }
                    } else {
                        ErrorDialogs.showError(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // A missing key or a wrong type anywhere in the response lands here, and the
                    // JSON parser's message is shown as the error.
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String message) {
                loading.dismiss();
                ErrorDialogs.showError(context, message, false);
            }
        });
    }

    /**
     * Runs from the Yes button of showCancelConfirm. It posts only the deposit id to
     * cancel_deposit and, on success, opens DepositActivity and finishes this screen.
     */
    void cancelDeposit(DialogInterface dialog, int which) {
        LoadingDialog loading = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        loading.show();

        Map<String, String> data = session.buildRequestParams();
        data.put("id", String.valueOf(deposit.getId()));

        apiClient.request(session.buildApiUrl("cancel_deposit"), data, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(body);
                    if (json.getBoolean("success")) {
                        ToastHelper.makeToast(context, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_SUCCESS).show();
                        Intent intent = new Intent(context, DepositActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        ErrorDialogs.showError(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String message) {
                loading.dismiss();
                ErrorDialogs.showError(context, message, false);
            }
        });
    }

    /**
     * Makes one request to "get" with three sub-requests: the recaptcha key, the payment method
     * list and this deposit's details. Any failure here (transport error, success false, or a JSON
     * key missing) shows a toast and goes back, because the screen has nothing to display without
     * a deposit.
     */
    void loadDepositDetails(int id) {
        LoadingDialog loading = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        loading.show();

        Map<String, String> data = session.buildRequestParams();
        data.put("requests[0]", "recaptcha_key");
        data.put("requests[1]", "payments");
        data.put("requests[deposit_details][id]", String.valueOf(id));

        apiClient.request(session.buildApiUrl("get"), data, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(body);
                    if (json.getBoolean("success")) {
                        // Read before deposit_details is checked, so a response without
                        // recaptcha_key fails as a whole even when the deposit itself is present.
                        recaptchaKey = json.getJSONObject("recaptcha_key").getString("result");

                        JSONObject deposit_details = json.getJSONObject("deposit_details");
                        if (deposit_details.getBoolean("success")) {
                            JSONObject results = deposit_details.getJSONObject("results");
                            deposit = new DepositInfo();
                            deposit.setId(results.getInt("id"));
                            deposit.setInvoiceId(results.getString("invoice_id"));
                            deposit.setAmount(results.getInt("amount"));
                            deposit.setAmountStr(results.getString("amount_str"));
                            deposit.setPaymentId(results.getString("payment_id"));
                            deposit.setPaymentLogo(results.getString("payment_logo"));
                            deposit.setPayment(results.getString("payment"));
                            deposit.setStatus(results.getString("status"));
                            deposit.setExpiredTime(results.getString("expired_time"));
                            deposit.setSuccess(results.getBoolean("is_success"));
                            deposit.setInProcess(results.getBoolean("is_in_process"));
                            deposit.setWaitingPayment(results.getBoolean("is_waiting_payment"));
                            deposit.setRefund(results.getBoolean("is_refund"));
                            deposit.setExpired(results.getBoolean("is_expired"));
                            deposit.setDate(results.getString("date"));
                            // bank_account is optional; when it is absent, bankAccount keeps
                            // whatever value it had before, which is null on a fresh Activity.
                            if (results.has("bank_account")) {
                                bankAccount = new androidx.collection.ArrayMap<>();
                                bankAccount.put("account", results.getJSONObject("bank_account").getString("account"));
                                bankAccount.put("name", results.getJSONObject("bank_account").getString("name"));
                            }

                            // Saved so that hasActivePayment can later find this deposit's payment
                            // method and its active flag without another request.
                            session.savePayments(json.getJSONObject("payments").getJSONArray("results"));

                            // Each content_details entry must be an array whose first two items
                            // are strings, for example ["Status","Paid"], and becomes one
                            // two-column row; items beyond the second are ignored.
                            if (results.has("content_details")) {
                                detailRows = new ArrayList<>();
                                JSONArray content_details = results.getJSONArray("content_details");
                                for (int i = 0; i < content_details.length(); i++) {
                                    JSONArray array = content_details.getJSONArray(i);
                                    detailRows.add(new String[]{array.getString(0), array.getString(1)});
                                }
                            } else {
                                // Without server rows, the list falls back to date, transaction
                                // id, payment, status and formatted total, in that order.
                                detailRows = new ArrayList<>();
                                detailRows.add(new String[]{getString(R.string.date), deposit.getDate()});
                                detailRows.add(new String[]{getString(R.string.transaction_id), String.valueOf(deposit.getId())});
                                detailRows.add(new String[]{getString(R.string.payment), String.valueOf(deposit.getPayment())});
                                detailRows.add(new String[]{getString(R.string.status), String.valueOf(deposit.getStatus())});
                                detailRows.add(new String[]{getString(R.string.total), String.valueOf(deposit.getAmountStr())});
                            }
                            bindViews();
                        } else {
                            ToastHelper.makeToast(context, getString(R.string.deposit_not_found), Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
                            // success false in deposit_details is treated as "not found", whatever
                            // message the server sent.
                            onBackPressed();
                        }
                    } else {
                        ToastHelper.makeToast(context, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
                        onBackPressed();
                    }
                } catch (JSONException e) {
                    ToastHelper.makeToast(context, e.getMessage(), Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
                    onBackPressed();
                }
            }

            @Override
            public void onFailure(String message) {
                loading.dismiss();
                ToastHelper.makeToast(context, message, Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
                onBackPressed();
            }
        });
    }

    /**
     * Called only after the deposit has been parsed. It first decides whether to hand the deposit
     * to the web page; if not, it reveals the content and adds only the parts that fit the
     * deposit's state.
     */
    void bindViews() {
        final String[] payments = new String[]{
                "bank_bca",
                "bank_bri",
                "bank_bri2",
                "bank_bris",
                "bank_bni",
                "bank_mandiri",
                "bank_bsm",
                "bank_permata",
                "bank_muamalat",
                "bank_danamon",
                "bank_cimb",
                "bank_jatim",
                "bank_bjb"
        };
        // Two cases leave the native screen: the session's second host equals this literal, or the
        // deposit is still waiting for payment with a payment id outside the local list. For
        // example, a waiting deposit with payment id "bank_bca" stays here, while a waiting
        // deposit with any unlisted id opens the deposit's web page instead.
        if (session.getHost().equals("merchant-host.example") || (deposit.isWaitingPayment() && !Arrays.asList(payments).contains(deposit.getPaymentId()))) {
            session.openUrl(session.resolveUrl("akun/deposit/view/" + deposit.getId()));
            finish();
            return;
        }

        findViewById(R.id.content).setVisibility(View.VISIBLE);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The second adapter argument is passed as null here.
        recyclerView.setAdapter(new TransactionDetailsAdapter(detailRows, null));

        findViewById(R.id.help).setOnClickListener(this::onHelpClick);

        // Cancelling, bank details and confirmation are offered only while the deposit is waiting
        // for payment; success, refund and expired deposits show just the detail list and the help
        // link.
        if (deposit.isWaitingPayment()) {
            invalidateOptionsMenu();

            if (bankAccount != null) {
                TextView tvPaymentName = findViewById(R.id.paymentName);
                tvPaymentName.setText(deposit.getPayment());
                // The logo load starts only when a logo URL is present. The payment name stays
                // visible until the image loads, and on error it simply stays, so a name is always
                // shown.
                if (!deposit.getPaymentLogo().isEmpty()) {
                    final ImageView paymentLogo = findViewById(R.id.paymentLogo);
                    Picasso.get().load(session.appendThemeParam(deposit.getPaymentLogo())).into(paymentLogo, new Callback() {
                        @Override
                        public void onSuccess() {
                            paymentLogo.setVisibility(View.VISIBLE);
                            tvPaymentName.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            // ignored
                        }
                    });
                }
                TextView tvAccount = findViewById(R.id.account);
                tvAccount.setText(bankAccount.get("account"));
                tvAccount.setOnClickListener(this::copyAccountNumber);
                ((TextView) findViewById(R.id.accountName)).setText(bankAccount.get("name"));
                TextView tvTransferAmount = findViewById(R.id.paymentAmount);
                tvTransferAmount.setText(deposit.getAmountStr());
                tvTransferAmount.setOnClickListener(this::copyTransferAmount);

                // The {DATE} placeholder in the transfer_help string is replaced with the
                // deposit's expired_time text exactly as the server sent it.
                String transfer_help = getResources().getString(R.string.transfer_help)
                        .replace("{DATE}", deposit.getExpiredTime());
                ((TextView) findViewById(R.id.transfer_help)).setText(transfer_help);

                findViewById(R.id.bankAccount).setVisibility(View.VISIBLE);
            }

            // The confirm block appears only when the saved payment list has this payment id
            // marked active, using the list stored during loadDepositDetails.
            if (hasActivePayment(deposit.getPaymentId())) {
                arrowImage = findViewById(R.id.arrow);
                // post delays the start until after layout, because getHeight returns 0 before the
                // view is measured and the arrow would then not move.
                arrowImage.post(this::startArrowAnimation);
                confirmButton = findViewById(R.id.confirm_button);
                confirmButton.setOnClickListener(this::onConfirmClick);

                // Resume the 30 second cooldown left from the last confirmation
                long now = System.currentTimeMillis() / 1000L;
                // The saved confirm time plus 30 seconds is the moment the button unlocks. For
                // example, a confirm saved at 1000 with now at 1010 gives 1000 - 980 = 20, so a 20
                // second countdown resumes; a confirm at 1000 with now at 1040 gives -10, so
                // nothing starts.
                long countdown = session.getLastConfirmPayment() - (now - 30);
                if (countdown > 0) {
                    startCountdown((int) countdown);
                }

                findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);
            }
        }
    }

    void startArrowAnimation() {
        // Uses the arrow's measured height as the slide distance, so the arrow moves down by
        // exactly its own height.
        slideArrowUp(arrowImage.getHeight());
    }

    // Moves the arrow by its height and back again, until the screen is destroyed
    void slideArrowUp(int height) {
        // Each 600 ms leg sets a listener that starts the opposite leg, so the two methods call
        // each other until onDestroy removes the listener; alpha stays at 1.0 in both legs.
        arrowImage.animate().translationY(height).alpha(1.0F).setDuration(600L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                slideArrowBack(height);
            }
        });
    }

    void slideArrowBack(int height) {
        arrowImage.animate().translationY(0.0F).alpha(1.0F).setDuration(600L).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                slideArrowUp(height);
            }
        });
    }

    /**
     * Scans the session's saved payment methods in a linear pass and returns true only if an entry
     * has the same id and is active; if no entry matches, or the match is inactive, it returns
     * false.
     */
    boolean hasActivePayment(String payment) {
        ArrayList<PaymentMethod> paymentMethods = session.getPayments();
        for (int i = 0; i < paymentMethods.size(); i++) {
            if (paymentMethods.get(i).getId().equals(payment) && paymentMethods.get(i).isActive()) {
                return true;
            }
        }
        return false;
    }

    void onConfirmClick(View view) {
        // These seven payment ids are confirmed directly with no captcha and no extra field; every
        // other id, including other listed bank ids such as "bank_bri2", goes through
        // verifyRecaptcha first.
        switch (deposit.getPaymentId()) {
            case "bank_bca":
            case "bank_bri":
            case "bank_bni":
            case "bank_mandiri":
            case "bank_jatim":
            case "bank_danamon":
            case "bank_muamalat":
                submitPayment(null, null, null);
                break;
            default:
                verifyRecaptcha();
                break;
        }
    }

    /**
     * captcha, key and value are all optional: a null captcha sends no captcha field, and key and
     * value are added only when both are non-null. A success response restarts this screen with
     * the same Intent to show the new state. Every other outcome falls through to the 30 second
     * cooldown.
     */
    void submitPayment(String captcha, String key, String value) {
        final LoadingDialog loading = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false)
                .build();
        loading.show();

        Map<String, String> data = session.buildRequestParams();
        if (captcha != null) {
            data.put("captcha", captcha);
        }

        if (key != null && value != null) {
            data.put(key, value);
        }

        // The path is built from the payment id and deposit id, for example payment id "x" and
        // deposit 7 give "/payment/x/deposit/7?format=json" resolved against the session's base.
        apiClient.request(session.resolveUrl("/payment/" + deposit.getPaymentId() + "/deposit/" + deposit.getId() + "?format=json"), data, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(body);
                    if (json.getBoolean("success")) {
                        // The return skips the cooldown below, so only a failed or unparsable
                        // confirm locks the button.
                        startActivity(getIntent());
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The saved epoch second is what bindViews reads on a later visit to resume the
                // remaining part of the 30 seconds.
                session.saveLastConfirmPayment(System.currentTimeMillis() / 1000L);
                startCountdown(30);
                ToastHelper.makeToast(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, ToastHelper.TYPE_INFO).show();
            }

            @Override
            public void onFailure(String message) {
                loading.dismiss();
                session.saveLastConfirmPayment(System.currentTimeMillis() / 1000L);
                startCountdown(30);
                ToastHelper.makeToast(context, getString(R.string.confirm_payment_result), Toast.LENGTH_LONG, ToastHelper.TYPE_INFO).show();
            }
        });
    }

    /**
     * With a recaptchaKey present, the verifier result goes to onRecaptchaResult or
     * onRecaptchaError; both listeners are tied to this Activity, so they are dropped when it
     * stops.
     */
    void verifyRecaptcha() {
        if (recaptchaKey != null && !recaptchaKey.isEmpty()) {
            SafetyNet.getClient(context).verifyWithRecaptcha(recaptchaKey)
                    .addOnSuccessListener(this, this::onRecaptchaResult)
                    .addOnFailureListener(this, this::onRecaptchaError);
        } else {
            requestCaptcha("");
        }
    }

    void showCaptchaDialog(String captcha, String key, String value) {
        // Only data URIs that start with "data:image/" are accepted; anything else shows a short
        // error toast and no dialog.
        if (!captcha.startsWith("data:image/")) {
            ToastHelper.makeToast(context, getString(R.string.error), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            return;
        }

        View view = View.inflate(context, R.layout.captcha_dialog, null);
        ImageView image = view.findViewById(R.id.image);
        TextInputEditText code = view.findViewById(R.id.code);

        // Only the png and jpeg data URI headers are stripped before decoding the Base64 bitmap.
        captcha = captcha.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", "");
        byte[] decode = Base64.decode(captcha, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
        image.setImageBitmap(bitmap);

        new AlertDialogBuilder(context)
                .withTitleRes(R.string.security_code)
                .setMessage(getString(R.string.security_code_message))
                .setView(view)
                .withPositiveButton(R.string.send, (dialog, which) -> onSecurityCodeEntered(code, key, value, dialog, which))
                .withNegativeButton(R.string.cancel, (dialog, which) -> ignoreCaptchaDialog(dialog, which))
                .withCancelable(false)
                .show();
    }

    void onSecurityCodeEntered(TextInputEditText code, String key, String value, DialogInterface dialog, int which) {
        String captcha = Objects.requireNonNull(code.getText()).toString();
        // Codes shorter than three characters are rejected with a toast and no request is sent,
        // for example "ab" fails and "abc" is submitted.
        if (captcha.length() >= 3) {
            submitPayment(captcha, key, value);
        } else {
            ToastHelper.makeToast(context, getString(R.string.incorrect_security_code), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
        }
    }

    static void ignoreCaptchaDialog(DialogInterface dialog, int which) {
        // Do nothing
    }

    void onRecaptchaResult(SafetyNetApi.RecaptchaTokenResponse result) {
        // A null or empty token is treated as a failed verification and no image code is
        // requested.
        if (result.getTokenResult() != null && !result.getTokenResult().isEmpty()) {
            requestCaptcha(result.getTokenResult());
        } else {
            ErrorDialogs.showError(context, getString(R.string.cannot_verify_request), false);
        }
    }

    void onRecaptchaError(Exception e) {
        // An ApiException gets the generic cannot-verify message; any other exception shows
        // its own message, which must be non-null.
        if (e instanceof ApiException) {
            ErrorDialogs.showError(context, getString(R.string.cannot_verify_request), false);
        } else {
            ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
        }
    }

    /**
     * Disables the button for time seconds and writes the remaining seconds into its label on each
     * 1 second tick. The value is an integer division, so 29,500 ms left shows 29. onFinish
     * restores the plain label, enables the button and clears the field.
     */
    void startCountdown(int time) {
        confirmButton.setEnabled(false);
        countdownTimer = new CountDownTimer(time * 1000L, 1000L) {
            public void onTick(long millisUntilFinished) {
                String sec = String.valueOf(millisUntilFinished / 1000);
                String str = getString(R.string.payment_confirm) + " (" +sec + ")";
                confirmButton.setText(str);
            }

            public void onFinish() {
                confirmButton.setText(R.string.payment_confirm);
                confirmButton.setEnabled(true);
                countdownTimer = null;
            }
        }.start();
    }

    /**
     * The three click listeners are attached in the show listener, after the dialog exists,
     * because each one needs the dialog in order to dismiss it.
     */
    void showHelpDialog() {
        View view = View.inflate(context, R.layout.deposit_help_dialog, null);
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setView(view);
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> {
            view.findViewById(R.id.help1).setOnClickListener(v -> onHelpOneClick(dialog, v));
            view.findViewById(R.id.help2).setOnClickListener(v -> onHelpTwoClick(dialog, v));
            view.findViewById(R.id.close).setOnClickListener(v -> dismissHelpDialog(dialog, v));
        });
        dialog.show();
    }

    /**
     * Complaints are limited to one per 120 seconds after the last successful send. For example, a
     * send saved at 1000 blocks until now passes 1120: at 1100, 1000 > 980 blocks, and at 1121,
     * 1000 > 1001 is false, so the form opens.
     */
    void showComplaintDialog(String title) {
        long sendFeedback = session.getLastSendFeedback();
        long now = System.currentTimeMillis() / 1000L;
        if (sendFeedback > now - 120) {
            ToastHelper.makeToast(context, getString(R.string.send_feedback_notice), Toast.LENGTH_LONG, ToastHelper.TYPE_WARNING).show();
            return;
        }

        View view = View.inflate(context, R.layout.payment_help_dialog, null);
        TextView message = view.findViewById(R.id.message);
        message.setText(title);

        AutoCompleteTextView bankName = view.findViewById(R.id.bankName);
        TextInputEditText accountName = view.findViewById(R.id.accountName);
        TextInputEditText accountNumber = view.findViewById(R.id.accountNumber);
        TextInputEditText amount = view.findViewById(R.id.amount);
        TextInputEditText date = view.findViewById(R.id.date);
        MaterialButton button = view.findViewById(R.id.button);

        String[] items = {
                "BANK BRI",
                "BANK MANDIRI",
                "BANK BCA",
                "BANK BNI",
                "BANK BTN",
                "BANK CIMB NIAGA",
                "BANK OCBC NISP",
                "BANK MAYBANK",
                "BANK DANAMON",
                "BANK PERMATA",
                "BANK BJB",
                "BANK HSBC",
                "BANK DBS",
                "BANK BUKOPIN",
                "BANK MAYAPADA",
                "BANK MEGA"
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
        bankName.setAdapter(adapter);

        // TYPE_NULL keeps the keyboard from opening, so the date can only be set through the
        // picker that opens when the field gains focus.
        date.setInputType(InputType.TYPE_NULL);
        date.setOnFocusChangeListener((v, hasFocus) -> showDatePicker(date, v, hasFocus));
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(view);
        // The sheet is set up in the show listener, so view.getHeight() reads the laid-out height
        // rather than 0.
        dialog.setOnShowListener(d -> setupBottomSheet(view, button, title, bankName, accountName, accountNumber, amount, date, d));
        dialog.show();
    }

    /**
     * Opens only when the field gains focus, with the maximum date set to now so that future days
     * cannot be picked.
     */
    void showDatePicker(TextInputEditText editText, View v, boolean hasFocus) {
        if (hasFocus) {
            CalendarView view = new CalendarView(context);
            view.setMaxDate(Calendar.getInstance().getTimeInMillis());

            Dialog alertDialog = new AlertDialogBuilder(context)
                    .withTitleRes(R.string.transfer_date)
                    .setView(view)
                    .withDismissListener(dialog -> clearDateFocus(editText, dialog))
                    .create();
            alertDialog.setOnShowListener(dialog -> setDateListener(view, editText, dialog));
            alertDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing id extra reads as 0, and 0 is treated as no deposit, so the screen backs out
        // before any layout or request.
        if (getIntent().getIntExtra("id", 0) == 0) {
            ToastHelper.makeToast(context, getString(R.string.deposit_not_found), Toast.LENGTH_LONG, ToastHelper.TYPE_ERROR).show();
            onBackPressed();
            return;
        }

        setContentView(R.layout.deposit_details_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        apiClient = new ApiClient(this);

        // Called before the swipe layout is looked up; the refresh listener is attached while the
        // request is still in flight, and the results are bound later on the callback.
        loadDepositDetails(getIntent().getIntExtra("id", 0));

        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this::reloadActivity);
    }

    @Override
    protected void onDestroy() {
        // ends the arrow's loop: the listener that starts the next leg goes before the running leg is cancelled
        if (arrowImage != null) arrowImage.animate().setListener(null).cancel();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        if (deposit != null && deposit.isWaitingPayment()) {
            MenuItem menuItem = optionsMenu.add(R.string.cancel_deposit);
            menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_close_white_24dp);
            menuItem.setOnMenuItemClickListener(this::onCancelMenuClick);
        }
        return true;
    }

    boolean onCancelMenuClick(MenuItem item) {
        showCancelConfirm();
        return true;
    }

    void showCancelConfirm() {
        new AlertDialogBuilder(context)
                .setTitle(getString(R.string.cancel_deposit))
                .setMessage(getString(R.string.cancel_deposit_message))
                .withPositiveButton(R.string.yes, (dialog, which) -> cancelDeposit(dialog, which))
                .withNegativeButton(R.string.no, (dialog, which) -> ignoreDialog(dialog, which))
                .show();
    }

    void onHelpClick(View view) {
        showHelpDialog();
    }

    void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * Restarts with the same Intent, so the same deposit id is fetched again from scratch; the
     * swipe and a successful confirm both use this path.
     */
    void reloadActivity() {
        startActivity(getIntent());
        finish();
    }

    static void ignoreDialog(DialogInterface dialog, int which) {
        // Do nothing
    }

    void onHelpOneClick(androidx.appcompat.app.AlertDialog dialog, View v) {
        dialog.dismiss();
        showComplaintDialog(getString(R.string.transaction_help1));
    }

    void onHelpTwoClick(androidx.appcompat.app.AlertDialog dialog, View v) {
        dialog.dismiss();
        showComplaintDialog(getString(R.string.transaction_help2));
    }

    void copyAccountNumber(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // Reached only from the listener that bindViews attaches when bankAccount is non-null.
            ClipData clip = ClipData.newPlainText(getString(R.string.account_number), bankAccount.get("account"));
            clipboard.setPrimaryClip(clip);
            ToastHelper.makeToast(context, getString(R.string.account_number_copied), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
        }
    }

    void copyTransferAmount(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(getString(R.string.transfer_amount), deposit.getAmountStr());
            clipboard.setPrimaryClip(clip);
            ToastHelper.makeToast(context, getString(R.string.transfer_amount_copied), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
        }
    }

    static void dismissHelpDialog(androidx.appcompat.app.AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Runs once the bottom sheet is shown. It looks up the sheet's frame by the library's
     * design_bottom_sheet id and passes the content's height to its behavior, then wires the close
     * and send buttons.
     */
    void setupBottomSheet(View view, MaterialButton button, String title, AutoCompleteTextView bankName, TextInputEditText accountName, TextInputEditText accountNumber, TextInputEditText amount, TextInputEditText date, DialogInterface dialog) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setPeekHeight(view.getHeight());
        }

        view.findViewById(R.id.close).setOnClickListener(v -> closeBottomSheet(bottomSheetDialog, v));
        button.setOnClickListener(v -> sendComplaint(title, bankName, accountName, accountNumber, amount, date, dialog, v));
    }

    static void closeBottomSheet(BottomSheetDialog bottomSheetDialog, View v) {
        bottomSheetDialog.dismiss();
    }

    /**
     * Reads all five fields without checking them, so empty values are sent as empty text. A
     * successful send closes the sheet and records the time used by the 120 second gate in
     * showComplaintDialog.
     */
    void sendComplaint(String title, AutoCompleteTextView bankName, TextInputEditText accountName, TextInputEditText accountNumber, TextInputEditText amount, TextInputEditText date, DialogInterface dialog, View view) {
        int id = deposit.getId();
        String bank = bankName.getText().toString();
        String name = String.valueOf(Objects.requireNonNull(accountName.getText()));
        String number = String.valueOf(Objects.requireNonNull(accountNumber.getText()));
        String amountString = String.valueOf(Objects.requireNonNull(amount.getText()));
        String dateString = String.valueOf(Objects.requireNonNull(date.getText()));

        // The message starts with the deposit id and the chosen help title, then has one labelled
        // line for each field, separated by newline characters.
        String message = "Komplain Deposit ID: " + id + " > " + title + "\n" +
                "BANK: " + bank + "\n" +
                "NAMA: " + name + "\n" +
                "NO. REK: " + number + "\n" +
                "JUMLAH: " + amountString + "\n" +
                "TANGGAL: " + dateString;
        String waNumber = (String) session.getConfigValue("dep_help_wa", "");
        final LoadingDialog loading = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        loading.show();

        Map<String, String> data = session.buildRequestParams();
        data.put("message", message);
        // The invoice id is sent next to the message, which carries the numeric deposit id.
        data.put("invoice_id", deposit.getInvoiceId());

        apiClient.request(session.buildApiUrl("send-feedback"), data, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String body) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(body);
                    if (json.getBoolean("success")) {
                        dialog.dismiss();
                        session.saveLastSendFeedback(System.currentTimeMillis() / 1000L);
                        ToastHelper.makeToast(context, json.getString("message"), Toast.LENGTH_LONG, ToastHelper.TYPE_SUCCESS).show();
                    } else {
                        ErrorDialogs.showError(context, json.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String message) {
                loading.dismiss();
                ErrorDialogs.showError(context, message, false);
            }
        });
    }

    void clearDateFocus(TextInputEditText editText, DialogInterface dialog) {
        editText.clearFocus();
    }

    /**
     * The date listener is attached once the dialog is shown, so that picking a day can dismiss
     * that same dialog.
     */
    void setDateListener(CalendarView view, TextInputEditText editText, DialogInterface dialog) {
        view.setOnDateChangeListener((v, year, month, dayOfMonth) -> setPickedDate(editText, dialog, v, year, month, dayOfMonth));
    }

    /**
     * Pads the day and the month to two digits; CalendarView months start at 0, hence the +1. For
     * example, day 5 with month index 2 gives "05-03-" followed by the year, and the dialog then
     * closes, which clears the field's focus.
     */
    static void setPickedDate(TextInputEditText editText, DialogInterface dialog, CalendarView v, int year, int month, int dayOfMonth) {
        String dayStr = String.valueOf(dayOfMonth);
        if (dayStr.length() == 1) {
            dayStr = "0" + dayStr;
        }

        String monthStr = String.valueOf(month + 1);
        if (monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }

        String yearStr = String.valueOf(year);

        String dateString = dayStr + "-" + monthStr + "-" + yearStr;
        editText.setText(dateString);
        dialog.dismiss();
    }
}
