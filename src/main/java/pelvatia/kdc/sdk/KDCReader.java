/*
 * Drives a barcode/NFC scanner over a connection service, which is created only for the "XP67"
 * model name. Two kinds of traffic share one receive buffer. Command calls wake the device, write
 * bytes, and then poll _deviceState until HandleReceivedData sees an ack byte or about 3 s pass.
 * Unsolicited scan packets are collected in WEDGE_STATE, parsed into a KDCData with its barcode,
 * NFC, GPS and timestamp fields, formatted by the sync options, and handed to the listener on a
 * new thread. Only one command can be in flight, because they all share _rxBuffer, _rxBufferPtr
 * and the state fields.
 */
package pelvatia.kdc.sdk;

import android.util.Log;

import java.util.Date;
import java.util.Vector;

public class KDCReader {
	/**
	 * Receive buffer capacity of 4 MiB; it caps both the largest packet accepted and the point
	 * where the write pointer wraps to zero.
	 */
	private final int _RECEIVING_BUFFER_SIZE = 1024 * 1024 * 4;
	/**
	 * Single-byte replies that end a command wait: '@' marks success and '!' marks failure; in
	 * IDLE_STATE a '!' can also mean a triggered scan read nothing.
	 */
	private final byte ACK_SUCCESSFUL_BYTE = '@';
	private final byte ACK_FAILED_BYTE = '!';
	/**
	 * Line-feed byte that ends a sync or disconnect reply and returns the reader to IDLE_STATE.
	 */
	private final byte _DATA_END_BYTE = 0x0a;
	private final byte _NFC_PACKET_DATA_BEGIN_BYTE = (byte) 0xaa;
	/**
	 * First byte of a scan packet; seeing it while idle switches the parser into WEDGE_STATE.
	 */
	private final byte _PACKET_DATA_BEGIN_BYTE = 0x03;
	/**
	 * Packet layout as indexed by the parser: 1 begin byte, 3 big-endian total-length bytes, a
	 * per-scan length field (1 byte on laser models, 2 on imagers), 1 type byte, the payload and a
	 * 4-byte timestamp.
	 */
	private final int _PACKET_DATA_HEADER_BYTES = 1;
	private final int _PACKET_DATA_WHOLEPACKET_BYTES = 3;
	private final int _PACKET_DATA_BARCODETYPE_BYTES = 1;
	private final int _PACKET_DATA_TIMESTATMP_BYTES = 4;
	/**
	 * While a firmware upgrade runs, this byte is accepted as a success ack in addition to '@'.
	 */
	private final byte FIRMWARE_UPGRADE_ACK_BYTE = 'X';
	/**
	 * Payload bytes per firmware frame; each frame adds 2 CRC bytes, a command byte and 2
	 * page-number bytes, for 261 bytes in all.
	 */
	private final int FLASH_PAGE_SIZE = 256;

	/**
	 * COMMAND_SUCCESSFUL and COMMAND_FAILED are set by the receive handler or the timeout, and
	 * they end the polling loops that wait on COMMAND_STATE.
	 */
	private enum States {
		IDLE_STATE, NOTIFY_STATE, WEDGE_STATE, SYNC_STATE, DISCONNECT_STATE, COMMAND_STATE, COMMAND_SUCCESSFUL, COMMAND_FAILED
	}

	/**
	 * Header facts about the packet currently being received; a new instance is created at each
	 * packet begin byte, so values never carry over between packets.
	 */
	class IncomingData {
		public boolean IsPacket = false;
		public boolean IsNFCPacket = false;
		public KDCConstants.DataType DataType = null;
		public int TotalPacketLength = 0;
	}

	/**
	 * Calls the barcode listener off the receive path, so a slow listener does not stall byte
	 * handling.
	 */
	class BarcodeDataThread extends Thread {
		// The scan this thread delivers, kept apart from the next scan's data.
		private final KDCData data;

		BarcodeDataThread(KDCData data) {
			this.data = data;
		}

		@Override
		public void run() {
			// Clearing the flag means a later '!' seen while idle raises a no-read event only if
			// auto trigger is on.
			bIsSoftwareTrigger = false;
			_barcodeDataReceivedListener.BarcodeDataReceived(data);
		}
	}

	private boolean _disconnect = false;
	/**
	 * Timeout counter shared by the wait loops; every received byte resets it, so the roughly 3 s
	 * limit runs from the last byte seen, not from when the command was sent.
	 */
	private int _numberOfTries;
	/**
	 * Holds the reply to the current command or the scan packet being assembled; index 0 is always
	 * the first byte since the current reset of _rxBufferPtr.
	 */
	private final byte[] _rxBuffer = new byte[_RECEIVING_BUFFER_SIZE];
	private byte[] _dataBuffer;
	/**
	 * Next write index into _rxBuffer, which also equals the number of bytes received; packet
	 * positions are checked against it after each increment.
	 */
	private int _rxBufferPtr = 0;
	boolean _eventFired = false;
	private boolean _isBusy = false;
	private States _deviceState = States.IDLE_STATE;
	/**
	 * Keeps the outcome of the last command after _deviceState has been set back to IDLE_STATE, so
	 * results and firmware frames can read it afterwards.
	 */
	private States _lastCommandState = States.COMMAND_STATE;
	private IncomingData _incomingData = new IncomingData();
	/**
	 * Last GPS fix parsed from a scan; the strings hold the raw degree-minute text and the floats
	 * hold signed decimal degrees.
	 */
	private String _longitudeString = "0";
	private float _longitude = -1.0f;
	private String _northSouth = "";
	private String _latitudeString = "0";
	private float _latitude = -1.0f;
	private String _eastWest = "";
	private boolean bIsSouth = false;
	private boolean bIsWest = false;
	private boolean bIsSoftwareTrigger = false;
	private boolean bIsAutoTriggerStarted = false;
	private boolean bIsFWUpgradeStarted = false;
	private KDCXPConnectionService _xpconnection = null;
	private KDCDeviceInfo _kdcDeviceInfo = null;
	private KDCSyncOptions _kdcSyncOptions = null;
	private BarcodeDataThread barcodeThread = null;
	boolean _doNotReconnect = false;
	private boolean _amIInstantiating = true;

	private KDCData _wedgedData;
	private KDCBarcodeDataReceivedListener _barcodeDataReceivedListener;
	private KDCConnectionListenerEx _kdcConnectionListenerEx;
	private static String KDCReaderVersion = "3.00.05";
	static final String TAG = "KDCReader";
	private static Vector stateVector = new Vector<>();

