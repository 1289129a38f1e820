/*
 * Opens the serial link to the first bonded device whose name matches. It then starts a thread
 * that passes each received byte to the reader, and reports the connection to the reader on the
 * calling thread. WriteCommand sends raw bytes once an output stream exists. stop closes the
 * socket, which makes the receiving thread's blocked read throw and end.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

// Serial link (RFCOMM, SPP) to the paired reader
class KDCXPConnectionService {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int STATE_CONNECTED = 6;

	private final KDCReader _reader;
	private BluetoothSocket _socket;
	private OutputStream _outputStream;
	/**
	 * volatile because the receiving thread clears it when the stream ends, while other threads
	 * read it through IsConnected.
	 */
	private volatile boolean _connected;

	KDCXPConnectionService(KDCReader reader) {
		_reader = reader;
	}

	void start() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// No Bluetooth adapter on the device: returns quietly and stays unconnected.
		if (adapter == null)
			return;

		try {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				String name = device.getName();
				if (name != null && name.contains("KDC")) {
					_socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
					// connect blocks until the link is up or throws an IOException, which the
					// outer catch logs.
					_socket.connect();
					break;
				}
			}
			// No matching bonded device was found, so nothing is opened.
			if (_socket == null)
				return;

			final InputStream inputStream = _socket.getInputStream();
			_outputStream = _socket.getOutputStream();
			_connected = true;
			new Thread("KDCReceiver") {
				@Override
				public void run() {
					try {
						int data;
						while ((data = inputStream.read()) >= 0)
							_reader.HandleReceivedData((byte) data);
					} catch (IOException e) {
						Log.d(KDCReader.TAG, "Link closed: " + e);
					}
					_connected = false;
				}
			}.start();

			// Configuring blocks on replies, so it runs here rather than on the receiving thread
			_reader.ConnectionChanged(STATE_CONNECTED);
		} catch (IOException | SecurityException e) {
			Log.e(KDCReader.TAG, "Connection failed", e);
		}
	}

	void WriteCommand(byte[] command) {
		if (_outputStream == null)
			return;

		try {
			_outputStream.write(command);
		} catch (IOException e) {
			Log.e(KDCReader.TAG, "Write failed", e);
		}
	}

	boolean IsConnected() {
		return _connected;
	}

	void stop() {
		_connected = false;
		try {
			_socket.close();
		} catch (IOException e) {
			Log.d(KDCReader.TAG, "Close failed: " + e);
		}
	}
}
