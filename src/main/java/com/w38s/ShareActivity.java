/*
 * Builds a receipt from intent extras into a layout, draws that layout onto a bitmap, saves the
 * bitmap as a PNG and finishes with RESULT_OK, adding the image's URI as the "image_uri" extra
 * when saving produced one. onCreate fills the views, and captureLayout then draws and saves the
 * result. saveBitmap writes through MediaStore into Pictures/<package> on Android 10 and above,
 * and into a package-named folder at the external storage root below that.
 */
package com.w38s;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mocipay.v2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.core.ToastHelper;
import app.model.AppPrefs;
import app.model.Receipt;

public class ShareActivity extends Activity {
    String fileName;
    String price;
    String header;
    String footer;
    boolean printLogo;
    Receipt details;
    
    /**
     * Draws the content view at its current width and height onto a new ARGB_8888 bitmap; it has
     * to run after layout, because a zero width or height makes createBitmap throw.
     */
    private void captureLayout(LinearLayout content) {
        content.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        content.draw(canvas);
        content.setDrawingCacheEnabled(false);

        Intent result = new Intent();
        Uri uri = saveBitmap(fileName, bitmap);
        if (uri != null) {
            result.putExtra("image_uri", uri.toString());
        }
        // RESULT_OK is returned whether or not saving worked, so the caller has to check for the
        // "image_uri" extra.
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Returns the image's URI, or null when no MediaStore entry could be created or the directory
     * could not be made. A URI can also be returned with no stream opened if opening the file
     * failed after it was created.
     */
    private Uri saveBitmap(String filename, Bitmap bitmap) {
        Uri uri = null;
        FileOutputStream fileOutputStream = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();
            ContentValues contentValue = new ContentValues();
            contentValue.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            contentValue.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // The relative path places the image in a subfolder of Pictures named after the
            // package.
            contentValue.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getPackageName());
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValue);
            try {
                if (uri != null) {
                    fileOutputStream = (FileOutputStream) resolver.openOutputStream(uri);

                    if (fileOutputStream != null) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Below Android 10 the file goes into a package-named folder at the external storage
            // root, and any existing file with the same name is deleted first.
            File fileDirectory = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName());
            File file = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/" + filename);
            boolean isDirectoryCreated = fileDirectory.exists() || fileDirectory.mkdir();
            if (isDirectoryCreated) {
                if (file.exists()) {
                    file.delete();
                }
                try {
                    fileOutputStream = new FileOutputStream(file);
                    // The returned URI is the plain file path parsed as a Uri, so it has no
                    // scheme.
                    uri = Uri.parse(file.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // When the directory cannot be created, an error toast is shown and null is
                // returned, so the result carries no image.
                android.widget.Toast toast = ToastHelper.makeToast(getApplicationContext(), "Gagal membuat direktori.", android.widget.Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR);
                toast.show();
                return null;
            }
        }


        if (fileOutputStream != null && uri != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            try {
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return uri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must supply "data" and "footer", which are dereferenced below; "print_logo"
        // defaults to false.
        header = getIntent().getStringExtra("header");
        footer = getIntent().getStringExtra("footer");
        fileName = getIntent().getStringExtra("file_name");
        price = getIntent().getStringExtra("harga");
        printLogo = getIntent().getBooleanExtra("print_logo", false);
        details = (Receipt) getIntent().getSerializableExtra("data");
        setContentView(R.layout.transaction_details_share);

        AppPrefs.getInstance(this);
        ImageView logo = findViewById(R.id.logo);
        if (printLogo) {
            logo.setVisibility(View.VISIBLE);
        } else {
            logo.setVisibility(View.GONE);
        }

        TextView headerText = findViewById(R.id.header);
        headerText.setText(header);

        TextView textView = findViewById(R.id.date);
        textView.setText(details.getDate());

        textView = findViewById(R.id.title);
        textView.setText(details.getTitle());

        // The subtitle view is hidden when the receipt has a null or empty subtitle.
        if (details.getSubtitle() == null || details.getSubtitle().isEmpty()) {
            textView = findViewById(R.id.subtitle);
            textView.setVisibility(View.GONE);
        } else {
            textView = findViewById(R.id.subtitle);
            textView.setText(details.getSubtitle());
        }

        LinearLayout body = findViewById(R.id.body);
        // Each item is a pair: index 0 is the label and index 1 the value, in which every
        // "{HARGA}" is replaced by the price extra. For example, "Total {HARGA}" with price "5000"
        // shows "Total 5000".
        for (int i = 0; i < details.getItems().size(); i++) {
            View bodyItem = View.inflate(this, R.layout.share_list, null);
            textView = bodyItem.findViewById(R.id.text);
            textView.setText(details.getItems().get(i)[0]);

            textView = bodyItem.findViewById(R.id.text2);
            textView.setText(details.getItems().get(i)[1].replace("{HARGA}", price));

            body.addView(bodyItem);
        }

        if (!details.getSerialNumber().isEmpty()) {
            TextView serialNumberLabel = findViewById(R.id.serialNumberLabel);
            serialNumberLabel.setText(details.getSerialNumberLabel());

            serialNumberLabel = findViewById(R.id.sn);
            serialNumberLabel.setText(details.getSerialNumber());
        } else {
            // With an empty serial number, the label's parent LinearLayout is hidden as a whole
            // rather than just the label.
            View serialNumber = findViewById(R.id.serialNumberLabel);
            ((LinearLayout) serialNumber.getParent()).setVisibility(View.GONE);
        }

        if (!footer.isEmpty()) {
            TextView footerText = findViewById(R.id.footer);
            footerText.setText(footer);
        } else {
            View footerText = findViewById(R.id.footer);
            footerText.setVisibility(View.GONE);
        }

        textView = findViewById(R.id.message);
        textView.setText(details.getMessage());

        final LinearLayout content = findViewById(R.id.content);
        // Posting defers the capture until the content has been measured and laid out, so it has a
        // non-zero size to draw.
        content.post(() -> captureLayout(content));
    }
}
