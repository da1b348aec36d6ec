/*
 * Checked exception that carries an ErrorCode with its message; toString puts the code first, as
 * errorCode + ": " + message.
 */
package com.pelnenor.registrationutils.version4.network.util;

public class NCheckAPIException extends Exception {

    private final ErrorCode errorCode;

    public NCheckAPIException(String message, ErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return errorCode + ": " + getMessage();
    }
}
