/*
 * Loads one transaction by its id extra through load, builds a two-column table from its details
 * array, and keeps that array for the receipt that writeHeader writes. The print button asks for
 * the Bluetooth permissions on Android 12 and later, then opens the print dialog right away or
 * after the grant. In that dialog the scan button connects to the picked bonded device on a worker
 * thread. The socket and the enabled print button are set back on the main thread, and the inner
 * Bluetooth helper clears them again. A choices button appears only when the answer has choices.
 */
package com.w38s;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.IniKonter.R;
import com.google.android.material.textfield.TextInputEditText;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.checkout.CheckoutDialog.ProductChoicesDialog;
import app.checkout.DialogUtil;
import helper.ToastHelper;

/**
 * Shows one transaction (extra id) as label and value rows, offers its product choices when it
 * has any, and prints it as a receipt on a Bluetooth printer.
 */
public class TransactionDetailsActivity extends BaseActivity {

    /**
     * The service UUID that connect passes to createRfcommSocketToServiceRecord.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    final PrinterSettings printerSettings = new PrinterSettings();
    /**
     * Its adapter() supplies the bonded devices listed by showPrintDialog; its other methods close
     * or clear the shared socket, print button and device field.
     */
    final Bluetooth bluetooth = new Bluetooth();
    /**
     * connect enables it and resetConnection disables it, so it must be assigned before either of
     * them runs.
     */
    Button printButton;
    /**
     * Assigned only on the main thread, after a successful connect; null means no printer is
     * connected.
     */
    BluetoothSocket socket;
    /**
     * Null until something assigns it. showPrintDialog puts it in the name input, and writeHeader
     * prints it first.
     */
    String printerName;
    ProgressBar scanProgress;
    Button scanButton;
    private AutoCompleteTextView deviceSpinner;
    private JSONArray details = new JSONArray();
    private ProductChoicesDialog choicesDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_details_activity);
        // The run-time check applies only from API level S on; older versions open the dialog
        // directly.
        findViewById(R.id.print).setOnClickListener(v -> {
            // From Android 12 on, Bluetooth is granted at run time
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 1);
            else
                showPrintDialog();
        });
        // The id defaults to 0 when the extra is missing, and it is still sent.
        var id = getIntent().getIntExtra("id", 0);
        var params = session.getBaseParams();
        // The id is nested under transaction in the request key, and the answer's part is read
        // under the same name.
        params.put("requests[transaction][id]", String.valueOf(id));
        load(params, json -> showTransaction(id, json.getJSONObject("transaction")));
    }

    private void showTransaction(int id, JSONObject transaction) throws JSONException {
        // Kept in the field for writeHeader. Each row must be an array with a label at index 0 and
        // a value at index 1; a shorter row throws, and load shows the error.
        details = transaction.getJSONArray("details");
        TableLayout table = findViewById(R.id.details);
        for (int i = 0; i < details.length(); i++) {
            var row = new TableRow(this);
            // Two cells per row, with padding of 8 above and below and 24 on the right.
            for (int j = 0; j < 2; j++) {
                var cell = new TextView(this);
                cell.setText(details.getJSONArray(i).getString(j));
                cell.setPadding(0, 8, 24, 8);
                row.addView(cell);
            }
            table.addView(row);
        }
        if (transaction.has("choices")) {
            choicesDialog = new ProductChoicesDialog(this, id, transaction.getJSONObject("choices"));
            Button choices = findViewById(R.id.choices);
            // The button text comes from the dialog built from this transaction's choices.
            choices.setText(choicesDialog.getShowListLabel());
            choices.setVisibility(View.VISIBLE);
            // show can throw a JSONException, which is shown as a message dialog instead of
            // crashing.
            choices.setOnClickListener(v -> {
                try {
                    choicesDialog.show();
                } catch (JSONException e) {
                    DialogUtil.show(context, e.getMessage(), false);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults follows the order of the request, so index 0 is BLUETOOTH_CONNECT. A
        // denial, or a cancelled request with empty results, opens nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            showPrintDialog();
    }

    @Override
    protected void onDestroy() {
        // stops the polling of a submitted choice
        if (choicesDialog != null && choicesDialog.isLoading())
            choicesDialog.dismissLoading();
        super.onDestroy();
    }

    /**
     * The print dialog: bonded devices in the drop-down, the connect button, and the name, header
     * and footer of the receipt. PrintDialogListener wires its buttons once it shows.
     */
    private void showPrintDialog() {
        // Inflated fresh for each dialog, so the view fields are reassigned every time it opens.
        var view = View.inflate(this, R.layout.print_dialog, null);
        deviceSpinner = view.findViewById(R.id.device);
        scanProgress = view.findViewById(R.id.scanProgress);
        scanButton = view.findViewById(R.id.scanButton);
        TextInputEditText nameInput = view.findViewById(R.id.name);
        TextInputEditText headerInput = view.findViewById(R.id.header);
        TextInputEditText footerInput = view.findViewById(R.id.footer);
        // A null printerName leaves the input empty.
        nameInput.setText(printerName);
        // Header and footer come from the settings preferences, with an empty string when none is
        // saved.
        headerInput.setText(session.getPreferences().getString("print_header", ""));
        footerInput.setText(session.getPreferences().getString("print_footer", ""));
        var devices = new ArrayList<BluetoothDevice>();
        var deviceNames = new ArrayList<String>();
        // A device with no name is listed by its address. Index i of deviceNames is always devices
        // element i, which the scan button relies on.
        for (var device : bluetooth.adapter().getBondedDevices()) {
            devices.add(device);
            deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
        }
        deviceSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        // Connecting needs at least one bonded device.
        scanButton.setEnabled(!devices.isEmpty());
        scanButton.setOnClickListener(v -> {
            // The device is chosen by the text shown; indexOf takes the first match, and text not
            // in the list does nothing.
            var index = deviceNames.indexOf(deviceSpinner.getText().toString());
            if (index >= 0)
                connect(devices.get(index));
        });
        // The buttons get null listeners here because an AlertDialog's buttons only exist once it
        // shows, and the show listener below wires them then.
        var dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.print)
                .setView(view)
                .setPositiveButton(R.string.print, null)
                .setNeutralButton(R.string.scan, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new PrintDialogListener(this, deviceNames, deviceSpinner, view, dialog, devices,
                nameInput, headerInput, footerInput));
        dialog.show();
    }

    /**
     * Opens the printer's serial port off the main thread; success enables printing.
     */
    private void connect(BluetoothDevice device) {
        // The spinner stays visible until either outcome below hides it.
        scanProgress.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                // connect() blocks until the link is up or fails, which is why this runs on its
                // own thread.
                var connected = device.createRfcommSocketToServiceRecord(SPP_UUID);
                connected.connect();
                runOnUiThread(() -> {
                    scanProgress.setVisibility(View.GONE);
                    socket = connected;
                    printButton.setEnabled(true);
                });
            } catch (IOException e) {
                runOnUiThread(() -> {
                    scanProgress.setVisibility(View.GONE);
                    // A failed attempt leaves the earlier socket and the print button as they
                    // were.
                    ToastHelper.make(this, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_DEFAULT).show();
                });
            }
        }).start();
    }

    /**
     * Matches on the device address, which also stands in for the name in the list when a name is
     * missing.
     */
    boolean isDeviceListed(ArrayList<BluetoothDevice> devices, String address) {
        for (var device : devices) {
            if (device.getAddress().equals(address))
                return true;
        }
        return false;
    }

    /**
     * The top of the receipt: printer name, header, then the transaction's rows.
     */
    void writeHeader(OutputStream outputStream, String header) throws IOException {
        // The text is turned into bytes with the platform's default charset. For example, name
        // Shop and header Hi write "Shop\nHi\n", and then a row ["Total", "Rp15.000"] writes
        // "Total: Rp15.000\n".
        outputStream.write((printerName + "\n" + header + "\n").getBytes());
        for (int i = 0; i < details.length(); i++) {
            var row = details.optJSONArray(i);
            outputStream.write((row.optString(0) + ": " + row.optString(1) + "\n").getBytes());
        }
    }

    class PrinterSettings {
        /**
         * The default name is the app_name string.
         */
        String defaultPrinterName() {
            return getString(R.string.app_name);
        }
    }

    class Bluetooth {
        BluetoothAdapter adapter() {
            return BluetoothAdapter.getDefaultAdapter();
        }

        void closeSocket() {
            // A failure to close is ignored, and the field keeps its value; resetConnection is
            // what clears it.
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException ignored) {
            }
        }

        /**
         * No socket, so printing is off until the next connect.
         */
        void resetConnection() {
            socket = null;
            printButton.setEnabled(false);
        }

        void clearSelection() {
            // false sets the text without filtering, so clearing does not reopen the drop-down.
            deviceSpinner.setText("", false);
        }
    }
}
