/*
 * Reacts to Bluetooth discovery broadcasts for the print dialog. While a scan runs it disables the
 * dialog's neutral button and shows the activity's progress indicator. It appends each newly found
 * device to the shared device and name lists and rebuilds the spinner's adapter. When the scan
 * finishes it restores both controls and unregisters itself. All UI state it touches is reached
 * through the click listener that created it.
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

    /**
     * The listener that registered this receiver; it gives access to the neutral button and,
     * through printDialog, to the device lists, spinner and activity.
     */
    final DeviceScanClickListener scanListener;

    DeviceDiscoveryReceiver(DeviceScanClickListener listener) {
        this.scanListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())){
                this.scanListener.neutralButton.setEnabled(false);
                this.scanListener.printDialog.activity.scanProgress.setVisibility(View.VISIBLE);
            } else if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // add each newly found device only once
                if (device != null && !this.scanListener.printDialog.activity.isDeviceListed(this.scanListener.printDialog.devices, device.getAddress())) {
                    this.scanListener.printDialog.activity.scanButton.setEnabled(true);
                    this.scanListener.printDialog.devices.add(device);
                    // A device with no name is listed by its address, so devices and deviceNames
                    // grow together and stay index-aligned.
                    this.scanListener.printDialog.deviceNames.add((device.getName() != null) ? device.getName() : device.getAddress());
                    // A new adapter is built on each find so the spinner shows the grown name
                    // list.
                    this.scanListener.printDialog.deviceSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, this.scanListener.printDialog.deviceNames));
                    if (this.scanListener.printDialog.deviceNames.size() > 0) {
                        // The drop-down height is half the anchor view's height: 601 px gives
                        // 300.5, rounded to two places, then cast to int as 300.
                        this.scanListener.printDialog.deviceSpinner.setDropDownHeight((int) new BigDecimal(String.valueOf(this.scanListener.printDialog.anchorView.getHeight() / 2.0)).setScale(2, RoundingMode.HALF_UP).doubleValue());
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                this.scanListener.printDialog.activity.scanProgress.setVisibility(View.GONE);
                this.scanListener.neutralButton.setEnabled(true);
                // This pairs with the registration made on each scan-button tap, so this receiver
                // stops after its own discovery-finished broadcast.
                this.scanListener.printDialog.activity.unregisterReceiver(this);
            }
        }
    }
}
