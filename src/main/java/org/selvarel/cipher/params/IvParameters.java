/*
 * Holds an IV paired with the cipher's own parameters. Both arrays are kept as given, without
 * copying.
 */
package org.selvarel.cipher.params;

import org.selvarel.cipher.CipherParameters;

/**
 * An IV together with the underlying cipher's parameters. The modes read both; null parameters
 * mean "keep the key the cipher already has".
 */
public class IvParameters implements CipherParameters {
    private final byte[] iv;
    private final CipherParameters parameters;

    public IvParameters(CipherParameters parameters, byte[] iv) {
        this.parameters = parameters;
        this.iv = iv;
    }

    public byte[] getIv() {
        return iv;
    }

    public CipherParameters getParameters() {
        return parameters;
    }
}
