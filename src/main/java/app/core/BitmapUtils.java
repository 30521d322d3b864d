/*
 * Pads bitmaps with white, decodes Base64 images, and turns a bitmap into a monochrome byte array
 * prefixed with an eight-byte raster header. toPrinterBytes sizes the array through
 * createRasterHeader, then fills it after the header row by row, one byte per eight horizontal
 * pixels.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

public class BitmapUtils {
    /**
     * Returns a new ARGB_8888 bitmap padding_y pixels taller, with the source drawn at the
     * top-left so the added strip at the bottom stays white.
     */
    public static Bitmap addBottomPadding(Bitmap bitmap, int padding_y) {
        Bitmap output = Bitmap.createBitmap(
                bitmap.getWidth(),
                bitmap.getHeight() + padding_y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(
                bitmap,
                0.0f,
                0.0f, null);
        return output;
    }

    /**
     * Widens the image by padding_x and draws the source shifted right by that amount, so the
     * white strip lies on the left side.
     */
    public static Bitmap addRightPadding(Bitmap bitmap, int padding_x) {
        Bitmap output = Bitmap.createBitmap(
                bitmap.getWidth() + padding_x,
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(
                bitmap,
                padding_x,
                0.0f, null);
        return output;
    }

    public static byte[] toPrinterBytes(Bitmap bitmap) {
        int printWidth = bitmap.getWidth();
        int height = bitmap.getHeight();
        int threshold = 160;
        // Bytes per row, rounded up: a 100-pixel-wide image gives ceil(12.5) = 13 bytes, the last
        // holding 4 pixels and 4 zero bits.
        int width = (int) Math.ceil(printWidth / 8.0f);

        byte[] data = createRasterHeader(width, height);
        // Writing starts just past the 8 header bytes.
        int index = 8;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < printWidth; x += 8) {
                StringBuilder sb = new StringBuilder();
                for (int bit = 0; bit < 8; bit++) {
                    // Columns past the right edge become 0 (blank) bits.
                    if (x + bit >= printWidth) {
                        sb.append("0");
                        continue;
                    }
                    int pixel = bitmap.getPixel(x + bit, y);
                    int R_value = (pixel >> 16 & 0xff);
                    int G_value = (pixel >> 8 & 0xff);
                    int B_value = (pixel >> 0 & 0xff);

                    // A pixel becomes a 1 bit if any channel is at or below 160, so only pixels
                    // light in all three channels stay blank; alpha is not read.
                    if (R_value <= threshold || G_value <= threshold || B_value <= threshold) {
                        sb.append("1");
                    } else {
                        sb.append("0");
                    }
                }
                // The leftmost pixel of each group is the most significant bit: "10000000" parses
                // to 128, which the byte cast stores as -128.
                data[index++] = (byte) Integer.parseInt(sb.toString(), 2);
            }
        }
        return data;
    }

    /**
     * Width (in bytes) and height are each written as two little-endian bytes, e.g. width 300
     * gives 44 then 1; values of 65536 or more wrap. The returned array already has room for
     * width*height data bytes after the header.
     */
    public static byte[] createRasterHeader(int width, int height) {
        int widthLSB = width % 256;
        int widthMSB = (width / 256) % 256;
        int heightLSB = height % 256;
        int heightMSB = (height / 256) % 256;

        byte[] header = {0x1d, 0x76, 0x30, 0x00, (byte) widthLSB, (byte) widthMSB, (byte) heightLSB, (byte) heightMSB};

        byte[] data = new byte[header.length + width * height];
        System.arraycopy(header, 0, data, 0, header.length);

        return data;
    }

    /**
     * Returns whatever BitmapFactory yields, which is null when the bytes are not a decodable
     * image.
     */
    public static Bitmap decodeBase64Bitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
