/*
 * Sends one receipt to the connected printer from a background thread, writing bytes to the
 * socket's output stream in order: optional logo, sender name, transaction description, centred
 * header, body lines, footer, optional extra footer and a separator. Text for 58 mm paper goes
 * through wrapText32, and other widths through wrapText44. Failures are reported on the UI thread:
 * a logo failure clears the logo settings and printing continues, while an I/O or JSON failure
 * stops the job and resets the Bluetooth helper.
 */
package app.transfer;

import static app.core.BitmapUtils.addBottomPadding;
import static app.core.BitmapUtils.addRightPadding;
import static app.core.BitmapUtils.toPrinterBytes;
import static app.core.BluetoothPrinter.formatLabelAndValue11;
import static app.core.BluetoothPrinter.formatLabelAndValue14;
import static app.core.BluetoothPrinter.wrapText32;
import static app.core.BluetoothPrinter.wrapText44;
import static app.core.ToastHelper.makeToast;

import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;

import app.core.BluetoothPrinter.PrinterCommands;
import app.core.ToastHelper;

class PrintJobThread extends Thread {
    /**
     * paperSize is the selected label and paperWidth the number derived from it (58 for "58mm",
     * else 80); the logo code tests the label and the text code tests the number.
     */
    final String paperSize;
    final int paperWidth;
    /**
     * Filled from the dialog's header input by PrintDialogListener; extraFooter is filled from its
     * footer input.
     */
    final String customName;
    final String extraFooter;
    final long fee;
    final PrintDialogListener dialogListener;

    /**
     * Parameters arrive as (listener, paperSize, customName, paperWidth, fee, extraFooter), an
     * order that differs from the field declarations.
     */
    PrintJobThread(PrintDialogListener dialogListener, String paperSize, String customName, int paperWidth, long fee, String extraFooter) {
        this.dialogListener = dialogListener;
        this.paperSize = paperSize;
        this.customName = customName;
        this.paperWidth = paperWidth;
        this.fee = fee;
        this.extraFooter = extraFooter;
    }

