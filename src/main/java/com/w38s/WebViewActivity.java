/*
 * Hosts a WebView for pages on the app's own host or on the hosts listed in AppPrefs.trustedHosts,
 * and sends every other link to an external browser. onCreate checks the start URL, may route it
 * through the auto-login builder and sets up the bottom menu; loadWebPage then installs
 * PageClient, ChromeClient and the JavaScript bridge. Each navigation passes through handleUrl,
 * which updates the bottom-menu highlight and may replace the page with a native screen. Page
 * scripts can ask for a contact, a barcode or a date, and each answer is written into the page
 * element whose id is held in targetFieldId.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.Toolbar;

import app.dialogs.AlertDialogBuilder;
import app.model.AppPrefs;
import app.core.BottomNavHelper;
import app.core.NavigationHelper;
import app.core.ToastHelper;

import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mocipay.v2.R;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class WebViewActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    
    
    /**
     * Used only as the permission request code for the camera, so it is checked in
     * onRequestPermissionsResult and never stored in pendingAction.
     */
    final int REQUEST_CAMERA = 3;
    final int ACTION_RELOAD = 1;

    /**
     * Serves both as the contacts permission request code and as a pendingAction value.
     */
    final int ACTION_PICK_CONTACT = 2;
    
    final int ACTION_FILE_CHOOSER = 3;
    WebView webView;
    boolean loadFailed, autoLogin=false;
    LinearLayout errorLayout;
    Toolbar toolbar;
    ProgressBar progressBar;
    /**
     * Tells handleActivityResult which request the shared pickerLauncher result belongs to; the
     * initial 0 matches no branch, so a result that arrives first is ignored.
     */
    int pendingAction=0;
    ZXingScannerView barcodeView;
    /**
     * targetFieldId is one shared slot, so if a second picker request comes in before the first
     * one is answered, both answers go to the newest id.
     */
    String appHost, targetFieldId;
    BottomNavigationView bottomNav;
    BottomSheetDialog scannerSheet;
    /**
     * These are the bottom bar's original tints, saved so handleUrl can restore them after it has
     * flattened them.
     */
    ColorStateList textTint, iconTint;
    /**
     * Holds the WebView's pending file-chooser callback until a result or a new chooser request
     * answers it.
     */
    ValueCallback<Uri[]> filePathCallback;

    /**
     * Stays null unless the custom_bottom_menu preference exists and parses; handleUrl skips menu
     * highlighting while it is null.
     */
    JSONObject customMenu;
    
    ActivityResultLauncher<Intent> pickerLauncher;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null) { getSupportActionBar().setDisplayHomeAsUpEnabled(true); }
        // One launcher serves both the contact picker and the file chooser. It must be registered
        // here, before the activity starts.
        pickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), 
                    this::handleActivityResult
                );
        session.ensurePermissions();
        progressBar = findViewById(R.id.progressBar);
        appHost = session.getHost();
        
        CookieManager mgr = CookieManager.getInstance(); 
        // Clears every cookie on each create and ignores the completion callback, so the web
        // session relies on the auto-login URL below rather than on stored cookies.
        mgr.removeAllCookies(WebViewActivity::onCookiesRemoved); mgr.setAcceptCookie(true);
        
        bottomNav = findViewById(R.id.navigation_bottom);
        textTint = bottomNav.getItemTextColor();
        iconTint = bottomNav.getItemIconTintList();
        
        // The extra defaults to true, so auto-login and the bottom menu are on unless a caller
        // passes false.
        autoLogin = getIntent().getBooleanExtra("autologin", true);

        if (!(Boolean)session.getConfigValue("hide_bottom_menu", false) && autoLogin) {
             Menu menu = bottomNav.getMenu();
             menu.findItem(R.id.navb_home).setChecked(true);
             if (session.getPrefs().getString("custom_bottom_menu", null) != null) {
                 try {
                    customMenu = new JSONObject(session.getPrefs().getString("custom_bottom_menu", "{}"));
                    BottomNavHelper.setupBottomNav(context, bottomNav, customMenu);
                 } catch (JSONException e) { e.printStackTrace(); }
             }
             for (int i = 0; i < menu.size(); i++) {
                 MenuItem mi = menu.getItem(i);
                 applyMenuFont(mi);
             }
        } else {
            // Without the bottom menu, the toolbar's navigation button works as back, and the up
            // arrow is turned off.
            toolbar.setNavigationOnClickListener(WebViewActivity.this::onNavigationClicked);
            if (getSupportActionBar()!=null) { getSupportActionBar().setDisplayHomeAsUpEnabled(false); }
            bottomNav.setVisibility(View.GONE);
        }
        
        // webView must be assigned before the null-URL check below, because onBackPressed calls
        // webView.canGoBack.
        webView = findViewById(R.id.webView);
        errorLayout = findViewById(R.id.errorLayout);
        String passedUrl = getIntent().getStringExtra("url");
        if (null==passedUrl) { onBackPressed(); return; }
        Uri uri = Uri.parse(passedUrl);
        if (uri.getHost() == null || (!uri.getHost().toLowerCase().replaceFirst("^www\\.", "").equals(appHost)
                && !Arrays.asList(AppPrefs.trustedHosts).contains(uri.getHost().toLowerCase().replaceFirst("^www\\.", ""))
        )) { openInBrowser(uri); return; }
       
       // The URL is wrapped only when its path does not already name the autologin endpoint, so an
       // autologin link is not wrapped twice.
       if (autoLogin && (uri.getPath() == null || !uri.getPath().toLowerCase().contains("/api/v2/autologin"))) {
            passedUrl = session.buildAutoLoginUrl(passedUrl);
        }
        loadWebPage(passedUrl);
        
    }

    @SuppressLint("SetJavaScriptEnabled") private void loadWebPage(String url) {
        webView.setWebViewClient(new PageClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); settings.setUserAgentString("WebView");
        
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        
        // Page scripts reach the JsBridge methods under the global name "w38s".
        webView.addJavascriptInterface(new JsBridge(this), "w38s");
        webView.setDownloadListener((u, s, c, m, i) -> onDownloadRequested(u, s, c, m, i));
        // Force dark follows the system night mode only when the WebView supports it; any other
        // uiMode value leaves the setting unchanged.
        if (androidx.webkit.WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            int modeFlag = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            switch(modeFlag){
                case android.content.res.Configuration.UI_MODE_NIGHT_NO:
                case android.content.res.Configuration.UI_MODE_NIGHT_UNDEFINED:
                    androidx.webkit.WebSettingsCompat.setForceDark(settings, androidx.webkit.WebSettingsCompat.FORCE_DARK_OFF);
                    break;
                case android.content.res.Configuration.UI_MODE_NIGHT_YES:
                    androidx.webkit.WebSettingsCompat.setForceDark(settings, androidx.webkit.WebSettingsCompat.FORCE_DARK_ON);
                    break;
            }
        }
        webView.setWebChromeClient(new ChromeClient());
        webView.loadUrl(url);
        // The refresh button sits on the error layout that PageClient shows after a failed load.
        findViewById(R.id.buttonRefresh).setOnClickListener(WebViewActivity.this::onRefreshClicked);
    }
    

    /**
     * A download is not handled inside the app. The progress bar is cleared, this screen backs
     * out, and the URL goes to whatever app handles ACTION_VIEW.
     */
    private void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        hideProgress(); onBackPressed();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private static void onCookiesRemoved(Boolean hasRemovedCookies) {
    }

    /**
     * Goes back through the WebView's own history first and only leaves the activity when there is
     * none left.
     */
    @Override public void onBackPressed() { if (webView.canGoBack()) { webView.goBack(); } else { super.onBackPressed(); } }

    private void onNavigationClicked(View v) { onBackPressed(); }

    private void openInBrowser(Uri uri) {
        onBackPressed();
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
    
    private void onRefreshClicked(View v) {
        // An indeterminate bar means the API 24 shouldOverrideUrlLoading started a navigation that
        // has not finished yet, so a reload is refused with a toast.
        if (progressBar.isIndeterminate()) { ToastHelper.makeToast(context, getResources().getString(R.string.please_wait_) , Toast.LENGTH_SHORT, ToastHelper.TYPE_INFO).show(); }
        else { webView.reload(); }
    }

    private class PageClient extends WebViewClient {

        @Override public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // loadFailed is cleared in onPageStarted and set in onReceivedError, so this reflects
            // only the page that just finished. On failure the app name replaces the page title
            // and the error layout replaces the WebView.
            if (loadFailed) { toolbar.setTitle(getString(R.string.app_name)); webView.setVisibility(View.GONE); errorLayout.setVisibility(View.VISIBLE); } else { toolbar.setTitle(view.getTitle()); }
            // A later successful load swaps the two views back.
            hideProgress(); if (!loadFailed && (errorLayout.getVisibility() == View.VISIBLE || webView.getVisibility() == View.GONE)) { errorLayout.setVisibility(View.GONE); webView.setVisibility(View.VISIBLE); }
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadFailed = false;
        }

        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors whose description is "net::ERR_FAILED" do not switch to the error layout; all
            // others record the failure and show the description.
            if (!description.matches("net::ERR_FAILED")) { loadFailed = true;
                TextView message = findViewById(R.id.message); message.setText(description); hideProgress();
            } super.onReceivedError(view, errorCode, description, failingUrl);
        }
        
        /**
         * This API 24 overload shows the loading bar and closes an open scanner sheet before
         * routing. Returning true stops the WebView from loading the URL itself.
         */
        @TargetApi(24) @Override public boolean shouldOverrideUrlLoading(WebView ww, WebResourceRequest req) { progressBar.setIndeterminate(true); progressBar.setVisibility(View.VISIBLE); if (scannerSheet!=null) { scannerSheet.dismiss(); } return handleUrl(req.getUrl()); }
        
        /**
         * The older string-based callback routes the same way but does not show the progress bar.
         */
        @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView ww, String uri) { return handleUrl(Uri.parse(uri)); }
    }
    

    private class ChromeClient extends WebChromeClient {
        
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Location is granted only to origins that pass isAppHost. The last argument, false,
            // means the choice is not remembered, so each new prompt is decided again.
            callback.invoke(origin, origin != null && isAppHost(Uri.parse(origin).getHost()), false);
        }

        
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            Uri origin = request.getOrigin();
            if (origin != null && isAppHost(origin.getHost())) {
                // Every requested resource, such as camera or microphone, is granted as a set to
                // listed origins; all others are denied outright.
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }

        
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            
            // A callback still pending from an earlier chooser is answered with null before it is
            // replaced, because WebView waits for every callback to be answered.
            if (WebViewActivity.this.filePathCallback != null) {
                WebViewActivity.this.filePathCallback.onReceiveValue(null);
                WebViewActivity.this.filePathCallback = null;
            }

            WebViewActivity.this.filePathCallback = filePathCallback;

            // createIntent reflects the page's accept types and options; handleActivityResult
            // returns at most one URI.
            Intent intent = fileChooserParams.createIntent();
            try {
                pendingAction = ACTION_FILE_CHOOSER;
                pickerLauncher.launch(intent);
            } catch (ActivityNotFoundException e) {
                // When no app can handle the intent, returning false hands the request back to the
                // WebView, so the callback is dropped here instead of answered later.
                WebViewActivity.this.filePathCallback = null;
                return false;
            }

            return true;
        }
    }
    
    /**
     * Dispatches on pendingAction, because both kinds of picker share one launcher.
     */
    private void handleActivityResult(ActivityResult result) {
        if (pendingAction == ACTION_RELOAD) {
            if (result.getResultCode() == Activity.RESULT_OK) { webView.reload(); }
        } else if (pendingAction == ACTION_PICK_CONTACT) {
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (null==targetFieldId) { return; }
                Intent data = result.getData();
                if (data == null || data.getData() == null) { return; }
                // The picked URI comes from the Phone table, so its last segment is a Phone._ID,
                // and the query looks up the number for that one row.
                String id = data.getData().getLastPathSegment();
                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, ContactsContract.CommonDataKinds.Phone._ID + "=?", new String[] { id }, null);
                if (null!=cursor) {
                    if (cursor.getCount() > 0) { 
                        cursor.moveToFirst();
                        String phone = normalizePhoneNumber(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        // JSONObject.quote turns the id and the number into JavaScript string
                        // literals. The script sets the element's value and fires a change event
                        // so page listeners react.
                        webView.evaluateJavascript("(function(){var e = document.getElementById(" + JSONObject.quote(targetFieldId) + "); e.value = " + JSONObject.quote(phone) + ";e.dispatchEvent(new Event('change'));})()", null);
                    }
                    cursor.close();
                }
            }
        } else if (pendingAction == ACTION_FILE_CHOOSER) {
            if (filePathCallback == null) return;
            // Cancelling, or returning no data, answers the callback with null, which the WebView
            // treats as no file chosen.
            Uri uri = result.getData() != null && result.getResultCode() == RESULT_OK
                    ? result.getData().getData()
                    : null;
            filePathCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
            filePathCallback = null;
        }
    }

    /**
     * Returns true when the URL has been handled natively or sent elsewhere, and false to let the
     * WebView load it.
     */
    private boolean handleUrl(Uri uri) {
        
        if (customMenu!=null) {
            try {
                // A match moves the highlight to that menu entry with the original tints.
                int selectedIndex = BottomNavHelper.findMenuIndex(context, WebViewActivity.class.getName(), uri.toString(), customMenu.getJSONArray("menu"));
                if (selectedIndex > -1) {
                    bottomNav.setItemIconTintList(iconTint);
                    bottomNav.setItemTextColor(textTint);
                    bottomNav.getMenu().getItem(selectedIndex).setChecked(true);
                } else { 
                    // With no match, every item is set to its default colour, so the checked home
                    // item looks the same as the rest and nothing appears selected.
                    if (iconTint!=null) {
                        bottomNav.setItemIconTintList(ColorStateList.valueOf(iconTint.getDefaultColor()));
                    }
                    if (textTint!=null) {
                        bottomNav.setItemTextColor(ColorStateList.valueOf(textTint.getDefaultColor()));
                    }
                    bottomNav.getMenu().findItem(R.id.navb_home).setChecked(true);
                }
            } catch (JSONException e) { e.printStackTrace(); }
            
        }
        String host = uri.getHost();
        if (host==null) { openInBrowser(uri); return true; }
        host = host.toLowerCase().replaceFirst("^www\\.", "");
        if (!host.equals(appHost) && !Arrays.asList(AppPrefs.trustedHosts).contains(host)) { openInBrowser(uri); return true; }
        // A URL on an allowed host with no path leaves this screen for HomeActivity.
        if (null==uri.getPath()) { onBackPressed(); startActivity(new Intent(context, HomeActivity.class)); return true; }
        // session.resolveIntent gets the full URL and the lowercased path. A non-null intent
        // replaces this activity with a native screen.
        Intent i = session.resolveIntent(uri.toString(), uri.getPath().toLowerCase());
        if (null!=i) { context.startActivity(i); finish(); return true; }
        return false;
    }

    /**
     * Bridge methods are called from the page on a WebView thread, not the UI thread, so anything
     * that shows UI is posted with runOnUiThread.
     */
    private class JsBridge extends app.core.JsBridge {
        JsBridge(Activity host) { super(host); }

        @android.webkit.JavascriptInterface public void pickContact(String id) {
            targetFieldId = id;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without the permission the id is kept and the system request is made;
                // onRequestPermissionsResult opens the picker once it is granted.
                if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, ACTION_PICK_CONTACT); return; }
            }
            launchContactPicker();
        }

        @JavascriptInterface
        public void scanBarcode(String id) {
            targetFieldId = id;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A camera request goes through REQUEST_CAMERA, and onRequestPermissionsResult
                // opens the scanner when it is granted.
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA); return; }
            }
            runOnUiThread(() -> showBarcodeScanner());
        }

        @JavascriptInterface
        public void showCalendar(String id) {
            targetFieldId = id;
            runOnUiThread(() -> showCalendarDialog()); 
        }

        private void showCalendarDialog() {
            CalendarView c = new CalendarView(context);
            Dialog d = new AlertDialogBuilder(context).setView(c).create();
            // The date listener is bound only once the dialog is shown, so dispatchDate can
            // dismiss that same dialog.
            d.setOnShowListener((dialogInterface) -> bindDateListener(c,dialogInterface));
            d.show();
        }

        private void bindDateListener(CalendarView calendarView, DialogInterface dialog) {
            calendarView.setOnDateChangeListener((view, year, month, dayOfMonth) -> dispatchDate(dialog,view,year,month,dayOfMonth));
        }

        private void dispatchDate(DialogInterface dialog, CalendarView view, int year, int month, int dayOfMonth) {
            String d = String.valueOf(dayOfMonth);
            // CalendarView months count from zero, hence the +1. Day 5 with month index 8 becomes
            // "05-09-" followed by the year, in day-month-year order.
            String m = String.valueOf(month+1);
            String y = String.valueOf(year);
            if (d.length() == 1) { d = "0" + d; }
            if (m.length() == 1) { m = "0" + m; }
            String date = d + "-" + m + "-" + y;
            webView.evaluateJavascript("(function(){var e = document.getElementById(" + JSONObject.quote(targetFieldId) + "); e.value = " + JSONObject.quote(date) + ";e.dispatchEvent(new Event('change'));})()", null);
            dialog.dismiss();
        }

    }
    
    private void launchContactPicker() {
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // pendingAction must be set before launch, so the result is routed to the contact branch.
        pendingAction = ACTION_PICK_CONTACT;
        pickerLauncher.launch(i);
    }
    
    /**
     * Clearing indeterminate mode also lets onRefreshClicked reload again.
     */
    private void hideProgress() { progressBar.setIndeterminate(false); progressBar.setVisibility(View.GONE); }

    private boolean isAppHost(String host) {
        if (host == null) { return false; }
        host = host.toLowerCase().replaceFirst("^www\\.", "");
        return host.equals(appHost) || Arrays.asList(AppPrefs.trustedHosts).contains(host);
    }

    public String normalizePhoneNumber(String v) {
        if (!v.isEmpty()) {
            // Every character except digits and dots is removed: "+62 812-34" becomes "6281234",
            // then "0812 34" without the space, that is "081234". Empty input is returned
            // unchanged, and results shorter than three characters skip the prefix rewrite.
            v = v.replaceAll("[^\\d.]", "");
            if (v.length() < 3) { return v; }
            // international "62" prefix becomes the local "0" prefix
            if (v.startsWith("628")) { v = "08" + v.substring(3); }
        }
        return v;
    }
    
    @Override protected void onResume() {
        super.onResume();
        // The camera is released in onPause and restarted here only while a scanner sheet exists.
        if (null!=barcodeView) {
            barcodeView.setResultHandler(this);
            barcodeView.startCamera();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        if (null!=barcodeView) {
            barcodeView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, since each request asks for a single permission.
        if (requestCode == ACTION_PICK_CONTACT) { if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { launchContactPicker();} 
        } else if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { runOnUiThread(() -> showBarcodeScanner()); }
        }
    }

    /**
     * ZXing calls this with the decoded barcode.
     */
    @Override public void handleResult(Result rawResult) {
        String result = rawResult.getText();
        // scanned text is quoted so it cannot break out of the string literal
        webView.evaluateJavascript("(function(){var e = document.getElementById(" + JSONObject.quote(targetFieldId) + "); e.value = " + JSONObject.quote(result) + ";e.dispatchEvent(new Event('change'));})()", null);
        // Dismissing the sheet runs onBottomSheetDismissed, which stops the camera and clears
        // barcodeView.
        if (null!=scannerSheet) { scannerSheet.dismiss(); }
    }

    public void showBarcodeScanner() {
        // The scanner view is created fresh for each sheet and placed inside the inflated layout's
        // content frame. The camera starts only once the sheet is shown.
        View view = View.inflate(context, R.layout.barcode_scanner,null );
        ViewGroup contentFrame = view.findViewById(R.id.content_frame);
        barcodeView = new ZXingScannerView(context);
        contentFrame.addView(barcodeView);
        scannerSheet = new BottomSheetDialog(context);
        scannerSheet.setContentView(view);
        scannerSheet.setOnShowListener((dialog) -> onBottomSheetShown(dialog));
        scannerSheet.setOnDismissListener((dialog) -> onBottomSheetDismissed(dialog));
        scannerSheet.show();
        
    }

    private void onBottomSheetShown(DialogInterface d) {
        FrameLayout bottomSheet = ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            DisplayMetrics m = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(m);
            BottomSheetBehavior<FrameLayout> b = BottomSheetBehavior.from(bottomSheet);
            // Setting the peek height to the full screen height makes the sheet open fully
            // expanded, not half-collapsed.
            b.setPeekHeight(m.heightPixels);
            barcodeView.setResultHandler(this);
            barcodeView.startCamera();
        }
    }

    private void onBottomSheetDismissed(DialogInterface d) {
        // Clearing barcodeView also stops onResume from restarting the camera after the sheet is
        // gone.
        if (barcodeView!=null) { barcodeView.stopCamera(); barcodeView = null; }
    }

    /**
     * Bottom-menu navigation is handed to NavigationHelper with this activity's context.
     */
    public void menuClickListener(MenuItem item) { NavigationHelper.navigateFromBottomMenu(context, item); }
}
