/*
 * Fixed integer view identifiers kept as compile-time constants.
 */
package app.ui.snap;

public final class IdRes
{
    public static final int idPrimary = 2131296411;
    public static final int idSecondary = 2131296836;
}
