/*
 * Stand-in for com.google.android.gms.safetynet.SafetyNetClient (Play services SafetyNet; its
 * reCAPTCHA check needs Google's servers and a device with Play services). verifyWithRecaptcha
 * runs no challenge: it completes at once with a fresh token made of the site key and a random
 * nonce, so the app's flow (token in, request sent to the server) runs unchanged.
 */
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class SafetyNetClient {

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        if (siteKey == null || siteKey.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("site key must not be empty"));
        }
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse(siteKey + ":" + UUID.randomUUID()));
    }
}
