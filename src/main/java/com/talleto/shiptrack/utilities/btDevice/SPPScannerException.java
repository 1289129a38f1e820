/*
 * Error type for the scanner code that carries a Code naming the failure step, the caller's
 * message, and the wrapped exception if there is one.
 */
package com.talleto.shiptrack.utilities.btDevice;

@SuppressWarnings({"WeakerAccess"})
public class SPPScannerException extends Exception {

    public enum Code{
        CONNECT_ERROR(0),
        DEVICE_DISCOVERY_ERROR(1),
        NO_BLUETOOTH_ADAPTER(2),
        BLUETOOTH_DISABLED(3),
        DEVICE_RECEIVER_NULL(4),
        MAC_ADDRESS_INVALID(5),
        SOCKET_DATA_AVAILABLE_ERROR(6),
        INTERRUPTED_ERROR(7),
        WRITE_ERROR(8),
        READ_ERROR(9),
        UNSUPPORTED_ENCODING_ERROR(10),
        DISCONNECT_ERROR(11),
        PARSE_ERROR(12),
        NUMBER_FORMAT_ERROR(13),
        NULL_ERROR(14);

        private int value;

        Code(int value) {

            this.value = value;
        }
    }

    private String detailMessage;
    private Code code;
    private Exception innerException;

    // getMessage and getCause come from the inner exception and its own cause, and the stack trace
    // is copied from it. The caller's text is kept only in detailMessage.
    public SPPScannerException(String message,Code code, Exception innerException) {

        super(innerException.getMessage(),innerException.getCause());

        this.detailMessage = message;

        this.code = code;

        this.innerException = innerException;

        this.setStackTrace(innerException.getStackTrace());
    }

    // With no inner exception, getMessage and getDetailMessage return the same text, and
    // getInnerException returns null.
    public SPPScannerException(String message, Code code) {

        super(message);

        this.detailMessage = message;

        this.code = code;
    }


    public String getDetailMessage() {

        return detailMessage;
    }


    public Code getCode(){

        return code;
    }

    public Exception getInnerException(){

        return  this.innerException;
    }
}
