package com.pelnenor.commonutils.exception;

/**
 * A file is not what it should be (e.g. not a valid zip archive).
 */
public class InvalidFileException extends Exception {

    public InvalidFileException(String message) {
        super(message);
    }
}
