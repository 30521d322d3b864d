/*
 * Blocks PIN editing by showing a fixed error toast; both entry points show the same text whatever
 * message is passed in.
 */
package app.dialogs;

import android.app.Activity;
import android.widget.Toast;

import app.core.ToastHelper;
import app.model.AppPrefs;

public class PinEditBlocker {
   private final Activity activity;
   private final AppPrefs session;

   public PinEditBlocker(Activity activity) {
      this.activity = activity;
      this.session = AppPrefs.getInstance(activity);
   }

   public void onPinEditClicked() {
      this.showUnsupportedMessage("");
   }

   public void showUnsupportedMessage(String message) {
      ToastHelper.makeToast(this.activity, "Fitur edit PIN tidak diizinkan!", Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
   }
}
