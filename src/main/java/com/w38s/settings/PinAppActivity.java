/*
 * Lets the user set, change or remove the app PIN stored locally, and switch to the account's
 * server-checked PIN instead. onCreate shows the current-PIN field and the remove button only when
 * a PIN is already stored, and wires both buttons. savePin and removePin each run checkCurrentPin
 * first, so a stored PIN can only be replaced or cleared by typing it. The switch writes its
 * preference at once on each change, apart from the buttons.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.mocipay.v2.R;

import com.w38s.BaseActivity;

import app.core.ToastHelper;

public class PinAppActivity extends BaseActivity {
    EditText currentPinInput;
    EditText newPinInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_app_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The app PIN (pin_app) the start and the lock ask for: set it, or change or remove it with the current one
        boolean pinSet = !session.getPinApp().isEmpty();
        // Hidden when no PIN is stored; checkCurrentPin then returns before reading it.
        currentPinInput = findViewById(R.id.current_pin);
        currentPinInput.setVisibility(pinSet ? View.VISIBLE : View.GONE);
        newPinInput = findViewById(R.id.new_pin);
        findViewById(R.id.remove).setVisibility(pinSet ? View.VISIBLE : View.GONE);
        findViewById(R.id.button).setOnClickListener(v -> savePin());
        findViewById(R.id.remove).setOnClickListener(v -> removePin());

        // Or the account's PIN, which the start checks with the server (validate-pin)
        SwitchCompat serverPin = findViewById(R.id.server_pin);
        // The listener is attached after setChecked, so restoring the saved state does not write
        // the preference back.
        serverPin.setChecked(session.usesServerPin());
        serverPin.setOnCheckedChangeListener((button, checked) ->
                session.getPrefs().edit().putBoolean("pref_use_pin_app", checked).apply());
    }

    /**
     * Passes when no PIN is stored, or when the typed current PIN equals the stored one exactly;
     * otherwise shows the wrong-PIN toast and returns false.
     */
    private boolean checkCurrentPin() {
        if (!session.getPinApp().isEmpty() && !session.getPinApp().equals(currentPinInput.getText().toString())) {
            ToastHelper.makeToast(this, getString(R.string.wrong_pin), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            return false;
        }
        return true;
    }

    private void savePin() {
        if (!checkCurrentPin()) {
            return;
        }
        String pin = newPinInput.getText().toString();
        // Only the length is checked here: with a max length of 6, "12345" and "1234567" are both
        // refused, and the message has {LENGTH} replaced by 6.
        if (pin.length() != session.getMaxPinLength()) {
            ToastHelper.makeToast(this, getString(R.string.error_pin_length)
                    .replace("{LENGTH}", String.valueOf(session.getMaxPinLength())), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            return;
        }
        session.savePinApp(pin);
        ToastHelper.makeToast(this, getString(R.string.pin_saved), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
        finish();
    }

    private void removePin() {
        if (!checkCurrentPin()) {
            return;
        }
        // An empty string marks the PIN as unset, since onCreate and checkCurrentPin both test
        // isEmpty().
        session.savePinApp("");
        ToastHelper.makeToast(this, getString(R.string.pin_removed), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
        finish();
    }
}
