package com.torlazo.ipay.security;

import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * IDEA block cipher in ECB mode over 8-byte blocks.
 */
public class IDEA {

    private final byte[] key;

    public IDEA(byte[] key) {
        this.key = key.clone();
    }

    /**
     * Processes len bytes (whole 8-byte blocks) and returns the number of bytes written.
     */
    public int engineUpdate(byte[] in, int inOff, int len, byte[] out, int outOff, boolean encrypt) {
        IDEAEngine engine = new IDEAEngine();
        engine.init(encrypt, new KeyParameter(key));
        int done = 0;
        while (done + 8 <= len) {
            done += engine.processBlock(in, inOff + done, out, outOff + done);
        }
        return done;
    }
}
