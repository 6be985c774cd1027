package io;

import java.io.DataOutputStream;
import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;

/**
 * DataOutputStream that counts the bytes written, so writers can record the offsets of what they
 * write. Counterpart of CountingDataInputStream.
 */
public class CountingDataOutputStream extends DataOutputStream {
    final CountingOutputStream m_cos;

    public CountingDataOutputStream(OutputStream out) {
        super(new CountingOutputStream(out));
        m_cos = (CountingOutputStream) this.out;
    }

    public CountingOutputStream getStream() {
        return m_cos;
    }

    public long getByteCount() {
        return getStream().getByteCount();
    }

    public long resetByteCount() {
        return getStream().resetByteCount();
    }
}
