/*
 * The permission check runs on the main thread, while the contact queries and the write run on a
 * new thread. Both paths end with stopSelf for their own start id and return START_NOT_STICKY, so
 * a killed service is not restarted.
 */
package com.w38s.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.w38s.ContactPickerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.AppPrefs;

/**
 * Started at start-up when the config flag custom_contact_list is set: reads the device's contacts
 * into the "contact_list" cache that ContactPickerActivity shows (the JSON array of name/phone/photo
 * objects its saveContacts writes, one item per distinct number, sorted by name), then stops.
 */
public class W38sService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is offered; the service works through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without READ_CONTACTS the service stops at once, and the existing contact_list is left
        // as it was.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(() -> {
            try {
                AppPrefs.getInstance(this).getPrefs().edit().putString("contact_list", readContacts().toString()).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @SuppressLint("Range")
    private JSONArray readContacts() throws JSONException {
        // The TreeMap keeps display names in natural String order, which is case-sensitive;
        // contacts that share a name share one list, in query order.
        Map<String, List<JSONObject>> byName = new TreeMap<>();
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        while (cur != null && cur.moveToNext()) {
            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
            String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String photo = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
            // Contacts without a phone number get no second query and no entry.
            if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                List<String> numbers = new ArrayList<>();
                while (pCur != null && pCur.moveToNext()) {
                    String phone = ContactPickerActivity.normalizePhone(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                    // Numbers are compared after normalizePhone and only within one contact, so
                    // the same number under two contacts gives two items.
                    if (!numbers.contains(phone)) {
                        numbers.add(phone);
                        // A missing photo URI is stored as an empty string.
                        byName.computeIfAbsent(name, k -> new ArrayList<>())
                                .add(new JSONObject().put("name", name).put("phone", phone).put("photo", photo != null ? photo : ""));
                    }
                }
                if (pCur != null) pCur.close();
            }
        }
        if (cur != null) cur.close();
        JSONArray data = new JSONArray();
        // Flattening the lists in key order gives the name-sorted array.
        for (List<JSONObject> items : byName.values()) {
            for (JSONObject item : items) {
                data.put(item);
            }
        }
        return data;
    }
}
