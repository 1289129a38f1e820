/*
 * Keeps one Bluetooth RFCOMM link to a bonded scanner and reads scans that end in a carriage
 * return and line feed. One shared instance holds the adapter, the open socket and its two
 * streams. connectToFirstBondedDevice picks bonded devices whose name contains "KDC" and hands
 * each to connectToDeviceWithMACAddress, which first turns the adapter on and then opens the
 * socket and streams. getScanData reads from those streams through readTo, readBytes and
 * waitForData; without a connection the read fails inside readTo and yields an empty string.
 * disconnectFromDevice closes and clears the streams and the socket.
 */
package com.talleto.shiptrack.utilities.btDevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import com.talleto.shiptrack.managers.STDevicesManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class SPPScanner {

    /**
     * Null when the device has no Bluetooth adapter; every check below goes through
     * isBluetoothAvailable or a null test.
     */
    private final BluetoothAdapter bluetoothAdapter;

    private OutputStream outputStream = null;
    private InputStream inputStream = null;

    /**
     * Set while readTo runs, so a second readTo call during a read returns an empty string at once
     * instead of reading the same stream.
     */
    private boolean processing = false;
    /**
     * Set only after a successful connect in connectToFirstBondedDevice; disconnecting leaves it
     * as it was.
     */
    private String connectedDeviceName = "";


    /**
     * Volatile together with the double null check in getInstance, so at most one instance is
     * built and other threads see it fully built.
     */
    private static volatile SPPScanner instance = null;

    public static SPPScanner getInstance() {
        if (instance == null) {
            synchronized (SPPScanner.class) {
                if (instance == null) {
                    instance = new SPPScanner();
                }
            }
        }
        return instance;
    }

    private SPPScanner(){
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private boolean isBluetoothAvailable() {

        return this.bluetoothAdapter != null;
    }

    /**
     * Throws instead of returning false when there is no adapter, so callers can tell "absent"
     * apart from "off".
     */
    private boolean isBluetoothEnabled() throws SPPScannerException {

        if(this.isBluetoothAvailable()){

            return this.bluetoothAdapter.isEnabled();
        }

        throw new SPPScannerException("No Bluetooth adapter",SPPScannerException.Code.NO_BLUETOOTH_ADAPTER);
    }

    /**
     * Returns the adapter state after the wait below, which can still be false if it did not come
     * on in time; the caller then raises BLUETOOTH_DISABLED.
     */
    private boolean enableBluetooth() throws SPPScannerException {

        if(!this.isBluetoothEnabled()){

            try {

                this.bluetoothAdapter.enable();

            } catch (SecurityException e) {

                // A missing permission is reported with the BLUETOOTH_DISABLED code, not a code of
                // its own.
                throw new SPPScannerException("Missing permission", SPPScannerException.Code.BLUETOOTH_DISABLED, e);
            }

            int enableTimeout = 0;

            // Poll every millisecond, up to 2000 times, until the adapter reports enabled
            while( !isBluetoothEnabled()  && enableTimeout < 200 * 10){

                try {

                    Thread.sleep(1);

                    enableTimeout +=1;

                } catch (InterruptedException e) {

                    throw new SPPScannerException("Interrupted exception", SPPScannerException.Code.INTERRUPTED_ERROR, e);
                }
            }
        }

        return this.isBluetoothEnabled();
    }

    /**
     * Opens the socket and both streams for the given address and returns true, or throws; it
     * never returns false. The address check only looks at length: 17 fits six two-digit pairs
     * joined by five separators.
     */
    private boolean connectToDeviceWithMACAddress(final String macAddress) throws SPPScannerException {

        if(macAddress==null || macAddress.length()!=17) {

            throw new SPPScannerException("Mac address invalid", SPPScannerException.Code.MAC_ADDRESS_INVALID);
        }

        if(!this.isBluetoothAvailable()) {

            throw new SPPScannerException("No bluetooth Device", SPPScannerException.Code.NO_BLUETOOTH_ADAPTER);
        }

        if(!this.enableBluetooth()) {

            throw new SPPScannerException("Bluetooth adapter disabled",SPPScannerException.Code.BLUETOOTH_DISABLED);
        }

        BluetoothDevice device = null;

        // On Jelly Bean and newer the device object comes straight from the address; older
        // versions accept only a bonded device with exactly that address string.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){

            device = bluetoothAdapter.getRemoteDevice(macAddress);

        } else {

            Set<BluetoothDevice> devices = null;

            try{

                devices = bluetoothAdapter.getBondedDevices();

            } catch (SecurityException e) {
                throw new SPPScannerException("Missing permission", SPPScannerException.Code.BLUETOOTH_DISABLED, e);
            }

            boolean isKnownDevice = false;

            if (devices != null) {

                for (BluetoothDevice bTDevice : devices) {

                    if (bTDevice.getAddress().equals(macAddress)) {

                        isKnownDevice = true;

                        device = bTDevice;

                        break;
                    }
                }
            }

            if (!isKnownDevice) {

                throw new SPPScannerException("No device with the address : "+macAddress, SPPScannerException.Code.CONNECT_ERROR);
            }

        }

        try {

            // The old socket is closed whether or not it still holds a link.
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }

            // Any exception in these four steps leaves the streams from the last connection in
            // place, because the fields are reassigned only after connect succeeds.
            bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(RFCOMM_SOCKET_UUID);
            bluetoothSocket.connect();
            inputStream = bluetoothSocket.getInputStream();
            outputStream = bluetoothSocket.getOutputStream();
            return true;

        } catch (IOException | NullPointerException | SecurityException e) {

            // The socket that failed to connect is closed before the error is reported.
            if (bluetoothSocket != null) {
                try {
                    bluetoothSocket.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            throw new SPPScannerException(e.getMessage(), SPPScannerException.Code.CONNECT_ERROR, e);
        }
    }


    /**
     * Does something only while the devices manager says the Bluetooth scanner is in use.
     * connectToFirstBondedDevice does not throw when no device matches, so the flag is set again
     * even if nothing connected.
     */
    public void reconnect(){
        if(STDevicesManager.getInstance().getUseBTScanner()){
            try {
                connectToFirstBondedDevice();
                STDevicesManager.getInstance().setUseBTScanner(true);
            } catch (SPPScannerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries each bonded device whose name contains "KDC" in the set's iteration order and stops at
     * the first that connects. A failed device is logged and the next one is tried. With no
     * adapter or no match it returns quietly.
     */
    public void connectToFirstBondedDevice() throws SPPScannerException {

        if(this.bluetoothAdapter!=null){

            try{

                Set<BluetoothDevice> devices = this.bluetoothAdapter.getBondedDevices();

                if(devices!=null){

                    for(BluetoothDevice bluetoothDevice : devices){

                        if(bluetoothDevice.getName() != null && bluetoothDevice.getName().contains("KDC")) {

                        try {

                            if (this.connectToDeviceWithMACAddress(bluetoothDevice.getAddress())) {

                                connectedDeviceName = bluetoothDevice.getName();

                                break;
                            }
                        } catch (SPPScannerException e) {

                            Log.wtf("SPP_Exception", e.getMessage());
                        }
                    }
                }
                }
            }catch (SecurityException e) {

                // A permission error while listing devices or reading names stops the whole
                // search, unlike a failure on one device.
                throw new SPPScannerException("Missing permission", SPPScannerException.Code.CONNECT_ERROR, e);
            }
        }
    }

    public String getConnectedDeviceName() {
        return connectedDeviceName;
    }

    public void disconnectFromDevice() { performDeviceDisconnection(); }

    private static final int INCREMENT_TIMEOUT = 10;
    private static final UUID RFCOMM_SOCKET_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket bluetoothSocket;

    /**
     * Gives the scanned text without surrounding whitespace and in upper case, for example
     * "ab12\r\n" becomes "AB12". Any read failure gives an empty string.
     */
    public String getScanData(){

        String barcodeData = "";

        try {

            barcodeData = readTo();

        } catch (SPPScannerException e) {

            return "";
        }

        return barcodeData.trim().toUpperCase();
    }

    /**
     * Polls available() every INCREMENT_TIMEOUT ms until bytes arrive or 500 ms have passed, which
     * is at most 50 sleeps of 10 ms. Returns whether any byte is ready.
     */
    private boolean waitForData() throws SPPScannerException {

        int totalTimeoutPeriod = 500;
        int currentTimeoutCount = 0;
        int dataAvailable;

        try {

            dataAvailable = inputStream.available();

        } catch (IOException e) {

            throw new SPPScannerException(e.getMessage(),SPPScannerException.Code.SOCKET_DATA_AVAILABLE_ERROR,e);
        }

        while((dataAvailable <= 0) && (currentTimeoutCount < totalTimeoutPeriod)){

            try {

                Thread.sleep(INCREMENT_TIMEOUT);

            } catch (InterruptedException e) {

                throw new SPPScannerException(e.getMessage(),SPPScannerException.Code.INTERRUPTED_ERROR,e);
            }

            currentTimeoutCount += INCREMENT_TIMEOUT;

            try {

                dataAvailable = inputStream.available();

            } catch (IOException e) {

                throw new SPPScannerException(e.getMessage(),SPPScannerException.Code.SOCKET_DATA_AVAILABLE_ERROR,e);
            }
        }

        return (dataAvailable > 0);
    }

    /**
     * Returns -1 when no data came within the wait, otherwise the count from read(), which with
     * readTo's one-byte buffer is 1.
     */
    private int readBytes(final byte[] readBuffer) throws SPPScannerException {
        int size=-1;
        if (waitForData()) {
            try {
                size=inputStream.read(readBuffer,0,readBuffer.length);

            } catch (IOException e) {

                throw new SPPScannerException("Read error", SPPScannerException.Code.READ_ERROR, e);
            }
        }
        return size;
    }

    /**
     * Builds the result one byte at a time until it ends in "\r\n". A gap of 500 ms ends the loop
     * with readBytes returning -1, and a result without the terminator is thrown away as "". The
     * flag is cleared on both the success and error paths so later reads are not blocked.
     */
    private String readTo() throws SPPScannerException {
        String result = "";

        if(!this.processing){
            try {

            this.processing = true;

            byte[] readBuffer = new byte[1];
            int bytesRead;
            boolean foundToValue;

            foundToValue = false;

            while ((bytesRead=readBytes(readBuffer)) >0) {

                // Each byte becomes its own String in the platform's default charset.
                result += new String(readBuffer,0,bytesRead);
                foundToValue = result.endsWith("\r\n");

                if (foundToValue)
                    break;
            }


            if (!foundToValue) {
                throw new IOException("");
            }

            this.processing=false;

            return result;

        } catch (Exception e) {

            this.processing=false;

            // Incomplete or failed reads yield no data
            result = "";
        }
        }
        return result;
    }

    /**
     * Closes output, then input, then the socket, ignoring close errors, and nulls each one so a
     * repeat call skips it.
     */
    private void performDeviceDisconnection(){

        if(outputStream!=null){

            try {

                outputStream.close();

            } catch (IOException ignored) { }

            outputStream = null;
        }

        if(inputStream!=null){

            try {

                inputStream.close();

            } catch (IOException ignored) { }

            inputStream = null;
        }

        if(bluetoothSocket!=null){

            try {

                bluetoothSocket.close();

            } catch (IOException ignored) { }

            bluetoothSocket = null;
        }
    }
}
