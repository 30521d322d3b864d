/*
 * Sends a user message to the API's "send-feedback" endpoint, prefixed with transaction details
 * when a transaction was passed as a Serializable extra. onCreate shows a card for that
 * transaction, resumes any cooldown left over from the last send time stored in the session, and
 * wires the send button. sendComplaint builds the message, shows a blocking loading dialog and
 * posts it. On success it saves the send time, starts the cooldown and leaves the screen.
 * startCooldown keeps the send button disabled, showing the seconds left until the timer finishes.
 */
package com.w38s;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.core.ApiClient;
import app.core.ToastHelper;
import app.dialogs.ErrorDialogs;
import app.model.Transaction2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.mocipay.v2.R;
import com.squareup.picasso.Picasso;

import java.util.Map;
import java.util.Objects;

import ui.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsActivity extends BaseActivity
{
    ApiClient client;
    /**
     * Stays null when no "transaction" extra is given; the card and the complaint header both
     * depend on it.
     */
    Transaction2 transaction;

    MaterialButton sendButton;

    /**
     * Holds the running timer, and is set back to null when it finishes.
     */
    CountDownTimer cooldownTimer;
    /**
     * Cooldown length in seconds, also used as the window compared with the stored last-send time.
     */
    int cooldownSeconds = 120;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getIntent().getSerializableExtra("transaction") != null)
        {
            transaction = (Transaction2) getIntent().getSerializableExtra("transaction");
        }

        client = new ApiClient(this);

        if (transaction != null)
        {
            ImageView image = findViewById(R.id.image);
            // The image is loaded only when the session allows product images and the path is
            // non-empty; the path is made absolute, with a default image while loading and a
            // broken-image drawable on error.
            if (session.isProductImageShown() && !transaction.getImage().isEmpty())
            {
                Picasso.get()
                        .load(session.toAbsoluteUrl(transaction.getImage()))
                        .placeholder(R.drawable.image_default)
                        .error(R.drawable.image_broken)
                        .into(image);

                image.setVisibility(View.VISIBLE);
            }

            TextView product = findViewById(R.id.product);
            TextView provider = findViewById(R.id.provider);
            TextView voucher = findViewById(R.id.voucher);
            product.setText(transaction.getProduct());
            provider.setText(transaction.getProvider());
            voucher.setText(transaction.getVoucher());

            String transactionId = getString(R.string.transaction_id_);
            TextView textView = findViewById(R.id.transactionId);
            textView.setText(transactionId.replace("{ID}", String.valueOf(transaction.getId())));

            String status = getString(R.string.status_);
            textView = findViewById(R.id.status);
            textView.setText(status.replace("{STATUS}", transaction.getStatus()));

            MaterialCardView card = findViewById(R.id.transaction);
            card.setOnClickListener(this::onCardClick);
            card.setVisibility(View.VISIBLE);
        }

        TextInputEditText message = findViewById(R.id.message);

        sendButton = findViewById(R.id.button);
        // Epoch seconds, the same unit saveLastSendFeedback stores.
        long now = System.currentTimeMillis() / 1000;
        // With the last send at 1000 and now at 1050, 1000 > 930 holds and the cooldown resumes
        // for 1000 - 930 = 70 seconds, which is the 120 minus the 50 already elapsed.
        if (session.getLastSendFeedback() > (now - cooldownSeconds))
        {
            startCooldown((int) (session.getLastSendFeedback() - (now - cooldownSeconds)));
        }
        sendButton.setOnClickListener((v) -> onSendClick(message, v));
    }

    private void onNavigateBack(View v)
    {
        onBackPressed();
    }

    private void onCardClick(View v)
    {
        onBackPressed();
    }

    private void onSendClick(TextInputEditText editText, View v)
    {
        // Text must have at least two characters; null or shorter input is ignored without any
        // message.
        if (editText.getText() != null && (editText.getText().toString().length() > 1))
        {
            sendComplaint(editText.getText().toString());
        }
    }

    private void sendComplaint(String complaint)
    {
        String storeWhatsApp = (String) session.getConfigValue("trx_help_wa", "");

        // With a transaction, the text is wrapped in a block of its fields; without one, the raw
        // complaint is sent instead.
        StringBuilder trxData = new StringBuilder();
        if (transaction != null)
        {
            trxData.append("*Komplain Trx*\n\n");
            trxData.append("---------------------\n");
            trxData.append("ID Trx: ").append(transaction.getId()).append("\n");
            trxData.append("Jenis Produk: ").append(transaction.getProduct()).append("\n");
            trxData.append("Kategori: ").append(transaction.getProvider()).append("\n");
            trxData.append("Nominal: ").append(transaction.getVoucher()).append("\n");
            trxData.append("No Tujuan: ").append(transaction.getDestination()).append("\n");
            // The customer id line is left out when the value is null, empty or the literal string
            // "null".
            if (transaction.getCustomerId() != null && !transaction.getCustomerId().isEmpty() && !transaction.getCustomerId().equals("null"))
            {
                trxData.append("ID Pelanggan: ").append(transaction.getCustomerId()).append("\n");
            }
            trxData.append("---------------------\n\n");
            trxData.append(complaint);
        }

        // Non-cancelable, so the user cannot dismiss it while the request runs; each callback
        // dismisses it first.
        LoadingDialog dialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.processing))
                .setCancelable(false)
                .build();
        dialog.show();

        Map<String, String> params = session.buildRequestParams();
        params.put("message", (transaction != null) ? trxData.toString() : complaint);

        client.request(session.buildApiUrl("send-feedback"), params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(String body)
            {
                dialog.dismiss();

                try
                {
                    JSONObject nodes = new JSONObject(body);
                    boolean success = nodes.getBoolean("success");

                    if (success)
                    {
                        // Stored so that onCreate can resume the remaining cooldown the next time
                        // this screen opens.
                        session.saveLastSendFeedback(System.currentTimeMillis() / 1000);

                        startCooldown(cooldownSeconds);

                        ToastHelper.makeToast(
                                context,
                                nodes.getString("message"),
                                Toast.LENGTH_LONG,
                                ToastHelper.TYPE_SUCCESS
                        ).show();

                        // Only a successful send leaves the screen; error outcomes keep it open so
                        // the message can be sent again.
                        onBackPressed();
                    }
                    else
                    {
                        ErrorDialogs.showError(context, nodes.getString("message"), false);
                    }
                }
                catch (JSONException e)
                {
                    ErrorDialogs.showError(context, Objects.requireNonNull(e.getMessage()), false);
                }
            }

            @Override
            public void onFailure(String error)
            {
                dialog.dismiss();

                ErrorDialogs.showError(context, error, false);
            }
        });
    }

    private void startCooldown(int seconds)
    {
        sendButton.setEnabled(false);

        // seconds * 1000L is computed as a long; ticks arrive about once per second, and integer
        // division truncates, so 69950 ms left shows 69.
        cooldownTimer = new CountDownTimer(seconds * 1000L, 1000L)
        {
            public void onTick(long millisUntilFinished)
            {
                long secondsLeft = millisUntilFinished / 1000L;
                sendButton.setText(getString(R.string.send) + " (" + secondsLeft + ")");
            }

            public void onFinish()
            {
                sendButton.setText(R.string.send);
                sendButton.setEnabled(true);
                // The button is re-enabled and the timer reference dropped only after the full
                // countdown.
                cooldownTimer = null;
            }
        }.start();
    }
}