    /**
     * Removes the logo keys from preferences so later jobs skip the logo block, then shows a
     * toast; it is reached through runOnUiThread.
     */
    private void showLogoError() {
        dialogListener.owner.appPrefs.getPrefs().edit().remove("print_logo").remove("logo").remove("print_use_logo").apply();
        makeToast(dialogListener.owner.activity, "Logo tidak dapat dicetak!", Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
    }

    /**
     * Closes the socket and re-initialises the Bluetooth helper before showing the exception
     * message, so the next attempt starts from a re-initialised helper.
     */
    private void showPrintError(Exception e) {
        dialogListener.owner.bluetooth.closeSocket();
        dialogListener.owner.bluetooth.releaseAdapter();
        dialogListener.owner.bluetooth.initialize(dialogListener.owner.activity);
        makeToast(dialogListener.owner.activity, e.getMessage(), Toast.LENGTH_SHORT, ToastHelper.TYPE_ERROR).show();
    }

    @Override
    public void run() {
        try {
            OutputStream printerStream = dialogListener.owner.socket.getOutputStream();

            if (dialogListener.owner.appPrefs.getPrefs().getBoolean("print_use_logo", false)) {
                Bitmap logoBitmap = dialogListener.owner.appPrefs.loadLogo(1);

                if (logoBitmap != null) {
                    int targetWidth = paperSize.equals("58mm") ? 66 : 163;
                    Bitmap padded = addRightPadding(logoBitmap, targetWidth);
                    if (paperSize.equals("58mm")) {
                        padded = addBottomPadding(padded, 20);
                    }
                    // A failing logo write is caught here, so the text part of the receipt is
                    // still printed.
                    try {
                        printerStream.write(
                                toPrinterBytes(padded)
                        );
                    } catch (Exception e) {
                        dialogListener.owner.activity.runOnUiThread(this::showLogoError);
                    }
                }
            }

            printerStream.write(PrinterCommands.alignLeft);
            printerStream.write("\n".getBytes());

            // An empty customName falls back to the stored user_name, upper-cased.
            if (customName.isEmpty()) {
                printerStream.write(
                        (paperWidth == 58 ?
                                wrapText32(dialogListener.owner.appPrefs.getPrefs().getString("user_name", "").toUpperCase()) :
                                wrapText44(dialogListener.owner.appPrefs.getPrefs().getString("user_name", "").toUpperCase(), false)
                        ).getBytes()
                );
            } else {
                printerStream.write(
                        (paperWidth == 58 ?
                                wrapText32(customName) :
                                wrapText44(customName, false)
                        ).getBytes()
                );
            }
            printerStream.write("\n".getBytes());
            printerStream.write(
                    (paperWidth == 58 ?
                            wrapText32(dialogListener.owner.transaction.getDescription()) :
                            wrapText44(dialogListener.owner.transaction.getDescription(), false)
                    ).getBytes()
            );

            printerStream.write("\n\n".getBytes());

            printerStream.write(PrinterCommands.alignCenter);
            // Double height is switched on only for the header and reset to normal right after it.
            printerStream.write(PrinterCommands.fontDoubleHeight);
            printerStream.write(
                    (paperWidth == 58 ?
                            wrapText32(dialogListener.owner.receipt.getString("header")) :
                            wrapText44(dialogListener.owner.receipt.getString("header"), true)
                    ).getBytes()
            );
            printerStream.write(PrinterCommands.fontNormal);
            printerStream.write("\n\n".getBytes());
            printerStream.write(PrinterCommands.alignLeft);

            // Each body entry is a JSON array. Two elements print as label and value, and any
            // other length prints its first element alone, cut to the line width. An empty entry
            // makes getString(0) throw JSONException, which ends the job through the outer catch.
            JSONArray body = dialogListener.owner.receipt.getJSONArray("body");
            for (int i = 0; i < body.length(); i++) {
                if (body.getJSONArray(i).length() == 2) {
                    String value = body.getJSONArray(i).getString(1);
                    // Placeholders are replaced with amounts formatted by formatRupiah; the total
                    // is amount plus fee, e.g. amount 50000 and fee 2500 give 52500 before
                    // formatting.
                    value = value
                            .replace("{FEE}", dialogListener.owner.appPrefs.formatRupiah(fee))
                            .replace("{AMOUNT}", dialogListener.owner.appPrefs.formatRupiah(dialogListener.owner.transaction.getAmount()))
                            .replace("{TOTAL_AMOUNT}", dialogListener.owner.appPrefs.formatRupiah(dialogListener.owner.transaction.getAmount() + fee));

                    String printString =
                            (paperWidth == 58 ?
                                    formatLabelAndValue11(body.getJSONArray(i).getString(0), value) :
                                    formatLabelAndValue14(body.getJSONArray(i).getString(0), value)
                            );
                    printerStream.write(printString.getBytes());
                } else {
                    // Truncates to 32 characters on 58 mm paper and to 44 otherwise; e.g. a
                    // 50-character line prints only its first 32 or 44 characters.
                    int count = body.getJSONArray(i).getString(0).length();
                    printerStream.write(
                            (paperWidth == 58 ?
                                    wrapText32(body.getJSONArray(i).getString(0).substring(0, count > 32 ? 32 : count)):
                                    wrapText44(body.getJSONArray(i).getString(0).substring(0, count > 44 ? 44 : count), false)
                            ).getBytes()
                    );
                    printerStream.write("\n".getBytes());
                }
            }

            printerStream.write("\n".getBytes());
            printerStream.write(PrinterCommands.alignCenter);
            printerStream.write(
                    (paperWidth == 58 ?
                            wrapText32(dialogListener.owner.receipt.getString("footer")) :
                            wrapText44(dialogListener.owner.receipt.getString("footer"), true)
                    ).getBytes()
            );
            printerStream.write("\n\n".getBytes());

            if (!extraFooter.isEmpty()) {
                printerStream.write(
                        (paperWidth == 58 ? wrapText32(extraFooter) : wrapText44(extraFooter, true)).getBytes()
                );
                printerStream.write("\n\n".getBytes());
            }
            // Ends with a separator and restores left alignment, since the footer left the printer
            // centred.
            printerStream.write("-----".getBytes());
            printerStream.write("\n\n".getBytes());
            printerStream.write(PrinterCommands.alignLeft);
        } catch (IOException | JSONException e) { dialogListener.owner.activity.runOnUiThread(() -> showPrintError(e)); }
    }
}
