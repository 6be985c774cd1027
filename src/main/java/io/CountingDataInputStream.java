/*
 * Wraps any input stream so that every byte read through the DataInputStream methods is counted,
 * exposing the running total and a way to reset it. skip is overridden to keep asking the counting
 * stream until the requested amount is skipped or the stream yields nothing.
 */
package io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.input.CountingInputStream;

public class CountingDataInputStream extends DataInputStream {
    final CountingInputStream m_cis;

    public CountingDataInputStream(InputStream in) {
        super(new CountingInputStream(in));
        // Keeps a typed reference to the wrapper that the superclass stores in its in field.
        m_cis = (CountingInputStream) this.in;
    }

    public CountingInputStream getStream() {
        return m_cis;
    }

    public long getByteCount() {
        return getStream().getByteCount();
    }

    public long resetByteCount() {
        return getStream().resetByteCount();
    }


    @Override
    public long skip (long length) throws IOException
    {
        // Example: skip(100) where the stream skips 60 and then 0 gives a remainder of 40 and a
        // return value of 60.
        long iRem;
        for (iRem = length; iRem > 0; ) {
            long iSkipped = getStream().skip(iRem);
            if (iSkipped <= 0) {
                // end of stream, nothing more to skip
                break;
            }
            iRem -= iSkipped;
        }
        return iRem > 0 ? length - iRem : length;
    }
}
