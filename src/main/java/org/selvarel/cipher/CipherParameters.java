package org.selvarel.cipher;

/**
 * Marker interface for the parameters passed to a cipher's init method.
 */
public interface CipherParameters {
}
