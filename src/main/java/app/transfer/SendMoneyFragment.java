/*
 * A fragment that runs a bank transfer form from start to finish. When its view is first created
 * it makes one request that fetches the balance and the transfer settings, and only then does it
 * bind the form's listeners. Submit checks the fields locally, then sends a "check" request that
 * polls every two seconds until the server names the account holder. After that come a confirm
 * dialog, a password dialog and a final "send" request that reuses and changes the same parameter
 * map. The limits, bank data and chosen codes live in shared fields, and results go out through
 * SendMoneyListener.
 */
package app.transfer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mocipay.v2.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.w38s.KtpVerificationActivity;
import com.w38s.VerificationsActivity;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import ui.LoadingDialog;

import app.adapter.ContactListAdapter;

import app.dialogs.ErrorDialogs;
import app.dialogs.AlertDialogBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.AppPrefs;
import app.model.ContactItem;

import app.core.ApiClient;
import app.core.ToastHelper;

/**
 * Every dialog, toast and intent uses the Activity passed to the constructor, and the inflated
 * root view is kept so a recreated view reuses it.
 */
public class SendMoneyFragment extends Fragment {

    /**
     * May be null; every callback checks it at call time, so events that arrive before setListener
     * are dropped.
     */
    private SendMoneyListener listener;

    /**
     * The host implements these; onBalanceChanged receives the server-formatted balance text after
     * the first load and after each send attempt that reaches the server.
     */
    public interface SendMoneyListener {
        void onBalanceChanged(String balanceStr);
        void onTransferSuccess(int transactionId, String message);
        void onBankDataLoaded(JSONObject bankData);
        void onAccountFieldClick(TextInputEditText accountField);
    }


    // ── Data ──────────────────────────────────────────────────────────────────
    private long balance = 0L;
    /**
     * Null until loadAccountInfo succeeds; onSubmitClick unboxes minAmount and maxAmount, which
     * works because the submit listener is bound only after a successful load.
     */
    private Long minAmount;
    private Long maxAmount;
    /**
     * Base fee added to each bank's own fee wherever a total is shown or checked; for example a
     * bank fee of 6500 plus a base fee of 1000 shows as 7500.
     */
    private Long fee;
    /**
     * Keyed by bank code; each value is an object read for "name", "fee" and "status".
     */
    private JSONObject bankData;
    /**
     * Maps branch code to display name; an empty object when the server sends "branches" as
     * something other than an object.
     */
    private JSONObject branchData;

    /**
     * Set only by onBankSelected; while it is null, submit shows a bank error and sends nothing.
     */
    private String bankCode;

    /**
     * Set only by onBranchSelected; sent as an empty string when null.
     */
    private String branchCode;

    /**
     * Cached so onCreateView can return the same view without reloading.
     */
    private View rootView;

    private final Activity activity;
    private ApiClient           client;
    private AppPrefs            config;
    /**
     * Built lazily and shared by the check and send requests, so one spinner stays up across
     * polling retries.
     */
    private LoadingDialog progressDialog;
    /**
     * Bank codes whose transfers also need a branch; it decides whether the branch field is shown
     * and required.
     */
    private List<String>        branchCodes;

    private EditText              amountField;
    private AutoCompleteTextView  bankField;
    private AutoCompleteTextView  branchField;
    private TextInputEditText     accountField;
    private TextView              feeView;
    /**
     * The bottom sheet opened most recently; selection handlers and field clicks dismiss it.
     */
    private BottomSheetDialog     sheet;

