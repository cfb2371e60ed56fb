/*
 * Raw AES block transform: init builds a platform AES cipher in ECB mode without padding, and each
 * processBlock call turns exactly 16 bytes of input into 16 bytes of output. init must be called
 * first, because processBlock uses the cipher that init creates. Security exceptions are rethrown
 * as CipherException.
 */
package org.selvarel.cipher.engines;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.selvarel.cipher.BlockCipher;
import org.selvarel.cipher.CipherException;
import org.selvarel.cipher.CipherParameters;
import org.selvarel.cipher.params.KeyParameter;

/**
 * AES on 16-byte blocks. The block work is handed to the platform's AES in ECB mode without
 * padding, so each processBlock call is exactly one raw block transform; the modes in
 * org.selvarel.cipher.modes add the chaining. Keys of 16, 24 or 32 bytes.
 */
public class AesEngine implements BlockCipher {
    private Cipher cipher;

    public void init(boolean encrypting, CipherParameters params) {
        try {
            // A new Cipher is made on every init, so calling init again changes the direction or
            // the key.
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            // params must be a KeyParameter, or the cast throws ClassCastException.
            cipher.init(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(((KeyParameter) params).getKey(), "AES"));
        } catch (GeneralSecurityException e) {
            throw new CipherException(e.toString());
        }
    }

    public int getBlockSize() {
        return 16;
    }

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
        try {
            // A full 16 bytes are always read from inOff, so in and out each need 16 bytes free at
            // their offsets. update returns the number of bytes written, which here is 16.
            return cipher.update(in, inOff, 16, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new CipherException(e.toString());
        }
    }

    /**
     * ECB keeps no state between blocks, so there is nothing to reset and the key stays.
     */
    public void reset() {
    }
}
