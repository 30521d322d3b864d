package com.w38s;

import com.mocipay.v2.R;

/** Verifies the account's e-mail address with a code that the server sends to it (see PhoneVerificationActivity). */
public class EmailVerificationActivity extends PhoneVerificationActivity {

    @Override
    String getVerificationType() {
        return "email";
    }

    @Override
    int getLayoutId() {
        return R.layout.email_verification_activity;
    }
}
