/*
 * Checks that SPPScanner connects only to a paired KDC scanner and reads one line from it.
 * PairedDevice supplies the socket the test controls.
 */
package com.talleto.shiptrack.utilities.btDevice;

import android.app.Application;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;

import pelvatia.kdc.sdk.PairedDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PairedDevice.class)
public class SPPScannerTest {
	@Test
	public void lineFromPairedKdcScannerIsRead() throws Exception {
		// Each pair call resets the scanner singleton and leaves only the named device bonded. A
		// headset alone is not connected to.
		BluetoothSocket headset = PairedDevice.pair("Headset");
		SPPScanner.getInstance().connectToFirstBondedDevice();
		assertFalse(headset.isConnected());

		OutputStream scannerSends = shadowOf(PairedDevice.pair("KDC-SPP 0815")).getInputStreamFeeder();
		SPPScanner scanner = SPPScanner.getInstance();
		scanner.connectToFirstBondedDevice();
		assertEquals("KDC-SPP 0815", scanner.getConnectedDeviceName());
		// Bytes written here arrive on the socket's input. The line comes back trimmed,
		// upper-cased and without its CR LF.
		scannerSends.write(" 1z999aa10123456784\r\n".getBytes());
		assertEquals("1Z999AA10123456784", scanner.getScanData());
	}
}
