/*
 * Checks the PIN lock: once a PIN is saved, CatalogActivity's lifecycle observer starts
 * PinActivity when the app comes back from the background later than five minutes. PinActivity
 * gets the PIN in its intent, shows an error for a wrong entry and finishes for the right one;
 * started without a PIN it finishes at once.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.model.AppPrefs;

public class PinActivityTest extends ServerTestCase {

    @Test
    public void locksAfterFiveMinutesInBackgroundUntilPinIsGiven() {
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).savePinApp("1234");
        ActivityController<CatalogActivity> controller = Robolectric.buildActivity(CatalogActivity.class).setup();
        CatalogActivity screen = controller.get();

        // the app goes to the background and comes back after more than five minutes
        screen.lifecycleObserver.onStop(screen);
        // The observer is called directly instead of moving the process to the background; the
        // stored time moves back 301, one past five minutes in seconds, so the return counts as
        // late.
        screen.lastActiveTime -= 5 * 60 + 1;
        screen.lifecycleObserver.onStart(screen);
        // Runs the work posted by onStart, which starts the lock screen.
        shadowOf(Looper.getMainLooper()).idle();

        Intent lock = shadowOf(screen).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("1234", lock.getStringExtra("pin"));

        PinActivity pinActivity = Robolectric.buildActivity(PinActivity.class, lock).setup().get();
        EditText pin = pinActivity.findViewById(R.id.otp_view);
        // A wrong PIN shows the error at once, with no idling needed.
        pin.setText("0000");
        assertEquals(View.VISIBLE, pinActivity.findViewById(R.id.error).getVisibility());
        // 600 ms later the wrong PIN has still not closed the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(pinActivity.isFinishing());

        pin.setText("1234");
        // The right PIN closes the screen within 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(pinActivity.isFinishing());
    }

    @Test
    public void withoutAPinTheScreenCloses() {
        // The intent carries no "pin" extra.
        assertTrue(Robolectric.buildActivity(PinActivity.class, new Intent()).setup().get().isFinishing());
    }
}
