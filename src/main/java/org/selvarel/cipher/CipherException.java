/*
 * Unchecked, so cipher methods can throw it without declaring it.
 */
package org.selvarel.cipher;

/*
 * Base cipher exception
 */
public class CipherException extends RuntimeException {

    public CipherException() {}

    public CipherException(String message) {
        super(message);
    }
}
