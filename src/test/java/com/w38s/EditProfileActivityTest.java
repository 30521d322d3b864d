/*
 * Edits budi's profile through the country, province and city pickers. It checks the joined
 * address saved on the server and that AccountActivity shows the new name. A second test opens the
 * form with a stored address that lacks a postal code and expects the city to be found anyway.
 * signIn saves the login and the server's regional list in prefs before the activity is built.
 * Picker fields react after 500 ms, so type waits 700 ms and then idles.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.model.AppPrefs;

public class EditProfileActivityTest extends ServerTestCase {

    @Test
    public void savesProfileWithRegionPickersAndAccountShowsIt() throws Exception {
        signIn();

        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        waitFor(() -> activity.fullNameInput != null);
        // The gender field starts as the male string before anything is typed.
        assertEquals(activity.getString(R.string.male), activity.genderInput.getText().toString());

        activity.fullNameInput.setText("Budi Perkasa");
        type(activity.countryInput, "Indonesia");
        type(activity.provinceInput, "Bali");
        // Choosing Bali narrows the city adapter to 2 entries, which shows the province picker
        // refills the city list.
        assertEquals(2, activity.cityInput.getAdapter().getCount());
        activity.cityInput.setText("Denpasar");
        activity.postalCodeInput.setText("80111");
        activity.addressInput.setText("Jl. Merdeka 2");
        activity.findViewById(R.id.button).performClick();

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The server keeps a single joined address: street, city, province and postal code, then
        // the country after a dash.
        assertEquals("Jl. Merdeka 2, Denpasar, Bali 80111 - Indonesia", server.user("budi").getString("address"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());

        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
        waitFor(() -> "Budi Perkasa".equals(((TextView) account.findViewById(R.id.header)).getText().toString()));
    }

    @Test
    public void opensWithAStoredAddressThatHasNoPostalCode() throws Exception {
        signIn();
        // This address has only street, city and province before the dash, so the form's parse
        // must cope with no postal code.
        server.user("budi").put("address", "Jl. Merdeka 2, Denpasar, DIY - Indonesia");

        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        waitFor(() -> activity.fullNameInput != null);
        assertEquals("Denpasar", activity.cityInput.getText().toString());
    }

    private void signIn() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        // The region pickers read this list from prefs, so it must be saved before
        // EditProfileActivity is built.
        s.saveRegions(server.data.getJSONArray("regional"));
    }

    /** Types into a picker field and lets its 500 ms watcher run. */
    private static void type(AutoCompleteTextView view, String text) throws InterruptedException {
        view.setText(text);
        // 700 ms is more than the watcher's 500 ms, so its callback is due by the time idle() runs
        // the main looper.
        Thread.sleep(700);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
