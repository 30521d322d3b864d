/*
 * Stand-in for com.google.android.gms.safetynet.SafetyNetApi (Play services SafetyNet, whose
 * reCAPTCHA check needs Google's servers and a device with Play services, neither of which is
 * here). Only what the app reads: the response of a reCAPTCHA check, holding its token.
 */
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class RecaptchaTokenResponse {
        private final String tokenResult;

        public RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
