/*
 * Sets up the print dialog once it is shown and runs its print action. It sizes the device
 * drop-down, wires the neutral button to start a device scan, and wires the positive button to
 * save the header and footer and then print. The fields hold the dialog's widgets and the shared
 * lists of found devices and their display names, which DeviceDiscoveryReceiver fills during a
 * scan. The positive button is also stored on the activity as printButton. Printing itself runs on
 * a PrintJobThread that writes to the activity's socket.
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

class PrintDialogListener implements DialogInterface.OnShowListener {

    final TransactionDetailsActivity activity;
    /**
     * Display names, index-aligned with devices; each entry is a device's name or, when that is
     * missing, its address.
     */
    final ArrayList<String> deviceNames;
    final AutoCompleteTextView deviceSpinner;
    final View anchorView;
    final AlertDialog dialog;
    final ArrayList<BluetoothDevice> devices;
    final TextInputEditText nameInput;
    final TextInputEditText headerInput;
    final TextInputEditText footerInput;

    PrintDialogListener(TransactionDetailsActivity activity, ArrayList<String> deviceNames, AutoCompleteTextView deviceSpinner, View anchorView, AlertDialog dialog, ArrayList<BluetoothDevice> devices, TextInputEditText nameInput, TextInputEditText headerInput, TextInputEditText footerInput) {
        this.activity = activity;
        this.deviceNames = deviceNames;
        this.deviceSpinner = deviceSpinner;
        this.anchorView = anchorView;
        this.dialog = dialog;
        this.devices = devices;
        this.nameInput = nameInput;
        this.headerInput = headerInput;
        this.footerInput = footerInput;
    }

    @Override
    public void onShow(DialogInterface d) {
        // The drop-down is capped at half the anchor view's height only when there are more than
        // three entries, using the same rounding as the scan receiver.
        if (this.deviceNames.size() > 3) {
            this.deviceSpinner.setDropDownHeight((int) new BigDecimal(String.valueOf(this.anchorView.getHeight() / 2.0)).setScale(2, RoundingMode.HALF_UP).doubleValue());
        }
        Button neutralButton = this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // Setting the listener directly on the button replaces the dialog's default handling, so
        // tapping scan does not dismiss the dialog.
        neutralButton.setOnClickListener(new DeviceScanClickListener(this, neutralButton));
        this.activity.printButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // printing needs a connected printer
        if (activity.socket == null) {
            // Without a socket the print button starts disabled. saveSettingsAndPrint checks the
            // socket again before printing.
            this.activity.printButton.setEnabled(false);
        }
        this.activity.printButton.setOnClickListener(v -> {
            this.saveSettingsAndPrint(dialog, nameInput, headerInput, footerInput, v);
        });
    }

    /**
     * Dismisses the dialog, stores the printer name on the activity, trims the header and footer
     * and saves them to preferences, then starts printing on a background thread if a socket
     * exists.
     */
    private void saveSettingsAndPrint(AlertDialog dialog, TextInputEditText nameInput, TextInputEditText headerInput, TextInputEditText footerInput, View v) {
        dialog.dismiss();

        // Missing or empty name input falls back to the default printer name from printerSettings.
        this.activity.printerName = (nameInput.getText() != null && !nameInput.getText().toString().isEmpty()) ? nameInput.getText().toString() : this.activity.printerSettings.defaultPrinterName();

        // header is limited to 32 characters, footer to 160
        String header = "";
        // With an empty header input, header stays "" and the saved print_header preference is
        // left unchanged.
        if (headerInput.getText() != null && !headerInput.getText().toString().isEmpty()) {
            // A 40-character entry keeps only its first 32 characters.
            header = (headerInput.getText().length() > 32) ? headerInput.getText().toString().substring(0, 32) : headerInput.getText().toString();
            (!header.isEmpty() ? this.activity.session.getPreferences().edit().putString("print_header", header) : this.activity.session.getPreferences().edit().remove("print_header")).apply();
        }

        String footer = "";
        if (footerInput.getText() != null && !footerInput.getText().toString().isEmpty()) {
            // A 200-character footer keeps only its first 160 characters; an empty input leaves
            // print_footer unchanged.
            footer = (footerInput.getText().length() > 160) ? footerInput.getText().toString().substring(0, 160) : footerInput.getText().toString();
            (!footer.isEmpty() ? this.activity.session.getPreferences().edit().putString("print_footer", footer) : this.activity.session.getPreferences().edit().remove("print_footer")).apply();
        }

        if (this.activity.socket != null) {
            // The job receives the trimmed header and footer values from this call, not the values
            // read back from preferences.
            new PrintJobThread(this, header, footer).start();
        }
    }
}
