/*
 * Builds a themed context for a view from its attributes. wrapContext reads an overlay theme from
 * the b_2.F attribute, wraps the context in it, then applies the view's own theme on top so that
 * theme wins over the overlay. Both readers obtain a TypedArray, read resource ids where 0 means
 * unset, and recycle the array before returning.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import app.res.b_2;

public class ThemeOverlays {

    private static final int[] themeAttrs = {android.R.attr.theme, b_2.W};
    private static final int[] overlayAttrs = {b_2.F};

    private static int readThemeAttr(Context context, AttributeSet attributeSet) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, themeAttrs);
        // Index 0 is android:theme and index 1 is b_2.W, matching the order of themeAttrs.
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        int resourceId2 = obtainStyledAttributes.getResourceId(1, 0);
        obtainStyledAttributes.recycle();
        // android:theme takes precedence; e.g. 0 for android:theme with b_2.W set returns the
        // b_2.W id, and both unset returns 0.
        return resourceId == 0 ? resourceId2 : resourceId;
    }

    private static int readStyleAttr(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        // The default style attribute and default style resource let a style supply the overlay
        // when the view's own attributes do not.
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, overlayAttrs, defStyleAttr, defStyleRes);
        int resourceId = obtainStyledAttributes.getResourceId(0, 0);
        obtainStyledAttributes.recycle();
        return resourceId;
    }

    // Wraps the context in the overlay theme unless it is already applied
    public static Context wrapContext(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int readStyleAttr = readStyleAttr(context, attributeSet, defStyleAttr, defStyleRes);
        // No second wrapper is added when the context already uses this exact theme resource, so
        // repeated calls do not stack wrappers.
        boolean alreadyWrapped = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == readStyleAttr;
        if (readStyleAttr == 0 || alreadyWrapped) {
            return context;
        }
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, readStyleAttr);
        int readThemeAttr = readThemeAttr(context, attributeSet);
        if (readThemeAttr != 0) {
            // Applied with force true so the view's own theme overrides matching values from the
            // overlay.
            contextThemeWrapper.getTheme().applyStyle(readThemeAttr, true);
        }
        return contextThemeWrapper;
    }
}
