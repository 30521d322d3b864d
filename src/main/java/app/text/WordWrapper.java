/*
 * Word wrapping for fixed-width text (receipt lines): breaks a string at spaces so that no line is
 * longer than the given width, joining the lines with newLine.
 */
package app.text;

public class WordWrapper {

    /**
     * Wraps str at spaces into lines of at most width characters, joined by newLine. Spaces at a
     * break are dropped. A word longer than width is cut at width when wrapLongWords is true, else
     * it is left whole on its own line.
     */
    public static String wrap(String str, int width, String newLine, boolean wrapLongWords) {
        if (str == null) {
            return null;
        }
        if (newLine == null) {
            newLine = System.lineSeparator();
        }
        if (width < 1) {
            width = 1;
        }

        int length = str.length();
        int offset = 0;
        StringBuilder wrapped = new StringBuilder(length + 32);

        while (offset < length) {
            if (str.charAt(offset) == ' ') {
                offset++;
                continue;
            }
            if (length - offset <= width) {
                break;
            }

            int spaceToWrapAt = str.lastIndexOf(' ', offset + width);
            if (spaceToWrapAt > offset) {
                wrapped.append(str, offset, spaceToWrapAt).append(newLine);
                offset = spaceToWrapAt + 1;
            } else if (wrapLongWords) {
                wrapped.append(str, offset, offset + width).append(newLine);
                offset += width;
            } else {
                spaceToWrapAt = str.indexOf(' ', offset + width);
                if (spaceToWrapAt >= 0) {
                    wrapped.append(str, offset, spaceToWrapAt).append(newLine);
                    offset = spaceToWrapAt + 1;
                } else {
                    wrapped.append(str, offset, length);
                    offset = length;
                }
            }
        }

        wrapped.append(str, offset, length);
        return wrapped.toString();
    }
}
