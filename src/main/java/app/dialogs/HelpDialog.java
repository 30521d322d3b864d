/*
 * Shows a help page in a bottom sheet with a WebView. showHelp inflates the layout, sets it as
 * content and shows the sheet. The WebView is set up and loaded only in the show listener, so
 * loading starts once the sheet is on screen. Its client keeps navigation on the help page itself,
 * hands other links to AppPrefs.openUrl, and answers HTTP auth from the page's own host with
 * stored credentials. It dismisses the sheet when the main frame fails, and swaps the progress bar
 * for the WebView when a page finishes.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mocipay.v2.R;

import app.model.AppPrefs;

public class HelpDialog extends BottomSheetDialog {

    /**
     * Used to inflate the layout, look up AppPrefs and configure the WebView.
     */
    Activity activity;

    public HelpDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    private void setupWebView(WebView webView, AppPrefs appPrefs, String page, ProgressBar progressBar, DialogInterface dialogInterface) {

        // Lets the window resize for the soft keyboard rather than the keyboard covering fields in
        // the page.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                // Failures of subresources such as images are ignored; only a failed top-level
                // load closes the sheet.
                if (request.isForMainFrame()) {
                    dismiss();
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

                // Credentials go only to the host of the help page's absolute URL, compared
                // case-insensitively; any other host, or a null host from an unparseable URL, gets
                // the default handling.
                String homeHost = Uri.parse(appPrefs.toAbsoluteUrl(page)).getHost();
                if (homeHost != null && homeHost.equalsIgnoreCase(host)) {
                    handler.proceed(appPrefs.getUsername(), appPrefs.getToken());
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

                if (request.isForMainFrame()) {
                    dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Only the help page itself loads here; any other link is opened outside the dialog
                String urlHome = appPrefs.toAbsoluteUrl(page).toLowerCase();
                // Both sides get a trailing slash so the same page matches with or without it,
                // e.g. "base/help" becomes "base/help/" and equals a home of "base/help/"; only
                // the clicked URL is lowercased at the comparison.
                if(!urlHome.endsWith("/")) {
                    urlHome += "/";
                }
                if(!url.endsWith("/")) {
                    url += "/";
                }
                if(url.toLowerCase().equals(urlHome)) {
                    return false;
                }
                // Closes the sheet before opening the link; returning true stops the WebView from
                // loading it itself.
                dismiss();
                appPrefs.openUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the spinner and reveals the page once loading completes.
                progressBar.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        });
        // The client is set before loadUrl so the very first navigation already goes through it.
        appPrefs.configureWebView(activity, webView);
        // Loads the auto-login URL from AppPrefs, while the link and auth checks above use
        // toAbsoluteUrl(page).
        webView.loadUrl(appPrefs.buildAutoLoginUrl(page));
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void showHelp(String page) {

        AppPrefs appPrefs = AppPrefs.getInstance(activity);

        View view = View.inflate(activity, R.layout.custom_help_dialog, null);

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        WebView webView = view.findViewById(R.id.webView);

        setContentView(view);
        // setupWebView needs getWindow and a shown sheet, so it runs from the show listener.
        setOnShowListener(di -> setupWebView(webView, appPrefs, page, progressBar, di));
        show();
    }
}
