package pelvatia.kdc.sdk;

import java.util.Date;

class KDCConverter {
	// Times travel as seconds since 1970: hex text in commands, four big-endian bytes in packets
	static String ToString(Date date) {
		return Long.toHexString(date.getTime() / 1000);
	}

	static String ToHexString(byte value) {
		return String.format("%02x", value);
	}

	static Date ToDateTime(byte[] value) {
		return FourBytesToDateTime(value);
	}

	static Date FourBytesToDateTime(byte[] value) {
		return new Date((ToInt(value) & 0xFFFFFFFFL) * 1000);
	}

	// Numeric replies are hex text; -1 when the reply holds none
	static int ToInt32(byte[] value) {
		try {
			return Integer.parseInt(new String(value).trim(), 16);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static boolean ToBoolean(byte[] value) {
		return ToInt32(value) == 1;
	}

	static int ToInt(byte[] value) {
		int result = 0;
		for (byte b : value)
			result = result << 8 | (b & 0xFF);
		return result;
	}
}
