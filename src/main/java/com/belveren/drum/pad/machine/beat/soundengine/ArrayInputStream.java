/*
 * Exposes a byte array as an InputStream with a movable read position, a mark that reset returns
 * to, and nothing to release on close. The constructor keeps the caller's array rather than a
 * copy, so later writes to that array are seen by readers.
 */
package com.belveren.drum.pad.machine.beat.soundengine;

import java.io.IOException;
import java.io.InputStream;

public class ArrayInputStream extends InputStream {
    protected byte[] buffer;
    protected int position;
    protected int count;
    protected int markPosition = 0;

    public ArrayInputStream(byte[] buf) {
        this.buffer = buf;
        this.position = 0;
        this.count = buf.length;
    }

    public int getLength() {
        return this.buffer.length;
    }

    @Override
    public synchronized int read() {
        // Masking with 255 turns signed bytes into 0..255, leaving -1 free to signal the end of
        // data.
        return this.position < this.count ? this.buffer[this.position++] & 255 : -1;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        if (b == null) {
            throw new NullPointerException();
        } else if (off >= 0 && len >= 0 && len <= b.length - off) {
            // At the end of data this returns -1 even when len is 0; before the end, a len of 0
            // returns 0.
            if (this.position >= this.count) {
                return -1;
            } else {
                int avail = this.count - this.position;
                if (len > avail) {
                    len = avail;
                }

                if (len <= 0) {
                    return 0;
                } else {
                    System.arraycopy(this.buffer, this.position, b, off, len);
                    this.position += len;
                    return len;
                }
            }
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public synchronized long skip(long n) {
        long k = this.count - this.position;
        if (n < k) {
            // Negative requests skip nothing and requests past the end stop at the end; e.g. with
            // 10 bytes at position 8, skip(5) returns 2.
            k = n < 0L ? 0L : n;
        }

        this.position = (int) (this.position + k);
        return k;
    }

    @Override
    public synchronized int available() {
        return this.count - this.position;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readAheadLimit) {
        // The read-ahead limit is ignored, so the mark never expires; reset before any mark
        // returns to position 0.
        this.markPosition = this.position;
    }

    @Override
    public synchronized void reset() {
        this.position = this.markPosition;
    }

    @Override
    public void close() throws IOException {
    }
}
