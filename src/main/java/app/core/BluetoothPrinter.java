/*
 * Connects to a Bluetooth device over an RFCOMM socket and lays out receipt text in fixed-width
 * columns. A caller sets the listener, calls initialize to get the default adapter and pass the
 * support, enabled and permission checks, then calls connect. The connection runs on a worker
 * thread: success is posted back to the main looper, while failure is reported from the worker
 * thread itself. The socket and adapter fields are shared between that thread and the caller. The
 * static formatting helpers use none of that state and pad, wrap and align text for 32- or
 * 44-column layouts.
 */
package app.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

import app.text.WordWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class BluetoothPrinter
{
    /**
     * Must be set through setListener before initialize or connect, since both call it with no
     * null check.
     */
    private PrinterListener listener;
    /**
     * Rebuilt on each fresh connect; it carries the worker's success signal to the main thread.
     */
    private Handler handler;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Holds the latest socket even after a failed connect; connect reuses it only when it is
     * connected to the same device address.
     */
    private BluetoothSocket socket;

    /**
     * Runs on the worker thread started by connect and blocks until the socket connects or fails.
     * A previous socket that is still connected is closed first. The adapter must still be set,
     * because discovery is cancelled before connecting, and releaseAdapter leaves it null.
     */
    private void connectSocket( BluetoothDevice device )
    {
        try
        {
            if( socket != null && socket.isConnected() )
            {
                socket.close();
            }

            socket = device.createRfcommSocketToServiceRecord( UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" ) );
            // Discovery is stopped before connect because an ongoing scan slows down a Bluetooth
            // connection.
            bluetoothAdapter.cancelDiscovery();
            socket.connect();
            // Message 0 triggers the handler built in connect, which calls onConnected on the main
            // thread with this socket.
            handler.sendEmptyMessage( 0 );
        }
        catch( IOException e )
        {
            // Reported on the worker thread, not the main thread; the unconnected socket stays in
            // the field.
            listener.onConnectFailed( device, e );
        }
    }

    /**
     * Splits on newlines, trims each line, wraps it at width 32 with a newline separator, and puts
     * a newline before every piece. The final trim drops the first of those newlines along with
     * any blank lines at the very start or end.
     */
    public static String wrapText32( String text )
    {
        StringBuilder sb = new StringBuilder();

        for( String line : text.split( "\n" ) )
        {
            for( String wrappedLine : WordWrapper.wrap( line.trim(), 32, "\n", true ).split( "\n" ) )
            {
                sb.append( "\n" );
                sb.append( wrappedLine.trim() );
            }
        }

        return sb.toString().trim();
    }

    /**
     * Builds a 32-character-wide entry. The name gets 11 spaces appended and is cut to 11
     * characters, so short names are padded and long ones truncated. For example, "Total" becomes
     * "Total" plus six spaces, and " : " brings the prefix to 14 characters, leaving 18 for the
     * value. The entry always ends with a newline.
     */
    public static String formatLabelAndValue11( String name, String value )
    {
        StringBuilder sb = new StringBuilder();
        String label = ( name + "           " ).substring( 0, 11 ) + " : ";
        sb.append( label );
        String wrappedText = WordWrapper.wrap( value, 18, "\n", true );

        if( wrappedText.contains( "\n" ) )
        {
            String[] lines = wrappedText.split( "\n" );
            int length = lines.length;

            for( int i = 0; i < length; ++i )
            {
                String line;

                if( i == 0 )
                {
                    line = lines[ i ].trim();
                }
                else
                {
                    sb.append( "\n" );
                    // Fourteen spaces match the prefix width, so continuation lines line up under
                    // the value.
                    line = "              " + lines[ i ].trim();
                }

                sb.append( line );
            }
        }
        else
        {
            // A single-line value is appended untrimmed, unlike the first line in the multi-line
            // branch.
            sb.append( wrappedText );
        }

        sb.append( "\n" );
        return sb.toString();
    }

    /**
     * Uses the same split, trim and wrap loop as wrapText32, at width 44. When center is false,
     * each piece gets two spaces on each side. The final trim then strips the first piece's left
     * pad and the last piece's right pad, and only the left one is restored, so the last line ends
     * without its trailing spaces. When center is true, pieces are joined with no padding.
     */
    public static String wrapText44( String text, boolean center )
    {
        StringBuilder sb = new StringBuilder();

        for( String line : text.split( "\n" ) )
        {
            for( String wrappedLine : WordWrapper.wrap( line.trim(), 44, "\n", true ).split( "\n" ) )
            {
                sb.append( "\n" );

                if( !center )
                {
                    sb.append( "  " );
                }

                sb.append( wrappedLine.trim() );

                if( !center )
                {
                    sb.append( "  " );
                }
            }
        }

        if( center )
        {
            return sb.toString().trim();
        }

        return "  " + sb.toString().trim();
    }

    /**
     * Wraps the whole text in one call, without first splitting or trimming lines. A single-line
     * result is padded by two spaces on both sides. Otherwise each line is padded the same way and
     * the lines are joined with newlines; there is no leading newline because the separator is
     * added only once the builder is non-empty.
     */
    public static String wrapTextPadded44( String text )
    {
        String wrapped = WordWrapper.wrap( text, 44, "\n", true );

        if( !wrapped.contains( "\n" ) )
        {
            return "  " + wrapped + "  ";
        }

        StringBuilder sb = new StringBuilder();

        for( String line : wrapped.split( "\n" ) )
        {
            if( sb.length() > 0 )
            {
                sb.append( "\n" );
            }

            sb.append( "  " );
            sb.append( line );
            sb.append( "  " );
        }

        return sb.toString();
    }

    /**
     * Works like formatLabelAndValue11, but with a two-space left margin and a 14-character label,
     * so the prefix is 2 + 14 + 3 = 19 characters. The value gets two spaces appended before it is
     * wrapped at 25. Every output line, first or continuation, ends with two spaces, and the entry
     * ends with a newline.
     */
    public static String formatLabelAndValue14( String name, String value )
    {
        StringBuilder sb = new StringBuilder();
        String label = ( name + "              " ).substring( 0, 14 ) + " : ";
        sb.append( "  " );
        sb.append( label );
        String wrappedText = WordWrapper.wrap( value + "  ", 25, "\n", true );

        if( wrappedText.contains( "\n" ) )
        {
            String[] lines = wrappedText.split( "\n" );
            int length = lines.length;

            for( int i = 0; i < length; ++i )
            {
                String line;

                if( i == 0 )
                {
                    line = lines[ i ].trim();
                }
                else
                {
                    sb.append( "\n" );
                    // Nineteen spaces equal the margin plus the label prefix, which aligns
                    // continuation lines under the value.
                    line = "                   " + lines[ i ].trim();
                }

                sb.append( line );
                sb.append( "  " );
            }
        }
        else
        {
            sb.append( wrappedText.trim() );
            sb.append( "  " );
        }

        sb.append( "\n" );
        return sb.toString();
    }

    @SuppressLint( "MissingPermission" )
    public void releaseAdapter()
    {
        if( bluetoothAdapter != null )
        {
            bluetoothAdapter.cancelDiscovery();
            bluetoothAdapter = null;
        }
    }

    /**
     * Errors while closing are only printed. The field is cleared either way, so the next connect
     * always opens a new socket.
     */
    public void closeSocket()
    {
        if( socket != null )
        {
            try
            {
                socket.close();
                socket.getOutputStream().close();
            }
            catch( IOException e )
            {
                e.printStackTrace();
            }

            socket = null;
        }
    }

    public void connect( BluetoothDevice device )
    {
        // Reuse needs all three conditions: an existing socket, the same device address and a live
        // connection. In that case onConnected runs at once on the caller's thread.
        if( socket != null && socket.getRemoteDevice().getAddress().equals( device.getAddress() ) && socket.isConnected() )
        {
            listener.onConnected( socket );
        }
        else
        {
            // onConnecting fires before the worker starts, so the listener always sees it before
            // success or failure.
            listener.onConnecting();
            // Bound to the main looper, so onConnected runs on the UI thread whichever thread
            // called connect. It reads the socket field when the message arrives.
            handler = new Handler( Looper.getMainLooper() )
            {
                @Override
                public void handleMessage( Message msg )
                {
                    super.handleMessage( msg );
                    listener.onConnected( socket );
                }
            };
            new Thread( () -> connectSocket( device ) ).start();
        }
    }

    public BluetoothAdapter getAdapter()
    {
        return bluetoothAdapter;
    }

    @SuppressLint( "MissingPermission" )
    public ArrayList<BluetoothDevice> getBondedDevices()
    {
        // Copies the bonded set into a new list and needs the adapter set by initialize.
        return new ArrayList<>( bluetoothAdapter.getBondedDevices() );
    }

    public void initialize( Context context )
    {
        // The field is kept even when Bluetooth is off, so getAdapter still returns it after
        // onBluetoothDisabled.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if( bluetoothAdapter == null )
        {
            listener.onBluetoothUnsupported();
        }
        else if( !bluetoothAdapter.isEnabled() )
        {
            listener.onBluetoothDisabled();
        }
        else
        {
            // Runtime checks apply only on Android 12 and later. The connect permission is checked
            // before the scan permission, and the first one missing ends the call without reaching
            // onAdapterReady.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
            {
                if( ContextCompat.checkSelfPermission( context, Manifest.permission.BLUETOOTH_CONNECT ) != PackageManager.PERMISSION_GRANTED )
                {
                    listener.onConnectionPermissionDenied();
                    return;
                }

                if( ContextCompat.checkSelfPermission( context, Manifest.permission.BLUETOOTH_SCAN ) != PackageManager.PERMISSION_GRANTED )
                {
                    listener.onScanPermissionDenied();
                    return;
                }
            }

            listener.onAdapterReady( bluetoothAdapter );
        }
    }

    public void setListener( PrinterListener callback )
    {
        listener = callback;
    }

    /**
     * Constant three-byte sequences, shared as static arrays by every caller.
     */
    public static class PrinterCommands
    {
        public static final byte[] alignLeft = { 0x1B, 0x61, 0x00 };
        public static final byte[] alignCenter = { 0x1B, 0x61, 0x01 };
        public static final byte[] fontNormal = { 0x1B, 0x21, 0x00 };
        public static final byte[] fontDoubleHeight = { 0x1B, 0x21, 0x10 };
        public static final byte[] fontDoubleWidth = { 0x1B, 0x21, 0x20 };
    }

    /**
     * onConnected arrives on the main thread after a new connection, or on the caller's thread
     * when a socket is reused; onConnectFailed arrives on the worker thread. Each initialize call
     * fires exactly one of onBluetoothUnsupported, onBluetoothDisabled, the two permission
     * callbacks or onAdapterReady.
     */
    public interface PrinterListener
    {
        void onAdapterReady( BluetoothAdapter adapter );

        void onBluetoothDisabled();
        void onBluetoothUnsupported();

        void onConnected( BluetoothSocket socket );
        void onConnectFailed( BluetoothDevice device, IOException e );

        void onConnecting();
        void onConnectionPermissionDenied();
        void onScanPermissionDenied();
    }
}
