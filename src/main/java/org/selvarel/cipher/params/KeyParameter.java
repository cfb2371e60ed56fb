/*
 * Wraps a key byte array. It holds the caller's array directly, so later changes to that array
 * show up here.
 */
package org.selvarel.cipher.params;

import org.selvarel.cipher.CipherParameters;

/**
 * A raw key for a block cipher such as AesEngine.
 */
public class KeyParameter implements CipherParameters {
    private final byte[] key;

    public KeyParameter(byte[] key) {
        this.key = key;
    }

    public byte[] getKey() {
        return key;
    }
}
