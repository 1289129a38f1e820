/*
 * Holds the short ASCII command codes and fixed values that KDCCommand turns into the bytes it
 * builds. Each code is the command part, and KDCCommand appends any parameter and, in
 * GetCommandBytes, a "#" after a non-null parameter. Most pairs differ only in letter case or in a
 * G/S letter, marking reading or writing a setting. Enable and disable codes already end in 1 or
 * 0, the same digits as CMD_ON and CMD_OFF, while the rest leave the value to a parameter.
 */
package pelvatia.kdc.sdk;

class KDCCommands
{
    // Base Commands
    public static final String GET_DATE_TIME                = "c";
    public static final String SET_DATE_TIME                = "C";

    public static final String GET_AUTO_ERASE_SETTING         = "GnEG";
    public static final String SET_AUTO_ERASE_ENABLE        = "GnES1";
    public static final String SET_AUTO_ERASE_DISABLE       = "GnES0";

    public static final String GET_AUTO_TRIGGER_MODE          = "GtGM";
    public static final String SET_AUTO_TRIGGER_MODE_ENABLE = "GtSM1";
    public static final String SET_AUTO_TRIGGER_MODE_DISABLE= "GtSM0";

    public static final String GET_AUTO_TRIGGER_REREAD_DELAY        = "GtGD";
    /**
     * The delay is not part of the code, so it comes from a parameter; built with
     * KDCCommand(String, int) and 10, the param is "a" from Integer.toHexString and
     * GetCommandBytes yields "GtSDa#".
     */
    public static final String SET_AUTO_TRIGGER_REREAD_DELAY        = "GtSD";

    public static final String GET_DUPLICATE_CHECK          = "GnDG";
    public static final String SET_DUPLICATE_CHECK_ENABLE   = "GnDS1";
    public static final String SET_DUPLICATE_CHECK_DISABLE  = "GnDS0";

    public static final String SET_LOCK_DATE_TIME_SETTING   = "GD1";
    public static final String SET_UNLOCK_DATE_TIME_SETTING = "GD0";

    public static final String GET_FIRMWARE_VERSION         = "V";
    /**
     * These three are package-private, unlike their neighbours, but since the class itself is
     * package-private every constant here is reachable only within pelvatia.kdc.sdk.
     */
    static final String FIRMWARE_UPGRADE_H                  = "H";
    static final String FIRMWARE_UPGRADE                    = "Iu";
    static final String GET_FIRMWARE_BUILD                     = "Iv";

    public static final String GET_AVAILABLE_MEMORY         = "GnS1";
    public static final String GET_SLEEP_TIMEOUT              = "GnTG";
    public static final String SET_SLEEP_TIMEOUT            = "GnTS";

    public static final String SET_START_SYNCHRONIZATION    = "GS1";
    public static final String SET_FINISH_SYNCHRONIZATION   = "GS0";

    public static final String SET_SOFTWARE_TRIGGER         = "D";
    public static final String WAKEUP                       = "W";
    public static final String GET_SERIAL_NUMBER            = "M";

    public static final String SET_FACTORY_DEFAULT          = "F";

    // Decode Commands
    public static final String GET_BARCODE_OPTION           = "o";
    /**
     * Single-letter codes pair a lowercase getter with an uppercase setter, as in o/O, s/S, t/T,
     * l/L, z/Z and u/U.
     */
    public static final String SET_BARCODE_OPTION           = "O";
    public static final String SET_SYMBOLOGY                = "S";
    public static final String GET_SYMBOLOGY                = "s";
    public static final String SET_SCAN_TIMEOUT             = "T";
    public static final String GET_SCAN_TIMEOUT             = "t";
    public static final String SET_MINIMUM_BARCODE_LENGTH   = "L";
    public static final String GET_MINIMUM_BARCODE_LENGTH   = "l";
    public static final String GET_SECURITY_LEVEL             = "z";
    public static final String SET_SECURITY_LEVEL           = "Z";

    // Convert Command Set Command
    public static final String GET_DATA_PROCESS_MODE        = "u";
    public static final String SET_DATA_PROCESS_MODE        = "U";
    public static final String GET_DATA_FORMAT              = "GnF";
    /**
     * The setter code shares no letters with its getter GnF, so one cannot be derived from the
     * other.
     */
    public static final String SET_DATA_FORMAT              = "w";
    public static final String SET_PREFIX_STRING            = "GESP";
    public static final String GET_PREFIX_STRING            = "GEGP";
    public static final String SET_SUFFIX_STRING            = "GESS";
    public static final String GET_SUFFIX_STRING            = "GEGS";
    public static final String SET_TERMINATION_CHARACTER    = "GTS";
    public static final String GET_TERMINATION_CHARACTER    = "GTG";
    public static final String SET_PARTIAL_DATA_ACTION      = "GEST";
    public static final String GET_PARTIAL_DATA_ACTION      = "GEGT";
    public static final String SET_PARTIAL_DATA_START_POSITION    = "GESO";
    public static final String GET_PARTIAL_DATA_START_POSITION    = "GEGO";
    public static final String SET_PARTIAL_DATA_LENGTH    = "GESL";
    public static final String GET_PARTIAL_DATA_LENGTH    = "GEGL";
    /**
     * These hold the same strings as GET_PREFIX_STRING and GET_SUFFIX_STRING, so either name
     * produces identical command bytes.
     */
    public static final String GET_DATA_PREFIX = "GEGP";
    public static final String GET_DATA_SUFFIX = "GEGS";

    // BT Command Set Command
    public static final String SET_AIM_ID_SETTING = "GESA";
    public static final String GET_AIM_ID_SETTING = "GEGA";

    // Buffer Command Set Command
    public static final String GET_NUMBER_STORED_BARCODE = "N";
    public static final String GET_STORED_BARCODE_ALL       = "P";
    public static final String GET_STORED_BARCODE           = "p";
    public static final String SET_ERASE_MEMORY             = "E";
    public static final String SET_ERASE_LAST_STORED_DATA   = "e";


    /**
     * KDCCommand writes "#" as its own literal, both after the parameter and between the hex
     * fields of its three-int constructor, so changing this constant alone changes neither.
     */
    public static final String CMD_TERMINATOR = "#";

    /**
     * Used by KDCCommand(String, boolean, int) when useHex is 0: true gives param "1", so a
     * command "X" yields bytes "X1#".
     */
    public static final String CMD_OFF = "0";
    public static final String CMD_ON = "1";
    /**
     * Chosen instead when useHex is nonzero and passed to KDCConverter.ToHexString.
     */
    public static final byte   CMD_OFF_HEX = 0;
    public static final byte   CMD_ON_HEX = 1;

    public static final byte HEX_F 	= 0x0F;	// 15
    public static final byte HEX_K 	= 0x4B;	// 75
    public static final byte HEX_STX 	= 0x03;	// 3
    public static final byte HEX_ETX 	= 0x02;	// 2
    /**
     * Lock and unlock share their first two bytes and differ only in the third, 0x03 for lock and
     * 0x02 for unlock.
     */
    public static final byte[] HEX_LOCK = new byte[] {HEX_F, HEX_K, HEX_STX};
    public static final byte[] HEX_UNLOCK = new byte[] {HEX_F, HEX_K, HEX_ETX};
    /**
     * new String(byte[]) decodes with the platform default charset; these bytes are all below
     * 0x80, so in ASCII-compatible charsets each becomes one char and the sequence can be passed
     * as a command String.
     */
    public static final String SET_COMMAND_LOCK               = new String(HEX_LOCK);
    public static final String SET_COMMAND_UNLOCK             = new String(HEX_UNLOCK);
}
