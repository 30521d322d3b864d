/*
 * Wires up the print dialog once it is shown. The neutral button starts a device search. The
 * positive button, disabled while no printer socket exists, reads the form, stores its values in
 * preferences and starts a PrintJobThread. This listener is also the shared context for
 * DiscoveryClickListener, DiscoveryReceiver and PrintJobThread, which reach the owner, lists and
 * views through its fields.
 */
package app.transfer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class PrintDialogListener implements DialogInterface.OnShowListener {
    final ReceiptPrinter owner;
    /**
     * deviceNames and devices are filled together by DiscoveryReceiver and stay index-aligned.
     */
    final ArrayList deviceNames;
    final AutoCompleteTextView printerSpinner;
    final View anchorView;
    final AlertDialog dialog;
    final ArrayList devices;
    final AutoCompleteTextView sizeView;
    final TextInputEditText headerInput;
    final TextInputEditText footerInput;
    final TextInputEditText feeInput;

    PrintDialogListener(ReceiptPrinter owner, ArrayList deviceNames, AutoCompleteTextView printerSpinner, View anchorView, AlertDialog dialog, ArrayList devices, AutoCompleteTextView sizeView, TextInputEditText headerInput, TextInputEditText footerInput, TextInputEditText feeInput) {
        this.owner = owner;
        this.deviceNames = deviceNames;
        this.printerSpinner = printerSpinner;
        this.anchorView = anchorView;
        this.dialog = dialog;
        this.devices = devices;
        this.sizeView = sizeView;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
        this.feeInput = feeInput;
    }

    /**
     * Runs when the print button is clicked; any size other than "58mm" is treated as 80 mm paper.
     */
    private void printReceipt(AlertDialog dialog, AutoCompleteTextView sizeView, TextInputEditText headerInput, TextInputEditText footerInput, TextInputEditText feeInput, View v) {
        dialog.dismiss();
        String size = sizeView.getText().toString();
        int width = size.equals("58mm")?58:80;

        owner.appPrefs.getPrefs().edit().putString("print_size", size).apply();

        String header = "";
        // Header text is cut to 180 characters and stored as print_header. An empty field leaves
        // header empty and the stored value untouched, so PrintJobThread prints the stored
        // user_name instead.
        if (headerInput.getText() != null && !headerInput.getText().toString().isEmpty()) {
            if (headerInput.getText().length() > 180) {
                header = headerInput.getText().toString().substring(0, 180);
            } else {
                header = headerInput.getText().toString();
            }

            if (!header.isEmpty()) {
                owner.appPrefs.getPrefs().edit().putString("print_header", header).apply();
            } else {
                owner.appPrefs.getPrefs().edit().remove("print_header").apply();
            }
        }

        String footer = "";
        if (footerInput.getText() != null && !footerInput.getText().toString().isEmpty()) {
            // The footer follows the same steps with a 360-character limit; it reaches
            // PrintJobThread as the extra footer.
            if (footerInput.getText().length() > 360) {
                footer = footerInput.getText().toString().substring(0, 360);
            } else {
                footer = footerInput.getText().toString();
            }

            if (!footer.isEmpty()) {
                owner.appPrefs.getPrefs().edit().putString("print_footer", footer).apply();
            } else {
                owner.appPrefs.getPrefs().edit().remove("print_footer").apply();
            }
        }

        long fee;
        if (feeInput.getText() != null && feeInput.getText().toString().replaceAll("[^\\d]", "").matches("\\d{1,18}")) {
            // Strips every non-digit before parsing, so "Rp 2.500" becomes 2500. The typed amount
            // is added to the transaction's own fee, and only the typed amount is stored. Input
            // with no digits, or with more than 18 (beyond a long), counts as no typed fee.
            long s = Long.parseLong(feeInput.getText().toString().replaceAll("[^\\d]", ""));
            fee = owner.transaction.getFee() + s;
            owner.appPrefs.getPrefs().edit().putLong("send_money_fee", s).apply();
        } else {
            fee = owner.transaction.getFee();
        }

        // Without a socket nothing is printed; onShow also disables the button in that case.
        if (owner.socket != null) {
            new PrintJobThread(this, size, header, width, fee, footer).start();
        }
    }


    @Override
    public void onShow(DialogInterface di) {
        // With more than three devices the dropdown is capped at the anchor's full height, e.g.
        // 420 becomes 420.00 and then 420; DiscoveryReceiver later sets it to half the height.
        if (deviceNames.size() > 3) {
            printerSpinner.setDropDownHeight((int) new BigDecimal(
                    String.valueOf((double) (float) anchorView.getHeight())
            ).setScale(2, RoundingMode.HALF_UP).doubleValue());
        }

        Button searchButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        searchButton.setOnClickListener(new DiscoveryClickListener(this, searchButton));

        owner.printButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The print button starts disabled when no socket is open, matching the socket check in
        // printReceipt.
        if (owner.socket == null) {
            owner.printButton.setEnabled(false);
        }
        owner.printButton.setOnClickListener(v -> printReceipt(dialog, sizeView, headerInput, footerInput, feeInput, v));
    }
}
