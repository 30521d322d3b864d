/*
 * Checks the local app PIN screen. With no PIN saved, the current-PIN field is hidden and a new
 * PIN goes straight into prefs on the click. On a second opening the field shows, and removing the
 * PIN works only when the current one is typed correctly.
 */
package com.w38s.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mocipay.v2.R;
import com.w38s.ServerTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.model.AppPrefs;

public class PinAppActivityTest extends ServerTestCase {

    @Test
    public void setsThenRemovesAppPinWithTheCurrentOne() {
        PinAppActivity activity = Robolectric.buildActivity(PinAppActivity.class).setup().get();
        assertEquals(View.GONE, activity.currentPinInput.getVisibility());
        activity.newPinInput.setText("4321");
        activity.findViewById(R.id.button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("4321", AppPrefs.getInstance(activity).getPrefs().getString("pin_app", ""));

        PinAppActivity again = Robolectric.buildActivity(PinAppActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.currentPinInput.getVisibility());
        again.currentPinInput.setText("1111");
        again.findViewById(R.id.remove).performClick();
        // The wrong current PIN "1111" is refused, so "4321" is still saved.
        assertEquals("4321", AppPrefs.getInstance(again).getPinApp());
        again.currentPinInput.setText("4321");
        again.findViewById(R.id.remove).performClick();
        // The "x" default proves the key still exists: removal stores an empty string rather than
        // deleting the key.
        assertEquals("", AppPrefs.getInstance(again).getPrefs().getString("pin_app", "x"));
    }
}
