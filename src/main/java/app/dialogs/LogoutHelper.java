/*
 * Asks for logout confirmation and, on yes, wipes the local session. logout clears the token, app
 * PIN and FCM token, drops cached balance and profile keys, and empties the stored regions. It
 * also empties the favorites and shipping_address tables, then starts LoginActivity as a fresh
 * task.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.mocipay.v2.R;
import com.w38s.LoginActivity;

import org.json.JSONArray;

import app.model.AppPrefs;

import app.core.AppDbHelper;

public class LogoutHelper {

    private static void logout(Context context, DialogInterface d, int i) {

        // The confirm dialog is closed first, before the task is cleared.
        d.dismiss();

        AppPrefs appPrefs = AppPrefs.getInstance(context);
        // Overwrites with empty strings rather than removing the keys.
        appPrefs.saveToken("");
        appPrefs.savePinApp("");
        appPrefs.saveFcmToken("");
        appPrefs.getPrefs().edit()
                .remove("balance_str")
                .remove("user_name")
                .remove("user_email")
                .apply();

        appPrefs.saveRegions(new JSONArray());

        SQLiteDatabase db = new AppDbHelper(context).getReadableDatabase();
        // A null where clause deletes every row of the table.
        db.delete("favorites", null, null);
        db.delete("shipping_address", null, null);
        db.close();

        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK finishes the current task's activities so Back cannot return to
        // logged-in screens; NEW_TASK also allows starting from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private static void dismissDialog(DialogInterface d, int i) {
        d.dismiss();
    }

    public static void showLogoutConfirm(Context context) {
        new AlertDialogBuilder(context)
                .setTitle(context.getResources().getString(R.string.confirm))
                .setMessage(context.getResources().getString(R.string.logout_confirm_message))
                .withPositiveButton(android.R.string.yes, (d, i) -> logout(context, d, i))
                .withNegativeButton(android.R.string.no, (d, i) -> dismissDialog(d, i))
                .show();
    }
}
