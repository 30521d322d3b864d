/*
 * Finds PDF417 symbols in a binarized image by scanning pixel rows for a run sequence that matches
 * the start pattern, then the second pattern further right on the same rows. detect runs
 * collectRows on the black matrix and, only if that finds nothing, on a clone rotated by 180
 * degrees. collectRows calls findPatterns repeatedly, and findPatterns calls findFinderPattern
 * once per pattern. findFinderPattern walks rows up and down, using findSegment to match runs in
 * one row and patternError to score them. placePoints merges each pattern's four corners into one
 * eight-slot vertex array.
 */
package app.detect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

/**
 * <p>Encapsulates logic that can detect a PDF417 Code in an image.</p>
 */
public final class Pdf417Decoder {

  /**
   * Maps the four corners returned by findFinderPattern (top-left, top-right, bottom-left,
   * bottom-right) to vertex slots: the start pattern fills slots 0, 4, 1, 5 and the second pattern
   * fills 6, 2, 7, 3.
   */
  private static final int[] startPatternTopIndexes = {0, 4, 1, 5};
  private static final int[] startPatternBottomIndexes = {6, 2, 7, 3};
  /**
   * Relative run widths, black run first, that findSegment matches against; the first sums to 17
   * units and the second to 18, and patternError uses that sum to derive the pixel width of one
   * unit.
   */
  private static final int[] startPatternTop = {8, 1, 1, 1, 1, 1, 1, 3};
  private static final int[] startPatternBottom = {7, 1, 1, 3, 1, 1, 1, 2, 1};

  /**
   * Copies from[i] into to[indexTable[i]]; from must be at least as long as indexTable, which
   * holds for the four-element arrays used here.
   */
  private static void placePoints(ResultPoint[] to, ResultPoint[] from, int[] indexTable) {
    for (int i = 0; i < indexTable.length; i++) {
      to[indexTable[i]] = from[i];
    }
  }

  /**
   * <p>Detects PDF417 Codes in an image. Only checks 0 and 180 degree rotations.</p>
   *
   * @param image barcode image to decode
   * @param hints optional hints to detector
   * @param multiple if true, then the image is searched for multiple codes. If false, then at most one code will
   * be found and returned
   * @return {@link Pdf417DetectionResult} encapsulating results of detecting a PDF417 code
   */
  public static Pdf417DetectionResult detect(BinaryBitmap image,
                                             Map<DecodeHintType,?> hints,
                                             boolean multiple) {
    // Fetch the 1 bit matrix once up front.
    BitMatrix matrix = image.getBlackMatrix();

    List<ResultPoint[]> barcodeCoordinates = Pdf417Decoder.collectRows(multiple, matrix);
    // The rotation is applied to a clone rather than to the matrix obtained from image.
    if (barcodeCoordinates.isEmpty()) {
      matrix = matrix.clone();
      matrix.rotate180();
      barcodeCoordinates = Pdf417Decoder.collectRows(multiple, matrix);
    }
    // Pairs the points with the matrix they were found in; after the retry that is the rotated
    // clone, even when the retry also found nothing.
    return new Pdf417DetectionResult(matrix, barcodeCoordinates);
  }

  /**
   * Scans from the top-left corner. After each hit it moves right along the same band, and when a
   * band yields nothing more it drops below the lowest hit. With multiple false it returns after
   * the first symbol.
   */
  private static List<ResultPoint[]> collectRows(boolean multiple, BitMatrix matrix) {
    List<ResultPoint[]> barcodeCoordinates = new ArrayList<>();
    int row = 0;
    int column = 0;
    boolean foundBarcodeInRow = false;
    while (row < matrix.getHeight()) {
      ResultPoint[] vertices = Pdf417Decoder.findPatterns(matrix, row, column);
      // Slot 0 is the start pattern's top-left and slot 3 the second pattern's bottom-right; a
      // result with neither counts as no symbol, and if nothing was found since the last band
      // change the scan ends.
      if (vertices[0] == null && vertices[3] == null) {
        if (!foundBarcodeInRow) {
          // we didn't find any barcode so that's the end of searching
          break;
        }
        // we didn't find a barcode starting at the given column and row. Try again from the first column and slightly
        // below the lowest barcode we found so far.
        foundBarcodeInRow = false;
        column = 0;
        // Restarts 5 rows below the lowest bottom corner of every symbol so far; e.g. bottoms at y
        // 120 and 140 with row 60 give row 145.
        for (ResultPoint[] barcodeCoordinate : barcodeCoordinates) {
          if (barcodeCoordinate[1] != null) {
            row = (int) Math.max(row, barcodeCoordinate[1].getY());
          }
          if (barcodeCoordinate[3] != null) {
            row = Math.max(row, (int) barcodeCoordinate[3].getY());
          }
        }
        row += 5;
      } else {
        barcodeCoordinates.add(vertices);
        if (!multiple) {
          break;
        }
        // if we found a barcode go below the lowest vertex
        foundBarcodeInRow = true;
        // Continues on the same rows to the right of this symbol, from the second pattern's
        // top-right corner, or from the start pattern's top-right when no second pattern was
        // found.
        if (vertices[2] != null) {
          column = (int) vertices[2].getX();
          row = (int) vertices[2].getY();
        } else {
          column = (int) vertices[4].getX();
          row = (int) vertices[4].getY();
        }
      }
    }
    return barcodeCoordinates;
  }

