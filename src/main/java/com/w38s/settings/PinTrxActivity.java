/*
 * Shows and changes the server-side setting that requires a PIN for transactions. On create, the
 * switch shows the cached preference and stays disabled until a settings get request returns the
 * server's pin_trx value, which is then cached and shown. Tapping the switch opens a PinDialog,
 * and the new state is sent only after a PIN is submitted. The switch is flipped back if the
 * dialog is cancelled or the request fails in any way. The pref_use_pin_trx preference is written
 * only in saveEnabled, and so only with values the server confirmed.
 */
package com.w38s.settings;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.mocipay.v2.R;

import com.w38s.BaseActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ApiClient;
import app.core.ToastHelper;
import app.dialogs.PinDialog;

public class PinTrxActivity extends BaseActivity {
    SwitchCompat pinSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_trx_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        pinSwitch = findViewById(R.id.pin_trx);
        pinSwitch.setChecked(session.isPinEnabled());
        // Stays disabled until the server's value arrives; if that get request fails, the switch
        // stays disabled.
        pinSwitch.setEnabled(false);
        // A click listener rather than a checked-change one: when it runs, the switch already
        // shows the new state, so isChecked() is the requested state, and the setChecked calls in
        // this class never reach it.
        pinSwitch.setOnClickListener(v -> askPin(pinSwitch.isChecked()));

        // The server's setting is read as PinVerificationRequester writes one: through get with requests[settings][...]
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[settings][action]", "get");
        params.put("requests[settings][key]", "pin_trx");
        // Both the get and the set request go to the "get" endpoint; the action parameter picks
        // the operation.
        new ApiClient(this).request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Success needs both the envelope flag and the settings sub-result flag. The
                    // value counts as enabled only when it is the string "1"; "0" or any other
                    // string means disabled.
                    if (json.getBoolean("success") && json.getJSONObject("settings").getBoolean("success")) {
                        saveEnabled(json.getJSONObject("settings").getString("results").equals("1"));
                        pinSwitch.setEnabled(true);
                    } else {
                        // A top-level message wins; otherwise the settings entry's message is
                        // shown, or an empty text if it has none.
                        ToastHelper.makeToast(context, json.has("message") ? json.getString("message")
                                : json.getJSONObject("settings").optString("message"), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                    }
                } catch (JSONException e) {
                    // A malformed body or a missing key lands here and leaves the switch disabled.
                    ToastHelper.makeToast(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                }
            }

            @Override
            public void onFailure(String error) {
                ToastHelper.makeToast(context, error, Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            }
        });
    }

    /**
     * Caches a server-confirmed value and mirrors it on the switch.
     */
    private void saveEnabled(boolean enabled) {
        session.getPrefs().edit().putBoolean("pref_use_pin_trx", enabled).apply();
        pinSwitch.setChecked(enabled);
    }

    private void askPin(boolean enable) {
        new PinDialog(this).setListener(new PinDialog.PinListener() {
            @Override
            public void onCancel(PinDialog dialog) {
                dialog.dismiss();
                // The click already flipped the switch, so cancelling restores the previous state.
                pinSwitch.setChecked(!enable);
            }

            @Override
            public void onSubmit(PinDialog dialog, String pin) {
                dialog.dismiss();
                setPinEnabled(enable, pin);
            }
        }).show();
    }

    private void setPinEnabled(boolean enable, String pin) {
        Map<String, String> params = session.buildRequestParams();
        params.put("requests[settings][action]", "set");
        params.put("requests[settings][key]", "pin_trx");
        // "1" requires the PIN and "0" drops it; the submitted PIN is sent with the change.
        params.put("requests[settings][value]", enable ? "1" : "0");
        params.put("requests[settings][pin]", pin);
        params.put("requests[settings][refresh]", "0");
        new ApiClient(this).request(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success") && json.getJSONObject("settings").getBoolean("success")) {
                        saveEnabled(enable);
                        ToastHelper.makeToast(context, json.getJSONObject("settings").optString("message"), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
                    } else {
                        // Each failure path sets the switch back to !enable, the state it showed
                        // before the tap, and leaves the preference untouched.
                        pinSwitch.setChecked(!enable);
                        ToastHelper.makeToast(context, json.has("message") ? json.getString("message")
                                : json.getJSONObject("settings").optString("message"), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                    }
                } catch (JSONException e) {
                    pinSwitch.setChecked(!enable);
                    ToastHelper.makeToast(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                }
            }

            @Override
            public void onFailure(String error) {
                pinSwitch.setChecked(!enable);
                ToastHelper.makeToast(context, error, Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
            }
        });
    }
}
