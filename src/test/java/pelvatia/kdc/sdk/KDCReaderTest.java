package pelvatia.kdc.sdk;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PairedDevice.class)
public class KDCReaderTest {
	/**
	 * Filled by the reader's data callback; connectionStates collects the connection-state
	 * callback.
	 */
	private final BlockingQueue<KDCData> received = new LinkedBlockingQueue<>();
	private final List<Integer> connectionStates = new ArrayList<>();
	private ReaderStandIn standIn;
	private KDCReader reader;

	private void connect(String model) {
		standIn = new ReaderStandIn(model);
		reader = new KDCReader("XP67", received::add, connectionStates::add);
	}

	private KDCData scan(int type, String barcode) throws Exception {
		reader.SoftwareTrigger();
		standIn.show(type, barcode);
		return received.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void connectingConfiguresTheReaderAndReportsTheConnection() {
		connect("L40");
		assertTrue(reader.IsConnected());
		assertEquals(Arrays.asList(6), connectionStates);
		List<String> commands = new ArrayList<>(standIn.commands);
		commands.removeIf("W"::equals);
		assertEquals(Arrays.asList("M", "V", "Iv", "w0#", "GnF"), commands);
		// The model name comes from the serial L40-0042 that answers M, and the firmware version
		// from the reply to V.
		assertEquals("L40", reader.GetKDCModelName());
		assertEquals("2.10", reader.GetKDCFirmwareVersion());
		assertEquals(KDCConstants.DataFormat.PACKET_DATA, reader.GetCurrentDataFormat());
		reader.Disconnect();
		assertFalse(reader.IsConnected());
	}

	@Test
	public void laserPacketGivesBarcodeAndSymbology() throws Exception {
		connect("L40");
		KDCData data = scan(ReaderStandIn.CODE_128, "1Z999AA10123456784");
		assertEquals("1Z999AA10123456784", data.GetData());
		assertEquals("Code 128", data._barcodeSymbology);
	}

	@Test
	public void twoDimensionalPacketGivesBarcodeAndSymbology() throws Exception {
		connect("S22D");
		KDCData data = scan(ReaderStandIn.QR_CODE, "SHIP-00457;PARCEL 2/3");
		assertEquals("SHIP-00457;PARCEL 2/3", data.GetData());
		assertEquals("QR Code", data._barcodeSymbology);
	}

	@Test
	public void noReadGivesAnEventWithoutData() throws Exception {
		connect("L40");
		KDCData data = scan(0, null);
		assertEquals(KDCConstants.DataType.BARCODE, data._dataType);
		assertNull(data.GetData());
	}

	@Test
	public void commandTheReaderRejectsFails() {
		connect("L40");
		assertTrue(reader.SetScanTimeout(2000));
		assertFalse(reader.EraseMemory());
	}
}
