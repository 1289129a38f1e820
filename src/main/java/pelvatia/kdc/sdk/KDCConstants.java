/*
 * Enums for reader settings. Each static factory maps a numeric reply to the constant at that
 * ordinal through at, which returns null for an out-of-range value instead of throwing.
 */
package pelvatia.kdc.sdk;

public class KDCConstants {
	public enum DataType {
		BARCODE, UNKNOWN
	}

	public enum DataFormat {
		PACKET_DATA, WEDGE_DATA;

		public static DataFormat GetDataFormat(int value) {
			return at(values(), value);
		}
	}

	public enum SleepTimeout {
		DISABLED, MIN_1, MIN_2, MIN_5, MIN_10, MIN_30;

		/**
		 * Values are ordinals both ways, so reordering the constants of an enum changes what every
		 * value means.
		 */
		public int GetSleepTimeout() {
			return ordinal();
		}

		public static SleepTimeout GetSleepTimeout(int value) {
			return at(values(), value);
		}
	}

	public enum DataProcess {
		WEDGE_STORE, WEDGE_ONLY, STORE_ONLY;

		public static DataProcess GetDataProcess(int value) {
			return at(values(), value);
		}
	}

	public enum AIMIDStatus {
		DISABLED, PREFIX, SUFFIX;

		public int GetAIMIDStatus() {
			return ordinal();
		}

		public static AIMIDStatus GetAIMIDStatus(int value) {
			return at(values(), value);
		}
	}

	public enum PartialDataAction {
		DISABLED, SELECT, ERASE;

		public static PartialDataAction GetActionFlag(int value) {
			return at(values(), value);
		}
	}

	public enum DataTerminator {
		NONE, CR, LF, CRnLF, TAB;

		public static DataTerminator GetDataTerminator(String value) {
			// The reply is hex text parsed by ToInt32. For example, "2" gives LF, while text that
			// does not parse gives -1 and so returns null.
			return at(values(), KDCConverter.ToInt32(value.getBytes()));
		}
	}

	public enum RereadDelay {
		SHORT, MEDIUM, LONG, EXTRA_LONG;

		public static RereadDelay GetRereadDelay(int value) {
			return at(values(), value);
		}
	}

	public enum DataDelimiter {
		SEMICOLON, COMMA, SPACE, TAB
	}

	public enum RecordDelimiter {
		CRnLF, LF, CR, TAB
	}

	private static <E> E at(E[] values, int index) {
		return index >= 0 && index < values.length ? values[index] : null;
	}
}
