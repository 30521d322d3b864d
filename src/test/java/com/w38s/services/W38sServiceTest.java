/*
 * Starts W38sService with three device contacts and reads the contact cache it writes to
 * preferences before stopping itself. The assertions expect numbers in a leading-08 form, one
 * entry per distinct number of a contact, no entry for a contact without a number, the
 * second-added contact's entries first, and an empty photo string when a contact has no photo.
 */
package com.w38s.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.w38s.ContactsProviderStandIn;
import com.w38s.ServerTestCase;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.model.AppPrefs;

public class W38sServiceTest extends ServerTestCase {

    @Test
    public void fillsContactCacheFromDeviceContactsThenStops() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsProviderStandIn contacts = ContactsProviderStandIn.register();
        contacts.add("Siti", "+62 821-9876-5432");
        // The first two numbers match once the spaces are removed and +62 becomes 0, so this
        // contact yields two entries.
        contacts.add("Budi", "0812 3456 7890", "+6281234567890", "0813 1111 2222");
        contacts.add("Tanpa Nomor");

        // startCommand(0, 1) passes no flags and start id 1.
        W38sService service = Robolectric.buildService(W38sService.class).create().startCommand(0, 1).get();
        AppPrefs session = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        // The cache is read only after the service has stopped itself.
        waitFor(() -> shadowOf(service).isStoppedBySelf());

        JSONArray cache = new JSONArray(session.getPrefs().getString("contact_list", "[]"));
        // 3 is 2 distinct numbers from the second contact plus 1 from the first; the contact
        // without a number adds none.
        assertEquals(3, cache.length());
        assertEquals("Budi", cache.getJSONObject(0).getString("name"));
        assertEquals("081234567890", cache.getJSONObject(0).getString("phone"));
        assertEquals("081311112222", cache.getJSONObject(1).getString("phone"));
        assertEquals("Siti", cache.getJSONObject(2).getString("name"));
        // A contact without a photo is stored with an empty string.
        assertEquals("", cache.getJSONObject(2).getString("photo"));
        assertTrue(cache.getJSONObject(2).getString("phone").startsWith("08"));
    }
}
