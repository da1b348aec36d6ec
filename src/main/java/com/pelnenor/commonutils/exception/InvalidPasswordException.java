package com.pelnenor.commonutils.exception;

/**
 * The password given for an encrypted file is wrong.
 */
public class InvalidPasswordException extends Exception {

    public InvalidPasswordException(String message) {
        super(message);
    }
}
