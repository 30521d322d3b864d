/*
 * Checks SettingsActivity: print size, header, footer and two print switches written to
 * SharedPreferences by the save button, the link to the password change screen, and the theme
 * choice stored and then applied by a fresh SettingsActivity.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatDelegate;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends ServerTestCase {

    @Test
    public void savesPrintSettingsThemeAndOpensPasswordScreen() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        activity.sizeInput.setText("80mm");
        ((EditText) activity.findViewById(R.id.print_header)).setText("TOKO BUDI");
        ((EditText) activity.findViewById(R.id.print_footer)).setText("Terima kasih");
        // Clicks flip the two switches: print_use_logo starts off and print_show_form starts on,
        // as the asserts below show.
        activity.findViewById(R.id.print_use_logo).performClick();
        activity.findViewById(R.id.print_show_form).performClick();
        // Nothing is checked in the prefs until this button has been pressed.
        activity.findViewById(R.id.button).performClick();
        SharedPreferences prefs = activity.session.getPrefs();
        assertEquals("80mm", prefs.getString("print_size", ""));
        assertEquals("TOKO BUDI", prefs.getString("print_header", ""));
        assertEquals("Terima kasih", prefs.getString("print_footer", ""));
        assertTrue(prefs.getBoolean("print_use_logo", false));
        assertFalse(prefs.getBoolean("print_show_form", true));

        activity.findViewById(R.id.change_password).performClick();
        // The settings package has its own PasswordActivity, distinct from the forgotten-password
        // screen in com.w38s.
        assertEquals(com.w38s.settings.PasswordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // "light" (a dark pick would switch the night mode of every live activity of the test run)
        ((RadioGroup) activity.findViewById(R.id.theme)).check(2);
        // Radio button id 2 is stored as theme id 1.
        assertEquals(1, prefs.getInt("app_theme_id", 0));
        // A new SettingsActivity reads the stored theme and sets the default night mode from it.
        Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
