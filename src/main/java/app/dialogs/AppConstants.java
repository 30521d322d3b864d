/*
 * A final class with no members, so it cannot be subclassed.
 */
package app.dialogs;

public final class AppConstants {
}
