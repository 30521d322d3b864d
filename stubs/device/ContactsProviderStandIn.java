/*
 * Serves rows from two in-memory lists. Unlike the platform contacts provider, which runs the
 * selection as SQL, honours sortOrder and accepts writes, this one behaves more narrowly. A
 * contacts query ignores projection and selection and returns every row. A phone query only
 * compares selectionArgs[0] with the contact id or the row id. Insert, update and delete change
 * nothing.
 */
package com.w38s;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's contacts provider (ContactsContract, authority com.android.contacts) under Robolectric.
 * Answers the queries the app makes: Contacts.CONTENT_URI (all contacts) and CommonDataKinds.Phone.CONTENT_URI
 * (the numbers of one contact, "contact_id = ?", or of one row, "_id=?").
 * Use: {@code ContactsProviderStandIn contacts = ContactsProviderStandIn.register(); contacts.add("Budi", "0812...");}
 * (the test also grants READ_CONTACTS: shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS)).
 */
public class ContactsProviderStandIn extends ContentProvider {

    private final List<String[]> contacts = new ArrayList<>();
    private final List<String[]> phones = new ArrayList<>();

    public static ContactsProviderStandIn register() {
        return Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with its numbers; returns its id. */
    public String add(String name, String... numbers) {
        String id = String.valueOf(contacts.size() + 1);
        contacts.add(new String[]{id, name, null, numbers.length > 0 ? "1" : "0"});
        for (String number : numbers) {
            phones.add(new String[]{String.valueOf(phones.size() + 1), id, name, number});
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (String[] row : contacts) {
                cursor.addRow(row);
            }
            return cursor;
        }
        if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
            String[] columns = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : columns);
            boolean byContact = selection != null && selection.startsWith(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            for (String[] row : phones) {
                if (selectionArgs == null || selectionArgs[0].equals(byContact ? row[1] : row[0])) {
                    Object[] values = new Object[cursor.getColumnCount()];
                    for (int i = 0; i < values.length; i++) {
                        int column = java.util.Arrays.asList(columns).indexOf(cursor.getColumnName(i));
                        values[i] = column < 0 ? null : row[column];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
