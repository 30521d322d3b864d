/*
 * Base for the app's screens: it sets the night mode from the system setting and the stored app
 * theme before the activity is created, installs the default font through ViewPump and
 * Calligraphy, and caches a bold typeface for menus and tabs. For screens not in exemptActivities
 * it also runs a PIN lock. When the app goes to the background, the process-wide observer records
 * the time and registers lockReceiver. When the app returns after more than five minutes with an
 * app PIN set, the observer broadcasts LOCK_SCREEN, and lockReceiver turns that into a PinActivity
 * launch. Activity results and permission prompts drop the receiver so those round trips do not
 * lock.
 */
package com.w38s;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mocipay.v2.R;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.Arrays;

import app.model.AppPrefs;

import app.core.FontSpan;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public abstract class BaseActivity extends AppCompatActivity {
    protected Context context;
    protected AppPrefs session;

    protected DefaultLifecycleObserver lifecycleObserver;
    /**
     * Null on exempt screens, which makes unregisterLockReceiver a no-op there.
     */
    BroadcastReceiver lockReceiver;
    BottomSheetDialog bottomSheet;

    /**
     * Epoch seconds at which the app last went to the background; 0 means it has not gone there
     * since this screen was created, or that a lock check already consumed the value.
     */
    long lastActiveTime = 0;
    String[] exemptActivities = new String[] {
            StartupActivity.class.getName(),
            LoginActivity.class.getName(),
            RegisterActivity.class.getName(),
            VerificationsActivity.class.getName(),
            PasswordActivity.class.getName(),
            ExitActivity.class.getName(),
            PinActivity.class.getName(),
            EmailVerificationActivity.class.getName(),
            PhoneVerificationActivity.class.getName(),
            KtpVerificationActivity.class.getName(),
    };

    private void registerLockObserver() {
        lifecycleObserver = new DefaultLifecycleObserver() {
            @Override
            public void onStart(LifecycleOwner owner) {
                // Example: with the app stopped at second t, a return at t+301 locks, while one at
                // t+300 does not. Without an app PIN, or inside the window, the receiver is
                // unregistered instead.
                if (lastActiveTime != 0) {
                    long now = System.currentTimeMillis() / 1000;
                    // lock again after more than five minutes away
                    if ((now - lastActiveTime) > 5*60) {
                        lastActiveTime = 0;

                        String pinApp = session.getPinApp();

                        if (!pinApp.isEmpty())
                            LocalBroadcastManager.getInstance(context)
                                    .sendBroadcast(new Intent("LOCK_SCREEN")
                                            .putExtra("pin", pinApp)
                                            .putExtra("activity", context.getClass().getName())
                                    );
                        else unregisterLockReceiver();
                    } else unregisterLockReceiver();
                }
            }

            @Override
            public void onStop(LifecycleOwner owner) {
                // prevent set pin on bottom sheet
                if (bottomSheet == null || !bottomSheet.isShowing()) {
                    lastActiveTime = System.currentTimeMillis() / 1000;
                    LocalBroadcastManager.getInstance(context).registerReceiver(lockReceiver, new IntentFilter("LOCK_SCREEN"));
                }
            }

            @Override
            public void onDestroy(LifecycleOwner owner) {
                if (lifecycleObserver != null) {
                    ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
                    unregisterLockReceiver();
                }
            }

            @Override
            public void onResume(LifecycleOwner owner) {
            }

            @Override
            public void onCreate(LifecycleOwner owner) {
            }

            @Override
            public void onPause(LifecycleOwner owner) {
            }
        };
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        //use calligraphy library to change font
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    private Typeface typeface;
    /**
     * Spans the whole title with the bold typeface; the span is inclusive at both ends, so text
     * added at either edge keeps the font.
     */
    public void applyMenuFont(MenuItem menuItem) {
        SpannableString spannableString = new SpannableString(menuItem.getTitle());
        spannableString.setSpan(new FontSpan("", getBoldTypeface()), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        menuItem.setTitle(spannableString);
    }

    /**
     * Loaded from the asset path named in a string resource once per activity, then reused.
     */
    public Typeface getBoldTypeface() { // Cache
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_bold));
        }
        return typeface;
    }

    public void unregisterLockReceiver() {
        if (lockReceiver != null)
            LocalBroadcastManager.getInstance(BaseActivity.this.context)
                    .unregisterReceiver(BaseActivity.this.lockReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //prevent set pin on setResult
        unregisterLockReceiver();
    }

    /**
     * Reacts to a system day/night switch while the app runs. Only when no app theme is chosen (id
     * 0), the resource app_theme disagrees with the new system mode and disabled_restart is not
     * yet set, it sets that flag, relaunches StartupActivity in a fresh task and ends the process
     * so the theme is rebuilt. The flag limits this to a single restart.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int currentNightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;

        boolean systemDarkOn = currentNightMode == Configuration.UI_MODE_NIGHT_YES;

        String detectedThemeMode = getString(R.string.app_theme);

        if (session.getPrefs().getInt("app_theme_id", 0) != 0) return;

        if ((detectedThemeMode.equals("dark") && systemDarkOn) || (detectedThemeMode.equals("light") && !systemDarkOn)) return;

        if (session.getPrefs().getBoolean("disabled_restart", false)) return;

        session.getPrefs().edit().putBoolean("disabled_restart", true).apply();

        Intent intent = new Intent(context, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        Runtime.getRuntime().exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;

        session = AppPrefs.getInstance(this);

        boolean systemDarkOn = (getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Traced through the branches below: a light system with theme 2 forces dark, a dark
        // system with theme 1 forces light, and every other pairing follows the system.
        int appThemeId = session.getPrefs().getInt("app_theme_id", 0);

        // Pick the night mode from the system setting and the chosen app theme
        if (!systemDarkOn && appThemeId == 2) {
            //Force night mode
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if (!systemDarkOn || appThemeId != 1) {
            //Force change theme
            AppCompatDelegate.setDefaultNightMode(systemDarkOn ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            //Force change theme
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // The mode is set and applied before super.onCreate, so the first inflation already uses
        // it.
        getDelegate().applyDayNight();



        super.onCreate(savedInstanceState);

        // Makes the regular font the default for views inflated through the ViewPump wrapper
        // installed in attachBaseContext.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath(getString(R.string.font))
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        // disabled for some activties
        if (!Arrays.asList(exemptActivities).contains(context.getClass().getName())) {
            // While registered, receives LOCK_SCREEN and starts PinActivity, passing on the PIN
            // and the locked screen's class name.
            lockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    startActivity( new Intent(context, PinActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra("pin", intent.getStringExtra("pin"))
                            .putExtra("activity", intent.getStringExtra("activity")));
                }
            };

            registerLockObserver();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the process lifecycle never sends destroy: the screen's own end lets its observer go
        if (lifecycleObserver != null) {
            lifecycleObserver.onDestroy(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        unregisterLockReceiver();
    }
}
