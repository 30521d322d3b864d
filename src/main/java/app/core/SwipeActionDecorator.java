/*
 * Paints a background colour, an icon and a text label behind a RecyclerView row while it is
 * swiped, on the canvas given at construction. The constructor captures one frame's canvas, row
 * and swipe offset, the setters or the Builder fill the style fields, and draw() reads them. Only
 * the swipe actionState draws anything; a positive swipeDistance paints the left side from the
 * row's left edge, a negative one paints the right side back from its right edge. Each part is
 * skipped when its field is unset: a transparent colour, icon resource 0, or null or empty text.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeActionDecorator {

    /**
     * Text sizes are kept in their own unit (SP by default) and turned into pixels by
     * TypedValue.applyDimension only when draw() runs, so the current display metrics apply.
     */
    private float rightTextSize = 14;
    private int rightTextUnit = TypedValue.COMPLEX_UNIT_SP;
    private int rightTextColor = Color.DKGRAY;
    private String rightText;
    private Typeface rightTypeface = Typeface.SANS_SERIF;

    private float leftTextSize = 14;
    private int leftTextUnit = TypedValue.COMPLEX_UNIT_SP;
    private int leftTextColor = Color.DKGRAY;
    private String leftText;
    /**
     * Field initializers run in declaration order, so this copies the already-set SANS_SERIF value
     * of rightTypeface.
     */
    private Typeface leftTypeface = rightTypeface;

    /**
     * Color.TRANSPARENT doubles as "no background": draw() skips the background when the colour
     * equals it, so an explicitly transparent colour draws nothing as well.
     */
    private @ColorInt int rightBackgroundColor = Color.TRANSPARENT;
    private @ColorInt int leftBackgroundColor = Color.TRANSPARENT;

    /**
     * A resource id of 0 means no icon; draw() checks for 0 before loading anything.
     */
    private @DrawableRes int rightIconRes = 0;
    private @DrawableRes int leftIconRes = 0;

    /**
     * Null keeps the drawable's own colours; a non-null value is applied with PorterDuff SRC_IN,
     * which recolours the icon's opaque pixels and keeps its alpha.
     */
    private Integer rightIconTint = null;
    private Integer leftIconTint = null;

    /**
     * Per-frame state set once by the constructor; a new decorator is needed for each frame's
     * canvas, row and offset.
     */
    private Context context;
    private Canvas canvas;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder viewHolder;
    private float swipeDistance;
    private float verticalSwipeDistance;
    private int actionState;
    private boolean isCurrentlyActive;
    /**
     * Pixel gap between the row edge and the icon, and between icon and text.
     */
    private int iconPadding;

    private SwipeActionDecorator() {

    }

    public SwipeActionDecorator(Context context,
                                Canvas canvas, RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder,
                                float swipeDistance, float verticalSwipeDistance, int actionState, boolean isCurrentlyActive) {
        this();
        this.context = context;
        this.canvas = canvas;
        this.recyclerView = recyclerView;
        this.viewHolder = viewHolder;
        this.swipeDistance = swipeDistance;
        this.verticalSwipeDistance = verticalSwipeDistance;
        this.actionState = actionState;
        this.isCurrentlyActive = isCurrentlyActive;

        // 16dp becomes pixels by multiplying by the display density and truncating, e.g. 48 pixels
        // at density 3.0.
        float fixedIconPadding = 16;
        this.iconPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                fixedIconPadding, context.getResources().getDisplayMetrics());
    }

    /**
     * Any exception while loading drawables or drawing is printed and swallowed, so one failed
     * frame leaves the caller's drawing untouched.
     */
    public void draw() {
        try {
            if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
                return;
            }

            // Left side: the swiped-away area runs from the row's left edge rightward by the
            // offset.
            if (swipeDistance > 0) {
                if (leftBackgroundColor != Color.TRANSPARENT) {
                    Drawable backgroundDrawable = new ColorDrawable(leftBackgroundColor);
                    // The offset is truncated to whole pixels, e.g. left 0 and swipeDistance 120.7
                    // give a background from 0 to 120.
                    backgroundDrawable.setBounds(
                            viewHolder.itemView.getLeft(),
                            viewHolder.itemView.getTop(),
                            viewHolder.itemView.getLeft() + (int)swipeDistance, viewHolder.itemView.getBottom());
                    backgroundDrawable.draw(canvas);
                }

                // Stays 0 when no icon is drawn, which the text position below uses to drop the
                // icon gap.
                int iconWidth = 0;

                if (leftIconRes != 0 && swipeDistance > iconPadding) {
                    Drawable iconDrawable = ContextCompat.getDrawable(context, leftIconRes);

                    int iconHeight = iconDrawable.getIntrinsicHeight();
                    // Centres the icon vertically in the row, e.g. top 200, bottom 344 and a
                    // 48-pixel icon give 200 + (72 - 24) = 248.
                    int iconTop = viewHolder.itemView.getTop()
                            + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 - iconHeight / 2);

                    // The x range starts at iconPadding in canvas coordinates and spans the icon's
                    // intrinsic width.
                    iconDrawable.setBounds(
                            iconPadding,
                            iconTop,
                            iconPadding + iconDrawable.getIntrinsicWidth(),
                            iconTop + iconDrawable.getIntrinsicHeight());

                    if (leftIconTint != null) {
                        iconDrawable.setColorFilter(leftIconTint, PorterDuff.Mode.SRC_IN);
                    }
                    iconDrawable.draw(canvas);

                    // The text offset is taken from the icon's height, which equals its width only
                    // for a square icon.
                    iconWidth = iconHeight;
                }

                if (leftText != null && leftText.length() > 0) {
                    TextPaint titlePaint = new TextPaint();
                    titlePaint.setAntiAlias(true);
                    titlePaint.setTextSize(TypedValue.applyDimension(leftTextUnit,
                            leftTextSize, context.getResources().getDisplayMetrics()));
                    titlePaint.setColor(leftTextColor);
                    titlePaint.setTypeface(leftTypeface);

                    // Places the baseline half the text size below the row's vertical middle,
                    // which roughly centres the glyphs.
                    int textBaseline = (int) (viewHolder.itemView.getTop()
                            + (viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2
                            + titlePaint.getTextSize() / 2f);
                    // With a 48-pixel padding and a 72-pixel icon the text starts at 48 + 72 + 24
                    // = 144; with no icon it starts at 48.
                    canvas.drawText(leftText, iconPadding + iconWidth + (iconWidth > 0 ? iconPadding/2 : 0), textBaseline, titlePaint);
                }
            }
            // Right side: the offset is negative, so adding it to the row's right edge gives where
            // the revealed area starts.
            if (swipeDistance < 0) {
                if (rightBackgroundColor != Color.TRANSPARENT) {
                    Drawable backgroundDrawable = new ColorDrawable(rightBackgroundColor);
                    // E.g. right edge 1080 and swipeDistance -200 give a background from 880 to
                    // 1080.
                    backgroundDrawable.setBounds(
                            viewHolder.itemView.getRight() + (int) swipeDistance,
                            viewHolder.itemView.getTop(),
                            viewHolder.itemView.getRight(),
                            viewHolder.itemView.getBottom());
                    backgroundDrawable.draw(canvas);
                }

                // Starts at the row's right edge, which the text code reads as "no icon"; once an
                // icon is drawn it becomes the icon's left edge.
                int iconLeft = viewHolder.itemView.getRight();

                if (rightIconRes != 0 && swipeDistance < -iconPadding) {
                    Drawable iconDrawable = ContextCompat.getDrawable(context, rightIconRes);

                    int iconHeight = iconDrawable.getIntrinsicHeight();
                    int iconHalfHeight = iconHeight / 2;
                    int iconTop = viewHolder.itemView.getTop()
                            + ((viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2 - iconHalfHeight);

                    // Icon left edge is right minus padding minus icon height, e.g. 1080 - 48 - 72
                    // = 960; doubling the halved height rounds an odd height down by one.
                    iconLeft = viewHolder.itemView.getRight() - iconPadding - 2*iconHalfHeight;

                    iconDrawable.setBounds(
                            iconLeft,
                            iconTop,
                            viewHolder.itemView.getRight() - iconPadding,
                            iconTop + iconDrawable.getIntrinsicHeight());

                    if (rightIconTint != null) {
                        iconDrawable.setColorFilter(rightIconTint, PorterDuff.Mode.SRC_IN);
                    }

                    iconDrawable.draw(canvas);
                }

                if (rightText != null && rightText.length() > 0) {
                    TextPaint titlePaint = new TextPaint();
                    titlePaint.setAntiAlias(true);
                    titlePaint.setTextSize(TypedValue.applyDimension(
                            rightTextUnit, rightTextSize, context.getResources().getDisplayMetrics()));
                    titlePaint.setColor(rightTextColor);
                    titlePaint.setTypeface(rightTypeface);

                    float titleWidth = titlePaint.measureText(rightText);
                    int textBaseline = (int) (viewHolder.itemView.getTop()
                            + (viewHolder.itemView.getBottom() - viewHolder.itemView.getTop()) / 2
                            + titlePaint.getTextSize() / 2f);

                    // The text ends a gap short of iconLeft: a full padding when no icon was
                    // drawn (1080 - 100 - 48 = 932 for a 100-pixel text), half a padding after an
                    // icon (960 - 100 - 24 = 836).
                    canvas.drawText(rightText, iconLeft - titleWidth - (iconLeft == viewHolder.itemView.getRight() ? iconPadding : iconPadding/2) , textBaseline, titlePaint);
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Sets the same icon for both sides at once.
     */
    public void setIcon(@DrawableRes int icon){
        rightIconRes = leftIconRes = icon;
    }

    /**
     * Sets the same background for both sides at once.
     */
    public void setBackgroundColor(@ColorInt int backgroundColor){
        rightBackgroundColor = leftBackgroundColor = backgroundColor;
    }

    /**
     * Builder to create the SwipeActionDecorator
     */
    public static class Builder {

        /**
         * The decorator is created in the Builder's constructor and changed in place by each
         * setter; build() hands back that same instance.
         */
        private final SwipeActionDecorator decoration;

        public Builder(Context context,
                       Canvas canvas, RecyclerView recyclerView,
                       RecyclerView.ViewHolder viewHolder,
                       float swipeDistance, float verticalSwipeDistance, int actionState, boolean isCurrentlyActive) {
            this.decoration = new SwipeActionDecorator(context,
                    canvas, recyclerView, viewHolder,
                    swipeDistance, verticalSwipeDistance, actionState, isCurrentlyActive);
        }

        /**
         * The icon of both actions
         * @param icon drawable resource of the icon
         * @return Builder
         */
        public Builder setIcon(@DrawableRes int icon) {
            decoration.setIcon(icon);
            return this;
        }

        /**
         * The background color of both actions
         * @param color color
         * @return Builder
         */
        public Builder setBackgroundColor(@ColorInt int color) {
            decoration.setBackgroundColor(color);
            return this;
        }

        public SwipeActionDecorator build() {
            return decoration;
        }
    }
}
