/*
 * Asks the user to confirm a PIN reset request, then posts a settings request to the API and
 * reports the outcome through a VerificationCallback. setCallback must come before show; without a
 * callback, show only toasts and no dialog appears. A blocking loading dialog covers the network
 * call and is dismissed before any callback runs.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.mocipay.v2.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ApiClient;
import app.core.ToastHelper;
import app.model.AppPrefs;
import ui.LoadingDialog;

public class PinVerificationRequester {
   private final Activity activity;
   /**
    * Read when the response arrives, not when the request is sent, so whichever callback is set at
    * that moment is the one notified.
    */
   private VerificationCallback listener;

   public PinVerificationRequester(Activity activity) {
      this.activity = activity;
   }

   private void requestVerificationCode(DialogInterface dialogInterface, int which) {
      // Non-cancelable, so it stays up until onSuccess or onFailure dismisses it.
      final LoadingDialog loading = (new LoadingDialog.ProgressDialogBuilder(this.activity)).setMessage(this.activity.getString(R.string.please_wait_)).setCancelable(false).build();
      loading.show();
      AppPrefs appPrefs = AppPrefs.getInstance(this.activity);
      // Starts from the session's common parameters and adds a settings write of the key
      // request_pin_verification_code with an empty value.
      Map<String,String> parameters = appPrefs.buildRequestParams();
      parameters.put("requests[settings][action]", "set");
      parameters.put("requests[settings][key]", "request_pin_verification_code");
      parameters.put("requests[settings][value]", "");
      parameters.put("requests[settings][refresh]", "0");
      (new ApiClient(this.activity)).request(appPrefs.buildApiUrl("get"), parameters, new ApiClient.ApiCallback() {
         @Override
         public void onSuccess(String data) {
            loading.dismiss();

            try {
               JSONObject json = new JSONObject(data);
               // getBoolean throws JSONException when success is missing or not a boolean; that
               // lands in the catch and becomes onError with the exception text.
               if (json.getBoolean("success")) {
                  if (json.has("settings")) {
                     // A settings failure reports its message, or an empty string if there is
                     // none; e.g. {"success":true,"settings":{"success":false}} yields
                     // onError("").
                     if (json.getJSONObject("settings").getBoolean("success")) {
                        String message = "Silakan masukkan kode verifikasi yang telah kami kirim ke email kamu.";
                        // A fixed success text is used unless the server supplies
                        // settings.message.
                        if (json.getJSONObject("settings").has("message")) {
                           message = json.getJSONObject("settings").getString("message");
                        }

                        PinVerificationRequester.this.listener.onSuccess(message);
                     } else {
                        String message = "";
                        if (json.getJSONObject("settings").has("message")) {
                           message = json.getJSONObject("settings").getString("message");
                        }

                        PinVerificationRequester.this.listener.onError(message);
                     }
                  } else {
                     PinVerificationRequester.this.listener.onError("No configuration file!");
                  }
               } else {
                  // On a top-level failure the top-level message is required; if it is missing,
                  // getString throws and the exception text is reported instead.
                  PinVerificationRequester.this.listener.onError(json.getString("message"));
               }
            } catch (JSONException e) {
               PinVerificationRequester.this.listener.onError(e.getMessage());
            }

         }

         @Override
         public void onFailure(String failure) {
            loading.dismiss();
            PinVerificationRequester.this.listener.onError(failure);
         }
      });
   }

   private static void onDismissClicked(DialogInterface dialogInterface, int which) {
   }

   public PinVerificationRequester setCallback(VerificationCallback listener) {
      this.listener = listener;
      return this;
   }

   public void show() {
      if (this.listener != null) {
         (new AlertDialogBuilder(this.activity)).withTitleRes(R.string.forgot_pin).setMessage(this.activity.getString(R.string.forgot_pin_message)).withPositiveButton(R.string.send_verification_code, (di,i) -> {requestVerificationCode(di,i);}).withNegativeButton(R.string.cancel, (di, i) -> {onDismissClicked(di,i); }).show();
      } else {
         ToastHelper.makeToast(this.activity, "Event listener is required!", Toast.LENGTH_SHORT, ToastHelper.TYPE_SUCCESS).show();
      }

   }

   public interface VerificationCallback {
      void onSuccess(String message);

      void onError(String message);
   }
}
