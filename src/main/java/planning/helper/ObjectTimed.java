/*
 * Holds a start and end play time in milliseconds and tests whether a date falls between them,
 * with both ends included. Subclasses stream the pair through writeTimes and readTimes.
 */
package planning.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A time window of a scenario element, between two play dates in milliseconds (both included).
 */
public class ObjectTimed {
	protected long m_startTime = 0;
	protected long m_endTime = 0;

	public ObjectTimed() {
	}

	public ObjectTimed(long startTime, long endTime) {
		m_startTime = startTime;
		m_endTime = endTime;
	}

	public long getStartTime() {
		return m_startTime;
	}

	public long getEndTime() {
		return m_endTime;
	}

	public void setTimes(long startTime, long endTime) {
		m_startTime = startTime;
		m_endTime = endTime;
	}

	public boolean isInside(long date) {
		// Nothing checks that start <= end; if start is after end, no date is inside.
		return date >= m_startTime && date <= m_endTime;
	}

	protected void writeTimes(DataOutputStream data_out) throws IOException {
		data_out.writeLong(m_startTime);
		data_out.writeLong(m_endTime);
	}

	protected void readTimes(DataInputStream dis) throws IOException {
		m_startTime = dis.readLong();
		m_endTime = dis.readLong();
	}
}
