package pelvatia.kdc.sdk;

// Option bits as the reader reports them (big-endian bytes), sent back as hex
public class KDCBarcodeOption {
	private final byte[] _rawOptions;
	private int _options;

	KDCBarcodeOption(byte[] rawOptions) {
		_rawOptions = rawOptions;
	}

	void Initialize(KDCDeviceInfo deviceInfo) {
		_options = KDCConverter.ToInt(_rawOptions);
	}

	String GetCommand(KDCDeviceInfo deviceInfo) {
		return Integer.toHexString(_options);
	}
}
