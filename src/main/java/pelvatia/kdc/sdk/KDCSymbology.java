package pelvatia.kdc.sdk;

// Enabled symbologies, one bit each, handled like the barcode options
public class KDCSymbology extends KDCBarcodeOption {
	KDCSymbology(byte[] rawSymbology) {
		super(rawSymbology);
	}
}
