/*
 * Edits three groups of local settings: the theme, chosen from radio buttons built at run time;
 * the receipt print settings, saved only when the button is pressed; and links that open server
 * pages for the PIN and password settings.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.mocipay.v2.R;

import app.core.ToastHelper;

public class SettingsActivity extends BaseActivity {
    AutoCompleteTextView sizeInput;
    EditText headerInput;
    EditText footerInput;
    SwitchCompat useLogoSwitch;
    SwitchCompat showFormSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Display theme: 0 system, 1 light, 2 dark (app_theme_id, applied by BaseActivity)
        RadioGroup themeGroup = findViewById(R.id.theme);
        String[] themes = session.getThemeOptions();
        for (int i = 0; i < themes.length; i++) {
            RadioButton button = new RadioButton(this);
            // Button ids are the option index plus one, so a stored app_theme_id of 2 checks id 3,
            // the third option.
            button.setId(i + 1);
            button.setText(themes[i]);
            themeGroup.addView(button);
        }
        // The stored choice is checked before the listener is set, so this start-up check neither
        // saves nor recreates.
        themeGroup.check(session.getPrefs().getInt("app_theme_id", 0) + 1);
        themeGroup.setOnCheckedChangeListener(this::onThemeChecked);

        // Print settings read by the receipt printing
        sizeInput = findViewById(R.id.print_size);
        sizeInput.setText(session.getPrefs().getString("print_size", "58mm"));
        // The list only suggests sizes; whatever text is in the field is saved.
        sizeInput.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, session.getPaperSizes()));
        headerInput = findViewById(R.id.print_header);
        headerInput.setText(session.getPrefs().getString("print_header", ""));
        footerInput = findViewById(R.id.print_footer);
        footerInput.setText(session.getPrefs().getString("print_footer", ""));
        useLogoSwitch = findViewById(R.id.print_use_logo);
        useLogoSwitch.setChecked(session.getPrefs().getBoolean("print_use_logo", false));
        showFormSwitch = findViewById(R.id.print_show_form);
        showFormSwitch.setChecked(session.getPrefs().getBoolean("print_show_form", true));
        findViewById(R.id.button).setOnClickListener(v -> savePrintSettings());

        // Each link opens an in-app page by path through session.openUrl; nothing on this screen
        // changes the PIN or password itself.
        findViewById(R.id.pin_app).setOnClickListener(v -> session.openUrl("/in-app/settings/pin-app"));
        findViewById(R.id.pin_trx).setOnClickListener(v -> session.openUrl("/in-app/settings/pin-trx"));
        findViewById(R.id.edit_pin).setOnClickListener(v -> session.openUrl("/in-app/settings/edit-pin"));
        findViewById(R.id.change_password).setOnClickListener(v -> session.openUrl("/in-app/settings/change-password"));
    }

    private void onThemeChecked(RadioGroup group, int checkedId) {
        // Converts the id back to an index, so button 1 saves 0. recreate reruns onCreate, which
        // checks the new value before adding the listener again, so the change does not loop.
        session.getPrefs().edit().putInt("app_theme_id", checkedId - 1).apply();
        recreate();
    }

    private void savePrintSettings() {
        // The header is cut to 180 characters and the footer to 360, so a 200-character header
        // keeps its first 180; all five values go in one editor and are applied asynchronously.
        String header = headerInput.getText().toString();
        String footer = footerInput.getText().toString();
        session.getPrefs().edit()
                .putString("print_size", sizeInput.getText().toString())
                .putString("print_header", header.length() > 180 ? header.substring(0, 180) : header)
                .putString("print_footer", footer.length() > 360 ? footer.substring(0, 360) : footer)
                .putBoolean("print_use_logo", useLogoSwitch.isChecked())
                .putBoolean("print_show_form", showFormSwitch.isChecked())
                .apply();
        ToastHelper.makeToast(this, getString(R.string.settings_saved), Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
    }
}
