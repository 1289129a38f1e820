/*
 * Reader identity kept as a serial number. The model name and the 2D check are derived from the
 * serial on each call, and the firmware fields stay null until set within the package.
 */
package pelvatia.kdc.sdk;

public class KDCDeviceInfo {
	String _serialNumber;
	String _firmwareVersion;
	String _firmwareBuildVersion;
	KDCConstants.DataFormat _dataFormat;

	KDCDeviceInfo(String serialNumber) {
		_serialNumber = serialNumber;
	}

	// Serial numbers read "<model>-<number>"; 2D models end in "2D"
	public String ModelName() {
		int end = _serialNumber.indexOf('-');
		return end < 0 ? _serialNumber : _serialNumber.substring(0, end);
	}

	public boolean IsModel2D() {
		return ModelName().endsWith("2D");
	}

	public String SerialNumber() {
		return _serialNumber;
	}

	public String FirmwareVersion() {
		return _firmwareVersion;
	}

	public String FirmwareBuildVersion() {
		return _firmwareBuildVersion;
	}
}
