/*
 * Builds a themed context for a view from its attributes. wrapContext reads an overlay theme from
 * materialThemeOverlay, wraps the context in it, then applies the view's own theme on top so that
 * theme wins over the overlay. Both readers obtain a TypedArray, read resource ids where 0 means
 * unset, and recycle the array before returning.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class ThemeOverlays {

    private static final int[] themeAttrs = {android.R.attr.theme, R.attr.theme};
    private static final int[] overlayAttrs = {R.attr.materialThemeOverlay};

    private static int readThemeAttr(Context context, AttributeSet attributeSet) {
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, themeAttrs);
        // Index 0 is android:theme and index 1 is app:theme, matching the order of themeAttrs.
        int androidThemeId = attributes.getResourceId(0, 0);
        int appThemeId = attributes.getResourceId(1, 0);
        attributes.recycle();
        // android:theme takes precedence; e.g. 0 for android:theme with app:theme set returns the
        // app:theme id, and both unset returns 0.
        return androidThemeId == 0 ? appThemeId : androidThemeId;
    }

    private static int readStyleAttr(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        // The default style attribute and default style resource let a style supply the overlay
        // when the view's own attributes do not.
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, overlayAttrs, defStyleAttr, defStyleRes);
        int overlayThemeId = attributes.getResourceId(0, 0);
        attributes.recycle();
        return overlayThemeId;
    }

    // Wraps the context in the overlay theme unless it is already applied
    public static Context wrapContext(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int overlayThemeId = readStyleAttr(context, attributeSet, defStyleAttr, defStyleRes);
        // No second wrapper is added when the context already uses this exact theme resource, so
        // repeated calls do not stack wrappers.
        boolean alreadyWrapped = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == overlayThemeId;
        if (overlayThemeId == 0 || alreadyWrapped) {
            return context;
        }
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, overlayThemeId);
        int viewThemeId = readThemeAttr(context, attributeSet);
        if (viewThemeId != 0) {
            // Applied with force true so the view's own theme overrides matching values from the
            // overlay.
            contextThemeWrapper.getTheme().applyStyle(viewThemeId, true);
        }
        return contextThemeWrapper;
    }
}
