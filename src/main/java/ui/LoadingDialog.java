/*
 * A modal "please wait" dialog: a spinning ProgressBar beside a message. Built with
 * new LoadingDialog.ProgressDialogBuilder(context).setMessage(..).setCancelable(..).build(),
 * then show() / dismiss() / isShowing() as any Dialog.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingDialog extends Dialog {
    /**
     * Kept as a field so setMessage can change the text after the dialog is built.
     */
    private final TextView messageView;

    public LoadingDialog(Context context, String message, boolean cancelable) {
        super(context);
        // Must come before setContentView, because a window feature can only be requested before
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 24 dp in pixels: at density 2.0 it is 48 px, and the cast truncates, so 1.75 gives 42.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);

        messageView = new TextView(context);
        // Left padding only, to space the text from the spinner.
        messageView.setPadding(padding, 0, 0, 0);
        messageView.setText(message);
        layout.addView(messageView);

        setContentView(layout);
        setCancelable(cancelable);
        // The same flag governs outside touches, so a non-cancelable dialog ignores both the back
        // key and taps outside.
        setCanceledOnTouchOutside(cancelable);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public static class ProgressDialogBuilder {
        private final Context context;
        /**
         * By default the message is empty and the user can dismiss the dialog.
         */
        private String message = "";
        private boolean cancelable = true;

        public ProgressDialogBuilder(Context context) {
            this.context = context;
        }

        public ProgressDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public ProgressDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog build() {
            return new LoadingDialog(context, message, cancelable);
        }
    }
}
