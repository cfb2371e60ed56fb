package org.selvarel.cipher;

/*
 * This exception is thrown if a buffer that is meant to have output copied into it turns out to be too short, or if we've been given insufficient input.
 */
public class DataLengthException extends CipherException {

    /**
     * The no-argument form leaves the message null.
     */
    public DataLengthException() {}

    public DataLengthException(String message) {
        super(message);
    }
}
