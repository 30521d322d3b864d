/*
 * Reacts to Bluetooth discovery broadcasts for the print dialog, reaching its views and lists
 * through the click listener that registered it. When discovery starts, it disables the search
 * button and shows progress. Each found device with a new address is added to the device and name
 * lists, and the dropdown is rebuilt. When discovery ends, it restores the button, hides progress
 * and unregisters this receiver, so each instance serves a single scan.
 */
package app.transfer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;

import java.math.BigDecimal;
import java.math.RoundingMode;

class DiscoveryReceiver extends BroadcastReceiver {
    final DiscoveryClickListener clickListener;

    DiscoveryReceiver(DiscoveryClickListener clickListener) {
        super();
        this.clickListener = clickListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) return;
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
            clickListener.button.setEnabled(false);
            clickListener.dialogListener.owner.progressView.setVisibility(View.VISIBLE);
        } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) return;
            // Devices are keyed by address, so repeated ACTION_FOUND broadcasts for the same
            // device add nothing.
            if (clickListener.dialogListener.owner.containsDevice(clickListener.dialogListener.devices, device.getAddress())) return;

            clickListener.dialogListener.owner.deviceSelector.setEnabled(true);
            clickListener.dialogListener.devices.add(device);
            // Shows the device name, or the address when the name is null; names and devices are
            // appended together, so their indexes stay aligned.
            clickListener.dialogListener.deviceNames.add(device.getName()!=null?device.getName():device.getAddress());
            clickListener.dialogListener.printerSpinner.setAdapter(new ArrayAdapter(clickListener.dialogListener.owner.activity, android.R.layout.simple_spinner_dropdown_item, clickListener.dialogListener.deviceNames));
            if (clickListener.dialogListener.deviceNames.size() > 0) {
                // Limits the dropdown to half the anchor's height: 301 gives 150.5, rounded to
                // 150.50, then truncated to 150 by the int cast.
                clickListener.dialogListener.printerSpinner.setDropDownHeight((int) new BigDecimal(
                        String.valueOf((float)clickListener.dialogListener.anchorView.getHeight() / 2.0)
                ).setScale(2, RoundingMode.HALF_UP).doubleValue());
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            clickListener.dialogListener.owner.progressView.setVisibility(View.GONE);
            clickListener.button.setEnabled(true);
            clickListener.dialogListener.owner.activity.unregisterReceiver(this);
        }
    }
}
