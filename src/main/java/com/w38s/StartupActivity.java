/*
 * Startup screen that gates entry behind a PIN, downloads the app's startup data and then routes
 * the user to the next screen. onCreate binds the views, reads any routing extras into action and
 * data, and fetches a push token if none is stored. Every path then reaches setupPinScreen. That
 * method either checks the PIN against the server or against a locally stored one, and may skip
 * the PIN entirely. A correct PIN leads through showContent to a single batched "get" request
 * whose results are written to the session. openNextScreen then starts the routed screen, or shows
 * a remote splash image before opening the home screen.
 */
package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.core.ApiClient;
import app.core.ToastHelper;
import app.dialogs.AlertDialogBuilder;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mocipay.v2.R;
import com.mukesh.OtpView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.w38s.services.W38sService;

import java.util.Map;

import ui.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the session and context fields of BaseActivity; every screen change here calls
 * finish() alongside startActivity, so this screen never stays on the back stack after routing.
 */
public class StartupActivity extends BaseActivity {

    /**
     * Three overlapping areas whose visibility is switched as the flow moves on: the splash image,
     * the PIN entry and the progress bar.
     */
    RelativeLayout splashLayout, pinLayout;
    ImageView splashImage;
    /**
     * Container whose measured size is sent with the startup request.
     */
    LinearLayout contentLayout;
    ProgressBar progressBar;
    /**
     * Routing target and its argument, taken from the launch intent in onCreate; openNextScreen
     * uses them only when both are non-null.
     */
    String action, data;
    // Picasso holds its target weakly: the screen keeps the splash loader, which keeps it
    SplashLoader splashLoader;

    // pin workflow
    private void startPinFlow() {
        // The stored-token path, the token-received path and the token-failure path all converge
        // here, so the PIN screen is set up exactly once per launch.
        setupPinScreen();
    }

