/*
 * Blocks the app behind a PIN screen until the user types the PIN passed in the "pin" extra.
 * Entering all digits triggers a comparison. A match hides the keyboard and finishes shortly
 * after. A mismatch flashes the field red, shakes an error chip and clears both on timers. Back is
 * replaced so it refocuses the input instead of leaving. The close button and the forgot-PIN
 * dialog are the other ways off the screen.
 */
package com.w38s;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.mocipay.v2.R;
import com.mukesh.OtpView;

import app.dialogs.AlertDialogBuilder;

public class PinActivity extends BaseActivity
{

    OtpView otpView;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String pin = getIntent().getStringExtra("pin");

        // Without a PIN there is nothing to check, so the activity closes before inflating any
        // layout.
        if (pin == null || pin.isEmpty())
        {
            finish();
            return;
        }

        setContentView(R.layout.pin_view);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }



        findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
        Chip error = findViewById(R.id.error);
        otpView = findViewById(R.id.otp_view);
        // One box per PIN character, so the completion listener fires once the typed code reaches
        // the PIN's length. For example, "1234" gives four boxes.
        otpView.setItemCount(pin.length());
        otpView.requestFocus();
        otpView.setOtpCompletionListener(code -> verifyPin(pin, error, code));

        MaterialButton viewPin = findViewById(R.id.maskButton);
        viewPin.setOnClickListener(v -> togglePinMask(viewPin, v));

        findViewById(R.id.close).setOnClickListener(this::onCloseClick);

        findViewById(R.id.forgot_pin).setOnClickListener(this::showForgotPinDialog);
    }

    //region Events


    private void showForgotPinDialog(View v)
    {
        new AlertDialogBuilder(context)
                .withTitleRes(R.string.forgot_pin)
                .setMessage(getString(R.string.reset_pin_message))
                .withPositiveButton(R.string.relogin, this::goToLogin)
                .withNegativeButton(R.string.cancel, PinActivity::doNothing)
                .show();
    }

    /**
     * Passed as the negative-button handler so the builder gets a listener; it does nothing.
     */
    private static void doNothing(DialogInterface dialog, int which)
    {

    }
    //endregion

    //region Helpers


    private void resetOtpView()
    {
        // Runs 500 ms after a wrong entry and undoes the red text and error background set in
        // verifyPin.
        otpView.setText("");
        otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
        otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view));
    }

    private static void hideChip(Chip chip)
    {
        chip.clearAnimation();
        chip.setVisibility(View.GONE);
    }
    //endregion

    //region Events
    private void verifyPin(String pin, Chip error, String code)
    {
        // The comparison is exact and case-sensitive against the extra read in onCreate.
        if (code.equals(pin))
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

            if (imm != null)
            {
                imm.hideSoftInputFromWindow(otpView.getWindowToken(), 0);
            }

            // The 200 ms delay lets the keyboard-hide request start before the window closes.
            new Handler().postDelayed(this::finish, 200);
        }
        else
        {
            otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view_error));

            // The three delayed tasks run on this thread's looper: the field resets at 500 ms, and
            // the chip is hidden at 1500 ms after its shake.
            new Handler().postDelayed(this::resetOtpView, 500);

            error.setVisibility(View.VISIBLE);
            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
            error.startAnimation(shake);

            new Handler().postDelayed(() -> PinActivity.hideChip(error), 1500);
        }
    }

    private void togglePinMask(MaterialButton viewPin, View v)
    {
        final String caption = viewPin.getText().toString();

        // The button's own caption holds the mask state. Comparing it with the "show" string,
        // ignoring case, decides which way to switch.
        if (caption.equalsIgnoreCase(getString(R.string.show)))
        {
            otpView.setMaskingChar(null);
            viewPin.setText(R.string.hide);
        }
        else
        {
            otpView.setMaskingChar("\u25cf");
            viewPin.setText(R.string.show);
        }
    }

    private void onCloseClick(View v)
    {
        ExitActivity.exit(context);
    }

    /**
     * Login is started on top, and this activity is not finished here.
     */
    private void goToLogin(DialogInterface dialog, int which)
    {
        startActivity(new Intent(context, LoginActivity.class));
    }
    //endregion

    @Override
    public void onBackPressed()
    {
        // super is not called, so back never closes this screen. It only refocuses the field and
        // forces the soft keyboard open.
        if (otpView != null)
        {
            otpView.requestFocus();
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

            if (imm != null)
            {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }
}
