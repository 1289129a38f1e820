/*
 * Holds a command's raw reply and a status flag, each set on its own; GetResult decodes the bytes
 * with the platform's default charset.
 */
package pelvatia.kdc.sdk;

class KDCCommandResult {
	private byte[] _rawResult;
	private boolean _status;

	KDCCommandResult(KDCCommand command) {
	}

	void SetRawResult(byte[] rawResult) {
		_rawResult = rawResult;
	}

	void setStatus(boolean status) {
		_status = status;
	}

	boolean GetStatus() {
		return _status;
	}

	String GetResult() {
		return new String(_rawResult);
	}

	byte[] GetRawResult() {
		return _rawResult;
	}
}
