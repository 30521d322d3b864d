/*
 * Exposes methods to JavaScript running in a WebView, so page scripts can open app screens, show
 * dialogs, toasts and bottom sheets, and read settings and stored favorites. All work goes through
 * the host activity given at construction, which is the context for intents, views and database
 * access. Methods marked for JavaScript are called off the UI thread, so the dialog, sheet and
 * toast methods post their work through runOnUiThread. The navigation methods start activities
 * directly. The private helpers build the dialog and sheet views after that hop.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mocipay.v2.R;
import com.w38s.BlogSinglePostActivity;
import com.w38s.DepositDetailsActivity;
import com.w38s.ExitActivity;
import com.w38s.LoginActivity;
import com.w38s.ProductDetailsActivity;
import com.w38s.TransactionDetailsActivity;

import app.dialogs.AlertDialogBuilder;
import app.dialogs.PinEditBlocker;

import app.model.AppPrefs;

import org.json.JSONArray;

public class JsBridge
{
    /**
     * Context for every intent, view inflation and dialog, and the target of each runOnUiThread
     * call.
     */
    private final Activity activity;
    /**
     * Fetched once here; several methods call AppPrefs.getInstance directly instead of using this
     * field.
     */
    private final AppPrefs settings;

    public JsBridge( Activity hostActivity )
    {
        activity = hostActivity;
        settings = AppPrefs.getInstance( hostActivity );
    }

    /**
     * Both are empty button handlers, so pressing the close buttons runs no code of its own here.
     */
    private static void dismissDialog( DialogInterface dialog, int which ){}
    private static void closeDialog( DialogInterface dialog, int which ){}

    /**
     * Must run on the UI thread because it inflates and shows views; callers reach it through
     * runOnUiThread. The layout's own footer and button are hidden and the builder's positive
     * button is used instead, with the dialog built as non-cancelable.
     */
    private void showErrorDialog( String title, String alertType, String message )
    {
        View view = View.inflate( activity, R.layout.dialog_error, null );

        RelativeLayout headerLayout = view.findViewById( R.id.header );
        TextView titleTextView = view.findViewById( R.id.title );
        View footerLayout = view.findViewById( R.id.footer );

        titleTextView.setText( title );
        footerLayout.setVisibility( View.GONE );

        ImageView icon = view.findViewById( R.id.icon );
        int resId;

        // Maps the type to a header colour and icon. "info" and any unknown type share the info
        // style, and a null type throws NullPointerException from the string switch.
        switch( alertType )
        {
            case "success":
                headerLayout.setBackgroundColor( activity.getResources().getColor( R.color.success ) );
                resId = R.drawable.ic_check_black_24dp;
                break;

            case "warning":
                headerLayout.setBackgroundColor( activity.getResources().getColor( R.color.warning ) );
                resId = R.drawable.ic_warning_black_24dp;
                break;

            case "error":
                headerLayout.setBackgroundColor( activity.getResources().getColor( R.color.danger ) );
                resId = R.drawable.ic_close_black_24dp;
                break;

            case "info":
            default:
                headerLayout.setBackgroundColor( activity.getResources().getColor( R.color.info ) );
                resId = R.drawable.ic_info_outline_black_24dp;
                break;
        }

        icon.setImageResource( resId );

        TextView messageView = view.findViewById( R.id.message );
        messageView.setText( message );

        View button = view.findViewById( R.id.button );
        button.setVisibility( View.GONE );

        AlertDialogBuilder builder = new AlertDialogBuilder( activity );

        builder.setView( view )
            .withCancelable( false )
            .withPositiveButton( R.string.close, ( dialog, which ) -> closeDialog( dialog, which ) )
            .show();
    }

    /**
     * A non-cancelable sheet is left only by handing off to ExitActivity.exit, so the close button
     * never just hides it.
     */
    private void onSheetCloseClicked( boolean cancelable, BottomSheetDialog dialog, View view )
    {
        if( cancelable )
        {
            dialog.dismiss();
        }
        else
        {
            ExitActivity.exit( activity );
        }
    }

    private void setupBottomSheet( View view, ImageButton closeButton, boolean cancelable, DialogInterface dialogInterface )
    {
        // Runs from the show listener, after the dialog exists, so the bottom sheet container can
        // be looked up. Its peek height is set to the content view's height. If the container is
        // missing, only the close button is wired.
        BottomSheetDialog dialog = ( BottomSheetDialog )dialogInterface;
        FrameLayout bottomSheet = ( FrameLayout )dialog.findViewById( R.id.design_bottom_sheet );

        if( bottomSheet != null )
        {
            BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from( bottomSheet );
            bottomSheetBehavior.setPeekHeight( view.getHeight() );
        }

        closeButton.setOnClickListener( v -> onSheetCloseClicked( cancelable, dialog, v ) );
    }

    private void showBottomSheet( String title, String url, boolean cancelable )
    {
        final View view = View.inflate( activity, R.layout.webapp_bottomsheetdialog, null );
        final ImageButton closeButton = view.findViewById( R.id.close );

        TextView titleView = view.findViewById( R.id.title );
        titleView.setText( title );

        WebView webView = view.findViewById( R.id.webView );

        webView.setWebViewClient( new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url ) { return true; }
        } );

        // Content comes through AppPrefs.loadHtmlContent with the given url instead of a direct
        // loadUrl.
        settings.loadHtmlContent( activity, webView, url );

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog( activity );
        // This flag also decides what the close button does in onSheetCloseClicked.
        bottomSheetDialog.setCancelable( cancelable );
        bottomSheetDialog.setContentView( view );

        bottomSheetDialog.setOnShowListener( dialogInterface -> setupBottomSheet( view, closeButton, cancelable, dialogInterface ) );
        bottomSheetDialog.show();
    }

    @JavascriptInterface
    public void blogSinglePostPage( int id )
    {
        Intent intent = new Intent( activity, BlogSinglePostActivity.class );
        intent.putExtra( "id", id );
        activity.startActivity( intent );
    }

    @JavascriptInterface
    public void depositDetailsPage( int id )
    {
        Intent intent = new Intent( activity, DepositDetailsActivity.class );
        intent.putExtra( "id", id );
        activity.startActivity( intent );
    }

    @JavascriptInterface
    public void editPin()
    {
        PinEditBlocker resetPinBlocker = new PinEditBlocker( activity );
        resetPinBlocker.onPinEditClicked();
    }

    @JavascriptInterface
    public String getAppPackageName()
    {
        return "com.example.wallet";
    }

    @JavascriptInterface
    public int getAppVersionCode()
    {
        return 230426;
    }

    @JavascriptInterface
    public String getAppVersionName()
    {
        return "23.04.26";
    }

    /**
     * Returns each favorites row's voucher_id as a JSON array string, ordered by last_order and
     * then by id descending, for example "[12,7]"; an empty table gives "[]". A new helper and
     * database handle are opened on each call and closed before returning. The loop is driven by
     * the row count, so moveToFirst on an empty cursor has no effect.
     */
    @JavascriptInterface
    @SuppressLint( "Range" )
    public String getFavorites()
    {
        JSONArray array = new JSONArray();

        AppDbHelper appDbHelper = new AppDbHelper( activity );
        SQLiteDatabase readableDatabase = appDbHelper.getReadableDatabase();

        Cursor cursor = readableDatabase.rawQuery( "select * from favorites order by last_order, id desc", null );
        int count = cursor.getCount();
        cursor.moveToFirst();

        for( int i = 0; i < count; ++i )
        {
            array.put( cursor.getInt( cursor.getColumnIndex( "voucher_id" ) ) );
            cursor.moveToNext();
        }

        cursor.close();
        readableDatabase.close();
        return array.toString();
    }

    @JavascriptInterface
    public String getLatitude()
    {
        return AppPrefs.getInstance( activity ).getPrefs().getString( "latitude", "" );
    }

    @JavascriptInterface
    public String getLongitude()
    {
        return AppPrefs.getInstance( activity ).getPrefs().getString( "longitude", "" );
    }

    @JavascriptInterface
    public boolean isDarkMode()
    {
        return AppPrefs.getInstance( activity ).isDarkTheme();
    }

    @JavascriptInterface
    public void loginPage()
    {
        Intent intent = new Intent( activity, LoginActivity.class );
        activity.startActivity( intent );
    }

    @JavascriptInterface
    public void openURL( String url )
    {
        settings.openUrl( settings.toAbsoluteUrl( url ) );
    }

    @JavascriptInterface
    public void orderPage( String productId )
    {
        Intent intent = AppPrefs.getInstance( activity ).createOrderIntent();
        intent.putExtra( "product_id", productId );
        activity.startActivity( intent );
    }

    @JavascriptInterface
    public void orderPage( String productId, int providerId )
    {
        Intent intent = AppPrefs.getInstance( activity ).createOrderIntent();
        intent.putExtra( "product_id", productId );
        intent.putExtra( "provider_id", providerId );
        activity.startActivity( intent );
    }

    @JavascriptInterface
    public void orderPage( String productId, int providerId, String accountNumber )
    {
        Intent intent = AppPrefs.getInstance( activity ).createOrderIntent();
        intent.putExtra( "product_id", productId );
        intent.putExtra( "provider_id", providerId );
        // The account number is stored under the "phone" key.
        intent.putExtra( "phone", accountNumber );
        activity.startActivity( intent );
    }

    @JavascriptInterface
    public void orderPage( String productId, int providerId, String accountNumber, String customerId )
    {
        Intent intent = AppPrefs.getInstance( activity ).createOrderIntent();
        intent.putExtra( "product_id", productId );
        intent.putExtra( "provider_id", providerId );
        intent.putExtra( "phone", accountNumber );
        intent.putExtra( "customer_id", customerId );
        activity.startActivity( intent );
    }

    @JavascriptInterface
    public void productDetailsPage( int id )
    {
        Intent intent = new Intent( activity, ProductDetailsActivity.class );
        intent.putExtra( "id", id );
        activity.startActivity( intent );
    }

    @JavascriptInterface
    public void showAlert( String title, String text )
    {
        AlertDialogBuilder builder = new AlertDialogBuilder( activity );
        activity.runOnUiThread( () -> builder.setTitle( title ).withCancelable( false ).setMessage( text )
            .withPositiveButton( R.string.close, ( dialog, which ) -> dismissDialog( dialog, which ) ).show() );
    }

    @JavascriptInterface
    public void showAlert( String title, String message, String type )
    {
        // The argument order differs: message is second here but third in showErrorDialog's
        // signature.
        activity.runOnUiThread( () -> showErrorDialog( title, type, message ) );
    }

    @JavascriptInterface
    public void showBottomSheetDialog( String title, String url )
    {
        // Defaults to a cancelable sheet.
        showBottomSheetDialog( title, url, true );
    }

    @JavascriptInterface
    public void showBottomSheetDialog( String title, String url, boolean cancelable )
    {
        activity.runOnUiThread( () -> showBottomSheet( title, url, cancelable ) );
    }

    @JavascriptInterface
    public void showToast( String type, String message )
    {
        int toastType;

        switch( type )
        {
            case "success":
            {
                toastType = ToastHelper.TYPE_SUCCESS;
                break;
            }

            case "info":
            {
                toastType = ToastHelper.TYPE_INFO;
                break;
            }

            case "warning":
            {
                toastType = ToastHelper.TYPE_WARNING;
                break;
            }

            case "error":
            {
                toastType = ToastHelper.TYPE_ERROR;
                break;
            }

            default:
            {
                toastType = ToastHelper.TYPE_DEFAULT;
                break;
            }
        }

        activity.runOnUiThread( () -> ToastHelper.makeToast( activity, message, Toast.LENGTH_SHORT, toastType ).show() );
    }

    @JavascriptInterface
    public void transactionDetailsPage( int id )
    {
        Intent intent = new Intent( activity, TransactionDetailsActivity.class );
        intent.putExtra( "id", id );
        activity.startActivity( intent );
    }
}
