/*
 * Settings for taking part of a scan: a start position, a length and an action. They are fixed at
 * construction and read back with no range checks.
 */
package pelvatia.kdc.sdk;

public class KDCPartialDataOptions {
	private final int _startingPosition;
	private final int _length;
	private final KDCConstants.PartialDataAction _dataAction;

	public KDCPartialDataOptions(int startingPosition, int length, KDCConstants.PartialDataAction dataAction) {
		_startingPosition = startingPosition;
		_length = length;
		_dataAction = dataAction;
	}

	public int GetStartingPosition() {
		return _startingPosition;
	}

	public int GetLength() {
		return _length;
	}

	public KDCConstants.PartialDataAction GetDataAction() {
		return _dataAction;
	}
}
