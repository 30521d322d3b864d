/*
 * Lets a subclass ask the user for a phone number through one entry point, selectContact, which
 * stores the callback and walks a consent flow kept in the "request_contact" preference. Once
 * consent and the READ_CONTACTS permission are in place, it either opens the system phone picker
 * or, when the "custom_contact_list" config flag is set, shows an in-app bottom sheet with a
 * searchable contact list. That list is served from a JSON cache in preferences when possible,
 * otherwise built on a background task and then cached. Every number handed to the callback goes
 * through normalizePhone.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.color.MaterialColors;
import com.mocipay.v2.R;

import app.adapter.ContactListAdapter;
import app.dialogs.AlertDialogBuilder;
import app.model.AppPrefs;
import app.model.ContactItem;
import app.core.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactPickerActivity extends BaseActivity {
    private ActivityResultLauncher<Intent> pickContactLauncher;
    private ActivityResultLauncher<String> permissionLauncher;
    /**
     * Set only by selectContact and read by both delivery paths; while it is null, picks and
     * clicks are dropped without a callback.
     */
    OnContactSelectedListener listener;
    /**
     * In-memory list behind the custom sheet, created empty in onCreate and later replaced
     * wholesale by the loader's result.
     */
    protected ArrayList<ContactItem> contacts;
    /**
     * Kept so that a click on a row can close the sheet it came from.
     */
    private BottomSheetDialog contactSheet;

    /**
     * Refills contacts from the "contact_list" cache, and is run again on every create, restart
     * and resume.
     */
    private void loadSavedContacts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M on, losing the permission wipes both the in-memory list and the
            // cache, so no stale contacts stay visible.
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission the cached list is discarded
                contacts.clear();
                session.getPrefs().edit().remove("contact_list").apply();
                return;
            }
            String saved = session.getPrefs().getString("contact_list", null);
            if (saved == null) return;
            // The cache is parsed only into an empty list, so repeated lifecycle calls never
            // append duplicates.
            if (contacts != null && !contacts.isEmpty()) return;
            try {
                JSONArray data = new JSONArray(saved);
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    // getString throws when a key is missing, so one incomplete entry makes the
                    // catch below drop the whole cache.
                    contacts.add(new ContactItem().withName(item.getString("name")).withPhone(item.getString("phone")).withPhoto(item.getString("photo")));
                }
            } catch (JSONException e) {
                contacts.clear();
                session.getPrefs().edit().remove("contact_list").apply();
            }
        } else {
            // Below Android M the permission is granted at install time, so the same load runs
            // without a check.
            String saved = session.getPrefs().getString("contact_list", null);
            if (saved == null) return;
            if (contacts != null && !contacts.isEmpty()) return;
            try {
                JSONArray data = new JSONArray(saved);
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    contacts.add(new ContactItem().withName(item.getString("name")).withPhone(item.getString("phone")).withPhoto(item.getString("photo")));
                }
            } catch (JSONException e) {
                contacts.clear();
                session.getPrefs().edit().remove("contact_list").apply();
            }
        }
    }

    /**
     * Sends only the phone number; name and photo are passed as null, just as on the system picker
     * path.
     */
    private void onContactClicked(int position, ContactItem item) {
        if (listener != null) {
            listener.onContactSelected(item.getPhone(), null, null);
        }
        if (contactSheet != null) contactSheet.dismiss();
    }

    /**
     * Runs on the main thread once ContactLoader finishes. It caches the sorted list first and
     * then makes it the new contacts, so the next sheet opens from the cache with no reload.
     */
    private void onContactsLoaded(LinearLayout progress, EditText search, RecyclerView recyclerView, ArrayList<ContactItem> result) {
        progress.setVisibility(View.GONE);
        try {
            saveContacts(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        contacts = result;
        search.setEnabled(true);
        setupContactList(search, recyclerView, contacts);
    }

    private static void dismissDialog(DialogInterface dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Run when the sheet is shown, when the content view has been measured, so its height is valid
     * as the peek height and the sheet opens showing all of it.
     */
    private static void setupBottomSheet(View contentView, Toolbar toolbar, DialogInterface dialog) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
        }
        toolbar.setNavigationOnClickListener(v -> dismissDialog(dialog, v));
    }

    /**
     * Handles the system picker's result. Nothing happens unless the result is OK, a listener is
     * set and the returned URI is present.
     */
    private void onPickResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && listener != null && result.getData() != null) {
            Uri contactUri = result.getData().getData();
            if (contactUri != null) {
                String lastSegment = contactUri.getLastPathSegment();
                // The last path segment of the returned URI is used as the _ID filter, and only
                // the NUMBER column is read.
                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.Contacts._ID + "=?", new String[]{lastSegment}, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        // Only the first matching row is used, even when the query returns
                        // several.
                        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        number = normalizePhoneNumber(number);
                        listener.onContactSelected(number, null, null);
                    }
                    cursor.close();
                }
            }
        }
    }

    /**
     * A denial stores false in "request_contact", so the next selectContact shows the rejected
     * dialog instead of asking the system again.
     */
    private void onPermissionResult(Boolean isGranted) {
        if (isGranted) {
            launchContactSelection();
        } else {
            AppPrefs.getInstance(context).getPrefs().edit().putBoolean("request_contact", false).apply();
            ToastHelper.makeToast(context, getString(R.string.request_contact_message_rejected), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
        }
    }

    private void onRequestCancelled(DialogInterface dialog, int which) {
        AppPrefs.getInstance(context).getPrefs().edit().putBoolean("request_contact", false).apply();
    }

    /**
     * Opens the URL held under the "privacy_url" config value, with "privacy-policy" as the
     * default.
     */
    private void openPrivacyPolicy(DialogInterface dialog, int which) {
        AppPrefs.getInstance(context).openUrl(session.getConfigValue("privacy_url", "privacy-policy").toString());
    }

    /**
     * Stores consent before calling requestContactPermission again, so that call takes the
     * granted-consent branch rather than showing this dialog once more.
     */
    private void onRequestAccepted(DialogInterface dialog, int which) {
        AppPrefs.getInstance(context).getPrefs().edit().putBoolean("request_contact", true).apply();
        requestContactPermission();
    }

    /**
     * Intentionally empty, so Close only dismisses the dialog and leaves the stored refusal as it
     * is.
     */
    private static void onRequestIgnored(DialogInterface dialog, int which) {
    }

    /**
     * Retrying shows the rationale again, so consent is set back to true only through its Next
     * button.
     */
    private void onRetryRequest(DialogInterface dialog, int which) {
        showPermissionRationale();
    }

    private void showPermissionRationale() {
        // Server-provided texts may override the message through a "contact" key; a missing key or
        // a JSON error falls back to the bundled string.
        JSONObject message = (JSONObject) session.getConfigValue("permission_request_message", new JSONObject());
        String msg;
        try {
            if (message.has("contact")) msg = message.getString("contact");
            else msg = getString(R.string.request_contact_message);
        } catch (JSONException e) {
            msg = getString(R.string.request_contact_message);
        }
        // Not cancelable, so the user has to pick Cancel, Privacy policy or Next, and each choice
        // is handled explicitly.
        new AlertDialogBuilder(context)
                .withCancelable(false)
                .withTitleRes(R.string.request_permission)
                .setMessage(msg)
                .withNeutralButton(R.string.cancel, (dialog, which) -> onRequestCancelled(dialog, which))
                .withNegativeButton(R.string.privacy_policy, (dialog, which) -> openPrivacyPolicy(dialog, which))
                .withPositiveButton(R.string.next, (dialog, which) -> onRequestAccepted(dialog, which))
                .show();
    }

    private void showPermissionRejected() {
        new AlertDialogBuilder(context)
                .withTitleRes(R.string.permission_rejected)
                .withMessageRes(R.string.request_contact_message_rejected)
                .withNegativeButton(R.string.close, (dialog, which) -> onRequestIgnored(dialog, which))
                .withPositiveButton(R.string.request_permission, (dialog, which) -> onRetryRequest(dialog, which))
                .show();
    }

    /**
     * The "request_contact" preference is three-state. When it is absent, the rationale is shown.
     * When it is true, the system permission is requested if still missing, otherwise selection
     * starts. When it is false, the rejected dialog offers a retry.
     */
    private void requestContactPermission() {
        unregisterLockReceiver();
        if (AppPrefs.getInstance(context).getPrefs().contains("request_contact")) {
            if (AppPrefs.getInstance(context).getPrefs().getBoolean("request_contact", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    permissionLauncher.launch(Manifest.permission.READ_CONTACTS);
                } else {
                    launchContactSelection();
                }
            } else {
                showPermissionRejected();
            }
        } else {
            showPermissionRationale();
        }
    }

    // Strips non-digits and turns a "628..." number into the local "08..." form
    public static String normalizePhone(String phoneNumber) {
        // An empty string is returned unchanged; the input must not be null, because isEmpty is
        // called on it.
        if (!phoneNumber.isEmpty()) {
            // Digits and dots are kept; spaces, dashes, plus signs and brackets are removed.
            phoneNumber = phoneNumber.replaceAll("[^\\d.]", "");
            // Only cleaned lengths from 10 to 14 are rewritten: "+62 812-345-6789" becomes
            // "628123456789" (12 digits) and then "08123456789".
            if (phoneNumber.length() >= 10 && phoneNumber.length() <= 14) {
                if (phoneNumber.startsWith("628")) {
                    phoneNumber = "08" + phoneNumber.substring(3);
                }
            }
        }
        return phoneNumber;
    }

    /**
     * Writes the list as a JSON array of name/phone/photo objects, the format loadSavedContacts
     * reads back.
     */
    private void saveContacts(ArrayList<ContactItem> contacts) throws JSONException {
        JSONArray data = new JSONArray();
        for (int i = 0; i < contacts.size(); i++) {
            // A null photo is stored as "", because the loader reads "photo" with getString and a
            // missing key there would discard the whole cache.
            data.put(new JSONObject().put("name", contacts.get(i).getName()).put("phone", contacts.get(i).getPhone()).put("photo", contacts.get(i).getPhoto()!=null ? contacts.get(i).getPhoto() : ""));
        }
        session.getPrefs().edit().putString("contact_list", data.toString()).apply();
    }

    /**
     * Builds a fresh adapter over the given list. A click goes to onContactClicked, and the search
     * box filters through the adapter's own Filter.
     */
    private void setupContactList(EditText search, RecyclerView recyclerView, ArrayList<ContactItem> contacts) {
        ContactListAdapter adapter = new ContactListAdapter(contacts, (position, item) -> onContactClicked(position, item));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering is redone after every edit, using the full current text.
                adapter.getFilter().filter(s.toString());
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds the in-app picker. The search box stays disabled until a list is bound, either from
     * the cache right away or after the background load finishes.
     */
    private void showContactListDialog() {
        View root = View.inflate(context, R.layout.contact_list_dialog, null);
        Toolbar topbar = root.findViewById(R.id.toolbar);
        topbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        if (topbar.getNavigationIcon() != null) {
            topbar.getNavigationIcon().setTint(MaterialColors.getColor(context, R.attr.colorOnSurface, Color.BLACK));
        }
        final EditText search = root.findViewById(R.id.search);
        final LinearLayout progress = root.findViewById(R.id.progressLayout);
        search.setEnabled(false);
        final RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        // Called again here so a cache written since the last resume is used instead of starting a
        // new load.
        loadSavedContacts();
        if (contacts != null && !contacts.isEmpty()) {
            search.setEnabled(true);
            setupContactList(search, recyclerView, contacts);
        } else {
            progress.setVisibility(View.VISIBLE);
            // The callback keeps the views of this sheet, so the result is bound to the sheet that
            // started the load.
            new ContactLoader(context, result -> onContactsLoaded(progress, search, recyclerView, result)).execute();
        }
        contactSheet = new BottomSheetDialog(context);
        contactSheet.setContentView(root);
        contactSheet.setCancelable(true);
        contactSheet.setOnShowListener(dialog -> setupBottomSheet(root, topbar, dialog));
        contactSheet.show();
    }

    /**
     * The "custom_contact_list" config flag chooses between the in-app sheet and the system phone
     * picker.
     */
    private void launchContactSelection() {
        boolean customContactList = (boolean) session.getConfigValue("custom_contact_list", false);
        if (customContactList) {
            showContactListDialog();
        } else {
            unregisterLockReceiver();
            // The picker is aimed at phone data rows, so the user chooses a single number rather
            // than a whole contact.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            pickContactLauncher.launch(intent);
        }
    }

    /**
     * Entry point for subclasses; the listener is replaced on every call and receives only the
     * number from either path.
     */
    public void selectContact(OnContactSelectedListener listener) {
        this.listener = listener;
        requestContactPermission();
    }

    public String normalizePhoneNumber(String phoneNumber) {
        return normalizePhone(phoneNumber);
    }

    /**
     * Moves the cursor to the end of the new text only when the field has focus, so an unfocused
     * field keeps its default selection.
     */
    public void setTextKeepCursor(EditText editText, String text) {
        editText.setText(text);
        if (editText.isFocused()) {
            editText.setSelection(text.length());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be created before loadSavedContacts below, which adds to it.
        contacts = new ArrayList<>();
        // Both launchers are registered here because the activity result API only accepts
        // registration before the activity is started.
        pickContactLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onPickResult(result)
        );
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onPermissionResult(isGranted)
        );
        loadSavedContacts();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        loadSavedContacts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadSavedContacts();
    }

    /**
     * Static, so the task holds only the context and callback it is given. It reads every contact
     * with at least one phone number and makes one item per distinct normalized number.
     */
    private static class ContactLoader extends AsyncTask<Void, Void, ArrayList<ContactItem>> {
        @SuppressLint("StaticFieldLeak")
        private final Context context;
        private final OnContactsLoadedListener listener;

        public interface OnContactsLoadedListener {
            void onContactsLoaded(ArrayList<ContactItem> contacts);
        }

        public ContactLoader(Context context, OnContactsLoadedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @SuppressLint("Range")
        @Override
        protected ArrayList<ContactItem> doInBackground(Void... voids) {
            ArrayList<ContactItem> contacts = new ArrayList<>();
            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            // A null cursor counts as zero rows, so the result is an empty list.
            if ((cur != null ? cur.getCount() : 0) > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String image_uri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                    // Contacts without a phone number are skipped without a second query.
                    if (cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        // Numbers already added for this contact, to skip duplicates
                        List<String> numbers = new ArrayList<>();
                        while (pCur.moveToNext()) {
                            String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            phoneNo = normalizePhone(phoneNo);

                            // Numbers are compared after normalizing, so "+62 812-345-6789" and
                            // "0812 345 6789" both become "08123456789" and give only one item.
                            // The same number under two different contacts is kept for each.
                            if (!numbers.contains(phoneNo)) {
                                numbers.add(phoneNo);
                                contacts.add(new ContactItem().withName(name).withPhone(phoneNo).withPhoto(image_uri));
                            }
                        }
                        pCur.close();
                    }
                }
            }
            if (cur != null) cur.close();
            return contacts;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactItem> result) {
            super.onPostExecute(result);
            // Sorted by case-sensitive String.compareTo on the name, on the main thread, before
            // the listener caches and binds the list.
            Collections.sort(result, (contactA, contactB) -> contactA.getName().compareTo(contactB.getName()));
            listener.onContactsLoaded(result);
        }
    }

    public interface OnContactSelectedListener {
        void onContactSelected(String phoneNumber, String name, String image_uri);
    }
}
