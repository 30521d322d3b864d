/*
 * Holds one fixed integer layout identifier as a constant.
 */
package app.ui.snap;

public final class LayoutRes
{
    public static final int layoutPrimary = 2131493182;
}
