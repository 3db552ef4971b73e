/*
 * Sends one print job to the Bluetooth printer over the activity's open socket on a background
 * thread. The job is a leading newline, the header written by the activity, a divider, an optional
 * bold footer, a second divider and a closing line, then a paper-cut command. An IOException ends
 * the job and passes cleanup to the UI thread.
 */
package com.w38s;

import helper.PrinterProtocol;
import helper.ToastHelper;

import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

class PrintJobThread extends Thread {
    final PrintDialogListener printDialog;
    final String header;
    final String footer;

    PrintJobThread(PrintDialogListener printDialog, String header, String footer) {
        this.printDialog = printDialog;
        this.header = header;
        this.footer = footer;
    }

    /**
     * Closes the socket, resets the connection and clears the selected device, then shows the
     * error message as a short toast.
     */
    private void onPrintFailed(IOException e) {
        this.printDialog.activity.bluetooth.closeSocket();
        this.printDialog.activity.bluetooth.resetConnection();
        this.printDialog.activity.bluetooth.clearSelection();
        ToastHelper.make(this.printDialog.activity.context, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.STYLE_DEFAULT).show();
    }

    @Override
    public void run(){
        try {
            OutputStream outputStream = this.printDialog.activity.socket.getOutputStream();
            outputStream.write("\n".getBytes());
            this.printDialog.activity.writeHeader(outputStream, this.header);
            outputStream.write("\n\n".getBytes());
            outputStream.write(PrinterProtocol.Commands.DIVIDER);
            // With an empty footer, nothing is printed between the two dividers.
            if (!this.footer.isEmpty()) {
                outputStream.write(PrinterProtocol.Commands.BOLD_ON);
                outputStream.write(this.footer.getBytes());
                outputStream.write(PrinterProtocol.Commands.BOLD_OFF);
                outputStream.write("\n\n".getBytes());
            }
            outputStream.write(PrinterProtocol.Commands.DIVIDER);
            outputStream.write("-----".getBytes());
            outputStream.write("\n\n".getBytes());
            outputStream.write(PrinterProtocol.Commands.CUT_PAPER);
        } catch (final IOException e) {
            // Cleanup and the toast touch the UI, so they are posted to the UI thread instead of
            // running on this thread.
            this.printDialog.activity.runOnUiThread(() -> onPrintFailed(e));
        }
    }
}
