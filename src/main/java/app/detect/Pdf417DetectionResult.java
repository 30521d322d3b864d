/*
 * Immutable holder pairing the bit matrix that was searched with the corner arrays found in it.
 */
package app.detect;

import java.util.List;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

/**
 * <p>Encapsulates the result of detecting a barcode in an image. This includes the raw
 * matrix of black/white pixels corresponding to the barcode, and the corner points
 * of the start and stop patterns found in the image.</p>
 */
public final class Pdf417DetectionResult {

  private final BitMatrix bits;
  /**
   * One eight-slot vertex array per symbol, laid out as findPatterns fills it; slots may be null.
   */
  private final List<ResultPoint[]> points;

  public Pdf417DetectionResult(BitMatrix bits, List<ResultPoint[]> points) {
    this.bits = bits;
    this.points = points;
  }

  public BitMatrix getMatrix() {
    return bits;
  }

  public List<ResultPoint[]> getPoints() {
    return points;
  }

}
