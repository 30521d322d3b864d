/*
 * Runs a PIN entry bottom sheet. build inflates the layout and, only if a PinListener is already
 * set, routes PIN completion, keyboard done, the cancel button, forgot PIN and dialog cancel to
 * it; show builds lazily, then displays. Entered PINs reach onSubmit 300 ms later, so setListener
 * must precede build or the first show.
 */
package app.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.mocipay.v2.R;
import com.mukesh.OtpView;

import app.core.ToastHelper;
import app.model.AppPrefs;

public class PinDialog {
   private BottomSheetDialog dialog;
   private final Activity activity;
   private final AppPrefs prefs;
   private PinListener listener;

   public PinDialog(Activity activity) {
      this.activity = activity;
      this.prefs = AppPrefs.getInstance(activity);
   }

   private void onToggleMask(MaterialButton button, OtpView otpView, View clickedView) {
      // Button text holds the state: while it reads the show string, compared ignoring case,
      // digits are masked, so this branch reveals them and relabels the button hide.
      if (button.getText().toString().equalsIgnoreCase(this.activity.getString(R.string.show))) {
         otpView.setMaskingChar(null);
         button.setText(R.string.hide);
      } else {
         otpView.setMaskingChar("●");
         button.setText(R.string.show);
      }

   }

   private void submitPin(String pin) {
      this.listener.onSubmit(this, pin);
   }

   /**
    * Submission is posted 300 ms later on the looper of the calling thread rather than run inline
    * from the completion callback.
    */
   private void scheduleSubmit(String pin) {
      (new Handler()).postDelayed(() -> {submitPin(pin);}, 300L);
   }
   private void submitOtp(OtpView otpView) {
      this.listener.onSubmit(this, otpView.getText().toString());
   }
   private boolean onEditorAction(OtpView otpView, TextView textView, int actionId, KeyEvent event) {
      // Done submits once at least four characters are entered, even below the item count;
      // returning true consumes the action, false leaves default handling.
      if (actionId == EditorInfo.IME_ACTION_DONE && otpView.getText() != null && otpView.getText().length() >= 4) {
         (new Handler()).postDelayed(() -> {
            submitOtp(otpView);
         }, 300L);
         return true;
      } else {
         return false;
      }
   }

   private void onCancelClicked(View view) {
      this.listener.onCancel(this);
   }

   private void onForgotPinClicked(View view) {
      // When the code request succeeds, this dialog reports cancel and the edit blocker's toast
      // appears; request errors only show an error toast.
      PinVerificationRequester requester = (new PinVerificationRequester(this.activity)).setCallback(new PinVerificationRequester.VerificationCallback() {
         @Override
         public void onSuccess(String message) {
            PinDialog.this.listener.onCancel(PinDialog.this);
            (new PinEditBlocker(PinDialog.this.activity)).showUnsupportedMessage(message);
         }

         @Override
         public void onError(String message) {
            ToastHelper.makeToast(PinDialog.this.activity, message, Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
         }
      });
      requester.show();
   }

   private void onDialogCancel(DialogInterface dialogInterface) {
      this.listener.onCancel(this);
   }

   private static void styleDialog(View view, DialogInterface dialogInterface) {
      BottomSheetDialog dialog = (BottomSheetDialog)dialogInterface;
      if (dialog.getWindow() != null) {
         // The background is not dimmed; the keyboard opens and the window resizes for it.
         dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
         dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
               | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      }

      FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
      if (bottomSheet != null) {
         BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
      }

   }

   public PinDialog build() {
      this.dialog = new BottomSheetDialog(this.activity);
      final View view = View.inflate(this.activity, R.layout.pin_view, null);
      view.findViewById(R.id.icon).setVisibility(View.GONE);
      view.findViewById(R.id.pinLayout).setVisibility(View.VISIBLE);
      ((TextView)view.findViewById(R.id.title)).setText(R.string.pin);
      TextView tvMessage = view.findViewById(R.id.message);
      tvMessage.setText(R.string.please_verify_pin);
      tvMessage.setVisibility(View.VISIBLE);
      OtpView otpView = view.findViewById(R.id.otp_view);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // Keeps autofill from offering values for the PIN field.
         otpView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
      }

      // The number of PIN boxes comes from stored preferences.
      otpView.setItemCount(this.prefs.getMaxPinLength());
      otpView.requestFocus();
      final MaterialButton maskButton = view.findViewById(R.id.maskButton);
      maskButton.setOnClickListener((clickedView) -> {
         onToggleMask(maskButton, otpView, clickedView);
      });

      MaterialButton closeButton = view.findViewById(R.id.close);
      closeButton.setText(R.string.cancel);
      MaterialButton forgotPinButton = view.findViewById(R.id.forgot_pin);
      if (this.listener != null) {
         otpView.setOtpCompletionListener((pin) -> {scheduleSubmit(pin); });
         otpView.setOnEditorActionListener((textView, actionId, event) -> {return onEditorAction(otpView,textView,actionId,event);});
         closeButton.setOnClickListener((clickedView)->{onCancelClicked(clickedView);});
         forgotPinButton.setOnClickListener((clickedView)->{onForgotPinClicked(clickedView);});
         this.dialog.setOnCancelListener((dialogInterface)->{onDialogCancel(dialogInterface);});
      }

      this.dialog.setCancelable(true);
      this.dialog.setContentView(view);
      this.dialog.setOnShowListener((di)->{PinDialog.styleDialog(view,di);});
      return this;
   }

   public void dismiss() {
      // Dismissing is a no-op before build or when the sheet is already hidden.
      if (this.dialog != null && this.dialog.isShowing()) {
         this.dialog.dismiss();
      }

   }

   public PinDialog setListener(PinListener listener) {
      this.listener = listener;
      return this;
   }

   public void show() {
      // Builds lazily on the first show; later shows reuse the same dialog and its listener
      // wiring.
      if (this.dialog == null) {
         this.build();
      }

      this.dialog.show();
   }

   public interface PinListener {
      void onCancel(PinDialog dialog);

      void onSubmit(PinDialog dialog, String pin);
   }
}
