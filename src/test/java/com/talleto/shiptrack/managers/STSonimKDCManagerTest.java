/*
 * Drives STSonimKDCManager against ReaderStandIn over the shadowed Bluetooth link. Start must
 * configure the reader, and a scan with nothing readable must end. A readable scan must reach the
 * data listener before stop disconnects the reader.
 */
package com.talleto.shiptrack.managers;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import pelvatia.kdc.sdk.KDCData;
import pelvatia.kdc.sdk.PairedDevice;
import pelvatia.kdc.sdk.ReaderStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PairedDevice.class)
public class STSonimKDCManagerTest {
	@Test
	public void barcodeFromBuiltInReaderReachesTheListener() throws Exception {
		ReaderStandIn reader = new ReaderStandIn("L40");
		BlockingQueue<KDCData> received = new LinkedBlockingQueue<>();
		STSonimKDCManager manager = STSonimKDCManager.getInstance();
		assertTrue(manager.start(received::add, state -> { }));
		assertTrue(reader.commands.contains("T7d0#"));

		manager.scan();
		reader.show(0, null);
		for (int i = 0; i < 500 && manager.isScanning(); i++)
			Thread.sleep(10);
		assertFalse(manager.isScanning());

		manager.scan();
		reader.show(ReaderStandIn.CODE_128, "1Z999AA10123456784");
		// poll returns null after five seconds, so a lost barcode fails the test instead of
		// hanging it.
		assertEquals("1Z999AA10123456784", received.poll(5, TimeUnit.SECONDS).GetData());
		manager.stop();
		assertFalse(manager.isConnected());
	}
}
