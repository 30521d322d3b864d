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
import android.widget.FrameLayout;
import android.widget.TextView;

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
      PinDialog dialog=this;
      (new Handler()).postDelayed(() -> {dialog.submitPin(pin);}, 300L);
   }
   private void submitOtp(OtpView otpView) {
      this.listener.onSubmit(this, otpView.getText().toString());
   }
   // Action id 6 is the keyboard's "done" action.
   private boolean onEditorAction(OtpView otpView, TextView textView, int actionId, KeyEvent event) {
      // Done submits once at least four characters are entered, even below the item count;
      // returning true consumes the action, false leaves default handling.
      if (actionId == 6 && otpView.getText() != null && otpView.getText().length() >= 4) {
         PinDialog dialog=this;

         (new Handler()).postDelayed(() -> {
            dialog.submitOtp(otpView);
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
            ToastHelper.makeToast(PinDialog.this.activity, message, 0, ToastHelper.TYPE_ERROR).show();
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
         // Flag 2 is FLAG_DIM_BEHIND, so the background is not dimmed; mode 21 combines
         // SOFT_INPUT_STATE_ALWAYS_VISIBLE and SOFT_INPUT_ADJUST_RESIZE, so the keyboard opens and
         // the window resizes for it.
         dialog.getWindow().clearFlags(2);
         dialog.getWindow().setSoftInputMode(21);
      }

      FrameLayout bottomSheet = (FrameLayout)dialog.findViewById(R.id.design_bottom_sheet);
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
      TextView tvMessage = (TextView)view.findViewById(R.id.message);
      tvMessage.setText(R.string.please_verify_pin);
      tvMessage.setVisibility(View.VISIBLE);
      OtpView otpView = (OtpView)view.findViewById(R.id.otp_view);
      if (Build.VERSION.SDK_INT >= 26) {
         // 2 is IMPORTANT_FOR_AUTOFILL_NO, keeping autofill from offering values for the PIN
         // field; the call exists only from API 26.
         otpView.setImportantForAutofill(2);
      }

      // The number of PIN boxes comes from stored preferences.
      otpView.setItemCount(this.prefs.getMaxPinLength());
      otpView.requestFocus();
      final MaterialButton maskButton = (MaterialButton)view.findViewById(R.id.maskButton);
      maskButton.setOnClickListener((clickedView) -> {
         onToggleMask(maskButton, otpView, clickedView);
      });

      MaterialButton closeButton = (MaterialButton)view.findViewById(R.id.close);
      closeButton.setText(R.string.cancel);
      MaterialButton forgotPinButton = (MaterialButton)view.findViewById(R.id.forgot_pin);
      PinDialog dialog=this;
      if (this.listener != null) {
         otpView.setOtpCompletionListener((pin) -> {dialog.scheduleSubmit(pin); });
         otpView.setOnEditorActionListener((textView, actionId, event) -> {return dialog.onEditorAction(otpView,textView,actionId,event);});
         closeButton.setOnClickListener((clickedView)->{dialog.onCancelClicked(clickedView);});
         forgotPinButton.setOnClickListener((clickedView)->{dialog.onForgotPinClicked(clickedView);});
         this.dialog.setOnCancelListener((dialogInterface)->{dialog.onDialogCancel(dialogInterface);});
      }

      this.dialog.setCancelable(true);
      this.dialog.setContentView(view);
      this.dialog.setOnShowListener((di)->{PinDialog.styleDialog(view,di);});
      return this;
   }

   public void dismiss() {
      BottomSheetDialog localDialog = this.dialog;
      // Dismissing is a no-op before build or when the sheet is already hidden.
      if (localDialog != null && localDialog.isShowing()) {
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
