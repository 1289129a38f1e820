/*
 * Holds one read from the reader; only the decoded text is public. The two tables give symbology
 * names by type code, and the 2D table repeats the laser table and adds five more.
 */
package pelvatia.kdc.sdk;

import java.util.Date;

public class KDCData {
	static final String[] _laserSymbologyMap = { "Code 39", "Codabar", "Code 128", "Interleaved 2 of 5", "Code 93",
			"UPC-A", "UPC-E", "EAN-13", "EAN-8", "GS1-128", "GS1 Omni", "GS1 Limited", "GS1 Expanded" };
	static final String[] _cameraSymbologyMap = { "Code 39", "Codabar", "Code 128", "Interleaved 2 of 5", "Code 93",
			"UPC-A", "UPC-E", "EAN-13", "EAN-8", "GS1-128", "GS1 Omni", "GS1 Limited", "GS1 Expanded", "QR Code",
			"Data Matrix", "PDF417", "Aztec", "MaxiCode" };

	KDCConstants.DataType _dataType;
	String _barcodeSymbology;
	int _dataAndHeaderLength;
	int _dataLength;
	byte[] _rawData;
	String _data;
	Date _timestamp;
	String _gpsData;
	String _nfcUID;
	String _nfcUIDReversed;
	String _nfcData;
	byte[] _nfcRawData;
	String _record;

	public String GetData() {
		return _data;
	}

	boolean IsBarcodeData(boolean is2D, byte type) {
		// A type is barcode data when it indexes the table for the model. For example, 13 (QR
		// Code) passes only when is2D is true, because the laser table has 13 entries.
		return type >= 0 && type < (is2D ? _cameraSymbologyMap : _laserSymbologyMap).length;
	}
}
