/*
 * Checks the forgotten-password screen against the server: an unknown name brings up an alert
 * dialog with the server's message, and a known name leads to LoginActivity with a toast naming
 * the address the reset went to. The last assert reads the server's user record to confirm a reset
 * code was stored.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PasswordActivityTest extends ServerTestCase {

    @Test
    public void knownNameGetsMessageUnknownNameAnError() {
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText("nobody");
        activity.findViewById(R.id.button).performClick();
        // The message view is looked up only once the dialog is showing, since before that it can
        // be null.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        assertEquals("Akun tidak ditemukan",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Dismissed so the later steps do not see this dialog.
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) activity.findViewById(R.id.username)).setText("budi");
        activity.findViewById(R.id.button).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The toast uses a custom layout, so its text is read from toast_text.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals("Petunjuk reset password telah dikirim ke budi@example.com", toast.getText().toString());
        assertFalse(server.user("budi").optString("reset_code").isEmpty());
    }
}
