package pelvatia.kdc.sdk;

import java.util.Date;

/**
 * KDCCommand Class
 *
 * <p>
 * This class internally holds command and data information
 * </p>
 *
 */
class KDCCommand
{
    private String _command;    //: Barcode Command
    private String _param;      //: Parameter string for Barcode Command
    private int _waitTime;

    /**
     * Every constructor sets -1 except the one that takes waitTime explicitly.
     */
    public static final int DEFAULT_WAIT_TIME = -1;

    KDCCommand(final String command)
    {
        _command    = command;
        _param      = null;
        _waitTime   = DEFAULT_WAIT_TIME;
    }

    KDCCommand(final String command, final String param)
    {
        _command    = command;
        _param      = param;
        _waitTime   = DEFAULT_WAIT_TIME;
    }

    KDCCommand(final String command, final int param, final String special)
    {
        _command    = command;
        // The cast keeps only the low 8 bits as a signed decimal, so 5 with "X" gives "5X" and 200
        // gives "-56X".
        _param      = String.valueOf((byte)param) + special;
        _waitTime   = DEFAULT_WAIT_TIME;
    }

    KDCCommand(final String command, final int param)
    {
        _command    = command;
        // Lowercase hex without padding: 255 gives "ff", and a negative value gives eight digits.
        _param      = Integer.toHexString(param);
        _waitTime   = DEFAULT_WAIT_TIME;
    }

    KDCCommand(final String command, final int wholeData, final int part)
    {
        _command    = command;
        // Both parts are hex joined by ';', so 16 and 2 give "10;2".
        _param      = Integer.toHexString(wholeData) + ";" + Integer.toHexString(part);
        _waitTime   = DEFAULT_WAIT_TIME;
    }

    KDCCommand(final String command, final int param1, final int param2, final int param3)
    {
        _command    = command;
        // Values are joined by '#', the same character GetCommandBytes appends as terminator, so
        // 10, 1, 255 give "a#1#ff".
        _param      = Integer.toHexString(param1) + "#" + Integer.toHexString(param2) + "#" + Integer.toHexString(param3);
        _waitTime   = DEFAULT_WAIT_TIME;
    }

    KDCCommand(final String command, final Date param)
    {
        _command    = command;
        _param      = KDCConverter.ToString(param);
        _waitTime   = DEFAULT_WAIT_TIME;
    }

    KDCCommand(final String command, final boolean flag)
    {
        this(command, flag, 0);
    }

    KDCCommand(final String command, final boolean flag, final int useHex)
    {
        _command    = command;
        // Zero sends "1"/"0" as text; any other value goes through the byte-to-hex converter.
        if (useHex == 0)
        {
            _param = flag ? KDCCommands.CMD_ON : KDCCommands.CMD_OFF;
        }
        else
        {
            final byte param = flag ? KDCCommands.CMD_ON_HEX : KDCCommands.CMD_OFF_HEX;
            _param = KDCConverter.ToHexString(param);
        }
        _waitTime   = DEFAULT_WAIT_TIME;
    }

    KDCCommand(final String command, final String param, final int waitTime)
    {
        _command    = command;
        _param      = param;
        _waitTime   = waitTime;
    }

    /** Get command string.
     * @return Command String
     */
    String GetCommand()
    {
        return _command;
    }

    /**
     * Set command string
     * @param cmd Short command string
     */
    void SetCommand(final String cmd)
    {
        _command = cmd;
    }

    /**
     * Get parameter string
     */
    String GetParam()
    {
        return _param;
    }

    /**
     * Set parameter
     * @param param parameter string
     */
    void SetParam(final String param)
    {
        _param = param;
    }

    /**
     * Get wait time between operation
     * @return time in milli second
     */
    int GetWaitTime()
    {
        return _waitTime;
    }

    /**
     * Set wait time between operation
     * @param waitTime : wait time in milli second
     */
    void SetWaitTime(final int waitTime)
    {
        _waitTime = waitTime;
    }

    /**
     * Internally used for build a buffer of command and parameter
     * @return complete bytes data of command and parameter, parameter followed by the terminator
     */
    byte[] GetCommandBytes()
    {
        // A null parameter sends the bare command with no '#', while an empty one still gets "#".
        // "T" with "30" gives "T30#".
        final String param = _param == null ? "" : _param + "#";
        final String cmd = _command + param;
        // getBytes() encodes with the platform default charset.
        return cmd.getBytes();
    }

    /**
     * Internally used for build a buffer of command and parameter
     * @return bytes data of command and parameter without the terminator
     */
    public byte[] GetCommandWoTerminator()
    {
        final String param = _param == null ? "" : _param;
        final String cmd = _command + param;
        return cmd.getBytes();
    }
}