    /**
     * Before the first layout pass the container reports width 0, so the request waits until the
     * view is measured.
     */
    private void loadStartupDataAfterLayout() {
        if (contentLayout.getWidth() != 0) {
            loadStartupData(contentLayout.getWidth(), contentLayout.getHeight());
        } else {
            // If the width is still zero after a layout pass, the listener stays registered and
            // checks again on the next pass.
            contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    if (contentLayout.getWidth() != 0) {

                        // Removed before loading so that later layout passes do not send the
                        // request a second time.
                        contentLayout.getViewTreeObserver().
                                removeOnGlobalLayoutListener(this);

                        loadStartupData(
                                contentLayout.getWidth(),
                                contentLayout.getHeight()
                        );
                    }
                }
            });
        }
    }

    /**
     * Sends one "get" request that bundles several named sub-requests and stores each part of the
     * reply in the session before routing on.
     */
    private void loadStartupData(int screenWidth, int screenHeight) {

        Map<String, String> map = session.buildRequestParams();

        map.put("requests[0]", "products");
        map.put("requests[1]", "main_page");

        // Regions are asked for only when none are cached, which is why the reply handler treats
        // "regional" as optional.
        if (session.getRegions().size() == 0) {
            map.put("requests[2]", "regional");
        }

        map.put("requests[3]", "product_layout");
        map.put("requests[4]", "payments");
        map.put("requests[6]", "max_cart_item");
        map.put("requests[7]", "config");
        map.put("requests[9]", "top_menu");
        map.put("requests[10]", "bottom_menu");
        // The measured content size travels with the splash sub-request, for example 1080 by 1920
        // as two decimal strings.
        map.put("requests[splash_screen][screen_width]", String.valueOf(screenWidth));
        map.put("requests[splash_screen][screen_height]", String.valueOf(screenHeight));

        new ApiClient(this).request(session.buildApiUrl("get"), map, new ApiClient.ApiCallback() {

            @Override
            public void onSuccess(String message) {

                // These three stores are cleared on every transport-level success, before the
                // success flag is read, so an error reply or a parse failure leaves them empty
                // instead of holding older values.
                session.clearMainPageData();
                session.clearProducts();
                session.clearPaymentData();

                try {

                    JSONObject json = new JSONObject(message);

                    // getBoolean throws JSONException when the key is absent, which sends control
                    // to the catch block and opens the next screen without a splash.
                    if (json.getBoolean("success")) {

                        // main page
                        session.saveMainPage(
                                json.getJSONObject("main_page")
                                        .getJSONArray("results")
                        );

                        // products
                        session.saveProducts(
                                json.getJSONObject("products")
                                        .getJSONArray("results")
                        );

                        // regional
                        if (json.has("regional")) {

                            // Present only when regions were requested or the server sent them
                            // anyway.
                            session.saveRegions(
                                    json.getJSONObject("regional")
                                            .getJSONArray("results")
                            );
                        }

                        // menu
                        if (json.has("other_menu")) {

                            // Kept as the raw JSON text of the results array under a preference
                            // key.
                            session.getPrefs().edit()
                                    .putString(
                                            "other_menu",
                                            json.getJSONObject("other_menu")
                                                    .getJSONArray("results")
                                                    .toString()
                                    ).apply();
                        }

                        // Stored only when the menu's own success flag is true; otherwise the old
                        // value is removed, so a menu the server withdrew does not linger.
                        if (json.has("top_menu") &&
                                json.getJSONObject("top_menu")
                                        .getBoolean("success")) {

                            session.getPrefs().edit()
                                    .putString(
                                            "custom_top_menu",
                                            json.getJSONObject("top_menu")
                                                    .getJSONObject("results")
                                                    .toString()
                                    ).apply();

                        } else {

                            session.getPrefs().edit()
                                    .remove("custom_top_menu")
                                    .apply();
                        }

                        // Same rule as the top menu: saved on its own success flag, removed
                        // otherwise.
                        if (json.has("bottom_menu") &&
                                json.getJSONObject("bottom_menu")
                                        .getBoolean("success")) {

                            session.getPrefs().edit()
                                    .putString(
                                            "custom_bottom_menu",
                                            json.getJSONObject("bottom_menu")
                                                    .getJSONObject("results")
                                                    .toString()
                                    ).apply();

                        } else {

                            session.getPrefs().edit()
                                    .remove("custom_bottom_menu")
                                    .apply();
                        }

                        // Receives the whole reply object.
                        session.saveConfig(json);

                        // layout
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                            // On API level N and above the server's layout string is used when
                            // present. Below N the layout is always "list", whatever the server
                            // sends.
                            if (json.has("product_layout")) {

                                session.saveProductLayout(
                                        json.getJSONObject("product_layout")
                                                .getString("result")
                                );

                            } else {

                                session.saveProductLayout("list");
                            }

                        } else {

                            session.saveProductLayout("list");
                        }

                        // splash
                        SplashData splash = null;

                        // A splash is built only when its block exists and reports success;
                        // otherwise splash stays null and routing goes straight to home.
                        if (json.has("splash_screen") &&
                                json.getJSONObject("splash_screen")
                                        .getBoolean("success")) {

                            JSONObject splashJson =
                                    json.getJSONObject("splash_screen")
                                            .getJSONObject("results");

                            splash = new SplashData();

                            splash.setImageUrl(
                                    session.resolveUrl(
                                            splashJson.getString("image_url")
                                    )
                            );

                            // Seconds the splash stays visible; onLoaded multiplies it by 1000 for
                            // the delay.
                            splash.setTimeout(
                                    splashJson.getInt("timeout")
                            );

                            // Read as an int and widened to the long field.
                            splash.setExpired(
                                    splashJson.getInt("expired")
                            );
                        }

                        // Payments are required. A missing key here, or in main_page or products
                        // above, throws. The catch block then skips the remaining saves and opens
                        // the next screen.
                        session.savePayments(
                                json.getJSONObject("payments")
                                        .getJSONArray("results")
                        );

                        // Reached only after all required parts have been saved.
                        openNextScreen(splash);

                    } else {

                        if (json.has("error_code") &&
                                json.getString("error_code")
                                        .equals("unverified")) {

                            // An unverified account gets a warning toast, and the verification
                            // screen is opened without finishing this one.
                            ToastHelper.makeToast(
                                    context,
                                    json.getString("message"),
                                    Toast.LENGTH_SHORT,
                                    ToastHelper.TYPE_WARNING
                            ).show();

                            startActivity(
                                    new Intent(
                                            context,
                                            VerificationsActivity.class
                                    )
                            );

                        } else if (json.getString("message")
                                .startsWith("Token tidak benar")) {

                            // Blanking the token makes the next launch fail the token check in
                            // setupPinScreen and go straight to login.
                            session.saveToken("");

                            goToLogin();

                        } else {

                            // Any other server error blocks with a dialog that cannot be
                            // cancelled, offering only exit or re-login.
                            new AlertDialogBuilder(context)
                                    .setMessage(json.getString("message"))
                                    .setCancelable(false)
                                    .setNegativeButton(
                                            R.string.exit,
                                            (dialog, which) ->
                                                    ExitActivity.exit(context)
                                    )
                                    .setPositiveButton(
                                            R.string.relogin,
                                            (dialog, which) ->
                                                    goToLogin()
                                    )
                                    .setTitle(R.string.error)
                                    .show();
                        }
                    }

                } catch (JSONException e) {

                    // A malformed reply still lets the user in with whatever the session held,
                    // just with no splash.
                    openNextScreen(null);
                }
            }

            // Transport failure: exit is always offered.
            @Override
            public void onFailure(String message) {

                AlertDialogBuilder d =
                        new AlertDialogBuilder(context);

                d.setTitle(R.string.error);
                d.setMessage(message);

                d.setNegativeButton(
                        R.string.exit,
                        (dialog, which) -> ExitActivity.exit(context)
                );

                // Continuing is offered only when regions are already cached, so a first launch
                // that fails has exit as its only choice.
                if (session.getRegions().size() > 0) {

                    d.setPositiveButton(
                            R.string.keep_logged_in,
                            (dialog, which) ->
                                    openNextScreen(null)
                    );
                }

                // Without a cancellable dialog the back key cannot dismiss it and leave the user
                // on an empty loading screen.
                d.setCancelable(false);

                d.create().show();
            }
        });
    }

    /**
     * Decides the next screen: an explicit action wins; without one, a valid splash is shown
     * before home, otherwise home opens at once.
     */
    private void openNextScreen(SplashData splash) {

        Intent nextIntent;

        // check service
        if ((Boolean) session.getConfigValue(
                "custom_contact_list",
                false
        )) {

            // The background service starts only when the config flag is true. The default false
            // covers a config without the key.
            startService(
                    new Intent(
                            context,
                            W38sService.class
                    )
            );
        }

        // intent handling
        if (action != null && data != null) {

            // Webview and popup actions open home with the startup flag plus the action's extra
            // and return at once. Unlike the plain home path, none of these intents carry
            // FLAG_ACTIVITY_CLEAR_TASK.
            switch (action) {

                case "webview":

                    startActivity(
                            new Intent(context, HomeActivity.class)
                                    .putExtra("startup", true)
                                    .putExtra("webview", data)
                    );

                    finish();

                    return;

                case "popup":

                    startActivity(
                            new Intent(context, HomeActivity.class)
                                    .putExtra("startup", true)
                                    .putExtra("popup", data)
                    );

                    finish();

                    return;

                case "popup_webview":

                    startActivity(
                            new Intent(context, HomeActivity.class)
                                    .putExtra("startup", true)
                                    .putExtra(
                                            "popup_webview",
                                            data
                                    )
                    );

                    finish();

                    return;

                case "deposit_details":

                    finish();

                    // The data string is parsed into an int id, so "42" becomes the int extra 42.
                    nextIntent = new Intent(
                            context,
                            DepositDetailsActivity.class
                    ).putExtra(
                            "id",
                            Integer.parseInt(data)
                    );
                    break;

                case "transaction_details":

                    finish();

                    nextIntent = new Intent(
                            context,
                            TransactionDetailsActivity.class
                    ).putExtra(
                            "id",
                            Integer.parseInt(data)
                    );
                    break;

                default:

                    // An unknown action string still lands on home with the startup flag.
                    finish();

                    nextIntent = new Intent(
                            context,
                            HomeActivity.class
                    ).putExtra("startup", true);
            }

        } else {

            // splash
            if (splash != null) {

                // Only reached when no action and data were supplied, so deep links never show the
                // remote splash.
                splashLoader =
                        new SplashLoader(splash);

                splashLoader.setListener(
                        new SplashListener() {

                            @Override
                            public void onLoaded(
                                    Bitmap bitmap,
                                    int timeout,
                                    long exp
                            ) {

                                // Shows the downloaded image, fades it in over 300 ms and hides
                                // the progress bar and PIN area. It then waits timeout seconds
                                // before going home; a timeout of 3 waits 3000 ms.
                                splashImage.setImageBitmap(bitmap);

                                splashLayout.setBackgroundColor(
                                        getResources()
                                                .getColor(
                                                        R.color.colorPrimary
                                                )
                                );

                                splashLayout.setVisibility(
                                        View.VISIBLE
                                );

                                splashImage.animate()
                                        .setDuration(300)
                                        .alpha(1f)
                                        .start();

                                progressBar.setVisibility(
                                        View.GONE
                                );

                                pinLayout.setVisibility(
                                        View.GONE
                                );

                                new Handler().postDelayed(
                                        this::finishToHome,
                                        timeout * 1000L
                                );
                            }

                            @Override
                            public void onFinished() {

                                // Called when the image is empty, expired or failed to load, so
                                // home opens without delay.
                                finishToHome();
                            }

                            private void finishToHome() {

                                // Clearing the task makes home the only screen left, so back from
                                // home does not return here.
                                finish();

                                startActivity(
                                        new Intent(
                                                context,
                                                HomeActivity.class
                                        )
                                                .putExtra(
                                                        "startup",
                                                        true
                                                )
                                                .addFlags(
                                                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                )
                                );
                            }
                        });

                // From here navigation belongs to the listener callbacks, hence the return that
                // skips the shared startActivity below.
                splashLoader.load();
                return;
            }

            // No splash: home opens immediately with the task cleared.
            finish();

            nextIntent = new Intent(
                    context,
                    HomeActivity.class
            )
                    .putExtra("startup", true)
                    .addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                    );
        }

        startActivity(nextIntent);
    }

    /**
     * Leaves the stored session untouched and simply replaces this screen with the login screen.
     */
    private void goToLogin() {
        finish();

        startActivity(
                new Intent(this, LoginActivity.class)
        );
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The view lookups below require this content view.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.startup_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        progressBar = findViewById(R.id.progressBar);
        splashLayout = findViewById(R.id.splashLayout);
        pinLayout = findViewById(R.id.pinLayout);
        splashImage = findViewById(R.id.imageView);
        contentLayout = findViewById(R.id.linear);

        // Looks up a bundled drawable named "splash" at runtime; 0 means the app has none, and the
        // progress bar stays visible instead.
        int splashImageId = this.getResources().getIdentifier("splash", "drawable", this.getPackageName());

        if (splashImageId != 0) {
            Drawable splashImageDrawable = ContextCompat.getDrawable(context, splashImageId);
            splashImage.setImageDrawable(splashImageDrawable);

            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.VISIBLE);
        }

        // Explicit routing extras take priority over the fallbacks below.
        action = getIntent().getStringExtra("action");
        data = getIntent().getStringExtra("data");

        // Runs on every launch: the location prompt is marked rejected, the PIN lock flag is
        // cleared and the restart marker is dropped.
        session.getPrefs().edit().putBoolean("share_location_rejected", true)
                .putBoolean("pin_locked", false)
                .remove("disabled_restart").apply();

        // Cached testimonial and contact list entries are dropped on each start.
        session.getPrefs().edit().remove("testimonial_alert")
                .remove("contact_list").apply();

        // Without an explicit action, the first matching extra in this order decides. Extras
        // holding both deposit_id and webview route to deposit details. getStringExtra returns
        // null when an extra is not a String, which leaves data null and skips the action routing.
        if (action == null && getIntent().getExtras() != null) {
            if (getIntent().hasExtra("transaction_id")) {
                action = "transaction_details";
                data = getIntent().getStringExtra("transaction_id");
            } else if (getIntent().hasExtra("deposit_id")) {
                action = "deposit_details";
                data = getIntent().getStringExtra("deposit_id");
            } else if (getIntent().hasExtra("webview")) {
                action = "webview";
                data = getIntent().getStringExtra("webview");
            } else if (getIntent().hasExtra("popup_webview")) {
                action = "popup_webview";
                data = getIntent().getStringExtra("popup_webview");
            } else if (getIntent().hasExtra("popup")) {
                action = "popup";
                data = getIntent().getStringExtra("popup");
            }
        }

        // A token is requested only when none is stored. Success and failure both continue to the
        // PIN flow, so a failed request only leaves the token empty.
        if (session.getFcmToken().isEmpty()) {
            // need token

            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(new OnSuccessListener<String>() {
                        @Override
                        public void onSuccess(String token) {

                            onTokenReceived(token);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                            onTokenFailed(e);
                        }
                    });
        } else {
            // pin validation
            startPinFlow();
        }
    }

    private void onTokenReceived(String token) {

        // Saved before the PIN flow so that later requests built from the session can include it.
        session.saveFcmToken(token);

        startPinFlow();
    }

    private void onTokenFailed(Exception e) {

        // The failure is ignored and startup carries on without a push token.
        startPinFlow();
    }

    /**
     * Common exit of every PIN path that succeeds: shows progress and hides the other two areas
     * before the startup data request.
     */
    private void showContent() {

        //show loading

        progressBar.setVisibility(View.VISIBLE);
        // Also hides the bundled splash drawable that onCreate may have shown.
        splashLayout.setVisibility(View.GONE);
        pinLayout.setVisibility(View.GONE);

        loadStartupDataAfterLayout();
    }

    // pin screen

    private void setupPinScreen() {

        // Read before the login check; used only in the local branch.
        String pin = session.getPinApp();

        // safety check
        if (session.getToken().isEmpty() || session.getUsername().isEmpty()) {

            // kalau ternyata belum login -> ke login
            goToLogin();
            // Without a token and username there is no session to unlock, so neither PIN mode is
            // set up.
            return;
        }

        // Server mode: the entered PIN goes to the API, and the box count comes from the session's
        // maximum PIN length.
        if (session.usesServerPin()) {

            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.GONE);
            pinLayout.setVisibility(View.VISIBLE);

            // set title
            TextView title = findViewById(R.id.title);
            title.setText(R.string.pin);

            TextView messageView = findViewById(R.id.message);
            messageView.setText(R.string.please_verify_pin);
            messageView.setVisibility(View.VISIBLE);

            // otp view
            OtpView otpView = findViewById(R.id.otp_view);
            otpView.setItemCount(session.getMaxPinLength());
            otpView.requestFocus();

            // A filled box row and the keyboard's Done key both lead to validatePin.
            otpView.setOtpCompletionListener(code -> onPinCompleted(otpView, code));

            otpView.setOnEditorActionListener((v, actionId, event) -> onPinEditorAction(otpView, v, actionId, event));

            MaterialButton mask = findViewById(R.id.maskButton);
            mask.setOnClickListener(v -> toggleOtpMaskFromPin(mask, otpView, v));

            // Keeps the keyboard open and resizes the layout so the PIN boxes stay above it.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );

            View close = findViewById(R.id.close);
            // Close exits the whole app instead of skipping the PIN.
            close.setOnClickListener(this::onPinCloseClick);

            View forgotPin = findViewById(R.id.forgot_pin);
            forgotPin.setOnClickListener(this::showForgotPinDialog);

        } else {

            // Local mode with no stored PIN skips the PIN screen and loads data directly, leaving
            // any bundled splash in place.
            if (pin.isEmpty()) {

                // fallback kalau pin kosong
                loadStartupDataAfterLayout();
                return;
            }

            progressBar.setVisibility(View.GONE);
            splashLayout.setVisibility(View.GONE);
            pinLayout.setVisibility(View.VISIBLE);

            // verify PIN lokal
            TextView message = findViewById(R.id.error);

            OtpView otpView = findViewById(R.id.otp_view);
            // The box count equals the stored PIN's length, so a PIN "1234" gives four boxes and
            // completion fires after the fourth digit.
            otpView.setItemCount(pin.length());
            otpView.requestFocus();

            // The PIN, the view and the error label are captured here so verifyPin needs no
            // fields.
            otpView.setOtpCompletionListener(code -> verifyPin(pin, otpView, message, code));

            MaterialButton mask = findViewById(R.id.maskButton);
            mask.setOnClickListener(v -> toggleOtpMask(mask, otpView, v));

            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );

            View close = findViewById(R.id.close);
            close.setOnClickListener(this::onCloseClick);

            View forgotPin = findViewById(R.id.forgot_pin);
            forgotPin.setOnClickListener(this::showResetPinDialog);
        }
    }

    /**
     * Compares the entered code to the stored PIN by exact string equality.
     */
    private void verifyPin(String pin, OtpView otpView, TextView textMessage, String code) {

        if (code.equals(pin)) {

            // hide keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // The keyboard is hidden first; showContent then runs 200 ms later.
            if (imm != null) {
                imm.hideSoftInputFromWindow(otpView.getWindowToken(), 0);
            }

            // lanjut
            new Handler().postDelayed(StartupActivity.this::showContent, 200);

        } else {

            // pin salah
            otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            // Wrong PIN: red text and error boxes are shown, reset after 500 ms. The error label
            // shakes and is hidden after 1500 ms.
            otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view_error));

            new Handler().postDelayed(() -> resetOtpView(otpView), 500);

            textMessage.setVisibility(View.VISIBLE);

            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
            textMessage.startAnimation(shake);

            new Handler().postDelayed(() -> hideErrorView(textMessage), 1500);
        }
    }


    // validate pin with api

    private void validatePin(OtpView otpView, String pin) {

        // The loading dialog cannot be cancelled, so no second PIN can be sent while a check is
        // running; both callbacks dismiss it.
        LoadingDialog dialog = new LoadingDialog.ProgressDialogBuilder(context)
                .setMessage(getString(R.string.please_wait_))
                .setCancelable(false).build();
        dialog.show();

        Map<String, String> map = session.buildRequestParams();
        // The entered PIN is added to the standard session parameters for the "validate-pin" call.
        map.put("pin", pin);

        new ApiClient(this).request(session.buildApiUrl("validate-pin"), map,
                new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String message) {

                       dialog.dismiss();

                        try {

                            JSONObject json = new JSONObject(message);

                            // Only a true success flag unlocks the app; any other reply shows the
                            // server's message with the same red-then-reset timing as a local
                            // mismatch.
                            if (json.getBoolean("success")) {

                                showContent();
                            } else {
                                TextView textMessage = findViewById(R.id.error);

                                otpView.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                                otpView.setItemBackground(ContextCompat.getDrawable(StartupActivity.this, R.drawable.otp_view_error));

                                new Handler().postDelayed(() -> resetOtpView(otpView), 500);

                                textMessage.setText(json.getString("message"));
                                textMessage.setVisibility(View.VISIBLE);

                                Animation shake = AnimationUtils.loadAnimation(StartupActivity.this, R.anim.shake);
                                textMessage.startAnimation(shake);

                                new Handler().postDelayed(() -> hideErrorView(textMessage), 1500);
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON clears the input and shows the
                            // parser's message as an error toast.
                            otpView.setText("");
                            ToastHelper.makeToast(context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        dialog.dismiss();
                        // Transport failure also clears the boxes so the user can type again.
                        otpView.setText("");
                        ToastHelper.makeToast(context, error, Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
                    }
                });
    }

    /**
     * The current button label is the only state: a label equal to the "show" string, ignoring
     * case, reveals the digits; any other label masks them again.
     */
    private void toggleOtpMask(MaterialButton mask, OtpView otpView, View v) {

        CharSequence text = mask.getText();

        if (text.toString().equalsIgnoreCase(getString(R.string.show))) {
            // A null masking character shows the digits as typed.
            otpView.setMaskingChar(null);
            mask.setText(R.string.hide);
        } else {
            otpView.setMaskingChar("\u25CF");
            mask.setText(R.string.show);
        }
    }

    /**
     * Undoes the error styling from a wrong PIN and empties the boxes for a new try.
     */
    private void resetOtpView(OtpView otpView) {
        otpView.setText("");
        otpView.setTextColor(getResources().getColor(R.color.colorPrimary));
        otpView.setItemBackground(ContextCompat.getDrawable(context, R.drawable.otp_view));
    }

    /**
     * The shake is cleared first so that a running animation does not keep drawing the label after
     * it is hidden.
     */
    private static void hideErrorView(TextView message) {
        message.clearAnimation();
        message.setVisibility(View.GONE);
    }

    private void onCloseClick(View view) {
        // Exits the app from the local PIN screen.
        ExitActivity.exit(context);
    }

    /**
     * Local mode's forgot-PIN dialog; the only way past the PIN is to log in again.
     */
    private void showResetPinDialog(View view) {
        new AlertDialogBuilder(context)
                .setTitle(R.string.forgot_pin)
                .setMessage(getString(R.string.reset_pin_message))
                .setPositiveButton(R.string.relogin, (dialog, which) -> onResetPinRelogin(dialog, which))
                .setNegativeButton(R.string.cancel, StartupActivity::onResetPinCancel)
                .show();
    }

    /**
     * Opens login without changing the stored token or PIN in this method.
     */
    private void onResetPinRelogin(DialogInterface dialog, int which) {

        finish();

        startActivity(new Intent(context, LoginActivity.class));
    }

    /**
     * Empty body: cancel runs no extra action.
     */
    private static void onResetPinCancel(DialogInterface dialog, int which) {
    }


    private void onPinCompleted(OtpView otpView, String text) {
        // Fires when every box is filled; the IME Done key can send the same PIN again.
        validatePin(otpView, text);
    }

    private boolean onPinEditorAction(OtpView otpView, TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Done with fewer than four characters does nothing, so three digits plus Done is
            // ignored. Returning false lets the default editor handling run as well.
            if (otpView.getText() != null && otpView.getText().length() >= 4) {
                validatePin(otpView, otpView.getText().toString());
            }
        }

        return false;
    }

    /**
     * Server-mode copy of toggleOtpMask with the same label-based switching.
     */
    private void toggleOtpMaskFromPin(MaterialButton mask, OtpView otpView, View v) {

        CharSequence text = mask.getText();

        if (text.toString().equalsIgnoreCase(getString(R.string.show))) {
            otpView.setMaskingChar(null);
            mask.setText(R.string.hide);
        } else {
            otpView.setMaskingChar("\u25CF");
            mask.setText(R.string.show);
        }
    }

    private void onPinCloseClick(View view) {
        // Exits the app from the server PIN screen.
        ExitActivity.exit(context);
    }

    /**
     * Server mode's forgot-PIN dialog, offering re-login or cancel.
     */
    private void showForgotPinDialog(View view) {
        new AlertDialogBuilder(context)
                .setTitle(R.string.forgot_pin)
                .setMessage(getString(R.string.reset_pin_message))
                .setPositiveButton(R.string.relogin, (dialog, which) -> onForgotPinRelogin(dialog, which))
                .setNegativeButton(R.string.cancel, StartupActivity::onForgotPinCancel)
                .show();
    }

    private void onForgotPinRelogin(DialogInterface dialog, int which) {

        // Finishes this screen before opening login, as in the local-mode dialog.
        finish();

        startActivity(new Intent(context, LoginActivity.class));
    }

    /**
     * Empty body: cancel runs no extra action.
     */
    private static void onForgotPinCancel(DialogInterface dialog, int which) {
    }

    /**
     * Splash settings parsed from the startup reply: an image URL already passed through
     * resolveUrl, a display time in seconds and an expiry.
     */
    private static class SplashData {

        private String imageUrl;
        private int timeout;
        private long expired;

        long getExpired() {
            return expired;
        }

        String getImageUrl() {
            return imageUrl;
        }

        int getTimeout() {
            return timeout;
        }

        void setExpired(long expired) {
            this.expired = expired;
        }

        void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        void setTimeout(int timeout) {
            this.timeout = timeout;
        }
    }

    /**
     * Each load() ends in exactly one call: onLoaded when the image arrives, onFinished when it is
     * skipped or fails.
     */
    interface SplashListener {
        void onLoaded(Bitmap bitmap, int timeout, long exp);
        void onFinished();
    }

    /**
     * Static nested class with no direct reference to the activity; it reaches the screen only
     * through its listener. setListener must be called before load(), since every path of load()
     * calls the listener.
     */
    static class SplashLoader {
        private final SplashData splash;
        private SplashListener listener;
        /**
         * Holds the Target given to Picasso for as long as this loader is alive.
         */
        private Target target;

        SplashLoader(SplashData splash) {
            this.splash = splash;
        }

        void setListener(SplashListener listener) {
            this.listener = listener;
        }

        /**
         * Loads only with a non-empty URL and an expiry of 0 or one not yet passed. With expired
         * 1000, a clock at 999 seconds loads the image, while 1001 goes straight to onFinished.
         */
        void load() {
            // expired is a unix timestamp in seconds; 0 means it never expires
            if (!splash.getImageUrl().isEmpty() && ((splash.getExpired() == 0) || (splash.getExpired() >= (System.currentTimeMillis() / 1000)))) {
                // The Target is stored in the field in the same expression that hands it to
                // Picasso.
                Picasso.get().load(splash.getImageUrl()).into(target = new Target() {
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        // A failed download skips the splash and lets the listener go home.
                        listener.onFinished();
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Hands the listener the bitmap, the timeout and the expiry together.
                        listener.onLoaded(bitmap, splash.getTimeout(), splash.getExpired());
                    }
                });
            } else {
                listener.onFinished();
            }
        }
    }
}
