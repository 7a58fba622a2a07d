package com.torlazo.mpi.visa3ds;

import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Compresses & decompresses bytes
 * DEFLATE compression is applied via java builtin API
 */

public class Compressor {

    
    /**
     * Compress bytes with deflate API
     * @param in
     * @return
     */
    public static byte[] deflate(byte[] in) {
        return deflate(in, Deflater.DEFAULT_COMPRESSION);
    }

    /**
     * Compress bytes compression level with deflate API
     * @param in
     * @return
     */
    public static byte[] deflate(byte[] in, int clev) {
        Deflater df = new Deflater(clev);
        df.setInput(in);
        df.finish();
        byte[] out = new byte[1024];

        com.torlazo.util.BinaryString bs = new com.torlazo.util.BinaryString(in.length, 0);
        int dflen = 0;
        do {
            dflen = df.deflate(out);
            if (dflen > 0) {
                bs.append(out, 0, dflen);
            }
        } while (dflen > 0);
        df.end();
        df=null;
        return bs.getData();

    }

    /**
     * Decompress deflated bytes with inflate API
     * @param in
     * @return
     */
    public static byte[] inflate(byte[] in) throws Exception {
        Inflater inf = new Inflater();
        inf.setInput(in);
        byte[] out = new byte[1024];
        com.torlazo.util.BinaryString bs = new com.torlazo.util.BinaryString(2*in.length, 0);
        int dflen = 0;
        do {
            dflen = inf.inflate(out);
            if (dflen > 0) {
                bs.append(out, 0, dflen);
            }
        } while (dflen > 0);
        inf.end();
        return bs.getData();
    }

}
