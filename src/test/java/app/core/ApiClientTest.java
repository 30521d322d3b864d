/*
 * Checks that when the test server rotates a user's token, the app keeps the new one. Budi is
 * given token t1 with rotation on, and the same credentials are saved in AppPrefs. Starting
 * VerificationsActivity then makes a request; the test waits for the stored token to change and
 * checks that it matches the server's.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.w38s.ServerTestCase;
import com.w38s.VerificationsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.model.AppPrefs;

public class ApiClientTest extends ServerTestCase {

    @Test
    public void keepsNewTokenTheServerSends() throws Exception {
        server.user("budi").put("token", "t1").put("rotate_token", true);
        AppPrefs session = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        session.saveUsername("budi");
        session.saveToken("t1");

        Robolectric.buildActivity(VerificationsActivity.class).setup();
        waitFor(() -> !session.getToken().equals("t1"));
        assertNotEquals("t1", server.user("budi").getString("token"));
        assertEquals(server.user("budi").getString("token"), session.getToken());
    }
}
