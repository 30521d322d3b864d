/*
 * Stand-in for com.google.android.gms.safetynet.SafetyNet (Play services SafetyNet, which needs
 * Google's servers and a device with Play services): hands out the SafetyNetClient stand-in.
 */
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {

    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
