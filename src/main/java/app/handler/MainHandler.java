/*
 * Handler bound to the Looper it is given, so work posted to it runs on that Looper's thread.
 */
package app.handler;

import android.os.Handler;
import android.os.Looper;

public final class MainHandler extends Handler {
    public MainHandler(Looper looper) {
        super(looper);
    }
}
