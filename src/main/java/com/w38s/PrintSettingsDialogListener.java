/*
 * Wires up the print settings dialog once it is shown, which is when its buttons exist. The
 * neutral button starts a Bluetooth scan that fills the shared devices and deviceNames lists. The
 * positive button saves the price, paper size, header and footer choices and then asks the
 * activity to print. The fields hold the dialog's views and lists, which the discovery listener
 * and receiver also reach through this object.
 */
package com.w38s;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class PrintSettingsDialogListener implements DialogInterface.OnShowListener {
	final AutoCompleteTextView deviceSpinner;
	final View anchorView;
	/**
	 * This list runs parallel to deviceNames: index i in both lists refers to the same discovered
	 * device.
	 */
	final ArrayList<BluetoothDevice> devices;
	final ArrayList<String> deviceNames;
	final TransactionDetailsActivity activity;
  final AlertDialog dialog;
  final TextInputEditText priceInput;
  final AutoCompleteTextView sizeSpinner;
  final TextInputEditText headerInput;
  final TextInputEditText footerInput;

  PrintSettingsDialogListener(TransactionDetailsActivity activity, ArrayList<String> deviceNames, AutoCompleteTextView deviceSpinner, View anchorView, AlertDialog dialog, ArrayList<BluetoothDevice> devices, TextInputEditText priceInput, AutoCompleteTextView sizeSpinner, TextInputEditText headerInput, TextInputEditText footerInput) {
  	this.activity = activity;
  	this.deviceNames = deviceNames;
    this.deviceSpinner = deviceSpinner;
    this.anchorView = anchorView;
	  this.dialog = dialog;
	  this.devices = devices;
	  this.priceInput = priceInput;
	  this.sizeSpinner = sizeSpinner;
	  this.headerInput = headerInput;
	  this.footerInput = footerInput;
  }

  @Override
  public void onShow(final DialogInterface dialogInterface) {
  	// Limit the dropdown to half the dialog height for longer lists
  	if(deviceNames.size() > 3){
	  	deviceSpinner.setDropDownHeight(
	  		(int) new BigDecimal(String.valueOf((float) anchorView.getHeight() / 2.0))
  		  .setScale(2, RoundingMode.HALF_UP).doubleValue()
  		);
    }
    Button discoverButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
    discoverButton.setOnClickListener(new BluetoothDiscoveryClickListener(this, discoverButton) );
    // The button is kept on the activity rather than in a local variable, and it starts disabled
    // while printSocket is null. Replacing its click listener also stops the dialog from closing
    // by itself, which is why saveDialogSettings dismisses it explicitly.
    activity.printButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    if(this.activity.printSocket == null){
    	activity.printButton.setEnabled(false);
    }
    activity.printButton.setOnClickListener(view -> saveDialogSettings(dialog, priceInput, sizeSpinner, headerInput, footerInput, view));
  }

  private void saveDialogSettings(AlertDialog dialog, TextInputEditText priceInput, AutoCompleteTextView sizeSpinner, TextInputEditText headerInput, TextInputEditText footerInput, View view){
  	dialog.dismiss();
  	// Non-digits are stripped before the check, so "Rp 12.500" becomes 12500. At most 18 digits
  	// are accepted, so Long.parseLong cannot overflow. An empty or longer result leaves printPrice
  	// unchanged.
  	if(priceInput.getText() != null && priceInput.getText().toString().replaceAll("[^\\d]", "").matches("\\d{1,18}")){
			long amount = Long.parseLong(priceInput.getText().toString().replaceAll("[^\\d]", ""));
  		activity.printPrice = activity.session.formatRupiah(amount)
  		  .replace(",00", "");
  	}
		String size = sizeSpinner.getText().toString();
		activity.session.getPrefs().edit()
	    .putString("print_size", size)
	    .apply();
      if(headerInput.getText() != null){
        // The header is cut to its first 180 characters. An empty header removes the stored key
        // instead of saving an empty string.
        String headerText = (headerInput.getText().length() > 180) ? headerInput.getText().toString().substring(0, 180) : headerInput.getText().toString();
        if(!headerText.isEmpty()){
          activity.session.getPrefs().edit()
            .putString("print_header", headerText)
            .apply();
        } else {
          activity.session.getPrefs().edit()
            .remove("print_header")
            .apply();
        }
      }
      if(footerInput.getText() != null){
        // The footer allows up to 360 characters and follows the same rule as the header: empty
        // means the key is removed.
        String footerText = (footerInput.getText().length() > 360) ? footerInput.getText().toString().substring(0, 360) : footerInput.getText().toString();
        if(!footerText.isEmpty()){
          activity.session.getPrefs().edit()
            .putString("print_footer", footerText)
            .apply();
        } else {
          activity.session.getPrefs().edit()
            .remove("print_footer")
            .apply();
        }
      }
      // This runs after all preference edits are queued. apply updates the in-memory preferences
      // at once, so later reads from the same prefs see the new values.
      activity.printInBackground();
  }
}
