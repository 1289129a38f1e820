/*
 * Callback that receives decoded scan data as a KDCData object.
 */
package pelvatia.kdc.sdk;

public interface KDCBarcodeDataReceivedListener {
	void BarcodeDataReceived(KDCData data);
}
