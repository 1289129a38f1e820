package pelvatia.kdc.sdk;

import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

// The reader at the far end of the link: answers each command KDCReader writes ("<reply>@", '!' for one
// it does not know) and, once triggered, sends the packet of the barcode it is shown.
public class ReaderStandIn {
	public static final int CODE_128 = 2, QR_CODE = 13;
	public final List<String> commands = new CopyOnWriteArrayList<>();
	private final String serialNumber;
	private final PipedOutputStream toHost;
	private int dataFormat = 1;
	private boolean awake, triggered;

	public ReaderStandIn(String model) {
		serialNumber = model + "-0042";
		ShadowBluetoothSocket socket = shadowOf(PairedDevice.pair("KDC " + model));
		toHost = socket.getInputStreamFeeder();
		socket.setOutputStream(new PipedOutputStream() {
			@Override
			public void write(byte[] bytes, int offset, int length) throws IOException {
				answer(new String(bytes, offset, length));
			}
		});
	}

	// "W" wakes the reader, which acknowledges once; the command that follows puts it back to sleep
	private synchronized void answer(String command) throws IOException {
		commands.add(command);
		if (command.equals("W")) {
			if (!awake)
				send("@");
			awake = true;
			return;
		}
		awake = false;
		if (command.equals("D"))
			triggered = true;
		else if (command.equals("M"))
			send(serialNumber + "@");
		else if (command.equals("V"))
			send("2.10@");
		else if (command.equals("Iv"))
			send("0317@");
		else if (command.equals("GnF"))
			send(Integer.toHexString(dataFormat) + "@");
		else if (command.matches("w\\p{XDigit}+#")) {
			dataFormat = Integer.parseInt(command.substring(1, command.length() - 1), 16);
			send("@");
		} else
			send(command.matches("T\\p{XDigit}+#") ? "@" : "!");
	}

	// A barcode comes into view; null: nothing readable before the scan times out
	public synchronized void show(int type, String barcode) throws IOException {
		if (!triggered)
			return;
		triggered = false;
		if (barcode == null) {
			send("!");
			return;
		}
		byte[] data = barcode.getBytes();
		int seconds = (int) (System.currentTimeMillis() / 1000);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (serialNumber.contains("2D-")) {
			body.write((data.length + 7) >> 8);
			body.write(data.length + 7);
		} else
			body.write(data.length + 5);
		body.write(type);
		body.write(data);
		body.write(new byte[] { (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds });
		int length = 3 + body.size();
		toHost.write(new byte[] { 0x03, (byte) (length >> 16), (byte) (length >> 8), (byte) length });
		body.writeTo(toHost);
		send("\n");
	}

	// The pipe wakes its reader on flush
	private void send(String bytes) throws IOException {
		toHost.write(bytes.getBytes());
		toHost.flush();
	}
}
