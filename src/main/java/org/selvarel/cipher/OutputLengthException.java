/*
 * Subtype of DataLengthException, so catching that or CipherException also catches this.
 */
package org.selvarel.cipher;

public class OutputLengthException extends DataLengthException {

    public OutputLengthException(String message) {
        super(message);
    }
}
