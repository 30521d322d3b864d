/*
 * Reacts to Bluetooth discovery broadcasts for one scan started by
 * BluetoothDiscoveryClickListener. A started event disables the discover button and shows the
 * activity's progress bar. Each found event appends a device not yet listed, matched by address,
 * to the dialog's device and name lists and rebuilds the spinner adapter. The finished event
 * restores the button, hides the progress bar and unregisters this receiver.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

class DeviceDiscoveryReceiver extends BroadcastReceiver {
  final BluetoothDiscoveryClickListener clickListener;

  DeviceDiscoveryReceiver(BluetoothDiscoveryClickListener clickListener) {
  	this.clickListener = clickListener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction() != null) {
      if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
        clickListener.discoverButton.setEnabled(false);
        clickListener.listener.activity.progressBar.setVisibility(View.VISIBLE);
      } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
        BluetoothDevice discoveredDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (discoveredDevice != null) {
          // Add each newly found device once
          if (!clickListener.listener.activity.containsDevice(clickListener.listener.devices, discoveredDevice.getAddress())) {
            clickListener.listener.activity.deviceLayout.setEnabled(true);
          	clickListener.listener.devices.add(discoveredDevice);
            // Names and devices are appended together so that a spinner position indexes the same
            // device in both lists; a device without a name is listed by its address.
            clickListener.listener.deviceNames.add(discoveredDevice.getName() != null ? discoveredDevice.getName() : discoveredDevice.getAddress());
            clickListener.listener.deviceSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, clickListener.listener.deviceNames));
            if(clickListener.listener.deviceNames.size() > 0){
					  	// The height is half the anchor view's. For an anchor of 501 px, 250.5 is
					  	// scaled to 250.50 and the int cast drops the fraction, giving 250.
					  	clickListener.listener.deviceSpinner.setDropDownHeight(
					  		(int) new BigDecimal(String.valueOf((float) clickListener.listener.anchorView.getHeight() / 2.0))
			  		  .setScale(2, RoundingMode.HALF_UP).doubleValue()
			  		);
          }
          }
        }
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
        clickListener.listener.activity.progressBar.setVisibility(View.GONE);
        clickListener.discoverButton.setEnabled(true);
        // Unregistering here pairs with the registration done on each click, so each scan's
        // receiver is released once that scan ends.
        clickListener.listener.activity.unregisterReceiver(this);
      }
    }
  }
}
