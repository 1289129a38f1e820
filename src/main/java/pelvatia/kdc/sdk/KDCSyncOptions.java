/*
 * Sync record options; the flags default to false and the delimiters to null.
 */
package pelvatia.kdc.sdk;

class KDCSyncOptions {
	boolean _attachType;
	boolean _attachSerialNumber;
	boolean _attachTimestamp;
	boolean _attachLocation;
	KDCConstants.DataDelimiter _dataDelimiter;
	KDCConstants.RecordDelimiter _recordDelimiter;
}
