/*
 * Stand-in for yyydjk.com.library.CouponView (the "CouponView" library, not served by any registry
 * here). A LinearLayout drawn as a coupon: a row of small semicircle notches is cut along its left
 * and right edges. The app only inflates it and sets its background.
 */
package yyydjk.com.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CouponView extends LinearLayout {
    private final Paint notchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;

    public CouponView(Context context) {
        this(context, null);
    }

    public CouponView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 4 * density;
        gap = 4 * density;
        notchPaint.setColor(Color.WHITE);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = (int) ((getHeight() - gap) / (2 * radius + gap));
        if (count <= 0) {
            return;
        }
        float margin = (getHeight() - (count * 2 * radius + (count - 1) * gap)) / 2;
        for (int i = 0; i < count; i++) {
            float y = margin + radius + i * (2 * radius + gap);
            canvas.drawCircle(0, y, radius, notchPaint);
            canvas.drawCircle(getWidth(), y, radius, notchPaint);
        }
    }
}
