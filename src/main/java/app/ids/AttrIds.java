/*
 * Holds one resource identifier, set in a static initializer, so it is not a compile-time
 * constant.
 */
package app.ids;

public final class AttrIds {

    public static final int resourceId;

    static {
        resourceId = 2130969532;
    }
}
