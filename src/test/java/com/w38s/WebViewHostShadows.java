package com.w38s;

import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's WebView has no WebView package behind it: androidx.webkit finds the API 33 darkening feature
 * in the framework but sets it only through a WebView package, and the framework's own method only throws.
 * These shadows (robolectric.properties) stand for that package: the setting reaches WebSettings and is kept.
 */
public final class WebViewHostShadows {

    private WebViewHostShadows() {
    }

    @Implements(WebSettingsCompat.class)
    public static class Compat {
        @Implementation
        protected static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow) {
            settings.setAlgorithmicDarkeningAllowed(allow);
        }
    }

    @Implements(WebSettings.class)
    public static class Settings {
        private boolean algorithmicDarkeningAllowed;

        @Implementation(minSdk = 33)
        protected void setAlgorithmicDarkeningAllowed(boolean allow) {
            algorithmicDarkeningAllowed = allow;
        }

        @Implementation(minSdk = 33)
        protected boolean isAlgorithmicDarkeningAllowed() {
            return algorithmicDarkeningAllowed;
        }
    }
}