	/**
	 * Stores the listeners, starts the connection for a matching model and creates default sync
	 * options; with any other model name _xpconnection stays null, so commands write nothing.
	 */
	public KDCReader(String ModelName, KDCBarcodeDataReceivedListener BarcodeDataReceivedListener, KDCConnectionListenerEx ConnectionListenerEx) {
		super();

		_barcodeDataReceivedListener = BarcodeDataReceivedListener;
		_kdcConnectionListenerEx = ConnectionListenerEx;

		// Comparing the literal with equals tolerates a null model name, which is treated as a
		// non-matching model.
		if ("XP67".equals(ModelName))
			HandleXP67Connection();

		_amIInstantiating = false;

		if (_kdcSyncOptions != null)
			_kdcSyncOptions = null;

		_kdcSyncOptions = new KDCSyncOptions();
	}

	private void HandleXP67Connection() {
		// This is XP67 connection code
		if (_xpconnection == null)
			_xpconnection = new KDCXPConnectionService(this);
		_xpconnection.start();
	}

	/**
	 * Performs a full round trip: wake, write, wait for ack or timeout, then copy the reply out of
	 * the shared buffer. Status is true only if the last ack was a success.
	 */
	KDCCommandResult ExecCommand(KDCCommand command) {
		WakeupKDC();
		WriteCommandToDevice(command.GetCommandBytes());

		// Leaves out the last received byte, which is the one that ended the wait (for example the
		// ack); a reply of "1.23@" held in 5 bytes yields the 4 bytes "1.23".
		int dataBufferSize = _rxBufferPtr > 0 ? _rxBufferPtr - 1 : 0;
		_dataBuffer = new byte[dataBufferSize];
		if (dataBufferSize > 0)
			System.arraycopy(_rxBuffer, 0, _dataBuffer, 0, dataBufferSize);

		_eventFired = false;
		KDCCommandResult commandResult = new KDCCommandResult(command);
		commandResult.SetRawResult(_dataBuffer);
		commandResult.setStatus(_lastCommandState == States.COMMAND_SUCCESSFUL);
		// Resets the buffer and returns to idle, so bytes that arrive later are parsed as possible
		// scan packets instead of being added to this reply.
		_rxBufferPtr = 0;
		ChangeDeviceState(States.IDLE_STATE);

		return commandResult;
	}

	/**
	 * Resends the wakeup command until the device acks or 300 polls of 10 ms (about 3 s) pass;
	 * with no connection it still spends the full 3 s waiting.
	 */
	void WakeupKDC() {
		int tryCount = -1;
		ChangeDeviceState(States.COMMAND_STATE);

		_rxBufferPtr = 0;
		do {
			tryCount++;
			// tryCount starts at -1, so the first pass sends at once, and later sends happen every
			// 15 polls (about 150 ms), giving 21 sends at most.
			if (tryCount % 15 == 0) {
				if (_xpconnection != null)
					_xpconnection.WriteCommand(KDCCommands.WAKEUP.getBytes());
			}
			Sleep(10);
		} while (_deviceState != States.COMMAND_SUCCESSFUL && tryCount < 300);
	}

	/**
	 * Sends the bytes in one write and then blocks until the receive thread moves the state out of
	 * COMMAND_STATE or 300 polls without incoming bytes pass.
	 */
	private void WriteCommandToDevice(byte[] commandAndTerminator) {
		if (_xpconnection == null)
			return;

		for (int i = 0; i < commandAndTerminator.length; i++)
		{
			// Logs each outgoing byte in hex, one log line per byte.
			Log.d(TAG, String.format("%x", commandAndTerminator[i]));
		}

		ChangeDeviceState(States.COMMAND_STATE);
		_lastCommandState = States.COMMAND_STATE;

		// The reply must start at index 0, because ExecCommand copies from the front of _rxBuffer.
		_rxBufferPtr = 0;
		if (_xpconnection != null)
			_xpconnection.WriteCommand(commandAndTerminator);

		_numberOfTries = 0;
		// Past 300 polls the state is forced to COMMAND_FAILED, which also ends this loop.
		while (_deviceState == States.COMMAND_STATE) {
			try {
				_numberOfTries++;
				if (_numberOfTries > 300) {
					ChangeDeviceState(States.COMMAND_FAILED);
					_lastCommandState = States.COMMAND_FAILED;
				}
				Thread.sleep(10);
			} catch (Exception exp) {
			}
		}
	}

	/**
	 * Same ack wait as WriteCommandToDevice, but sends only the first size bytes, one byte per
	 * write call; the firmware frames go through this path.
	 */
	private void WriteCommandToDeviceEx(byte[] commandAndTerminator, int size) {
		if (_xpconnection == null)
			return;
		byte[] command;

		ChangeDeviceState(States.COMMAND_STATE);
		_lastCommandState = States.COMMAND_STATE;

		_rxBufferPtr = 0;
		if (_xpconnection != null) {
			for (int i = 0; i < size; i++) {
				command = new byte[1];
				command[0] = commandAndTerminator[i];
				_xpconnection.WriteCommand(command);
			}
		}

		_numberOfTries = 0;
		while (_deviceState == States.COMMAND_STATE) {
			try {
				_numberOfTries++;
				if (_numberOfTries > 300) {
					ChangeDeviceState(States.COMMAND_FAILED);
					_lastCommandState = States.COMMAND_FAILED;
				}
				Thread.sleep(10);
			} catch (Exception exp) {
			}
		}
	}

	/**
	 * Fire-and-forget: after the wakeup ack it writes the command and goes straight to idle, so
	 * the device's reply byte is handled by the IDLE_STATE branch.
	 */
	void ExecCommandNoWait(KDCCommand command) {
		WakeupKDC();
		_rxBufferPtr = 0;
		if (_xpconnection != null)
			_xpconnection.WriteCommand(command.GetCommandBytes());
		ChangeDeviceState(States.IDLE_STATE);
	}

	/**
	 * Skips the wakeup round trip and any ack wait; the caller paces the writes.
	 */
	void ExecCommandNoWaitNoWakeup(KDCCommand command) {
		_rxBufferPtr = 0;
		if (_xpconnection != null)
			_xpconnection.WriteCommand(command.GetCommandBytes());
		ChangeDeviceState(States.IDLE_STATE);
	}

	/**
	 * Same round trip as ExecCommand, but sends the command bytes without the terminator.
	 */
	KDCCommandResult ExecCommandWoTerminator(KDCCommand command) {
		WakeupKDC();
		WriteCommandToDevice(command.GetCommandWoTerminator());

		int dataBufferSize = _rxBufferPtr > 0 ? _rxBufferPtr - 1 : 0;
		_dataBuffer = new byte[dataBufferSize];
		if (dataBufferSize > 0)
			System.arraycopy(_rxBuffer, 0, _dataBuffer, 0, dataBufferSize);

		_eventFired = false;
		KDCCommandResult commandResult = new KDCCommandResult(command);
		commandResult.SetRawResult(_dataBuffer);
		commandResult.setStatus(_lastCommandState == States.COMMAND_SUCCESSFUL);
		_rxBufferPtr = 0;
		ChangeDeviceState(States.IDLE_STATE);

		return commandResult;
	}

