package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.IniKonter.R;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import helper.PrinterProtocol;

public class PrintReceiptTest extends StubTestCase {

    private TransactionDetailsActivity details;
    private AlertDialog dialog;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Opens the print dialog of a new transaction, with one bonded printer. */
    private void openPrintDialog() {
        var main = buy(0, "");
        waitFor(main::isFinishing);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(true);
        var bonded = adapter.getRemoteDevice("00:00:00:00:00:01");
        shadowOf(bonded).setName("Printer A");
        shadowOf(adapter).setBondedDevices(Set.of(bonded));
        details = Robolectric.buildActivity(TransactionDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> ((android.view.ViewGroup) details.findViewById(R.id.details)).getChildCount() > 0);
        details.findViewById(R.id.print).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) dialog();
    }

    private void discover(BluetoothDevice... found) {
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        var app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, details.scanProgress.getVisibility());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        for (var device : found)
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, details.scanProgress.getVisibility());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
    }

    private AutoCompleteTextView devices() {
        return dialog.findViewById(R.id.device);
    }

    private void connect(String name) {
        devices().setText(name, false);
        details.scanButton.performClick();
        waitFor(() -> details.socket != null);
        assertTrue(details.printButton.isEnabled());
    }

    private void print(String header, String footer) {
        ((TextView) dialog.findViewById(R.id.header)).setText(header);
        ((TextView) dialog.findViewById(R.id.footer)).setText(footer);
        details.printButton.performClick();
    }

    @Test
    public void printsReceiptOnFoundPrinter() throws Exception {
        openPrintDialog();
        assertEquals("Printer A", devices().getAdapter().getItem(0));
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        var found = adapter.getRemoteDevice("00:00:00:00:00:02");
        discover(found);
        assertEquals("00:00:00:00:00:02", devices().getAdapter().getItem(1));
        connect("00:00:00:00:00:02");
        var sink = shadowOf(details.socket).getOutputStreamSink();
        var received = new ByteArrayOutputStream();
        var cut = new String(PrinterProtocol.Commands.CUT_PAPER, StandardCharsets.ISO_8859_1);
        var reader = new Thread(() -> {
            try {
                while (!received.toString(StandardCharsets.ISO_8859_1).endsWith(cut))
                    received.write(sink.read());
            } catch (Exception ignored) {
            }
        });
        reader.start();
        print("Toko Maju", "Terima kasih");
        assertFalse(dialog.isShowing());
        reader.join(5000);
        var receipt = received.toString(StandardCharsets.ISO_8859_1);
        assertTrue(receipt, receipt.startsWith("\nIniKonter\nToko Maju\nID Transaksi: 1001\nProduk: Pulsa 10.000\n"));
        assertTrue(receipt.contains("\u001bE\u0001Terima kasih\u001bE\u0000\n\n--------------------------------\n-----\n\n" + cut));
    }

    @Test
    public void deviceFoundTwiceIsListedOnce() {
        openPrintDialog();
        var found = adapter.getRemoteDevice("00:00:00:00:00:02");
        discover(found, found, adapter.getRemoteDevice("00:00:00:00:00:01"));
        assertEquals(2, devices().getAdapter().getCount());
    }

    @Test
    public void headerAndFooterAreCutAndSaved() {
        openPrintDialog();
        print("H".repeat(40), "F".repeat(200));
        assertFalse(dialog.isShowing());
        assertEquals("IniKonter", details.printerName);
        assertEquals("H".repeat(32), session.getPreferences().getString("print_header", null));
        assertEquals("F".repeat(160), session.getPreferences().getString("print_footer", null));
    }

    @Test
    public void writeFailureResetsConnection() {
        openPrintDialog();
        connect("Printer A");
        shadowOf(details.socket).setOutputStream(new PipedOutputStream());
        print("", "");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Pipe not connected", ShadowToast.getTextOfLatestToast());
        assertNull(details.socket);
        assertFalse(details.printButton.isEnabled());
        assertEquals("", devices().getText().toString());
    }
}
