/*
 * Starts a Bluetooth device scan when the dialog's search button is clicked. It registers a fresh
 * DiscoveryReceiver for the found, started and finished broadcasts before discovery begins, so no
 * early broadcast is missed.
 */
package app.transfer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class DiscoveryClickListener implements View.OnClickListener {
    final PrintDialogListener dialogListener;
    final Button button;

    DiscoveryClickListener(PrintDialogListener dialogListener, Button button) {
        this.dialogListener = dialogListener;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        final DiscoveryReceiver discoveryReceiver = new DiscoveryReceiver(this);
        final IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        dialogListener.owner.activity.registerReceiver(discoveryReceiver, intentFilter);

        // A scan already in progress is cancelled first, so startDiscovery begins a new one.
        if (dialogListener.owner.bluetooth.getAdapter().isDiscovering()) {
            dialogListener.owner.bluetooth.getAdapter().cancelDiscovery();
        }
        dialogListener.owner.bluetooth.getAdapter().startDiscovery();
    }
}