	/**
	 * Plain assignment of the state; the inequality check only skips writing the same value again.
	 */
	private void ChangeDeviceState(States newState) {
		if (newState != _deviceState) {
			_deviceState = newState;
		}
	}

	/**
	 * Called once per incoming byte; it stores the byte and then advances the state machine.
	 * Command waits and scan parsing both depend on the current _deviceState.
	 */
	void HandleReceivedData(byte data) {
		_numberOfTries = 0;

		// At capacity the pointer wraps to zero, and a half-received scan packet is dropped by
		// returning to idle.
		if (_rxBufferPtr >= _rxBuffer.length) {
			_rxBufferPtr = 0;
			if (_deviceState == States.WEDGE_STATE)
				ChangeDeviceState(States.IDLE_STATE);
		}

		_rxBuffer[_rxBufferPtr++] = data;

		Log.d(TAG, "Received: " + String.format("%x[%x]%x ", _incomingData.TotalPacketLength, _rxBufferPtr, data));

		// While _isBusy is set, bytes are stored but not interpreted, so no state changes occur.
		if (_isBusy)
			return;

		switch (_deviceState) {
			case IDLE_STATE:
				// A new packet starts only on the begin byte while idle; the byte stays at index
				// 0, which the length decoding relies on.
				if (data == _PACKET_DATA_BEGIN_BYTE) {
					ChangeDeviceState(States.WEDGE_STATE);

					_incomingData = new IncomingData();
					_incomingData.IsPacket = true;
					_incomingData.IsNFCPacket = false;

				} else {
					// Any other idle byte is discarded, so a stray '@' or noise never builds up in
					// the buffer.
					_rxBufferPtr = 0;

					if ((bIsSoftwareTrigger || bIsAutoTriggerStarted)
							&& data == ACK_FAILED_BYTE) // Software Trigger sent
														// and no barcode read
						GenerateNoBarcodeReadEvent();
				}
				break;
			case DISCONNECT_STATE:
				if (data == _DATA_END_BYTE) {
					ChangeDeviceState(States.IDLE_STATE);
					_rxBufferPtr = 0;
				}
				break;
			// Only ack bytes move the state here; other bytes simply pile up in _rxBuffer as the
			// command's reply data.
			case COMMAND_STATE:
				if (data == ACK_SUCCESSFUL_BYTE) {
					ChangeDeviceState(States.COMMAND_SUCCESSFUL);
					_lastCommandState = States.COMMAND_SUCCESSFUL;
				} else if (data == ACK_FAILED_BYTE) {
					ChangeDeviceState(States.COMMAND_FAILED);
					_lastCommandState = States.COMMAND_FAILED;
				} else if (bIsFWUpgradeStarted
						&& data == FIRMWARE_UPGRADE_ACK_BYTE) {
					ChangeDeviceState(States.COMMAND_SUCCESSFUL);
					_lastCommandState = States.COMMAND_SUCCESSFUL;
				}
				break;
			// Each packet byte is checked against positions computed from the 3-byte total length.
			case WEDGE_STATE:
				if (_incomingData.IsPacket) {
					if (_rxBufferPtr == 4) {
						// Decodes bytes 1–3 big-endian; for example 00 01 2C gives 300, so the
						// payload is complete at 301 bytes and the end byte is expected at 302.
						_incomingData.TotalPacketLength = (_rxBuffer[1] & 0xFF) << 16 | (_rxBuffer[2] & 0xFF) << 8 | (_rxBuffer[3] & 0xFF);
						// Drops packets whose length plus begin and end bytes would not fit in the
						// buffer, rather than letting the pointer wrap in the middle of a packet.
						if (_incomingData.TotalPacketLength + _PACKET_DATA_HEADER_BYTES + 1 > _rxBuffer.length) {
							ChangeDeviceState(States.IDLE_STATE);
							_rxBufferPtr = 0;
							break;
						}
					}
					// Parses when the last payload byte arrives, that is, TotalPacketLength bytes
					// after the begin byte.
					if (_incomingData.TotalPacketLength > 0
						&& _rxBufferPtr == _incomingData.TotalPacketLength + _PACKET_DATA_HEADER_BYTES) {
						_CreateWedgeData();
					}

					// The byte after the payload is the data end byte; only then is the parsed
					// data delivered and the buffer reset for the next packet.
					if (_incomingData.TotalPacketLength > 0
							&& _rxBufferPtr == _incomingData.TotalPacketLength + _PACKET_DATA_HEADER_BYTES + 1) { // Data end byte
						_OnDeviceDataReceived(_wedgedData);
						ChangeDeviceState(States.IDLE_STATE);
						_rxBufferPtr = 0;
					}
					else if (_incomingData.TotalPacketLength > 0
							&& _rxBufferPtr > _incomingData.TotalPacketLength + _PACKET_DATA_HEADER_BYTES + 1) { // Data end byte
						_OnDeviceDataReceived(_wedgedData);
						ChangeDeviceState(States.IDLE_STATE);
						_rxBufferPtr = 0;
					}
				}
				break;
			// Sync and disconnect replies are skipped up to their line-feed terminator.
			case SYNC_STATE:
				if (data == _DATA_END_BYTE) {
					ChangeDeviceState(States.IDLE_STATE);
					_rxBufferPtr = 0;
				}
				break;
			// Any byte in NOTIFY_STATE returns to idle and discards the buffer.
			case NOTIFY_STATE:
				ChangeDeviceState(States.IDLE_STATE);
				_rxBufferPtr = 0;
				break;
			default:
				ChangeDeviceState(States.IDLE_STATE);
				break;
		}
	}

	/**
	 * Runs once the connection reports ready: it fills a fresh device info with serial number and
	 * firmware versions, then puts the device in PACKET_DATA format and records that in the cache.
	 * Each getter is its own command round trip.
	 */
	private void ConfigureKDCReader() {
		_kdcDeviceInfo = new KDCDeviceInfo(GetSerialNumber());
		_kdcDeviceInfo._firmwareVersion = GetFirmwareVersion();
		_kdcDeviceInfo._firmwareBuildVersion = GetFirmwareBuildVersion();
		SetDataFormat(KDCConstants.DataFormat.PACKET_DATA);
		_kdcDeviceInfo._dataFormat = KDCConstants.DataFormat.PACKET_DATA;
	}

	public boolean IsConnected() {
		if (_xpconnection != null)
			return _xpconnection.IsConnected();
		return false;
	}

	public void Disconnect() {
		_disconnect = true;
		Disconnect(false);
	}

	/**
	 * With true it stops the service even when not connected; with false it stops only a live
	 * connection. It sets _doNotReconnect before stopping.
	 */
	void Disconnect(boolean onlyRegularDisconnect) {
		if (_xpconnection != null
				&& (onlyRegularDisconnect || _xpconnection.IsConnected())) {
			_doNotReconnect = true;
			_xpconnection.stop();

			_xpconnection = null;
		}

		// Both caches are null afterwards, and the constructor is the only place shown that
		// creates sync options.
		_kdcDeviceInfo = null;
		_kdcSyncOptions = null;
	}

