/*
 * Covers the deposit details screen for deposits 7 and 6. The tests copy the account number,
 * confirm a payment through an image captcha, send a complaint, cancel a deposit, and check that
 * the confirm arrow stops moving on destroy. That arrow animation never ends, so the Choreographer
 * is paused and the main looper is advanced 16 ms at a time with waitFrames. open builds the
 * activity and waits until its deposit has loaded, which the first two tests need before touching
 * the views.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mocipay.v2.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.model.AppPrefs;

public class DepositDetailsActivityTest extends ServerTestCase {

    @Before
    public void logIn() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
    }

    /** Like waitFor, but moves the clock frame by frame: the confirm arrow's endless animation would keep idle() busy. */
    private static void waitFrames(BooleanSupplier condition) {
        // A 15 second wall-clock limit turns a condition that never holds into a failure instead
        // of a hang.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass advances one 16 ms frame, then sleeps 20 ms of real time, so work outside
            // the main looper can finish between frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private DepositDetailsActivity open(int id) {
        // With the Choreographer paused, frames run only as the looper clock moves, so idleFor
        // controls the animation.
        ShadowChoreographer.setPaused(true);
        DepositDetailsActivity activity = Robolectric.buildActivity(DepositDetailsActivity.class, new Intent().putExtra("id", id)).setup().get();
        waitFrames(() -> activity.deposit != null);
        return activity;
    }

    @Test
    public void copiesAccountAndConfirmsPaymentThroughTheImageCaptcha() throws Exception {
        DepositDetailsActivity activity = open(7);
        TextView account = activity.findViewById(R.id.account);
        assertEquals("9876543210", account.getText().toString());
        account.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clicking the account number copies it, and the copied text must equal the shown text.
        assertEquals("9876543210", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.findViewById(R.id.confirm_button).performClick();
        waitFrames(() -> server.data.optJSONObject("captchas") != null && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog captcha = (AlertDialog) ShadowDialog.getLatestDialog();
        JSONObject issued = server.data.getJSONObject("captchas");
        ((TextView) captcha.findViewById(R.id.code)).setText(issued.getString(issued.keys().next()));
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFrames(activity::isFinishing);
        // Deposit 7 sits at index 6; confirming sets it to OK and raises budi's balance to 225000.
        assertEquals("OK", server.data.getJSONArray("deposits").getJSONObject(6).getString("status"));
        assertEquals(225000, server.user("budi").getLong("balance"));
    }

    @Test
    public void sendsComplaintThenCancelsWaitingDeposit() throws Exception {
        DepositDetailsActivity activity = open(6);
        activity.findViewById(R.id.help).performClick();
        // One 16 ms step lets the help sheet show before its first option is tapped, and the next
        // step lets the complaint form show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        ShadowDialog.getLatestDialog().findViewById(R.id.help1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        Dialog complaint = ShadowDialog.getLatestDialog();
        ((TextView) complaint.findViewById(R.id.accountName)).setText("Budi Santoso");
        complaint.findViewById(R.id.button).performClick();
        waitFrames(() -> !complaint.isShowing());
        assertTrue(server.data.getJSONArray("feedback").toString().contains("Komplain Deposit ID: 6"));

        // The first options menu item is fired directly; its confirmation dialog's positive button
        // cancels deposit 6, which then reads CL at index 5 and leads back to DepositActivity.
        activity.optionsMenu.performIdentifierAction(activity.optionsMenu.getItem(0).getItemId(), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFrames(activity::isFinishing);
        assertEquals("CL", server.data.getJSONArray("deposits").getJSONObject(5).getString("status"));
        assertEquals(DepositActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void arrowStopsWhenTheScreenCloses() {
        ShadowChoreographer.setPaused(true);
        ActivityController<DepositDetailsActivity> controller = Robolectric.buildActivity(DepositDetailsActivity.class, new Intent().putExtra("id", 7)).setup();
        DepositDetailsActivity activity = controller.get();
        // Waits until the arrow has moved below its start, which proves the animation runs, before
        // tearing the activity down.
        waitFrames(() -> activity.arrowImage != null && activity.arrowImage.getTranslationY() > 0);
        controller.pause().stop().destroy();
        float y = activity.arrowImage.getTranslationY();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After destroy, 300 ms more of frames must leave the arrow's offset exactly unchanged,
        // with zero tolerance.
        assertEquals(y, activity.arrowImage.getTranslationY(), 0f);
    }
}
