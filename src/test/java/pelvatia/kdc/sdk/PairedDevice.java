package pelvatia.kdc.sdk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import com.talleto.shiptrack.utilities.btDevice.SPPScanner;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

// A paired Bluetooth device. Robolectric runs the real createInsecureRfcommSocketToServiceRecord, which
// builds a fresh socket out of the test's reach, so this shadow hands out the socket the test drives.
@Implements(BluetoothDevice.class)
public class PairedDevice extends ShadowBluetoothDevice {
	private static BluetoothSocket socket;

	public static BluetoothSocket pair(String name) {
		// The app's scanner singleton outlives the adapter that Robolectric renews for each test.
		try {
			Field scanner = SPPScanner.class.getDeclaredField("instance");
			scanner.setAccessible(true);
			scanner.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:19:01:4B:2C:7E");
		shadowOf(device).setName(name);
		adapter.setBondedDevices(Collections.singleton(device));
		return socket = Shadow.newInstanceOf(BluetoothSocket.class);
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		return socket;
	}
}