	String GetFirmwareVersion() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_FIRMWARE_VERSION);
		KDCCommandResult result = ExecCommand(command);
		return result.GetResult();
	}

	String GetFirmwareBuildVersion() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_FIRMWARE_BUILD);
		KDCCommandResult result = ExecCommand(command);
		return result.GetResult();
	}

	String GetSerialNumber() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_SERIAL_NUMBER);
		KDCCommandResult result = ExecCommand(command);
		return result.GetResult();
	}

	public boolean SetTime(Date time) {
		KDCCommand command = new KDCCommand(KDCCommands.SET_DATE_TIME, time);
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	/**
	 * Converts the raw reply bytes, not the string form, into a Date.
	 */
	public Date GetTime() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_DATE_TIME);
		KDCCommandResult result = ExecCommand(command);
		return KDCConverter.ToDateTime(result.GetRawResult());
	}

	/**
	 * The flag is set before sending, so that a '!' reply arriving in IDLE_STATE is reported as a
	 * no-read event.
	 */
	public void SoftwareTrigger() {
		bIsSoftwareTrigger = true;
		KDCCommand command = new KDCCommand(KDCCommands.SET_SOFTWARE_TRIGGER);
		ExecCommandNoWait(command);
	}

	public boolean EraseMemory() {
		KDCCommand command = new KDCCommand(KDCCommands.SET_ERASE_MEMORY);
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public boolean EraseLastData() {
		KDCCommand command = new KDCCommand(KDCCommands.SET_ERASE_LAST_STORED_DATA);
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public boolean SetFactoryDefault() {
		KDCCommand command = new KDCCommand(KDCCommands.SET_FACTORY_DEFAULT);
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public KDCConstants.SleepTimeout GetSleepTimeout() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_SLEEP_TIMEOUT);
		KDCCommandResult result = ExecCommand(command);
		return KDCConstants.SleepTimeout.GetSleepTimeout(KDCConverter
				.ToInt32(result.GetRawResult()));
	}

	public boolean SetSleepTimeout(KDCConstants.SleepTimeout timeout) {
		KDCCommand command = new KDCCommand(KDCCommands.SET_SLEEP_TIMEOUT,
				timeout.GetSleepTimeout());
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public int GetMinimumBarcodeLength() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_MINIMUM_BARCODE_LENGTH);
		KDCCommandResult result = ExecCommand(command);
		return KDCConverter.ToInt32(result.GetRawResult());
	}

	public boolean SetMinimumBarcodeLength(int length) {
		KDCCommand command = new KDCCommand(KDCCommands.SET_MINIMUM_BARCODE_LENGTH, length);
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public int GetNumberOfStoredBarcode() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_NUMBER_STORED_BARCODE);
		KDCCommandResult result = ExecCommand(command);
		return KDCConverter.ToInt32(result.GetRawResult());
	}

	/**
	 * Without cached device info the option is returned without being initialized from it.
	 */
	public KDCBarcodeOption GetBarcodeOption() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_BARCODE_OPTION);
		KDCCommandResult result = ExecCommand(command);
		KDCBarcodeOption barcodeOption = new KDCBarcodeOption(
				result.GetRawResult());

		if (_kdcDeviceInfo == null)
			return barcodeOption;

		if (_kdcDeviceInfo == null)
			_kdcDeviceInfo = new KDCDeviceInfo(GetSerialNumber());
		barcodeOption.Initialize(_kdcDeviceInfo);
		return barcodeOption;
	}

	public boolean SetBarcodeOption(KDCBarcodeOption barcodeOption, KDCDeviceInfo deviceInfo) {
		KDCCommand command = new KDCCommand(KDCCommands.SET_BARCODE_OPTION, barcodeOption.GetCommand(deviceInfo));
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public KDCSymbology GetSymbology() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_SYMBOLOGY);
		KDCCommandResult result = ExecCommand(command);
		KDCSymbology symbology = new KDCSymbology(result.GetRawResult());

		if (_kdcDeviceInfo == null)
			return symbology;

		if (_kdcDeviceInfo == null)
			_kdcDeviceInfo = new KDCDeviceInfo(GetSerialNumber());
		symbology.Initialize(_kdcDeviceInfo);
		return symbology;
	}

	public boolean SetSymbology(KDCSymbology symbology, KDCDeviceInfo deviceInfo) {
		KDCCommand command = new KDCCommand(KDCCommands.SET_SYMBOLOGY, symbology.GetCommand(deviceInfo));
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public int GetScanTimeout() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_SCAN_TIMEOUT);
		KDCCommandResult result = ExecCommand(command);
		return KDCConverter.ToInt32(result.GetRawResult());
	}

	/**
	 * Clamps to the range 100–10000, so 50 is sent as 100 and 20000 as 10000.
	 */
	public boolean SetScanTimeout(int timeout) {
		if (timeout < 100)
			timeout = 100;
		else if (timeout > 10000)
			timeout = 10000;
		KDCCommand command = new KDCCommand(KDCCommands.SET_SCAN_TIMEOUT, timeout);
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public boolean SetDataProcessMode(KDCConstants.DataProcess mode) {
		// This command takes the ordinal as a decimal string, while the other enum setters pass
		// the ordinal as an int.
		KDCCommand command = new KDCCommand(KDCCommands.SET_DATA_PROCESS_MODE, mode.ordinal() + "");
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public KDCConstants.DataProcess GetDataProcessMode() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_DATA_PROCESS_MODE);
		KDCCommandResult result = ExecCommand(command);
		return KDCConstants.DataProcess
				.GetDataProcess(KDCConverter.ToInt32(result.GetRawResult()));
	}

	/**
	 * With device info cached, a second round trip reads the format back so the cached _dataFormat
	 * matches what the device reports.
	 */
	public boolean SetDataFormat(KDCConstants.DataFormat format) {
		KDCCommand command = new KDCCommand(KDCCommands.SET_DATA_FORMAT, format.ordinal());
		KDCCommandResult result = ExecCommand(command);

		if (_kdcDeviceInfo != null)
			_kdcDeviceInfo._dataFormat = GetDataFormat();

		return result.GetStatus();
	}

	public KDCConstants.DataFormat GetDataFormat() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_DATA_FORMAT);
		KDCCommandResult result = ExecCommand(command);
		return KDCConstants.DataFormat
				.GetDataFormat(KDCConverter.ToInt32(result.GetRawResult()));
	}

	public String GetDataPrefix() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_DATA_PREFIX);
		KDCCommandResult result = ExecCommand(command);
		return result.GetResult();
	}

	public boolean SetDataPrefix(String dataPrefix) {
		KDCCommand command = new KDCCommand(KDCCommands.SET_PREFIX_STRING, dataPrefix);
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public String GetDataSuffix() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_DATA_SUFFIX);
		KDCCommandResult result = ExecCommand(command);
		return result.GetResult();
	}

	public boolean SetDataSuffix(String dataSuffix) {
		KDCCommand command = new KDCCommand(KDCCommands.SET_SUFFIX_STRING, dataSuffix);
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public boolean SetAIMIDSetting(KDCConstants.AIMIDStatus status) {
		KDCCommand command = new KDCCommand(KDCCommands.SET_AIM_ID_SETTING, status.GetAIMIDStatus());
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public KDCConstants.AIMIDStatus GetAIMIDSetting() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_AIM_ID_SETTING);
		KDCCommandResult result = ExecCommand(command);
		return KDCConstants.AIMIDStatus.GetAIMIDStatus(KDCConverter.ToInt32(result.GetRawResult()));
	}

	/**
	 * Three separate round trips, read in the order start position, length, action.
	 */
	public KDCPartialDataOptions GetBarcodePartialDataOption() {
		return new KDCPartialDataOptions(GetPartialDataStartPosition(),
				GetPartialDataLength(), GetPartialDataAction());
	}

	/**
	 * The three setters' status results are discarded, so a failed step leaves the rest of the
	 * settings applied.
	 */
	public void SetBarcodePartialDataOption(
			KDCPartialDataOptions barcodePartialDataOption) {
		SetPartialDataStartPosition(barcodePartialDataOption
				.GetStartingPosition());
		SetPartialDataLength(barcodePartialDataOption.GetLength());
		SetPartialDataAction(barcodePartialDataOption.GetDataAction());
	}

	private boolean SetPartialDataStartPosition(int position) {
		KDCCommand command = new KDCCommand(KDCCommands.SET_PARTIAL_DATA_START_POSITION, position);
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	private int GetPartialDataStartPosition() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_PARTIAL_DATA_START_POSITION);
		KDCCommandResult result = ExecCommand(command);
		return KDCConverter.ToInt32(result.GetRawResult());
	}

	private boolean SetPartialDataLength(int length) {
		KDCCommand command = new KDCCommand(KDCCommands.SET_PARTIAL_DATA_LENGTH, length);
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	private int GetPartialDataLength() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_PARTIAL_DATA_LENGTH);
		KDCCommandResult result = ExecCommand(command);
		return KDCConverter.ToInt32(result.GetRawResult());
	}

	private boolean SetPartialDataAction(KDCConstants.PartialDataAction action) {
		KDCCommand command = new KDCCommand(KDCCommands.SET_PARTIAL_DATA_ACTION, action.ordinal());
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	private KDCConstants.PartialDataAction GetPartialDataAction() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_PARTIAL_DATA_ACTION);
		KDCCommandResult result = ExecCommand(command);
		return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter
				.ToInt32(result.GetRawResult()));
	}

	public boolean IsDuplicateCheckEnabled() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_DUPLICATE_CHECK);
		KDCCommandResult result = ExecCommand(command);
		return KDCConverter.ToBoolean(result.GetRawResult());
	}

	public boolean EnableDuplicateCheck(boolean enable) {
		KDCCommand command = new KDCCommand((enable ? KDCCommands.SET_DUPLICATE_CHECK_ENABLE : KDCCommands.SET_DUPLICATE_CHECK_DISABLE));
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public boolean IsAutoEraseEnabled() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_AUTO_ERASE_SETTING);
		KDCCommandResult result = ExecCommand(command);
		return KDCConverter.ToBoolean(result.GetRawResult());
	}

	public boolean EnableAutoErase(boolean enable) {
		KDCCommand command = new KDCCommand((enable ? KDCCommands.SET_AUTO_ERASE_ENABLE : KDCCommands.SET_AUTO_ERASE_DISABLE));
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public boolean FinishSynchronization() {
		KDCCommand command = new KDCCommand(KDCCommands.SET_FINISH_SYNCHRONIZATION);
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public boolean StartSynchronization() {
		KDCCommand command = new KDCCommand(KDCCommands.SET_START_SYNCHRONIZATION);
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public boolean SetDataTerminator(KDCConstants.DataTerminator dataTerminator) {
		KDCCommand command = new KDCCommand(KDCCommands.SET_TERMINATION_CHARACTER, dataTerminator.ordinal());
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	public KDCConstants.DataTerminator GetDataTerminator() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_TERMINATION_CHARACTER);
		KDCCommandResult result = ExecCommand(command);
		// Maps the reply string, not the raw bytes, to the enum.
		return KDCConstants.DataTerminator.GetDataTerminator(result.GetResult());
	}

	public KDCConstants.RereadDelay GetAutoTriggerRereadDelay() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_AUTO_TRIGGER_REREAD_DELAY);
		KDCCommandResult result = ExecCommand(command);
		return KDCConstants.RereadDelay.GetRereadDelay(KDCConverter
				.ToInt32(result.GetRawResult()));
	}

	public boolean SetAutoTriggerRereadDelay(
			KDCConstants.RereadDelay rereadDelay) {
		KDCCommand command = new KDCCommand(KDCCommands.SET_AUTO_TRIGGER_REREAD_DELAY, rereadDelay.ordinal());
		KDCCommandResult result = ExecCommand(command);
		return result.GetStatus();
	}

	/**
	 * Returns -1 when the reply is not exactly 4 bytes long; otherwise it returns the converted
	 * value.
	 */
	public int IsAutoTriggerEnabled() {
		KDCCommand command = new KDCCommand(KDCCommands.GET_AUTO_TRIGGER_MODE);
		KDCCommandResult result = ExecCommand(command);

		if (result.GetRawResult().length != 4)
			return -1;
		else
			return KDCConverter.ToInt(result.GetRawResult());
	}

	public boolean EnableAutoTrigger(boolean enable) {
		KDCCommand command = new KDCCommand((enable ? KDCCommands.SET_AUTO_TRIGGER_MODE_ENABLE : KDCCommands.SET_AUTO_TRIGGER_MODE_DISABLE));
		KDCCommandResult result = ExecCommand(command);
		// The local flag follows the request even if the command failed.
		bIsAutoTriggerStarted = enable;
		return result.GetStatus();
	}

	KDCDeviceInfo GetDeviceInfo() {
		return _kdcDeviceInfo;
	}

	/**
	 * Reports the cached format without querying the device; it returns null before configuration
	 * and after disconnect.
	 */
	public KDCConstants.DataFormat GetCurrentDataFormat() {
		if (_kdcDeviceInfo == null)
			return null;

		return _kdcDeviceInfo._dataFormat;
	}

	KDCDeviceInfo CurrentDeviceInfo() {
		return _kdcDeviceInfo;
	}

	boolean IsModel2D() {
		if (_kdcDeviceInfo == null)
			return false;

		return _kdcDeviceInfo.IsModel2D();
	}

	public KDCConnectionListenerEx GetKDCConnectionListenerEx() {
		return _kdcConnectionListenerEx;
	}

	public void SetKDCConnectionListenerEx(
			KDCConnectionListenerEx connectionListenerEx) {
		_kdcConnectionListenerEx = connectionListenerEx;
	}

	public KDCBarcodeDataReceivedListener GetBarcodeDataReceivedListener() {
		return _barcodeDataReceivedListener;
	}

	public void SetBarcodeDataReceivedListener(
			KDCBarcodeDataReceivedListener barcodeDataReceivedListener) {
		_barcodeDataReceivedListener = barcodeDataReceivedListener;
	}

	/**
	 * Marks an event as handled, discards buffered bytes and returns to idle.
	 */
	private final void EventFired() {
		_eventFired = true;
		_rxBufferPtr = 0;
		ChangeDeviceState(States.IDLE_STATE);
	}

	/**
	 * Parses the completed packet in _rxBuffer into a new _wedgedData. The length field's width
	 * depends on the model type, and the data, timestamp, NFC, GPS and record fields are filled in
	 * that order. Any exception along the way leaves the data typed UNKNOWN, so it is never passed
	 * to the barcode listener.
	 */
	private void _CreateWedgeData() {
		IdentifyWedgeDataType();

		byte[] buf = new byte[_rxBufferPtr];

		System.arraycopy(_rxBuffer, 0, buf, 0, _rxBufferPtr);

		byte[] packetLength;
		int index = 0;

		try {

			// Here _kdcDeviceInfo is used directly, so with no device info this throws and the
			// packet ends up UNKNOWN.
			if (!_kdcDeviceInfo.IsModel2D() && !_incomingData.IsNFCPacket) { // barcode
																				// laser
																				// model
				packetLength = new byte[1];
				packetLength[0] = _rxBuffer[_PACKET_DATA_HEADER_BYTES
						+ _PACKET_DATA_WHOLEPACKET_BYTES];
				// For example, a length byte of 16 gives dataAndHeaderLength 17 and dataLength
				// 17-1-1-4 = 11, with the payload at bytes 6–16 and the timestamp at 17–20.
				index = 1;
				_wedgedData._dataAndHeaderLength = KDCConverter
						.ToInt(packetLength) + 1;
			} else { // imager
				packetLength = new byte[2];
				packetLength[0] = _rxBuffer[_PACKET_DATA_HEADER_BYTES
						+ _PACKET_DATA_WHOLEPACKET_BYTES];
				packetLength[1] = _rxBuffer[_PACKET_DATA_HEADER_BYTES
						+ _PACKET_DATA_WHOLEPACKET_BYTES + 1];
				// The two-byte form is not incremented; if it converts to 20, dataLength is
				// 20-2-1-4 = 13, with the payload starting at byte 7 and the timestamp at byte 20.
				index = 2;
				_wedgedData._dataAndHeaderLength = KDCConverter
						.ToInt(packetLength);
			}

			// Removes the length field, type byte and timestamp from the counted length to get the
			// payload size.
			_wedgedData._dataLength = _wedgedData._dataAndHeaderLength
					- index
					- _PACKET_DATA_BARCODETYPE_BYTES
					- _PACKET_DATA_TIMESTATMP_BYTES;

			// Moves past the begin byte, 3 total-length bytes, the length field and the type byte
			// to reach the payload.
			index = index + _PACKET_DATA_HEADER_BYTES
					+ _PACKET_DATA_WHOLEPACKET_BYTES
					+ _PACKET_DATA_BARCODETYPE_BYTES;

			byte[] rawData = new byte[_wedgedData._dataLength];
			System.arraycopy(_rxBuffer, index, rawData, 0,
					_wedgedData._dataLength);
			_wedgedData._rawData = rawData;
			_wedgedData._data = new String(rawData);

			index = index + _wedgedData._dataLength;

			// The 4 timestamp bytes follow right after the payload.
			byte[] timeStampBytes = new byte[_PACKET_DATA_TIMESTATMP_BYTES];

			System.arraycopy(_rxBuffer, index, timeStampBytes, 0,
					timeStampBytes.length);

			_wedgedData._timestamp = KDCConverter
					.FourBytesToDateTime(timeStampBytes);

			// GPS parsing strips its marker from _data, so it must run before MakeRecord builds
			// the record from that data.
			ParseNFCData();

			ParseGPSData();

			MakeRecord();
		} catch (Exception e) {
			_wedgedData._dataType = KDCConstants.DataType.UNKNOWN;
		}
	}

	/**
	 * Joins the enabled fields in a fixed order: serial, type, data, location, timestamp, then the
	 * record delimiter. With serial and timestamp on, COMMA and LF give "SN,DATA,TIME\n".
	 */
	private void MakeRecord() {
		StringBuffer record = new StringBuffer();
		String delimiterString = GetDataDelimiterString(_kdcSyncOptions._dataDelimiter);

		if (_kdcSyncOptions._attachSerialNumber) {
			record.append(_kdcDeviceInfo._serialNumber);
			record.append(delimiterString);
		}

		// The delimiter is added even when the data is not a barcode, so the column count stays
		// the same.
		if (_kdcSyncOptions._attachType) {
			if (_wedgedData._dataType == KDCConstants.DataType.BARCODE)
				record.append(_wedgedData._barcodeSymbology);
			record.append(delimiterString);
		}

		record.append(_wedgedData.GetData());

		if (_kdcSyncOptions._attachLocation && _wedgedData._gpsData != null) {
			record.append(delimiterString);
			record.append(_wedgedData._gpsData);
		}

		if (_kdcSyncOptions._attachTimestamp) {
			record.append(delimiterString);
			record.append(_wedgedData._timestamp);
		}

		record.append(GetRecordDelimiterString(_kdcSyncOptions._recordDelimiter));

		_wedgedData._record = record.toString();
	}

	/**
	 * Looks for a GPS trailer of the form "<marker>]lat,N;lon,E;" in the decoded text. It takes
	 * fields by position between ',' and ';' and stores the signed decimal coordinates as
	 * "lat,lon". A missing separator makes substring throw, and _CreateWedgeData then marks the
	 * scan UNKNOWN.
	 */
	private void ParseGPSData() {
		int index = _wedgedData._data.indexOf("<G|P/S]");
		String gpsString, tmpString;

		if (index > -1) {
			gpsString = _wedgedData._data.substring(index);
			// Cuts the trailer off, so the delivered data holds only the scanned text; _rawData
			// still includes it.
			_wedgedData._data = _wedgedData._data.substring(0, index);

			gpsString = gpsString.substring(gpsString.indexOf("]") + 1);
			index = gpsString.indexOf(",");
			_latitudeString = gpsString.substring(0, index);
			tmpString = gpsString.substring(index + 1);

			index = tmpString.indexOf(";");
			_northSouth = tmpString.substring(0, index);

			// Any hemisphere text other than N or n, including an empty one, counts as south.
			if (!"N".equalsIgnoreCase(_northSouth))
				bIsSouth = true;
			else
				bIsSouth = false;

			tmpString = tmpString.substring(index + 1);
			index = tmpString.indexOf(",");
			_longitudeString = tmpString.substring(0, index);
			tmpString = tmpString.substring(index + 1);

			index = tmpString.indexOf(";");
			_eastWest = tmpString.substring(0, index);

			// Only W or w counts as west; anything else leaves the longitude positive.
			if ("W".equalsIgnoreCase(_eastWest))
				bIsWest = true;
			else
				bIsWest = false;

			CalcurateLocation();

			_wedgedData._gpsData = String.format("%f,%f", _latitude, _longitude);
		}
	}

	/**
	 * For NFC packets the first payload byte gives the UID length and the UID bytes follow it.
	 * Bytes from offset 16 onward are the tag data, shown in hex.
	 */
	private void ParseNFCData() {
		if (!_incomingData.IsNFCPacket)
			return;

		// For example, rawData[0] = 7 copies bytes 1–7, giving a 14-character hex UID and its
		// byte-reversed form.
		byte[] tmpBytes = new byte[_wedgedData._rawData[0]];

		System.arraycopy(_wedgedData._rawData, 1, tmpBytes, 0, _wedgedData._rawData[0]);

		_wedgedData._nfcUID = ConvertBytesToHexString(tmpBytes);

		ReverseArray(tmpBytes);

		_wedgedData._nfcUIDReversed = ConvertBytesToHexString(tmpBytes);

		// A payload of exactly 16 bytes carries a UID but no tag data, so _nfcRawData and _nfcData
		// stay unset.
		if (_wedgedData._rawData.length == 16)
			return;

		_wedgedData._nfcRawData = new byte[_wedgedData._rawData.length - 16];
		System.arraycopy(_wedgedData._rawData, 16, _wedgedData._nfcRawData, 0, _wedgedData._rawData.length - 16);

		_wedgedData._nfcData = ConvertBytesToHexString(_wedgedData._nfcRawData);
	}

	/**
	 * Reverses in place by swapping from both ends; an empty or one-byte array is left as it is.
	 */
	private static void ReverseArray(byte[] array) {
		int i = 0;
		int j = array.length - 1;
		byte tmp;
		while (j > i) {
			tmp = array[j];
			array[j] = array[i];
			array[i] = tmp;
			j--;
			i++;
		}
	}

	/**
	 * Two uppercase hex digits per byte; masking with 0xff keeps negative bytes from printing as
	 * sign-extended values.
	 */
	private static String ConvertBytesToHexString(byte[] value) {
		StringBuilder sb = new StringBuilder(value.length * 2);
		for (byte b : value)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	/**
	 * Turns degrees-and-minutes text into decimal degrees: "3723.4560" gives 37 whole degrees and
	 * 23.456 minutes, so 37 + 23.456/60 ≈ 37.3909. The cast applies before the division, so the
	 * degree part is an integer.
	 */
	private float ConvertStringToFloat(String coordinate) {
		float result = Float.valueOf(coordinate.trim());
		int value = (int) result / 100;
		return value + (result - (value * 100)) / 60;
	}

	/**
	 * Applies the hemisphere flags set by ParseGPSData as negative signs.
	 */
	private void CalcurateLocation() {
		_latitude = ConvertStringToFloat(_latitudeString);
		_longitude = ConvertStringToFloat(_longitudeString);

		if (bIsSouth)
			_latitude = -_latitude;

		if (bIsWest)
			_longitude = -_longitude;
	}

	/**
	 * Creates the new _wedgedData and reads the type byte right after the length field: index 5
	 * for laser models, 6 otherwise. This matches the layout used by _CreateWedgeData.
	 */
	private void IdentifyWedgeDataType() {
		_wedgedData = new KDCData();
		byte dataType;

		if (!IsModel2D() && !_incomingData.IsNFCPacket)
			dataType = _rxBuffer[_PACKET_DATA_HEADER_BYTES
					+ _PACKET_DATA_WHOLEPACKET_BYTES + 1];
		else
			dataType = _rxBuffer[_PACKET_DATA_HEADER_BYTES
					+ _PACKET_DATA_WHOLEPACKET_BYTES + 2];

		// The type byte is used as an index into the model's symbology map, so it is looked up
		// only after IsBarcodeData accepts it.
		if (_wedgedData.IsBarcodeData(IsModel2D(), dataType)) {
			_wedgedData._dataType = KDCConstants.DataType.BARCODE;
			if (IsModel2D())
				_wedgedData._barcodeSymbology = KDCData._cameraSymbologyMap[dataType];
			else
				_wedgedData._barcodeSymbology = KDCData._laserSymbologyMap[dataType];
		} else
			_wedgedData._dataType = KDCConstants.DataType.UNKNOWN;
	}

	/**
	 * Delivers an empty BARCODE-typed record, so the listener is called even when a triggered scan
	 * reads nothing.
	 */
	private void GenerateNoBarcodeReadEvent() {
		_wedgedData = new KDCData();
		_wedgedData._dataType = KDCConstants.DataType.BARCODE;
		_OnDeviceDataReceived(_wedgedData);
	}

	/**
	 * Only BARCODE data reaches the listener, and each delivery runs on its own new thread.
	 */
	private void _OnDeviceDataReceived(KDCData data) {
		_eventFired = false;

		if (data._dataType == KDCConstants.DataType.BARCODE
				&& _barcodeDataReceivedListener != null) {
			// interrupt only sets the earlier thread's flag and does not stop a listener call
			// already running.
			if (barcodeThread != null) {
				barcodeThread.interrupt();
				barcodeThread = null;
			}
			barcodeThread = new BarcodeDataThread(data);
			barcodeThread.start();
		}
	}

	/**
	 * Waits without throwing; an interrupt cuts the wait short and is swallowed.
	 */
	private void Sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception exp) {
		}
	}

	/**
	 * Maps the field delimiter to its text; null or any unlisted value yields an empty string.
	 */
	public static String GetDataDelimiterString(
			KDCConstants.DataDelimiter dataDelimiter) {
		if (dataDelimiter == null)
			return "";

		switch (dataDelimiter) {
			case SEMICOLON:
				return ";";
			case COMMA:
				return ",";
			case SPACE:
				return " ";
			case TAB:
				return "\t";
		}
		return "";
	}

	/**
	 * Maps the record terminator to its text; null or any unlisted value yields an empty string.
	 */
	public static String GetRecordDelimiterString(
			KDCConstants.RecordDelimiter recordDelimiter) {
		if (recordDelimiter == null)
			return "";

		switch (recordDelimiter) {
			case CRnLF:
				return "\r\n";
			case LF:
				return "\n";
			case CR:
				return "\r";
			case TAB:
				return "\t";
		}
		return "";
	}

	void ConnectionChanged(int state) {
		// Only state 6 from the connection service configures the reader
		if (state == 6) {
			// Configuration runs before the listener is notified, so the listener already sees
			// cached device info.
			ConfigureKDCReader();

			if (_kdcConnectionListenerEx != null)
				_kdcConnectionListenerEx.ConnectionChanged(state);
		}
	}

	public static String GetKDCReaderVersion() {
		return KDCReaderVersion;
	}

	/**
	 * These setters write into _kdcSyncOptions, which MakeRecord reads for each later scan.
	 */
	public void EnableAttachType(boolean enabled) {
		_kdcSyncOptions._attachType = enabled;
	}

	public void EnableAttachSerialNumber(boolean enabled) {
		_kdcSyncOptions._attachSerialNumber = enabled;
	}

	public void EnableAttachTimestamp(boolean enabled) {
		_kdcSyncOptions._attachTimestamp = enabled;
	}

	public void EnableAttachLocation(boolean enabled) {
		_kdcSyncOptions._attachLocation = enabled;
	}

	public void SetDataDelimiter(KDCConstants.DataDelimiter dataDelimiter) {
		_kdcSyncOptions._dataDelimiter = dataDelimiter;
	}

	public void SetRecordDelimiter(KDCConstants.RecordDelimiter recordDelimiter) {
		_kdcSyncOptions._recordDelimiter = recordDelimiter;
	}

	public KDCDeviceInfo GetKDCDeviceInfo() {
		return _kdcDeviceInfo;
	}
	
	public String GetKDCModelName() {
		if (_kdcDeviceInfo == null)
			return "";
		return _kdcDeviceInfo.ModelName();
	}
	
	/**
	 * Queries the device again for the serial number and refreshes the cache; the other getters
	 * return cached values only.
	 */
	public String GetKDCSerialNumber() {
		if (_kdcDeviceInfo == null)
			return "";
		_kdcDeviceInfo._serialNumber = GetSerialNumber();
		return _kdcDeviceInfo.SerialNumber();
	}

	public String GetKDCFirmwareVersion() {
		if (_kdcDeviceInfo == null)
			return "";
		return _kdcDeviceInfo.FirmwareVersion();
	}

	public String GetKDCFirmwareBuildVersion() {
		if (_kdcDeviceInfo == null)
			return "";
		return _kdcDeviceInfo.FirmwareBuildVersion();
	}

	/**
	 * Sends the image as numbered 256-byte frames, each acked before the next one is sent, and
	 * ends with a 'R' frame after the last page. The flag lets 'X' count as an ack throughout and
	 * is cleared on every exit path.
	 */
	public boolean UpgradeFirmware(byte[] bytes, int size) {
		Log.d(TAG, "UpgradeFirmware");

		int currentPageCount = 0;
		byte[] pageData = new byte[FLASH_PAGE_SIZE + 5];
		int i, j;
		int crc;

		bIsFWUpgradeStarted = true;

		// Start Firmware Upgrade
		if (!ExecCommand(new KDCCommand(KDCCommands.FIRMWARE_UPGRADE)).GetStatus()) {
			bIsFWUpgradeStarted = false;
			return false;
		}

		// The two follow-up commands skip the wakeup and ack wait and are spaced 100 ms apart.
		ExecCommandNoWaitNoWakeup(new KDCCommand(KDCCommands.FIRMWARE_UPGRADE_H));
		Sleep(100);
		ExecCommandNoWaitNoWakeup(new KDCCommand(KDCCommands.FIRMWARE_UPGRADE_H));
		Sleep(100);

		i = 0;

		// Pages are written with 'W'; the page after the image end is sent with 'R'
		while (true)
		{
			// The command byte depends on whether this page starts before size. With size 600,
			// pages 0–2 (starting at 0, 256 and 512) are 'W', and page 3 (starting at 768) is 'R'.
			if (i < size)
				pageData[2] = 'W';
			else
				pageData[2] = 'R';

			// Page number in little-endian order; page 300 gives bytes 44 and 1.
			pageData[3] = (byte) (currentPageCount % 256);
			pageData[4] = (byte) (currentPageCount / 256);

			// The zero fill uses bytes.length, while the 'W'/'R' choice uses size.
			for (j = 0; j < FLASH_PAGE_SIZE; j++)
			{
				// Past the image's end the page is filled with zeros.
				pageData[5 + j] = i < bytes.length ? bytes[i] : 0;
				i++;
			}
			
			// CRC over the frame from byte 2 onward: 3 command/page bytes plus 256 data bytes make
			// 259. It is stored low byte first in bytes 0 and 1.
			crc = KDCUtils.KDCFirmwareCalculateCRC16(pageData, 2, 259);
			pageData[0] = (byte) (crc & 0xFF);
			pageData[1] = (byte) ((crc >> 8) & 0xFF);
			
			// Sends all 261 bytes one at a time and waits for the ack.
			WriteCommandToDeviceEx(pageData, FLASH_PAGE_SIZE + 5);
			
			// A failure or timeout on any page abandons the upgrade at once.
			if (_lastCommandState != States.COMMAND_SUCCESSFUL)
			{
				bIsFWUpgradeStarted = false;
				return false;
			}
			
			currentPageCount++;
			
			// The 'R' frame is the last one, so its ack ends the upgrade with success.
			if (pageData[2] == 'R')
			{
				bIsFWUpgradeStarted = false;
				return true;
			}
			
			// After every fourth page (counts 4, 8, 12, …) the listener gets an empty barcode
			// event.
			if (currentPageCount % 4 == 0)
				GenerateNoBarcodeReadEvent();
		}
	}

	/**
	 * Returns fixed change-log text that is not read from the device.
	 */
	public String GetSDKRevisionHistory() {
		return "== SDK Revision History ==\r\n"
				+ "\n"
				+ "V3.00.07XP\r\n"
				+ "- Changed IsAutoTriggerEnabled() to return 0:Disabled, 1:Enabled and others:Command Failed\r\n"
				+ "\n"
				+ "V3.00.06XP\r\n"
				+ "- Added GS1 Omni, Limited & Expanded type\r\n"
				+ "- Generate barcode data received event with data length(0) when failed reading\r\n"
				+ "  with SoftwareTrigger and AutoTrigger command\r\n"
				+ "\n"
				+ "V3.00.05XP\r\n"
				+ "- Changed Acme SDK name space\r\n"
				+ "\n"
				+ "V3.00.04XP\r\n"
				+ "- Check if scan button is released before start scan\r\n"
				+ "- Fixed no success/failure sound after many scans\r\n"
				+ "\n"
				+ "V3.00.03XP\r\n"
				+ "- Added barcode read success/failure beep on KTSimpleDemo\r\n"
				+ "\r\n"
				+ "\n"
				+ "V3.00.02XP\r\n" + "- Initial version\r\n" + "";
	}
}
