/*
 * Returns a copy of a bitmap with rounded corners, inset by the padding on every side, behind the
 * Picasso Transformation interface. transform() draws the source through a clamped BitmapShader
 * into a new ARGB_8888 bitmap of the same size, recycles the source and returns the copy; key()
 * names the radius and padding, so transforms that differ get their own cache entries.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedCornersTransform implements Transformation {
    private final int radius;
    private final int padding;

    public RoundedCornersTransform(int radius, int padding) {
        this.radius = radius;
        this.padding = padding;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);

        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // Pixels outside the inset rounded rectangle stay transparent, e.g. a 100x100 source with
        // padding 4 is drawn from 4 to 96 on both axes.
        canvas.drawRoundRect(new RectF(padding, padding, source.getWidth() - padding, source.getHeight() - padding), radius, radius, paint);

        // The source is recycled once drawn, so callers must not use the bitmap they passed in
        // after this returns.
        if (source != output) {
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        return "rounded(radius=" + radius + ", padding=" + padding + ")";
    }
}
