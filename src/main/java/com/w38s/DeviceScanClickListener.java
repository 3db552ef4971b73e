/*
 * Handles a tap on the print dialog's neutral button by starting a Bluetooth scan, whose results
 * reach the dialog's device picker through a newly registered DeviceDiscoveryReceiver.
 */
package com.w38s;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

class DeviceScanClickListener implements View.OnClickListener {

    final PrintDialogListener printDialog;
    final Button neutralButton;

    DeviceScanClickListener(PrintDialogListener printDialog, Button button) {
        this.printDialog = printDialog;
        this.neutralButton = button;
    }

    @Override
    public void onClick(View v) {
        // A new receiver is made for each tap; it listens for found devices and for discovery
        // start and finish, and it unregisters itself on finish.
        BroadcastReceiver receiver = new DeviceDiscoveryReceiver(this);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        printDialog.activity.registerReceiver(receiver, filter);
        // restart discovery if a scan is already running
        if (printDialog.activity.bluetooth.adapter().isDiscovering()) {
            printDialog.activity.bluetooth.adapter().cancelDiscovery();
        }
        printDialog.activity.bluetooth.adapter().startDiscovery();
    }
}
