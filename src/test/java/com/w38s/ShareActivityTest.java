/*
 * Checks receipt sharing from a finished transaction: TransactionDetailsActivity builds a Receipt,
 * asks for a header and footer in a dialog, then starts ShareActivity for a result. ShareActivity
 * draws the receipt, saves it as an image through the media content provider, returns the image
 * URI and finishes; the caller then starts a send chooser with that URI. The two nested providers
 * are registered under the "media" authority, one answering each insert with row 1 and one with
 * null, and openDone and clickMenu are shared helpers taking the test case for its server.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.model.AppPrefs;
import app.model.Receipt;

/** The receipt built from a transaction, shown and saved as an image by ShareActivity, then shared. */
public class ShareActivityTest extends ServerTestCase {

    /** Stands for the device's media store: every image saved gets row 1. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * The URI is the given one plus "1", matching the output stream registered in
         * sharesReceiptAsImage.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A media store that saves nothing: every insert returns null. */
    public static class FullMediaProvider extends MediaProvider {
        /**
         * With a null insert the image has nowhere to go, so ShareActivity returns no URI.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    }

    /**
     * Logs budi in, opens transaction 1001 and returns once the transaction has loaded and its
     * menu items are in place.
     */
    static TransactionDetailsActivity openDone(ServerTestCase test) throws Exception {
        test.server.user("budi").put("token", "t1");
        AppPrefs s = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        s.saveUsername("budi");
        s.saveToken("t1");
        s.saveProducts(test.server.data.getJSONArray("products"));
        TransactionDetailsActivity activity;
        // the server answers only after one frame, so the toolbar menu exists before the answer adds the
        // transaction's items to it (as on a device)
        synchronized (test.server) {
            activity = Robolectric.buildActivity(TransactionDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TransactionDetailsActivity.class).putExtra("id", 1001)).setup().get();
            // Runs the first 100 ms of main-looper work while the lock is still held.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        // Either result ends the wait: a loaded transaction, or the activity closing itself.
        waitFor(() -> activity.transaction != null || activity.isFinishing());
        // If the transaction is null, the failure message is the latest toast's text.
        org.junit.Assert.assertNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), activity.transaction);
        // More than one item means the answer has added the transaction's items to the menu.
        waitFor(() -> activity.optionsMenu != null && activity.optionsMenu.size() > 1);
        return activity;
    }

    static void clickMenu(TransactionDetailsActivity activity, int title) {
        for (int i = 0; i < activity.optionsMenu.size(); i++) {
            MenuItem item = activity.optionsMenu.getItem(i);
            // Compares with the resolved string resource, so the title must match it exactly; the
            // cast allows invoke, which runs the item's click the way a tap does, and no match
            // fails the test.
            if (item.getTitle().toString().equals(activity.getString(title))) {
                ((MenuItemImpl) item).invoke();
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    @Test
    public void sharesReceiptAsImage() throws Exception {
        // Registered under the "media" authority, so MediaStore URIs resolve to MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "receipt.png");
        // Writes to media row 1 go to receipt.png, so the test can check that bytes were written.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), new FileOutputStream(image));
        // Granted so ShareActivity may save to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TransactionDetailsActivity activity = openDone(this);
        assertEquals("R2612010915ABC", activity.receipt.getSerialNumber());

        // The share item opens the header and footer dialog.
        clickMenu(activity, R.string.share);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.header)).setText("TOKO BUDI");
        ((EditText) dialog.findViewById(R.id.footer)).setText("Terima kasih");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The share screen is started for a result, which carries the image URI back.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent shareIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ShareActivity.class.getName(), shareIntent.getComponent().getClassName());
        // The Receipt goes over as the serializable "data" extra.
        assertEquals("R2612010915ABC", ((Receipt) shareIntent.getSerializableExtra("data")).getSerialNumber());

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareIntent).setup().get();
        // The dialog's header and footer reach the receipt layout.
        assertEquals("TOKO BUDI", ((TextView) share.findViewById(R.id.header)).getText().toString());
        assertEquals("R2612010915ABC", ((TextView) share.findViewById(R.id.sn)).getText().toString());
        assertEquals("Terima kasih", ((TextView) share.findViewById(R.id.footer)).getText().toString());
        // The fourth row of the receipt body is the price row.
        TextView priceRow = (TextView) ((android.view.ViewGroup) share.findViewById(R.id.body)).getChildAt(3).findViewById(R.id.text2);
        assertEquals("Rp10.500", priceRow.getText().toString());
        // ShareActivity finishes by itself once the image is saved.
        waitFor(share::isFinishing);
        Intent result = shadowOf(share).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        // This is the provider's insert result, row 1 under the external images URI.
        assertEquals("content://media/external/images/media/1", result.getStringExtra("image_uri"));
        // A non-empty file shows the image was written through the registered stream.
        assertTrue(image.length() > 0);

        // Passing the result back makes the activity start the chooser.
        shadowOf(activity).receiveResult(shareIntent, Activity.RESULT_OK, result);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(result.getStringExtra("image_uri"), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // a header cleared in the dialog is no longer kept for the next time
        clickMenu(activity, R.string.share);
        // Waits for a new dialog, not the one from the first share.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // The header is filled with what the first share saved.
        assertEquals("TOKO BUDI", ((EditText) again.findViewById(R.id.header)).getText().toString());
        ((EditText) again.findViewById(R.id.header)).setText("");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work after the dialog closes run before prefs are read.
        shadowOf(Looper.getMainLooper()).idle();
        // An empty header leaves no print_header value, rather than an empty string.
        assertNull(AppPrefs.getInstance(RuntimeEnvironment.getApplication()).getPrefs().getString("print_header", null));
    }

    @Test
    public void unsavedReceiptImageIsNotShared() throws Exception {
        // Every insert into this provider returns null.
        Robolectric.setupContentProvider(FullMediaProvider.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TransactionDetailsActivity activity = openDone(this);
        clickMenu(activity, R.string.share);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        waitFor(share::isFinishing);
        // The result intent exists but carries no image_uri when the insert fails.
        assertNull(shadowOf(share).getResultIntent().getStringExtra("image_uri"));
    }
}
