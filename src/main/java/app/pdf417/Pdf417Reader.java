/*
 * Decodes PDF417 symbols from a binary bitmap. The detector returns an image object and a list of
 * point arrays, and each array is decoded using points 4 to 7 plus the minimum and maximum of
 * paired point distances. Every result gets an error-correction level, and extra metadata when the
 * decoder supplies it. decode asks for a single detection and returns only the first result.
 */
package app.pdf417;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import app.detect.Pdf417Decoder;
import app.detect.Pdf417DetectionResult;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

public final class Pdf417Reader implements Reader {
    private static Result[] decodeAll(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean multiple)
            throws NotFoundException, FormatException, ChecksumException {
        List<Result> list = new ArrayList<>();
        Pdf417DetectionResult detectionResult = Pdf417Decoder.detect(image, hints, multiple);
        // Each element is one detected symbol's point array; indexes 0 to 7 are all read below,
        // and any entry may be null.
        for (ResultPoint[] points : detectionResult.getPoints()) {
            DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectionResult.getMatrix(),
                    points[4], points[5], points[6], points[7], minWidth(points), maxWidth(points));
            Result decoded = new Result(decoderResult.getText(), decoderResult.getRawBytes(),
                    points, BarcodeFormat.PDF_417);

            decoded.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
            // The extra metadata is optional, so the key is added only when the decoder supplied
            // some and callers must handle its absence.
            Pdf417Metadata other = (Pdf417Metadata) decoderResult.getOther();
            if (other != null) decoded.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, other);

            list.add(decoded);
        }
        return list.toArray(new Result[list.size()]);
    }

    private static int maxWidth(ResultPoint[] points) {
        // Takes the largest of four distances; the ones between points 6/2 and 7/3 are scaled by
        // 17/18 with integer division. Example: distance(0,4)=100 and distance(6,2)=90 give
        // max(100, 1530/18=85) = 100 for that pair.
        return Math.max(
                Math.max(distance(points[0], points[4]), 17 * distance(points[6], points[2]) / 18),
                Math.max(distance(points[1], points[5]), 17 * distance(points[7], points[3]) / 18));
    }

    private static int distance(ResultPoint a, ResultPoint b) {
        // A missing point yields 0, which can only lose the maximum.
        if (a == null || b == null) return 0;
        return (int) Math.abs(a.getX() - b.getX());
    }

    private static int minWidth(ResultPoint[] points) {
        // Same four distances as maxWidth but taking the smallest, with absent points handled by
        // distanceOrMax instead of returning 0.
        return Math.min(
                Math.min(distanceOrMax(points[0], points[4]), 17 * distanceOrMax(points[6], points[2]) / 18),
                Math.min(distanceOrMax(points[1], points[5]), 17 * distanceOrMax(points[7], points[3]) / 18));
    }

    // Missing points count as unlimited so they never win the minimum.
    private static int distanceOrMax(ResultPoint a, ResultPoint b) {
        if (a == null || b == null) return Integer.MAX_VALUE;
        return (int) Math.abs(a.getX() - b.getX());
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws NotFoundException, FormatException, ChecksumException {
        // false asks the detector for a single symbol; only element 0 is returned, and an empty
        // result becomes NotFoundException rather than null.
        Result[] results = decodeAll(image, hints, false);
        if (results == null || results.length == 0 || results[0] == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        return results[0];
    }

    @Override
    public void reset() {}
}