  /**
   * Returns the eight vertex slots; slots left null mean that pattern was not found or spanned
   * fewer than ten rows.
   */
  private static ResultPoint[] findPatterns(BitMatrix matrix, int startRow, int startColumn) {
    int maxLines = matrix.getHeight();
    int maxWidth = matrix.getWidth();
    // vertices array is in order : x0,y0,  x1,y1,  x2,y2,  x3,y3,  x4,y4,  x5,y5,  x6,y6,  x7,y7
    ResultPoint[] vertices = new ResultPoint[8];

    placePoints(vertices, findFinderPattern(matrix, maxLines, maxWidth, startRow, startColumn, startPatternTop), startPatternTopIndexes);
    // continue searching for the bottom pattern from the end of the top pattern
    if (vertices[4] != null) {
      startColumn = (int) vertices[4].getX();
      startRow = (int) vertices[4].getY();
    }
    placePoints(vertices, findFinderPattern(matrix, maxLines, maxWidth, startRow, startColumn, startPatternBottom), startPatternBottomIndexes);
    return vertices;
  }

  /**
   * Finds one pattern's vertical extent: samples every fifth row for a match, walks up to the
   * first matching row, then walks down tracking the match. Returns top-left, top-right,
   * bottom-left and bottom-right, or four nulls.
   */
  private static ResultPoint[] findFinderPattern(BitMatrix matrix, int maxLines, int maxWidth,
                                                 int startRow, int startColumn, int[] startPattern) {
    ResultPoint[] vertices = new ResultPoint[4];
    int[] counters = new int[startPattern.length];

    // remember found start pattern
    boolean found = false;
    for (; startRow < maxLines; startRow += 5) {
      int[] startRange = Pdf417Decoder.findSegment(matrix, startColumn, startRow, maxWidth, false, startPattern, counters);
      if (startRange != null) {
        // Walks up one row at a time while the pattern still matches at startColumn, so the top
        // corners sit on the first matching row and startRow ends on it.
        while (startRow > 0) {
          // go one up, but check for null (botched)
          int[] pattern = Pdf417Decoder.findSegment(matrix, startColumn, --startRow, maxWidth, false, startPattern, counters);
          if (pattern != null) {
            startRange = pattern; // update with new pattern
          } else {
            startRow++; // go back one down
            break;
          }
        }
        // found index of pattern start
        vertices[0] = new ResultPoint(startRange[0], startRow);
        vertices[1] = new ResultPoint(startRange[1], startRow);
        found = true;
        break;
      }
    }
    // store last vertical
    int stopLine = startRow + 1;
    // if we found a start pattern go down further
    if (found) {
      int[] startPoints = {(int) vertices[0].getX(), (int) vertices[1].getX()};
      int skippedRows = 0;
      // go down over barcode
      for (; stopLine < maxLines; stopLine++) {
        // Each lower row must match with both ends less than 5 pixels from the last accepted row,
        // so a pattern further to the side is not taken as a continuation.
        int[] pattern = Pdf417Decoder.findSegment(matrix, startPoints[0], stopLine, maxWidth, false, startPattern, counters);
        if (pattern != null &&
            Math.abs(startPoints[0] - pattern[0]) < 5 &&
            Math.abs(startPoints[1] - pattern[1]) < 5) {
          startPoints = pattern;
          skippedRows = 0;
        } else {
          // Up to 26 consecutive failing rows are tolerated; the 27th ends the walk.
          if (skippedRows > 25) {
            // found no other matching segment in range
            break;
          }
          skippedRows++;
        }
      }
      // Backs up over the trailing misses to the last matched row; e.g. last match at 100, rows
      // 101 to 126 fail, row 127 fails and breaks with skippedRows 26, giving 127 - 27 = 100.
      stopLine -= skippedRows + 1;
      // found index of pattern stop
      vertices[2] = new ResultPoint(startPoints[0], stopLine);
      vertices[3] = new ResultPoint(startPoints[1], stopLine);
    }
    // if lines are smaller then 10, it's to small
    if (stopLine - startRow < 10) {
      Arrays.fill(vertices, null);
    }
    return vertices;
  }

