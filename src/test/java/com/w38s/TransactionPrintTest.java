/*
 * Checks receipt printing under Robolectric's Bluetooth shadows. print() pairs one device, saves
 * the print settings in AppPrefs, opens the print dialog of a finished transaction, lets each test
 * edit the receipt or dialog through a BiConsumer, clicks the positive button and collects what
 * was written to the device's socket. The tests check the collected text for the header, the
 * transaction code and the currency. assertLinesFit checks that every line fits the column count
 * of the paper size: 32 for 58mm and 48 for 80mm. The settings are written before the activity
 * opens, so the dialog starts from them.
 */
package com.w38s;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.mocipay.v2.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Collections;
import java.util.function.BiConsumer;

import app.model.AppPrefs;

/** Prints the receipt on a paired Bluetooth printer (Robolectric's Bluetooth shadows) and reads back the socket. */
public class TransactionPrintTest extends ServerTestCase {

    @Test
    public void printsReceiptOn58mmPrinter() throws Exception {
        // An empty fill prints with the saved settings left as they are.
        String text = print(this, "58mm", (activity, dialog) -> { });
        assertTrue(text, text.contains("TOKO BUDI"));
        assertTrue(text, text.contains("R2612010915ABC"));
        assertTrue(text, text.contains("Rp"));
        // 58mm paper allows 32 characters per line once the escape sequences are removed.
        assertLinesFit(text, 32);
    }

    @Test
    public void printsLongSubtitleWrappedOn80mmPrinterAndKeepsPriceWithoutDigits() throws Exception {
        String text = print(this, "80mm", (activity, dialog) -> {
            // The subtitle is far longer than 48 characters, so it passes assertLinesFit below
            // only if the receipt wraps it.
            activity.receipt.setSubtitle("Jl. Merdeka 1, Denpasar, Bali, buka setiap hari pukul 08.00 sampai 21.00");
            ((EditText) dialog.findViewById(R.id.price)).setText("-");
        });
        // With "-" typed as the price, which has no digits, the printed amount still reads
        // Rp10.500 rather than taking the entry.
        assertTrue(text, text.contains("Rp10.500"));
        assertLinesFit(text, 48);
    }

    @Test
    public void clearedHeaderAndFooterAreNotPrinted() throws Exception {
        String text = print(this, "58mm", (activity, dialog) -> {
            ((EditText) dialog.findViewById(R.id.header)).setText("");
            ((EditText) dialog.findViewById(R.id.footer)).setText("");
        });
        // Both fields were emptied in the dialog, so neither the header text nor the footer text
        // may reach the printer.
        assertFalse(text, text.contains("TOKO BUDI"));
        assertFalse(text, text.contains("Terima kasih atas kunjungan"));
        // The header key is removed from the preferences rather than saved as empty text.
        assertFalse(AppPrefs.getInstance(RuntimeEnvironment.getApplication()).getPrefs().contains("print_header"));
    }

    /**
     * Pairs a printer, saves its address, paper size, header and footer, opens the print dialog of the
     * done transaction, lets {@code fill} change the receipt or the dialog, clicks Print and returns the
     * bytes the printer got, up to the closing "-----".
     */
    private static String print(ServerTestCase test, String size, BiConsumer<TransactionDetailsActivity, AlertDialog> fill) throws Exception {
        // Grants the runtime permissions that newer Android versions require for Bluetooth connect
        // and scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Printer " + size);
        // The adapter is on and reports exactly one bonded device, whose name carries the paper
        // size.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // the shadow's socket for the printer, knowing its device (as a real RFCOMM socket does)
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", ReflectionHelpers.callStaticMethod(
                ShadowBluetoothSocket.class, "create", ReflectionHelpers.ClassParameter.from(BluetoothDevice.class, device)));
        // apply() updates the in-memory preferences at once, so the activity opened next already
        // sees these values. The device address matches the bonded device above, the size sets the
        // column width checked later, and the logo is turned off.
        AppPrefs.getInstance(RuntimeEnvironment.getApplication()).getPrefs().edit()
                .putString("print_device", "00:11:22:33:44:55").putString("print_size", size)
                .putString("print_header", "TOKO BUDI").putString("print_footer", "Terima kasih atas kunjungan Anda, sampai jumpa lagi")
                .putBoolean("print_use_logo", false).apply();

        TransactionDetailsActivity activity = ShareActivityTest.openDone(test);
        ShareActivityTest.clickMenu(activity, R.string.print);
        // The cast waits until an AlertDialog is both latest and showing, so an earlier dialog is
        // not picked up.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // fill runs only after the activity holds a print socket and Print is enabled, so the
        // edits and the click come after that point.
        waitFor(() -> activity.printSocket != null && dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        fill.accept(activity, dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The sink yields the bytes the app wrote to the socket's output stream.
        InputStream sink = shadowOf(activity.printSocket).getOutputStreamSink();
        StringBuilder printed = new StringBuilder();
        waitFor(() -> {
            try {
                // Reads only what is already available, so the loop never blocks; each byte
                // becomes one char, which leaves ASCII text unchanged.
                while (sink.available() > 0) {
                    printed.append((char) sink.read());
                }
            } catch (java.io.IOException e) {
                // The IOException is wrapped because the lambda cannot throw it; the wrap still
                // fails the test.
                throw new AssertionError(e);
            }
            // Returning false keeps the wait going; bytes already read stay in printed between
            // checks.
            return printed.toString().contains("-----");
        });
        return printed.toString();
    }

    private static void assertLinesFit(String text, int columns) {
        // The regex drops each ESC byte that is followed by 'a' or '!' and one argument character,
        // since these take no columns. For example, ESC a 1 followed by a 20-character line is
        // measured as 20.
        for (String line : text.replaceAll("\u001B[a!].", "").split("\n")) {
            assertTrue("wider than " + columns + " columns: " + line, line.length() <= columns);
        }
    }
}