    public SendMoneyFragment(Activity activity) {
        this.activity = activity;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Account Info
    // ─────────────────────────────────────────────────────────────────────────

    private void loadAccountInfo() {
        // Batches two sub-requests into one call, the account data and the send_money settings, so
        // the response holds both "account" and "send_money".
        Map<String, String> params = config.buildRequestParams();
        params.put("requests[0]", "account");
        params.put("requests[send_money][action]", "get");

        client.request(config.buildApiUrl("get"), params, new ApiClient.ApiCallback() {

            @Override
            public void onSuccess(String json) {
                try {
                    JSONObject resp = new JSONObject(json);
                    // The top-level flag covers the whole batch; send_money has its own flag,
                    // checked further down.
                    if (resp.getBoolean("success")) {
                        JSONObject root        = resp.getJSONObject("send_money");
                        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
                        JSONObject accountData = resp.getJSONObject("account").getJSONObject("results");
                        JSONObject sm          = root.getJSONObject("results");

                        // getInt narrows the balance to int range before it is stored in the long
                        // field.
                        balance   = accountData.getInt("balance");
                        minAmount = sm.getLong("min");
                        maxAmount = sm.getLong("max");
                        fee       = sm.getLong("fee");
                        bankData  = sm.getJSONObject("banks");

                        // JSONObject.get throws if "branches" is absent, which lands in the catch;
                        // a value that is present but not an object becomes an empty map.
                        branchData = sm.get("branches") instanceof JSONObject
                                ? sm.getJSONObject("branches")
                                : new JSONObject();

                        // Any missing key while this payload is built throws into the catch, which
                        // also skips showing the form below.
                        if (listener != null) {
                            listener.onBalanceChanged(accountData.getString("balance_str"));

                            JSONObject bankDataPayload = new JSONObject();
                            bankDataPayload.put("banks",           bankData);
                            bankDataPayload.put("min",             minAmount);
                            bankDataPayload.put("max",             maxAmount);
                            bankDataPayload.put("fee",             fee);
                            bankDataPayload.put("amount_limit",    sm.getString("amount_limit"));
                            bankDataPayload.put("account_limit",   sm.getString("account_limit"));
                            bankDataPayload.put("operational_time",sm.getJSONObject("operational_time"));
                            bankDataPayload.put("tos",             sm.getJSONObject("info").getJSONObject("tos"));
                            listener.onBankDataLoaded(bankDataPayload);
                        }

                        // When send_money itself fails, the limits parsed above are kept but the
                        // form stays hidden and the server message is shown instead.
                        if (root.getBoolean("success")) {
                            rootView.findViewById(R.id.content).setVisibility(View.VISIBLE);
                            ((TextView) rootView.findViewById(R.id.title))
                                    .setText(sm.getJSONObject("info").getJSONObject("powered").getString("title"));

                            // The footer appears only once the image loads; a failed load leaves
                            // it hidden.
                            Picasso.get()
                                    .load(config.resolveUrl(sm.getJSONObject("info").getJSONObject("powered").getString("image")))
                                    .into(new Target() {
                                        @Override public void onBitmapFailed(Exception e, Drawable d) {}
                                        @Override public void onPrepareLoad(Drawable d) {}
                                        @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            ((ImageView) rootView.findViewById(R.id.image)).setImageBitmap(bitmap);
                                            rootView.findViewById(R.id.footer).setVisibility(View.VISIBLE);
                                        }
                                    });

                            // This is the only place the form's listeners are bound, so the fields
                            // stay inactive until a successful load.
                            bindClickListeners();
                        } else {
                            TextView info = rootView.findViewById(R.id.info);
                            info.setText(root.getString("message"));
                            info.setVisibility(View.VISIBLE);
                            info.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.slide_down));

                            // The match ignores case; the more specific "verifikasi ktp" is tested
                            // first and leads to the KTP screen, and any other match opens the
                            // general verification screen with the button's default text.
                            if (root.getString("message").toLowerCase().contains("verifikasi")) {
                                MaterialButton button = rootView.findViewById(R.id.link);
                                if (root.getString("message").toLowerCase().contains("verifikasi ktp")) {
                                    button.setText(R.string.title_activity_ktp_verification);
                                    button.setOnClickListener(v -> startActivity(new Intent(activity, KtpVerificationActivity.class).putExtra("verify", true)));
                                } else {
                                    button.setOnClickListener(v -> startActivity(new Intent(activity, VerificationsActivity.class).putExtra("verify", true)));
                                }
                                button.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // The batch failed as a whole, so the server's top-level message is shown.
                        ErrorDialogs.showError(activity, resp.getString("message"), false);
                    }
                } catch (JSONException e) {
                    // Malformed or incomplete JSON ends up here, with the exception message shown
                    // as the error.
                    ErrorDialogs.showError(activity, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String error) {
                ErrorDialogs.showError(activity, error, false);
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Listeners
    // ─────────────────────────────────────────────────────────────────────────

    private void bindClickListeners() {
        // Both maps are set before this is called, so the guard normally passes.
        if (bankData == null || branchData == null) return;

        amountField.requestFocus();
        // Reformats the amount as the user types; onSubmitClick strips the separators again.
        amountField.addTextChangedListener(createAmountWatcher());

        // The field click and the end icon both lead to the bank sheet; the TextInputLayout is the
        // edit text's grandparent, which is why the cast goes up two parents.
        bankField.setOnClickListener(this::onBankFieldClick);
        ((TextInputLayout) ((View) bankField.getParent()).getParent()).setEndIconOnClickListener(this::onBankEndIconClick);

        branchField.setOnClickListener(this::onBranchFieldClick);
        ((TextInputLayout) ((View) branchField.getParent()).getParent()).setEndIconOnClickListener(this::onBranchEndIconClick);

        rootView.findViewById(R.id.button).setOnClickListener(this::onSubmitClick);
    }
    // ─────────────────────────────────────────────────────────────────────────
    // Submit & Check
    // ─────────────────────────────────────────────────────────────────────────

    private void onSubmitClick(View v) {
        // Strips everything but digits, undoing the watcher's grouping, e.g. "1.250.000" becomes
        // "1250000".
        String        amount = Objects.requireNonNull(amountField.getText()).toString().replaceAll("[^\\d]", "");
        String accountNumber = Objects.requireNonNull(accountField.getText()).toString().replaceAll("[^\\d]", "");

        TextInputLayout bankLayout    = (TextInputLayout) ((View) bankField.getParent()).getParent();
        TextInputLayout branchLayout  = (TextInputLayout) ((View) branchField.getParent()).getParent();
        TextInputLayout accountLayout = (TextInputLayout) ((View) accountField.getParent()).getParent();

        // Clears any field errors from the last attempt before the checks run again.
        bankLayout.setErrorEnabled(false);
        branchLayout.setErrorEnabled(false);
        accountLayout.setErrorEnabled(false);

        // Every check runs rather than stopping at the first failure, so several errors can show
        // at once: amount problems as toasts, the others as field errors.
        boolean error = false;

        if (amount.isEmpty()) {
            ToastHelper.makeToast(activity, getString(R.string.error_transfer_amount), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            error = true;
        } else {
            long amountLong = Long.parseLong(amount);
            long total;
            try {
                // Total debit is amount plus bank fee plus base fee, e.g. 100000 + 6500 + 1000 =
                // 107500; if no bank is chosen the lookup throws and only the amount is compared
                // with the balance.
                total = amountLong + bankData.getJSONObject(bankCode).getLong("fee") + fee;
            } catch (JSONException e) {
                total = amountLong;
            }

            // The allowed range is inclusive, min <= amount <= max; the balance is checked only
            // once the amount is in range.
            if (minAmount > amountLong || maxAmount < amountLong) {
                ToastHelper.makeToast(activity,
                        getString(R.string.err_send_money_2)
                                .replace("{MIN}", config.formatRupiah(minAmount))
                                .replace("{MAX}", config.formatRupiah(maxAmount)),
                        Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                error = true;
            } else if (total > balance) {
                ToastHelper.makeToast(activity,
                        getString(R.string.err_transfer).replace("{RP}", config.formatRupiah(total)),
                        Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                error = true;
            }
        }

        if (bankCode == null) {
            bankLayout.setError(getString(R.string.err_send_money_3));
            bankLayout.setErrorEnabled(true);
            error = true;
        }

        // A branch is required only for banks listed in branchCodes.
        if (bankCode != null && branchCodes.contains(bankCode) && branchCode == null) {
            branchLayout.setError(getString(R.string.err_send_money_4));
            branchLayout.setErrorEnabled(true);
            error = true;
        }

        // At least six digits are required once non-digits are stripped.
        if (accountNumber.length() < 6) {
            accountLayout.setError(getString(R.string.err_send_money_5));
            accountLayout.setErrorEnabled(true);
            error = true;
        }

        if (!error) {
            sendCheckRequest(amount, bankCode, branchCode, accountNumber);
        }
    }

    /**
     * The map it builds goes through polling, confirmation and sending, with keys added and
     * removed along the way.
     */
    private void sendCheckRequest(String amount, String bankCode, String branchCode, String accountNumber) {
        Map<String, String> params = config.buildRequestParams();
        params.put("requests[send_money][action]",         "check");
        params.put("requests[send_money][amount]",         amount);
        params.put("requests[send_money][bank]",           bankCode);
        params.put("requests[send_money][branch]",         branchCode == null ? "" : branchCode);
        params.put("requests[send_money][account_number]", accountNumber);

        // The first check goes out without the inquiry flag; retries add it.
        checkAccount(params, false);
    }

    /**
     * Calls itself again through retryWithInquiry, passing the same map each time, until a name
     * comes back or an error ends the loop.
     */
    private void checkAccount(Map<String, String> params, boolean inquiry) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.ProgressDialogBuilder(activity)
                    .setMessage(getString(R.string.processing)).setCancelable(false).build();
        }
        // The show is skipped while the dialog is already up, so polling does not stack spinners.
        if (!progressDialog.isShowing()) progressDialog.show();

        // The containsKey guard adds the flag only once across repeated retries.
        if (inquiry && !params.containsKey("requests[send_money][get_account_inquiry]")) {
            params.put("requests[send_money][get_account_inquiry]", "1");
        }

        client.request(config.buildApiUrl("get"), params, new ApiClient.ApiCallback() {

            @Override
            public void onSuccess(String json) {
                try {
                    JSONObject resp = new JSONObject(json);
                    if (resp.getBoolean("success")) {
                        JSONObject data = resp.getJSONObject("send_money");
                        if (data.getBoolean("success")) {
                            // An empty account name means the lookup is still pending; the request
                            // is repeated after 2000 ms with the inquiry flag while the spinner
                            // stays up, and the code sets no limit on how many times.
                            if (data.getJSONObject("results").getString("account_name").isEmpty()) {
                                // account name not resolved yet: poll again with inquiry
                                new Handler().postDelayed(() -> retryWithInquiry(params), 2000);
                            } else {
                                // The spinner is dismissed before the confirm dialog opens; every
                                // other branch dismisses it too.
                                progressDialog.dismiss();
                                showConfirmDialog(params, data.getJSONObject("results").getString("account_name"));
                            }
                        } else {
                            progressDialog.dismiss();
                            ErrorDialogs.showError(activity, data.getString("message"), false);
                        }
                    } else {
                        progressDialog.dismiss();
                        ErrorDialogs.showError(activity, resp.getString("message"), false);
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    ErrorDialogs.showError(activity, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String error) {
                progressDialog.dismiss();
                ErrorDialogs.showError(activity, error, false);
            }

            // Takes a raw Map; it is always the same parameter map captured by this callback.
            private void retryWithInquiry(Map map) {
                checkAccount(map, true);
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Confirm & Transfer
    // ─────────────────────────────────────────────────────────────────────────

    private void showConfirmDialog(Map<String, String> params, String accountName) throws JSONException {
        // These reserved account-name values stop the flow and are shown with underscores turned
        // into spaces, e.g. "BLACK_LISTED" shows as "BLACK LISTED".
        switch (accountName) {
            case "SUSPECTED_ACCOUNT":
            case "BLACK_LISTED":
            case "INVALID_ACCOUNT_NUMBER":
                ErrorDialogs.showError(activity, accountName.replaceAll("_", " "), false);
                break;
            default:
                View view = View.inflate(activity, R.layout.sm_details, null);

                ((TextView) view.findViewById(R.id.amount)).setText(config.formatRupiah(Long.parseLong(Objects.requireNonNull(params.get("requests[send_money][amount]")))));
                ((TextView) view.findViewById(R.id.bank)).setText(bankData.getJSONObject(Objects.requireNonNull(params.get("requests[send_money][bank]"))).getString("name"));

                // The branch row appears only when a branch was sent and the bank needs one;
                // otherwise both the row and its divider are hidden.
                if (!Objects.requireNonNull(params.get("requests[send_money][branch]")).isEmpty() && branchCodes.contains(params.get("requests[send_money][bank]"))) {
                    ((TextView) view.findViewById(R.id.branch)).setText(branchData.getString(Objects.requireNonNull(params.get("requests[send_money][branch]"))));
                } else {
                    view.findViewById(R.id.divider).setVisibility(View.GONE);
                    view.findViewById(R.id.branchLayout).setVisibility(View.GONE);
                }

                ((TextView) view.findViewById(R.id.accountNumber)).setText(params.get("requests[send_money][account_number]") + " - " + accountName);
                ((TextView) view.findViewById(R.id.fee)).setText(config.formatRupiah(bankData.getJSONObject(Objects.requireNonNull(params.get("requests[send_money][bank]"))).getLong("fee") + fee));

                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setCancelable(false);
                builder.setView(view);
                AlertDialog dialog = builder.create();
                // Buttons are wired once the dialog is shown, since the listeners need the created
                // dialog to dismiss it.
                dialog.setOnShowListener(di -> configureConfirmDialog(view, dialog, params, accountName, di));
                dialog.show();
        }
    }

    /**
     * Not cancelable; its close button goes back to the confirm dialog instead of ending the flow.
     */
    private void showPasswordDialog(Map<String, String> params, String accountName) {
        View view = View.inflate(activity, R.layout.sm_dialog_password, null);
        TextInputEditText field = view.findViewById(R.id.password);

        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setCancelable(false);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(di -> configurePasswordDialog(view, dialog, params, accountName, field, di));
        dialog.show();
    }

    /**
     * Reuses the map from the check: the inquiry flag goes, the action becomes "send", and an
     * "account" sub-request is added so the reply also carries the new balance.
     */
    private void sendTransfer(Map<String, String> params) {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog.ProgressDialogBuilder(activity)
                    .setMessage(getString(R.string.processing)).setCancelable(false).build();
        }
        if (!progressDialog.isShowing()) progressDialog.show();

        params.remove("requests[send_money][get_account_inquiry]");
        params.remove("requests[send_money][action]");
        params.put("requests[send_money][action]", "send");
        params.put("requests[0]", "account");

        client.request(config.buildApiUrl("get"), params, new ApiClient.ApiCallback() {

            @Override
            public void onSuccess(String json) {
                // Dismissed first so that every outcome below, including a parse error, clears the
                // spinner.
                progressDialog.dismiss();
                try {
                    JSONObject resp = new JSONObject(json);
                    if (resp.getBoolean("success")) {
                        JSONObject accountData = resp.getJSONObject("account").getJSONObject("results");
                        // The balance is refreshed before the send result is read, so a rejected
                        // transfer still updates the displayed balance.
                        balance = accountData.getInt("balance");
                        if (listener != null) {
                            listener.onBalanceChanged(accountData.getString("balance_str"));
                        }

                        JSONObject data = resp.getJSONObject("send_money");
                        if (data.getBoolean("success")) {
                            // Only the account number is cleared on success; amount, bank and
                            // branch stay filled.
                            accountField.setText("");
                            if (listener != null) {
                                listener.onTransferSuccess(
                                        data.getJSONObject("results").getInt("id"),
                                        data.getJSONObject("results").getString("message")
                                );
                            }
                        } else {
                            ErrorDialogs.showError(activity, data.getString("message"), false);
                        }
                    } else {
                        ErrorDialogs.showError(activity, resp.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialogs.showError(activity, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String error) {
                progressDialog.dismiss();
                ErrorDialogs.showError(activity, error, false);
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Dialog / Sheet Configurations
    // ─────────────────────────────────────────────────────────────────────────

    private void configureConfirmDialog(View view, AlertDialog dialog, Map params, String accountName, DialogInterface di) {
        // Close only dismisses, dropping the flow; the main button moves on to the password step.
        view.findViewById(R.id.close).setOnClickListener(v -> dismissDialog(dialog, v));
        view.findViewById(R.id.button).setOnClickListener(v -> onConfirmClick(dialog, params, accountName, v));
    }

    private void configurePasswordDialog(View view, AlertDialog dialog, Map params, String accountName, TextInputEditText field, DialogInterface di) {
        // Close reopens the confirm dialog with the same map instead of cancelling.
        view.findViewById(R.id.close).setOnClickListener(v -> onConfirmNoPassword(dialog, params, accountName, v));
        view.findViewById(R.id.button).setOnClickListener(v -> onPasswordSubmit(field, dialog, params, v));
    }

    private static void configureBankSheet(View view, Toolbar toolbar, DialogInterface di) {
        // design_bottom_sheet is the Material container inside BottomSheetDialog; setting its peek
        // height to the content's height makes the sheet open to show all of its content.
        FrameLayout layout = ((BottomSheetDialog) di).findViewById(R.id.design_bottom_sheet);
        if (layout != null) BottomSheetBehavior.from(layout).setPeekHeight(view.getHeight());
        toolbar.setNavigationOnClickListener(v -> dismissSheet(di, v));
    }

    /**
     * Same as configureBankSheet; only the navigation handler differs.
     */
    private static void configureBranchSheet(View view, Toolbar toolbar, DialogInterface di) {
        FrameLayout layout = ((BottomSheetDialog) di).findViewById(R.id.design_bottom_sheet);
        if (layout != null) BottomSheetBehavior.from(layout).setPeekHeight(view.getHeight());
        toolbar.setNavigationOnClickListener(v -> dismissBranchSheet(di, v));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Event Handlers
    // ─────────────────────────────────────────────────────────────────────────

    private static void dismissDialog(AlertDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Dismisses first so the confirm and password dialogs never show together.
     */
    private void onConfirmClick(AlertDialog dialog, Map params, String accountName, View v) {
        dialog.dismiss();
        showPasswordDialog(params, accountName);
    }

    /**
     * A JSONException while rebuilding the confirm dialog is only printed, which leaves no dialog
     * on screen.
     */
    private void onConfirmNoPassword(AlertDialog dialog, Map params, String accountName, View v) {
        dialog.dismiss();
        try {
            showConfirmDialog(params, accountName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty password does nothing and keeps the dialog open; otherwise the password is added to
     * the shared map before sending.
     */
    private void onPasswordSubmit(TextInputEditText field, AlertDialog dialog, Map params, View v) {
        if (field.getText() != null && !field.getText().toString().isEmpty()) {
            dialog.dismiss();
            params.put("requests[send_money][password]", field.getText().toString());
            sendTransfer(params);
        }
    }

    private static void dismissSheet(DialogInterface di, View v) {
        di.dismiss();
    }

    private static void dismissBranchSheet(DialogInterface di, View v) {
        di.dismiss();
    }

    /**
     * position is unused; the chosen code drives the fee label and whether the branch field is
     * visible.
     */
    private void onBankSelected(int position, ContactItem item) {
        bankCode = item.getId();
        TextInputLayout layout = (TextInputLayout) ((View) branchField.getParent()).getParent();
        layout.setErrorEnabled(false);
        try {
            // Shows bank fee plus base fee; if the code has no entry the label falls back to the
            // dot3 string.
            feeView.setText(config.formatRupiah(bankData.getJSONObject(item.getId()).getLong("fee") + fee));
        } catch (JSONException e) {
            feeView.setText(R.string.dot3);
        }
        // The branch field is hidden for banks outside branchCodes, and its error is cleared above
        // so an old error does not linger.
        layout.setVisibility(branchCodes.contains(item.getId()) ? View.VISIBLE : View.GONE);
        bankField.setText(item.getName());
        // Moves the cursor to the end only when the field has focus.
        if (bankField.isFocused()) bankField.setSelection(item.getName().length());
        if (sheet != null) sheet.dismiss();
    }


    /**
     * position is unused; this records the code and shows the name, as the bank handler does.
     */
    private void onBranchSelected(int position, ContactItem item) {
        branchCode = item.getId();
        branchField.setText(item.getName());
        if (branchField.isFocused()) branchField.setSelection(item.getName().length());
        if (sheet != null) sheet.dismiss();
    }

    /**
     * Hands the account field to the host, which may fill it.
     */
    private void onAccountEndIconClick(View v) {
        if (listener != null) {
            listener.onAccountFieldClick(accountField);
        }
    }

    /**
     * A tap opens the sheet only while the dropdown popup is showing; otherwise it dismisses any
     * open sheet.
     */
    private void onBankFieldClick(View v) {
        if (bankField.isPopupShowing()) {
            try { showBankListDialog(); } catch (JSONException e) { e.printStackTrace(); }
        } else {
            if (sheet != null) sheet.dismiss();
        }
    }

    /**
     * The end icon opens the sheet whatever the popup state.
     */
    private void onBankEndIconClick(View v) {
        try { showBankListDialog(); } catch (JSONException e) { e.printStackTrace(); }
    }

    private void onBranchFieldClick(View v) {
        if (branchField.isPopupShowing()) {
            try { showBranchListDialog(); } catch (JSONException e) { e.printStackTrace(); }
        } else {
            if (sheet != null) sheet.dismiss();
        }
    }

    private void onBranchEndIconClick(View v) {
        try { showBranchListDialog(); } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Lists only entries that are objects whose status is "OPERATIONAL", in the order keys()
     * returns; a missing status or name throws and the caller only prints it, so no sheet opens.
     */
    private void showBankListDialog() throws JSONException {
        View view = View.inflate(activity, R.layout.contact_list_dialog, null);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setTint(getResources().getColor(R.color.black));

        EditText searchField = view.findViewById(R.id.search);
        searchField.setHint(R.string.search_bank);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        ArrayList<ContactItem> list = new ArrayList<>();
        Iterator<String> keys = bankData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (bankData.get(key) instanceof JSONObject && bankData.getJSONObject(key).getString("status").equals("OPERATIONAL")) {
                ContactItem item = new ContactItem();
                item.setId(key);
                item.setName(bankData.getJSONObject(key).getString("name"));
                // The description shows the combined fee the user will pay with this bank.
                item.setDescription("Biaya layanan " + config.formatRupiah(bankData.getJSONObject(key).getLong("fee") + fee));
                item.setIcon(R.drawable.ic_baseline_account_balance_24);
                list.add(item);
            }
        }

        setupBankList(searchField, recyclerView, list);
        // A new sheet is built on each call and replaces the sheet field, so later dismissals
        // close only the newest one.
        sheet = new BottomSheetDialog(activity);
        sheet.setContentView(view);
        sheet.setCancelable(true);
        sheet.setOnShowListener(di -> configureBankSheet(view, toolbar, di));
        sheet.show();
    }

    /**
     * Lists every branch entry without filtering; each value is read as the branch's display name.
     */
    private void showBranchListDialog() throws JSONException {
        View view = View.inflate(activity, R.layout.contact_list_dialog, null);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (toolbar.getNavigationIcon() != null)
            toolbar.getNavigationIcon().setTint(getResources().getColor(R.color.black));

        EditText searchField = view.findViewById(R.id.search);
        searchField.setHint(R.string.search_branch);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        ArrayList<ContactItem> list = new ArrayList<>();
        Iterator<String> keys = branchData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            ContactItem item = new ContactItem();
            item.setId(key);
            item.setName(branchData.getString(key));
            item.setDescription("");
            item.setIcon(R.drawable.ic_baseline_pin_drop_24);
            list.add(item);
        }

        setupBranchList(searchField, recyclerView, list);
        sheet = new BottomSheetDialog(activity);
        sheet.setContentView(view);
        sheet.setCancelable(true);
        sheet.setOnShowListener(di -> configureBranchSheet(view, toolbar, di));
        sheet.show();
    }

    /**
     * Search text drives the adapter's filter; a tap calls onBankSelected, which also dismisses
     * the sheet.
     */
    private void setupBankList(EditText searchField, RecyclerView recyclerView, ArrayList<ContactItem> list) {
        ContactListAdapter adapter = new ContactListAdapter(list, this::onBankSelected);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { adapter.getFilter().filter(s.toString()); }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Mirrors setupBankList, except that taps go to onBranchSelected.
     */
    private void setupBranchList(EditText searchField, RecyclerView recyclerView, ArrayList<ContactItem> list) {
        ContactListAdapter adapter = new ContactListAdapter(list, this::onBranchSelected);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { adapter.getFilter().filter(s.toString()); }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }


        /**
         * Regroups the digits with the Indonesian locale's "." separator, e.g. "1250000" becomes
         * "1.250.000", and puts the cursor at the end.
         */
        private TextWatcher createAmountWatcher() {
            return new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // The watcher detaches itself before setText so its own edit does not trigger
                    // it again, and re-attaches at the end.
                    amountField.removeTextChangedListener(this);
                    try {
                        String cleanString = s.toString().replaceAll("[^\\d]", "");
                        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
                        formatter.applyPattern("#,##0.###");
                        // Clearing the field leaves an empty string, which throws
                        // NumberFormatException; it is caught and the text stays as it is.
                        String formatted = formatter.format(Long.parseLong(cleanString));
                        amountField.setText(formatted);
                        amountField.setSelection(Objects.requireNonNull(amountField.getText()).length());
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                    amountField.addTextChangedListener(this);
                }
            };
        }


    // ─────────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view is returned as is, so the load and the listener binding are not repeated.
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.sm_fragment_send, container, false);

        // config and client must exist before loadAccountInfo, which uses both.
        config = AppPrefs.getInstance(activity);
        client = new ApiClient(activity);

        // A fixed list; changing it changes which banks show and require the branch field.
        branchCodes  = Arrays.asList("bni", "bsm", "cimb");
        amountField  = rootView.findViewById(R.id.amount);
        bankField    = rootView.findViewById(R.id.bank);
        branchField  = rootView.findViewById(R.id.branch);
        accountField = rootView.findViewById(R.id.accountNumber);
        feeView      = rootView.findViewById(R.id.fee);

        TextInputLayout accountLayout = (TextInputLayout) ((View) accountField.getParent()).getParent();
        // The account end icon is bound at once, unlike the other listeners, which wait for the
        // load.
        accountLayout.setEndIconOnClickListener(this::onAccountEndIconClick);
        // Called last so that the fields its callback touches are already found.
        loadAccountInfo();

        return rootView;
    }

    /**
     * Can be set after the view exists; callbacks read the field when they fire.
     */
    public void setListener(SendMoneyListener listener) {
        this.listener = listener;
    }
}
