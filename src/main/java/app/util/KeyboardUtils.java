/*
 * Reports keyboard show and hide to one listener by comparing, on each global layout of the
 * content view, the visible window frame with the root view's height; the frame and last state
 * live inside the layout listener, so each call tracks its own state.
 */
package app.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardUtils {
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    // The keyboard counts as shown when it covers more than this part of the screen
    private static final double KEYBOARD_MIN_HEIGHT_RATIO = 0.15;

    public static void addVisibilityListener(Activity activity, VisibilityListener listener) {
        final View root = activity.findViewById(android.R.id.content);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect frame = new Rect();
            private boolean wasVisible = false;

            @Override
            public void onGlobalLayout() {
                root.getWindowVisibleDisplayFrame(frame);
                int screenHeight = root.getRootView().getHeight();
                // The covered part is root height minus frame height: height 2000 with frame 1400
                // gives 600, above 300 (0.15 × 2000), so the keyboard counts as shown.
                boolean visible = screenHeight - frame.height() > screenHeight * KEYBOARD_MIN_HEIGHT_RATIO;
                if (visible != wasVisible) {
                    wasVisible = visible;
                    listener.onVisibilityChanged(visible);
                }
            }
        });
    }
}
