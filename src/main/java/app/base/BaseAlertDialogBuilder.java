/*
 * Base of app.dialogs.AlertDialogBuilder: an AppCompat AlertDialog.Builder that takes the dialog
 * theme; the setters, create() and show() come from AlertDialog.Builder.
 */
package app.base;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

public class BaseAlertDialogBuilder extends AlertDialog.Builder {

    public BaseAlertDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }
}
