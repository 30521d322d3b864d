/*
 * Shows a non-cancelable error alert whose title, text and optional action button depend on the
 * message content; the action opens either the verification screen or the login screen.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.mocipay.v2.R;
import com.w38s.LoginActivity;
import com.w38s.VerificationsActivity;

import app.model.AppPrefs;

public class ErrorDialogs {
   private static void onReloginClicked(String message, Context context, DialogInterface dialogInterface, int which) {
      Intent intent;
      // Uses the same phrase test as showError, so the button labelled for verification leads to
      // VerificationsActivity and the relogin button leads to LoginActivity.
      if (message.contains("verifikasi akun kamu terlebih dahulu")) {
         intent = new Intent(context, VerificationsActivity.class);
      } else {
         intent = new Intent(context, LoginActivity.class);
      }

      context.startActivity(intent);
   }

   private static void onCloseClicked(DialogInterface dialogInterface, int which) {
   }

   public static void showError(Context context, String message, boolean showAction) {
      String actionText = context.getString(R.string.relogin);
      String title = context.getString(R.string.error);
      boolean withAction = showAction;
      if (message.contains("verifikasi akun kamu terlebih dahulu")) {
         actionText = context.getString(R.string.verifications);
         withAction = true;
      }

      // An exact match on the blocked-account message swaps the title, and also the text when the
      // stored account_blocked_message config value is non-empty.
      if (message.equals("Akun anda diblokir")) {
         title = "Pemblokiran";
         String blockedMessage = (String) AppPrefs.getInstance(context).getConfigValue("account_blocked_message", "");
         if (!blockedMessage.isEmpty()) {
            message = blockedMessage;
         }
      }

      AlertDialogBuilder builder = new AlertDialogBuilder(context);
      builder.setTitle(title);
      builder.setMessage(message);
      builder.withCancelable(false);
      if (withAction) {
         // Copied because message may have been reassigned above, and a lambda can capture only
         // effectively final locals.
         String shownMessage = message;
         builder.setPositiveButton(actionText, (di, i) -> onReloginClicked(shownMessage, context, di, i));
      }

      builder.withNegativeButton(R.string.close, (di, i) -> onCloseClicked(di, i));
      builder.create().show();
   }
}
