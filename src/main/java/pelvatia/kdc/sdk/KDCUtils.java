/*
 * The crc is kept in an int and masked to 16 bits on return, so results run from 0 to 65535.
 */
package pelvatia.kdc.sdk;

class KDCUtils {
	// CRC-16/XMODEM over length bytes from offset
	static int KDCFirmwareCalculateCRC16(byte[] data, int offset, int length) {
		int crc = 0;
		for (int i = offset; i < offset + length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}
}
