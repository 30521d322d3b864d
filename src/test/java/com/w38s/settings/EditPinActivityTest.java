package com.w38s.settings;

import static org.junit.Assert.assertEquals;

import com.mocipay.v2.R;
import com.w38s.ServerTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.model.AppPrefs;

public class EditPinActivityTest extends ServerTestCase {

    @Test
    public void changesTransactionPinWithTheCurrentOne() throws Exception {
        server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        EditPinActivity activity = Robolectric.buildActivity(EditPinActivity.class).setup().get();
        activity.currentPinInput.setText("1234");
        activity.newPinInput.setText("5678");
        activity.findViewById(R.id.button).performClick();
        // Finishing marks the server's answer as arrived, so the stored PIN is read only after the
        // request is done.
        waitFor(activity::isFinishing);
        assertEquals("5678", server.user("budi").getString("pin"));
    }
}