  /**
   * @param width column up to which the segment is searched
   * @param isWhite color of the first segment to count
   * @param startPattern pattern to check if found segment matches relative color widths
   */
  private static int[] findSegment(BitMatrix matrix, int column, int row, int width,
                                          boolean isWhite, int[] startPattern, int[] overlay) {
    // overlay is the caller's reusable counter array; it must have startPattern.length slots and
    // is cleared so counts from an earlier row do not leak in. The loop after it moves left at
    // most 3 pixels while the pixel is set, so a bar starting just left of column is counted from
    // its real start.
    Arrays.fill(overlay, 0, overlay.length, 0);

    // go back in a max border
    for (int i = 0; matrix.get(column, row) && column > 0 && i++ < 3; column--) { }

    int patternLength = startPattern.length; // relative pattern
    boolean isPixelSet;
    int patternIndex = 0;
    int patternStart = column;

    int x = column;
    for (; x < width; x++) {
      // Runs alternate starting with a set pixel, since isWhite is false at every call; a pixel of
      // the current run's colour extends that run.
      if (matrix.get(x, row) != isWhite) {
        overlay[patternIndex]++;
        continue;
      }
      // On a colour change after the last run, the window of runs is scored. If it fails, the
      // first two runs are dropped and the rest shift left so the window still starts on a set
      // run, and patternStart moves past the dropped pixels.
      if (patternIndex == patternLength - 1) {
        float patternError = patternError(overlay, startPattern, 0.8f);
        if (patternError < 0.42f) {
          // The end returned here is x, the first pixel after the last run; the end-of-row case
          // below returns x - 1, the last column.
          return new int[] { patternStart, x };
        }
        patternStart += overlay[0] + overlay[1];
        System.arraycopy(overlay, 2, overlay, 0, patternIndex - 1);
        overlay[patternIndex - 1] = 0;
        overlay[patternIndex] = 0;
        patternIndex--;
      } else {
        patternIndex++;
      }
      // The transition pixel opens the next run with a count of 1, and isWhite is inverted so that
      // later pixels of that colour extend the run.
      overlay[patternIndex] = 1;
      isPixelSet = matrix.get(x, row);
      isWhite = !isPixelSet;
    }

    // check if number of pixels matches the pattern
    if (patternIndex == patternLength - 1 && patternError(overlay, startPattern, 0.8f) < 0.42f) {
      return new int[] { patternStart, x - 1 };
    }
    return null;
  }

  /**
   * Scales the expected widths by total pixels over total units and returns the mean absolute
   * deviation per pixel. It returns infinity when there are fewer pixels than units or any run
   * deviates by more than maxIndividualError units. E.g. runs 17,2,2,2,2,2,2,5 against the 17-unit
   * start pattern: unit 2, limit 1.6, errors 1 and 1, score 2/34 ≈ 0.06, under the 0.42 cut-off.
   */
  private static float patternError(int[] pattern, int[] expectedPattern, float maxIndividualError) {
    int numElements = pattern.length;
    float variance = maxIndividualError;
    int numTotal = 0;
    int patternTotal = 0;
    for (int i = 0; i < numElements; i++) {
      numTotal += pattern[i];
      patternTotal += expectedPattern[i];
    }
    if (numTotal < patternTotal) {
      return Float.POSITIVE_INFINITY;
    }

    float unitBarWidth = (float) numTotal / patternTotal;
    variance *= unitBarWidth;

    float totalError = 0;
    for (int x = 0; x < numElements; x++) {
      int value = pattern[x];
      float scaledPattern = expectedPattern[x] * unitBarWidth;
      float error = value > scaledPattern ? value - scaledPattern : scaledPattern - value;
      if (error > variance) {
        return Float.POSITIVE_INFINITY;
      }
      totalError += error;
    }
    return totalError / numTotal;
  }

}
