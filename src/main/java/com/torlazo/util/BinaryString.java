package com.torlazo.util;

/**
 * A growable byte buffer.
 */
public class BinaryString {

    byte[] data;
    int len = 0;
    int step;

    public BinaryString() {
        this(256);
    }

    public BinaryString(int capacity) {
        this(capacity, 0);
    }

    /**
     * step is how much the buffer grows by when full; 0 doubles it.
     */
    public BinaryString(int capacity, int step) {
        data = new byte[Math.max(capacity, 16)];
        this.step = step;
    }

    private void ensure(int more) {
        if (len + more > data.length) {
            int grow = step > 0 ? step : data.length;
            byte[] n = new byte[Math.max(data.length + grow, len + more)];
            System.arraycopy(data, 0, n, 0, len);
            data = n;
        }
    }

    public void append(byte b) {
        ensure(1);
        data[len++] = b;
    }

    public void append(byte[] b) {
        append(b, 0, b.length);
    }

    public void append(byte[] b, int off, int l) {
        ensure(l);
        System.arraycopy(b, off, data, len, l);
        len += l;
    }

    /**
     * A copy of the bytes appended so far.
     */
    public byte[] getData() {
        byte[] r = new byte[len];
        System.arraycopy(data, 0, r, 0, len);
        return r;
    }

    public int length() {
        return len;
    }
}
