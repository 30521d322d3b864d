/*
 * Checks that leaving from the startup error dialog or from the PIN screen's close button starts
 * ExitActivity with its task cleared. It also checks that a settings screen removes its
 * process-lifecycle observer when it is destroyed. assertExitsApp is the shared check: it takes
 * the intent a screen started, builds ExitActivity from it, and expects that activity to be
 * finishing right after setup.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.model.AppPrefs;
import stubs.server.StubServer;

public class ExitActivityTest extends ServerTestCase {

    private static void assertExitsApp(Intent exit) {
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        // Masking with the flag tests just that bit, so any other flags the intent carries do not
        // affect the check.
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).setup().get().isFinishing());
    }

    @Test
    public void startupErrorDialogAndPinScreenCloseExitTheApp() {
        // The stub server address property is set so the startup request fails, which is what
        // makes the AlertDialog awaited below appear.
        System.setProperty(StubServer.ADDRESS_PROPERTY, "http://127.0.0.1:1");
        AppPrefs session = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        session.saveUsername("budi");
        session.saveToken("t1");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the negative click posted, so the started intent is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertExitsApp(shadowOf(startup).getNextStartedActivity());

        // The PIN screen is given a pin extra so it can be built; its close button must lead to
        // ExitActivity in the same way.
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, new Intent().putExtra("pin", "1234")).setup().get();
        pin.findViewById(R.id.close).performClick();
        assertExitsApp(shadowOf(pin).getNextStartedActivity());
    }

    @Test
    public void closedScreenLeavesNoLockWatchBehind() {
        LifecycleRegistry app = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The count taken before the screen exists is the baseline, so observers left by the
        // process or by other tests do not matter. Setup must add exactly one observer and destroy
        // must remove it.
        int watching = app.getObserverCount();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertEquals(watching + 1, app.getObserverCount());
        settings.pause().stop().destroy();
        assertEquals(watching, app.getObserverCount());
    }
}
