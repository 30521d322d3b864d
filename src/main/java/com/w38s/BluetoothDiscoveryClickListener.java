/*
 * Starts a Bluetooth scan when the print dialog's discover button is tapped. Each click registers
 * a fresh DeviceDiscoveryReceiver for found, started and finished events before the scan begins,
 * so the receiver also sees the started broadcast. That receiver updates the dialog's device list
 * and unregisters itself when the scan finishes.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class BluetoothDiscoveryClickListener implements View.OnClickListener {
  /**
   * Gives the receiver access to the dialog's device lists and spinner, and to the activity's
   * printer adapter.
   */
  final PrintSettingsDialogListener listener;
  final Button discoverButton;

  BluetoothDiscoveryClickListener(PrintSettingsDialogListener listener, Button discoverButton) {
  	this.listener = listener;
  	this.discoverButton = discoverButton;
  }

  @Override
  public void onClick(View view) {
    DeviceDiscoveryReceiver discoveryReceiver = new DeviceDiscoveryReceiver(this);
    IntentFilter discoveryFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    discoveryFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    listener.activity.registerReceiver(discoveryReceiver, discoveryFilter);

    // Restart discovery if a scan is already running
    if (listener.activity.printer.getAdapter().isDiscovering()) {
      listener.activity.printer.getAdapter().cancelDiscovery();
    }
    listener.activity.printer.getAdapter().startDiscovery();
  }
}
